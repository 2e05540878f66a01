/*
 * A unit of work that SenderService queues, runs and reports; each subclass supplies the actual
 * work in doAction. A job carries its id, state, progress, start date and retry time, and can move
 * between components in three ways: through a Parcel inside intents, through a JSON object read by
 * the JSONObject constructor, or through fromJson, which picks the subclass from tipo_serv.
 * doService turns doAction's result or exception into a final or retry state. The stream helpers
 * let a subclass report upload progress through publishProgress to the listener SenderService
 * installs.
 */
package org.ixdelor.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Date;
import java.util.Random;

import org.ixdelor.util.NetworkException;
import org.ixdelor.util.Util;
import org.json.JSONObject;

public abstract class SyncService implements Parcelable{
    
    /**
     * Values of estado; PENDIENTE_REINTENTO marks a network failure that SenderService schedules
     * again.
     */
    public static final transient int ESTADO_PENDIENTE = 0;
    public static final transient int ESTADO_EN_PROCESO = 1;
    public static final transient int ESTADO_FINALIZADO = 2;
    public static final transient int ESTADO_FALLIDO    = 3;
    public static final transient int ESTADO_PENDIENTE_REINTENTO = 4;
    public static final transient int ESTADO_EN_PROCESO_REINTENTO = 5;
    
    /**
     * Values of tipo_serv, which fromJson uses to choose the subclass.
     */
    public static final transient int SERVICIO_GRABAR_PUBLICACION      = 100;
    public static final transient int SERVICIO_GRABAR_COMENTARIO       = 200;
    public static final transient int SERVICIO_GRABAR_ACTIVIDAD        = 300;
    
    private final transient String TAG = "SyncService"; 
    
    protected int id;
    protected int estado = ESTADO_PENDIENTE;
    protected boolean notification_progress = false;
    protected int progreso = 0;
    protected long fecha_inicio;
    protected String name;
    protected int tipo_serv;
    protected String response;
    protected long startAgain;
    protected String token;
    
    /**
     * Transient, so Gson leaves it out of JSON; it is not written to the Parcel either, so a job
     * that arrives through an intent starts with no listener.
     */
    public transient SenderService.IOnUpdateProgress progressListener;

    protected SyncService() {
        super();
        Random rnd = new Random();
        // Random id from 0 to 9999998; ids match the running job inside snapshots and select
        // history entries to remove.
        this.id = rnd.nextInt(9999999);
        this.fecha_inicio = new Date().getTime();
    }
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every later field.
     */
    protected SyncService(Parcel pc) {
        super();
        id = pc.readInt();
        estado = pc.readInt();
        notification_progress = (Boolean) pc.readValue(null);
        name = pc.readString();
        progreso = pc.readInt();
        fecha_inicio = pc.readLong();
        tipo_serv = pc.readInt();
        response = pc.readString();
        startAgain = pc.readLong();
        token = pc.readString();
    }
    
    /**
     * Keys match the field names, which are the names Gson writes when SenderService serializes a
     * job, so a Gson round trip rebuilds the job; a missing key takes the default given here.
     */
    protected SyncService(JSONObject json) {
        super();
        id = Util.getIntFromJson(json, "id", 0);
        estado = Util.getIntFromJson(json, "estado", 0);
        notification_progress = Util.getBooleanFromJson(json, "notification_progress", false);
        name = Util.getStringFromJson(json, "name", "");
        progreso = Util.getIntFromJson(json, "progreso", 0);
        fecha_inicio = Util.getLongFromJson(json, "fecha_inicio", 0L);
        tipo_serv = Util.getIntFromJson(json, "tipo_serv", 0);
        response = Util.getStringFromJson(json, "response", null);
        startAgain = Util.getLongFromJson(json, "startAgain", null);
        token = Util.getStringFromJson(json, "token", null);
    }
    
    /**
     * Implementar la acción del servicio
     * @return True si el servicio se realizao correctamente
     */
    public abstract boolean doAction() throws Exception;
    
    /**
     * estado is set to in-process first, using the retry variant when the job was waiting for a
     * retry, and then replaced by the outcome once doAction returns.
     */
    public void doService(){
        if(estado==ESTADO_PENDIENTE_REINTENTO){
            estado = ESTADO_EN_PROCESO_REINTENTO;
        }else{
            estado = ESTADO_EN_PROCESO;
        }
        
        boolean res = false;
        try {
            //corre la accion
            Log.d(TAG, "Corriendo accion");
            res = doAction();
        } catch (NetworkException | ConnectException ex) {
            if(ex instanceof NetworkException)
                Log.e(TAG, "Error de la red ["+((NetworkException)ex).getHttpErrorCode()+"] ["+((NetworkException)ex).getHttpErrorMessage()+"]", ex);
            else
                Log.e(TAG, "Error de la red", ex);
            
            estado = ESTADO_PENDIENTE_REINTENTO;
            return;
        } catch (Exception ex) {
            Log.e(TAG, "Error corriendo accion del servicio", ex);
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "Ocurrio un error de falta de memoria", oom);
        }
        
        //finaliza 
        
        if(res){
            estado = ESTADO_FINALIZADO;
        }else{
            estado = ESTADO_FALLIDO;
        }
    }
    
    /**
     * Called from doAction on the job thread; the percent is stored even when no listener is set.
     */
    protected void publishProgress(int progress){
        progreso = progress;
        if(progressListener!=null){
            progressListener.onUpdate(progress, SyncService.this);
        }
    }

    public int getId() {
        return id;
    }

    public int getEstado() {
        return estado;
    }
    
    /**
     * The two retry states have no case here and give an empty string.
     */
    public String getEstadoDescripcion() {
        String s = "";
        switch (estado) {
            case ESTADO_EN_PROCESO:
                s = "Enviando";
                break;
            case ESTADO_FINALIZADO:
                s = "Enviado";
                break;
            case ESTADO_FALLIDO:
                s = "Fallido";
                break;
            case ESTADO_PENDIENTE:
                s = "En cola"; 
                break;

            default:
                break;
        }        
        return s;
    }
    
    /**
     * Used by a retry: back to ESTADO_PENDIENTE with progress 0, while id, startAgain and
     * fecha_inicio are kept.
     */
    public void reuse(){
        estado = ESTADO_PENDIENTE;
        progreso = 0; 
    }

    public int getProgreso() {
        return progreso;
    }

    public boolean isNotification_progress() {
        return notification_progress;
    }

    public String getName() {
        return name;
    }

    public long getFecha_inicio() {
        return fecha_inicio;
    }

    public int getTipo_serv() {
        return tipo_serv;
    }

    public String getResponse() {
        return response;
    }
    
    public long getStartAgain() {
        return startAgain;
    }
    
    public void setStartAgain(long startAgain) {
        this.startAgain = startAgain;
    }
    
    public void setToken(String token) {
        this.token = token;
    }
    
    /**
     * Field order must stay the same as in the Parcel constructor.
     */
    @Override
     public void writeToParcel(Parcel pc, int flags) {
        pc.writeInt(id);
        pc.writeInt(estado);
        pc.writeValue(notification_progress);
        pc.writeString(name);
        pc.writeInt(progreso);
        pc.writeLong(fecha_inicio);
        pc.writeInt(tipo_serv);
        pc.writeString(response);
        pc.writeLong(startAgain);
        pc.writeString(token);
     }
   
    /**
     * Returns null when json is null, lacks tipo_serv or has an unknown type, or when a subclass
     * constructor throws, which is logged.
     */
    public static SyncService fromJson(JSONObject json){        
        if(json!=null && json.has("tipo_serv")){
            try {
                switch(json.getInt("tipo_serv")){
                    case SERVICIO_GRABAR_PUBLICACION:{
                        return new GrabarPublicacionSyncService(json);
                    }
                    case SERVICIO_GRABAR_COMENTARIO:{
                        return new GrabarComentarioSyncService(json);
                    }
                    case SERVICIO_GRABAR_ACTIVIDAD:{
                        return new GrabarActividadSyncService(json);
                    }
                    default:{
                        break;
                    }
                }
            } catch (Exception ex) {
                Log.e("SyncService", "", ex);
            }
        }
        return null;
    }
    
    /**
     * Copies only state, progress and start date; needsUpdate compares only progress and state.
     */
    public void update(SyncService sync){
        estado = sync.getEstado();
        progreso = sync.getProgreso();
        fecha_inicio = sync.getFecha_inicio();
    }
    
    public boolean needsUpdate(SyncService sync){
        if(progreso != sync.getProgreso() || estado != sync.getEstado()){
            return true;
        }
        return false;
    }
    
    /**
     * Copies the payload in chunks of at most 512 bytes and publishes the percent after each. For
     * 1200 bytes: 512 gives 42, 1024 gives 85, then the buffer shrinks to the 176 bytes left and
     * 1200 gives 100, after which the next read ends the loop. An empty payload skips the loop, so
     * no division by zero occurs.
     */
    protected void writeStream(OutputStream out, byte[] payload) throws Exception{
        Log.d(TAG, "Escribiendo stream: "+payload.length);
        ByteArrayInputStream bais = new ByteArrayInputStream(payload);
        int bufferSize = 512; 
        int bytesRead = 0;                  
        byte[] buffer = new byte[bufferSize]; 
        int readed = 0;
        bytesRead = bais.read(buffer, 0, bufferSize); 
        while (bytesRead > 0) { 
            readed += bytesRead; 
            out.write(buffer, 0, bytesRead); 
            int bytesAvailable = bais.available(); 
            
            publishProgress((readed * 100) / payload.length);
            bufferSize = Math.min(bytesAvailable, bufferSize); 
            buffer = new byte[bufferSize]; 
            bytesRead = bais.read(buffer, 0, bufferSize); 
        } 
        bais.close();         
        publishProgress(100);
        // out is flushed and closed here, so the caller must not write to it afterwards.
        out.flush();
        out.close(); 
    }
    
    /**
     * Joins the lines with no separators, using the platform default charset; closing the reader
     * also closes in.
     */
    protected String readStream(InputStream in) throws Exception{
        BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(in));
        String line = "";
        StringBuilder stringBuilder = new StringBuilder();
        
        while ((line = responseStreamReader.readLine()) != null) {
         stringBuilder.append(line);
        }
        responseStreamReader.close();
        
        return stringBuilder.toString();
    }
}

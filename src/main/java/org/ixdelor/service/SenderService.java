/*
 * Runs queued SyncService jobs one at a time on a background HandlerThread, as a started service
 * that stays in the foreground while a pass runs. onStartCommand runs on the main thread and adds
 * each job from an intent to l_servicios. When no pass is running, it first reloads the pending
 * jobs stored in preferences and posts one message to ServiceHandler. handleMessage drains the
 * queue, running each job whose startAgain time has come, putting network failures back ten
 * seconds later and moving every other outcome to history. After each change the queue is saved to
 * preferences, and bound clients that asked for queue or history updates get a JSON snapshot
 * through their Messenger. runningHandler, read and written by both threads, decides whether a
 * start launches a new pass or only appends to the queue.
 */
package org.ixdelor.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.ixdelor.R;
import org.ixdelor.util.DateComparator;
import org.ixdelor.util.PreferencesManager;
import org.ixdelor.util.ServiceBindRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class SenderService extends Service {
    
    /**
     * Codes 1 and 2 arrive from clients with replyTo set; codes 5 and 6 are the types a client
     * lists in its ServiceBindRequest and the what of the snapshots sent back.
     */
    public final static int MSG_REGISTER_CLIENT     = 1;
    public final static int MSG_UNREGISTER_CLIENT   = 2;
    public final static int MSG_SEND_COLA_UPDATE    = 5;
    public final static int MSG_SEND_HISTORIAL_UPDATE = 6;
    
    /**
     * Values of the PARAM_SERVICE_TYPE extra; a start without that extra is treated as
     * SRV_PROCESAR_SERVICIO.
     */
    public final static int SRV_PROCESAR_SERVICIO       = 1;
    public final static int SRV_REINTENTAR_SERVICIO     = 2;
    public final static int SRV_VERIFICAR_COLA_SERVICIO = 3;
    public final static int SRV_DELETE_SERVICIO         = 4;
    
    private final String TAG = "SenderService";
    
    private final static String PARAM_SERVICE       = "param_service";
    private final static String PARAM_SERVICE_TYPE  = "param_service_type";
    
    /**
     * One id shared by startForeground and every progress notify, so each update replaces the same
     * notification.
     */
    private final static int NOTIFICATION_ID        = 1001; 
    
    /**
     * Delay before a job left in ESTADO_PENDIENTE_REINTENTO runs again; it is turned into
     * milliseconds when startAgain is set, so 10 gives now + 10000.
     */
    private final static int WAIT_SECONDS_VALIDATION  = 10;
    
    /**
     * Appended to from the main thread and polled by the job thread; a fresh queue replaces it
     * each time a new pass begins.
     */
    private Queue<SyncService> l_servicios = new ConcurrentLinkedQueue<>();
    
    /**
     * Callback a running job uses to report percent progress; it is installed only on jobs whose
     * notification_progress is true.
     */
    interface IOnUpdateProgress{
        void onUpdate(int progress, SyncService service);
    }
    
    /**
     * The job the handler took last; it is kept after the job ends, so queue snapshots still show
     * it.
     */
    private SyncService servicioCorriendo;
    
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    
    /**
     * Bound clients keyed by their reply Messenger, with the update types each one asked for.
     */
    private ConcurrentHashMap<Messenger, ServiceBindRequest> mClients = new ConcurrentHashMap<Messenger, ServiceBindRequest>();
    
    
    private NotificationCompat.Builder notification_builder;
    
    /**
     * True from the moment a pass is posted until the handler finds the queue empty under the
     * service lock; onStartCommand reads it to choose between starting a pass and only appending.
     */
    private volatile boolean runningHandler = false;
    /**
     * Written under the service lock in onStartCommand and read under the same lock just before
     * stopSelf.
     */
    private int ultimoStartId;
    
    
    /**
     * Queues a job with an explicit operation code; the job travels as a Parcelable intent extra.
     */
    public static void startService(Context context, SyncService servicio, int tipo_servicio){
        Intent serviceIntentSender = new Intent(context, SenderService.class);
        serviceIntentSender.putExtra(PARAM_SERVICE, servicio);
        serviceIntentSender.putExtra(PARAM_SERVICE_TYPE, tipo_servicio);
        context.startService(serviceIntentSender);
    }
    
    /**
     * Leaves out the type extra, so onStartCommand handles the job as SRV_PROCESAR_SERVICIO.
     */
    public static void startService(Context context, SyncService servicio){
        Intent serviceIntentSender = new Intent(context, SenderService.class);
        serviceIntentSender.putExtra(PARAM_SERVICE, servicio);
        context.startService(serviceIntentSender);
    }
    
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        
        // Every job runs on this single background-priority thread, one at a time, which keeps
        // doAction's blocking work off the main thread.
        HandlerThread thread = new HandlerThread(
                "ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper  = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        
    }
    
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            runningHandler = true;
            // A job whose start time is still ahead is polled and put back at the tail, so the
            // loop keeps cycling, pausing 500 ms each turn, until that time comes.
            while(!l_servicios.isEmpty()){                
                synchronized (this) {
                    SyncService servicioPeek = l_servicios.poll();                      
                    Log.d(TAG, "Peek servicio ["+(servicioPeek.getStartAgain()-(new Date().getTime()))+"]: "+servicioPeek);
                    // A startAgain of 0 means run now; a positive time still in the future, such
                    // as now + 10000 after a retry, sends the job back to the tail.
                    if(servicioPeek.getStartAgain()>0 && (servicioPeek.getStartAgain() > (new Date().getTime()))){    
                        l_servicios.add(servicioPeek);
                    }else{
                        Log.d(TAG, "Numeor de servicios corriendo: "+(l_servicios.size()+1));       
                        servicioCorriendo = servicioPeek;
                        // Cleared so that a later failure sets a fresh retry time counted from
                        // that moment.
                        servicioCorriendo.setStartAgain(0);
                        
                        Log.d(TAG, "Corriendo service: "+servicioCorriendo);
                        
                        if(servicioCorriendo.isNotification_progress()){
                            // On each report the notification is retitled, its bar set to the
                            // percent and re-posted under NOTIFICATION_ID; this runs on the job
                            // thread while doAction is still working.
                            servicioCorriendo.progressListener = new IOnUpdateProgress() {
                                
                                @Override
                                public void onUpdate(int progress, SyncService service) {
                                    notification_builder
                                    .setContentTitle("Sincronizando")
                                    .setProgress(100, progress, false);
                                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification_builder.build());
                                    
                                    sendServiceUpdateToClient(service);
                                }
                            };
                        }
                        
                        // Blocks this thread until doAction returns; the job's estado afterwards
                        // decides whether it goes back to the queue or into history.
                        servicioCorriendo.doService();
                        sendColaUpdateToClient();
                        
                        if(servicioCorriendo.getEstado() == SyncService.ESTADO_PENDIENTE_REINTENTO){
                            Log.i(TAG, "Se debe reintentar el servicio. Se esperara "+WAIT_SECONDS_VALIDATION+" segundos");
                            // For example, a failure at time T gives startAgain = T + 10000, and
                            // the loop skips the job until ten seconds later.
                            servicioCorriendo.setStartAgain((new Date().getTime())+(WAIT_SECONDS_VALIDATION*1000));                     
                            l_servicios.add(servicioCorriendo);     
                        }else{
                            // Finished and failed jobs leave the queue for good and are kept only
                            // in the stored history.
                            PreferencesManager.saveToHistoricalService(SenderService.this, servicioCorriendo);
                            sendServiceUpdateToClient(servicioCorriendo);
                        }
                        
                        sendHistorialUpdateToClient();
                        // Saved after every job, so the stored pending list matches what is still
                        // left to run.
                        guardarColaPendientes();
                        sendColaUpdateToClient();
                    }
                    // Waits on the handler's own monitor, held at this point; nothing in the class
                    // notifies it, so this is a plain 500 ms pause between polls.
                    try {wait(500);} catch (Exception ex) {}
                }
            }
            Log.d(TAG, "Termino taera del handler ");
            // Checked again under the lock that onStartCommand holds, so a job appended after the
            // loop's last check is run by one more pass instead of staying in the queue.
            synchronized (SenderService.this) {
                if(!l_servicios.isEmpty()){
                    // Posts another message to this same handler; once this call returns, the loop
                    // runs again as a new pass.
                    sendMessage(obtainMessage());
                    return;
                }
                guardarColaPendientes();
                sendColaUpdateToClient();
                runningHandler = false;
                // Leaves the foreground and drops the builder; createProgressNotification builds a
                // new one for the next pass.
                finishProgressNotification();
                // With the id of the last start handled, so a start still on its way keeps the
                // service alive.
                stopSelf(ultimoStartId);
            }
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        ultimoStartId = startId;
        
        // A null intent comes from the system restarting this START_STICKY service; nothing is
        // queued for it.
        if(intent != null){
            int tipo_servicio = intent.getIntExtra(PARAM_SERVICE_TYPE, SRV_PROCESAR_SERVICIO);
            if(tipo_servicio == SRV_PROCESAR_SERVICIO || tipo_servicio == SRV_REINTENTAR_SERVICIO){
                SyncService pSyncService = intent.getParcelableExtra(PARAM_SERVICE);
                if(pSyncService==null){
                    return Service.START_NOT_STICKY;
                }
                
                if(tipo_servicio == SRV_REINTENTAR_SERVICIO){
                    // A retry takes the job out of history, resets it to ESTADO_PENDIENTE with
                    // zero progress and queues it again under the same id.
                    PreferencesManager.removeFromHistoricalService(this, pSyncService.getId());
                    pSyncService.reuse();
                    sendHistorialUpdateToClient();
                }
                
                Log.d(TAG, "Servicio a agregar: "+pSyncService);

                // With no pass running, the stored pending jobs are loaded into a new queue before
                // this job is added, so jobs saved before the service stopped run first.
                if(!runningHandler){
                    createProgressNotification();
                    
                    l_servicios = new ConcurrentLinkedQueue<>();
                    cargarColaPendientesMemoria();
                    l_servicios.add(pSyncService);
                    
                    // Set here, not only in handleMessage, so intents arriving before the handler
                    // starts are appended rather than posting a second message. Set before the
                    // message is sent, so a handler that drains at once is not marked running after.
                    runningHandler = true;
                    Message msg = mServiceHandler.obtainMessage();
                    msg.arg1 = startId;
                    mServiceHandler.sendMessage(msg);
                }else{
                    // A pass is already under way, so the job only joins the tail and the running
                    // loop picks it up.
                    l_servicios.add(pSyncService);
                    Log.d(TAG, "Se aumentó la cola de servicios a correr: "+l_servicios.size());
                }
                
                sendColaUpdateToClient();
                // Persisted at once, so the job survives if the process ends before it runs.
                guardarColaPendientes();
            }else if(tipo_servicio == SRV_VERIFICAR_COLA_SERVICIO){
                // Only starts a pass over the stored pending jobs; if a pass is already running,
                // this request does nothing.
                if(!runningHandler){
                    createProgressNotification();
                    
                    l_servicios = new ConcurrentLinkedQueue<>();
                    cargarColaPendientesMemoria();
                    Log.d(TAG, "Se creo nuevo service handler!!");
                    Log.d(TAG, "Numero de servicios a correr: "+l_servicios.size());
                    
                    // If nothing is stored, the pass finds the queue empty, saves, leaves the
                    // foreground and stops the service.
                    runningHandler = true;
                    Message msg = mServiceHandler.obtainMessage();
                    msg.arg1 = startId;
                    mServiceHandler.sendMessage(msg);
                }
            }else if(tipo_servicio == SRV_DELETE_SERVICIO){
                // Removes a history entry by its id; the job itself is never queued.
                SyncService pSyncService = intent.getParcelableExtra(PARAM_SERVICE);
                PreferencesManager.removeFromHistoricalService(this, pSyncService.getId());
                sendHistorialUpdateToClient();
            }
            // Any non-null intent returns START_STICKY, so the system may later restart the
            // service with a null intent.
            return Service.START_STICKY;
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Ends the job thread made in onCreate; the next start makes a new one.
        mServiceLooper.quit();
        super.onDestroy();
    }
    
    
    private void sendServiceUpdateToClient(SyncService servicio) {
    }
    
    // Synchronized, like guardarColaPendientes, as both the main thread and the job thread call
    // it: each snapshot goes out (or is saved) before a later one is taken.
    private synchronized void sendColaUpdateToClient() {
        // Each client that listed MSG_SEND_COLA_UPDATE gets its own snapshot of the queue plus the
        // running job, rebuilt as new objects through a Gson round trip; Gson leaves out the
        // transient listener.
        for(Messenger m : mClients.keySet()){
            try {
                if(mClients.get(m).containsType(MSG_SEND_COLA_UPDATE)){           
                    ArrayList<SyncService> copy_services = new ArrayList<>();
                    
                    SyncService copy_corriendo = null;
                    if(servicioCorriendo!=null){
                        try {
                            // Cloned through JSON so the snapshot shares no objects with the
                            // running job; if cloning throws, the running job is left out of that
                            // snapshot.
                            copy_corriendo = SyncService.fromJson(new JSONObject(new Gson().toJson(servicioCorriendo)));
                        } catch (Exception ex) {
                            Log.e(TAG, "Error al clonar el servico corriendo", ex);
                        }
                    }
                    
                    JSONArray ja = new JSONArray(new Gson().toJson(l_servicios));  
                    for(int i=0; i<ja.length(); i++){
                        SyncService serv = SyncService.fromJson(ja.getJSONObject(i));
                        copy_services.add(serv);
                    }
                    
                    // The running job is added only when its id is missing from the queue copy; a
                    // job waiting for retry is both servicioCorriendo and queued, and it appears
                    // once.
                    if(copy_corriendo!=null){
                        boolean exist = false;
                        for(SyncService s: copy_services){
                            if(s.getId() == copy_corriendo.getId()){
                                exist = true;
                                break;
                            }
                        }
                        if(!exist){
                            copy_services.add(copy_corriendo);
                        }
                    }
                    
                    // Sorted with DateComparator and sent as a JSON string in obj with arg1 set to
                    // 1; a failure for one client is logged and the loop moves on to the next.
                    Collections.sort(copy_services, new DateComparator());
                    m.send(Message.obtain(null, MSG_SEND_COLA_UPDATE, 1, 0, new Gson().toJson(copy_services)));
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error al informar progreso del servicio al cliente", ex);
            }
        }
    }
    
    /**
     * Reads the stored history on every call and sends it reversed, so the last stored entry comes
     * first; nothing is sent when the stored list is null.
     */
    private void sendHistorialUpdateToClient() {
        for(Messenger m : mClients.keySet()){
            try {
                if(mClients.get(m).containsType(MSG_SEND_HISTORIAL_UPDATE)){           
                    List<SyncService> l = PreferencesManager.getHistoricalService(this);
                    if(l != null){
                        Collections.reverse(l);
                        m.send(Message.obtain(null, MSG_SEND_HISTORIAL_UPDATE, 1, 0, new Gson().toJson(l)));
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error al enviar el hisorial al cliente", ex);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same Messenger, whose handler was created with the service and so
        // runs on the main thread's looper.
        return boundMessenger.getBinder();
    }
    
    class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_REGISTER_CLIENT:
                        Log.d(TAG, "Se registro un nuev cliente");
                        // A register message without a ServiceBindRequest in obj is ignored; after
                        // a valid one, every subscribed client gets fresh snapshots, because the
                        // send methods loop over all clients.
                        if(msg.obj != null && msg.obj instanceof ServiceBindRequest){
                            ServiceBindRequest sbr = (ServiceBindRequest) msg.obj;
                            mClients.put(msg.replyTo, sbr);
                            if(sbr.containsType(MSG_SEND_COLA_UPDATE)){
                                sendColaUpdateToClient();
                            }
                            if(sbr.containsType(MSG_SEND_HISTORIAL_UPDATE)){
                                sendHistorialUpdateToClient();
                            }
                        }
                        break;
                    case MSG_UNREGISTER_CLIENT:
                        Log.d(TAG, "Se fue un cliente");
                        // Removed by replyTo, the same key used at registration.
                        mClients.remove(msg.replyTo);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error en el incoming handler", ex);
            }
        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger boundMessenger = new Messenger(new IncomingHandler());
    
    
    private void createProgressNotification(){
        // Starts with an indeterminate bar until the first progress report arrives;
        // startForeground keeps the service in the foreground for the whole pass.
        notification_builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_notificacion)
        .setContentTitle("Esperando conexión")
        .setProgress(100, 0, true);
        
        startForeground(NOTIFICATION_ID, notification_builder.build());
    }
    
    /**
     * Needs a builder, which exists only between createProgressNotification and
     * finishProgressNotification.
     */
    private void updateProgressNotification(String text){
        notification_builder.setContentTitle(text);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification_builder.build());
    }
    
    private void finishProgressNotification(){
        stopForeground(true);
        notification_builder = null;
    }
    
    /**
     * Appends to whatever queue is current; both callers make a new empty queue just before, so
     * the stored jobs come ahead of anything added afterwards.
     */
    private void cargarColaPendientesMemoria() {
        List<SyncService> l_s = PreferencesManager.getPendingService(this);
        if(l_s != null){
            for(SyncService s: l_s){
                l_servicios.add(s);
            }
        }
    }
    
    /**
     * The snapshot uses toArray, which the concurrent queue allows while the other thread adds; an
     * empty queue deletes the stored list instead of saving an empty one.
     */
    private synchronized void guardarColaPendientes() {        
        if(!l_servicios.isEmpty()){
            ArrayList<SyncService> l = new ArrayList<>(Arrays.asList(l_servicios.toArray(new SyncService[0])));
            PreferencesManager.savePendingService(this, l);
        }else{
            PreferencesManager.removePendingService(this);
        }
    }

}

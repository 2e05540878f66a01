/*
 * Stores each of eight kinds of app data as one encrypted string in its own file in the app's
 * private storage. Each get/save/delete trio follows the same path. The getter checks that the
 * file exists, reads one serialized object through getDataFile, casts it to String and decrypts it
 * with a new CryptoLocal. The saver deletes any old file, encrypts the string and writes it
 * through saveDataFile, and the deleter removes the file only if it is present. Exceptions are
 * caught and logged, giving null or false, and the class holds no state besides its constant file
 * names, so every call goes to disk.
 */
package org.ixdelor.manager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.ixdelor.util.CryptoLocal;

public class PersistenceManager {

    private static final String TAG = "PersistenceManager";
    /**
     * These names are passed to openFileInput, openFileOutput and deleteFile, so each resolves
     * inside the app's private files directory; each kind of data has its own file, so saving one
     * never touches another.
     */
    private static final String FILE_AUTH_DATA = "user.data";
    private static final String FILE_CATA_DATA = "cata.data";
    private static final String FILE_NOTIFICACION_DATA = "notificacion.data";
    private static final String FILE_MENSAJERIA_DATA = "mensajeria.data";
    private static final String FILE_FEED_DATA = "feed.data";
    private static final String FILE_COMENTARIOS_DATA = "comentario.data";
    private static final String FILE_USUARIOS_DATA = "usuarios.data";
    private static final String FILE_SESION_DATA = "sesion.data";


    /**
     * Returns null when the file is absent, stores null or an empty string, or when reading, the
     * String cast or decryption throws; otherwise returns the decrypted text.
     */
    public String getAuthData(Context context){
        String data_auth=null;
        if(existFile(context, FILE_AUTH_DATA)){
            try{
                Object auth = getDataFile(context, FILE_AUTH_DATA);
                // A stored object that is not a String throws ClassCastException here, which the
                // catch below turns into a null result.
                if(auth!=null && !((String)auth).isEmpty()){
                    CryptoLocal cl = new CryptoLocal(context);
                    data_auth = cl.decrypt((String)auth);
                }
            }catch (Exception ex){
                Log.e(TAG,"Error en getAuthorization",ex);
            }
        }
        return data_auth;
    }

    /**
     * Returns true only when encryption and the write both finish without an exception. The old
     * file is deleted first, so if encrypt or the write fails, the next getAuthData returns null
     * instead of the previous value.
     */
    public boolean saveAuthData(Context context, String data){
        boolean res=false;
        if(existFile(context, FILE_AUTH_DATA)){
            deleteDataFile(context, FILE_AUTH_DATA);
        }
        try{
            CryptoLocal cl = new CryptoLocal(context);
            res = saveDataFile(context, cl.encrypt(data), FILE_AUTH_DATA);
        }catch (Exception ex){
            Log.e(TAG,"Error en saveAuthorization",ex);
        }
        return res;
    }

    /**
     * False when no file exists; otherwise the result of deleteDataFile.
     */
    public boolean deleteAuthData(Context context){
        boolean res=false;
        if(existFile(context, FILE_AUTH_DATA)){
            res = deleteDataFile(context, FILE_AUTH_DATA);
        }
        return res;
    }

    /**
     * Same read path as getAuthData, keyed on FILE_CATA_DATA.
     */
    public String getCataData(Context context){
        String data_auth=null;
        if(existFile(context, FILE_CATA_DATA)){
            try{
                Object auth = getDataFile(context, FILE_CATA_DATA);
                if(auth!=null && !((String)auth).isEmpty()){
                    CryptoLocal cl = new CryptoLocal(context);
                    data_auth = cl.decrypt((String)auth);
                }
            }catch (Exception ex){
                Log.e(TAG,"Error en getCataData",ex);
            }
        }
        return data_auth;
    }

    /**
     * Same delete-then-encrypt-then-write order as saveAuthData.
     */
    public boolean saveCataData(Context context, String data){
        boolean res=false;
        if(existFile(context, FILE_CATA_DATA)){
            deleteDataFile(context, FILE_CATA_DATA);
        }
        try{
            CryptoLocal cl = new CryptoLocal(context);
            res = saveDataFile(context, cl.encrypt(data), FILE_CATA_DATA);
        }catch (Exception ex){
            Log.e(TAG,"Error en saveCataData",ex);
        }
        return res;
    }

    public boolean deleteCataData(Context context){
        boolean res=false;
        if(existFile(context, FILE_CATA_DATA)){
            res = deleteDataFile(context, FILE_CATA_DATA);
        }
        return res;
    }

    /**
     * Same read path as getAuthData, keyed on FILE_NOTIFICACION_DATA.
     */
    public String getNotificacionData(Context context){
        String data_auth=null;
        if(existFile(context, FILE_NOTIFICACION_DATA)){
            try{
                Object auth = getDataFile(context, FILE_NOTIFICACION_DATA);
                if(auth!=null && !((String)auth).isEmpty()){
                    CryptoLocal cl = new CryptoLocal(context);
                    data_auth = cl.decrypt((String)auth);
                }
            }catch (Exception ex){
                Log.e(TAG,"Error en getNotificacionData",ex);
            }
        }
        return data_auth;
    }

    /**
     * Same save order as saveAuthData; a failed save leaves no readable value for this key.
     */
    public boolean saveNotificacionData(Context context, String data){
        boolean res=false;
        if(existFile(context, FILE_NOTIFICACION_DATA)){
            deleteDataFile(context, FILE_NOTIFICACION_DATA);
        }
        try{
            CryptoLocal cl = new CryptoLocal(context);
            res = saveDataFile(context, cl.encrypt(data), FILE_NOTIFICACION_DATA);
        }catch (Exception ex){
            Log.e(TAG,"Error en saveNotificacionData",ex);
        }
        return res;
    }

    public boolean deleteNotificacionData(Context context){
        boolean res=false;
        if(existFile(context, FILE_NOTIFICACION_DATA)){
            res = deleteDataFile(context, FILE_NOTIFICACION_DATA);
        }
        return res;
    }

    /**
     * Same read path as getAuthData, keyed on FILE_MENSAJERIA_DATA.
     */
    public String getMensajeriaData(Context context){
        String data_auth=null;
        if(existFile(context, FILE_MENSAJERIA_DATA)){
            try{
                Object auth = getDataFile(context, FILE_MENSAJERIA_DATA);
                if(auth!=null && !((String)auth).isEmpty()){
                    CryptoLocal cl = new CryptoLocal(context);
                    data_auth = cl.decrypt((String)auth);
                }
            }catch (Exception ex){
                Log.e(TAG,"Error en getMensajeriaData",ex);
            }
        }
        return data_auth;
    }

    /**
     * Same save order as saveAuthData, for FILE_MENSAJERIA_DATA.
     */
    public boolean saveMensajeriaData(Context context, String data){
        boolean res=false;
        if(existFile(context, FILE_MENSAJERIA_DATA)){
            deleteDataFile(context, FILE_MENSAJERIA_DATA);
        }
        try{
            CryptoLocal cl = new CryptoLocal(context);
            res = saveDataFile(context, cl.encrypt(data), FILE_MENSAJERIA_DATA);
        }catch (Exception ex){
            Log.e(TAG,"Error en saveMensajeriaData",ex);
        }
        return res;
    }

    public boolean deleteMensajeriaData(Context context){
        boolean res=false;
        if(existFile(context, FILE_MENSAJERIA_DATA)){
            res = deleteDataFile(context, FILE_MENSAJERIA_DATA);
        }
        return res;
    }

    /**
     * Same read path as getAuthData, keyed on FILE_FEED_DATA.
     */
    public String getFeedData(Context context){
        String data_auth=null;
        if(existFile(context, FILE_FEED_DATA)){
            try{
                Object auth = getDataFile(context, FILE_FEED_DATA);
                if(auth!=null && !((String)auth).isEmpty()){
                    CryptoLocal cl = new CryptoLocal(context);
                    data_auth = cl.decrypt((String)auth);
                }
            }catch (Exception ex){
                Log.e(TAG,"Error en getFeedData",ex);
            }
        }
        return data_auth;
    }

    /**
     * Same save order as saveAuthData, for FILE_FEED_DATA.
     */
    public boolean saveFeedData(Context context, String data){
        boolean res=false;
        if(existFile(context, FILE_FEED_DATA)){
            deleteDataFile(context, FILE_FEED_DATA);
        }
        try{
            CryptoLocal cl = new CryptoLocal(context);
            res = saveDataFile(context, cl.encrypt(data), FILE_FEED_DATA);
        }catch (Exception ex){
            Log.e(TAG,"Error en saveFeedData",ex);
        }
        return res;
    }

    public boolean deleteFeedData(Context context){
        boolean res=false;
        if(existFile(context, FILE_FEED_DATA)){
            res = deleteDataFile(context, FILE_FEED_DATA);
        }
        return res;
    }

    /**
     * Same read path as getAuthData, keyed on FILE_COMENTARIOS_DATA.
     */
    public String getComentariosData(Context context){
        String data_auth=null;
        if(existFile(context, FILE_COMENTARIOS_DATA)){
            try{
                Object auth = getDataFile(context, FILE_COMENTARIOS_DATA);
                if(auth!=null && !((String)auth).isEmpty()){
                    CryptoLocal cl = new CryptoLocal(context);
                    data_auth = cl.decrypt((String)auth);
                }
            }catch (Exception ex){
                Log.e(TAG,"Error en getComentariosData",ex);
            }
        }
        return data_auth;
    }

    /**
     * Same save order as saveAuthData, for FILE_COMENTARIOS_DATA.
     */
    public boolean saveComentariosData(Context context, String data){
        boolean res=false;
        if(existFile(context, FILE_COMENTARIOS_DATA)){
            deleteDataFile(context, FILE_COMENTARIOS_DATA);
        }
        try{
            CryptoLocal cl = new CryptoLocal(context);
            res = saveDataFile(context, cl.encrypt(data), FILE_COMENTARIOS_DATA);
        }catch (Exception ex){
            Log.e(TAG,"Error en saveComentariosData",ex);
        }
        return res;
    }

    public boolean deleteComentarioData(Context context){
        boolean res=false;
        if(existFile(context, FILE_COMENTARIOS_DATA)){
            res = deleteDataFile(context, FILE_COMENTARIOS_DATA);
        }
        return res;
    }

    /**
     * Same read path as getAuthData, keyed on FILE_USUARIOS_DATA.
     */
    public String getUsuariosData(Context context){
        String data_auth=null;
        if(existFile(context, FILE_USUARIOS_DATA)){
            try{
                Object auth = getDataFile(context, FILE_USUARIOS_DATA);
                if(auth!=null && !((String)auth).isEmpty()){
                    CryptoLocal cl = new CryptoLocal(context);
                    data_auth = cl.decrypt((String)auth);
                }
            }catch (Exception ex){
                Log.e(TAG,"Error en getUsuariosData",ex);
            }
        }
        return data_auth;
    }

    /**
     * Same save order as saveAuthData, for FILE_USUARIOS_DATA.
     */
    public boolean saveUsuariosData(Context context, String data){
        boolean res=false;
        if(existFile(context, FILE_USUARIOS_DATA)){
            deleteDataFile(context, FILE_USUARIOS_DATA);
        }
        try{
            CryptoLocal cl = new CryptoLocal(context);
            res = saveDataFile(context, cl.encrypt(data), FILE_USUARIOS_DATA);
        }catch (Exception ex){
            Log.e(TAG,"Error en saveUsuariosData",ex);
        }
        return res;
    }

    public boolean deleteUsuariosData(Context context){
        boolean res=false;
        if(existFile(context, FILE_USUARIOS_DATA)){
            res = deleteDataFile(context, FILE_USUARIOS_DATA);
        }
        return res;
    }

    /**
     * Same read path as getAuthData, keyed on FILE_SESION_DATA.
     */
    public String getSesionData(Context context){
        String data_auth=null;
        if(existFile(context, FILE_SESION_DATA)){
            try{
                Object auth = getDataFile(context, FILE_SESION_DATA);
                if(auth!=null && !((String)auth).isEmpty()){
                    CryptoLocal cl = new CryptoLocal(context);
                    data_auth = cl.decrypt((String)auth);
                }
            }catch (Exception ex){
                Log.e(TAG,"Error en getSesionData",ex);
            }
        }
        return data_auth;
    }

    /**
     * Same save order as saveAuthData, for FILE_SESION_DATA.
     */
    public boolean saveSesionData(Context context, String data){
        boolean res=false;
        if(existFile(context, FILE_SESION_DATA)){
            deleteDataFile(context, FILE_SESION_DATA);
        }
        try{
            CryptoLocal cl = new CryptoLocal(context);
            res = saveDataFile(context, cl.encrypt(data), FILE_SESION_DATA);
        }catch (Exception ex){
            Log.e(TAG,"Error en saveSesionData",ex);
        }
        return res;
    }

    public boolean deleteSesionData(Context context){
        boolean res=false;
        if(existFile(context, FILE_SESION_DATA)){
            res = deleteDataFile(context, FILE_SESION_DATA);
        }
        return res;
    }



    /**
     * Reads exactly one object from the file with Java deserialization. It returns null on any
     * exception, including a missing file or a stream that holds no object. On success, closing
     * the ObjectInputStream also closes the FileInputStream under it; on failure both are closed
     * here, ois first.
     */
    private Object getDataFile(Context context, String file){
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object res=null;
        try {
            fis = context.openFileInput(file);
            ois = new ObjectInputStream(fis);
            res = ois.readObject();
            ois.close();
        } catch (Exception e) {
            Log.e(TAG,"Error en getDataFile",e);
            try{
                if(ois!=null) ois.close();
                if(fis!=null) fis.close();
            }catch (Exception e1){
                Log.e(TAG,"Error cerrando streams",e1);
            }
        }
        return res;
    }

    /**
     * Opens the file with MODE_PRIVATE, which replaces any existing content and keeps the file
     * private to this app, then writes data as one serialized object. Data must be Serializable,
     * or writeObject throws and the result is false. Returns true once writeObject and the close
     * both complete; otherwise it closes whichever streams were opened.
     */
    private boolean saveDataFile(Context context, Object data, String file){
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        boolean res=false;
        try {
            fos = context.openFileOutput(file, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
          out.writeObject(data);
          fos.close();
          res=true;
        } catch (Exception e) {
            Log.e(TAG,"Error en saveDataFile",e);
            try{
                if(out!=null) out.close();
                if(fos!=null) fos.close();
            }catch (Exception e1){
                Log.e(TAG,"Error cerrando streams",e1);
            }
        }
        return res;
    }

    /**
     * The boolean from Context.deleteFile is not kept: res is true whenever the call returns
     * without throwing.
     */
    private boolean deleteDataFile(Context context, String file){
        boolean res=false;
        try {
            context.deleteFile(file);
            res=true;
        } catch (Exception ex) {
            Log.e(TAG,"Error en deleteDataFile", ex);
        }
        return res;
    }

    /**
     * getFileStreamPath maps the name into the same private files directory that openFileInput
     * uses, so this check matches what getDataFile will open; any exception counts as not
     * existing.
     */
    private boolean existFile(Context context, String file){
        boolean exist=false;
        try{
            File f = context.getFileStreamPath(file);
            exist=f.exists();
        }catch (Exception ex){
        }
        return exist;
    }
}

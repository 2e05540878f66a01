package org.ixdelor.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.ixdelor.App;

/**
 * Caches the GCM registration id in the "gcm" preferences together with the app version code it
 * was obtained under.
 */
public class GCMManager {

    private static final String TAG = "GCMManager";
    private static final String PREFERENCE_NAME = "gcm";

    private static final String PROPERTY_REG_ID = "reg_id";
    private static final String PROPERTY_APP_VERSION = "app_version";

    private GoogleCloudMessaging gcm;
    private String regid;
    private String api_project_number;

    //--- Variables para controlar los intentos de registro de GCMID
    private int max_intentos = 3;
    /**
     * Incremented when a background attempt starts, so attempts still running count too. Once it
     * reaches max_intentos (3), obtenerGCMID starts no more attempts for this instance.
     */
    private int con_intentos = 0;

    public void start(Context context) {
        // An empty value means the manifest meta-data could not be read. Starting without a
        // project number is refused.
        api_project_number = getApiProjectNumber(context);
        if (api_project_number.isEmpty())
            throw new UnsupportedOperationException("No hay api_project_number");

        gcm = GoogleCloudMessaging.getInstance(context);
        // This is null when nothing is stored or the app version changed, so the next obtenerGCMID
        // registers again.
        regid = getRegistrationId(context);
    }

    /**
     * Gets the current registration ID for application on GCM service.
     *
     * @return registration ID, or null if there is no existing
     *         registration ID or the app version changed.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.w(TAG, "No se encontro Registration Id");
            return null;
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, 0);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "La version registrada cambio");
            return null;
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Obtiene el api_project_number desde el manifest
     */
    private String getApiProjectNumber(Context context) {
        String res = "";

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Read from the application meta-data. Any failure is logged and "" is returned.
            res = ai.metaData.getString("api_project_number", "");
        } catch (Exception e) {
            Log.e("registerInBackground", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        return res;
    }

    /**
     * Obtiene un nuevo gcmid
     */
    public void registerNew(Context context) throws Exception{
        // register is a blocking network call, so this runs from the AsyncTask background thread.
        // If it throws, storeRegistrationId is skipped and the stored values stay unchanged.
        regid = gcm.register(api_project_number);
        // Persist the regID - no need to register again.
        storeRegistrationId(context);
    }

    public GoogleCloudMessaging getGcm() {
        return gcm;
    }

    public String getRegid() {
        return regid;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     */
    private void storeRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously. It is reached here from the background thread.
        editor.commit();
    }

    /**
     * Solicita el GCMID si el telefono tiene instalado el google play services.
     * Retorna false si se inicio una solicitud de un nuevo GCMID en segundo plano
     * (el resultado se notifica al caller), true en otro caso.
     */
    public boolean obtenerGCMID(final IGetGcmidResult caller) {
        boolean res = true;

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.getContext());
        if (status == ConnectionResult.SUCCESS) {
            // gcm is still null if start was never called.
            if (gcm == null) //--- Como una verificacion > intento crear la instancia de GCM
                this.start(App.getContext());

            // When an id is already cached, this returns true at once and the caller gets no
            // callback.
            if (regid == null) {
                if (con_intentos < max_intentos) {

                    con_intentos++;

                    Log.i(TAG, "Se obtendra un nuevo GCMID");
                    // doInBackground runs off the main thread. onPostExecute runs on the main
                    // thread, so the callback does too.
                    new AsyncTask<Object, Object, Boolean>() {
                        @Override
                        protected void onPostExecute(Boolean o) {
                            // Called whether or not registration succeeded. The caller must check
                            // getRegid().
                            caller.onGcmidResponse();
                        }

                        @Override
                        protected Boolean doInBackground(Object... params) {
                            boolean res = false;
                            try {
                                if (gcm == null) //--- Como una verificacion > intento crear la instancia de GCM
                                    start(App.getContext());

                                registerNew(App.getContext());
                                if (regid != null)
                                    res = true;
                            } catch (Exception ex) {
                                Log.e(TAG, "Error obteniendo GCMID", ex);
                            }
                            return res;
                        }
                    }.execute();

                    // false tells the caller to wait for onGcmidResponse.
                    res = false;
                }
            }
        }
        return res;
    }

    public void deleteGcmid(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // Removes both the id and the stored version code.
            editor.clear();
            editor.commit();
        }

        // The next obtenerGCMID requests a new id, if attempts remain.
        this.regid = null;
    }

}

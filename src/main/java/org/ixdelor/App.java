/*
 * Application object that sets up shared state once per process and hands it to screens through
 * getters. onCreate compares the installed version name with the one saved in the "appversion"
 * preferences and clears cached catalogs and feed when they differ. It then restores catalogs, the
 * signed-in user and the token from PersistenceManager, and saves the current version last.
 * Network calls go through one lazily built Volley queue via addToRequestQueue. login,
 * updateDataUsuario and logout keep the in-memory Sesion, the iniciated flag and the persisted
 * data in step, while updateCatalog merges a server catalog delta into the stored copy.
 */
package org.ixdelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import org.ixdelor.gcm.GCMManager;
import org.ixdelor.manager.BitMapManager;
import org.ixdelor.manager.PersistenceManager;
import org.ixdelor.model.Actividad;
import org.ixdelor.model.Catalogos;
import org.ixdelor.model.CentroEstudio;
import org.ixdelor.model.Ciudad;
import org.ixdelor.model.Emoji;
import org.ixdelor.model.Especialidad;
import org.ixdelor.model.Etiqueta;
import org.ixdelor.model.Pais;
import org.ixdelor.model.Privacidad;
import org.ixdelor.model.Usuario;
import org.ixdelor.util.Sesion;
import org.json.JSONObject;

public class App extends MultiDexApplication {
    /**
     * Both base URLs can be overridden with JVM system properties, and otherwise the built-in
     * defaults apply. Request paths such as "post/editar" are appended directly, so SERVER_URL
     * must end with a slash.
     */
    public static final String SERVER_URL = System.getProperty("ixdelor.server", "https://203.0.113.10:8080/api_v2/");
    public static final String GRAPH_URL = System.getProperty("ixdelor.graph", "https://graph.facebook.com/");
    public static final String HOST = "203.0.113.10:8080";

    public static final String TAG = "App";
    public static final String SERVER_AUTH_HEADER = "crd";

    // The default socket timeout in milliseconds
    private static final int DEFAULT_TIMEOUT_MS = 15*1000;
    // The default number of retries
    private static final int DEFAULT_MAX_RETRIES = 0;

    /**
     * Set in onCreate and static so getContext and getVersionName work without an App reference.
     * getContext returns null before onCreate has run.
     */
    private static Context context;
    private RequestQueue mRequestQueue;
    private Sesion sesion = new Sesion();
    private PersistenceManager per_manager = new PersistenceManager();
    private BitMapManager bm_manager = new BitMapManager();
    private GCMManager gc_manager = new GCMManager();
    /**
     * True once a stored user was restored, or after login, login_anonymous or updateDataUsuario.
     * Only logout sets it back to false.
     */
    private boolean iniciated = false;
    private Tracker mTracker;

    /**
     * Stays null until a stored catalog is loaded in onCreate or updateCatalog runs.
     */
    private Catalogos catalogos = null;

    @Override
    public void onCreate() {
        super.onCreate();
        App.context = getApplicationContext();
        // Builds the queue now, so it exists before any screen enqueues a request.
        mRequestQueue = getRequestQueue();
        try {
        //Obtenemos la version y la comparamos con la del almacenamiento para saber si eliminar los catalogos
            PackageManager manager = App.context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(App.context.getPackageName(), 0);
            String version = info.versionName;
            String version_saved = this.getSavedAppVersion();
            // On a first run no version was saved, so version_saved is null, equals returns false
            // and the caches are cleared as well. If versionName were null, equals throws, the
            // catch logs it and nothing is deleted.
            if(!version.equals(version_saved)){//Si la version es distinta se elimina la info de los catalogos y volvera a cargarlos desde red
                Log.d(TAG, "La version de la app cambio, se estara limíando los catalogos y trayendo nuevos");
                per_manager.deleteCataData(App.context);
                per_manager.deleteFeedData(App.context);
            }
        }catch (Exception ex){
            Log.e(TAG, "Error obteniendo el numero de version", ex);
        }
        //Traemos del per_manager si existe información, si no queda default en null
        String c = per_manager.getCataData(App.context);
        if(c!=null){
            catalogos = new Gson().fromJson(c, Catalogos.class);
        }
        String s = per_manager.getSesionData(App.context);
        if(s!=null){
            sesion.setUsuario(new Gson().fromJson(s, Usuario.class));
            // Only a stored user marks the app as started. A stored token alone is set on the
            // session but leaves iniciated false.
            iniciated = true;
        }
        String crd = per_manager.getAuthData(App.context);
        if(crd!=null)
            sesion.setToken(crd);

        // Saved last and on every start, so the next onCreate compares against this run's version.
        this.saveAppVersion();
    }

    /**
     * Returns null when no version was ever saved.
     */
    private String getSavedAppVersion(){
        SharedPreferences share = App.context.getSharedPreferences("appversion",MODE_PRIVATE);
        String version = null;
        if(share!=null){
            version = share.getString("version", null);
        }
        return version;
    }
    private void saveAppVersion(){
        try{
            PackageManager manager = App.context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(App.context.getPackageName(), 0);
            String version = info.versionName;
            SharedPreferences share = App.context.getSharedPreferences("appversion",MODE_PRIVATE);
            if(share!=null){
                SharedPreferences.Editor editor = share.edit();
                editor.putString("version", version);
                // commit writes synchronously, so the version is stored before onCreate returns.
                editor.commit();
            }
        }catch (Exception ex){
            Log.e(TAG, "Hubo un error al guardar version", ex);
        }
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(App.context.getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * A null retryPolicy selects a 15 000 ms timeout, 0 retries and Volley's default backoff
     * multiplier, so one timeout ends the request.
     */
    public <T> void addToRequestQueue(Request<T> req, RetryPolicy retryPolicy) {
        if(retryPolicy!=null)
            req.setRetryPolicy(retryPolicy);
        else
            req.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests() {
        if (mRequestQueue != null) {
            // The filter accepts every request, so all queued requests are cancelled, not just
            // those of one screen.
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    public static Context getContext() {
        return App.context;
    }

    public Sesion getSesion() {
        return sesion;
    }

    public PersistenceManager getPer_manager() {
        return per_manager;
    }

    public BitMapManager getBm_manager() {
        return bm_manager;
    }

    public GCMManager getGc_manager() {
        return gc_manager;
    }

    public void setGc_manager(GCMManager gc_manager) {
        this.gc_manager = gc_manager;
    }

    public Catalogos getCatalogos() {
        return catalogos;
    }

    /**
     * Replaces the whole Sesion object and persists only its user as JSON. The token is not
     * written here.
     */
    public void login(Sesion s){
        this.sesion = s;
        iniciated = true;
        per_manager.saveSesionData(context, new Gson().toJson(sesion.getUsuario()));
    }
    /**
     * Marks the app as started without a user or any persisted data. After a restart isIniciated
     * is false again unless a user was stored.
     */
    public void login_anonymous(){
        iniciated = true;
    }
    public void logout(){
        // A new Sesion drops the user and token in memory, and the calls below remove the
        // persisted auth and user data, the cached data sets and the device's GCM id.
        this.sesion = new Sesion();
        per_manager.deleteAuthData(context);
        per_manager.deleteSesionData(context);
        //Borramos cualquier dato existente en mochila
        per_manager.deleteCataData(context);
        per_manager.deleteFeedData(context);
        gc_manager.deleteGcmid(context);
        per_manager.deleteComentarioData(context);
        per_manager.deleteMensajeriaData(context);
        per_manager.deleteNotificacionData(context);
        per_manager.deleteUsuariosData(context);
        iniciated = false;
    }
    /**
     * Keeps the current Sesion and its token, swaps only the user and persists it the same way as
     * login.
     */
    public void updateDataUsuario(Usuario u){
        this.sesion.setUsuario(u);
        per_manager.saveSesionData(context, new Gson().toJson(sesion.getUsuario()));
        iniciated = true;
    }
    public boolean isIniciated() {
        return iniciated;
    }

    /**
     * Synchronized so that concurrent first calls create only one Tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.app_tracker);
        }
        return mTracker;
    }
    /**
     * Reads "fe_update" straight from the stored catalog JSON rather than from the catalogos
     * field. Returns null when nothing is stored, the key is missing or the JSON cannot be parsed.
     */
    public Long getFeupdateCatalogo(){
        try{
            String c = per_manager.getCataData(App.context);
            if(c!=null){
                JSONObject j = new JSONObject(c);
                return j.getLong("fe_update");
            }
        }catch (Exception ex){
            return null;
        }
        return null;
    }
    /**
     * Merges a server response into the stored catalog, not the in-memory one. Each section
     * present under "catalogos" is applied by code: active entries are replaced or added and
     * inactive ones are deleted, while absent sections keep their stored entries. The result takes
     * the response's "fecha" as its update time and is saved, so getFeupdateCatalogo then returns
     * that value. JSON and parse errors are thrown to the caller.
     */
    public void updateCatalog(JSONObject j_res) throws Exception{
        Catalogos cat;
        String c = per_manager.getCataData(App.context);
        if(c!=null)
            cat = new Gson().fromJson(c, Catalogos.class);
        else
            cat = new Catalogos();

        JSONObject j_cat = j_res.getJSONObject("catalogos");

        if(j_cat.has("especi")){
            for(int i=0; i<j_cat.getJSONArray("especi").length(); i++){
                // Example: an entry with co_especi 7 and il_activo true replaces the stored 7 or
                // is added. With il_activo false, deleteEspecialidad(7) removes it and the rest of
                // the entry is not parsed.
                if(j_cat.getJSONArray("especi").getJSONObject(i).getBoolean("il_activo")){
                    Especialidad e = new Gson().fromJson(j_cat.getJSONArray("especi").getJSONObject(i).toString(), Especialidad.class);
                    if(cat.getEspecialidad(e.getCo_especi())!=null){
                        cat.replaceEspecialidad(e);
                    }else{
                        cat.addEspecialidad(e);
                    }
                }else{
                    cat.deleteEspecialidad(j_cat.getJSONArray("especi").getJSONObject(i).getInt("co_especi"));
                }

            }
        }
        // The field points at the object being merged. If a later section throws, memory holds a
        // partly merged catalog, while the stored copy is saved only at the end and keeps its
        // previous content.
        this.catalogos = cat;
        if(j_cat.has("etique")){
            for(int i=0; i<j_cat.getJSONArray("etique").length(); i++){
                // Tag entries have no il_activo check, so every entry is replaced or added and
                // none is deleted.
                Etiqueta e = new Gson().fromJson(j_cat.getJSONArray("etique").getJSONObject(i).toString(), Etiqueta.class);
                if(cat.getEtiqueta(e.getCo_etique())!=null){
                    cat.replaceEtiqueta(e);
                }else {
                    cat.addEtiqueta(e);
                }
            }
        }
        this.catalogos = cat;
        if(j_cat.has("privac")){
            for(int i=0; i<j_cat.getJSONArray("privac").length(); i++){
                if(j_cat.getJSONArray("privac").getJSONObject(i).getBoolean("il_activo")){
                    Privacidad p = new Gson().fromJson(j_cat.getJSONArray("privac").getJSONObject(i).toString(), Privacidad.class);
                    if(cat.getPrivacidad(p.getCo_privac())!=null){
                        cat.replacePrivacidad(p);
                    }else {
                        cat.addPrivacidad(p);
                    }
                }else {
                    cat.deletePrivacidad(j_cat.getJSONArray("privac").getJSONObject(i).getInt("co_privac"));
                }
            }
        }
        this.catalogos = cat;
        if(j_cat.has("activi")){
            for(int i=0; i<j_cat.getJSONArray("activi").length(); i++){
                if(j_cat.getJSONArray("activi").getJSONObject(i).getBoolean("il_activo")){
                    Actividad a = new Gson().fromJson(j_cat.getJSONArray("activi").getJSONObject(i).toString(), Actividad.class);
                    if(cat.getActividad(a.getCo_activi())!=null){
                        cat.replaceActividad(a);
                    }else {
                        cat.addActividad(a);
                    }
                }else {
                    cat.deleteActividad(j_cat.getJSONArray("activi").getJSONObject(i).getInt("co_activi"));
                }
            }
        }
        this.catalogos = cat;
        if(j_cat.has("paises")){
            for(int i=0; i<j_cat.getJSONArray("paises").length(); i++){
                if(j_cat.getJSONArray("paises").getJSONObject(i).getBoolean("il_activo")){
                    Pais p = new Gson().fromJson(j_cat.getJSONArray("paises").getJSONObject(i).toString(), Pais.class);
                    if(cat.getPais(p.getCo_pais())!=null){
                        cat.replacePais(p);
                    }else {
                        cat.addPais(p);
                    }
                }else {
                    cat.deletePais(j_cat.getJSONArray("paises").getJSONObject(i).getInt("co_pais"));
                }
            }
        }
        this.catalogos = cat;
        if(j_cat.has("ciudad")){
            for(int i=0; i<j_cat.getJSONArray("ciudad").length(); i++){
                if(j_cat.getJSONArray("ciudad").getJSONObject(i).getBoolean("il_activo")){
                    // Cities are built with Ciudad's JSONObject constructor instead of Gson.
                    Ciudad c1 = new Ciudad(j_cat.getJSONArray("ciudad").getJSONObject(i));
                    if(cat.getCiudad(c1.getCo_ciudad())!=null){
                        cat.replaceCiudad(c1);
                    }else {
                        cat.addCiudad(c1);
                    }
                }else {
                    cat.deleteCiudad(j_cat.getJSONArray("ciudad").getJSONObject(i).getInt("co_ciudad"));
                }
            }
        }
        this.catalogos = cat;
        if(j_cat.has("cenest")){
            for(int i=0; i<j_cat.getJSONArray("cenest").length(); i++){
                if(j_cat.getJSONArray("cenest").getJSONObject(i).getBoolean("il_activo")){
                    CentroEstudio ce = new Gson().fromJson(j_cat.getJSONArray("cenest").getJSONObject(i).toString(), CentroEstudio.class);
                    if(cat.getCentroEstudio(ce.getCo_cenest())!=null){
                        cat.replaceCentroEstudio(ce);
                    }else {
                        cat.addCenest(ce);
                    }
                }else {
                    cat.deleteCenest(j_cat.getJSONArray("cenest").getJSONObject(i).getInt("co_cenest"));
                }
            }
        }
        this.catalogos = cat;
        if(j_cat.has("emojis")){
            for(int i=0; i<j_cat.getJSONArray("emojis").length(); i++){
                Emoji em = new Gson().fromJson(j_cat.getJSONArray("emojis").getJSONObject(i).toString(), Emoji.class);
                // Each emoji object is passed to setEmojis in array order.
                cat.setEmojis(em);
            }
        }
        this.catalogos = cat;
        // Throws if the response has no "fecha", before anything is saved.
        cat.setFe_update(j_res.getLong("fecha"));
        per_manager.saveCataData(App.context, new Gson().toJson(cat));
        // Logs the sizes of three sections only.
        Log.d(TAG, "Se actualizaron los catalogos: especi: "+this.catalogos.getL_especi().size()+" - etique: "+this.catalogos.getL_etique().size()+" - privac: "+this.catalogos.getL_privac().size());
    }
    /**
     * Static variant that returns null if the context is not set yet or the package lookup fails.
     */
    public static String getVersionName(){
        String versionName = null;
        try{
            PackageInfo pInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        }catch (Exception ex){
            Log.e(TAG, "Error obteniendo version", ex);
            return null;
        }
        return versionName;
    }
}

/*
 * Entry screen that decides where the app starts. Without a saved token it opens StartActivity.
 * With a token it goes through postGcm once the GCM manager allows it, either at once or later
 * through onGcmidResponse. A saved user enters directly while LoginService is started with the
 * token; otherwise the user/start request rebuilds the session before entering. Routes that leave
 * this screen finish the activity, so back does not return to it.
 */
package org.ixdelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.ixdelor.gcm.IGetGcmidResult;
import org.ixdelor.model.Usuario;
import org.ixdelor.reqest.JsonVolleyRequest;
import org.ixdelor.reqest.RequestUtil;
import org.ixdelor.service.LoginService;
import org.ixdelor.util.Sesion;
import org.json.JSONObject;

public class LauncherActivity extends Activity implements IGetGcmidResult {

    private static final String TAG = "LauncherActivity";
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);

        if(((App)getApplicationContext()).getSesion().getToken() != null){

            // Continues at once only on a true result; onGcmidResponse is the other path into
            // postGcm.
            if(((App) getApplicationContext()).getGc_manager().obtenerGCMID(LauncherActivity.this)){

                postGcm();

            }


        }else{
            Intent i = new Intent(LauncherActivity.this, StartActivity.class );
            startActivity(i);
            finish();
        }

    }

    public void postGcm() {

        if(((App)getApplicationContext()).getSesion().getUsuario() != null){
            Log.d(TAG, "Se entrara a aplicacion con datos de usuario previamente guardados");
            LoginService.startService(this.getApplicationContext(), ((App)getApplicationContext()).getSesion().getToken());
            enterApplication();
        }else{
            Log.d(TAG, "No hubo datos previamente guardados, se llamara al WS");
            getData();

        }

    }

    private void enterApplication() {
        Intent i;
        // A true il_ediper sends the user to Register3Activity, flagged as the first activity;
        // null or false opens the feed.
        if(((App)getApplicationContext()).getSesion().getUsuario().getIl_ediper() != null && ((App)getApplicationContext()).getSesion().getUsuario().getIl_ediper()){

            i = new Intent(this, Register3Activity.class );
            i.putExtra(Register3Activity.PARAM_FIRST_ACTIVITY, true);

        }else {
            i = new Intent(this, FeedActivity.class );

        }
        startActivity(i);
        finish();
    }

    /**
     * Posts the token, the catalog update time (or an empty string when none is stored) and the
     * push id (or an empty string) to user/start.
     */
    public void getData(){

        final String credencial = ((App)getApplicationContext()).getSesion().getToken();
        Map<String, String> m_params = new HashMap<>();
        m_params.put("crd", credencial);
        Long fe_upd_cat = ((App)getApplicationContext()).getFeupdateCatalogo();
        m_params.put("fe_update", (fe_upd_cat != null)?(fe_upd_cat + ""):"");
        m_params.put("id_pushid", (((App)getApplicationContext()).getGc_manager().getRegid()!=null)?((App)getApplicationContext()).getGc_manager().getRegid():"");
        JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL + "user/start", Request.Method.POST,
                Request.Priority.IMMEDIATE, this, m_params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getBoolean("ok")) {

                        // The catalog is refreshed only when the server includes one.
                        if(response.getJSONObject("res").has("catalogo")){
                            ((App)getApplicationContext()).updateCatalog(response.getJSONObject("res").getJSONObject("catalogo"));
                        }

                        JSONObject j_usu = response.getJSONObject("res").getJSONObject("usuario");

                        // A new session is built from the returned user and the same token, then
                        // stored by login before entering.
                        Sesion s = new Sesion();
                        Usuario u = new Usuario(j_usu);
                        s.setUsuario(u);
                        s.setToken(credencial);

                        ((App)getApplicationContext()).login(s);

                        enterApplication();

                    } else {
                        ((App)getApplicationContext()).logout();
                        // A reply that is not ok drops the saved session and sends the user to
                        // StartActivity.
                        Intent i = new Intent(LauncherActivity.this, StartActivity.class );
                        startActivity(i);
                        finish();
                    }

                } catch (Exception ex) {
                    // On a parse failure only a toast is shown, and the activity stays on the
                    // launcher screen.
                    Log.e(TAG, "Error", ex);
                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The no-service toast is shown when there was no HTTP response, or when
                // RequestUtil returned false for the response.
                boolean hasMsg = false;
                if (error.networkResponse != null) {

                    if (RequestUtil.validateErrorResponse(error, LauncherActivity.this)){
                        hasMsg = true;
                    }
                }

                if(!hasMsg) mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));

            }
        }
        );
        ((App)getApplicationContext()).addToRequestQueue(request, null);



    }
    public void mostrarMensajeError(String men){
        Toast.makeText(this,men, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onGcmidResponse() {
        postGcm();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

}

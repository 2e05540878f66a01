/*
 * Runs one background session refresh for a token and then stops. The static startService puts the
 * token in an Intent extra, and onStartCommand reads it and calls login. login posts the token,
 * the last catalog update time and the push registration id to "user/start" through the App's
 * Volley queue. An ok reply updates the catalog when one is included and replaces the stored user
 * data. Both the success and the error callbacks call stopSelf, so the service lives for one
 * request.
 */
package org.ixdelor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.ixdelor.App;
import org.ixdelor.model.Usuario;
import org.ixdelor.reqest.JsonVolleyRequest;
import org.json.JSONObject;

public class LoginService extends Service {

        private final String TAG = "LoginService";
        /**
         * Extra key shared by startService, which writes the token, and onStartCommand, which
         * reads it back.
         */
        private static final String PARAM_TOKEN = "token";

        public LoginService(){
        }

        /**
         * Overwritten on every start command; only the latest token is kept.
         */
        private String param_token;

        public static void startService(Context context, String token) {
                Intent intent = new Intent(context, LoginService.class);
                intent.putExtra(PARAM_TOKEN, token);
                context.startService(intent);
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
                // Binding is not supported. Clients must use startService.
                return null;
        }

        @Override
        public void onCreate() {
                Log.d(TAG, "onCreate");
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                Log.d(TAG, "onStartCommand");
               // A START_STICKY service restarted by the system can receive a null intent. In that
               // case no request is made and the service is not kept sticky.
               if (intent == null) {
                        return Service.START_NOT_STICKY;
                }

                param_token = intent.getStringExtra(PARAM_TOKEN);

                login(param_token);

                // Sticky, so the system may recreate the service after its process is killed. That
                // is the null-intent case handled above.
                return Service.START_STICKY;
        }

        private void login(String param_token) {
                Log.d(TAG, "Comenzando servivio de logueo");

                Map<String, String> m_params = new HashMap<>();
                m_params.put("crd", param_token);
                Long fe_upd_cat = ((App)getApplicationContext()).getFeupdateCatalogo();
                // An unknown catalog time is sent as an empty string instead of "null".
                m_params.put( "fe_update", fe_upd_cat!= null ? fe_upd_cat  + "" : "");
                // An empty string is sent when the push manager has no registration id yet.
                m_params.put( "id_pushid", ((App)getApplicationContext()).getGc_manager().getRegid() != null ? ((App)getApplicationContext()).getGc_manager().getRegid():"");


                JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL + "user/start", Request.Method.POST, Request.Priority.IMMEDIATE,this, m_params, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                                try {
                                        Log.d(TAG, "hubo respuesta del servicio");
                                        // When meta.ok is false, neither the catalog nor the user
                                        // data changes, but the service still stops below.
                                        if (response.getJSONObject("meta").getBoolean("ok")) {
                                                // si trae el catalogo, setearlo
                                                if (response.getJSONObject("res").has("catalogo")) {
                                                        ((App)getApplicationContext()).updateCatalog(response.getJSONObject("res").getJSONObject("catalogo"));
                                                }

                                                //Actualizar los datos del usuario
                                                JSONObject j_usu = response.getJSONObject("res").getJSONObject("usuario");
                                                Usuario u = new Usuario(j_usu);

                                                ((App)getApplicationContext()).updateDataUsuario(u);
                                        }
                                } catch (Exception ex) {
                                        // A malformed reply, such as one missing "res" or
                                        // "usuario", is only logged. Any catalog update already
                                        // applied stays in place.
                                        Log.e(TAG, "Error", ex);
                                }

                                // Reached after both success and failure of the reply handling, so
                                // every answered request ends the service.
                                stopSelf();

                        }
                }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                                // Network or server errors stop the service without logging or
                                // retrying.
                                stopSelf();



                        }
                });

                ((App)getApplicationContext()).addToRequestQueue(request, null);

        }

        @Override
        public void onDestroy() {
                Log.d(TAG, "onDestroy");
                super.onDestroy();
        }
}

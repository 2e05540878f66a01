/*
 * Shows a user profile screen: the signed-in user's own profile when no co_usuari extra is given,
 * or another user's public profile when one is. onCreate starts two loads: a cached copy of the
 * profile from persistent storage, posted to a Handler, and a server request. Whichever one lands
 * fills usu_public, or the session user's counters, plus the post and reservation lists. paintData
 * then writes them into the views and, after a short delay, builds the tab fragments. The
 * primera_carga_terminada flag stops the cached copy from being applied once the server has
 * answered, and each accepted server answer is written back to that cache under the user's id. In
 * own-profile mode an options menu also offers sharing, contact, editing, logout and linking a
 * Facebook account through the SDK login flow, whose result reaches the registered callback only
 * through onActivityResult.
 */
package org.ixdelor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.ixdelor.adapter.FragmentSliderAdapter;
import org.ixdelor.interfaz.UpdatePublishCounts;
import org.ixdelor.model.Actividad;
import org.ixdelor.model.Contadores;
import org.ixdelor.model.Publicacion;
import org.ixdelor.model.Usuario;
import org.ixdelor.reqest.JsonVolleyRequest;
import org.ixdelor.reqest.RequestUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UpdatePublishCounts. Its updatePostCount adjusts counters on the Publicacion objects
 * held in l_public, the same list pintarFragments hands to the feed tabs.
 */
public class ProfileActivity extends AppCompatActivity implements UpdatePublishCounts{

    /**
     * Intent extra keys. When PARAM_CO_USUARI is absent the screen runs in own-profile mode.
     * PARAM_CO_FOTPER gives a photo archive id that paintData falls back to while no public user
     * is loaded yet.
     */
    public static final String PARAM_CO_USUARI = "co_usuari";
    public static final String PARAM_NO_USUARI = "no_usuari";
    public static final String PARAM_CO_FOTPER = "co_fotper";

    private static final String TAG = "ProfileActivity";

    private Toolbar toolbar;

    private TextView name_txt;
    private TextView city_txt;
    private TextView us_new_txt;
    private TextView especiality_txt;
    private TextView biography_txt;
    private TextView publish_txt;
    private TextView reservas_txt;
    private TextView referidos_txt;
    private ImageView verified_img;
    private RoundedImageView profile_img;

    ViewPager slider;
    FragmentSliderAdapter slider_adapter;
    TabLayout tabs;
    private RatingBar calificacion_rtg;

    /**
     * Null means own-profile mode. Every choice between private and public behaviour in this class
     * tests this field.
     */
    private Integer p_co_usuari;
    private String p_no_usuari;
    private Integer p_co_fotper;
    /**
     * Filled only in public mode, by procesarJsonUsuarioPublico. Own-profile mode reads the
     * session user instead.
     */
    private Usuario usu_public;
    /**
     * Posts and, in own-profile mode, reservations. Both server callbacks swap in new empty lists
     * before parsing, so entries already appended from the cache are not duplicated.
     */
    private List<Publicacion> l_public = new ArrayList<>();
    private List<Publicacion> l_reservas = new ArrayList<>();
    private boolean getting_image = false;
    /**
     * Set once a server answer has been accepted. The cached-profile runnable checks it, so stored
     * data is not replayed over an answer that already arrived.
     */
    private boolean primera_carga_terminada = false;

    /**
     * Kept from onCreateOptionsMenu so updateMenu can toggle the Facebook item later. It stays
     * null until the menu has been created.
     */
    private Menu menu;
    private CallbackManager callbackManager;
    /**
     * Shared by getFacebookData and registerFacebook. Each shows a new dialog into this field and
     * dismisses it from its own callback.
     */
    private ProgressDialog progres_dialog;
    /**
     * One title per fragment that pintarFragments adds: two in own-profile mode, one in public
     * mode. The count must match the number of fragments.
     */
    String[] tab_tittles;



    /**
     * If the App is not initialised, the user is sent to LauncherActivity in a cleared task and
     * nothing else is set up. Otherwise it reads the extras, binds the views, registers the
     * Facebook login callback and starts both profile loads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        if (((App) getApplicationContext()).isIniciated()) {
            // Each extra is read only if present, so missing keys leave the matching field null. A
            // null p_co_usuari is what selects own-profile mode.
            if(getIntent().getExtras() != null){
                if(getIntent().getExtras().containsKey(PARAM_CO_USUARI)) p_co_usuari = getIntent().getExtras().getInt(PARAM_CO_USUARI);
                if(getIntent().getExtras().containsKey(PARAM_NO_USUARI)) p_no_usuari = getIntent().getExtras().getString(PARAM_NO_USUARI);
                if(getIntent().getExtras().containsKey(PARAM_CO_FOTPER)) p_co_fotper = getIntent().getExtras().getInt(PARAM_CO_FOTPER);
            }

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            name_txt = (TextView) findViewById(R.id.name_txt);
            city_txt = (TextView) findViewById(R.id.city_txt);
            us_new_txt = (TextView) findViewById(R.id.us_new_txt);
            especiality_txt = (TextView) findViewById(R.id.especiality_txt);
            biography_txt = (TextView) findViewById(R.id.biography_txt);
            publish_txt = (TextView) findViewById(R.id.publish_txt);
            reservas_txt = (TextView) findViewById(R.id.reservas_txt);
            referidos_txt = (TextView) findViewById(R.id.referidos_txt);
            profile_img = (RoundedImageView) findViewById(R.id.profile_img);
            verified_img = (ImageView) findViewById(R.id.verified_img);
            slider = (ViewPager) findViewById(R.id.slider);
            tabs = (TabLayout) findViewById(R.id.tabs);
            calificacion_rtg = (RatingBar) findViewById(R.id.calificacion_rtg);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            // The SDK is initialised before the CallbackManager is created and registered with
            // LoginManager. Results arrive here only because onActivityResult forwards to
            // callbackManager.
            FacebookSdk.sdkInitialize(getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Log.d(TAG, "Facebook callback: succes");
                            ((App) getApplicationContext()).getSesion().setFacebook_token(loginResult.getAccessToken());
                            getFacebookData();
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "Facebook callback: cancel");
                            mostrarMensajeError("La peticion de facebook ha sido cancelada");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.d(TAG, "Facebook callback: error");
                            mostrarMensajeError("Hubo un error al conectarse con facebook");
                        }
                    });

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // obtenerUsuarioMemoria posts its work, so it runs only after onCreate returns.
            // tab_tittles, assigned below in both branches, is therefore set before any paint from
            // the cache builds fragments.
            if (p_co_usuari == null) {
                obtenerUsuarioMemoria(((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari());
                obtenerPerfilPrivado();
                tab_tittles = new String[]{"Publicaciones", "Reservas"};
            } else {
                obtenerUsuarioMemoria(p_co_usuari);
                obtenerPerfilPublico(p_co_usuari);
                tab_tittles = new String[]{"Publicaciones"};

            }
        } else {
            Intent i = new Intent(this, LauncherActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on. Older versions get CLEAR_TOP
            // with NEW_TASK alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(i);
        }
    }

    /**
     * Fetches the signed-in user's private profile, sending their id both in the path and as the
     * co_usuari query parameter. The answer is accepted only when meta.ok is true: the lists are
     * reset, counters and feeds parsed, the raw res object cached and the views repainted. A false
     * ok shows meta.message when it is non-empty, or the default error otherwise. Any exception
     * while parsing shows the default error.
     */
    public void obtenerPerfilPrivado() {
        JsonVolleyRequest request = new JsonVolleyRequest(
                App.SERVER_URL + "user/profile/private/" + ((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari() + "?co_usuari=" + ((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari(),
                Request.Method.GET,
                Request.Priority.IMMEDIATE,
                this,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject meta = response.getJSONObject("meta");
                            if (meta.getBoolean("ok")) {
                                primera_carga_terminada = true;
                                l_public = new ArrayList<>();
                                l_reservas = new ArrayList<>();
                                JSONObject j_res = response.getJSONObject("res");
                                procesarJsonUsuarioPrivado(j_res);
                                // The whole res object is cached, so a later visit can replay it
                                // through procesarJsonUsuarioPrivado before the network answers.
                                saveUsuarioMemory(j_res, ((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari());
                                paintData();
                            } else {
                                if(meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty()) {
                                    mostrarMensajeError(meta.getString("message"));
                                } else {
                                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error", ex);
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));

                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // When the error carries a network response and validateErrorResponse
                        // returns true, nothing more is shown here. In every other case, including
                        // no network response at all, the no-service message appears.
                        if (error.networkResponse != null && RequestUtil.validateErrorResponse(error, ProfileActivity.this)) {

                        } else {
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                        }
                    }
                });
        ((App) getApplicationContext()).addToRequestQueue(request, null);
    }

    /**
     * Fetches another user's public profile by co_usuari, sending the viewer's own id as the query
     * parameter. Unlike the private call, an ok answer without a usuario object is rejected with a
     * message, and nothing is cached or painted. procesarJsonUsuarioPublico needs that object to
     * build usu_public.
     */
    public void obtenerPerfilPublico(int co_usuari) {
        JsonVolleyRequest request = new JsonVolleyRequest(
                App.SERVER_URL + "user/profile/public/" + co_usuari + "?co_usuari=" + ((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari(),
                Request.Method.GET,
                Request.Priority.IMMEDIATE,
                this,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject meta = response.getJSONObject("meta");
                            if (meta.getBoolean("ok")) {
                                JSONObject j_res = response.getJSONObject("res");
                                if(!j_res.has("usuario")) {
                                    mostrarMensajeError("Lo sentimos, no se pudo traer la información del usuario");
                                    return;
                                }
                                primera_carga_terminada = true;
                                // Only l_public is reset, because l_reservas stays empty in public
                                // mode.
                                l_public = new ArrayList<>();
                                procesarJsonUsuarioPublico(j_res);
                                // Cached under p_co_usuari, the same key obtenerUsuarioMemoria
                                // looks up with the id passed in from onCreate.
                                saveUsuarioMemory(j_res, p_co_usuari);
                                paintData();
                            } else {
                                if(meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty()) {
                                    mostrarMensajeError(meta.getString("message"));
                                } else {
                                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error", ex);
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));

                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same error handling as obtenerPerfilPrivado.
                        if (error.networkResponse != null && RequestUtil.validateErrorResponse(error, ProfileActivity.this)) {

                        } else {
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                        }
                    }
                });
        ((App) getApplicationContext()).addToRequestQueue(request, null);
    }

    /**
     * Builds usu_public from the required usuario object; a missing one makes getJSONObject throw,
     * and both callers catch that. It attaches counters when present and appends each posts
     * element to l_public in server order. It appends rather than replaces, so callers must clear
     * l_public when they want a fresh list. Example: a posts array of 3 on an empty list leaves 3
     * Publicacion objects.
     */
    private void procesarJsonUsuarioPublico(JSONObject j_res) throws Exception {
        usu_public = new Usuario(j_res.getJSONObject("usuario"));
        if (j_res.has("contadores")) usu_public.setContadores(new Contadores(j_res.getJSONObject("contadores")));
        if (j_res.has("posts")) {
            JSONArray j_feed = j_res.getJSONArray("posts");
            if (j_feed != null && j_feed.length() > 0) {
                for (int i = 0; i < j_feed.length(); i++) {
                    l_public.add(new Publicacion(j_feed.getJSONObject(i)));
                }
            }
        }
    }

    /**
     * Own-profile counterpart. No profile fields are read from the JSON: counters go onto the
     * session user, posts onto l_public and reservas onto l_reservas, each appended in order. A
     * missing key or an empty array leaves the matching list untouched.
     */
    private void procesarJsonUsuarioPrivado(JSONObject j_res) throws Exception {
        if (j_res.has("contadores")) ((App) getApplicationContext()).getSesion().getUsuario().setContadores(new Contadores(j_res.getJSONObject("contadores")));
        if (j_res.has("posts")) {
            JSONArray j_feed = j_res.getJSONArray("posts");
            if (j_feed != null && j_feed.length() > 0) {
                for (int i = 0; i < j_feed.length(); i++) {
                    l_public.add(new Publicacion(j_feed.getJSONObject(i)));
                }
            }
        }
        if (j_res.has("reservas")) {
            JSONArray j_reservas = j_res.getJSONArray("reservas");
            if (j_reservas != null && j_reservas.length() > 0) {
                for (int i = 0; i < j_reservas.length(); i++) {
                    l_reservas.add(new Publicacion(j_reservas.getJSONObject(i)));
                }
            }
        }
    }

    /**
     * Renders the user for the current mode. When that user is not loaded yet but the intent
     * carried a photo id, only the photo is shown. It runs from onStart, both server callbacks,
     * the cache runnable and Facebook linking, so it may run several times. Each run sets the
     * views again and ends by refreshing the menu.
     */
    public void paintData() {
        final Usuario u;
        if (p_co_usuari == null) {
            u = ((App) getApplicationContext()).getSesion().getUsuario();
        } else {
            u = usu_public;
        }
        if (u != null) {
            name_txt.setText(u.getNo_person());
            if (u.getCiudad() != null) {
                city_txt.setText(u.getCiudad().toString());
                city_txt.setVisibility(View.VISIBLE);
            } else {
                city_txt.setVisibility(View.GONE);
            }
            if (u.getIl_usunew() != null && u.getIl_usunew()) {
                us_new_txt.setVisibility(View.VISIBLE);
                us_new_txt.setText("Nuevo");
            } else {
                us_new_txt.setVisibility(View.GONE);
                us_new_txt.setText("");
            }
            // The two-part text needs both the cenest and especialidad objects, otherwise the
            // plain no_especi name is used; with neither, the line is hidden. Example: cenest name
            // A and specialty name B give "A - B".
            if (u.getEspecialidad() != null && u.getCenest() != null) {
                especiality_txt.setText(u.getCenest().getNo_cenest() + " - " + u.getEspecialidad().getNo_especi());
                especiality_txt.setVisibility(View.VISIBLE);
            } else if (u.getNo_especi() != null) {
                especiality_txt.setText(u.getNo_especi());
                especiality_txt.setVisibility(View.VISIBLE);
            } else {
                especiality_txt.setVisibility(View.GONE);
            }
            biography_txt.setText(u.getDs_biogra());
            if (u.isVerified()) {
                verified_img.setImageBitmap(((App) getApplicationContext()).getBm_manager().getBitMapByResId(getResources(), R.drawable.ic_verified));
            } else {
                verified_img.setImageBitmap(null);
            }
            // Without counters, the three count texts keep whatever they showed before.
            if (u.getContadores() != null) {
                publish_txt.setText("" + u.getContadores().getCa_public());
                reservas_txt.setText("" + u.getContadores().getCa_reserv());
                referidos_txt.setText("" + u.getContadores().getCa_refere());
            }
            // With no star value the rating bar is hidden and reset to 0, so a value from an
            // earlier paint does not linger.
            if (u.getCa_estrel() != null) {
                calificacion_rtg.setVisibility(View.VISIBLE);
                calificacion_rtg.setRating(u.getCa_estrel());
            } else {
                calificacion_rtg.setVisibility(View.GONE);
                calificacion_rtg.setRating(0);
            }
            // A photo id of 0 or less counts as no photo and the placeholder is set directly.
            // Otherwise the bitmap manager loads the archive with the placeholder resource passed
            // along.
            if (u.getCo_fotper() != null && u.getCo_fotper() > 0) {
                ((App) getApplicationContext()).getBm_manager().setArchivBitmap(profile_img, u.getCo_fotper(), R.drawable.placeholder);
            } else {
                profile_img.setImageResource(R.drawable.placeholder);
            }
            // Position the tabs below the data block once the layout has been measured
            Handler h = new Handler();
            // The 200 ms delay lets the layout measure data_layout and tabs, whose heights read 0
            // before measurement. Example: a 600 px data block and 120 px tabs put the tabs at
            // y=600 and the separator at y=720, and 720 becomes each feed fragment's top padding.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int hData = findViewById(R.id.data_layout).getHeight();
                    int topList = hData + tabs.getHeight();
                    tabs.setY(hData);
                    findViewById(R.id.separator_tabs).setY(topList);
                    Log.i(TAG, "tabs height: " + tabs.getHeight());
                    Log.i(TAG, "Corriendo hilo de seteo de heights: " + hData + " - " + topList);
                    // Fragments are built only when there is at least one post or reservation.
                    // Each such run creates a fresh adapter that replaces the previous one.
                    if (l_public.size() > 0 || l_reservas.size() > 0) pintarFragments(topList);
                }
            }, 200);

            profile_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The photo id is read from u at click time, and the viewer opens only for a
                    // positive id.
                    if (u.getCo_fotper() != null && u.getCo_fotper() > 0) {
                        Intent i = new Intent(ProfileActivity.this, ImageViewerActivity.class);
                        i.putExtra("archivo", u.getCo_fotper());
                        startActivity(i);
                    }
                }
            });
        } else if(p_co_fotper != null) {
            Bitmap bitmap = ((App) getApplicationContext()).getBm_manager().getBitMapByArchivId(p_co_fotper);
            if (bitmap != null) {
                profile_img.setImageBitmap(bitmap);
            } else {
                profile_img.setImageBitmap(((App) getApplicationContext()).getBm_manager().getBitMapByResId(getResources(), R.drawable.placeholder));
            }
            profile_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // p_co_fotper is non-null here because this branch is entered only when it is
                    // set.
                    if (p_co_fotper > 0) {
                        Intent i = new Intent(ProfileActivity.this, ImageViewerActivity.class);
                        i.putExtra("archivo", p_co_fotper);
                        startActivity(i);
                    }
                }
            });
        }

        updateMenu();
    }

    /**
     * Replays a profile cached by saveUsuarioMemory. Storage holds one JSON object keyed by user
     * id as a string, each value a former res object. The entry is parsed as private when
     * co_usuari equals the session user's id, as public otherwise, then painted. It is skipped
     * once primera_carga_terminada is set, and any failure, such as unparseable storage, is only
     * logged. Example: stored keys "42" and "7" with co_usuari 42 replay the "42" entry; co_usuari
     * 9 finds nothing and nothing happens.
     */
    private void obtenerUsuarioMemoria(final int co_usuari) {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Obteniendo usuario de memoria");
                    String j_p = ((App) getApplicationContext()).getPer_manager().getUsuariosData(ProfileActivity.this);
                    if (j_p != null) {
                        JSONObject json = new JSONObject(j_p);
                        if(json.has("" + co_usuari)) {
                            Log.d(TAG, "Existe el usuario: " + json.getJSONObject("" + co_usuari).toString());
                            JSONObject j_f = json.getJSONObject("" + co_usuari);
                            if(!primera_carga_terminada && j_f != null) {
                                if (co_usuari == ((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari()) {
                                    procesarJsonUsuarioPrivado(j_f);
                                } else {
                                    procesarJsonUsuarioPublico(j_f);
                                }
                                paintData();
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error obteniendo las publicaciones de memoria", ex);
                }
            }
        });
    }

    /**
     * Merges j_res into the stored user map under co_usuari, replacing any earlier entry for that
     * id and keeping other users' entries. With nothing stored yet, a new map is started. The
     * read, merge and write all run inside one posted runnable, and failures are only logged.
     */
    private void saveUsuarioMemory(final JSONObject j_res, final int co_usuari) {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject j_saved;
                    String j_saved_string = ((App) getApplicationContext()).getPer_manager().getUsuariosData(ProfileActivity.this);
                    String toSave;
                    if(j_saved_string != null) {
                        j_saved = new JSONObject(j_saved_string);
                        j_saved.put("" + co_usuari, j_res);
                        toSave = j_saved.toString();
                    } else {
                        j_saved = new JSONObject();
                        j_saved.put("" + co_usuari, j_res);
                        toSave = j_saved.toString();
                    }
                    Log.d(TAG, "Grabando usuarios: " + toSave);
                    ((App) getApplicationContext()).getPer_manager().saveUsuariosData(ProfileActivity.this, toSave);
                } catch (Exception ex) {
                    Log.e(TAG, "Error guardando en memoria", ex);
                }
            }
        });
    }

    /**
     * Shows the Facebook item only when the current user is loaded and has no linked Facebook id.
     * It returns early while menu is null. In public mode the menu is never inflated, so findItem
     * returns null and nothing changes.
     */
    private void updateMenu() {
        if (menu != null && menu.findItem(R.id.facebook) != null) {
            final Usuario u;
            if (p_co_usuari == null) {
                u = ((App) getApplicationContext()).getSesion().getUsuario();
            } else {
                u = usu_public;
            }
            if (u != null && u.getFb_usuari() == null) {
                menu.findItem(R.id.facebook).setVisible(true);
            } else {
                menu.findItem(R.id.facebook).setVisible(false);
            }
        }
    }

    /**
     * Asks the Graph API for the logged-in account's id, name, email, update time and location,
     * using the token stored in the session. A non-cancelable progress dialog stays up until the
     * callback runs. With data, the numeric id and name go to registerFacebook along with the
     * session user's id. Without data, an error is shown and any Graph error is logged.
     */
    public void getFacebookData() {
        progres_dialog = ProgressDialog.show(this, "", getResources().getString(R.string.mensaje_cargando), true, false);

        GraphRequest request = GraphRequest.newMeRequest(
                ((App) getApplicationContext()).getSesion().getFacebook_token(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        progres_dialog.dismiss();
                        if (object != null) {
                            try {
                                Log.d(TAG, "Data del facebook: " + object.toString());
                                registerFacebook(Long.parseLong(object.getString("id")), ((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari(), object.getString("name"));
                            } catch (JSONException ex) {
                                Log.e(TAG, "Error al procesar datos de facebook", ex);
                            }
                        } else {
                            mostrarMensajeError("Hubo un error al conectarse con facebook");
                            if (response.getError() != null) {
                                Log.e(TAG, "Error al traer data de facebook", response.getError().getException());
                            } else {
                                Log.e(TAG, "Error al traer data de facebook");
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,updated_time,location");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Posts the link to user/registerdetalle, sending each null argument as an empty string. On an
     * ok answer the session user takes the Facebook id and name, and paintData runs. Its
     * updateMenu call then hides the Facebook item because fb_usuari is set. Both listeners
     * dismiss the dialog, the success one after its try block so parse failures also close it.
     */
    public void registerFacebook(final Long fb_usuari, final Integer co_usuari, final String no_person) {
        try {
            Map<String, String> m_params = new HashMap<>();
            m_params.put("co_usuari", co_usuari != null ? "" + co_usuari : "");
            m_params.put("no_person", no_person != null ? "" + no_person : "");
            m_params.put("fb_usuari", fb_usuari != null ? "" + fb_usuari : "");

            progres_dialog = ProgressDialog.show(this, "", getResources().getString(R.string.mensaje_cargando), true, false);
            JsonVolleyRequest request = new JsonVolleyRequest(
                    App.SERVER_URL + "user/registerdetalle",
                    Request.Method.POST,
                    Request.Priority.IMMEDIATE,
                    this,
                    m_params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                JSONObject meta = response.getJSONObject("meta");
                                if (meta.getBoolean("ok")) {
                                    Usuario u = ((App) getApplicationContext()).getSesion().getUsuario();
                                    u.setFb_usuari(fb_usuari);
                                    u.setNo_person(no_person);
                                    ((App) getApplicationContext()).getSesion().setUsuario(u);
                                    paintData();
                                    Toast.makeText(ProfileActivity.this, "Haz vinculado facebook a tu cuenta", Toast.LENGTH_LONG).show();
                                } else {
                                    if(meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty()) {
                                        mostrarMensajeError(meta.getString("message"));
                                    } else {
                                        mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Error", ex);
                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));

                            }
                            progres_dialog.dismiss();
                        }
                    },
                    new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progres_dialog.dismiss();
                            if (error.networkResponse != null && RequestUtil.validateErrorResponse(error, ProfileActivity.this)) {

                            } else {
                                mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                            }
                        }
                    });
            ((App) getApplicationContext()).addToRequestQueue(request, null);
        } catch (Exception ex) {
            Log.e(TAG, "Error registrado", ex);
            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
        }
    }

    /**
     * Builds a new adapter with one feed fragment per title. Own-profile mode adds a private feed
     * of l_public followed by a reservations feed of l_reservas, matching the title order. Public
     * mode adds one public feed tagged with p_co_usuari. The lists are copied into new arrays, so
     * later additions to the lists do not change what each fragment was given.
     */
    private void pintarFragments(int firstPaddingTop) {
        slider_adapter = new FragmentSliderAdapter(getSupportFragmentManager(), slider, tab_tittles);
        if(p_co_usuari == null) {
            slider_adapter.addFragment(FeedFragment.newInstance(FeedFragment.TYPE_PRIVATE, null, l_public.toArray(new Publicacion[l_public.size()]), firstPaddingTop));
            slider_adapter.addFragment(FeedFragment.newInstance(FeedFragment.TYPE_RESERVAS, null, l_reservas.toArray(new Publicacion[l_reservas.size()]), firstPaddingTop));
        } else {
            slider_adapter.addFragment(FeedFragment.newInstance(FeedFragment.TYPE_PUBLIC, p_co_usuari, l_public.toArray(new Publicacion[l_public.size()]), firstPaddingTop));
        }

        slider.setAdapter(slider_adapter);
        tabs.setupWithViewPager(slider);
    }

    /**
     * Applies an activity reported for post co_public to every matching post in l_public. A
     * consultation sets the consult flag and increments ca_consul, a share increments ca_shares,
     * and any other code changes nothing. l_reservas is not searched. Example: ca_consul 4 becomes
     * 5 after one CONSULTAR report.
     */
    @Override
    public void updatePostCount(int co_public, int co_activi) {
        for(Publicacion p: l_public) {
            if(p.getCo_public() == co_public) {
                switch (co_activi) {
                    case Actividad.CONSULTAR:
                        p.setIl_btncon(true);
                        p.setCa_consul(p.getCa_consul() + 1);
                        break;
                    case Actividad.COMPARTIR:
                        p.setCa_shares(p.getCa_shares() + 1);
                        break;
                }
            }
        }
    }

    /**
     * Shows the message in a long Snackbar on the content root, so any callback can use it once
     * the layout is set.
     */
    public void mostrarMensajeError(String men) {
        Snackbar.make(findViewById(android.R.id.content), men, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to callbackManager is what delivers the login result to the callback
        // registered in onCreate. Without it, linking would not proceed past the login screen.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only own-profile mode inflates a menu. updateMenu runs here because the profile data may
        // have loaded before the menu existed.
        if(p_co_usuari == null) getMenuInflater().inflate(R.menu.profile, menu);
        this.menu = menu;
        updateMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.share:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.mensaje_share_message));
                // Any {no_usuari} in the subject resource is replaced by the session user's name.
                // The braces are quoted because replaceAll treats its first argument as a regular
                // expression.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mensaje_share_subject).replaceAll(Pattern.quote("{") + "no_usuari" + Pattern.quote("}"), ((App) getApplicationContext()).getSesion().getUsuario().getNo_person()));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Invita a tus amigos"));
                break;
            case R.id.contacto:
                // Opens a mail-app chooser addressed to the support mailbox, with a fixed subject.
                Intent intent_contacto = new Intent(
                        Intent.ACTION_SENDTO,
                        Uri.fromParts(
                                "mailto", "help@support.example", null));
                intent_contacto.putExtra(Intent.EXTRA_SUBJECT, "Consulta");
                startActivity(Intent.createChooser(intent_contacto, "Elige un correo"));
                break;
            case R.id.edit:
                Intent i = new Intent(this, Register3Activity.class);
                startActivity(i);
                break;
            case R.id.facebook:
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                break;
            case R.id.logout:
                ((App) getApplicationContext()).logout();
                Intent intent = new Intent(this, StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(intent);
                finish();
                break;
        }
        // Returns true for every item, including ones no case handles.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Repaints each time the screen returns to the foreground, so the session user's current
        // fields are shown. It is skipped when the App is not initialised, since paintData reads
        // the session.
        if (((App) getApplicationContext()).isIniciated()) {
            paintData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

/*
 * Shows a scrolling feed of posts fetched from the server with a POST request, with
 * pull-to-refresh and endless scrolling that requests older pages using the last post's update
 * time as a cursor. Besides the feed, each response can carry catalog data, badge counts,
 * messages, notifications, comments and user data, and these are stored through the app's
 * persistence manager, mostly after a five-second delay on background tasks. While the activity is
 * started it binds to SenderService and receives queue and history updates through a Messenger.
 * Pending and failed publish jobs are turned into posts and merged at the top of the shared l_feed
 * list, which the adapter renders. A bottom post bar slides out of view or back in according to
 * how far the user has scrolled in one direction.
 */
package org.ixdelor;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.ixdelor.adapter.MessagingAdapter;
import org.ixdelor.adapter.MixedAdapter;
import org.ixdelor.interfaz.IChangeVisibilityPublicacion;
import org.ixdelor.interfaz.IUpdatePublicacion;
import org.ixdelor.interfaz.UpdatePublishCounts;
import org.ixdelor.model.Actividad;
import org.ixdelor.model.Comentario;
import org.ixdelor.model.Notificacion;
import org.ixdelor.model.Publicacion;
import org.ixdelor.reqest.JsonVolleyRequest;
import org.ixdelor.reqest.RequestUtil;
import org.ixdelor.service.GrabarActividadSyncService;
import org.ixdelor.service.GrabarPublicacionSyncService;
import org.ixdelor.service.SenderService;
import org.ixdelor.service.SyncService;
import org.ixdelor.util.FileUtils;
import org.ixdelor.util.ServiceBindRequest;
import org.ixdelor.util.UsuarioPermissionError;
import org.ixdelor.util.Util;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements UpdatePublishCounts and IUpdatePublicacion so other components can change counters
 * on, or request a redraw of, a post held in l_feed.
 */
public class FeedActivity extends ActionBarActivity implements UpdatePublishCounts, IUpdatePublicacion {

    private static final String TAG = "FeedActivity";
    private Toolbar toolbar;
    private ListView feed_lv;
    /**
     * Feed shown by the list; the same instance is handed to MixedAdapter, so in-place changes
     * followed by notifyDataSetChanged update the screen. It stays null until the cache or the
     * server fills it, and it is replaced outright on each first-page load.
     */
    private List<Publicacion> l_feed;
    private MixedAdapter adapter;
    /**
     * Distance in pixels, converted from 40 dp, that the user must scroll in the toggling
     * direction before the post bar is hidden or shown again.
     */
    private final int SCROLL_MAX_MOVEMENT = Util.dpToPx(40);
    /**
     * Set while a feed request is in flight so the scroll listener does not start a second page
     * request; the success path clears it, and the error path clears it when the error is not
     * passed on to RequestUtil.
     */
    private boolean getting_feed = false;
    /**
     * Becomes false when a page comes back empty or a paging request fails, which stops endless
     * scrolling; only the pull-to-refresh listener sets it back to true.
     */
    private boolean get_more = true;
    private SwipeRefreshLayout feed_swipe_refresh_layout;
    private Menu menu;
    private Integer cantNotificacion;
    private Integer cantMensajes;
    private SearchView mSearchView;
    private RelativeLayout post_layout;
    /**
     * Last computed absolute scroll offset in pixels. Null means there is no baseline; paintFeed
     * resets it whenever a new adapter is set, and the next onScroll starts again from 0.
     */
    private Integer lastScrollPos = null;
    /**
     * Pixels scrolled so far in the direction that would toggle the post bar: downward while it is
     * visible, upward while it is hidden.
     */
    private int scrolledDistance = 0;
    /**
     * Height of each row at the moment it was the first visible row, keyed by adapter position.
     * The sum of these heights estimates the absolute scroll offset, which ListView does not
     * report directly.
     */
    private Dictionary<Integer, Integer> listViewItemHeights = new Hashtable();
    private boolean postLayoutVisible = true;

    //Acciones de fotos
    private static final int PHOTO_REQCOD = 1000;
    /**
     * Request codes that let onActivityResult tell a gallery pick apart from a camera capture.
     */
    private static final int TAKE_PHOTO_REQCOD = 2560;
    /**
     * URI of the photo to publish. It is set by createCameraImageFile before the camera starts, or
     * from the picked image in onActivityResult.
     */
    private Uri camera_photo_post = null;

    //Broadcast details
    private boolean isBound = false;
    /**
     * Messenger for SenderService. It is set on connect and cleared on disconnect; while it is
     * null, doUnbindService skips the unregister message.
     */
    private Messenger mService = null;

    /**
     * Publish jobs still in the queue that have neither finished nor failed; this list is rebuilt
     * from scratch on each queue update.
     */
    private List<GrabarPublicacionSyncService> publicacionesPendientes = new ArrayList<>();
    /**
     * Publish jobs reported as failed in the service history; this list is rebuilt from scratch on
     * each history update.
     */
    private List<GrabarPublicacionSyncService> publicacionesFallidas = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the app is not initialised, the whole feed setup is skipped and LauncherActivity is
        // opened in a cleared task instead.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed);
        if (((App) getApplicationContext()).isIniciated()) {
            // Starts SenderService with the SRV_VERIFICAR_COLA_SERVICIO action as soon as the feed
            // opens.
            SenderService.startService(this, null, SenderService.SRV_VERIFICAR_COLA_SERVICIO);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            feed_lv = (ListView) findViewById(R.id.feed_lv);
            post_layout = (RelativeLayout) findViewById(R.id.post_layout);
            feed_swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.feed_swipe_refresh_layout);
            feed_swipe_refresh_layout.setColorSchemeResources(R.color.ixdelor_skyblue);

            feed_lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    //Accion de ocultar
                    if (view.getChildAt(0) != null) {
                        // The offset is rebuilt from the first visible child: minus its top, plus
                        // the known heights of all rows above it. For example, with first position
                        // 2, a child top of -30 and recorded heights of 100 and 120 for rows 0 and
                        // 1, pos is 30 + 100 + 120 = 250. Rows whose height was never recorded
                        // count as 0.
                        View c = view.getChildAt(0);
                        int pos = -c.getTop();
                        listViewItemHeights.put(view.getFirstVisiblePosition(), c.getHeight());
                        for (int i = 0; i < view.getFirstVisiblePosition(); i++) {
                            if (listViewItemHeights.get(i) != null) {
                                pos = pos + listViewItemHeights.get(i);
                            }
                        }
                        if (lastScrollPos == null) {
                            lastScrollPos = 0;
                        }
                        // The toggle uses the distance collected in earlier callbacks; once the
                        // bar changes state the counter restarts from 0 for the opposite
                        // direction.
                        if (scrolledDistance > SCROLL_MAX_MOVEMENT && postLayoutVisible) {
                            changeVisibilityPost(false);
                            scrolledDistance = 0;
                        } else if (scrolledDistance > SCROLL_MAX_MOVEMENT && !postLayoutVisible) {
                            changeVisibilityPost(true);
                            scrolledDistance = 0;
                        }
                        // Because && binds tighter than ||, distance is added only when scrolling
                        // down (pos grows) while the bar is visible, or up while it is hidden. For
                        // example, with the bar visible and a move from 250 to 280, 30 is added.
                        // Scrolling the other way leaves the total unchanged.
                        if (postLayoutVisible && pos > lastScrollPos || !postLayoutVisible && pos < lastScrollPos) {
                            scrolledDistance += Math.abs(pos - lastScrollPos);
                        }
                        lastScrollPos = pos;
                    }
                    // The last row is on screen, so the next page is requested. The cursor is the
                    // update time of the last post in l_feed.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        if (!getting_feed && get_more) {
                            long fe_ultpub = l_feed.get(l_feed.size() - 1).getFe_ultact().getTime();
                            feed_swipe_refresh_layout.setRefreshing(true);
                            // A session without a user sends a null co_usuari, which getFeed turns
                            // into an empty parameter.
                            if(((App) getApplicationContext()).getSesion().getUsuario() == null){
                                getFeed(null, fe_ultpub, null, false);
                            }else{
                                getFeed(((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari(), fe_ultpub, null, false);
                            }
                        }
                    }
                }
            });


            // Pull-to-refresh re-enables paging and reloads the first page: no cursor, with
            // first_load true, so the list is replaced.
            feed_swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    get_more = true;
                    if(((App) getApplicationContext()).getSesion().getUsuario() == null){
                        getFeed(null, null, null, true);
                    }else{
                        getFeed(((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari(), null, null, true);
                    }
                }
            });

            // Tapping the logo jumps to the top of the list and reloads the first page, showing
            // the refresh spinner.
            findViewById(R.id.logo_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feed_lv.setSelectionAfterHeaderView();
                    feed_swipe_refresh_layout.setRefreshing(true);
                    if(((App) getApplicationContext()).getSesion().getUsuario() == null){
                        getFeed(null, null, null, true);
                    }else{
                        getFeed(((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari(), null, null, true);
                    }
                }
            });

            // Opens the login screen when there is no user. If the user has a publish permission
            // error, it shows the message and, only when isIrPantalla() is false, also opens
            // Register3Activity. Otherwise it opens PublishActivity.
            findViewById(R.id.publicar_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = null;
                    if (((App) getApplicationContext()).getSesion().getUsuario() == null) {
                        i = new Intent(FeedActivity.this, StartActivity.class);
                        i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                    } else if (((App) getApplicationContext()).getSesion().getUsuario().getPublishPermissionErrorMessage() != null) {
                        UsuarioPermissionError error = ((App) getApplicationContext()).getSesion().getUsuario().getPublishPermissionErrorMessage();
                        if (!error.isIrPantalla()) {
                            i = new Intent(FeedActivity.this, Register3Activity.class);
                            Toast.makeText(FeedActivity.this, error.getMensaje(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(FeedActivity.this, error.getMensaje(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        i = new Intent(FeedActivity.this, PublishActivity.class);
                    }
                    if (i != null)
                        startActivity(i);
                }
            });

            findViewById(R.id.camara_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((App) getApplicationContext()).getSesion().getUsuario() == null) {
                        Intent i = new Intent(FeedActivity.this, StartActivity.class);
                        i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                        startActivity(i);
                    } else if (((App) getApplicationContext()).getSesion().getUsuario().getPublishPermissionErrorMessage() != null) {
                        UsuarioPermissionError error = ((App) getApplicationContext()).getSesion().getUsuario().getPublishPermissionErrorMessage();
                        if (!error.isIrPantalla()) {
                            Intent i = new Intent(FeedActivity.this, Register3Activity.class);
                            startActivity(i);
                            Toast.makeText(FeedActivity.this, error.getMensaje(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(FeedActivity.this, error.getMensaje(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The chosen option is matched by its label text, so the strings added
                        // here and the ones compared in onClick must stay identical.
                        final List<String> l_opt = new ArrayList<String>();
                        l_opt.add("Tomar foto");
                        l_opt.add("Subir foto");
                        AlertDialog.Builder builder = new AlertDialog.Builder(FeedActivity.this);
                        builder.setItems(l_opt.toArray(new String[l_opt.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (l_opt.get(which).equals("Tomar foto")) {
                                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Checks that an app can handle the capture intent before
                                    // creating the output file.
                                    if (i.resolveActivity(getPackageManager()) != null) {
                                        File photoFile = null;
                                        try {
                                            // Creating the file also sets camera_photo_post, which
                                            // is then passed as EXTRA_OUTPUT. If creation throws,
                                            // the camera is not launched and the error is only
                                            // logged.
                                            photoFile = createCameraImageFile();
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Error creando file de foto", ex);
                                        }
                                        if (photoFile != null) {
                                            i.putExtra(MediaStore.EXTRA_OUTPUT, camera_photo_post);
                                            startActivityForResult(i, TAKE_PHOTO_REQCOD);
                                        }
                                    } else {
                                        Toast.makeText(FeedActivity.this, "Hubo un problema al acceder a la cámara", Toast.LENGTH_LONG).show();
                                    }
                                } else if (l_opt.get(which).equals("Subir foto")) {
                                    // Opens an image picker; the result arrives under
                                    // PHOTO_REQCOD.
                                    Intent i = new Intent(Intent.ACTION_PICK);
                                    i.setType("image/*");
                                    startActivityForResult(i, PHOTO_REQCOD);
                                }
                            }
                        });
                        builder.create().show();
                    }
                }
            });

            // Initial load of the first page with the spinner showing; the response replaces
            // l_feed and builds the adapter.
            feed_swipe_refresh_layout.setRefreshing(true);
            if (((App) getApplicationContext()).getSesion().getUsuario() == null) {
                getFeed(null, null, null, true);
            } else {
                getFeed(((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari(), null, null, true);
            }


            // The toolbar must be installed before getSupportActionBar is called on the next line.
            if (toolbar != null)
                setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // Does nothing until onCreateOptionsMenu has stored the menu; the badges are painted
            // again there and in onStart.
            paintContadores();
            // Runs after onCreate returns, because the cache read is posted to the main looper.
            // Cached posts are shown only if the server has not filled l_feed first.
            getFeedMemory();
            paintFeed();

            //Google Analytics
            ((App) getApplicationContext()).getDefaultTracker();
        } else {
            Intent i = new Intent(this, LauncherActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(i);
        }
    }


    /**
     * Every parameter is sent as a string, with null values sent as "". first_load goes out as
     * il_getextras. il_coment is true only on Wi-Fi, and il_usuari is true only on Wi-Fi with a
     * logged-in user.
     */
    public void getFeed(Integer co_usuari, Long fe_ultreq, String ds_lookup, boolean first_load) {
        getting_feed = true;
        Map<String, String> m_params = new HashMap<>();
        m_params.put("co_usuari", co_usuari != null ? co_usuari + "" : "");
        m_params.put("fe_ultreq", fe_ultreq != null ? fe_ultreq + "" : "");
        m_params.put("ds_lookup", ds_lookup != null ? ds_lookup + "" : "");
        Long fe_upd_cat = ((App) getApplicationContext()).getFeupdateCatalogo();
        m_params.put("fe_update_catalo", fe_upd_cat != null ? fe_upd_cat + "" : "");
        m_params.put("il_getextras", first_load + "");
        m_params.put("il_coment", Util.isWifi(this) + "");
        m_params.put("il_usuari", (Util.isWifi(this) && co_usuari != null) + "");

        JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL + "post/get",
                Request.Method.POST, Request.Priority.IMMEDIATE, this, m_params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    // When meta.ok is false, the server's message is shown only if present and
                    // non-empty; the loading flags are still reset below.
                    if (meta.getBoolean("ok")) {
                        JSONObject j_res = response.getJSONObject("res");
                        if (j_res.has("catalogo")) {
                            ((App) getApplicationContext()).updateCatalog(j_res.getJSONObject("catalogo"));
                        }


                        // A response without contadores clears both counts, which hides both
                        // badges.
                        if (j_res.has("contadores")) {
                            cantNotificacion = j_res.getJSONObject("contadores").getInt("ca_notifi");
                            cantMensajes = j_res.getJSONObject("contadores").getInt("ca_mensaj");
                            paintContadores();
                        } else {
                            cantNotificacion = null;
                            cantMensajes = null;
                            paintContadores();
                        }

                        // Each optional section has its own try, so a malformed messages,
                        // notifications, comments or user block is only logged and does not stop
                        // the feed from being processed.
                        try {
                            if (j_res.has("mensajes")) {
                                // The array sits three levels deep, at mensajes.mensajes.mensajes.
                                JSONArray j_mensajes = j_res.getJSONObject("mensajes").getJSONObject("mensajes").getJSONArray("mensajes");
                                if (j_mensajes != null) {
                                    List<Notificacion> l_mensajes = new ArrayList<Notificacion>();
                                    for (int i = 0; i < j_mensajes.length(); i++) {
                                        l_mensajes.add(new Notificacion(j_mensajes.getJSONObject(i)));
                                    }
                                    saveMensajeriaMemory(l_mensajes, MessagingAdapter.TYPE_MESSAGING);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error obteniendo mensajes", ex);
                        }

                        try {
                            if (j_res.has("notificaciones")) {
                                JSONArray j_notificaiones = j_res.getJSONObject("notificaciones").getJSONObject("notificaciones").getJSONArray("notificaciones");
                                if (j_notificaiones != null) {
                                    List<Notificacion> l_notificaciones = new ArrayList<Notificacion>();
                                    for (int i = 0; i < j_notificaiones.length(); i++) {
                                        l_notificaciones.add(new Notificacion(j_notificaiones.getJSONObject(i)));
                                    }
                                    saveMensajeriaMemory(l_notificaciones, MessagingAdapter.TYPE_NOTIFICATION);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error obteniendo mensajes", ex);
                        }

                        try {
                            if (j_res.has("comentarios")) {
                                JSONArray j_comentarios = j_res.getJSONArray("comentarios");
                                if (j_comentarios != null) {
                                    // Each element holds the comments of one post. They are stored
                                    // under that post's co_public, and on Wi-Fi their first
                                    // attachments are pre-fetched.
                                    for (int i = 0; i < j_comentarios.length(); i++) {
                                        JSONObject j_c = j_comentarios.getJSONObject(i);
                                        List<Comentario> l_comentarios = new ArrayList<Comentario>();
                                        for (int j = 0; j < j_c.getJSONArray("comentarios").length(); j++) {
                                            l_comentarios.add(new Comentario(j_c.getJSONArray("comentarios").getJSONObject(j)));
                                        }
                                        if (Util.isWifi(FeedActivity.this))
                                            downloadComentarioImage(l_comentarios);
                                        saveComentariosMemory(l_comentarios, j_c.getInt("co_public"));
                                    }

                                }
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error obteniendo mensajes", ex);
                        }

                        try {
                            if (j_res.has("usuario")) {
                                JSONObject j_usuario = j_res.getJSONObject("usuario");
                                if (j_usuario != null) {
                                    // User data is stored under the current session user's id. If
                                    // the session has no user, the call throws and the surrounding
                                    // catch logs it.
                                    saveUsuarioMemory(j_usuario, ((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari());
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error obteniendo usuario", ex);
                        }

                        // getJSONArray throws when "feed" is missing, which falls to the outer
                        // catch and shows the default error. An empty array ends paging.
                        JSONArray j_feed = j_res.getJSONArray("feed");
                        if (j_feed != null && j_feed.length() > 0) {
                            final List<Publicacion> l_public = new ArrayList<>();
                            for (int i = 0; i < j_feed.length(); i++) {
                                l_public.add(new Publicacion(j_feed.getJSONObject(i)));
                            }
                            if (l_public.size() > 0) {
                                // On a first load the new page replaces l_feed. updateServicesFeed
                                // then puts queued and failed jobs on top, paintFeed builds a
                                // fresh adapter, and saveFeedMemory schedules the cache write.
                                // Later pages are appended to the existing list instead.
                                if (first_load) {
                                    l_feed = l_public;
                                    updateServicesFeed();
                                    paintFeed();
                                    saveFeedMemory();
                                } else {
                                    updateServicesFeed();
                                    updateFeed(l_public);
                                }
                                // Attachment images are pre-downloaded only on Wi-Fi.
                                if (Util.isWifi(FeedActivity.this))
                                    downloadPublicacionImages(l_public);
                            } else {
                                get_more = false;
                            }
                        } else {
                            get_more = false;
                        }
                    } else {
                        if (meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty())
                            mostrarMensajeError(meta.getString("message"));
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error", ex);
                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                }
                // Reached after both success and parse failure, so the next scroll to the bottom
                // can request again.
                getting_feed = false;
                feed_swipe_refresh_layout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // This runs only when there is no network response or validateErrorResponse
                // returns false. For a paging request it shows a message and stops further paging;
                // a failed first load only clears the spinner. When validateErrorResponse returns
                // true, nothing here runs.
                if (error.networkResponse == null || !RequestUtil.validateErrorResponse(error, FeedActivity.this)) {
                    if (!first_load) {
                        mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                        get_more = false;
                    }
                    getting_feed = false;
                    feed_swipe_refresh_layout.setRefreshing(false);
                }
            }
        });
        ((App) getApplicationContext()).addToRequestQueue(request, null);
    }


    /**
     * Reads the cached feed JSON and rebuilds the posts. l_p stays null when there is no cache or
     * the cached array is empty, and any parse error is logged. The result is applied only while
     * l_feed is still null, so the cache never overwrites server data.
     */
    private void getFeedMemory() {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                List<Publicacion> l_p = null;
                try {
                    String j_p = ((App) getApplicationContext()).getPer_manager().getFeedData(FeedActivity.this);
                    if (j_p != null) {
                        JSONArray j_f = new JSONArray(j_p);
                        for (int i = 0; i < j_f.length(); i++) {
                            if (l_p == null)
                                l_p = new ArrayList<>();
                            JSONObject j = j_f.getJSONObject(i);
                            l_p.add(new Publicacion(j));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error obteniendo las publicaciones de memoria", e);
                }
                if (l_feed == null) {
                    l_feed = l_p;
                    paintFeed();
                }
            }
        });
    }

    /**
     * After five seconds, copies l_feed on the main thread and then serializes it on a background
     * task. Items with an IdServicio, which are the queued and failed entries added by
     * updateServicesFeed, are skipped, and at most 40 posts are written. For example, 50 posts
     * with 3 queued entries on top store the first 40 real posts.
     */
    private void saveFeedMemory() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final List<Publicacion> l_save = new ArrayList<>(l_feed);
                new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        int pos = 0;
                        JSONArray j_p = new JSONArray();
                        for (Publicacion p : l_save) {
                            if(p.getIdServicio() != null){
                                continue;
                            }
                            j_p.put(p.getJson());
                            pos++;
                            if (pos == 40) {
                                break;
                            }
                        }
                        try {
                            String j = j_p.toString();
                            ((App) getApplicationContext()).getPer_manager().saveFeedData(FeedActivity.this, j);
                        } catch (Exception ex) {
                            Log.e(TAG, "Error guardando las publicaciones de memoria", ex);
                        }
                        return null;
                    }
                }.execute();
            }
        }, 5000L);
    }

    /**
     * After five seconds, writes up to the first 40 items to messaging storage or notification
     * storage, depending on type; any other type writes nothing.
     */
    private void saveMensajeriaMemory(final List<Notificacion> l_notifi, final int type) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        int pos = 0;
                        JSONArray j_p = new JSONArray();
                        for (Notificacion p : l_notifi) {
                            j_p.put(p.getJson());
                            pos++;
                            if (pos == 40) {
                                break;
                            }
                        }
                        try {
                            String j = j_p.toString();
                            if (type == MessagingAdapter.TYPE_MESSAGING) {
                                ((App) getApplicationContext()).getPer_manager().saveMensajeriaData(FeedActivity.this, j);
                            } else if (type == MessagingAdapter.TYPE_NOTIFICATION) {
                                ((App) getApplicationContext()).getPer_manager().saveNotificacionData(FeedActivity.this, j);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error guardando las notificaciones en memoria", ex);
                        }
                        return null;
                    }
                }.execute();
            }
        }, 5000L);
    }

    /**
     * After five seconds, serializes up to 40 comments (skipping those with an IdServicio) and
     * merges them into the stored object. Only the entry keyed by this post's id is replaced;
     * entries for other posts are kept.
     */
    private void saveComentariosMemory(final List<Comentario> l_comentarios, final int coPublic) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        int pos = 0;
                        JSONArray j_p = new JSONArray();
                        for (Comentario c : l_comentarios) {
                            if(c.getIdServicio() != null){
                                continue;
                            }
                            j_p.put(c.getJson());
                            pos++;
                            if (pos == 40) {
                                break;
                            }
                        }
                        try {
                            // Read-modify-write of the whole stored object. When nothing is stored
                            // yet, a new object holding only this post's entry is written.
                            String j_saved_string = ((App) getApplicationContext()).getPer_manager().getComentariosData(FeedActivity.this);
                            String toSave = null;
                            if (j_saved_string != null) {
                                JSONObject j_saved = new JSONObject(j_saved_string);
                                j_saved.put("" + coPublic, j_p);
                                toSave = j_saved.toString();
                            } else {
                                JSONObject j_saved = new JSONObject();
                                j_saved.put("" + coPublic, j_p);
                                toSave = j_saved.toString();
                            }
                            Log.d(TAG, "Grabando comentarios: " + toSave);
                            ((App) getApplicationContext()).getPer_manager().saveComentariosData(FeedActivity.this, toSave);
                        } catch (Exception ex) {
                            Log.e(TAG, "Error guardando las publicaciones de memoria", ex);
                        }
                        return null;
                    }
                }.execute();
            }
        }, 5000L);
    }

    /**
     * Unlike the other savers it runs with no delay, storing the user JSON under its id inside the
     * shared users object and keeping the other users' entries.
     */
    private void saveUsuarioMemory(final JSONObject j_res, final int co_usuari) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    String j_saved_string = ((App) getApplicationContext()).getPer_manager().getUsuariosData(FeedActivity.this);
                    String toSave = null;
                    if (j_saved_string != null) {
                        JSONObject j_saved = new JSONObject(j_saved_string);
                        j_saved.put("" + co_usuari, j_res);
                        toSave = j_saved.toString();
                    } else {
                        JSONObject j_saved = new JSONObject();
                        j_saved.put("" + co_usuari, j_res);
                        toSave = j_saved.toString();
                    }
                    Log.d(TAG, "Grabando usuarios: " + toSave);
                    ((App) getApplicationContext()).getPer_manager().saveUsuariosData(FeedActivity.this, toSave);
                } catch (Exception ex) {
                    Log.e(TAG, "Error guardando en memoria", ex);
                }
                return null;
            }
        }.execute();
    }

    /**
     * After five seconds, asks the bitmap manager to fetch only the first attachment of each
     * comment that has attachments.
     */
    private void downloadComentarioImage(final List<Comentario> l_comentarios) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Comentario c : l_comentarios) {
                    if (c.getJs_archiv() != null) {
                        ((App) getApplicationContext()).getBm_manager().downloadArchivBitmap(c.getJs_archiv().get(0));
                    }
                }
            }
        }, 5000L);
    }

    /**
     * After five seconds, fetches only the first attachment of each post that has attachments.
     */
    private void downloadPublicacionImages(final List<Publicacion> l_public) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Publicacion p : l_public) {
                    if (p.getJs_archiv() != null) {
                        ((App) getApplicationContext()).getBm_manager().downloadArchivBitmap(p.getJs_archiv().get(0));
                    }
                }
            }
        }, 5000L);
    }

    /**
     * First removes every entry built from a service job (those with an IdServicio), so repeated
     * calls do not duplicate them. Then it inserts pending jobs and after them failed jobs, each
     * at index 0, which reverses each group. For example, pending [A, B] and failed [C] give C, B,
     * A followed by the server posts.
     */
    public void updateServicesFeed(){
        if(l_feed != null) {
            if (l_feed != null) {
                Iterator<Publicacion> i = l_feed.iterator();
                while (i.hasNext()) {
                    Publicacion p = i.next(); // must be called before you can call i.remove()
                    if(p.getIdServicio() != null){
                        i.remove();
                    }
                }
            }
            for(GrabarPublicacionSyncService s : publicacionesPendientes){
                Publicacion p = new Publicacion(s);
                l_feed.add(0, p);
            }

            for(GrabarPublicacionSyncService s : publicacionesFallidas){
                Publicacion p = new Publicacion(s);
                l_feed.add(0, p);
            }
        }
    }

    /**
     * Builds a new adapter over the current l_feed and resets scroll tracking. With a null or
     * empty list it does nothing and leaves any previous adapter in place.
     */
    public void paintFeed() {
        if (l_feed != null && l_feed.size() > 0) {
            adapter = new MixedAdapter(this, l_feed);
            // Removes the first post with a matching co_public. The break right after remove ends
            // the for-each before it can advance over the modified list.
            adapter.setI_change_visibility(new IChangeVisibilityPublicacion() {
                @Override
                public void onChangeVisibility(int co_public) {
                    for (Publicacion p : l_feed) {
                        if (p.getCo_public() != null && p.getCo_public() == co_public) {
                            l_feed.remove(p);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            });
            feed_lv.setAdapter(adapter);
            lastScrollPos = null;
        }
    }

    /**
     * Appends a page only when an adapter already exists; the adapter shares l_feed, so the notify
     * call shows the new rows.
     */
    public void updateFeed(List<Publicacion> l_add) {
        if (adapter != null) {
            l_feed.addAll(l_add);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the email-validation banner when the user's il_valper is false. Any exception, such as
     * when there is no user, hides it.
     */
    private void validActivationMessage() {
        try {
            if (!((App) getApplicationContext()).getSesion().getUsuario().getIl_valper()) {
                findViewById(R.id.msg_valcorreo_txt).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.msg_valcorreo_txt).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            findViewById(R.id.msg_valcorreo_txt).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the bar by sliding it down by its own height and shows it by sliding back to 0. The
     * flag changes at once, before the animation ends.
     */
    private void changeVisibilityPost(boolean show) {
        if (show) {
            Log.d(TAG, "Mostrando el layout");
            post_layout.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2f)).start();
            postLayoutVisible = true;
        } else {
            Log.d(TAG, "Ocultando el layout");
            post_layout.animate().translationY(post_layout.getHeight()).setInterpolator(new AccelerateInterpolator(2f)).start();
            postLayoutVisible = false;
        }
    }

    /**
     * A CONSULTAR activity marks the consult button and adds one consult; a COMPARTIR activity
     * adds one share; other codes change nothing. There is no break, so every post with that
     * co_public is updated.
     */
    @Override
    public void updatePostCount(int co_public, int co_activi) {
        for (Publicacion p : l_feed) {
            if (p.getCo_public() != null && p.getCo_public() == co_public) {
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
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the message as a long Snackbar over the activity's content view.
     */
    public void mostrarMensajeError(String men) {
        Snackbar.make(findViewById(android.R.id.content), men, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Creates a uniquely named file in the public Pictures directory, starting with JPEG_ and the
     * current timestamp, with createTempFile adding a random suffix. It stores its URI in
     * camera_photo_post for onActivityResult.
     */
    private File createCameraImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        camera_photo_post = Uri.fromFile(image);
        return image;
    }

    /**
     * Requires the menu to exist. Each badge is visible only for a count above 0, and its text is
     * empty when the count is null.
     */
    private void paintContadores() {
        if (menu != null) {
            View vNot = menu.findItem(R.id.notification).getActionView();
            View vMen = menu.findItem(R.id.messaging).getActionView();
            ((TextView) vNot.findViewById(R.id.menu_badge)).setVisibility(cantNotificacion != null && cantNotificacion > 0 ? View.VISIBLE : View.GONE);
            ((TextView) vNot.findViewById(R.id.menu_badge)).setText(cantNotificacion != null ? cantNotificacion + "" : "");
            ((TextView) vMen.findViewById(R.id.menu_badge)).setVisibility(cantMensajes != null && cantMensajes > 0 ? View.VISIBLE : View.GONE);
            ((TextView) vMen.findViewById(R.id.menu_badge)).setText(cantMensajes != null ? cantMensajes + "" : "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // A gallery result replaces camera_photo_post with the returned URI, and
            // FileUtils.getPath turns it into a file path for PublishActivity.
            case PHOTO_REQCOD:
                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "llego PHOTO_REQCOD");
                    camera_photo_post = intent.getData();
                    if (camera_photo_post != null) {
                        Intent i = new Intent(this, PublishActivity.class);
                        i.putExtra("path_imagen", FileUtils.getPath(this, camera_photo_post));
                        startActivity(i);
                    }
                }
                break;
            // The camera wrote into the file given as EXTRA_OUTPUT, so its path comes from the URI
            // saved before launch rather than from the result intent.
            case TAKE_PHOTO_REQCOD:
                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "llego TAKE_PHOTO_REQCOD");
                    if (camera_photo_post != null) {
                        Intent i = new Intent(this, PublishActivity.class);
                        i.putExtra("path_imagen", camera_photo_post.getPath());
                        startActivity(i);
                    } else {
                        Toast.makeText(this, "No se pudo obtener la imagen", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }


    /**
     * Keeps the menu for paintContadores and hooks up search. While search is expanded, the
     * notification, messaging, profile, share and contact items are hidden, and they come back on
     * collapse.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.portada, m);
        menu = m;
        final MenuItem searchItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (menu != null) {
                    menu.findItem(R.id.notification).setVisible(false);
                    menu.findItem(R.id.messaging).setVisible(false);
                    menu.findItem(R.id.profile).setVisible(false);
                    menu.findItem(R.id.share).setVisible(false);
                    menu.findItem(R.id.contacto).setVisible(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (menu != null) {
                    menu.findItem(R.id.notification).setVisible(true);
                    menu.findItem(R.id.messaging).setVisible(true);
                    menu.findItem(R.id.profile).setVisible(true);
                    menu.findItem(R.id.share).setVisible(true);
                    menu.findItem(R.id.contacto).setVisible(true);
                }
                return true;
            }
        });

        // Items with custom action views get their own click listeners here, which repeat the
        // routing in onOptionsItemSelected.
        View vNot = menu.findItem(R.id.notification).getActionView();
        ((ImageView) vNot.findViewById(R.id.menu_badge_icon)).setImageResource(R.drawable.ic_bell_24);
        vNot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = null;
                if (((App) getApplicationContext()).getSesion().getUsuario() == null) {
                    i = new Intent(FeedActivity.this, StartActivity.class);
                    i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                } else {
                    i = new Intent(FeedActivity.this, MessagingActivity.class);
                    i.putExtra(MessagingActivity.PARAM_TYPE, MessagingAdapter.TYPE_NOTIFICATION);
                    // Zeroing the local count hides the badge the next time paintContadores runs,
                    // such as in onStart when the user returns.
                    cantNotificacion = 0;
                }
                startActivity(i);
            }
        });

        View vMen = menu.findItem(R.id.messaging).getActionView();
        vMen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = null;
                if (((App) getApplicationContext()).getSesion().getUsuario() == null) {
                    i = new Intent(FeedActivity.this, StartActivity.class);
                    i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                } else {
                    i = new Intent(FeedActivity.this, MessagingActivity.class);
                    i.putExtra(MessagingActivity.PARAM_TYPE, MessagingAdapter.TYPE_MESSAGING);
                    cantMensajes = 0;
                }
                startActivity(i);
            }
        });
        ((ImageView) vMen.findViewById(R.id.menu_badge_icon)).setImageResource(R.drawable.ic_email_white_24dp);
        paintContadores();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every branch except search2 and home sends a session without a user to the login screen. The
     * method always reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.notification: {
                Intent i;
                if (((App) getApplicationContext()).getSesion().getUsuario() == null) {
                    i = new Intent(this, StartActivity.class);
                    i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                } else {
                    i = new Intent(this, MessagingActivity.class);
                    i.putExtra(MessagingActivity.PARAM_TYPE, MessagingAdapter.TYPE_NOTIFICATION);
                    cantNotificacion = 0;
                }
                startActivity(i);
            }
            break;
            case R.id.messaging: {
                Intent i;
                if (((App) getApplicationContext()).getSesion().getUsuario() == null) {
                    i = new Intent(this, StartActivity.class);
                    i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                } else {
                    i = new Intent(this, MessagingActivity.class);
                    i.putExtra(MessagingActivity.PARAM_TYPE, MessagingAdapter.TYPE_MESSAGING);
                    cantMensajes = 0;
                }
                startActivity(i);
            }
            break;
            case R.id.search2:
                Intent intent_search = new Intent(this, SearchFeedActivity.class);
                startActivity(intent_search);
                break;
            case R.id.profile: {
                Intent i;
                if (((App) getApplicationContext()).getSesion().getUsuario() == null) {
                    i = new Intent(this, StartActivity.class);
                    i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                } else {
                    i = new Intent(this, ProfileActivity.class);
                }
                startActivity(i);
            }
            break;
            case R.id.share: {
                Intent sendIntent;
                if (((App) getApplicationContext()).getSesion().getUsuario() == null) {
                    sendIntent = new Intent(this, StartActivity.class);
                    sendIntent.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                } else {
                    sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.mensaje_share_message));
                    // Replaces the literal {no_usuari} placeholder in the subject with the user's
                    // name; Pattern.quote makes the braces match literally in the regex.
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mensaje_share_subject).replaceAll(Pattern.quote("{") + "no_usuari" + Pattern.quote("}"), ((App) getApplicationContext()).getSesion().getUsuario().getNo_person()));
                    sendIntent.setType("text/plain");
                }
                startActivity(Intent.createChooser(sendIntent, "Invita a tus amigos"));
            }
            break;
            case R.id.contacto:
                Intent intent_contacto;
                if (((App) getApplicationContext()).getSesion().getUsuario() == null) {
                    intent_contacto = new Intent(this, StartActivity.class);
                    intent_contacto.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
                } else {
                    // Opens an email composer through a mailto URI with a fixed subject, shown
                    // through a chooser.
                    intent_contacto = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "help@soporte.example", null));
                    intent_contacto.putExtra(Intent.EXTRA_SUBJECT, "Consulta");
                }
                startActivity(Intent.createChooser(intent_contacto, "Elige un correo"));

                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Records a screen view, refreshes the validation banner and badges, and binds to
     * SenderService; onStop unbinds, so updates arrive only while the activity is visible.
     */
    @Override
    public void onStart(){
        super.onStart();
        ((App) getApplicationContext()).getDefaultTracker().setScreenName(TAG);
        ((App) getApplicationContext()).getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        validActivationMessage();
        paintContadores();
        doBindService();
    }

    @Override
    public void onStop(){
        super.onStop();
        doUnbindService();
    }

    /**
     * Does not change l_feed; it only redraws when a post with the same co_public is in the list.
     */
    @Override
    public void onUpdatePostData(Publicacion post) {
        for (Publicacion pub : l_feed) {
            if (pub.getCo_public() != null && pub.getCo_public().equals(post.getCo_public())) {
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed. isBound is set right away,
     * without checking what bindService returns.
     */
    void doBindService() {
        bindService(new Intent(this, SenderService.class), mConnection, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    /**
     * Sends MSG_UNREGISTER_CLIENT before unbinding so the service stops sending to
     * serviceMessenger.
     */
    void doUnbindService() {
        if (isBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, SenderService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = serviceMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            unbindService(mConnection);
            isBound = false;
        }
    }

    /**
     * The activity's receiving endpoint; it goes to the service as replyTo when registering and
     * unregistering.
     */
    final Messenger serviceMessenger = new Messenger(new IncomingHandler());
    /**
     * Handler of incoming messages from service.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // msg.obj is a JSON array string of queued jobs. A finished publish job's
                    // js_public is parsed and added to the top of the feed unless a post with the
                    // same co_public is already present. Any job that is neither finished nor
                    // failed goes into the rebuilt pending list once per id.
                    case SenderService.MSG_SEND_COLA_UPDATE: {
                        if(msg.obj != null){
                            List<SyncService> cola = new ArrayList<>();
                            JSONArray ja = new JSONArray((String)msg.obj);
                            for(int i=0;i<ja.length();i++){
                                JSONObject j = ja.getJSONObject(i);
                                cola.add(SyncService.fromJson(j));
                            }
                            boolean cambio = false;
                            publicacionesPendientes = new ArrayList<>();
                            for(SyncService s : cola){
                                if(s instanceof GrabarPublicacionSyncService){
                                    if(s.getEstado() == SyncService.ESTADO_FINALIZADO){
                                        Log.d(TAG, "Llego un sevicio finalizado: " + s.getResponse());
                                        Publicacion serv_pub = new Publicacion(new JSONObject(s.getResponse()).getJSONObject("js_public"));
                                        boolean existepub = false;
                                        for(Publicacion p : l_feed){
                                            // Compares with intValue because comparing two Integer
                                            // objects with == would test identity, not value.
                                            if(p.getCo_public() != null && p.getCo_public().intValue() == serv_pub.getCo_public().intValue()){
                                                existepub = true;
                                                break;
                                            }
                                        }
                                        if(!existepub){
                                            cambio = true;
                                            l_feed.add(0, new Publicacion(new JSONObject(s.getResponse()).getJSONObject("js_public")));
                                        }
                                    }
                                    // Estado 3: fallido, se muestra desde el historial (mensaje 6)
                                    else if(s.getEstado() != SyncService.ESTADO_FALLIDO){
                                        boolean existependiente = false;
                                        for(GrabarPublicacionSyncService c : publicacionesPendientes){
                                            if(c.getId() == s.getId()){
                                                existependiente = true;
                                                break;
                                            }
                                        }
                                        if(!existependiente){
                                            cambio = true;
                                            publicacionesPendientes.add((GrabarPublicacionSyncService) s);
                                        }
                                    }
                                }else if(s instanceof GrabarActividadSyncService){
                                    Log.d(TAG, "Llego un sevicio de grabado actividad: " + s.getResponse());
                                    if(s.getEstado() == SyncService.ESTADO_FINALIZADO){
                                        for(Publicacion p : l_feed) {
                                            if (p.getCo_public() != null && p.getCo_public().intValue() == ((GrabarActividadSyncService) s).getCoPublic().intValue()) {
                                                p.actualizarActividad(new JSONObject(s.getResponse()));
                                                cambio = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            Log.d(TAG, "Cola de servicio cola actualizando: " + publicacionesPendientes.size());
                            // The feed is rebuilt and redrawn only when a post was added, a
                            // pending job was listed or an activity was applied.
                            if(cambio){
                                updateServicesFeed();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                    // Rebuilds the failed list from the history message, keeping only publish jobs
                    // in the failed state, and refreshes the feed when at least one was found.
                    case SenderService.MSG_SEND_HISTORIAL_UPDATE: {
                        if(msg.obj != null){
                            List<SyncService> cola = new ArrayList<>();
                            JSONArray ja = new JSONArray((String)msg.obj);
                            for(int i=0;i<ja.length();i++){
                                JSONObject j = ja.getJSONObject(i);
                                cola.add(SyncService.fromJson(j));
                            }
                            boolean cambio = false;
                            publicacionesFallidas = new ArrayList<>();
                            for(SyncService s : cola){
                                if(s instanceof GrabarPublicacionSyncService){
                                    if(s.getEstado() == SyncService.ESTADO_FALLIDO){
                                        publicacionesFallidas.add((GrabarPublicacionSyncService) s);
                                        cambio = true;
                                    }
                                }
                            }
                            if(cambio){
                                Log.d(TAG, "Cola de servicio historial actualizando: " + publicacionesFallidas.size());
                                updateServicesFeed();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error en el mensaje recibido", ex);
            }

        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder in a Messenger. It then registers serviceMessenger for queue and
            // history updates, with a ServiceBindRequest listing both types sent as msg.obj.
            mService = new Messenger(service);
            try {
                ServiceBindRequest sbr = new ServiceBindRequest();
                sbr.addType(SenderService.MSG_SEND_COLA_UPDATE);
                sbr.addType(SenderService.MSG_SEND_HISTORIAL_UPDATE);
                Message msg = Message.obtain(null, SenderService.MSG_REGISTER_CLIENT, sbr);
                msg.replyTo = serviceMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
                Log.e(TAG, "Activity no se pudo conectar al servicio", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing mService makes doUnbindService skip the unregister message while the
            // service is gone.
            mService = null;
        }
    };
}

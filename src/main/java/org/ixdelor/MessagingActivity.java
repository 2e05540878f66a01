/*
 * Shows a paged list of messages or notifications, chosen by the int extra under PARAM_TYPE, and
 * fills it from a local cache and from the server. onCreate first posts a cache read, then
 * requests the newest page. The scroll listener then requests older pages by sending the time of
 * the last loaded item. getting_notifi keeps page requests from overlapping, and get_more stops
 * paging after an empty or missing page. Each successful page is written back to the cache, and
 * checkFeedImages then downloads photos the app's bitmap manager does not hold yet. If the app
 * reports it is not initiated, LauncherActivity is started with the task cleared instead.
 */
package org.ixdelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixdelor.adapter.MessagingAdapter;
import org.ixdelor.model.Notificacion;
import org.ixdelor.reqest.BitmapVolleyRequest;
import org.ixdelor.reqest.JsonVolleyRequest;
import org.ixdelor.reqest.RequestUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessagingActivity extends ActionBarActivity {

    private static final String TAG = "MessagingActivity";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_FIRST_ACTIVITY = "first";

    private Menu menu;

    private Toolbar toolbar;
    private TextView toolbar_title;

    private ListView messaging_lv;
    private int type;
    /**
     * Items backing the adapter; replaced wholesale by the first page or a cache load and appended
     * to by later pages, so its last element supplies the time for the next page request.
     */
    private List<Notificacion> l_notifi = new ArrayList<>();
    /**
     * Photo ids with a download in progress; each is added before its image request is queued and
     * removed in both listeners, so the same id is not requested twice.
     */
    private List<String> l_img_downloading = new ArrayList<>();
    private MessagingAdapter adapter;

    /**
     * Set from PARAM_FIRST_ACTIVITY; when true, back opens FeedActivity instead of returning to
     * the previous screen.
     */
    private boolean show_feed_on_back = false;

    /**
     * True while a page request is pending; the scroll listener checks it so that hitting the
     * bottom repeatedly does not queue duplicate requests.
     */
    private boolean getting_notifi = false;

    /**
     * Cleared when the server returns no array or an empty one; nothing in this class sets it
     * back, so paging stops for the rest of this instance.
     */
    private boolean get_more = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging);
        // The screen is only built when the app reports it is initiated; otherwise control falls
        // through to the launcher redirect below.
        if(((App)getApplicationContext()).isIniciated()) {

            // Missing extras leave type at 0 and show_feed_on_back false.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey(PARAM_TYPE)) {
                    type = getIntent().getExtras().getInt(PARAM_TYPE);
                }
                if(getIntent().getExtras().containsKey(PARAM_FIRST_ACTIVITY)) {
                    show_feed_on_back = getIntent().getExtras().getBoolean(PARAM_FIRST_ACTIVITY);
                }
            }

            messaging_lv = (ListView) findViewById(R.id.messaging_lv);

            toolbar_title = (TextView) findViewById(R.id.toolbar_title);

            messaging_lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row is visible, e.g. firstVisibleItem 12 plus
                    // visibleItemCount 8 equals totalItemCount 20. The nonzero check avoids
                    // reading the last item of an empty list, and the two flags block a second
                    // request while one is pending or after paging has ended.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && !getting_notifi && get_more) {
                        // The time of the last loaded item becomes the cursor for the next, older
                        // page.
                        long fe_ultpub = l_notifi.get(l_notifi.size() - 1).getFe_activi().getTime();
                        Log.d(TAG, "Al fondo del scroll, obteniendo data desde: " + fe_ultpub);
                        obtenerData(fe_ultpub, false);
                    }
                }
            });

            // obtieneo la data guardada en memoria
            getListtMemory();

            // A null cursor sends an empty fe_ultnot with first_call true, so the reply replaces
            // whatever the cache load put into the list.
            obtenerData(null, true);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            if (type == MessagingAdapter.TYPE_MESSAGING) {
                toolbar_title.setText("Mensajería");
            } else if (type == MessagingAdapter.TYPE_NOTIFICATION) {
                toolbar_title.setText("Notificaciones");
            }

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

        } else {

            Intent i = new Intent(this, LauncherActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_CLEAR_TASK only exists from Honeycomb on, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);

        }

    }

    /**
     * Posts the user id and cursor to the messaging or notification endpoint, chosen by type.
     * first_call decides whether the reply replaces the list or is appended to it, and whether
     * network errors are shown at all.
     */
    public void obtenerData(Long fe_ultnot, final boolean first_call) {
        Map<String, String> m_params = new HashMap<>();
        m_params.put("co_usuari", "" + ((App)getApplicationContext()).getSesion().getUsuario().getCo_usuari());
        // Ultima notificacion
        m_params.put("fe_ultnot", (fe_ultnot == null ? "": ""+fe_ultnot));

        String url = "";

        if (type == MessagingAdapter.TYPE_MESSAGING) {
            url = "messaging";
        } else if (type == MessagingAdapter.TYPE_NOTIFICATION) {
            url = "notification";
        }

        // Set before queueing so the scroll listener treats the request as pending until one of
        // the two listeners clears the flag.
        getting_notifi = true;

        JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL+url,
                Request.Method.POST, Request.Priority.IMMEDIATE, this, m_params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                getting_notifi = false;
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getBoolean("ok")) {

                        JSONObject j_res = response.getJSONObject("res");
                        JSONArray j_data = null;
                        // The reply carries its array under either notificaciones.notificaciones
                        // or mensajes.mensajes; the first one present is used, and if neither is
                        // present paging stops.
                        if(j_res.has("notificaciones") && j_res.getJSONObject("notificaciones").has("notificaciones")) {
                            j_data = j_res.getJSONObject("notificaciones").getJSONArray("notificaciones");
                        } else if(j_res.has("mensajes") && j_res.getJSONObject("mensajes").has("mensajes")) {
                            j_data = j_res.getJSONObject("mensajes").getJSONArray("mensajes");
                        }
                        if(j_data != null) {

                            List<Notificacion> l_not = new ArrayList<Notificacion>();
                            for(int i=0; i<j_data.length(); i++) {
                                l_not.add(new Notificacion(j_data.getJSONObject(i)));
                            }

                            // guardando el arreglo en memoria
                            saveListMemory();

                            // saveListMemory above only posts its work to the handler, so it
                            // serialises l_notifi after this callback has replaced or extended it.
                            // An empty page changes nothing but get_more.
                            if(l_not.size() > 0) {
                                // A first page swaps in a new list and builds a new adapter; later
                                // pages append to the current list and only notify the existing
                                // adapter.
                                if(first_call) {
                                    //primera llamada, sobreescribo el arreglo
                                    l_notifi = l_not;
                                    updateMessaging();
                                    checkFeedImages();
                                } else {
                                    l_notifi.addAll(l_not);
                                    adapter.notifyDataSetChanged();
                                    checkFeedImages();
                                }
                            } else {
                                // ya no obtendremos mas
                                get_more = false;
                            }

                        } else {
                            get_more = false;
                        }
                    } else {
                        // A failed meta shows the server's message when it is non-empty, otherwise
                        // the default error string.
                        if (meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty()) {
                            mostrarMensajeError(meta.getString("message"));
                        } else {
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                        }
                    }
                } catch (Exception ex) {
                    // Any JSON exception, including a missing meta or res key, ends here and shows
                    // the generic error.
                    Log.e(TAG, "Error", ex);
                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getting_notifi = false;
                // Errors on the first page are never shown. For later pages the message appears
                // when there is no network response or when RequestUtil.validateErrorResponse
                // returns false.
                if(error.networkResponse == null || !RequestUtil.validateErrorResponse(error, MessagingActivity.this)) {
                    if(!first_call)
                        mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                }
            }
        });

        ((App)getApplicationContext()).addToRequestQueue(request, null);
    }

    public void updateMessaging() {
        // A fresh adapter is built here because l_notifi may now be a different list object.
        adapter = new MessagingAdapter(this, R.layout.messaging_item, l_notifi, type);
        messaging_lv.setAdapter(adapter);
    }

    public void mostrarMensajeError(String men) {
        Snackbar.make(findViewById(android.R.id.content), men, Snackbar.LENGTH_LONG).show();
    }

    // metodo para chequear y obtener las imagenes del feed
    private void checkFeedImages() {
        // Collects each photo id that has no cached bitmap, no download in flight and is not
        // already collected in this pass; e.g. three items sharing id 7 with nothing cached yield
        // the single entry "7".
        List<String> l_to_down = new ArrayList<>();
        for (Notificacion n : l_notifi) {
            if(n.getCo_fotper() != null
                    && ((App)getApplicationContext()).getBm_manager().getBitMapByArchivId(n.getCo_fotper()) == null
                    && !l_img_downloading.contains("" + n.getCo_fotper())
                    && !l_to_down.contains("" + n.getCo_fotper())) {
                l_to_down.add("" + n.getCo_fotper());
            }
        }
        if(l_to_down.size() > 0) {
            downloadImages(l_to_down);
        }
    }

    public void downloadImages(List<String> l_to_dowm) {

        for (final String co_img : l_to_dowm) {

            // Marked before queueing so a check triggered by a later page skips this id.
            l_img_downloading.add(co_img);

            BitmapVolleyRequest request = new BitmapVolleyRequest(App.SERVER_URL + "archiv/" + co_img,
                    Request.Method.GET, Request.Priority.NORMAL, this, null, null, 0, 0, Integer.parseInt(co_img), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    try {
                        l_img_downloading.remove(co_img);
                        if (response != null) {
                            // The list is refreshed only when a bitmap actually came back.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Error", ex);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    l_img_downloading.remove(co_img);
                    if (error.networkResponse != null && RequestUtil.validateErrorResponse(error, MessagingActivity.this)) {

                    }
                }
            });

            ((App)getApplicationContext()).addToRequestQueue(request, null);
        }

    }

    // metodo para obtener la data de las notificaciones guardada en memoria
    private void getListtMemory() {

        // Posting to a Handler created on the main thread defers the cache read until after
        // onCreate returns.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {

                List<Notificacion> l_p = null;
                try {

                    String j_p = null;

                    if(type == MessagingAdapter.TYPE_MESSAGING) j_p = ((App)getApplicationContext()).getPer_manager().getMensajeriaData(MessagingActivity.this);
                    else if(type == MessagingAdapter.TYPE_NOTIFICATION) j_p = ((App)getApplicationContext()).getPer_manager().getNotificacionData(MessagingActivity.this);

                    if(j_p != null) {
                        JSONArray j_f = new JSONArray(j_p);
                        for(int i=0; i < j_f.length(); i++) {
                            if(l_p == null) l_p = new ArrayList<>();
                            JSONObject j = j_f.getJSONObject(i);
                            l_p.add(new Notificacion(j));

                        }

                    }

                } catch(Exception e) {
                    Log.e(TAG, "Error obteniendo las publicaciones de memoria", e);
                }

                // The cached list is used only if nothing has filled l_notifi yet, so a server
                // page that arrived first is not overwritten. An empty, missing or unreadable
                // cache leaves l_p null.
                if(l_notifi.isEmpty() && l_p != null) {
                    l_notifi = l_p;
                    updateMessaging();
                }

            }
        });

    }

    private void saveListMemory() {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                JSONArray j_p = new JSONArray();
                int pos = 0;
                for(Notificacion p : l_notifi) {
                    j_p.put(p.getJson());
                    pos ++;
                    // Caps the cache at the first 40 items in list order; with 55 loaded, items 41
                    // to 55 are not saved.
                    if(pos == 40) break; // guardo solo las ultimas 40 publicaciones
                }

                try {

                    String j = j_p.toString();
                    // A type matching neither constant saves nothing.
                    if(type == MessagingAdapter.TYPE_MESSAGING) ((App)getApplicationContext()).getPer_manager().saveMensajeriaData(MessagingActivity.this, j);
                    else if(type == MessagingAdapter.TYPE_NOTIFICATION) ((App)getApplicationContext()).getPer_manager().saveNotificacionData(MessagingActivity.this, j);

                } catch (Exception ex) {
                    Log.e(TAG, "Error guardando las publicaciones de memoria", ex);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {

            case android.R.id.home:
                // The toolbar up arrow goes through onBackPressed so that it honours
                // show_feed_on_back.
                onBackPressed();
                break;
            default:

                break;
        }


        // Returns true for every item, consuming it without calling super.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // When opened as the first screen, back starts FeedActivity and finishes this one.
        if(show_feed_on_back) {
            Intent i = new Intent(this, FeedActivity.class);
            startActivity(i);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}

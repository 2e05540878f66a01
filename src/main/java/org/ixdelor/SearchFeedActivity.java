/*
 * Shows either the app's active tags or the posts matching a search query, depending on whether
 * the launching intent is ACTION_SEARCH. A search calls getFeed, which POSTs the user code, query
 * and catalog timestamp to the post/get endpoint. A successful response is parsed into Publicacion
 * objects and handed to a MixedAdapter through paintFeed (first load) or updateFeed (later loads).
 * updatePostCount and onUpdatePostData edit or match entries in l_feed and refresh that same
 * adapter. onDestroy cancels the pending request and closes the progress dialog.
 */
package org.ixdelor;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixdelor.adapter.EtiquetaAdapter;
import org.ixdelor.adapter.MixedAdapter;
import org.ixdelor.interfaz.IUpdatePublicacion;
import org.ixdelor.interfaz.UpdatePublishCounts;
import org.ixdelor.model.Actividad;
import org.ixdelor.model.Publicacion;
import org.ixdelor.reqest.JsonVolleyRequest;
import org.ixdelor.reqest.RequestUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFeedActivity extends ActionBarActivity implements UpdatePublishCounts, IUpdatePublicacion {

    private static final String TAG = "SearchFeedActivity";

    private Toolbar toolbar;

    private SwipeRefreshLayout feed_swipe_refresh_layout;
    private ListView feed_lv;
    private ListView etiquetas_lv;

    private TextView toolbar_title;

    /**
     * Posts backing the adapter; set to an empty list when a search starts and replaced whole by
     * the first non-empty load.
     */
    private List<Publicacion> l_feed;
    private List<String> l_img_downloading = new ArrayList<>();

    /**
     * Stays null until a first load returns at least one post, so updateFeed appends nothing
     * before that.
     */
    private MixedAdapter adapter;

    private ProgressDialog progres_dialog;
    /**
     * Kept in a field so onDestroy can cancel it.
     */
    private JsonVolleyRequest request;

    private String search_query;

    /**
     * Set when getFeed sends a request and cleared once onResponse finishes, or by the error
     * listener in its fallback branch.
     */
    private boolean getting_feed = false;
    /**
     * Cleared whenever a response brings no posts.
     */
    private boolean get_more = true;

    /**
     * True when the activity was opened by a search intent; onCreateOptionsMenu then leaves the
     * search view collapsed.
     */
    private boolean hasQuery = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_post);

        // If the App is not initiated, all UI setup is skipped and the launcher is started with
        // flags that clear the back stack; FLAG_ACTIVITY_CLEAR_TASK is added only from Honeycomb
        // on.
        if (((App) getApplicationContext()).isIniciated()) {

            toolbar = (Toolbar) findViewById(R.id.toolbar);

            feed_lv = (ListView) findViewById(R.id.feed_lv);
            etiquetas_lv = (ListView) findViewById(R.id.etiquetas_lv);
            feed_swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.feed_swipe_refresh_layout);
            toolbar_title = (TextView) findViewById(R.id.toolbar_title);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            // The layout's toolbar_title TextView shows the query instead, so the built-in title
            // is hidden.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            Intent intent = getIntent();
            // The query comes from SearchManager.QUERY. A session without a usuario sends a null
            // user code, which getFeed turns into an empty parameter.
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                hasQuery = true;
                search_query = intent.getStringExtra(SearchManager.QUERY);
                l_feed = new ArrayList<>();
                if (((App) getApplicationContext()).getSesion().getUsuario() == null) {
                    getFeed(null, null, search_query, true);
                } else {
                    getFeed(((App) getApplicationContext()).getSesion().getUsuario().getCo_usuari(), null, search_query, true);
                }
            } else {
                paintEtiquetas();
            }

        } else {
            Intent intent = new Intent(this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
        }

    }

    public void paintEtiquetas() {
        feed_lv.setVisibility(View.GONE);
        etiquetas_lv.setVisibility(View.VISIBLE);

        EtiquetaAdapter etiquetaAdapter = new EtiquetaAdapter(this, ((App) getApplicationContext()).getCatalogos().getL_etique_activas());
        etiquetas_lv.setAdapter(etiquetaAdapter);
    }

    /**
     * Every null argument becomes an empty-string parameter, so the server always receives all
     * four keys. Example: co_usuari 42 and fe_ultreq null give "42" and "". first_load decides
     * whether results replace l_feed or are appended.
     */
    public void getFeed(Integer co_usuari, Long fe_ultreq, String ds_lookup, boolean first_load) {

        toolbar_title.setText(ds_lookup);
        etiquetas_lv.setVisibility(View.GONE);
        feed_lv.setVisibility(View.VISIBLE);

        // The dialog is created non-cancelable (last argument false), so it stays up until a
        // response, an error or onDestroy dismisses it.
        progres_dialog = ProgressDialog.show(this, "", getResources().getString(R.string.mensaje_cargando), true, false);
        getting_feed = true;

        Map<String, String> m_params = new HashMap<>();
        m_params.put("co_usuari", (co_usuari != null ? "" + co_usuari : ""));
        m_params.put("fe_ultreq", (fe_ultreq != null ? "" + fe_ultreq : ""));
        m_params.put("ds_lookup", (ds_lookup != null ? "" + ds_lookup : ""));
        // Sends the app's last catalog update time; a response carrying "catalogo" refreshes the
        // app catalog before the feed is read.
        Long fe_upd_cat = ((App) getApplicationContext()).getFeupdateCatalogo();
        m_params.put("fe_update_catalo", (fe_upd_cat != null ? "" + fe_upd_cat : ""));

        request = new JsonVolleyRequest(App.SERVER_URL + "post/get", Request.Method.POST, Request.Priority.IMMEDIATE, this, m_params,
                new Response.Listener<JSONObject>() {

                    public void onResponse(JSONObject response) {
                        try {
                            progres_dialog.dismiss();

                            // Expected shape: meta.ok plus an optional meta.message, and res.feed
                            // plus an optional res.catalogo.
                            JSONObject meta = response.getJSONObject("meta");

                            if (meta.getBoolean("ok")) {
                                JSONObject j_res = response.getJSONObject("res");

                                if (j_res.has("catalogo")) {
                                    ((App) getApplicationContext()).updateCatalog(j_res.getJSONObject("catalogo"));
                                }

                                // getJSONArray throws when "feed" is absent; the catch below then
                                // shows the default error.
                                JSONArray j_feed = j_res.getJSONArray("feed");

                                if (j_feed != null && j_feed.length() > 0) {

                                    List<Publicacion> l_public = new ArrayList<Publicacion>();

                                    for (int i = 0; i < j_feed.length(); i++) {
                                        l_public.add(new Publicacion(j_feed.getJSONObject(i)));
                                    }

                                    if (l_public.size() > 0) {
                                        // On a first load the new list replaces l_feed and a new
                                        // adapter is built; later loads go through the existing
                                        // adapter.
                                        if (first_load) {
                                            l_feed = l_public;
                                            paintFeed();
                                        } else {
                                            updateFeed(l_public);
                                        }
                                    } else {
                                        get_more = false;
                                        mostrarMensajeError("No hay resultado para tu búsqueda");
                                    }

                                } else {
                                    // An empty feed array shows the no-results toast and clears
                                    // get_more.
                                    get_more = false;
                                    mostrarMensajeError("No hay resultado para tu búsqueda");
                                }

                            } else { //Error de validacion
                                // The server's validation message is shown when it is present and
                                // non-empty; otherwise the default error string is shown.
                                if (meta.has("message") && meta.getString("message") != null && !meta.getString("message").isEmpty()) {
                                    mostrarMensajeError(meta.getString("message"));
                                } else {
                                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                                }
                            }

                        } catch (Exception ex) {
                            // Any JSON or parsing exception is logged and reported with the
                            // default error, and execution still reaches the reset below.
                            Log.e(TAG, "Error", ex);
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                        }

                        // Placed after the try/catch, so the loading flag and swipe indicator
                        // reset on success, validation error and exception alike.
                        getting_feed = false;
                        feed_swipe_refresh_layout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {

                    public void onErrorResponse(VolleyError error) {
                        progres_dialog.dismiss();
                        // The error reaches RequestUtil.validateErrorResponse only when it carries
                        // a network response. If there is none, or that call returns false, the
                        // no-service message is shown and the loading state is reset.
                        if (!(error.networkResponse != null && RequestUtil.validateErrorResponse(error, SearchFeedActivity.this))) {
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                            getting_feed = false;
                            feed_swipe_refresh_layout.setRefreshing(false);
                        }
                    }

                });

        ((App) getApplicationContext()).addToRequestQueue(request, null);

    }

    /**
     * Builds a fresh adapter only for a non-empty l_feed; with an empty list the previous adapter,
     * if any, stays bound.
     */
    public void paintFeed() {
        if (l_feed != null && l_feed.size() > 0) {
            adapter = new MixedAdapter(this, l_feed);
            feed_lv.setAdapter(adapter);
        }
    }

    /**
     * Appends each post, then notifies the adapter once. Nothing happens while adapter is null.
     */
    public void updateFeed(List<Publicacion> l_add) {
        if (adapter != null) {
            for (int i = 0; i < l_add.size(); i++) {
                adapter.add(l_add.get(i));
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updatePostCount(int co_public, int co_activi) {
        // Every post whose co_public matches is updated. CONSULTAR marks the consult button and
        // raises ca_consul, for example 3 to 4. COMPARTIR raises ca_shares. Other activity codes
        // change nothing.
        for (Publicacion p : l_feed) {
            if (p.getCo_public() == co_public) {

                switch (co_activi) {
                    case Actividad.CONSULTAR:
                        p.setIl_btncon(true);
                        p.setCa_consul(p.getCa_consul() + 1);
                        break;
                    case Actividad.COMPARTIR:
                        p.setCa_shares(p.getCa_shares() + 1);
                        break;
                    default:
                        break;
                }
            }
        }
        // A single notify after the loop redraws all changed rows.
        adapter.notifyDataSetChanged();
    }

    public void mostrarMensajeError(String men) {
        Toast.makeText(this, men, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView mSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Binds the search view to this activity's searchable configuration, so a submitted query
        // arrives as an ACTION_SEARCH intent.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        if (!hasQuery) {
            // With no query yet, the search box opens expanded so the user can type at once.
            MenuItemCompat.expandActionView(menu.findItem(R.id.search));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Home acts as back; every item is reported as handled.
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
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the request keeps Volley from delivering its callbacks to a destroyed
        // activity, and the dialog is dismissed so its window is not left attached.
        if (request != null) request.cancel();
        if (progres_dialog != null) progres_dialog.dismiss();
    }

    @Override
    public void onUpdatePostData(Publicacion post) {
        for (Publicacion pub : l_feed) {
            // Ids are compared with equals, so a post with a null co_public never matches. The
            // list is refreshed at most once, on the first match.
            if (pub.getCo_public() != null && pub.getCo_public().equals(post.getCo_public())) {
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

}

/*
 * Robolectric tests of the feed screens against a test server: each seeds users and posts, opens
 * FeedActivity or SearchFeedActivity, waits for the ListView to show given post texts, and
 * inspects rows built by calling the adapter's getView directly. Activities started by the screens
 * are read back one at a time through nextStarted.
 */
package org.ixdelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.ixdelor.model.Publicacion;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 18, 19 and 27: the feed, search and tags, the YouTube preview. */
public class FeedJobsTest extends ServerTestBase {

    /**
     * Both feed screens keep their posts in a ListView with id feed_lv, so one helper serves
     * FeedActivity and SearchFeedActivity.
     */
    static ListView lista(android.app.Activity a) {
        return (ListView) a.findViewById(R.id.feed_lv);
    }

    /** Position of the post with this text in the list, or -1. */
    static int fila(ListView lv, String texto) {
        // Before an adapter is set the list counts as having no matching post, so a wait can start
        // right after the screen opens.
        if (lv.getAdapter() == null)
            return -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof Publicacion && texto.equals(((Publicacion) o).getDs_conten()))
                return i;
        }
        return -1;
    }

    static View vista(ListView lv, int pos) {
        // A null convertView makes the adapter inflate and bind a fresh row, so the row can be
        // read without laying out the list.
        return lv.getAdapter().getView(pos, null, lv);
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void offlineTheFeedShowsTheCacheAndTheLogoReloadsFromTheServerWithBadgesAndBanner() throws Exception {
        // signedIn returns the new user's code, used below as the author of the post that receives
        // activity.
        int yo = signedIn("feed1@ex.example", "Lucia Feed");
        int otro = server.crearUsuario("feed1b@ex.example", "clave123", "Otro Feed", 1, 1, 1);
        int mia = server.crearPublicacion(yo, 2, "Curso", "Apuntes de fisiología", 2, false, null, 0);
        server.crearPublicacion(otro, 1, "Duda", "Pregunta del servidor", 2, false, null, 0);
        // One activity by the other user on the signed-in user's post; the notification badge
        // later has to show exactly 1.
        server.registrarActividad(otro, mia, 2, 4, null);
        // The cached post uses code 999999 and a text the server does not have, so it can only
        // come from local storage.
        JSONArray cache = new JSONArray().put(new org.json.JSONObject()
                .put("co_public", 999999).put("co_usuari", otro).put("co_etique", 1).put("ds_conten", "Guardada en el telefono")
                .put("fe_regist", 1L).put("fe_ultact", 1L).put("co_privac", 2).put("il_valida", false));
        app().getPer_manager().saveFeedData(app(), cache.toString());

        // With the server stopped the feed cannot load remotely and must fall back to the saved
        // cache; finally restarts it even if opening throws.
        server.stop();
        FeedActivity feed;
        try {
            feed = openFeed();
        } finally {
            server.start();
        }
        ListView lv = lista(feed);
        waitFor("the cached feed", () -> fila(lv, "Guardada en el telefono") >= 0);
        feed.findViewById(R.id.logo_img).performClick();
        waitFor("the server feed", () -> fila(lv, "Pregunta del servidor") >= 0);
        // The cached post is gone after the reload, so server data replaces the cache rather than
        // being merged with it.
        assertEquals(-1, fila(lv, "Guardada en el telefono"));
        View row = vista(lv, fila(lv, "Pregunta del servidor"));
        assertEquals("Otro Feed", texto(row, R.id.name_txt));

        assertEquals(View.VISIBLE, feed.findViewById(R.id.msg_valcorreo_txt).getVisibility());
        // The badge lives in the action view of the notification menu item, read through
        // Robolectric's shadow of the options menu.
        TextView badge = (TextView) shadowOf(feed).getOptionsMenu().findItem(R.id.notification).getActionView().findViewById(R.id.menu_badge);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsOlderPagesAndPullToRefreshReloads() throws Exception {
        signedIn("feed2@ex.example", "Mario Paginas");
        int otro = server.crearUsuario("feed2b@ex.example", "clave123", "Autor Paginas", 1, 1, 1);
        // Twelve posts by another user; the test waits for the newest, then for the oldest once
        // more rows are requested.
        for (int n = 1; n <= 12; n++)
            server.crearPublicacion(otro, 4, "Evento", "Pagina publicacion " + n, 2, false, null, 0);
        FeedActivity feed = openFeed();
        ListView lv = lista(feed);
        waitFor("the first page", () -> fila(lv, "Pagina publicacion 12") >= 0);
        int n = lv.getAdapter().getCount();
        // Calling onScroll with first visible row 0 and visible and total counts both n tells the
        // listener the last row is on screen, which the feed answers by loading the next page.
        shadowOf(lv).getOnScrollListener().onScroll(lv, 0, n, n);
        waitFor("the next page", () -> fila(lv, "Pagina publicacion 1") >= 0);
        assertTrue(lv.getAdapter().getCount() > 10);

        server.crearPublicacion(otro, 4, "Evento", "Recien llegada", 2, false, null, 0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) feed.findViewById(R.id.feed_swipe_refresh_layout);
        // SwipeRefreshLayout offers no getter for its refresh listener, so the private mListener
        // field is read by reflection and called as a pull would.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        // Position 0: the post created after the first load must head the refreshed list.
        waitFor("the refreshed feed", () -> fila(lv, "Recien llegada") == 0);
    }

    @Test
    public void anAnonymousVisitorIsSentToStartByActionsThatNeedAUser() throws Exception {
        int otro = server.crearUsuario("feed3@ex.example", "clave123", "Autor Visible", 1, 1, 1);
        server.crearPublicacion(otro, 1, "Duda", "Visible sin cuenta", 2, false, null, 0);
        // The launcher runs first; the intent it starts is the one used to build StartActivity.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        StartActivity start = Robolectric.buildActivity(StartActivity.class, nextStarted()).setup().get();
        start.findViewById(R.id.omitir_btn).performClick();
        assertEquals(FeedActivity.class.getName(), nextStarted().getComponent().getClassName());
        FeedActivity feed = openFeed();
        ListView lv = lista(feed);
        waitFor("the public feed", () -> fila(lv, "Visible sin cuenta") >= 0);

        feed.findViewById(R.id.publicar_btn).performClick();
        // Each action that needs a user must start StartActivity with param_pantini 10; the
        // default of 0 makes a missing extra fail.
        assertEquals(10, aStart().getIntExtra("param_pantini", 0));
        feed.findViewById(R.id.camara_btn).performClick();
        assertEquals(10, aStart().getIntExtra("param_pantini", 0));
        vista(lv, fila(lv, "Visible sin cuenta")).findViewById(R.id.share_btn).performClick();
        assertEquals(10, aStart().getIntExtra("param_pantini", 0));
        shadowOf(feed).clickMenuItem(R.id.profile);
        assertEquals(10, aStart().getIntExtra("param_pantini", 0));
    }

    /**
     * Takes the next started intent and fails unless it targets StartActivity, so callers only
     * check its extras.
     */
    static Intent aStart() {
        Intent i = nextStarted();
        assertEquals(StartActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void aSearchShowsOnlyTheMatchingPosts() throws Exception {
        signedIn("feed4@ex.example", "Sara Busca");
        int otro = server.crearUsuario("feed4b@ex.example", "clave123", "Autor Busca", 1, 1, 1);
        server.crearPublicacion(otro, 1, "Duda", "Quien tiene el atlas de histologia", 2, false, null, 0);
        server.crearPublicacion(otro, 1, "Duda", "Otra cosa sin relacion", 2, false, null, 0);
        Intent buscar = new Intent(app(), SearchFeedActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(android.app.SearchManager.QUERY, "histologia");
        SearchFeedActivity search = Robolectric.buildActivity(SearchFeedActivity.class, buscar).setup().get();
        ListView lv = lista(search);
        waitFor("the results", () -> fila(lv, "Quien tiene el atlas de histologia") >= 0);
        // Exactly one row: the post without the searched word must be left out.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("histologia", texto(search.findViewById(android.R.id.content), R.id.toolbar_title));
    }

    @Test
    public void leavingASearchStillLoadingClosesItsDialog() throws Exception {
        signedIn("feed7@ex.example", "Ines Sale");
        Intent buscar = new Intent(app(), SearchFeedActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(android.app.SearchManager.QUERY, "anatomia");
        synchronized (server) { // the server answers only after the screen is gone
            org.robolectric.android.controller.ActivityController<SearchFeedActivity> c = Robolectric.buildActivity(SearchFeedActivity.class, buscar).setup();
            // The latest dialog is the loading one, shown while the search request is still
            // pending.
            android.app.Dialog cargando = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(cargando.isShowing());
            // Pausing, stopping and destroying while the request is held must dismiss the dialog,
            // so it does not outlive the activity.
            c.pause().stop().destroy();
            assertTrue(!cargando.isShowing());
        }
    }

    @Test
    public void theTagListOpensThePostsOfATag() throws Exception {
        signedIn("feed5@ex.example", "Tomas Etiquetas");
        int otro = server.crearUsuario("feed5b@ex.example", "clave123", "Autor Libros", 1, 1, 1);
        server.crearPublicacion(otro, 5, "Harrison", "Vendo libro de medicina interna", 2, false, null, 0);
        FeedActivity feed = openFeed();
        // The search2 menu item must start SearchFeedActivity; the test builds that activity from
        // the same intent.
        shadowOf(feed).clickMenuItem(R.id.search2);
        Intent i = nextStarted();
        assertEquals(SearchFeedActivity.class.getName(), i.getComponent().getClassName());
        SearchFeedActivity search = Robolectric.buildActivity(SearchFeedActivity.class, i).setup().get();
        ListView tags = (ListView) search.findViewById(R.id.etiquetas_lv);
        int libros = -1;
        // Rows are built one by one to find the tag whose data_txt reads Libros; the last match is
        // kept.
        for (int n = 0; n < tags.getAdapter().getCount(); n++)
            if (texto(tags.getAdapter().getView(n, null, tags), R.id.data_txt).equals("Libros"))
                libros = n;
        // Clicking a freshly bound row runs the click listener set while binding it.
        tags.getAdapter().getView(libros, null, tags).performClick();
        ListView lv = lista(search);
        waitFor("the posts of the tag", () -> fila(lv, "Vendo libro de medicina interna") >= 0);
        // Every loaded row must carry tag code 5, the same number passed when the post was
        // created.
        for (int n = 0; n < lv.getAdapter().getCount(); n++)
            assertEquals(5, ((Publicacion) lv.getAdapter().getItem(n)).getEtiqueta().getCo_etique().intValue());
    }

    @Test
    public void aYoutubeLinkShowsTheVideoPreviewAndOpensTheLink() throws Exception {
        signedIn("feed6@ex.example", "Vera Videos");
        int otro = server.crearUsuario("feed6b@ex.example", "clave123", "Autor Videos", 1, 1, 1);
        String link = "https://www.youtube.com/watch?v=aqz-KE-bpKQ";
        server.crearPublicacion(otro, 1, "Video", "Miren este repaso " + link, 2, false, null, 0);
        FeedActivity feed = openFeed();
        ListView lv = lista(feed);
        waitFor("the post", () -> fila(lv, "Miren este repaso " + link) >= 0);
        Publicacion p = (Publicacion) lv.getAdapter().getItem(fila(lv, "Miren este repaso " + link));
        // The row is built once and discarded so that binding can start the video-info load; the
        // wait then polls the post's youtube flag.
        vista(lv, fila(lv, "Miren este repaso " + link));
        waitFor("the video info", () -> Boolean.TRUE.equals(p.getYoutube()));
        View row = vista(lv, fila(lv, "Miren este repaso " + link));
        assertEquals("Clase de anatomía: el sistema óseo", texto(row, R.id.youtitulo_txt));
        assertEquals("Repaso de los huesos principales del cuerpo humano.", texto(row, R.id.youdescrip_txt));
        assertEquals(View.VISIBLE, row.findViewById(R.id.youtube_img).getVisibility());
        // Once the preview shows, the link no longer appears in the body text.
        assertTrue(!texto(row, R.id.body_txt).contains("youtube.com"));
        row.findViewById(R.id.youtbe_lyt).performClick();
        Intent abre = nextStarted();
        assertEquals(Intent.ACTION_VIEW, abre.getAction());
        // The opened URI must be the link exactly as written in the post.
        assertEquals(link, abre.getDataString());
    }
}

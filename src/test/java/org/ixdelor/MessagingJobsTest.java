/*
 * Checks the messages and notifications screens end to end against the test server. Each test
 * seeds users, posts and activities through `server`, then opens `MessagingActivity` or
 * `MessagingFragment` under Robolectric. Replies arrive asynchronously, so each test polls with
 * `waitFor` until the list adapter holds the expected count, then reads row texts and the intents
 * that taps start. `desdeMenu` reaches the screen through the feed's options menu, and `texto`
 * reads one row's description. `recibir` sends a GCM broadcast, runs the `GcmIntentService` it
 * starts and returns the posted notification. `conFoto` uploads a profile photo over HTTP so that
 * rows have avatars to fetch.
 */
package org.ixdelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.ixdelor.gcm.GcmIntentService;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MessagingJobsTest extends ServerTestBase {

    // ---- Job 33: messages ----

    @Test
    public void messagesFromTheFeedMenuPageOlderRowsWithTheirAvatarsAndOpenProfilePostAndMail() throws Exception {
        // `yo` is the signed-in user; activities that others record on `yo`'s posts become its
        // received messages.
        int yo = signedIn("men1@test.example", "Ana Autora");
        int[] bruno = conFoto("men1b@test.example", "Bruno Díaz");
        int[] carla = conFoto("men1c@test.example", "Carla Ruiz");
        // Only Bruno's activity lands on this first post, and the loop then gives Carla one
        // activity on each of ten newer posts. With the newest first, Carla fills the ten-row
        // first page and Bruno's row is left alone for the second page.
        int primera = server.crearPublicacion(yo, 1, "Tema 0", "Texto 0", 2, false, null, 0);
        // Per the row text asserted later, activity kind 1 renders as "consultó", a view of the
        // post.
        assertTrue(server.registrarActividad(bruno[0], primera, 1, null, null));
        for (int i = 1; i <= 10; i++)
            assertTrue(server.registrarActividad(carla[0], server.crearPublicacion(yo, 1, "Tema " + i, "Texto " + i, 2, false, null, 0), 1, null, null));

        MessagingActivity act = desdeMenu(R.id.messaging);
        assertEquals("Mensajería", ((TextView) act.findViewById(R.id.toolbar_title)).getText().toString());
        ListView lv = (ListView) act.findViewById(R.id.messaging_lv);
        // A count of exactly 10 confirms the first request returned only one page, not all eleven
        // rows.
        waitFor("the first page", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10);
        assertEquals("Carla consultó tu publicación Tema 10", texto(lv, 0));
        // `carla[1]` is the `co_fotper` returned by `conFoto`; once the bitmap manager holds it,
        // the row's avatar was downloaded.
        waitFor("the first page's avatar", () -> app().getBm_manager().getBitMapByArchivId(carla[1]) != null);

        // Selecting the tenth row and forcing a layout moves the list to its end. The second page
        // is then expected to add Bruno's row, giving 11.
        lv.setSelection(9);
        lv.layout(0, 0, 480, 800);
        waitFor("the second page", () -> lv.getAdapter().getCount() == 11);
        assertEquals("Bruno consultó tu publicación Tema 0", texto(lv, 10));
        waitFor("the second page's avatar", () -> app().getBm_manager().getBitMapByArchivId(bruno[1]) != null);

        // A fresh view of Bruno's row is built and its avatar, body and reply link are tapped in
        // turn. Each tap's intent is popped with `nextStarted` before the next tap.
        View fila = lv.getAdapter().getView(10, null, lv);
        assertEquals(View.VISIBLE, fila.findViewById(R.id.respond_txt).getVisibility());
        fila.findViewById(R.id.user_img).performClick();
        Intent perfil = nextStarted();
        assertEquals(ProfileActivity.class.getName(), perfil.getComponent().getClassName());
        assertEquals(bruno[0], perfil.getIntExtra("co_usuari", 0));
        fila.performClick();
        Intent post = nextStarted();
        assertEquals(PublishingActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(primera, post.getIntExtra("co_public", 0));
        fila.findViewById(R.id.respond_txt).performClick();
        // The reply link starts a wrapper intent that carries the mail intent in `EXTRA_INTENT`,
        // as a chooser does.
        Intent correo = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", correo.getData().getScheme());
        assertEquals("men1b@test.example", correo.getData().getSchemeSpecificPart());
        assertEquals("Tema 0", correo.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---- Job 34: notifications ----

    @Test
    public void notificationsFromTheFeedMenuShowTheCachedListThenTheServersWithoutReplyLink() throws Exception {
        int yo = signedIn("not1@test.example", "Ana Autora");
        int bruno = server.crearUsuario("not1b@test.example", "clave123", "Bruno Díaz", 1, 1, 1);
        int carla = server.crearUsuario("not1c@test.example", "clave123", "Carla Ruiz", 1, 1, 1);
        int pub = server.crearPublicacion(yo, 2, "Apuntes de física", "Tema 3", 2, false, null, 0);
        int encuesta = server.crearPublicacion(yo, 7, null, "¿Examen el lunes?", 2, false, Arrays.asList("Sí", "No"), 86400000L);
        assertTrue(server.registrarActividad(bruno, pub, 2, 4, null));
        assertTrue(server.registrarActividad(carla, encuesta, 7, null, 2));

        // The intent the menu produced is rebuilt into a controller so that this screen can be
        // paused, stopped and destroyed before the cache check below.
        ActivityController<MessagingActivity> c = Robolectric.buildActivity(MessagingActivity.class, desdeMenu(R.id.notification).getIntent());
        c.setup();
        MessagingActivity act = c.get();
        assertEquals("Notificaciones", ((TextView) act.findViewById(R.id.toolbar_title)).getText().toString());
        ListView lv = (ListView) act.findViewById(R.id.messaging_lv);
        waitFor("the notifications", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        // Newest first: Carla's poll answer was recorded after Bruno's reaction, so it is row 0.
        assertEquals("Carla respondió No en tu encuesta ¿Examen el lunes?", texto(lv, 0));
        assertEquals("Bruno reaccionó con Me gusta a tu publicación Apuntes de física", texto(lv, 1));
        // Notification rows hide the reply link, unlike the message rows in the first test.
        assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.respond_txt).getVisibility());
        c.pause().stop().destroy();

        // This activity is recorded after the first screen is gone, so only a fresh server reply
        // can show it.
        assertTrue(server.registrarActividad(carla, pub, 5, null, null));
        ListView lv2;
        synchronized (server) { // holds the server's answer back: what shows now is the cached list
            lv2 = (ListView) Robolectric.buildActivity(MessagingActivity.class, act.getIntent()).setup().get().findViewById(R.id.messaging_lv);
            assertEquals(2, lv2.getAdapter().getCount());
        }
        // Once the lock is released, the server's reply replaces the cached two rows with three,
        // the share on top.
        waitFor("the new notification", () -> lv2.getAdapter().getCount() == 3);
        assertEquals("Carla compartió tu publicación Apuntes de física", texto(lv2, 0));
    }

    // ---- Rule: template filling in MessagingAdapter ----

    @Test
    public void sentRowsUseTheSentTemplateWithFirstNamesAndAnonymousRowsOpenNothing() throws Exception {
        // Here `yo` is the actor, so both rows are sent messages and use the "Consultaste"
        // wording.
        int yo = signedIn("tpl1@test.example", "Ana Autora");
        // The row shows only "Eva", the first word of this three-word name.
        int eva = server.crearUsuario("tpl1e@test.example", "clave123", "Eva María López", 1, 1, 1);
        // The `true` argument makes this post anonymous, and its row names the author "Anónimo".
        int anonima = server.crearPublicacion(eva, 1, "Duda anónima", "Texto", 2, true, null, 0);
        int firmada = server.crearPublicacion(eva, 1, "Duda firmada", "Texto", 2, false, null, 0);
        assertTrue(server.registrarActividad(yo, anonima, 1, null, null));
        assertTrue(server.registrarActividad(yo, firmada, 1, null, null));

        // `type` 1 is the extra that the new-message notification carries, so the messages list
        // opens without going through the feed.
        Intent i = new Intent(app(), MessagingActivity.class).putExtra("type", 1);
        ListView lv = (ListView) Robolectric.buildActivity(MessagingActivity.class, i).setup().get().findViewById(R.id.messaging_lv);
        waitFor("the messages", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        assertEquals("Consultaste la publicación Duda firmada de Eva", texto(lv, 0));
        assertEquals("Consultaste la publicación Duda anónima de Anónimo", texto(lv, 1));
        // On the anonymous row the reply link is hidden, and neither the avatar tap nor the row
        // tap starts an activity.
        View fila = lv.getAdapter().getView(1, null, lv);
        assertEquals(View.GONE, fila.findViewById(R.id.respond_txt).getVisibility());
        fila.findViewById(R.id.user_img).performClick();
        fila.performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * `$` and `\` are special in a `Matcher` replacement string: `$1` is a group reference and `\`
     * escapes. The row must show this title unchanged.
     */
    @Test
    public void aTitleWithADollarOrABackslashShowsAsWritten() throws Exception {
        int yo = signedIn("tpl2@test.example", "Ana Autora");
        int eva = server.crearUsuario("tpl2e@test.example", "clave123", "Eva López", 1, 1, 1);
        // The Java literal `"C:\\temp"` is the seven characters `C:\temp`.
        assertTrue(server.registrarActividad(yo, server.crearPublicacion(eva, 1, "Cuota $1 C:\\temp", "Texto", 2, false, null, 0), 1, null, null));
        Intent i = new Intent(app(), MessagingActivity.class).putExtra("type", 1);
        ListView lv = (ListView) Robolectric.buildActivity(MessagingActivity.class, i).setup().get().findViewById(R.id.messaging_lv);
        waitFor("the message", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        assertEquals("Consultaste la publicación Cuota $1 C:\\temp de Eva", texto(lv, 0));
    }

    // ---- Job 35: sent and received lists ----

    @Test
    public void theFragmentShowsTheSentOrTheReceivedListWhereItIsPlaced() throws Exception {
        // Ana views Bruno's post (sent) and Bruno views Ana's (received), so each list should get
        // exactly one row.
        int yo = signedIn("frg1@test.example", "Ana Autora");
        int bruno = server.crearUsuario("frg1b@test.example", "clave123", "Bruno Díaz", 1, 1, 1);
        assertTrue(server.registrarActividad(yo, server.crearPublicacion(bruno, 2, "Resumen de Bruno", "Texto", 2, false, null, 0), 1, null, null));
        assertTrue(server.registrarActividad(bruno, server.crearPublicacion(yo, 2, "Resumen de Ana", "Texto", 2, false, null, 0), 1, null, null));

        // Both fragments share one container in a bare `FragmentActivity`. `commitNow` attaches
        // them synchronously, so `getView` is non-null on the next lines.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MessagingFragment enviados = MessagingFragment.newInstance(MessagingFragment.TYPE_SEND);
        MessagingFragment recibidos = MessagingFragment.newInstance(MessagingFragment.TYPE_RECIVED);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, enviados).add(android.R.id.content, recibidos).commitNow();
        ListView lvEnv = (ListView) enviados.getView().findViewById(R.id.messaging_lv);
        ListView lvRec = (ListView) recibidos.getView().findViewById(R.id.messaging_lv);
        waitFor("both lists", () -> lvEnv.getAdapter() != null && lvRec.getAdapter() != null);
        assertEquals(1, lvEnv.getAdapter().getCount());
        // The title ends in "de Bruno" and the author's first name is also Bruno, hence the
        // doubled phrase.
        assertEquals("Consultaste la publicación Resumen de Bruno de Bruno", texto(lvEnv, 0));
        assertEquals(1, lvRec.getAdapter().getCount());
        assertEquals("Bruno consultó tu publicación Resumen de Ana", texto(lvRec, 0));
    }

    @Test
    public void aFragmentRemovedBeforeItsListArrivesLetsTheReplyPass() throws Exception {
        int yo = signedIn("frg2@test.example", "Ana Autora");
        int bruno = server.crearUsuario("frg2b@test.example", "clave123", "Bruno Díaz", 1, 1, 1);
        assertTrue(server.registrarActividad(yo, server.crearPublicacion(bruno, 2, "Resumen", "Texto", 2, false, null, 0), 1, null, null));
        // A one-element array lets the listener lambda change the count; it counts only finished
        // requests whose URL ends in "messaging".
        int[] respuestas = {0};
        app().getRequestQueue().addRequestFinishedListener(r -> respuestas[0] += r.getUrl().endsWith("messaging") ? 1 : 0);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MessagingFragment enviados = MessagingFragment.newInstance(MessagingFragment.TYPE_SEND);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, enviados).commitNow();
        // The fragment is removed right after it is added, before its list can arrive. The test
        // passes once that request still finishes.
        host.getSupportFragmentManager().beginTransaction().remove(enviados).commitNow();
        waitFor("the reply", () -> respuestas[0] == 1);
    }

    // ---- Job 36: a push ----

    @Test
    public void aPushForANewMessageBecomesANotificationThatOpensTheMessagesAndBackGoesToTheFeed() throws Exception {
        int yo = signedIn("push1@test.example", "Ana Autora");
        int bruno = server.crearUsuario("push1b@test.example", "clave123", "Bruno Díaz", 1, 1, 1);
        // Bruno viewing Ana's post makes the server record a push for Ana's device.
        assertTrue(server.registrarActividad(bruno, server.crearPublicacion(yo, 1, "Pregunta", "Texto", 2, false, null, 0), 1, null, null));
        String json = null;
        // The scan picks the recorded push addressed to this app's registration id whose inner
        // `tipo` is 2. The `json` field is itself a JSON string, so it is parsed a second time.
        for (String s : server.getPushes()) {
            JSONObject p = new JSONObject(s);
            if (p.getString("id_pushid").equals(app().getGc_manager().getRegid()) && new JSONObject(p.getString("json")).getInt("tipo") == 2)
                json = p.getString("json");
        }
        assertNotNull(json);

        Notification n = recibir("gcm", json);
        // The notification text matches the row text that the received-messages list shows for the
        // same activity.
        assertEquals("Bruno consultó tu publicación Pregunta", shadowOf(n).getContentText().toString());
        Intent abre = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessagingActivity.class.getName(), abre.getComponent().getClassName());
        assertEquals(1, abre.getIntExtra("type", 0));
        // Opening the notification's own intent lands on the messages list with Bruno's one row.
        MessagingActivity act = Robolectric.buildActivity(MessagingActivity.class, abre).setup().get();
        ListView lv = (ListView) act.findViewById(R.id.messaging_lv);
        waitFor("the messages", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        // Back from a screen opened by a notification starts the feed instead of just closing.
        act.onBackPressed();
        assertEquals(FeedActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---- Rule: GcmIntentService routes by tipo ----

    @Test
    public void pushesRouteByTipoAndErrorOrDeletedTypesShowNothing() throws Exception {
        // `tipo` 3 opens the notifications list (`type` 2) with `first` set. `tipo` 4 opens the
        // post whose id is in `pub`, and `tipo` 1 opens the feed.
        Intent notif = shadowOf(recibir("gcm", "{\"tipo\":3,\"msg\":\"n\",\"pub\":5}").contentIntent).getSavedIntent();
        assertEquals(MessagingActivity.class.getName(), notif.getComponent().getClassName());
        assertEquals(2, notif.getIntExtra("type", 0));
        assertTrue(notif.getBooleanExtra("first", false));
        Intent post = shadowOf(recibir("gcm", "{\"tipo\":4,\"msg\":\"p\",\"pub\":42}").contentIntent).getSavedIntent();
        assertEquals(PublishingActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(42, post.getIntExtra("co_public", 0));
        Intent info = shadowOf(recibir("gcm", "{\"tipo\":1,\"msg\":\"i\",\"pub\":0}").contentIntent).getSavedIntent();
        assertEquals(FeedActivity.class.getName(), info.getComponent().getClassName());

        // For the `deleted_messages` and `send_error` message types no notification 1 is posted,
        // so `recibir` returns null.
        assertNull(recibir("deleted_messages", "{\"tipo\":2,\"msg\":\"d\",\"pub\":0}"));
        assertNull(recibir("send_error", "{\"tipo\":2,\"msg\":\"e\",\"pub\":0}"));
    }

    // ---- Job 37: screen hits ----

    @Test
    public void theFeedAndThePublishScreenSendTheirScreenHits() throws Exception {
        // Only the screen hits matter here, so the user id is not kept.
        signedIn("hit1@test.example", "Ana Autora");
        openFeed();
        Robolectric.buildActivity(PublishActivity.class, new Intent(app(), PublishActivity.class)).setup();
        // Screens are recorded in the order the activities were set up. `&cd` is the Analytics
        // screen-name parameter, read from the second hit.
        assertEquals(Arrays.asList("FeedActivity", "PublishActivity"), app().getDefaultTracker().screens);
        assertEquals("PublishActivity", app().getDefaultTracker().hits.get(1).get("&cd"));
    }

    // ---- Ayudas ----

    /** Opens FeedActivity and taps the menu item's badge view; builds the MessagingActivity it starts. */
    private static MessagingActivity desdeMenu(int item) {
        FeedActivity feed = openFeed();
        // The menu item is an action view (a badge), so the click goes to that view rather than
        // through `onOptionsItemSelected`.
        shadowOf(feed).getOptionsMenu().findItem(item).getActionView().performClick();
        Intent i = nextStarted();
        assertEquals(MessagingActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(MessagingActivity.class, i).setup().get();
    }

    private static String texto(ListView lv, int pos) {
        // A new row view is built with no `convertView`, so the text reflects only that position's
        // item.
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.descri_txt)).getText().toString();
    }

    /**
     * Delivers a GCM broadcast as the GCM service would, runs the service the receiver starts and
     * returns the notification it posts (null when none).
     */
    private static Notification recibir(String tipo, String json) {
        // The action and package category match what the GCM receiver listens for. `message_type`
        // selects the branch and `json` carries the payload.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("org.ixdelor")
                .putExtra("message_type", tipo).putExtra("json", json);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications makes `getNotification(1)` reflect only this delivery; it
        // is null when nothing was posted.
        nm.cancelAll();
        app().sendBroadcast(gcm);
        // A one-element array lets the polling lambda keep the started-service intent it finds.
        Intent[] servicio = new Intent[1];
        waitFor("the service", () -> (servicio[0] = shadowOf(app()).getNextStartedService()) != null);
        assertEquals(GcmIntentService.class.getName(), servicio[0].getComponent().getClassName());
        // The command is run with start id 1. The next wait ends when the service calls `stopSelf`
        // with that id, after it has posted or skipped its notification.
        GcmIntentService s = Robolectric.buildService(GcmIntentService.class, servicio[0]).create().startCommand(0, 1).get();
        waitFor("the service to finish", () -> shadowOf(s).getStopSelfId() == 1);
        return shadowOf(nm).getNotification(1);
    }

    /** A user with a profile photo uploaded through user/registerdet; returns {co_usuari, co_fotper}. */
    private static int[] conFoto(String correo, String nombre) throws Exception {
        // Returns `{co_usuari, co_fotper}`: the new user's id and the id of the uploaded photo.
        int id = server.crearUsuario(correo, "clave123", nombre, 1, 1, 1);
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "user/registerdet").openConnection();
        c.setDoOutput(true);
        // The `crd` header carries the server-issued token for this user's credentials.
        c.setRequestProperty("crd", server.token(correo, "clave123"));
        // The boundary `xx` must match the `--xx` delimiters written below, or the server cannot
        // find the `foto` part.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
        try (OutputStream o = c.getOutputStream()) {
            // The part headers are plain ASCII, so ISO-8859-1 writes them byte for byte. The body
            // is the server's stored file 1.
            o.write("--xx\r\nContent-Disposition: form-data; name=\"foto\"; filename=\"f.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            o.write(server.getArchivo(1));
            o.write("\r\n--xx--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            // Reading the whole response completes the request before the JSON is parsed.
            in.transferTo(b);
        }
        // The returned `co_fotper` is the archive id that the messages list later fetches as the
        // avatar.
        return new int[]{id, new JSONObject(b.toString("UTF-8")).getJSONObject("res").getInt("co_fotper")};
    }
}

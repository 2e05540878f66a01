/*
 * Robolectric tests of publishing against the test server: text, photo and poll posts, votes and
 * reactions, edit, delete and undo, and the upload queue. Posts start in PublishActivity and go
 * through the sending service, which the tests drive with runSender. The results are checked in
 * two places: the server's JSON state, read through post and hay, and the feed rows, read with
 * FeedJobsTest's fila, vista and texto. The queue and network calls finish off the main thread, so
 * most checks poll with waitFor instead of asserting straight away. Several static helpers here
 * are also used by other test classes.
 */
package org.ixdelor;

import static org.ixdelor.FeedJobsTest.fila;
import static org.ixdelor.FeedJobsTest.lista;
import static org.ixdelor.FeedJobsTest.texto;
import static org.ixdelor.FeedJobsTest.vista;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.ixdelor.adapter.EncuestaAdapter;
import org.ixdelor.model.EncuestaItem;
import org.ixdelor.model.Etiqueta;
import org.ixdelor.model.Publicacion;
import org.ixdelor.service.SyncService;
import org.ixdelor.util.ImageUtil;
import org.ixdelor.util.PreferencesManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Jobs 20 to 26: text, photo and poll posts, votes and reactions, edit/delete/undo, the upload queue. */
public class PublishJobsTest extends ServerTestBase {

    /**
     * Builds PublishActivity through setup() from whatever intent opened it: the feed's own
     * intent, or a share intent using ACTION_SEND.
     */
    static PublishActivity publicar(Intent i) {
        return Robolectric.buildActivity(PublishActivity.class, i).setup().get();
    }

    /**
     * Runs all pending main-looper work. The tests call it after the tag spinner changes or a
     * dialog opens, so the changes these post are visible before the views are checked.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks the tag whose co_etique equals co by scanning the spinner's adapter. If no tag
     * matches, the selection stays as it was; if several match, the last one wins.
     */
    static void etiqueta(PublishActivity a, int co) {
        Spinner s = (Spinner) a.findViewById(R.id.etique_spi);
        for (int n = 0; n < s.getAdapter().getCount(); n++)
            if (((Etiqueta) s.getAdapter().getItem(n)).getCo_etique() == co)
                s.setSelection(n);
        idle();
    }

    /**
     * setText runs the field's text watchers, so counters and other listeners update just as they
     * would from typing.
     */
    static void escribir(Activity a, int id, String t) {
        ((EditText) a.findViewById(id)).setText(t);
    }

    /** The server's post with this text, or null. */
    static JSONObject post(String conten) {
        // Parses the whole server state on every call and returns the first post whose ds_conten
        // matches. Checked exceptions are rethrown unchecked so the method can be called inside
        // waitFor lambdas.
        try {
            JSONArray ps = new JSONObject(server.estado()).getJSONArray("publicaciones");
            for (int i = 0; i < ps.length(); i++)
                if (conten.equals(ps.getJSONObject(i).optString("ds_conten")))
                    return ps.getJSONObject(i);
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Position of the last post with this text in the list, or -1. */
    static int ultimaFila(ListView lv, String conten) {
        // Scans backwards, so it returns the last matching row and not the first one.
        for (int i = lv.getAdapter().getCount() - 1; i >= 0; i--)
            if (conten.equals(((Publicacion) lv.getAdapter().getItem(i)).getDs_conten()))
                return i;
        return -1;
    }

    static boolean hay(String conten) {
        return post(conten) != null;
    }

    /** A JPEG file on the phone (one of the server's own pictures). */
    static File foto() throws Exception {
        // Copies the bytes of the first file in the server's "archivos" list into a new temp .jpg
        // in the app cache. This assumes the server already holds at least one file.
        int id = new JSONObject(server.estado()).getJSONArray("archivos").getInt(0);
        File f = File.createTempFile("foto", ".jpg", app().getCacheDir());
        Files.write(f.toPath(), server.getArchivo(id));
        return f;
    }

    static int otroAutor(String correo) {
        // The name uses the first five characters of the address, so the address must be at least
        // five characters long.
        return server.crearUsuario(correo, "clave123", "Autor " + correo.substring(0, 5), 1, 1, 1);
    }

    @Test
    public void aTextPostGoesThroughTheQueueToTheServerAndIntoTheFeed() throws Exception {
        // The other author's post makes the feed non-empty, so it can be waited on before
        // publishing starts.
        int yo = signedIn("pub1@ex.example", "Nora Texto");
        server.crearPublicacion(otroAutor("pub1b@ex.example"), 1, "Duda", "Ya estaba en el feed", 2, false, null, 0);
        FeedActivity feed = openFeed();
        ListView lv = lista(feed);
        waitFor("the feed", () -> fila(lv, "Ya estaba en el feed") >= 0);
        feed.findViewById(R.id.publicar_btn).performClick();
        Intent abre = nextStarted();
        assertEquals(PublishActivity.class.getName(), abre.getComponent().getClassName());
        PublishActivity pub = publicar(abre);
        // The body stays hidden until a tag is picked, and tag 2 also shows the title field.
        assertEquals(View.GONE, pub.findViewById(R.id.body_txt).getVisibility());
        etiqueta(pub, 2);
        assertEquals(View.VISIBLE, pub.findViewById(R.id.tittle_txt).getVisibility());
        escribir(pub, R.id.tittle_txt, "Bioquimica");
        escribir(pub, R.id.body_txt, "Comparto mis apuntes de bioquimica");
        // The body is 34 characters long, so the counter shows 140 - 34 = 106.
        assertEquals("106", ((TextView) pub.findViewById(R.id.contador_txt)).getText().toString());
        // This tap sets the privacy that the server stores as co_privac 1.
        pub.findViewById(R.id.private_public_img).performClick();
        pub.findViewById(R.id.publish_btn).performClick();
        // Publish only queues the work and closes the screen; nothing reaches the server until
        // runSender runs the queue.
        assertTrue(pub.isFinishing());

        runSender();
        waitFor("the post on the server", () -> hay("Comparto mis apuntes de bioquimica"));
        JSONObject p = post("Comparto mis apuntes de bioquimica");
        assertEquals(yo, p.getInt("co_usuari"));
        assertEquals("Bioquimica", p.getString("ds_titulo"));
        assertEquals(1, p.getInt("co_privac"));
        // The new post must come first in the feed and carry a non-null co_public, which shows the
        // server's copy has replaced the local one.
        waitFor("the new post in the feed", () -> fila(lv, "Comparto mis apuntes de bioquimica") == 0
                && ((Publicacion) lv.getAdapter().getItem(0)).getCo_public() != null);
    }

    @Test
    public void aPhotoFromTheGalleryIsUploadedThenPosted() throws Exception {
        signedIn("pub2@ex.example", "Olga Foto");
        server.crearPublicacion(otroAutor("pub2b@ex.example"), 1, "Duda", "Antes de la foto", 2, false, null, 0);
        File f = foto();
        FeedActivity feed = openFeed();
        // In the camera dialog, item 1 is the gallery. The picked Uri leads the feed to start
        // PublishActivity with the file's path in PARAM_PATH_IMAGEN.
        feed.findViewById(R.id.camara_btn).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(1);
        Intent pick = shadowOf(feed).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(feed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Intent i = nextStarted();
        assertEquals(f.getPath(), i.getStringExtra(PublishActivity.PARAM_PATH_IMAGEN));
        PublishActivity pub = publicar(i);
        etiqueta(pub, 1);
        escribir(pub, R.id.body_txt, "Foto del laboratorio de hoy");
        waitFor("the preview", () -> pub.findViewById(R.id.body_image_img).getVisibility() == View.VISIBLE);
        pub.findViewById(R.id.publish_btn).performClick();

        runSender();
        waitFor("the post on the server", () -> hay("Foto del laboratorio de hoy"));
        // The post's first js_archiv entry is the id of the uploaded picture, and the server must
        // hold bytes for it.
        int archiv = post("Foto del laboratorio de hoy").getJSONArray("js_archiv").getInt(0);
        assertTrue(server.getArchivo(archiv).length > 0);
    }

    @Test
    public void aPhotoScaledToItsOwnWidthStaysUsableAndAPlainPathHasNoRotation() throws Exception {
        File f = foto();
        // Scaling a photo to its own width must still return a bitmap that has not been recycled.
        // For this file the EXIF rotation lookup gives -1.
        assertFalse(ImageUtil.getScaledBitmapByWidth(f.getPath(), BitmapFactory.decodeFile(f.getPath()).getWidth()).isRecycled());
        assertEquals(-1, ImageUtil.getExifRotation(f));
    }

    @Test
    public void aPollPostSendsItsOptionsAndDuration() throws Exception {
        signedIn("pub3@ex.example", "Pia Encuesta");
        FeedActivity feed = openFeed();
        feed.findViewById(R.id.publicar_btn).performClick();
        PublishActivity pub = publicar(nextStarted());
        // Tag 7 shows the poll layout with two empty option rows, and mas_encuesta_btn adds a
        // third.
        etiqueta(pub, 7);
        LinearLayout opciones = (LinearLayout) pub.findViewById(R.id.encuesta_lst);
        assertEquals(View.VISIBLE, pub.findViewById(R.id.encuesta_lyt).getVisibility());
        assertEquals(2, opciones.getChildCount());
        ((EditText) opciones.getChildAt(0).findViewById(R.id.pregunta_txt)).setText("Si");
        ((EditText) opciones.getChildAt(1).findViewById(R.id.pregunta_txt)).setText("No");
        pub.findViewById(R.id.mas_encuesta_btn).performClick();
        ((EditText) opciones.getChildAt(2).findViewById(R.id.pregunta_txt)).setText("Tal vez");
        pub.findViewById(R.id.validez_encuesta_btn).performClick();
        idle();
        // The validity dialog is a DialogFragment stored under the tag "". Its three pickers set
        // the length, and the test expects the day picker's value 2 to be shown as 14 days.
        DialogFragment frg = (DialogFragment) pub.getSupportFragmentManager().findFragmentByTag("");
        ((NumberPicker) frg.getDialog().findViewById(R.id.dia_pck)).setValue(2);
        ((NumberPicker) frg.getDialog().findViewById(R.id.hora_pck)).setValue(2);
        ((NumberPicker) frg.getDialog().findViewById(R.id.minuto_pck)).setValue(30);
        ((android.support.v7.app.AlertDialog) frg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Finaliza en 14 días 2 horas 30 minutos", ((TextView) pub.findViewById(R.id.validez_encuesta_btn)).getText().toString());
        escribir(pub, R.id.body_txt, "Hacemos repaso el sabado?");
        pub.findViewById(R.id.publish_btn).performClick();

        runSender();
        waitFor("the poll on the server", () -> hay("Hacemos repaso el sabado?"));
        JSONObject p = post("Hacemos repaso el sabado?");
        JSONArray r = p.getJSONArray("js_pubrpt");
        assertEquals(3, r.length());
        assertEquals("Tal vez", r.getJSONObject(2).getString("ds_txtrpt"));
        // The stored length is fe_expira - fe_regist in milliseconds, rounded to minutes. 14 days
        // and 2 h 30 min give 14 * 1440 + 150 = 20310.
        long minutos = Math.round((p.getLong("fe_expira") - p.getLong("fe_regist")) / 60000.0);
        assertEquals(14 * 1440 + 150, minutos);
    }

    @Test
    public void aRecycledPollOptionRowLeavesTheOtherOptionsText() throws Exception {
        List<EncuestaItem> l = Arrays.asList(new EncuestaItem(), new EncuestaItem());
        EncuestaAdapter a = new EncuestaAdapter(Robolectric.buildActivity(Activity.class).setup().get(), l, EncuestaAdapter.MODO_ESCRITURA, null);
        // The row for option 0 is created and filled with "Si", then handed back as convertView
        // for option 1, whose text is "No". Rebinding must not let the row's listener write "No"
        // into option 0.
        View v = a.getView(0, null, null);
        ((EditText) v.findViewById(R.id.pregunta_txt)).setText("Si");
        l.get(1).setPregunta("No");
        a.getView(1, v, null);
        assertEquals("Si", l.get(0).getPregunta());
    }

    @Test
    public void votingInAPollShowsTheResultsAndReachesTheServer() throws Exception {
        signedIn("pub4@ex.example", "Rosa Vota");
        int autor = otroAutor("pub4b@ex.example");
        int encuesta = server.crearPublicacion(autor, 7, null, "Mejor dia para el repaso?", 2, false, Arrays.asList("Lunes", "Martes", "Jueves"), 7 * 86400000L);
        // The two other voters give activity value 1. With the test user's tap on the second
        // option this makes 3 votes.
        server.registrarActividad(otroAutor("pub4c@ex.example"), encuesta, 7, null, 1);
        server.registrarActividad(otroAutor("pub4d@ex.example"), encuesta, 7, null, 1);
        FeedActivity feed = openFeed();
        ListView lv = lista(feed);
        waitFor("the poll", () -> fila(lv, "Mejor dia para el repaso?") >= 0);
        LinearLayout opciones = (LinearLayout) vista(lv, fila(lv, "Mejor dia para el repaso?")).findViewById(R.id.encuesta_lst);
        assertEquals(3, opciones.getChildCount());
        opciones.getChildAt(1).findViewById(R.id.pregunta_txt).performClick();

        runSender();
        waitFor("the vote on the server", () -> post("Mejor dia para el repaso?").optInt("ca_respon") == 3);
        View row = vista(lv, fila(lv, "Mejor dia para el repaso?"));
        opciones = (LinearLayout) row.findViewById(R.id.encuesta_lst);
        // Option 0 has 2 of 3 votes (66.7%), option 1 has 1 (33.3%) and option 2 has none. This
        // shows that activity value 1 counted for the first option.
        assertEquals("66.7%", texto(opciones.getChildAt(0), R.id.puntaje_txt));
        assertEquals("33.3%", texto(opciones.getChildAt(1), R.id.puntaje_txt));
        assertEquals("0.0%", texto(opciones.getChildAt(2), R.id.puntaje_txt));
        assertEquals("3 votos", texto(row, R.id.cantidad_encuesta_txt));
        assertEquals("Vigencia 8 días", texto(row, R.id.fecha_ven_encuesta_txt));
    }

    @Test
    public void anEmojiAConsultAndAShareAreRegisteredAndCounted() throws Exception {
        signedIn("pub5@ex.example", "Sol Reacciona");
        server.crearPublicacion(otroAutor("pub5b@ex.example"), 1, "Duda", "Alguien explica el ciclo de Krebs?", 2, false, null, 0);
        FeedActivity feed = openFeed();
        ListView lv = lista(feed);
        waitFor("the post", () -> fila(lv, "Alguien explica el ciclo de Krebs?") >= 0);
        View row = vista(lv, fila(lv, "Alguien explica el ciclo de Krebs?"));
        // The vote button opens an emoji PopupWindow. Picking emoji 4 closes the popup and queues
        // a score.
        row.findViewById(R.id.votacion_btn).performClick();
        PopupWindow emojis = shadowOf(app()).getLatestPopupWindow();
        emojis.getContentView().findViewById(R.id.emoji_4_lyt).performClick();
        assertFalse(emojis.isShowing());
        // The comment button shows the share bar, whose count starts at 0. Sharing opens a chooser
        // that wraps an ACTION_SEND intent.
        row.findViewById(R.id.comment_btn).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.share_view).getVisibility());
        assertEquals("0", texto(row, R.id.share_number_txt));
        row.findViewById(R.id.share_btn).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // After 500 ms of main-looper time, MessagingActivity starts with type 1.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Intent mensajes = nextStarted();
        assertEquals(MessagingActivity.class.getName(), mensajes.getComponent().getClassName());
        assertEquals(1, mensajes.getIntExtra("type", 0));

        runSender();
        // The server must count one consult, one share and one score before the row is checked for
        // the new counts.
        waitFor("the activities on the server", () -> {
            JSONObject p = post("Alguien explica el ciclo de Krebs?");
            return p.optInt("ca_consul") == 1 && p.optInt("ca_shares") == 1 && p.optInt("ca_puntua") == 1;
        });
        waitFor("the counts in the row", () -> {
            View r = vista(lv, fila(lv, "Alguien explica el ciclo de Krebs?"));
            return texto(r, R.id.coment_number_txt).equals("1") && texto(r, R.id.share_number_txt).equals("1");
        });
    }

    /**
     * Opens the row's overflow menu and calls its listener directly for every item with the given
     * title. If no title matches, nothing happens.
     */
    static void menuDePost(ListView lv, String conten, String opcion) {
        vista(lv, fila(lv, conten)).findViewById(R.id.menu_config_img).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem it = menu.getMenu().getItem(i);
            if (it.getTitle().equals(opcion))
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(it);
        }
    }

    @Test
    public void theAuthorEditsDeletesAndRestoresAPost() throws Exception {
        int yo = signedIn("pub6@ex.example", "Eva Edita");
        server.crearPublicacion(yo, 2, "Anatomia", "Apuntes con un error", 2, false, null, 0);
        FeedActivity feed = openFeed();
        ListView lv = lista(feed);
        waitFor("the post", () -> fila(lv, "Apuntes con un error") >= 0);
        menuDePost(lv, "Apuntes con un error", "Editar");
        idle();
        // The edit dialog opens with the post's title. A body of spaces is refused with a toast
        // and the dialog stays open.
        DialogFragment frg = (DialogFragment) feed.getSupportFragmentManager().findFragmentByTag("");
        assertEquals("Anatomia", ((EditText) frg.getDialog().findViewById(R.id.titulo_txt)).getText().toString());
        ((EditText) frg.getDialog().findViewById(R.id.body_txt)).setText("  ");
        ((android.support.v7.app.AlertDialog) frg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> "Ingresa tu publicación.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(frg.getDialog().isShowing());
        // With the server stopped, saving shows the connection error. The server is restarted in
        // finally, so the remaining steps can reach it even if the wait fails.
        server.stop();
        try {
            ((android.support.v7.app.AlertDialog) frg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the error", () -> "No se pudo conectar con el servicio".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.start();
        }
        ((EditText) frg.getDialog().findViewById(R.id.body_txt)).setText("Apuntes corregidos");
        ((android.support.v7.app.AlertDialog) frg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the edited post in the feed", () -> fila(lv, "Apuntes corregidos") >= 0);
        assertTrue(hay("Apuntes corregidos"));

        menuDePost(lv, "Apuntes corregidos", "Eliminar");
        waitFor("the post to leave the feed", () -> fila(lv, "Apuntes corregidos") < 0);
        // Deleting only clears il_activo; the post stays on the server, which is what lets
        // Deshacer bring it back.
        assertFalse(post("Apuntes corregidos").getBoolean("il_activo"));

        // A new post followed by a tap on the logo reloads the feed. The deleted post must stay
        // absent after the reload.
        server.crearPublicacion(yo, 2, "Anatomia", "Apuntes nuevos", 2, false, null, 0);
        feed.findViewById(R.id.logo_img).performClick();
        waitFor("the reload", () -> fila(lv, "Apuntes nuevos") >= 0);
        assertTrue(fila(lv, "Apuntes corregidos") < 0);

        // The first fragment on the profile lists the author's own posts, including the deleted
        // one, and that is where the Deshacer item appears.
        shadowOf(feed).clickMenuItem(R.id.profile);
        ProfileActivity perfil = ProfileJobsTest.profile(nextStarted());
        FeedFragment publicaciones = (FeedFragment) perfil.getSupportFragmentManager().getFragments().get(0);
        ListView propias = (ListView) publicaciones.getView().findViewById(R.id.public_lv);
        menuDePost(propias, "Apuntes corregidos", "Deshacer");
        waitFor("the post restored", () -> post("Apuntes corregidos").optBoolean("il_activo"));
    }

    @Test
    public void withoutServerTheUploadWaitsAndRetriesThenShowsInTheFeed() throws Exception {
        signedIn("pub7@ex.example", "Ines Espera");
        server.crearPublicacion(otroAutor("pub7b@ex.example"), 1, "Duda", "Antes del corte", 2, false, null, 0);
        FeedActivity feed = openFeed();
        ListView lv = lista(feed);
        waitFor("the feed", () -> fila(lv, "Antes del corte") >= 0);
        feed.findViewById(R.id.publicar_btn).performClick();
        PublishActivity pub = publicar(nextStarted());
        etiqueta(pub, 1);
        escribir(pub, R.id.body_txt, "Publicada sin conexion");
        // The server is down when the post is queued. The job must wait as the only pending entry,
        // in ESTADO_PENDIENTE_REINTENTO.
        server.stop();
        try {
            pub.findViewById(R.id.publish_btn).performClick();
            runSender();
            waitFor("the retry state", () -> {
                java.util.List<SyncService> l = PreferencesManager.getPendingService(app());
                return l != null && l.size() == 1 && l.get(0).getEstado() == SyncService.ESTADO_PENDIENTE_REINTENTO;
            });
            waitFor("the pending row", () -> fila(lv, "Publicada sin conexion") == 0);
            View row = vista(lv, 0);
            // The pending row shows the service area without a retry button while the service
            // keeps a foreground notification.
            assertEquals(View.VISIBLE, row.findViewById(R.id.servicio_lyt).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.servicio_reintentar_btn).getVisibility());
            assertTrue(shadowOf(sender).getLastForegroundNotification() != null);
        } finally {
            server.start();
        }
        // After the restart the queue retries by itself, with no further runSender call. When the
        // post arrives, the pending list is cleared to null.
        waitFor("the retried post on the server", () -> hay("Publicada sin conexion"));
        waitFor("the post merged into the feed", () -> fila(lv, "Publicada sin conexion") == 0
                && ((Publicacion) lv.getAdapter().getItem(0)).getCo_public() != null);
        assertNull(PreferencesManager.getPendingService(app()));
        waitFor("the notification to go", () -> shadowOf(sender).isForegroundStopped());
        // the queue stops with the id of its last start; the job thread ends when Android destroys it
        waitFor("the queue to stop", () -> shadowOf(sender).isStoppedBySelf());
        assertTrue(shadowOf(sender).getStopSelfId() > 0);
        // mServiceLooper is read by reflection to get the queue's worker thread. onDestroy is then
        // called by hand, and that thread must end.
        java.lang.reflect.Field f = sender.getClass().getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        Thread hilo = ((Looper) f.get(sender)).getThread();
        sender.onDestroy();
        waitFor("the job thread to end", () -> !hilo.isAlive());
    }

    @Test
    public void aFailedUploadCanBeDeletedOrRetried() throws Exception {
        signedIn("pub8@ex.example", "Lia Falla");
        server.crearPublicacion(otroAutor("pub8b@ex.example"), 1, "Duda", "Antes de la falla", 2, false, null, 0);
        File f = foto();
        byte[] datos = Files.readAllBytes(f.toPath());
        FeedActivity feed = openFeed();
        ListView lv = lista(feed);
        waitFor("the feed", () -> fila(lv, "Antes de la falla") >= 0);
        // Each pass shares the photo and then deletes the file once the preview shows. The upload
        // then fails, the newest history entry is ESTADO_FALLIDO and the row shows its retry
        // button.
        for (String texto : new String[]{"Foto que se borra", "Foto que se reintenta"}) {
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            PublishActivity pub = publicar(share);
            etiqueta(pub, 1);
            escribir(pub, R.id.body_txt, texto);
            waitFor("the preview", () -> pub.findViewById(R.id.body_image_img).getVisibility() == View.VISIBLE);
            f.delete();
            pub.findViewById(R.id.publish_btn).performClick();
            runSender();
            waitFor("the failed row", () -> fila(lv, texto) >= 0
                    && vista(lv, fila(lv, texto)).findViewById(R.id.servicio_reintentar_btn).getVisibility() == View.VISIBLE);
            assertEquals(SyncService.ESTADO_FALLIDO, PreferencesManager.getHistoricalService(app()).get(0).getEstado());
            idle();
            // The last row with this text must be the same row fila found, so the failed upload is
            // not listed twice.
            assertEquals(fila(lv, texto), ultimaFila(lv, texto));
        }
        // Removing the failed job through the queue takes its row out of the feed.
        vista(lv, fila(lv, "Foto que se borra")).findViewById(R.id.servicio_eliminar_btn).performClick();
        runSender();
        waitFor("the deleted row to go", () -> fila(lv, "Foto que se borra") < 0);

        // With the photo's bytes restored, the retry uploads it as the post's only file, while the
        // removed job never reaches the server.
        Files.write(f.toPath(), datos);
        vista(lv, fila(lv, "Foto que se reintenta")).findViewById(R.id.servicio_reintentar_btn).performClick();
        runSender();
        waitFor("the retried post on the server", () -> hay("Foto que se reintenta"));
        assertEquals(1, post("Foto que se reintenta").getJSONArray("js_archiv").length());
        assertFalse(hay("Foto que se borra"));
    }

    @Test
    public void theEditDialogsOutliveARotation() throws Exception {
        int yo = signedIn("pub14@ex.example", "Gil Gira");
        int pub = server.crearPublicacion(yo, 2, "Anatomia", "Antes de girar", 2, false, null, 0);
        server.crearComentario(yo, pub, "Comentario antes");
        bindSender();
        ActivityController<PublishingActivity> c = Robolectric.buildActivity(PublishingActivity.class,
                new Intent(app(), PublishingActivity.class).putExtra(PublishingActivity.PARAM_CO_PUBLIC, pub)).setup();
        // Row 0 is the post and row 1 is its comment, so the loop edits both.
        waitFor("the comment", () -> PostDetailJobsTest.lista(c.get()).getAdapter().getCount() == 2);
        for (int fila = 0; fila < 2; fila++) {
            PostDetailJobsTest.menu(PostDetailJobsTest.fila(PostDetailJobsTest.lista(c.get()), fila), "Editar");
            // recreate() imitates a rotation. The edit dialog must come back under the tag "" and
            // still save to the right item: the post's body, and the comment on this post.
            c.recreate();
            DialogFragment frg = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("");
            ((EditText) frg.getDialog().findViewById(R.id.body_txt)).setText("Girado " + fila);
            ((android.support.v7.app.AlertDialog) frg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the dialog to close", () -> c.get().getSupportFragmentManager().findFragmentByTag("") == null);
        }
        assertTrue(hay("Girado 0"));
        assertEquals(pub, PostDetailJobsTest.comentarioServidor("Girado 1").get("co_public").getAsInt());
    }

    /**
     * Taps publish and expects the given refusal toast with the screen still open.
     */
    static void publicarYVerToast(PublishActivity pub, String toast) {
        pub.findViewById(R.id.publish_btn).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(pub.isFinishing());
    }

    @Test
    public void publishRefusesNoTagAnEmptyBodyAnEmptyPollOptionAndAPollWithAnImage() throws Exception {
        signedIn("pub9@ex.example", "Ada Reglas");
        PublishActivity pub = publicar(new Intent(app(), PublishActivity.class));
        escribir(pub, R.id.body_txt, "Sin etiqueta");
        // The rules are checked in this order: tag first, then a blank body, then poll options
        // with no text.
        publicarYVerToast(pub, "Debes seleccionar una etiqueta");
        etiqueta(pub, 1);
        escribir(pub, R.id.body_txt, "   ");
        publicarYVerToast(pub, "Ingresa tu publicación");
        etiqueta(pub, 7);
        escribir(pub, R.id.body_txt, "Encuesta sin opciones");
        publicarYVerToast(pub, "Debes ingresar las preguntas");

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(foto()));
        PublishActivity conFoto = publicar(share);
        // Picking the poll tag while an image is attached shows a toast and keeps the poll layout
        // hidden, yet publishing is still refused for missing options.
        etiqueta(conFoto, 7);
        assertEquals("No puedes crear una encuesta con imagen", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, conFoto.findViewById(R.id.encuesta_lyt).getVisibility());
        escribir(conFoto, R.id.body_txt, "Encuesta con foto");
        publicarYVerToast(conFoto, "Debes ingresar las preguntas");
        Intent i;
        // Drains every started service; none may be the sender, so no refused post was queued.
        while ((i = shadowOf(app()).getNextStartedService()) != null)
            assertFalse(i.getComponent().getClassName().endsWith("SenderService"));
    }

    @Test
    public void aPollHasTwoToFourOptionsAndOnlyTheExtraOnesCanBeDeleted() throws Exception {
        signedIn("pub10@ex.example", "Bea Opciones");
        PublishActivity pub = publicar(new Intent(app(), PublishActivity.class));
        etiqueta(pub, 7);
        LinearLayout opciones = (LinearLayout) pub.findViewById(R.id.encuesta_lst);
        // A new poll lasts 7 days by default. Three taps on mas_encuesta_btn bring it to four
        // options.
        assertEquals("Finaliza en 7 días", ((TextView) pub.findViewById(R.id.validez_encuesta_btn)).getText().toString());
        for (int n = 0; n < 3; n++)
            pub.findViewById(R.id.mas_encuesta_btn).performClick();
        assertEquals(4, opciones.getChildCount());
        // The two default options cannot be deleted; only the added ones can.
        assertEquals(View.GONE, opciones.getChildAt(1).findViewById(R.id.delete_image_btn).getVisibility());
        assertEquals(View.VISIBLE, opciones.getChildAt(2).findViewById(R.id.delete_image_btn).getVisibility());
        ((EditText) opciones.getChildAt(3).findViewById(R.id.pregunta_txt)).setText("Cuarta");
        // Deleting the third row moves "Cuarta" up to index 2 with its text intact.
        opciones.getChildAt(2).findViewById(R.id.delete_image_btn).performClick();
        pub.findViewById(R.id.private_public_img).performClick();
        assertEquals(3, opciones.getChildCount());
        assertEquals("Cuarta", ((EditText) opciones.getChildAt(2).findViewById(R.id.pregunta_txt)).getText().toString());
    }

    @Test
    public void sharedTextFillsTheBodyUnlessItIsLongerThanAPost() throws Exception {
        signedIn("pub11@ex.example", "Cloe Comparte");
        Intent corto = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Miren https://youtu.be/dQw4w9WgXcQ");
        PublishActivity pub = publicar(corto);
        etiqueta(pub, 1);
        assertEquals("Miren https://youtu.be/dQw4w9WgXcQ", ((EditText) pub.findViewById(R.id.body_txt)).getText().toString());
        // 141 characters is one more than the 140 a post can hold. Such text is refused with a
        // toast and the body stays empty.
        char[] c = new char[141];
        Arrays.fill(c, 'a');
        Intent largo = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, new String(c));
        PublishActivity otra = publicar(largo);
        assertEquals("La url sobrepasa el tamaño máximo de una publicación", ShadowToast.getTextOfLatestToast());
        etiqueta(otra, 1);
        assertEquals("", ((EditText) otra.findViewById(R.id.body_txt)).getText().toString());
    }

    @Test
    public void pollResultsShowPercentagesWinnersAndDaysLeft() throws Exception {
        int yo = signedIn("pub12@ex.example", "Dora Resultados");
        int abierta = server.crearPublicacion(yo, 7, null, "Encuesta de veinte dias", 2, false, Arrays.asList("A", "B", "C"), 20 * 86400000L);
        // The five votes go 2 for A, 2 for B and 1 for C out of 5, which is 40%, 40% and 20%. A
        // and B are tied, so both get the winner background.
        int[] votos = {1, 1, 2, 2, 3};
        for (int n = 0; n < votos.length; n++)
            server.registrarActividad(otroAutor("pub12" + n + "@ex.example"), abierta, 7, null, votos[n]);
        // This poll's expiry is two days in the past, so its row shows the end date in dd/MM/yyyy
        // instead of the days left.
        server.crearPublicacion(yo, 7, null, "Encuesta vencida", 2, false, Arrays.asList("A", "B"), -2 * 86400000L);
        FeedActivity feed = openFeed();
        ListView lv = lista(feed);
        waitFor("the polls", () -> fila(lv, "Encuesta vencida") >= 0 && fila(lv, "Encuesta de veinte dias") >= 0);

        View row = vista(lv, fila(lv, "Encuesta de veinte dias"));
        LinearLayout opciones = (LinearLayout) row.findViewById(R.id.encuesta_lst);
        assertEquals("40.0%", texto(opciones.getChildAt(0), R.id.puntaje_txt));
        assertEquals("20.0%", texto(opciones.getChildAt(2), R.id.puntaje_txt));
        int ganador = R.drawable.background_encuesta_item_resultado_ganador;
        assertEquals(ganador, shadowOf(opciones.getChildAt(0).findViewById(R.id.resultado_viw).getBackground()).getCreatedFromResId());
        assertEquals(ganador, shadowOf(opciones.getChildAt(1).findViewById(R.id.resultado_viw).getBackground()).getCreatedFromResId());
        assertTrue(ganador != shadowOf(opciones.getChildAt(2).findViewById(R.id.resultado_viw).getBackground()).getCreatedFromResId());
        assertEquals("5 votos", texto(row, R.id.cantidad_encuesta_txt));
        assertEquals("Vigencia 21 días", texto(row, R.id.fecha_ven_encuesta_txt));

        Publicacion vencida = (Publicacion) lv.getAdapter().getItem(fila(lv, "Encuesta vencida"));
        String fin = new java.text.SimpleDateFormat("dd/MM/yyyy").format(vencida.getFe_expira());
        assertEquals("Finalizó el " + fin, texto(vista(lv, fila(lv, "Encuesta vencida")), R.id.fecha_ven_encuesta_txt));
    }
}

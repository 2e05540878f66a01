/*
 * Checks the post detail screen, `PublishingActivity`, against the test server. It opens from a
 * feed row or a push, shows the post as row 0 with its comments below, sends comments through a
 * queue that `runSender` runs, attaches a gallery photo, edits and deletes through a row's popup
 * menu, and opens comment images in a zoomable viewer. Image downloads are checked for reuse of
 * memory and file caches. `open`, `lista`, `fila` and `textos` read the screen, and
 * `comentarioServidor` reads the server's stored state. `pasar` advances the main looper so that
 * delayed UI work runs. `bindSender` runs before every test and `runSender` later runs the send
 * queue.
 */
package org.ixdelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.ixdelor.gcm.GcmIntentService;
import org.ixdelor.manager.BitMapManager;
import org.ixdelor.model.Comentario;
import org.ixdelor.model.Publicacion;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PostDetailJobsTest extends ServerTestBase {

    @Before
    public void bind() {
        bindSender();
    }

    static PublishingActivity open(int coPublic) {
        // Opens a post directly by id through `PARAM_CO_PUBLIC`, the same extra that feed rows and
        // pushes use.
        Intent i = new Intent(app(), PublishingActivity.class).putExtra(PublishingActivity.PARAM_CO_PUBLIC, coPublic);
        return Robolectric.buildActivity(PublishingActivity.class, i).setup().get();
    }

    static ListView lista(PublishingActivity act) {
        return (ListView) act.findViewById(R.id.comentario_lv);
    }

    static View fila(ListView lv, int pos) {
        // Builds a fresh view with no `convertView`, so recycled state from another position
        // cannot leak in.
        return lv.getAdapter().getView(pos, null, lv);
    }

    /** Comment texts in the list, in order. */
    static String textos(ListView lv) {
        // Row 0 is the post itself (a `Publicacion`), so only `Comentario` items are collected,
        // each followed by `|`. One comment "A" gives "A|", and a post with no comments gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) instanceof Comentario)
                sb.append(((Comentario) lv.getAdapter().getItem(i)).getDs_coment()).append('|');
        return sb.toString();
    }

    static JsonObject comentarioServidor(String texto) {
        // Parses the full `server.estado()` on every call and returns the first comment whose
        // `ds_coment` matches exactly, or null when none does.
        for (JsonElement e : new JsonParser().parse(server.estado()).getAsJsonObject().getAsJsonArray("comentarios"))
            if (e.getAsJsonObject().get("ds_coment").getAsString().equals(texto))
                return e.getAsJsonObject();
        return null;
    }

    @Test
    public void aFeedRowOpensThePostWithItsComments() throws Exception {
        signedIn("detalle1@test.example", "Luis Detalle");
        int otro = server.crearUsuario("detalle1b@test.example", "clave123", "Otra Persona", 1, 1, 1);
        int pub = server.crearPublicacion(otro, 1, "Pregunta", "Contenido del post", 2, false, null, 0);
        server.crearComentario(otro, pub, "Primer comentario");
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, new Intent(app(), FeedActivity.class)).setup().get();
        ListView lv = (ListView) feed.findViewById(R.id.feed_lv);
        waitFor("the feed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        // The feed may hold other posts, so this scans for the row of `pub` before tapping it.
        int pos = 0;
        while (((Publicacion) lv.getAdapter().getItem(pos)).getCo_public() != pub)
            pos++;
        fila(lv, pos).findViewById(R.id.post_lyt).performClick();
        Intent open = nextStarted();
        assertEquals(PublishingActivity.class.getName(), open.getComponent().getClassName());

        PublishingActivity act = Robolectric.buildActivity(PublishingActivity.class, open).setup().get();
        ListView cl = lista(act);
        // Two rows means the post row plus its one comment.
        waitFor("the comments", () -> cl.getAdapter().getCount() == 2);
        assertTrue(((TextView) fila(cl, 0).findViewById(R.id.body_txt)).getText().toString().startsWith("Contenido del post"));
        assertEquals("Otra Persona", ((TextView) fila(cl, 1).findViewById(R.id.name_txt)).getText().toString());
        assertEquals("Primer comentario|", textos(cl));
    }

    static void pasar(long ms) {
        // Advances the main looper's clock by `ms`, running any work posted with a delay up to
        // that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean conImagen(ImageView v) {
        return imagen(v) != null;
    }

    /** The bitmap an ImageView (or a RoundedImageView) shows, or null. */
    static Bitmap imagen(ImageView v) {
        // Rounded image views wrap the bitmap in a `RoundedDrawable`, and plain ones use a
        // `BitmapDrawable`. Any other drawable, or none, counts as no image.
        if (v.getDrawable() instanceof RoundedDrawable)
            return ((RoundedDrawable) v.getDrawable()).getSourceBitmap();
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    @Test
    public void aPushForAPostOpensItByIdAndBackGoesToTheFeed() throws Exception {
        int yo = signedIn("detalle2@test.example", "Luis Detalle");
        int pub = server.crearPublicacion(yo, 1, "Mi pregunta", "Texto del post", 2, false, null, 0);
        server.crearComentario(yo, pub, "Un comentario");
        // The service is started directly with only the `json` extra, skipping the broadcast that
        // the messaging tests go through.
        Intent push = new Intent().putExtra("json", "{\"tipo\":4,\"msg\":\"Comentaron tu post\",\"pub\":" + pub + "}");
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(nm).getNotification(1) != null);
        // The notification holds an intent stack, and its last intent is the activity shown on
        // top.
        Intent[] abre = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntents();

        PublishingActivity act = Robolectric.buildActivity(PublishingActivity.class, abre[abre.length - 1]).setup().get();
        ListView cl = lista(act);
        waitFor("the post and its comments", () -> cl.getAdapter().getCount() == 2);
        assertEquals(pub, ((Publicacion) cl.getAdapter().getItem(0)).getCo_public().intValue());
        assertEquals("Un comentario|", textos(cl));

        act.onBackPressed();
        assertEquals(FeedActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Back both starts the feed and finishes the post screen.
        assertTrue(act.isFinishing());
    }

    @Test
    public void sendingACommentRunsTheQueueAndShowsItWithTheCountRaised() throws Exception {
        int yo = signedIn("detalle3@test.example", "Luis Detalle");
        int otro = server.crearUsuario("detalle3b@test.example", "clave123", "Otra Persona", 1, 1, 1);
        int pub = server.crearPublicacion(otro, 1, "Pregunta", "Contenido", 2, false, null, 0);
        PublishingActivity act = open(pub);
        ListView cl = lista(act);
        waitFor("the post", () -> cl.getAdapter().getCount() == 1);

        ((EditText) act.findViewById(R.id.comentario_txt)).setText("Buen aporte");
        act.findViewById(R.id.send_btn).performClick();
        // The field clears and the comment count rises to 1 at once, before the queue is run.
        assertEquals("", ((EditText) act.findViewById(R.id.comentario_txt)).getText().toString());
        assertEquals("1", ((TextView) fila(cl, 0).findViewById(R.id.comentario_number_txt)).getText().toString());
        runSender();
        // Requiring an `id_coment` on the second row means it carries the server's id, not only
        // the local text.
        waitFor("the sent comment", () -> cl.getAdapter().getCount() == 2
                && ((Comentario) cl.getAdapter().getItem(1)).getId_coment() != null);
        assertEquals("Buen aporte|", textos(cl));
        JsonObject c = comentarioServidor("Buen aporte");
        assertEquals(yo, c.get("co_usuari").getAsInt());
        assertEquals(pub, c.get("co_public").getAsInt());
    }

    @Test
    public void aCommentWithAGalleryPhotoUploadsItFirst() throws Exception {
        signedIn("detalle4@test.example", "Luis Detalle");
        int otro = server.crearUsuario("detalle4b@test.example", "clave123", "Otra Persona", 1, 1, 1);
        int pub = server.crearPublicacion(otro, 1, "Pregunta", "Contenido", 2, false, null, 0);
        // A 400×300 JPEG written to the cache directory stands as the gallery image that the pick
        // returns.
        File foto = new File(app().getCacheDir(), "galeria.jpg");
        try (FileOutputStream out = new FileOutputStream(foto)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PublishingActivity act = open(pub);
        ListView cl = lista(act);
        waitFor("the post", () -> cl.getAdapter().getCount() == 1);

        act.findViewById(R.id.camara_btn).performClick();
        // Item 1 of the camera button's dialog is the gallery choice, which starts an
        // `ACTION_PICK` for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        // Lets the delayed work that loads the picked photo into the preview run.
        pasar(400);
        // The post row holds a comentario_img too; the picked photo's is beside delete_image_btn.
        ImageView adjunta = (ImageView) ((View) act.findViewById(R.id.delete_image_btn).getParent()).findViewById(R.id.comentario_img);
        assertTrue(conImagen(adjunta));

        ((EditText) act.findViewById(R.id.comentario_txt)).setText("Con foto");
        act.findViewById(R.id.send_btn).performClick();
        // Sending hides the photo preview straight away.
        assertEquals(View.GONE, adjunta.getVisibility());
        runSender();
        waitFor("the sent comment", () -> cl.getAdapter().getCount() == 2
                && ((Comentario) cl.getAdapter().getItem(1)).getId_coment() != null);
        // The stored comment's first `js_archiv` id names a file the server now holds, so the
        // photo was uploaded as part of sending.
        int archiv = comentarioServidor("Con foto").getAsJsonArray("js_archiv").get(0).getAsInt();
        assertNotNull(server.getArchivo(archiv));
        assertEquals(View.VISIBLE, fila(cl, 1).findViewById(R.id.comentario_img).getVisibility());
    }

    @Test
    public void ownCommentIsEditedAndThenDeleted() throws Exception {
        int yo = signedIn("detalle5@test.example", "Luis Detalle");
        int otro = server.crearUsuario("detalle5b@test.example", "clave123", "Otra Persona", 1, 1, 1);
        int pub = server.crearPublicacion(otro, 1, "Pregunta", "Contenido", 2, false, null, 0);
        server.crearComentario(yo, pub, "Texto original");
        PublishingActivity act = open(pub);
        ListView cl = lista(act);
        waitFor("the comment", () -> cl.getAdapter().getCount() == 2);

        menu(fila(cl, 1), "Editar");
        // The edit dialog fragment is added under an empty tag, so it is looked up with `""`.
        EditarComentarioFragment frg = (EditarComentarioFragment) act.getSupportFragmentManager().findFragmentByTag("");
        AlertDialog d = (AlertDialog) frg.getDialog();
        ((EditText) d.findViewById(R.id.body_txt)).setText(" ");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> "Escribe tu comentario.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.body_txt)).setText("Texto corregido");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the edit", () -> "Texto corregido|".equals(textos(cl)));
        assertEquals("Texto corregido", comentarioServidor("Texto corregido").get("ds_coment").getAsString());

        menu(fila(cl, 1), "Eliminar");
        waitFor("the delete", () -> cl.getAdapter().getCount() == 1);
        // Deleting the only comment also drops the post's count back to 0.
        assertEquals("0", ((TextView) fila(cl, 0).findViewById(R.id.comentario_number_txt)).getText().toString());
        // A message with `what` 6 carrying an empty JSON array, sent through the activity's
        // messenger, leaves the remaining post row in place.
        act.serviceMessenger.send(Message.obtain(null, 6, "[]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cl.getAdapter().getCount());
        // The server still finds the deleted comment but marks it with `il_activo` false.
        assertEquals(false, comentarioServidor("Texto corregido").get("il_activo").getAsBoolean());
    }

    /** Taps a row's menu and picks an item of the popup. */
    static void menu(View fila, String opcion) {
        // Taps the row's menu icon and calls the listener for every item whose title matches; with
        // no match nothing is picked. Idling afterwards runs the work the choice posted.
        fila.findViewById(R.id.menu_config_img).performClick();
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < pm.getMenu().size(); i++)
            if (pm.getMenu().getItem(i).getTitle().equals(opcion))
                shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().getItem(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCommentImageOpensTheViewerWithZoomAndTapTogglesTheBars() throws Exception {
        signedIn("detalle6@test.example", "Luis Detalle");
        int otro = server.crearUsuario("detalle6b@test.example", "clave123", "Otra Persona", 1, 1, 1);
        int pub = server.crearPublicacion(otro, 1, "Pregunta", "Contenido", 2, false, null, 0);
        server.crearComentarioConImagen(otro, pub, "Mira esta foto");
        PublishingActivity act = open(pub);
        ListView cl = lista(act);
        waitFor("the comment", () -> cl.getAdapter().getCount() == 2);
        ImageView mini = (ImageView) fila(cl, 1).findViewById(R.id.comentario_img);
        // Waits for a bitmap 320 pixels wide, the same width the viewer later shows.
        waitFor("the thumbnail", () -> imagen(mini) != null && imagen(mini).getWidth() == 320);
        mini.performClick();
        Intent abre = nextStarted();
        assertEquals(ImageViewerActivity.class.getName(), abre.getComponent().getClassName());

        ImageViewerActivity iv = Robolectric.buildActivity(ImageViewerActivity.class, abre).setup().get();
        ImageView img = (ImageView) iv.findViewById(R.id.imagen_img);
        waitFor("the image", () -> conImagen(img));
        assertEquals(320, imagen(img).getWidth());
        assertEquals("Comentario", ((TextView) iv.findViewById(R.id.toolbar_title)).getText().toString());
        // Lets delayed setup run before the image's touch listener is read as the
        // `PhotoViewAttacher`.
        pasar(250);
        PhotoViewAttacher zoom = (PhotoViewAttacher) shadowOf(img).getOnTouchListener();
        // A scale factor of 2 around point (10, 10) takes the image from scale 1 to 2.
        zoom.onScale(2f, 10, 10);
        assertEquals(2f, zoom.getScale(), 0.01f);

        // The first tap hides both the description and the toolbar, leaving them `INVISIBLE` after
        // 400 ms. The second tap brings the toolbar back.
        zoom.getOnViewTapListener().onViewTap(img, 10, 10);
        pasar(400);
        assertEquals(View.INVISIBLE, iv.findViewById(R.id.descripcion_lyt).getVisibility());
        assertEquals(View.INVISIBLE, iv.findViewById(R.id.toolbar).getVisibility());
        zoom.getOnViewTapListener().onViewTap(img, 10, 10);
        pasar(400);
        assertEquals(View.VISIBLE, iv.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void commentImagesAreDownloadedOncePerIdAndKeptInMemoryAndFiles() throws Exception {
        signedIn("detalle7@test.example", "Luis Detalle");
        int otro = server.crearUsuario("detalle7b@test.example", "clave123", "Otra Persona", 1, 1, 1);
        int pub = server.crearPublicacion(otro, 1, "Pregunta", "Contenido", 2, false, null, 0);
        server.crearComentarioConImagen(otro, pub, "Foto");
        int archiv = comentarioServidor("Foto").getAsJsonArray("js_archiv").get(0).getAsInt();
        List<String> pedidos = new ArrayList<>();
        // Every finished request's URL is recorded, so repeated downloads of the same file would
        // show up here.
        app().getRequestQueue().addRequestFinishedListener(r -> pedidos.add(r.getUrl()));
        PublishingActivity act = open(pub);
        ListView cl = lista(act);
        waitFor("the comment", () -> cl.getAdapter().getCount() == 2);
        // The list's own row and a second binding of it ask for the same file.
        ImageView mini = (ImageView) fila(cl, 1).findViewById(R.id.comentario_img);
        waitFor("the image", () -> imagen(mini) != null && imagen(mini).getWidth() == 320);
        // Two views asked for the file, yet only one request ended in `archiv/` plus this id.
        assertEquals(1, pedidos.stream().filter(u -> u.endsWith("archiv/" + archiv)).count());
        // The view shows the very `Bitmap` instance held in the app's memory cache.
        assertSame(imagen(mini), app().getBm_manager().getBitMapByArchivId(archiv));
        // The file is written in the background after the memory cache is filled.
        waitFor("the file cache", () -> new BitMapManager().getBitMapByArchivId(archiv) != null);
        // A new `BitMapManager`, separate from the app's, still returns the full 320-wide image.
        assertEquals(320, new BitMapManager().getBitMapByArchivId(archiv).getWidth());
    }
}

/*
 * Robolectric tests that drive the post detail screen against the test server from ServerTestBase
 * and check its rules: paging older comments, applying a job snapshot sent to the activity, input
 * checks and the session check before sending, a refused comment and its retry, and image
 * placeholders and late downloads in BitMapManager. Most tests sign in, seed a post and comments
 * on the server, open PublishingActivity through PostDetailJobsTest.open and wait on the comment
 * ListView adapter. Row 0 of that list is the post. Comments follow it, with a "more comments"
 * marker in between while older ones remain. bindSender runs before every test, and tests that
 * submit a comment then call runSender.
 */
package org.ixdelor;

import static org.ixdelor.PostDetailJobsTest.comentarioServidor;
import static org.ixdelor.PostDetailJobsTest.fila;
import static org.ixdelor.PostDetailJobsTest.imagen;
import static org.ixdelor.PostDetailJobsTest.lista;
import static org.ixdelor.PostDetailJobsTest.menu;
import static org.ixdelor.PostDetailJobsTest.open;
import static org.ixdelor.PostDetailJobsTest.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.ixdelor.manager.BitMapManager;
import org.ixdelor.model.Comentario;
import org.ixdelor.model.Publicacion;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

public class PostDetailRulesTest extends ServerTestBase {

    @Before
    public void bind() {
        // Runs before each test, ahead of any runSender call the test makes.
        bindSender();
    }

    /**
     * Seeds a second user and a post written by that user, and returns the post id, so the
     * signed-in user is never the post's author.
     */
    int publicacionDeOtro(String correo) {
        int otro = server.crearUsuario(correo, "clave123", "Otra Persona", 1, 1, 1);
        return server.crearPublicacion(otro, 1, "Pregunta", "Contenido", 2, false, null, 0);
    }

    @Test
    public void moreCommentsPagesOlderOnesByTheOldestShownDate() throws Exception {
        signedIn("reglas1@test.example", "Luis Reglas");
        int otro = server.crearUsuario("reglas1b@test.example", "clave123", "Otra Persona", 1, 1, 1);
        int pub = server.crearPublicacion(otro, 1, "Pregunta", "Contenido", 2, false, null, 0);
        StringBuilder todos = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            server.crearComentario(otro, pub, "c" + i);
            todos.append("c").append(i).append('|');
        }
        PublishingActivity act = open(pub);
        ListView cl = lista(act);
        // The first page has 12 rows: the post, the "more comments" marker, and the 10 newest
        // comments c3..c12. That is 1 + 1 + 10 = 12.
        waitFor("the first page", () -> cl.getAdapter().getCount() == 12);
        assertTrue(cl.getAdapter().getItem(1) instanceof org.ixdelor.adapter.MixedAdapter.MasComentarios);
        assertEquals("c3|c4|c5|c6|c7|c8|c9|c10|c11|c12|", textos(cl));

        // Clicking the marker row loads the older page. Afterwards the list holds the post plus
        // all 12 comments, which makes 13 rows. Row 1 is now a Comentario, so the marker is gone
        // because nothing older remains.
        fila(cl, 1).findViewById(R.id.mas_comentario_lyt).performClick();
        waitFor("the older page", () -> textos(cl).equals(todos.toString()));
        assertEquals(13, cl.getAdapter().getCount());
        assertTrue(cl.getAdapter().getItem(1) instanceof Comentario);
    }

    @Test
    public void aQueueSnapshotAppliesEveryFinishedJobOfThePost() throws Exception {
        signedIn("reglas2@test.example", "Luis Reglas");
        int pub = publicacionDeOtro("reglas2b@test.example");
        PublishingActivity act = open(pub);
        ListView cl = lista(act);
        waitFor("the post", () -> cl.getAdapter().getCount() == 1);
        // A finished activity job of this post first, then a finished comment job.
        String actividad = "{\"tipo_serv\":300,\"estado\":2,\"id\":1,\"startAgain\":0,\"fecha_inicio\":1,\"coPublic\":" + pub
                + ",\"coActivi\":1,\"response\":\"{\\\"ca_consul\\\":7,\\\"il_consul\\\":true,\\\"il_shares\\\":false,"
                + "\\\"ca_shares\\\":0,\\\"il_btncon\\\":true,\\\"va_puntaj\\\":0,\\\"ca_respon\\\":0}\"}";
        String comentario = "{\"tipo_serv\":200,\"estado\":2,\"id\":2,\"startAgain\":0,\"fecha_inicio\":2,\"coPublic\":" + pub
                + ",\"dsComent\":\"Llego\",\"response\":\"{\\\"js_coment\\\":{\\\"id_coment\\\":99,\\\"co_usuari\\\":1,"
                + "\\\"ds_coment\\\":\\\"Llego\\\",\\\"fe_regist\\\":5}}\"}";
        // Hands the activity a message with what = 5, as its service would send it. The payload is
        // a JSON array holding both jobs of this post, and both must be applied from this one
        // snapshot.
        act.serviceMessenger.send(Message.obtain(null, 5, "[" + actividad + "," + comentario + "]"));
        // Two rows means the comment job added the "Llego" comment under the post. The assertion
        // on row 0 then shows the activity job's response replaced the post's ca_consul with 7.
        waitFor("the snapshot", () -> cl.getAdapter().getCount() == 2);
        assertEquals("Llego|", textos(cl));
        assertEquals(7, ((Publicacion) cl.getAdapter().getItem(0)).getCa_consul().intValue());
    }

    @Test
    public void emptyOrLongTextsAndMissingSessionAreHandledBeforeSending() throws Exception {
        int yo = signedIn("reglas3@test.example", "Luis Reglas");
        int pub = publicacionDeOtro("reglas3b@test.example");
        int id = server.crearComentario(yo, pub, "Mio");
        PublishingActivity act = open(pub);
        ListView cl = lista(act);
        waitFor("the comment", () -> cl.getAdapter().getCount() == 2);
        // Comment rows hold a comentario_txt too; the input is the one beside send_btn.
        EditText txt = (EditText) ((View) act.findViewById(R.id.send_btn).getParent()).findViewById(R.id.comentario_txt);

        // Clears recorded service starts, so the null check below proves that sending
        // whitespace-only text started no service.
        shadowOf(app()).clearStartedServices();
        txt.setText("   ");
        act.findViewById(R.id.send_btn).performClick();
        assertNull(shadowOf(app()).getNextStartedService());
        // Sets 150 'a' characters. The field keeps only 140, so the length cap is enforced by the
        // input itself.
        txt.setText(new String(new char[150]).replace('\0', 'a'));
        assertEquals(140, txt.getText().length());

        // Opens the edit dialog from the comment row's menu and submits an empty body. This must
        // be refused with a toast, and the server copy still reads "Mio".
        menu(fila(cl, 1), "Editar");
        AlertDialog d = (AlertDialog) ((EditarComentarioFragment) act.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        ((EditText) d.findViewById(R.id.body_txt)).setText("");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Falta ingresar el comentario", ShadowToast.getTextOfLatestToast());
        assertEquals("Mio", comentarioServidor("Mio").get("ds_coment").getAsString());

        // With the session gone, merely focusing the comment input sends the user to StartActivity
        // with param_pantini 10 and finishes this activity.
        app().logout();
        txt.requestFocus();
        Intent start = nextStarted();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(10, start.getIntExtra("param_pantini", 0));
        assertTrue(act.isFinishing());
    }

    @Test
    public void aRefusedCommentShowsAsFailedAndRetrySendsItAgain() throws Exception {
        signedIn("reglas4@test.example", "Luis Reglas");
        int pub = publicacionDeOtro("reglas4b@test.example");
        PublishingActivity act = open(pub);
        ListView cl = lista(act);
        waitFor("the post", () -> cl.getAdapter().getCount() == 1);
        // Turns the post's visibility off as its author, so the server refuses the comment sent
        // next.
        visibilidad("reglas4b@test.example", pub, false);

        ((EditText) act.findViewById(R.id.comentario_txt)).setText("Rechazado");
        act.findViewById(R.id.send_btn).performClick();
        runSender();
        // Waits until the new row's estadoEnvio is 3. The assertions below show that state renders
        // "Hubo un error" and a visible retry button.
        waitFor("the failed comment", () -> cl.getAdapter().getCount() > 1
                && Integer.valueOf(3).equals(((Comentario) cl.getAdapter().getItem(1)).getEstadoEnvio()));
        // Drains the main looper so the row is fully rebound before fila reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rechazado|", textos(cl));
        View fallido = fila(cl, 1);
        assertEquals("Hubo un error", ((TextView) fallido.findViewById(R.id.servicio_descripcion_txt)).getText().toString());
        assertEquals(View.VISIBLE, fallido.findViewById(R.id.servicio_reintentar_btn).getVisibility());

        // Makes the post visible again, then retries from the failed row. The comment counts as
        // sent once the row has a server id_coment and the server stores the text.
        visibilidad("reglas4b@test.example", pub, true);
        fallido.findViewById(R.id.servicio_reintentar_btn).performClick();
        runSender();
        waitFor("the sent comment", () -> "Rechazado|".equals(textos(cl))
                && ((Comentario) cl.getAdapter().getItem(1)).getId_coment() != null);
        assertNotNull(comentarioServidor("Rechazado"));
    }

    /** post/visibility as the post's author would call it. */
    static void visibilidad(String correoAutor, int pub, boolean activo) throws Exception {
        // Posts a form-encoded co_public and il_activo to post/visibility, with the author's token
        // from server.token in the crd header. The assertion requires HTTP 200.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "post/visibility").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("crd", server.token(correoAutor, "clave123"));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(("co_public=" + pub + "&il_activo=" + activo).getBytes());
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void placeholdersShowWhileNoImageIsThere() throws Exception {
        signedIn("reglas6@test.example", "Luis Reglas");
        BitMapManager bm = app().getBm_manager();
        // Binds archive id 0 twice, once with a placeholder resource and once with null. Each view
        // must get a drawable: the given placeholder, or the transparent color when the
        // placeholder is null.
        ImageView conPlaceholder = new ImageView(app());
        ImageView sinPlaceholder = new ImageView(app());
        bm.setArchivBitmap(conPlaceholder, 0, R.drawable.placeholder);
        bm.setArchivBitmap(sinPlaceholder, 0, null);
        waitFor("the placeholders", () -> conPlaceholder.getDrawable() != null && sinPlaceholder.getDrawable() != null);
        assertEquals(R.drawable.placeholder, shadowOf(conPlaceholder.getDrawable()).getCreatedFromResId());
        assertEquals(android.R.color.transparent, shadowOf(sinPlaceholder.getDrawable()).getCreatedFromResId());

        // The author of an anonymous post comments on it: the avatar is the anonymous placeholder.
        int autor = server.crearUsuario("reglas6b@test.example", "clave123", "Autor Anonimo", 1, 1, 1);
        int pub = server.crearPublicacion(autor, 1, "Pregunta", "Anonima", 2, true, null, 0);
        server.crearComentario(autor, pub, "Respondo");
        PublishingActivity act = open(pub);
        ListView cl = lista(act);
        waitFor("the comment", () -> cl.getAdapter().getCount() == 2);
        // The commenter is the author of an anonymous post, so the avatar bitmap must equal the
        // decoded ic_placeholder_anonymous resource.
        Bitmap anonimo = imagen((ImageView) fila(cl, 1).findViewById(R.id.user_img));
        assertTrue(anonimo.sameAs(BitmapFactory.decodeResource(app().getResources(), R.drawable.ic_placeholder_anonymous)));
    }

    @Test
    public void aViewBoundAgainToAnImageInMemoryKeepsItWhenTheOldDownloadEnds() throws Exception {
        BitMapManager bm = app().getBm_manager();
        // Caches a 4x4 bitmap under id 999999, so binding that id needs no download.
        Bitmap enMemoria = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bm.addBitMapByArchivId(999999, enMemoria);
        ImageView v = new ImageView(app()), testigo = new ImageView(app());
        // v and testigo are both bound to id 1, which starts a download. v is then rebound to the
        // cached id. testigo acts as a witness: once it shows id 1's image, the old download has
        // finished, and v must still hold the cached bitmap rather than that late result.
        bm.setArchivBitmap(v, 1, null);
        bm.setArchivBitmap(testigo, 1, null);
        bm.setArchivBitmap(v, 999999, null);
        waitFor("the old id's image", () -> imagen(testigo) != null);
        assertSame(enMemoria, imagen(v));
    }
}

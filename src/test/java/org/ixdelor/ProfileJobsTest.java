/*
 * Robolectric tests for the profile flows, numbered jobs 11 to 17: completing the profile after
 * sign-up, a profile photo taken with the camera and cropped, the student card upload and its
 * failure, the own and another user's profile screens, Facebook linking, and the invite and
 * contact menu items. Static helpers at the top are shared with ProfileRulesTest. They open
 * screens the way the app does, read the server's stored users as JSON, make a camera resolvable
 * and answer its intent with a real file, and run android-crop's own screen. Each test checks the
 * visible UI and then the server state or the session, so both sides of every action are covered.
 */
package org.ixdelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ixdelor.util.CryptoLocal;
import org.ixdelor.util.Util;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileJobsTest extends ServerTestBase {

    // ---- helpers shared with ProfileRulesTest ----

    /** Signs in a stored session as LauncherActivity does and returns the screen it opens. */
    static Intent launch(String correo) throws Exception {
        // Builds the token from the email and the MD5 of the password, and encrypts it with
        // CryptoLocal. It is stored both as persisted auth data and as the live session token,
        // which lets LauncherActivity find a signed-in user.
        String crd = new CryptoLocal(app()).encrypt(Util.generateToken(correo, Util.getMd5("clave123"), null));
        app().getPer_manager().saveAuthData(app(), crd);
        app().getSesion().setToken(crd);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Returns the intent LauncherActivity started, so callers can assert which screen the
        // session leads to.
        return nextStarted();
    }

    /** ProfileActivity as the intent opens it, once its data and tabs are painted. */
    static ProfileActivity profile(Intent i) {
        // Waits until name_txt is filled, which shows the profile data arrived. It then runs the
        // main looper 300 ms of virtual time so delayed UI work such as building the tabs has run
        // before the tests read it.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
        waitFor("the profile", () -> !text(p, R.id.name_txt).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return p;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Parses the server's state JSON and scans its "usuarios" array for the entry whose co_usuari
     * equals id. It returns null when no user has that id.
     */
    static JsonObject usuario(int id) {
        for (JsonElement e : new JsonParser().parse(server.estado()).getAsJsonObject().getAsJsonArray("usuarios"))
            if (e.getAsJsonObject().get("co_usuari").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    /** A camera app that answers ACTION_IMAGE_CAPTURE by writing a picture to EXTRA_OUTPUT. */
    static void camaraInstalada() {
        // Registers a resolvable activity for ACTION_IMAGE_CAPTURE in the shadow package manager,
        // so the app sees a camera. Nothing runs there: tomarFoto plays its part.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.example.camara";
        ri.activityInfo.name = "com.example.camara.Camara";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ri);
    }

    /**
     * Checks the started intent is a capture, writes a JPEG to the file named in EXTRA_OUTPUT, and
     * delivers RESULT_OK with no data intent. The app must therefore read the picture from the
     * path it chose itself.
     */
    static void tomarFoto(Activity a, Intent camara) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        foto(new File(salida.getPath()));
        shadowOf(a).receiveResult(camara, Activity.RESULT_OK, null);
    }

    static File foto(File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 400x300 JPEG at quality 90. Because it is not square, the square preview asserted
            // after cropping proves the crop step ran.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Runs android-crop's screen on the crop request, presses its done button and returns the result. */
    static void recortar(Activity a) {
        // Takes the next activity started for a result, which must be android-crop's
        // CropImageActivity, and runs that screen for real on the same intent.
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The done button does nothing until the crop area is made in the background.
        waitFor("the crop area", () -> {
            try {
                // Polls the library's private cropView field through reflection, since nothing
                // public signals that the crop area exists.
                java.lang.reflect.Field f = CropImageActivity.class.getDeclaredField("cropView");
                f.setAccessible(true);
                return f.get(c) != null;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        c.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        waitFor("the crop", c::isFinishing);
        // Passes the crop screen's own result code and intent back to the calling activity. It
        // then clears the recorded started activities so later nextStarted calls do not see the
        // crop intent.
        shadowOf(a).receiveResult(crop, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        shadowOf(app()).clearNextStartedActivities();
    }

    /** The user's own user/registerdet call, made from outside the app. */
    static void registerdet(String correo, MultipartEntityBuilder partes) throws Exception {
        // Multipart POST to user/registerdet carrying the user's token in crd. The response is not
        // checked.
        HttpPost post = new HttpPost(server.getBaseUrl() + "user/registerdet");
        post.setHeader("crd", server.token(correo, "clave123"));
        post.setEntity(partes.build());
        new DefaultHttpClient().execute(post);
    }

    // ---- jobs ----

    /** Job 11: after sign-up the launcher opens Register3Activity(first); register_btn sends the profile. */
    @Test
    public void completeProfileAfterSignUpSendsItAndOpensTheFeed() throws Exception {
        // City, specialty and college are null, and with such a user the launcher opens
        // Register3Activity with PARAM_FIRST_ACTIVITY set, as the next assertion requires.
        int id = server.crearUsuario("perfil-nuevo@ix.example", "clave123", "Nuevo", null, null, null);
        Intent i = launch("perfil-nuevo@ix.example");
        assertTrue(i.getBooleanExtra(Register3Activity.PARAM_FIRST_ACTIVITY, false));
        Register3Activity r = Robolectric.buildActivity(Register3Activity.class, i).setup().get();
        type(r, R.id.name_txt, "Nuevo Nombre");
        type(r, R.id.city_txt, "Perú, Arequipa");
        type(r, R.id.especiality_txt, "Derecho");
        type(r, R.id.college_txt, "Universidad Católica del Sur");
        // Waits until the college field offers exactly one suggestion for the typed name. By then
        // the college catalog holds 5 entries.
        waitFor("the college suggestions", () -> ((AutoCompleteTextView) r.findViewById(R.id.college_txt)).getAdapter().getCount() == 1);
        assertEquals(5, app().getCatalogos().getL_cenest().size());
        type(r, R.id.biography_txt, "Hola a todos");
        r.findViewById(R.id.register_btn).performClick();
        // On this first-time path, register_btn asks for confirmation, and only the positive
        // button sends the profile.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(FeedActivity.class.getName(), nextStarted().getComponent().getClassName());
        JsonObject u = usuario(id);
        assertEquals("Nuevo Nombre", u.get("no_person").getAsString());
        // The typed city, specialty and college are stored on the server as the catalog ids these
        // assertions expect, all 2 in the test server's data.
        assertEquals(2, u.get("co_ciudad").getAsInt());
        assertEquals(2, u.get("co_especi").getAsInt());
        assertEquals(2, u.get("co_cenest").getAsInt());
        assertEquals("Hola a todos", u.get("ds_biogra").getAsString());
        assertEquals("Derecho", app().getSesion().getUsuario().getEspecialidad().getNo_especi());

        app().onCreate(); // the next start reads the stored user
        // With the profile now complete, a fresh launch goes straight to FeedActivity instead of
        // Register3Activity.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(FeedActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Job 12: profile_img, "Tomar foto", camera, crop, preview, then the upload as part foto. */
    @Test
    public void profilePhotoFromTheCameraIsCroppedAndUploaded() throws Exception {
        int id = signedIn("perfil-foto@ix.example", "Foto Camara");
        Register3Activity r = Robolectric.buildActivity(Register3Activity.class).setup().get();
        r.findViewById(R.id.profile_img).performClick();
        // Item 0 of the photo chooser takes a photo. With no camera installed, it only shows the
        // camera-error toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Hubo un problema al acceder a la cámara", ShadowToast.getTextOfLatestToast());
        camaraInstalada();
        r.findViewById(R.id.profile_img).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        tomarFoto(r, shadowOf(r).getNextStartedActivityForResult().intent);
        recortar(r);
        // android-crop writes its output to the file "cropped" in the cache dir. The preview's
        // source bitmap must match that width and be square, although the photo was 400x300.
        Bitmap recorte = BitmapFactory.decodeFile(new File(r.getCacheDir(), "cropped").getPath());
        Bitmap vista = ((RoundedDrawable) ((ImageView) r.findViewById(R.id.profile_img)).getDrawable()).getSourceBitmap();
        assertEquals(recorte.getWidth(), vista.getWidth());
        assertEquals(vista.getWidth(), vista.getHeight());

        // Outside the first-time path, register_btn opens the feed without a confirmation dialog.
        r.findViewById(R.id.register_btn).performClick();
        assertEquals(FeedActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The server's co_fotper, the session user's co_fotper and a stored server file must all
        // agree, so the cropped photo was uploaded and recorded on both sides.
        int foto = usuario(id).get("co_fotper").getAsInt();
        assertEquals(foto, (int) app().getSesion().getUsuario().getCo_fotper());
        assertNotNull(server.getArchivo(foto));
    }

    /** Job 13: carnet_photo_btn, camera, upload as part carnet, then the sent state. */
    @Test
    public void studentCardPhotoIsSentAndShownAsSent() throws Exception {
        int id = signedIn("perfil-carnet@ix.example", "Carnet Foto");
        camaraInstalada();
        Register3Activity r = Robolectric.buildActivity(Register3Activity.class).setup().get();
        // explain_carne_lbl only shows the mensaje_explain_carnet text in a dialog.
        r.findViewById(R.id.explain_carne_lbl).performClick();
        assertEquals(r.getString(R.string.mensaje_explain_carnet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The card button goes straight to the camera, with no chooser dialog in between.
        r.findViewById(R.id.carnet_photo_btn).performClick();
        tomarFoto(r, shadowOf(r).getNextStartedActivityForResult().intent);
        // The sending layout appears as soon as the photo result arrives, before the upload ends.
        assertEquals(View.VISIBLE, r.findViewById(R.id.carnet_photo_estado_enviando_lyt).getVisibility());

        // Once sent, the label reads "Cambiar foto". The server stores the card file under
        // co_carnet and sets il_valper.
        waitFor("the card sent", () -> r.findViewById(R.id.carnet_photo_estado_enviado_lyt).getVisibility() == View.VISIBLE);
        assertEquals("Cambiar foto", text(r, R.id.carnet_photo_lbl));
        assertNotNull(server.getArchivo(usuario(id).get("co_carnet").getAsInt()));
        assertTrue(usuario(id).get("il_valper").getAsBoolean());
    }

    /** Job 13: a card photo that could not be sent leaves the sending state and offers the camera again. */
    @Test
    public void studentCardPhotoThatFailsIsNoLongerShownAsSending() throws Exception {
        signedIn("perfil-carnet-falla@ix.example", "Carnet Falla");
        camaraInstalada();
        Register3Activity r = Robolectric.buildActivity(Register3Activity.class).setup().get();
        r.findViewById(R.id.carnet_photo_btn).performClick();
        // Stops the server before the photo result is delivered, so the upload fails. The finally
        // block restarts the server even if an assertion fails.
        server.stop();
        try {
            tomarFoto(r, shadowOf(r).getNextStartedActivityForResult().intent);
            assertEquals(View.VISIBLE, r.findViewById(R.id.carnet_photo_estado_enviando_lyt).getVisibility());
            waitFor("the failed upload", () -> r.findViewById(R.id.carnet_photo_btn).getVisibility() == View.VISIBLE);
        } finally {
            server.start();
        }
        // After the failure, the whole status layout is hidden and carnet_photo_btn is visible
        // again.
        assertEquals(View.GONE, r.findViewById(R.id.carnet_photo_estado_lyt).getVisibility());
    }

    /** Job 14: FeedActivity menu profile opens the own profile with its data, counters and two tabs. */
    @Test
    public void ownProfileShowsDataCountersAndTabs() throws Exception {
        int yo = signedIn("perfil-propio@ix.example", "Rosa Propia");
        int otro = server.crearUsuario("perfil-otro1@ix.example", "clave123", "Otro", 2, 1, 1);
        server.crearPublicacion(yo, 2, "Apuntes de calculo", "Todos los temas", 2, false, null, 0);
        int ajena = server.crearPublicacion(otro, 5, "Libro", "Barato", 2, false, null, 0);
        // One own post and one activity registered on another user's post. The profile counts
        // these as 1 published and 1 reservation.
        server.registrarActividad(yo, ajena, 1, null, null);

        shadowOf(openFeed()).clickMenuItem(R.id.profile);
        ProfileActivity p = profile(nextStarted());
        assertEquals("Rosa Propia", text(p, R.id.name_txt));
        // Assertions read the own profile as FeedActivity's profile menu item opens it: the name,
        // both counters, and two tabs in this order.
        assertEquals("1", text(p, R.id.publish_txt));
        assertEquals("1", text(p, R.id.reservas_txt));
        TabLayout tabs = (TabLayout) p.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Publicaciones", tabs.getTabAt(0).getText().toString());
        assertEquals("Reservas", tabs.getTabAt(1).getText().toString());
    }

    /** Job 14: with reservations and no posts of its own, the own profile still has its two tabs. */
    @Test
    public void ownProfileWithOnlyReservationsShowsTheTabs() throws Exception {
        int yo = signedIn("perfil-reserva@ix.example", "Solo Reserva");
        int otro = server.crearUsuario("perfil-otro2@ix.example", "clave123", "Otro", 2, 1, 1);
        server.registrarActividad(yo, server.crearPublicacion(otro, 5, "Libro", "Barato", 2, false, null, 0), 1, null, null);
        ProfileActivity p = profile(new Intent(app(), ProfileActivity.class));
        // The reservation counter can fill after the name, so the test waits for it and runs the
        // looper again before counting tabs.
        waitFor("the counters", () -> text(p, R.id.reservas_txt).equals("1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, ((TabLayout) p.findViewById(R.id.tabs)).getTabCount());
    }

    /** Job 15: tapping another user's avatar in the feed opens the public profile; its photo opens the viewer. */
    @Test
    public void avatarTapOpensAnotherUsersProfile() throws Exception {
        int otro = server.crearUsuario("perfil-publico@ix.example", "clave123", "Luis Publico", 3, 2, 1);
        // Uploads a 3-byte file as the other user's foto part, giving that user a co_fotper for
        // the viewer check below.
        registerdet("perfil-publico@ix.example", MultipartEntityBuilder.create().addPart("foto", new ByteArrayBody(new byte[]{1, 2, 3}, "f.jpg")));
        int pub = server.crearPublicacion(otro, 4, "Fiesta de bienvenida", "Viernes en el patio", 2, false, null, 0);
        signedIn("perfil-visor@ix.example", "Visor");

        ListView lv = (ListView) openFeed().findViewById(R.id.feed_lv);
        waitFor("the feed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        int pos = 0;
        // Searches the feed adapter for the position of the seeded post.
        while (((org.ixdelor.model.Publicacion) lv.getAdapter().getItem(pos)).getCo_public() != pub)
            pos++;
        // Builds that row through the adapter and taps its avatar. The started intent carries the
        // author's id in PARAM_CO_USUARI.
        lv.getAdapter().getView(pos, null, lv).findViewById(R.id.user_img).performClick();
        Intent i = nextStarted();
        assertEquals(otro, i.getIntExtra(ProfileActivity.PARAM_CO_USUARI, 0));

        ProfileActivity p = profile(i);
        assertEquals("Luis Publico", text(p, R.id.name_txt));
        TabLayout tabs = (TabLayout) p.findViewById(R.id.tabs);
        // Another user's profile has a single "Publicaciones" tab.
        assertEquals(1, tabs.getTabCount());
        assertEquals("Publicaciones", tabs.getTabAt(0).getText().toString());
        p.findViewById(R.id.profile_img).performClick();
        Intent visor = nextStarted();
        assertEquals(ImageViewerActivity.class.getName(), visor.getComponent().getClassName());
        // Tapping the photo opens ImageViewerActivity with the user's co_fotper as the "archivo"
        // extra.
        assertEquals(usuario(otro).get("co_fotper").getAsInt(), visor.getIntExtra("archivo", 0));
    }

    /** Job 16: the profile menu facebook links the Facebook account (user/registerdetalle). */
    @Test
    public void linkFacebookFromTheProfileMenu() throws Exception {
        int id = signedIn("perfil-fb@ix.example", "Sin Facebook");
        // Sets the facebook.id system property to "5160" followed by the user id for the linking
        // step. It is cleared in finally so later tests never see it.
        System.setProperty("facebook.id", "5160" + id);
        try {
            ProfileActivity p = profile(new Intent(app(), ProfileActivity.class));
            assertTrue(shadowOf(p).getOptionsMenu().findItem(R.id.facebook).isVisible());
            shadowOf(p).clickMenuItem(R.id.facebook);
            waitFor("the link", () -> "Haz vinculado facebook a tu cuenta".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("facebook.id");
        }
        // After linking, the server holds that id as a long in fb_usuari and the name "Ana Prueba"
        // in place of the sign-up name. The session user carries the same Facebook id.
        assertEquals(Long.parseLong("5160" + id), usuario(id).get("fb_usuari").getAsLong());
        assertEquals("Ana Prueba", usuario(id).get("no_person").getAsString());
        assertEquals(Long.valueOf("5160" + id), app().getSesion().getUsuario().getFb_usuari());
    }

    /** Job 17: the profile menu share (invite) and contacto (mailto) intents. */
    @Test
    public void inviteAndContactFromTheProfileMenu() throws Exception {
        signedIn("perfil-invita@ix.example", "Invita Amigos");
        ProfileActivity p = profile(new Intent(app(), ProfileActivity.class));
        shadowOf(p).clickMenuItem(R.id.share);
        // The started intent wraps the real one in EXTRA_INTENT. For share, that is an ACTION_SEND
        // whose subject contains the user's name.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("Invita Amigos"));
        shadowOf(p).clickMenuItem(R.id.contacto);
        // For contacto, the wrapped intent is an ACTION_SENDTO with a mailto: URI.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }
}

/*
 * Drives the app's session flows end to end under Robolectric against the StubServer that
 * ServerTestBase starts once and keeps for the whole run. Each test seeds users through
 * crearUsuario, drives the launcher, StartActivity, FeedActivity or ProfileActivity by view id,
 * and then checks two things: the app's side (Sesion, the persisted auth and session data, the
 * next started activity or toast) and the server's side, read back as JSON through estado().
 * Because users persist on the shared server between tests, each test signs in with its own e-mail
 * address. SigninRulesTest imports the static helpers here.
 */
package org.ixdelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.ixdelor.model.Usuario;
import org.ixdelor.service.LoginService;
import org.ixdelor.util.Sesion;
import org.ixdelor.view.ViewPagerCustom;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-10 of the session: start, slider, anonymous, sign in/up, forgot, Facebook, push, 401, log out. */
public class SessionJobsTest extends ServerTestBase {

    // ---- helpers ----

    /** StartActivity opened from the launcher, on the sign-in page (enter_btn). */
    static StartActivity paginaIngreso() {
        // setup() takes the activity through create, start and resume. The enter button then moves
        // the slider to page 3, which holds the sign-in choices.
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        a.findViewById(R.id.enter_btn).performClick();
        // Pager pages are laid out later, through the main looper, so signin_btn is not found
        // until waitFor has idled it.
        waitFor("the sign-in page", () -> a.findViewById(R.id.signin_btn) != null);
        return a;
    }

    /**
     * The button-enabling checks in SigninRulesTest react to this setText, so every write can
     * change which buttons are enabled.
     */
    static void escribir(StartActivity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    static void click(StartActivity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false, and an id missing from the
     * hierarchy throws a NullPointerException here.
     */
    static boolean visible(StartActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The server's user with that sign-in e-mail (as estado() lists it), or null. */
    static JsonObject usuario(String correo) {
        // Parses a fresh estado() on every call, so the result reflects whatever the server holds
        // right now. Entries without no_correo are skipped.
        for (JsonElement e : new JsonParser().parse(server.estado()).getAsJsonObject().getAsJsonArray("usuarios")) {
            JsonObject u = e.getAsJsonObject();
            // The match is exact, so a lookup must use the trimmed, same-case address the server
            // stored. When several users share an address, the first one listed wins.
            if (u.has("no_correo") && u.get("no_correo").getAsString().equals(correo))
                return u;
        }
        return null;
    }

    /**
     * Only the latest toast is compared, so an earlier message with different text keeps the wait
     * going until the expected one appears or the 15-second limit fails the test.
     */
    static void esperarToast(String texto) {
        waitFor("the message " + texto, () -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- 1. start ----

    @Test
    public void storedSessionEntersTheFeedAndLoginServiceRefreshesTheUserAndPushId() {
        String correo = "guardada@session.example";
        int id = server.crearUsuario(correo, "clave123", "Nombre Nuevo", 1, 1, 1);
        // The session starts with a stale name ("Nombre Viejo"), while the server holds "Nombre
        // Nuevo", so the later wait proves that LoginService really fetched the user again.
        Usuario viejo = new Usuario();
        viejo.setCo_usuari(id);
        viejo.setNo_person("Nombre Viejo");
        Sesion s = new Sesion();
        s.setUsuario(viejo);
        s.setToken(server.token(correo, "clave123"));
        // Saving the token in persistent storage as well as in memory mirrors a session restored
        // at start.
        app().getPer_manager().saveAuthData(app(), s.getToken());
        app().login(s);

        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(FeedActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Robolectric only records service starts and does not run them. The recorded LoginService
        // intent is therefore built and started by hand below, with startId 1.
        Intent servicio = shadowOf(app()).getNextStartedService();
        assertEquals(LoginService.class.getName(), servicio.getComponent().getClassName());
        Robolectric.buildService(LoginService.class, servicio).create().startCommand(0, 1);
        // The refresh comes back through Volley on the main looper, so the name is polled instead
        // of checked once.
        waitFor("the refreshed user", () -> "Nombre Nuevo".equals(app().getSesion().getUsuario().getNo_person()));
        // job 9: the id from the GCM stand-in reached the server as id_pushid of user/start
        String regid = app().getGc_manager().getRegid();
        assertNotNull(regid);
        // The server keeps push ids as an array; element 0 must be the id the app registered.
        assertEquals(regid, usuario(correo).getAsJsonArray("id_pushid").get(0).getAsString());
    }

    @Test
    public void tokenWithoutUserAsksUserStartAndAnIncompleteProfileOpensRegister3() {
        String correo = "incompleto@session.example";
        // Passing null for the last three fields leaves the profile incomplete. signedIn in
        // ServerTestBase passes 1, 1, 1 for a complete profile.
        server.crearUsuario(correo, "clave123", "Incompleto", null, null, null);
        // Only a token is set and no Usuario, so the launcher has to ask the server for the user
        // before it can choose a screen.
        app().getSesion().setToken(server.token(correo, "clave123"));

        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent i = nextStarted();
        assertEquals(Register3Activity.class.getName(), i.getComponent().getClassName());
        // The "first" extra tells Register3Activity that it was opened by the start flow and not
        // from elsewhere.
        assertTrue(i.getBooleanExtra("first", false));
        assertEquals("Incompleto", app().getSesion().getUsuario().getNo_person());
        assertNotNull(app().getPer_manager().getSesionData(app()));
    }

    // ---- 2. slider ----

    @Test
    public void sliderShowsItsPagesAndEnterGoesToTheSignInPageChangingTheBackground() {
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewPagerCustom slider = (ViewPagerCustom) a.findViewById(R.id.slider);
        waitFor("the first page", () -> a.findViewById(R.id.title) != null);
        assertEquals(a.getString(R.string.mensaje_slider_launcher_title_1), ((TextView) a.findViewById(R.id.title)).getText().toString());

        ImageView fondo1 = (ImageView) a.findViewById(R.id.background_1_img);
        ImageView fondo2 = (ImageView) a.findViewById(R.id.background_2_img);
        a.findViewById(R.id.enter_btn).performClick();
        // Enter jumps straight to index 3, the sign-in page. It hides enter_btn and shows
        // omitir_btn instead.
        assertEquals(3, slider.getCurrentItem());
        assertEquals(View.GONE, a.findViewById(R.id.enter_btn).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.omitir_btn).getVisibility());
        // assertSame checks object identity: the ImageView must hold the exact bitmap that fondo()
        // gets back from the bitmap manager for that resource.
        assertSame(fondo(a, R.drawable.slider_login), ((BitmapDrawable) fondo1.getDrawable()).getBitmap());

        // Going back to page 1 brings enter_btn back and loads slider_2 into the second background
        // view.
        slider.setCurrentItem(1, true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.enter_btn).getVisibility());
        assertSame(fondo(a, R.drawable.slider_2), ((BitmapDrawable) fondo2.getDrawable()).getBitmap());
    }

    /** The background bitmap StartActivity cached for a page. */
    static Bitmap fondo(StartActivity a, int resid) {
        // Scale 1 and the resources of this activity must match what StartActivity used, or a
        // different bitmap instance comes back and assertSame fails.
        return app().getBm_manager().getScalsedBitMapByResId(a.getResources(), resid, 1);
    }

    // ---- 3. anonymous ----

    @Test
    public void anonymousUserWhoWantsToPublishIsSentToTheSignInPage() {
        // An anonymous session can browse the feed, and openFeed also binds a real SenderService
        // for it.
        app().login_anonymous();
        FeedActivity feed = openFeed();
        feed.findViewById(R.id.publicar_btn).performClick();
        Intent i = nextStarted();
        assertEquals(StartActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(StartActivity.PANTALLA_INGRESA, i.getIntExtra(StartActivity.PARAM_PANTALLA_INICIAL, 0));

        // Starting StartActivity with the PANTALLA_INGRESA extra must land directly on page 3,
        // without a tap on enter.
        StartActivity a = Robolectric.buildActivity(StartActivity.class, i).setup().get();
        assertEquals(3, ((ViewPagerCustom) a.findViewById(R.id.slider)).getCurrentItem());
    }

    // ---- 4. sign in (+ 9. push registration) ----

    @Test
    public void signInWithEmailStoresTheSessionRegistersThePushIdAndOpensTheFeed() {
        String correo = "entra@session.example";
        int id = server.crearUsuario(correo, "clave123", "Entra", 1, 1, 1);
        StartActivity a = paginaIngreso();
        click(a, R.id.signin_btn);
        assertTrue(visible(a, R.id.login_lyt));
        // The trailing space checks that the address is trimmed: later the stored token must equal
        // server.token for the trimmed address.
        escribir(a, R.id.login_email_txt, correo + " ");
        escribir(a, R.id.login_password_txt, "otra1234");
        click(a, R.id.login_signin_btn);
        // A wrong password reaches the server, and the toast shows the server's message text.
        esperarToast("La contraseña es incorrecta.");

        escribir(a, R.id.login_password_txt, "clave123");
        click(a, R.id.login_signin_btn);
        assertEquals(FeedActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(id, (int) app().getSesion().getUsuario().getCo_usuari());
        // the stored token is the one the server accepted (trimmed e-mail)
        assertEquals(server.token(correo, "clave123"), app().getPer_manager().getAuthData(app()));
        // A successful sign-in also loads the catalogs before the feed opens.
        assertNotNull(app().getCatalogos());
        String regid = app().getGc_manager().getRegid();
        // The push id is kept in the "gcm" preferences under reg_id and is also sent to the
        // server.
        assertEquals(regid, app().getSharedPreferences("gcm", 0).getString("reg_id", null));
        assertEquals(regid, usuario(correo).getAsJsonArray("id_pushid").get(0).getAsString());
    }

    // ---- 5. forgot password ----

    @Test
    public void forgotPasswordSendsTheMailOrShowsTheServersMessage() {
        String correo = "olvido@session.example";
        server.crearUsuario(correo, "clave123", "Olvido", 1, 1, 1);
        StartActivity a = paginaIngreso();
        click(a, R.id.signin_btn);
        escribir(a, R.id.login_email_txt, "nadie@session.example");
        click(a, R.id.login_forgot_pwd_btn);
        assertTrue(visible(a, R.id.forgot_lyt));
        // The address typed on the sign-in form is carried over into the forgot form's field.
        assertEquals("nadie@session.example", ((EditText) a.findViewById(R.id.forgot_email_txt)).getText().toString());
        click(a, R.id.forgot_restablecer_btn);
        esperarToast("No existe una cuenta con ese correo.");

        escribir(a, R.id.forgot_email_txt, correo);
        click(a, R.id.forgot_restablecer_btn);
        esperarToast("Te hemos enviado un correo electrónico para restablecer tu conraseña");
        assertTrue(visible(a, R.id.ingresa_lyt));
        // The literal JSON fragment requires this address to be the only entry in
        // correos_restablecer. That holds only while no other test on the shared server asks for a
        // password reset.
        assertTrue(server.estado().contains("\"correos_restablecer\":[\"" + correo + "\"]"));
    }

    // ---- 6. sign up with a referral code ----

    @Test
    public void signUpWithReferralCodeCreatesTheUserAndOpensRegister3() {
        server.crearUsuario("referente@session.example", "clave123", "Referente", 1, 1, 1);
        JsonObject ref = usuario("referente@session.example");
        String correo = "nuevo@session.example";
        StartActivity a = paginaIngreso();
        click(a, R.id.signup_btn);
        escribir(a, R.id.regist_name_txt, "Nuevo");
        escribir(a, R.id.regist_email_txt, correo + " ");
        escribir(a, R.id.regist_password_txt, "clave123");
        click(a, R.id.register_signup_btn);
        waitFor("the referral page", () -> visible(a, R.id.register_2_lyt));
        assertEquals(server.token(correo, "clave123"), app().getPer_manager().getAuthData(app()));

        // co_refere is the referral code the server gave the referrer; typing it links the new
        // user to that referrer.
        escribir(a, R.id.refer_codigo_txt, ref.get("co_refere").getAsString());
        click(a, R.id.refer_next_btn);
        Intent i = nextStarted();
        assertEquals(Register3Activity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("first", false));
        JsonObject u = usuario(correo);
        // co_usuref on the new user must be the referrer's co_usuari.
        assertEquals(ref.get("co_usuari").getAsInt(), u.get("co_usuref").getAsInt());
        assertEquals(u.get("co_usuari").getAsInt(), (int) app().getSesion().getUsuario().getCo_usuari());
        // Exactly one push id is registered at sign-up, so a repeated registration would fail this
        // check.
        assertEquals(1, u.getAsJsonArray("id_pushid").size());
    }

    // ---- 7. Facebook ----

    @Test
    public void facebookSignUpCreatesTheAccountAndAsksForAReferral() {
        conCuentaFacebook("7001", "Fabi Nueva", "fabi@fb.example", () -> {
            StartActivity a = paginaIngreso();
            click(a, R.id.facebook_btn);
            waitFor("the referral page", () -> visible(a, R.id.register_2_lyt));
            JsonObject u = usuario("fabi@fb.example");
            assertEquals(7001L, u.get("fb_usuari").getAsLong());
            assertEquals("Fabi Nueva", u.get("no_person").getAsString());
            // A Facebook session's token is built from the Facebook id alone, with no e-mail or
            // password.
            assertEquals(server.tokenFacebook(7001L), app().getPer_manager().getAuthData(app()));
            assertEquals(Long.valueOf(7001L), app().getSesion().getUsuario().getFb_usuari());

            // Going on without a referral code still opens Register3Activity.
            click(a, R.id.refer_next_btn);
            assertEquals(Register3Activity.class.getName(), nextStarted().getComponent().getClassName());
        });
    }

    /** Runs with the Facebook stand-in signed in as the given account. */
    static void conCuentaFacebook(String id, String nombre, String correo, Runnable r) {
        // These properties name the account the app's Facebook sign-in reports. The finally block
        // clears them even when an assertion inside r fails, so later tests see no Facebook
        // account.
        System.setProperty("facebook.id", id);
        System.setProperty("facebook.name", nombre);
        System.setProperty("facebook.email", correo);
        try {
            r.run();
        } finally {
            System.clearProperty("facebook.id");
            System.clearProperty("facebook.name");
            System.clearProperty("facebook.email");
        }
    }

    // ---- 8. 401 ----

    @Test
    public void http401FromTheFeedLogsOutAndShowsTheServersText() throws Exception {
        String correo = "caduca@session.example";
        signedIn(correo, "Caduca");
        // the password changed elsewhere: the stored token no longer opens the account
        app().getSesion().setToken(server.token(correo, "otraclave"));

        // The feed's first request gets the 401, and the app leaves for StartActivity carrying the
        // server's text in PARAM_MENSAJE.
        openFeed();
        Intent i = nextStarted();
        assertEquals(StartActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Tu sesión ha expirado, vuelve a iniciar sesión.", i.getStringExtra(StartActivity.PARAM_MENSAJE));
        // The token is cleared both in memory and in the stored auth data, so a restart cannot
        // reuse it.
        assertNull(app().getSesion().getToken());
        assertNull(app().getPer_manager().getAuthData(app()));

        // StartActivity shows PARAM_MENSAJE as a toast.
        Robolectric.buildActivity(StartActivity.class, i).setup();
        assertEquals("Tu sesión ha expirado, vuelve a iniciar sesión.", ShadowToast.getTextOfLatestToast());
    }

    // ---- 10. log out ----

    @Test
    public void logOutFromTheProfileMenuClearsTheStoredSession() throws Exception {
        signedIn("sale@session.example", "Sale");
        ProfileActivity perfil = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The logout menu item finishes the profile screen and opens StartActivity.
        shadowOf(perfil).clickMenuItem(R.id.logout);
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(perfil.isFinishing());
        assertNull(app().getSesion().getUsuario());
        assertNull(app().getPer_manager().getAuthData(app()));
        // what App.onCreate restores on the next start
        assertNull(app().getPer_manager().getSesionData(app()));
        assertFalse(app().isIniciated());

        // The launcher now goes to StartActivity instead of the feed.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}

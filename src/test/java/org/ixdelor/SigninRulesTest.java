/*
 * Checks the rules under the session flows, reusing SessionJobsTest's static helpers against the
 * same shared StubServer. These cover when the form buttons enable, the field checks made on click
 * before any request, EmailValidator, the token text and its encryption matching what the server
 * issues, RequestUtil's 401 handling, a start refused by the server, and Facebook sign-in onto an
 * existing account.
 */
package org.ixdelor;

import static org.ixdelor.SessionJobsTest.click;
import static org.ixdelor.SessionJobsTest.conCuentaFacebook;
import static org.ixdelor.SessionJobsTest.escribir;
import static org.ixdelor.SessionJobsTest.esperarToast;
import static org.ixdelor.SessionJobsTest.paginaIngreso;
import static org.ixdelor.SessionJobsTest.usuario;
import static org.ixdelor.SessionJobsTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import org.ixdelor.reqest.RequestUtil;
import org.ixdelor.util.CryptoLocal;
import org.ixdelor.util.EmailValidator;
import org.ixdelor.util.Util;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

/** The rules the session jobs rest on: field checks, e-mail form, token, 401, refused start. */
public class SigninRulesTest extends ServerTestBase {

    /**
     * Sign-in needs a non-blank e-mail and a password of at least four characters: "abc" keeps the
     * button off and "abcd" turns it on. Sign-up also needs a non-blank name. Forgot only needs
     * non-blank text, so "a" is enough.
     */
    @Test
    public void buttonsAreEnabledOnlyWithTheirFieldsFilled() {
        StartActivity a = paginaIngreso();
        assertFalse(a.findViewById(R.id.login_signin_btn).isEnabled());
        escribir(a, R.id.login_email_txt, "   ");
        escribir(a, R.id.login_password_txt, "clave");
        assertFalse(a.findViewById(R.id.login_signin_btn).isEnabled());
        escribir(a, R.id.login_email_txt, "a@b.example");
        escribir(a, R.id.login_password_txt, "abc");
        assertFalse(a.findViewById(R.id.login_signin_btn).isEnabled());
        escribir(a, R.id.login_password_txt, "abcd");
        assertTrue(a.findViewById(R.id.login_signin_btn).isEnabled());

        assertFalse(a.findViewById(R.id.register_signup_btn).isEnabled());
        escribir(a, R.id.regist_name_txt, "  ");
        escribir(a, R.id.regist_email_txt, "a@b.example");
        escribir(a, R.id.regist_password_txt, "abcd");
        assertFalse(a.findViewById(R.id.register_signup_btn).isEnabled());
        escribir(a, R.id.regist_name_txt, "Ana");
        assertTrue(a.findViewById(R.id.register_signup_btn).isEnabled());
        escribir(a, R.id.regist_password_txt, "abc");
        assertFalse(a.findViewById(R.id.register_signup_btn).isEnabled());

        escribir(a, R.id.forgot_email_txt, " ");
        assertFalse(a.findViewById(R.id.forgot_restablecer_btn).isEnabled());
        escribir(a, R.id.forgot_email_txt, "a");
        assertTrue(a.findViewById(R.id.forgot_restablecer_btn).isEnabled());
    }

    /**
     * "sinref@rules" is enough to enable the button but is refused on click by the e-mail check.
     * "abc " is four characters and enables the button, yet the click refuses it, so the
     * click-time length check counts fewer characters than the raw text.
     */
    @Test
    public void signUpRefusesBadFieldsAndWithoutReferralOpensRegister3() {
        String correo = "sinref@rules.example";
        StartActivity a = paginaIngreso();
        click(a, R.id.signup_btn);
        escribir(a, R.id.regist_name_txt, "Sin Ref");
        escribir(a, R.id.regist_email_txt, "sinref@rules");
        escribir(a, R.id.regist_password_txt, "clave123");
        click(a, R.id.register_signup_btn);
        esperarToast("El email no es valido");
        escribir(a, R.id.regist_email_txt, correo);
        escribir(a, R.id.regist_password_txt, "abc ");
        click(a, R.id.register_signup_btn);
        esperarToast("La contraseña debe tener al menos 4 caracteres");
        // Both refusals happen in the app, so the server never creates the user.
        assertNull(usuario(correo));

        escribir(a, R.id.regist_password_txt, "clave123");
        click(a, R.id.register_signup_btn);
        waitFor("the referral page", () -> visible(a, R.id.register_2_lyt));
        click(a, R.id.refer_next_btn);
        Intent i = nextStarted();
        assertEquals(Register3Activity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("first", false));
        assertEquals("Sin Ref", usuario(correo).get("no_person").getAsString());
        // Skipping the referral leaves co_usuref out of the user entirely, rather than storing it
        // empty.
        assertFalse(usuario(correo).has("co_usuref"));
    }

    @Test
    public void emailValidatorWantsALocalPartAndADottedDomain() {
        // Plus signs, dots and hyphens are accepted. A missing dot in the domain, a doubled @, a
        // space, an empty local part or a one-letter top-level domain are rejected, and null gives
        // false instead of throwing.
        assertTrue(EmailValidator.validate("ana.perez+1@uni-lima.edu.pe"));
        assertFalse(EmailValidator.validate("ana@uni"));
        assertFalse(EmailValidator.validate("ana@@uni.pe"));
        assertFalse(EmailValidator.validate("ana perez@uni.pe"));
        assertFalse(EmailValidator.validate("@uni.pe"));
        assertFalse(EmailValidator.validate("ana@uni.p"));
        assertFalse(EmailValidator.validate(null));
    }

    @Test
    public void theAppsTokensAreTheOnesTheServerDecodesAndTheyAreStoredEncrypted() throws Exception {
        CryptoLocal c = new CryptoLocal(app());
        String texto = Util.generateToken("ana@rules.example", Util.getMd5("clave123"), null);
        // The token is JSON holding the e-mail and the MD5 of the password. The null Facebook
        // argument adds no field.
        assertEquals("{\"no_correo\":\"ana@rules.example\",\"pw_usuari\":\"" + Util.getMd5("clave123") + "\"}", texto);
        String crd = c.encrypt(texto);
        // Equality with the server's token shows that encrypt gives the same output for the same
        // text, and decrypt reverses it.
        assertEquals(server.token("ana@rules.example", "clave123"), crd);
        assertEquals(texto, c.decrypt(crd));
        assertEquals(server.tokenFacebook(42L), c.encrypt(Util.generateToken(null, null, 42L)));

        app().getPer_manager().saveAuthData(app(), crd);
        assertEquals(crd, app().getPer_manager().getAuthData(app()));
    }

    @Test
    public void only401LogsOutAndItsEmptyBodyGivesNoMessage() {
        // Only a 401 response logs out. A missing response or a 500 returns false and leaves the
        // token "x" in place.
        app().getSesion().setToken("x");
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(RequestUtil.validateErrorResponse(new VolleyError(), act));
        assertFalse(RequestUtil.validateErrorResponse(new VolleyError(respuesta(500)), act));
        assertEquals("x", app().getSesion().getToken());

        assertTrue(RequestUtil.validateErrorResponse(new VolleyError(respuesta(401)), act));
        assertNull(app().getSesion().getToken());
        assertTrue(act.isFinishing());
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), i.getComponent().getClassName());
        // The 401 path opens StartActivity with initial screen 10. Because the response body is
        // empty, no PARAM_MENSAJE extra is added.
        assertEquals(10, i.getIntExtra(StartActivity.PARAM_PANTALLA_INICIAL, 0));
        assertFalse(i.hasExtra(StartActivity.PARAM_MENSAJE));
    }

    private static NetworkResponse respuesta(int codigo) {
        // A response with the given status code, an empty body, no headers and notModified set to
        // false.
        return new NetworkResponse(codigo, new byte[0], new HashMap<String, String>(), false);
    }

    @Test
    public void startWithATokenTheServerRefusesLogsOutToStartActivity() {
        // No account has this address, so the server refuses the launcher's start request, and the
        // app clears the token from both memory and storage.
        app().getSesion().setToken(server.token("nadie@rules.example", "clave123"));
        app().getPer_manager().saveAuthData(app(), app().getSesion().getToken());
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(StartActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(app().getSesion().getToken());
        assertNull(app().getPer_manager().getAuthData(app()));
    }

    @Test
    public void facebookSignInWithTheEmailOfAnAccountLinksItAndOpensTheFeed() {
        // An account already exists with the address Facebook reports. Signing in links fb_usuari
        // to that account, keeps its co_usuari and opens the feed.
        int id = server.crearUsuario("ligada@rules.example", "clave123", "Ligada", 1, 1, 1);
        conCuentaFacebook("7002", "Ligada FB", "ligada@rules.example", () -> {
            StartActivity a = paginaIngreso();
            click(a, R.id.facebook_btn);
            assertEquals(FeedActivity.class.getName(), nextStarted().getComponent().getClassName());
            JsonObject u = usuario("ligada@rules.example");
            assertEquals(7002L, u.get("fb_usuari").getAsLong());
            assertEquals(id, (int) app().getSesion().getUsuario().getCo_usuari());
            // Once linked, the session uses the Facebook token instead of the e-mail and password
            // token.
            assertEquals(server.tokenFacebook(7002L), app().getSesion().getToken());
        });
    }
}

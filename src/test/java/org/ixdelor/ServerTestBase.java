package org.ixdelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.ixdelor.stubserver.StubServer;
import org.ixdelor.util.CryptoLocal;
import org.ixdelor.util.Util;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the stand-in server, started once on stubserver.port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StubServer(Integer.getInteger("stubserver.port"));
            server.start();
        }
    }

    protected static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper (where Volley delivers) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A user with a complete profile on the server, signed in the way a stored session is restored
     * at start (LauncherActivity, user/start, then FeedActivity); returns co_usuari.
     */
    protected static int signedIn(String correo, String nombre) throws Exception {
        int id = server.crearUsuario(correo, "clave123", nombre, 1, 1, 1);
        String crd = new CryptoLocal(app()).encrypt(Util.generateToken(correo, Util.getMd5("clave123"), null));
        app().getPer_manager().saveAuthData(app(), crd);
        app().getSesion().setToken(crd);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        waitFor("the session", () -> app().getSesion().getUsuario() != null);
        assertEquals(FeedActivity.class.getName(), nextStarted().getComponent().getClassName());
        return id;
    }

    /** The next activity the app started, waiting for it. */
    protected static Intent nextStarted() {
        Intent[] i = new Intent[1];
        waitFor("an activity to start", () -> (i[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return i[0];
    }
}

package org.ixdelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.ixdelor.service.SenderService;
import org.ixdelor.stubserver.StubServer;
import org.ixdelor.util.CryptoLocal;
import org.ixdelor.util.Util;
import org.junit.After;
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
    /** The upload queue the screens bind to (bindSender). */
    protected static SenderService sender;
    private static int startId;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StubServer(Integer.getInteger("stubserver.port"));
            server.start();
        }
    }

    /** Lets the upload queue finish and cancels the app's requests, so that nothing late reaches the next test's screens. */
    @After
    public void stopRequests() {
        if (sender != null)
            waitFor("the queue to drain", () -> !senderBusy());
        sender = null;
        app().cancelPendingRequests();
        app().getRequestQueue().stop();
        shadowOf(Looper.getMainLooper()).idle();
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

    /** A real SenderService, bound to the screens that bind it, as Android would. */
    protected static SenderService bindSender() {
        sender = Robolectric.buildService(SenderService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SenderService.class), sender.onBind(null));
        return sender;
    }

    /** FeedActivity as the launcher leaves it, bound to a real SenderService. */
    protected static FeedActivity openFeed() {
        bindSender();
        return Robolectric.buildActivity(FeedActivity.class).setup().get();
    }

    /** Hands every start request the app made to SenderService, one at a time, as Android would; returns the last. */
    protected static Intent runSender() {
        Intent i, last = null;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(SenderService.class.getName())) {
                waitFor("the queue to drain", () -> !senderBusy());
                sender.onStartCommand(i, 0, ++startId);
                last = i;
            }
        }
        return last;
    }

    /** Whether SenderService's job thread is still draining its queue. */
    protected static boolean senderBusy() {
        try {
            java.lang.reflect.Field f = SenderService.class.getDeclaredField("runningHandler");
            f.setAccessible(true);
            return f.getBoolean(sender);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

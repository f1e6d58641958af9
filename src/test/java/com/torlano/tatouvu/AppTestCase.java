package com.torlano.tatouvu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torlano.tatouvu.activities.ActuFragment;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.User;
import com.torlano.tatouvu.tools.RemoteExecutor;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server, started on a free port for each test
 * class (or the server that the tatouvu.server setting already names, for the README's start).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static StubServer server;

    /** Set by the tests when they start their own server; unset, a given tatouvu.server is used. */
    private static final String OWN_SERVER = "tatouvu.test.own";

    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty(RemoteExecutor.SERVER_PROPERTY) != null && System.getProperty(OWN_SERVER) == null) return;
        server = StubServer.start(0);
        System.setProperty(OWN_SERVER, "1");
        System.setProperty(RemoteExecutor.SERVER_PROPERTY, server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Each test starts with a new Model and news timer, as a new process would. */
    @Before
    public void resetModel() throws Exception {
        Field instance = Model.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field lastRefresh = ActuFragment.class.getDeclaredField("lastRefreshMillis");
        lastRefresh.setAccessible(true);
        lastRefresh.set(null, 0L);
        // Play services are missing here: their alert (shown at most every 3 days) counts as shown,
        // so that it does not come up in the middle of a job.
        RuntimeEnvironment.getApplication().getSharedPreferences("tatouvu.model.user", 0).edit()
                .putLong("last_google_alert", System.currentTimeMillis()).commit();
    }

    /** Logs the member in through Model.apiLogin, as LoginActivity does, and waits for the answer. */
    protected static Model logIn(String carte, String password) {
        Model model = Model.getInstance(RuntimeEnvironment.getApplication());
        final boolean[] done = {false};
        model.apiLogin(carte, password, (ok, statusOK, error, retry) -> done[0] = true);
        waitFor(() -> done[0]);
        if (model.getUser() == null) throw new AssertionError("login refused");
        return model;
    }

    /** For a member, waits until the relogin that the first screen's start sends has replaced the user and his lists. */
    protected static void waitForRelogin(User before) {
        waitFor(() -> Model.getInstance().getUser() != before);
    }

    /** Runs the main looper until the condition holds (requests run on worker threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

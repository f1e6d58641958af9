/*
 * Checks how the model handles a login token the server no longer knows, and answers of the ERR
 * kind. The first test restarts the app twice with a stored login. When the server cannot be
 * reached, the member stays signed in. When the server has dropped the token, the member is signed
 * out and every local trace of them is cleared. The second test expires the token mid-session and
 * checks the outcome. The favourite and preference calls report the server's message to their
 * callbacks. Neither the model nor the server's data changes, and the preferences screen shows an
 * error and closes. The menu's group count tells signed-in from signed-out: 5 while signed in, 2
 * once signed out.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.activities.PreferencesActivity;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Preference;
import com.torlano.tatouvu.tools.RemoteExecutor;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Model's handling of ERR answers and of a token the server no longer knows.
 */
public class ModelErrorTest extends AppTestCase {

    @Test
    public void reloginWithUnknownTokenSignsOutButUnreachableServerKeepsUser() throws Exception {
        // The token is kept here because the second half deletes it from the server's token table
        // to make it unknown.
        String token = logIn("100101", "soleil").getUser().getToken();

        // Serveur injoignable au démarrage suivant : le membre reste connecté
        String serverUrl = System.getProperty(RemoteExecutor.SERVER_PROPERTY);
        // Port 0 makes the system pick a free port. The socket is closed when this block ends, so
        // the URL points at a local port nothing is expected to listen on.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty(RemoteExecutor.SERVER_PROPERTY, "http://127.0.0.1:" + free.getLocalPort());
        }
        // The finally puts the real server URL back, so the second half of this test and later
        // tests reach the test server again.
        try {
            resetModel();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The expected result here is that nothing changes, so there is no condition to wait
            // for. The looper simply runs for a second before the member is checked.
            runFor(1000);
            assertNotNull(Model.getInstance().getUser());
            assertEquals(5, groups(main));
        } finally {
            System.setProperty(RemoteExecutor.SERVER_PROPERTY, serverUrl);
        }

        // Le serveur ne connaît plus le jeton : déconnexion au démarrage
        server.data().getJSONObject("tokens").remove(token);
        resetModel();
        // The fresh model still holds the stored user. The sign-out checked below must therefore
        // come from the server's answer at startup, not from the reset.
        assertNotNull(Model.getInstance(RuntimeEnvironment.getApplication()).getUser());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> groups(main) == 2);
        Model model = Model.getInstance();
        assertNull(model.getUser());
        assertTrue(model.getSpecFavorites().isEmpty());
        assertTrue(model.getReservations().isEmpty());
        // The stored user entry is removed as well, so the next start will not restore the
        // signed-out member.
        assertNull(model.getSharedPreferences().getString("json_user", null));
        ExpandableListView menu = main.findViewById(R.id.menu_list);
        // Position 0 of the wrapping header adapter is the menu header. Signed out, it invites the
        // member to log in.
        View header = ((HeaderViewListAdapter) menu.getAdapter()).getView(0, null, menu);
        assertEquals("Connexion...", ((TextView) header.findViewById(R.id.menu_header_name)).getText().toString());
    }

    @Test
    public void expiredSessionErrReachesCallbacksAndChangesNothing() throws Exception {
        Model model = logIn("100103", "rideau");
        model.apiGetConfig();
        waitFor(() -> model.getConfig().getSpectacle(11) != null);
        // The token is dropped only after the config has loaded, so the config call succeeds and
        // only the calls below meet the expired session.
        server.data().getJSONObject("tokens").remove(model.getUser().getToken());
        JSONObject sophie = server.data().getJSONArray("members").getJSONObject(2);
        String prefBefore = sophie.getJSONObject("pref").toString();

        // The lambda cannot assign local variables, so it writes into this array. The first slot
        // stays null until the callback runs, which is what the wait below polls for.
        Object[] answer = new Object[4];
        model.apiAddSpecFav(model.getConfig().getSpectacle(11), (requestOk, statusOK, error, retry) -> {
            answer[0] = requestOk; answer[1] = statusOK; answer[2] = error; answer[3] = retry;
        });
        waitFor(() -> answer[0] != null);
        // The request got through, but the answer was an error. The callback receives false as its
        // second argument, the server's message as its third, and true as its fourth.
        assertEquals(true, answer[0]);
        assertEquals(false, answer[1]);
        assertEquals("Votre session a expiré, merci de vous reconnecter.", answer[2]);
        assertEquals(true, answer[3]);
        assertTrue(model.getSpecFavorites().isEmpty());
        assertEquals("[]", sophie.getJSONArray("fav_spec").toString());

        Boolean[] saved = new Boolean[1];
        // Both mail options are switched on. Comparing against the snapshot taken above shows that
        // the refused save left the server's stored preferences untouched.
        Preference all = new Preference();
        all.setMail_resa(true);
        all.setMail_hebdo(true);
        model.apiSetPref(all, ok -> saved[0] = ok);
        waitFor(() -> saved[0] != null);
        assertFalse(saved[0]);
        assertEquals(prefBefore, sophie.getJSONObject("pref").toString());

        // L'écran des préférences ne peut rien charger : message, puis fermeture
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The wait needs both conditions: a dialog must exist, and its message must be the
        // connection error, not some other dialog's text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && prefs.getString(R.string.error_connection).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog cannot be dismissed, and OK stays disabled. The only way out is the negative
        // button, which must finish the screen.
        assertFalse(shadowOf(alert).isCancelable());
        assertFalse(prefs.findViewById(R.id.btn_ok).isEnabled());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's follow-up work is posted to the main looper. Idling it runs that work before
        // the screen is checked for finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.isFinishing());
    }

    private static int groups(MainActivity main) {
        return ((ExpandableListView) main.findViewById(R.id.menu_list)).getExpandableListAdapter().getGroupCount();
    }

    /** Runs the main looper for a while, for answers that change nothing to wait for. */
    private static void runFor(long millis) {
        // The loop uses wall-clock time because the model's requests do not run on the main
        // looper. The 10 ms sleep gives them time between idles, and an interrupt ends the wait
        // early.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }
}

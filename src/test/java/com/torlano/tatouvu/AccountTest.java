/*
 * Drives the account screens end to end under Robolectric against a test server whose stored data
 * the tests read back through server.data(). Each test builds its own activities, clicks views as
 * a user would, then idles the main looper or polls with waitFor so that requests run on worker
 * threads and their main-thread callbacks have finished before anything is asserted. Where
 * MainActivity opens LoginActivity for a result, the test builds LoginActivity from that same
 * intent and hands its result back with receiveResult, which links the two separately built
 * activities. The private helpers at the end open the menu, fill the lost-password dialog, walk
 * view trees and send key presses.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.torlano.tatouvu.activities.AccountFragment;
import com.torlano.tatouvu.activities.LoginActivity;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.activities.PreferencesActivity;
import com.torlano.tatouvu.model.Model;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * J2 (log in from the menu header, membership card, web account link, log out, lost password), J6
 * (preferences) and the mistakes LoginActivity checks.
 */
public class AccountTest extends AppTestCase {

    @Test
    public void logInFromMenuHeaderShowsCardThenLogsOut() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMenu(main);
        ExpandableListView menu = main.findViewById(R.id.menu_list);
        // Position 0 of the HeaderViewListAdapter is the header view itself, so later checks on
        // this same reference see its text change after login and after logout.
        View header = ((HeaderViewListAdapter) menu.getAdapter()).getView(0, null, menu);
        assertEquals("Connexion...", ((TextView) header.findViewById(R.id.menu_header_name)).getText().toString());
        header.performClick();
        idleMenu();

        // The menu's navigation puts the shown fragment under the tag "tag", so that is how the
        // account screen is found.
        AccountFragment account = (AccountFragment) main.getSupportFragmentManager().findFragmentByTag("tag");
        View view = account.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_no_user).getVisibility());
        view.findViewById(R.id.btn_connection).performClick();
        // The login screen is started for a result, so its intent is kept both to build
        // LoginActivity and to replay the result into MainActivity below.
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.edit_identifiant)).setText("100101");
        ((EditText) login.findViewById(R.id.edit_psw)).setText("soleil");
        // The OK button is visible only once both fields are filled; with the password empty it is
        // INVISIBLE, as the refusal test checks.
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_ok).getVisibility());
        login.findViewById(R.id.btn_ok).performClick();
        // The login request runs on a worker thread, so the test polls until the activity
        // finishes, which it only does on success.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result of the separately built LoginActivity is delivered to MainActivity by hand;
        // the idle that follows lets the account fragment and the menu header refresh.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        // La carte d'adhérent
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_with_user).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.layout_no_user).getVisibility());
        assertEquals("100101", text(view, R.id.text_carte));
        assertEquals("CM-4821", text(view, R.id.text_cle));
        assertEquals("Martin", text(view, R.id.text_nom));
        assertEquals("Claire", text(view, R.id.text_prenom));
        assertEquals("2016", text(view, R.id.value_since));
        // The expected validity is read from the server's own record for the first member, so no
        // date is written into the test.
        assertEquals(server.data().getJSONArray("members").getJSONObject(0).getString("expire"), text(view, R.id.value_validity));
        assertEquals(View.GONE, view.findViewById(R.id.text_expire).getVisibility());
        // Le menu du membre
        assertEquals("Claire M.", ((TextView) header.findViewById(R.id.menu_header_name)).getText().toString());
        // A member sees 5 menu groups against the 2 a guest sees, as checked after logout.
        assertEquals(5, menu.getExpandableListAdapter().getGroupCount());
        String token = Model.getInstance().getUser().getToken();
        // The server's tokens table must map the session token the app now holds, which shows the
        // login created a live session on the server side.
        assertEquals(101, server.data().getJSONObject("tokens").getInt(token));

        // Le lien vers le compte sur le site porte le jeton de la session
        view.findViewById(R.id.web_button).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The URL is passed as the failure message so a mismatch prints it; it must carry the
        // mobile login page and end with the current token.
        assertTrue(web.getDataString(), web.getDataString().contains("wwa_LoginMobile?") && web.getDataString().endsWith("&token=" + token));

        // Déconnexion, après confirmation
        view.findViewById(R.id.btn_deconnection).performClick();
        // Logout happens only after the confirmation dialog's positive button, so the view is
        // unchanged until this click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_no_user).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.layout_with_user).getVisibility());
        assertNull(Model.getInstance().getUser());
        assertEquals("Connexion...", ((TextView) header.findViewById(R.id.menu_header_name)).getText().toString());
        assertEquals(2, menu.getExpandableListAdapter().getGroupCount());
        JSONObject tokens = server.data().getJSONObject("tokens");
        // The local logout is visible after one idle, but the server drops the token through its
        // own request, so the removal is polled.
        waitFor(() -> !tokens.has(token));
    }

    @Test
    public void lostPasswordSendsOrShowsServerMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        askNewPassword(login, "julien.dubois@mail.example");
        // Until the answer arrives the latest alert is still the lost-password input dialog, so
        // the title is matched as well as the presence of a dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && login.getString(R.string.lost_success_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(login.getString(R.string.lost_success_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // An address with no member makes the server refuse, and its text is shown as is under the
        // "désolé" title.
        askNewPassword(login, "inconnu@mail.example");
        waitFor(() -> "Aucun adhérent n'a cette adresse e-mail.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(login.getString(R.string.desole), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void loginRefusesEmptyFieldAndWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText carte = login.findViewById(R.id.edit_identifiant);
        EditText psw = login.findViewById(R.id.edit_psw);

        // Champs vides : Entrée dans le mot de passe ne lance pas la connexion
        pressEnter(psw);
        assertFalse(connecting());
        carte.setText("100102");
        assertEquals(View.INVISIBLE, login.findViewById(R.id.btn_ok).getVisibility());
        // A card number alone is not enough either: the password is still empty.
        pressEnter(psw);
        assertFalse(connecting());

        // Mauvais mot de passe : le message du serveur, puis le champ est vidé
        psw.setText("coulise");
        login.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Numéro de carte ou mot de passe incorrect.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.desole), shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The password field is cleared only when the alert is dismissed, hence the click and idle
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", psw.getText().toString());
        assertFalse(login.isFinishing());
        assertNull(Model.getInstance().getUser());
    }

    @Test
    public void preferencesLoadFromServerAndSave() throws Exception {
        // Logging in before MainActivity is built makes it start with a member, so the preferences
        // entry exists in the menu.
        logIn("100103", "rideau");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(main, 3, 3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        PreferencesActivity prefs = controller.get();
        Switch mailResa = prefs.findViewById(R.id.switch_mail_resa);
        Switch notifResa = prefs.findViewById(R.id.switch_notif_resa);
        Switch mailHebdo = prefs.findViewById(R.id.switch_mail_hebdo);
        Switch promoFlash = prefs.findViewById(R.id.switch_promo_flash);
        Switch privateMess = prefs.findViewById(R.id.switch_private_mess);
        // The OK button is enabled once the preferences have come back from the server, so the
        // switch states are read only after that.
        waitFor(() -> prefs.findViewById(R.id.btn_ok).isEnabled());
        assertFalse(mailResa.isChecked());
        assertTrue(notifResa.isChecked());
        assertFalse(mailHebdo.isChecked());
        assertFalse(promoFlash.isChecked());
        assertFalse(privateMess.isChecked());

        // Each click flips one switch: mail_hebdo goes from false to true and notif_resa from true
        // to false, which is exactly what the saved JSON below must show.
        mailHebdo.performClick();
        notifResa.performClick();
        prefs.findViewById(R.id.btn_ok).performClick();
        waitFor(prefs::isFinishing);
        JSONObject pref = server.data().getJSONArray("members").getJSONObject(2).getJSONObject("pref");
        // The stored object is compared as text, so both the values and the order of keys the
        // server keeps must match.
        assertEquals("{\"mail_resa\":false,\"notif_resa\":false,\"mail_hebdo\":true,\"promo_flash\":false,\"private_mess\":false}",
                pref.toString());
    }

    private static void openMenu(MainActivity main) {
        // The info image opens the side menu; after idling its group must be visible.
        main.findViewById(R.id.img_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_group).getVisibility());
    }

    /** Runs the menu's slide-out animation and the navigation that follows it. */
    private static void idleMenu() {
        // 500 ms of looper time covers the animation and the delayed navigation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void askNewPassword(LoginActivity login, String email) {
        login.findViewById(R.id.lost_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.lost_dialog_title), shadowOf(dialog).getTitle().toString());
        EditText input = findEditText(dialog.getWindow().getDecorView());
        assertNotNull(input);
        input.setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first over the dialog's view tree; the first EditText in child order is returned, null
     * when there is none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Whether LoginActivity has shown its "connexion en cours" progress. */
    private static boolean connecting() {
        // Every ProgressDialog shown so far counts, dismissed or not, so a connection attempt at
        // any point in the test makes this true.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog);
    }

    private static void pressEnter(View v) {
        // Both the down and the up events are sent so a listener acting on either one sees the
        // key; the idle then runs what it posted.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

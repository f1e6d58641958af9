/*
 * Drives the past-bookings list reached through menu entry 1/1 of MainActivity, with all data
 * coming from the test server. One test follows a row to the show's detail screen and to the
 * member's critique editor. The other ends the session on the server so the list request fails,
 * first with nothing cached and then with a cached answer. pastList looks the fragment up again on
 * each call, under the tag "tag". The failure test depends on order: the start-up relogin must
 * replace the model's user before its token is removed from the server's "tokens" map, and a
 * cached list exists only after one request has succeeded.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.torlano.tatouvu.activities.DetailSpectacleActivity;
import com.torlano.tatouvu.activities.EditCritiqueActivity;
import com.torlano.tatouvu.activities.ListePastResasFragment;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J23 past bookings (menu 1/1), leading to the member's critique of the show;
 * with no cached list a failed request shows the connection alert, with a cached list it does not.
 */
public class PastBookingTest extends AppTestCase {

    /**
     * Opens menu 1/1 and returns the list inside the fragment registered under "tag". The cast
     * expects a ListePastResasFragment there, and getView must not be null, so the fragment has to
     * be shown by the time clickMenu returns.
     */
    private static ListView pastList(MainActivity main) {
        clickMenu(main, 1, 1);
        ListePastResasFragment fragment = (ListePastResasFragment) main.getSupportFragmentManager().findFragmentByTag("tag");
        return fragment.getView().findViewById(R.id.list_resa);
    }

    @Test
    public void pastBookingLeadsToMyCritique() {
        member("100101", "soleil");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = pastList(main);
        // The adapter is filled from the server after the screen opens, so the count is polled
        // through waitFor rather than read at once; member 100101 has exactly one past booking.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("La Mouette", text(row, R.id.titleResa));
        assertEquals("Lilas Bleus", text(row, R.id.enderTitleResa));
        assertEquals("2 invitations", text(row, R.id.placesResa));
        // The button text comes from the MODIFIER string; the steps below show that this button
        // opens the existing critique 3001.
        assertEquals(main.getString(R.string.MODIFIER), text(row, R.id.action_button));

        row.findViewById(R.id.icon_spectacle).performClick();
        // getNextStartedActivity consumes the recorded intent, so the later call after the
        // critique button sees only the intent that button started.
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailSpectacleActivity.class.getName(), show.getComponent().getClassName());
        // A missing extra would read as the default 0; 12 is the show's id.
        assertEquals(12, show.getIntExtra("detail_spectacle", 0));

        row.findViewById(R.id.action_button).performClick();
        Intent critique = shadowOf(main).getNextStartedActivity();
        assertEquals(3001, critique.getIntExtra("critID", 0));
        // The editor is built from the captured intent, so it reads the same critID extra.
        EditCritiqueActivity editor = Robolectric.buildActivity(EditCritiqueActivity.class, critique).setup().get();
        // The test waits for buttons_linear to become visible before reading the title and text,
        // using it as the sign that the critique has loaded.
        waitFor(() -> editor.findViewById(R.id.buttons_linear).getVisibility() == View.VISIBLE);
        assertEquals("La Mouette", text(editor, R.id.spec_title));
        assertEquals("Une Mouette sobre et bouleversante, Nina Roussel est remarquable.", text(editor, R.id.edit_text));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.delete_button).getVisibility());
    }

    @Test
    public void failedRequestAlertsOnlyWithoutCachedList() throws Exception {
        // The old user reference is kept because the start-up relogin replaces the Model's user
        // object, and that change is how the test knows the relogin has answered.
        Model model = member("100103", "rideau");
        User before = model.getUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the start's relogin answers before the session is ended on the server
        waitFor(() -> model.getUser() != before);
        String token = model.getUser().getToken();
        // Removing the token from the server's tokens map ends the session, so later requests sent
        // with this token fail.
        server.data().optJSONObject("tokens").remove(token);

        // The latest dialog is remembered so that only an alert shown after the list request
        // counts.
        AlertDialog start = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = pastList(main);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != start);
        assertEquals(main.getString(R.string.error_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With nothing cached, the failed request leaves the list empty.
        assertEquals(0, rows.getAdapter().getCount());

        // a successful answer is cached
        server.data().optJSONObject("tokens").put(token, 103);
        // Putting the token back under member 103 restores the session, and passing through menu
        // 1/0 before returning to 1/1 makes the fragment request the list again.
        clickMenu(main, 1, 0);
        rows = pastList(main);
        // A final copy of rows is needed because the lambda cannot capture the reassigned
        // variable.
        ListView shown = rows;
        waitFor(() -> shown.getAdapter().getCount() == 1);

        // the request fails again: the cached list stays, without a new alert
        server.data().optJSONObject("tokens").remove(token);
        // last is the alert from the first failure; assertSame below proves that the second
        // failure showed no new alert.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        clickMenu(main, 1, 0);
        ListView cached = pastList(main);
        // The second failure shows no alert to wait for, so the test waits one second of
        // wall-clock time for the request to answer before checking.
        long answered = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > answered);
        assertEquals(1, cached.getAdapter().getCount());
        // The surviving row is the one from the successful request, Le Petit Prince for member
        // 103.
        assertEquals("Le Petit Prince", text(cached.getAdapter().getView(0, null, cached), R.id.titleResa));
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }
}

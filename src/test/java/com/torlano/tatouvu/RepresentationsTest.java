/*
 * Tests the representations of one show and the day-by-day representations list, both built from
 * the test server after loadConfig. Booking buttons start EditReservationActivity, captured
 * through started, with the representation passed as a Parcelable. A full representation's follow
 * icon asks for confirmation, then adds or removes the representation id in the member's fav_repr
 * on the server, and the icon's alpha shows the state. The day screen opens a date picker first.
 * Dates are chosen as offsets from the server's today through choose, and expected texts are
 * derived from the same offsets by dmy and weekday. Failure tests end the session on the server
 * only after the start-up relogin has replaced the model's user.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.tatouvu.activities.EditReservationActivity;
import com.torlano.tatouvu.activities.ListeReprDateActivity;
import com.torlano.tatouvu.activities.ListeRepresentationsActivity;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Representation;
import com.torlano.tatouvu.model.User;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J19: the representations of a show and of a day, booking from them and following a full one;
 * a day's answer without a list shows the alert.
 */
public class RepresentationsTest extends AppTestCase {

    @Test
    public void representationsOfAShowBookAndFollowAFullOne() {
        logIn("100101", "soleil");
        loadConfig();
        ListeRepresentationsActivity activity = Robolectric.buildActivity(ListeRepresentationsActivity.class,
                new Intent().putExtra("detail_spectacle", 11)).setup().get();
        ListView list = activity.findViewById(R.id.maList_resa);
        // Show 11 has four representations, and the count is polled because the list fills
        // asynchronously.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(View.GONE, activity.findViewById(R.id.zero_resa).getVisibility());

        View first = list.getAdapter().getView(0, null, list);
        // The first row is tomorrow's representation, with its date formatted by dmy.
        assertEquals(dmy(1), text(first, R.id.date_repr));
        assertEquals("21h00", text(first, R.id.heure_repr));
        assertEquals(string(R.string.RESERVER), text(first, R.id.resa_button));
        assertEquals("Dernières places", text(list.getAdapter().getView(1, null, list), R.id.dispo_repr));
        first.findViewById(R.id.resa_button).performClick();
        Intent booking = started(activity, EditReservationActivity.class);
        // 1102 is the id of the first row's representation, read back from the parcel.
        assertEquals(1102, ((Representation) booking.getParcelableExtra("repr_parcel")).getId());
        assertEquals(11, booking.getIntExtra("spec_id", 0));

        View full = list.getAdapter().getView(3, null, list);
        assertEquals(string(R.string.COMPLET), text(full, R.id.resa_button));
        ImageView follow = full.findViewById(R.id.follow_button);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        // Following asks for confirmation first; confirm checks the question and clicks OK.
        confirm("Me prévenir en cas de disponibilité ?");
        waitFor(() -> ints(101, "fav_repr").contains(1105));
        // The icon becomes fully opaque once the representation is followed, and dimmer after
        // unfollowing.
        waitFor(() -> follow.getAlpha() == 1.0f);
        follow.performClick();
        confirm("Ne plus me prévenir ?");
        waitFor(() -> !ints(101, "fav_repr").contains(1105));
        waitFor(() -> follow.getAlpha() < 1.0f);
    }

    /** A failed answer with nothing to show alerts, and OK closes the screen. */
    @Test
    public void failedRepresentationsOfAShowAlertAndClose() {
        Model model = logIn("100101", "soleil");
        loadConfig();
        User before = model.getUser();
        // This first screen gives Model.start's relogin a chance to run, and it also shows that
        // the failure below closes only the failing screen.
        ListeRepresentationsActivity started = Robolectric.buildActivity(ListeRepresentationsActivity.class,
                new Intent().putExtra("detail_spectacle", 12)).setup().get();
        // Model.start's relogin must be through before the session is ended on the server.
        waitFor(() -> model.getUser() != before);
        server.data().optJSONObject("tokens").remove(model.getUser().getToken());

        // This second screen's request fails, and there is no list to show.
        ListeRepresentationsActivity activity = Robolectric.buildActivity(ListeRepresentationsActivity.class,
                new Intent().putExtra("detail_spectacle", 12)).setup().get();
        AlertDialog alert = waitForAlert(string(R.string.error_connection));
        // OK closes only the failing screen, while the first one stays open.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(started.isFinishing());
    }

    @Test
    public void representationsOfADayByDateCategoryAndBooking() {
        logIn("100101", "soleil");
        loadConfig();
        ListeReprDateActivity activity = Robolectric.buildActivity(ListeReprDateActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_repr_date);
        TextView subtitle = activity.findViewById(R.id.subtitle_actionbar);

        // Day 0 is today, which has one representation, La Mouette.
        choose(picker(), 0);
        waitFor(() -> rows(list).getCount() == 1);
        assertEquals("La Mouette", text(rows(list).getView(0, null, list), R.id.title));
        assertEquals("1 représentation", subtitle.getText().toString());
        // The date title begins with the capitalised French weekday.
        assertTrue(((TextView) activity.findViewById(R.id.date_title)).getText().toString().startsWith(weekday(0)));

        activity.findViewById(R.id.previous_button).performClick();
        // Going back from today is refused with a toast, because today is the earliest date.
        assertEquals("Date mini", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.next_button).performClick();
        activity.findViewById(R.id.next_button).performClick();
        // Two steps forward reach today + 2, and the wait checks the subtitle too, because the
        // rows and the subtitle both update.
        waitFor(() -> rows(list).getCount() == 2 && subtitle.getText().toString().equals("2 représentations"));
        assertTrue(((TextView) activity.findViewById(R.id.date_title)).getText().toString().startsWith(weekday(2)));
        View direct = rows(list).getView(0, null, list);
        assertEquals("Cirque des étoiles", text(direct, R.id.title));
        // This representation is booked by phone, so its button reads APPELER.
        assertEquals(string(R.string.APPELER), text(direct, R.id.resa_button));
        View bookable = rows(list).getView(1, null, list);
        assertEquals("Les Fourberies de Scapin", text(bookable, R.id.title));
        bookable.findViewById(R.id.resa_button).performClick();
        Intent booking = started(activity, EditReservationActivity.class);
        assertEquals(1103, ((Representation) booking.getParcelableExtra("repr_parcel")).getId());
        assertEquals(11, booking.getIntExtra("spec_id", 0));

        activity.findViewById(R.id.catego_button).performClick();
        // Item 10 of the category dialog is Cirque. The filter applies to the rows already loaded,
        // so the checks run without waiting.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        assertEquals("Cirque", ((TextView) activity.findViewById(R.id.catego_title)).getText().toString());
        assertEquals(1, rows(list).getCount());
        assertEquals("Cirque des étoiles", text(rows(list).getView(0, null, list), R.id.title));
        assertEquals("1 représentation", subtitle.getText().toString());
    }

    @Test
    public void fullRepresentationOfADayCanBeFollowed() {
        logIn("100103", "rideau");
        loadConfig();
        ListeReprDateActivity activity = Robolectric.buildActivity(ListeReprDateActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_repr_date);
        // Fifteen days ahead, member 103 sees one representation, and it is full.
        choose(picker(), 15);
        waitFor(() -> rows(list).getCount() == 1);

        View full = rows(list).getView(0, null, list);
        assertEquals(string(R.string.COMPLET), text(full, R.id.resa_button));
        ImageView follow = full.findViewById(R.id.follow_button);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        confirm("Me prévenir en cas de disponibilité ?");
        // Following stores 1105 in member 103's fav_repr, and unfollowing removes it.
        waitFor(() -> ints(103, "fav_repr").contains(1105));
        follow.performClick();
        confirm("Ne plus me prévenir ?");
        waitFor(() -> !ints(103, "fav_repr").contains(1105));
    }

    /** Cancelling the first date picker closes the screen; an answer without a list alerts. */
    @Test
    public void dayScreenWithoutDateClosesAndAnswerWithoutListAlerts() {
        Model model = logIn("100101", "soleil");
        loadConfig();
        User before = model.getUser();
        ListeReprDateActivity cancelled = Robolectric.buildActivity(ListeReprDateActivity.class).setup().get();
        // Cancelling the date picker shown at start closes the screen.
        picker().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());

        // Model.start's relogin must be through before the session is ended on the server.
        waitFor(() -> model.getUser() != before);
        ListeReprDateActivity activity = Robolectric.buildActivity(ListeReprDateActivity.class).setup().get();
        // The token is removed after the screen is built but before a date is picked, so only the
        // day's request fails.
        server.data().optJSONObject("tokens").remove(model.getUser().getToken());
        choose(picker(), 1);
        // This failure shows the internal-error alert rather than the connection one, and the
        // screen stays open with the empty subtitle.
        waitForAlert(string(R.string.error_internal));
        assertEquals("Aucune représentation", ((TextView) activity.findViewById(R.id.subtitle_actionbar)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    // --- helpers ---

    private static DatePickerDialog picker() {
        // Returns the first date picker among the shown dialogs that is still showing, because
        // earlier dialogs may have been dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof DatePickerDialog && d.isShowing()) return (DatePickerDialog) d;
        throw new AssertionError("no date picker");
    }

    /** Picks the day that is `days` after the server's today and confirms. */
    private static void choose(DatePickerDialog picker, int days) {
        LocalDate d = server.today().plusDays(days);
        // DatePickerDialog counts months from 0, hence the minus one.
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        // OK followed by idling lets the screen's date handler run and start its request.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String weekday(int days) {
        // Full French weekday name, capitalised and followed by a space, so a Monday gives "Lundi
        // ".
        String w = server.today().plusDays(days).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.FRENCH);
        return Character.toUpperCase(w.charAt(0)) + w.substring(1) + " ";
    }

    private static String dmy(int days) {
        LocalDate d = server.today().plusDays(days);
        // Day, month and year are zero-padded, and Locale.ROOT keeps the digits ASCII.
        return String.format(Locale.ROOT, "%02d/%02d/%04d", d.getDayOfMonth(), d.getMonthValue(), d.getYear());
    }

    /** Checks the latest alert's message and clicks OK. */
    private static void confirm(String message) {
        // Reads the latest alert, so it must be called right after the click that shows it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

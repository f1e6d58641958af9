/*
 * Drives the booking screens through Robolectric: each test logs a member in against the server
 * AppTestCase starts, builds each activity from the intent the previous screen started, clicks its
 * buttons, then checks the texts shown and the server's data. The tests rest on the server's data
 * (members, representations, bookings, tokens) and on waitFor to let requests on worker threads
 * finish. member() reads the config before the login, and bookFromList waits for the limits before
 * a test touches the counters.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.torlano.tatouvu.activities.DetailReservationActivity;
import com.torlano.tatouvu.activities.DetailSpectacleActivity;
import com.torlano.tatouvu.activities.DetailTheatreActivity;
import com.torlano.tatouvu.activities.EditReservationActivity;
import com.torlano.tatouvu.activities.ListeRepresentationsActivity;
import com.torlano.tatouvu.activities.ListeReservationsFragment;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.activities.SelectSansCarteActivity;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Representation;
import com.torlano.tatouvu.model.SansCarte;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J21 book seats (for a guest without a card), J22 my bookings and one booking (open its show and
 * theatre, change its seats, cancel it), and the booking rules they rest on: the limits from
 * apiCheckRepr bound the counters; a server ERR with retry keeps the form behind a dialog, without
 * retry its message replaces the form.
 */
public class BookingTest extends AppTestCase {

    /**
     * Two decimals in the default locale, so 30 gives "30,00 €" under a French locale and "30.00
     * €" under an English one; tests compare it with the app's own price texts.
     */
    static String euros(float amount) {
        return String.format(Locale.getDefault(), "%.2f", amount) + " €";
    }

    /** The booking screen as ListeRepresentationsActivity opens it from the RESERVER button of repr. */
    private static EditReservationActivity bookFromList(int spec, int repr) {
        // Opens the list of show spec, finds the row of repr among the adapter's items, clicks its
        // RESERVER button and builds the booking screen from the intent the list started.
        ListeRepresentationsActivity list = Robolectric.buildActivity(ListeRepresentationsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ListeRepresentationsActivity.class).putExtra("detail_spectacle", spec)).setup().get();
        ListView rows = list.findViewById(R.id.maList_resa);
        waitFor(() -> rows.getAdapter().getCount() > 0);
        // repr must be in the list: the loop has no other stop than a matching id.
        int i = 0;
        while (((Representation) rows.getAdapter().getItem(i)).getId() != repr) i++;
        rows.getAdapter().getView(i, null, rows).findViewById(R.id.resa_button).performClick();
        // getNextStartedActivity takes the intent the RESERVER click queued, so it must run right
        // after the click.
        EditReservationActivity edit = Robolectric.buildActivity(EditReservationActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // the default counts of formule "1" are set once apiCheckRepr has given the limits
        waitFor(() -> edit.findViewById(R.id.resa_button).getVisibility() == View.VISIBLE);
        return edit;
    }

    @Test
    public void bookSeatsForAGuest() throws Exception {
        // Claire Martin (card 100101) is the member, and so the beneficiary the form shows first.
        member("100101", "soleil");
        EditReservationActivity edit = bookFromList(16, 1602);
        assertEquals("Antigone", text(edit, R.id.spec_title));
        assertEquals("Claire Martin", text(edit, R.id.beneficiaire));
        // Default counts of formule "1": one invitation and one seat at the first tarif.
        assertEquals("1", text(edit, R.id.nb_inv));
        assertEquals("1", text(edit, R.id.nb_tp1));

        // The picker's intent is kept, as receiveResult needs it to hand the choice back.
        edit.findViewById(R.id.sc_button).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        SelectSansCarteActivity select = Robolectric.buildActivity(SelectSansCarteActivity.class, pick).setup().get();
        ExpandableListView guests = select.findViewById(R.id.list_pers);
        // Group 1 of the picker holds the guests; the test waits until both have loaded.
        waitFor(() -> guests.getExpandableListAdapter().getChildrenCount(1) == 2);
        // Lucie Bernard has no phone: she cannot be chosen
        clickGuest(guests, 9003);
        // A guest without a phone gets the "Incomplet" alert, and the picker stays open.
        assertEquals("Incomplet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(select.isFinishing());
        clickGuest(guests, 9001);
        assertTrue(select.isFinishing());
        // Hands the picker's result code and intent back to the booking screen, as Android does
        // when the picker returns.
        shadowOf(edit).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        assertEquals("Paul Durand", text(edit, R.id.beneficiaire));
        // With a guest as beneficiary the invitations drop to 0 and their plus button is disabled.
        assertEquals("0", text(edit, R.id.nb_inv));
        assertFalse(edit.findViewById(R.id.inv_plus).isEnabled());
        edit.findViewById(R.id.tp1_plus).performClick();
        // 0 invitations plus 1 default seat plus 1 added at the first tarif gives 2 seats.
        assertEquals("2 places", text(edit, R.id.nb_places));

        edit.findViewById(R.id.resa_button).performClick();
        // confirm() clicks the positive button of the confirmation, whose message gives the seat
        // count and the total price.
        assertEquals("2 places pour " + euros(30), shadowOf(confirm()).getMessage().toString());
        // Success also shows in error_view, told apart by its ✅ prefix.
        waitFor(() -> edit.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        assertTrue(text(edit, R.id.error_desc).startsWith("✅ Réservation confirmée."));

        JSONArray all = server.data().getJSONArray("reservations");
        // The new booking is the last entry of the server's reservations: pers is the member, sc
        // the chosen guest 9001.
        JSONObject booked = all.getJSONObject(all.length() - 1);
        assertEquals(101, booked.getInt("pers"));
        assertEquals(1602, booked.getInt("repr"));
        assertEquals(9001, booked.getInt("sc"));
        assertEquals(0, booked.getInt("inv"));
        assertEquals(2, booked.getInt("tp1"));
    }

    /**
     * Finds the index of guest id in group 1 and clicks that row; the id must be there, as the
     * loop only stops on a match.
     */
    private static void clickGuest(ExpandableListView guests, int id) {
        int child = 0;
        while (((SansCarte) guests.getExpandableListAdapter().getChild(1, child)).getId() != id) child++;
        guests.performItemClick(null, guests.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, child)), id);
    }

    @Test
    public void myBookingsChangeAndCancelOne() throws Exception {
        // Julien (card 100102) holds bookings 7003 and 7004.
        member("100102", "coulisse");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Group 1, child 0 of the slide menu opens the bookings list.
        clickMenu(main, 1, 0);
        ListeReservationsFragment fragment = (ListeReservationsFragment) main.getSupportFragmentManager().findFragmentByTag("tag");
        ListView rows = fragment.getView().findViewById(R.id.list_resa);
        // Julien's booking 7004 is past: only 7003 is listed
        waitFor(() -> rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Cirque des étoiles", text(row, R.id.titleResa));
        assertEquals("2 places pour " + euros(30), text(row, R.id.placesResa));

        // Clicking the row opens that booking's detail screen.
        rows.performItemClick(row, 0, rows.getAdapter().getItemId(0));
        DetailReservationActivity detail = Robolectric.buildActivity(DetailReservationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Chapiteau de Montreuil", text(detail, R.id.txt_theatre));
        assertEquals("2 places", text(detail, R.id.nbPlce_detail));
        ((View) detail.findViewById(R.id.txt_spectacle).getParent()).performClick();
        Intent show = shadowOf(detail).getNextStartedActivity();
        assertEquals(DetailSpectacleActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(15, show.getIntExtra("detail_spectacle", 0));
        ((View) detail.findViewById(R.id.txt_theatre).getParent()).performClick();
        Intent theatre = shadowOf(detail).getNextStartedActivity();
        assertEquals(DetailTheatreActivity.class.getName(), theatre.getComponent().getClassName());
        assertEquals(4, theatre.getIntExtra("detail_theatre", 0));

        // change seats: 2 -> 3 at the first tarif
        detail.findViewById(R.id.mod_button).performClick();
        // mod_button opens the booking screen for this booking's seats.
        EditReservationActivity edit = Robolectric.buildActivity(EditReservationActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // formule_repr gains text once the form is filled, so the counters are read only after
        // that.
        waitFor(() -> text(edit, R.id.formule_repr).length() > 0);
        assertEquals("2", text(edit, R.id.nb_tp1));
        edit.findViewById(R.id.tp1_plus).performClick();
        edit.findViewById(R.id.resa_button).performClick();
        confirm();
        waitFor(() -> edit.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        assertEquals("✅ Votre modification a bien été prise en compte.", text(edit, R.id.error_desc));
        // The server now holds 3 seats at the first tarif for 7003.
        assertEquals(3, find("reservations", 7003).getInt("tp1"));
        // The detail screen, still open, shows the new count once the change has been applied.
        waitFor(() -> text(detail, R.id.nbPlce_detail).equals("3 places"));

        // cancel it
        detail.findViewById(R.id.sup_button).performClick();
        confirm();
        // Cancelling closes the detail screen; the booking is gone from the server, then from the
        // list fragment.
        waitFor(detail::isFinishing);
        assertNull(find("reservations", 7003));
        waitFor(() -> rows.getAdapter().getCount() == 0);
    }

    @Test
    public void checkReprLimitsBoundTheCounters() {
        // Claire books on show 11.
        member("100101", "soleil");
        // 1103: 2 seats left, 1 invitation, 1 seat at a tarif, two tarifs
        EditReservationActivity edit = bookFromList(11, 1103);
        assertEquals("1", text(edit, R.id.nb_inv));
        assertEquals("1", text(edit, R.id.nb_tp1));
        // The first tarif's limit shows as its available seats.
        assertEquals("(1 place dispo)", text(edit, R.id.dispo_tp1));

        // Both counters already stand at their limit of 1, so these clicks change nothing.
        edit.findViewById(R.id.inv_plus).performClick();
        edit.findViewById(R.id.tp1_plus).performClick();
        assertEquals("1", text(edit, R.id.nb_inv));
        assertEquals("1", text(edit, R.id.nb_tp1));
        // a seat of the second tarif takes one back from the first: the total stays at max_places
        edit.findViewById(R.id.tp2_plus).performClick();
        assertEquals("1", text(edit, R.id.nb_tp2));
        assertEquals("0", text(edit, R.id.nb_tp1));
        // 1 invitation + 0 + 1 at the second tarif = 2 seats, the limit.
        assertEquals("2 places", text(edit, R.id.nb_places));
    }

    /** Past its closing hour (here 0h on its day, today) a representation shows CLÔTURÉ and is refused. */
    @Test
    public void representationPastItsClosingHourIsClosedAndRefused() throws Exception {
        member("100101", "soleil");
        // Edits the server's data directly; the app only sees it on its next request.
        find("representations", 1202).put("clo_heure", 0);
        ListeRepresentationsActivity list = Robolectric.buildActivity(ListeRepresentationsActivity.class,
                new Intent().putExtra("detail_spectacle", 12)).setup().get();
        ListView rows = list.findViewById(R.id.maList_resa);
        waitFor(() -> rows.getAdapter().getCount() > 0);
        Representation closed = (Representation) rows.getAdapter().getItem(0);
        assertEquals(1202, closed.getId());
        // The row's button reads CLÔTURÉ instead of offering a booking.
        assertEquals(string(R.string.CLOTURE), text(rows.getAdapter().getView(0, null, rows), R.id.resa_button));

        // a form opened before the closing hour: apiCheckRepr refuses it now
        EditReservationActivity edit = Robolectric.buildActivity(EditReservationActivity.class,
                new Intent().putExtra("repr_parcel", closed).putExtra("spec_id", 12)).setup().get();
        waitFor(() -> edit.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        assertEquals("Les réservations sont closes pour cette représentation.", text(edit, R.id.error_desc));
    }

    @Test
    public void serverErrorKeepsOrReplacesTheForm() {
        // The model is kept to read the session token later.
        Model model = member("100101", "soleil");
        // retry false: Claire already holds 7001 on 1102, the message replaces the form
        EditReservationActivity edit = bookFromList(11, 1102);
        edit.findViewById(R.id.resa_button).performClick();
        confirm();
        waitFor(() -> edit.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        // Without retry, the form view is hidden and only the message stays.
        assertEquals(View.GONE, edit.findViewById(R.id.resa_view).getVisibility());
        assertEquals("Vous avez déjà une réservation pour cette représentation.", text(edit, R.id.error_desc));

        // retry true: the session has ended on the server, a dialog shows and the form stays
        EditReservationActivity again = bookFromList(11, 1102);
        // Removing the token from the server's tokens ends the session there, while the app still
        // holds it.
        server.data().optJSONObject("tokens").remove(model.getUser().getToken());
        again.findViewById(R.id.resa_button).performClick();
        AlertDialog confirmation = confirm();
        // Waits for a second alert, so that the one checked is not the confirmation.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirmation);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(confirmation, message);
        assertEquals("Votre session a expiré, merci de vous reconnecter.", shadowOf(message).getMessage().toString());
        // With retry, the form stays shown behind the dialog and error_view stays hidden.
        assertEquals(View.VISIBLE, again.findViewById(R.id.resa_view).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.error_view).getVisibility());
    }
}

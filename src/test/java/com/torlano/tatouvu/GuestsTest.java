/*
 * Exercises the list of guests without a card and their editor, checking the sans_carte entries
 * the test server holds after each action. openGuests reaches the list the way the Mes listes menu
 * does, openRow opens the editor for one row, and comeBack replays the list's lifecycle so it
 * loads again. The tests add a guest and delete it, and show that a guest tied to a coming booking
 * can only be edited.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.torlano.tatouvu.activities.EditSansCarteActivity;
import com.torlano.tatouvu.activities.ListeSansCarteActivity;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.activities.MesListesFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J24 guests without a card (Mes listes -> ListeSansCarteActivity, EditSansCarteActivity): add one,
 * then delete it; a guest with a coming booking can be changed but not deleted.
 */
public class GuestsTest extends AppTestCase {

    /** The guests' list as Mes listes (menu 3/1) opens it. */
    private static ActivityController<ListeSansCarteActivity> openGuests() {
        // Each call builds a fresh main screen; the list activity is taken from the intent it
        // starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(main, 3, 1);
        MesListesFragment lists = (MesListesFragment) main.getSupportFragmentManager().findFragmentByTag("tag");
        ExpandableListView items = lists.getView().findViewById(R.id.list_view);
        // The guest list is child 0 of group 2; getFlatListPosition turns that packed position
        // into the flat index performItemClick expects.
        items.performItemClick(null, items.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
        return Robolectric.buildActivity(ListeSansCarteActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static EditSansCarteActivity openRow(ListeSansCarteActivity list, int position) {
        ListView rows = list.findViewById(R.id.list_pers);
        // The adapter's real item id is passed with the position, so a listener reading the id
        // sees what a real tap would give.
        rows.performItemClick(null, position, rows.getAdapter().getItemId(position));
        return Robolectric.buildActivity(EditSansCarteActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Back on the list from the edit screen: onStart loads it again. */
    private static void comeBack(ActivityController<ListeSansCarteActivity> list) {
        list.pause().stop().restart().resume();
    }

    @Test
    public void addThenDeleteAGuest() throws Exception {
        // Logs in as member 101, whose id becomes the owner of the guest added below.
        member("100101", "soleil");
        ActivityController<ListeSansCarteActivity> controller = openGuests();
        ListeSansCarteActivity list = controller.get();
        ListView rows = list.findViewById(R.id.list_pers);
        // The server holds three guests but the list shows two, only those of member 101.
        waitFor(() -> rows.getAdapter().getCount() == 2);
        // A guest's title is the last name followed by the first name, as "Petit Jeanne" shows
        // further down.
        assertEquals("Bernard Lucie", text(rows.getAdapter().getView(0, null, rows), R.id.title));
        assertEquals("2 personnes", text(list, R.id.subtitle_actionbar));

        list.findViewById(R.id.img_ops).performClick();
        EditSansCarteActivity add = Robolectric.buildActivity(EditSansCarteActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // A new guest has nothing to delete, so the delete button is hidden.
        assertEquals(View.GONE, add.findViewById(R.id.delete_button).getVisibility());
        ((EditText) add.findViewById(R.id.sc_nom)).setText("Petit");
        ((EditText) add.findViewById(R.id.sc_prenom)).setText("Jeanne");
        ((EditText) add.findViewById(R.id.sc_tel)).setText("0655555555");
        // every field is needed: the first one empty is named and nothing is sent
        add.findViewById(R.id.add_button).performClick();
        // Name, first name and phone are filled and the email is the first empty field, so it is
        // the one named.
        assertEquals("Veuillez renseigner l'adresse email.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Still three entries: the refused attempt sent nothing to the server.
        assertEquals(3, server.data().getJSONArray("sans_carte").length());
        ((EditText) add.findViewById(R.id.sc_email)).setText("jeanne.petit@mail.example");
        add.findViewById(R.id.add_button).performClick();
        waitFor(add::isFinishing);
        JSONArray guests = server.data().getJSONArray("sans_carte");
        // New guests are appended, so the last entry is the one just added.
        JSONObject added = guests.getJSONObject(guests.length() - 1);
        assertEquals("Petit", added.getString("nom"));
        // The owner stored is the logged-in member 101.
        assertEquals(101, added.getInt("pers"));

        comeBack(controller);
        // The new guest is the third row, at position 2.
        waitFor(() -> rows.getAdapter().getCount() == 3);
        assertEquals("Petit Jeanne", text(rows.getAdapter().getView(2, null, rows), R.id.title));
        EditSansCarteActivity edit = openRow(list, 2);
        assertEquals("Jeanne", ((EditText) edit.findViewById(R.id.sc_prenom)).getText().toString());
        edit.findViewById(R.id.delete_button).performClick();
        // The deletion is only sent once the confirmation dialog is accepted.
        confirm();
        waitFor(edit::isFinishing);
        // find with a table name returns null once no entry of sans_carte has that id.
        assertNull(find("sans_carte", added.getInt("id")));
        comeBack(controller);
        // After the deletion the list is back to the member's two guests.
        waitFor(() -> rows.getAdapter().getCount() == 2);
    }

    @Test
    public void guestWithComingBookingIsChangedNotDeleted() throws Exception {
        member("100101", "soleil");
        ListeSansCarteActivity list = openGuests().get();
        ListView rows = list.findViewById(R.id.list_pers);
        waitFor(() -> rows.getAdapter().getCount() > 0);
        // Paul Durand (9001) is the guest of Claire's booking 7006
        EditSansCarteActivity edit = openRow(list, 1);
        assertEquals("Durand", ((EditText) edit.findViewById(R.id.sc_nom)).getText().toString());
        // Deleting a guest tied to a booking is not offered, but the editor still opens and saves
        // changes.
        assertEquals(View.GONE, edit.findViewById(R.id.delete_button).getVisibility());
        assertEquals("MODIFIER", text(edit, R.id.add_button));
        ((EditText) edit.findViewById(R.id.sc_tel)).setText("0698989898");
        edit.findViewById(R.id.add_button).performClick();
        waitFor(edit::isFinishing);
        // Saving changes the stored phone of guest 9001 in place of adding a guest.
        assertEquals("0698989898", find("sans_carte", 9001).getString("tel"));
    }
}

/*
 * Covers the notification list reached from the header bell. The first test checks the badge
 * count, the list and what its rows open, then deletes one notification in edit mode and all of
 * them through a confirmed dialog. It checks each step against the server's data and the member's
 * notification count. The second test shows that a theatre row opens its theatre and a reminder of
 * a booking no longer available shows a message. A row naming nothing, or only a representation,
 * shows no arrow and opens nothing. The third test shows that a delete the server refuses keeps
 * the row. Server data is edited while holding the server's lock, and each member's list is loaded
 * before any row is used.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.torlano.tatouvu.activities.DetailReservationActivity;
import com.torlano.tatouvu.activities.DetailSpectacleActivity;
import com.torlano.tatouvu.activities.DetailTheatreActivity;
import com.torlano.tatouvu.activities.ListeNotificationsActivity;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.model.Model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J28 Notifications: the header bell, the list, opening what a notification names, deleting one or all. */
public class NotificationsTest extends AppTestCase {

    @Test
    public void notificationsOpenAndDelete() throws Exception {
        // the app is started, then the member logs in (bookings are read against the shows of the config)
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Model.getInstance().getConfig().getSpectacles().size() > 0);
        logIn("100101", "soleil");
        View header = main.getSupportFragmentManager().findFragmentByTag("tag").getView();
        // The badge shows 2, matching the two notifications the list then loads for this member.
        assertEquals("2", text(header, R.id.notif_badge));
        header.findViewById(R.id.img_notif).performClick();
        ListeNotificationsActivity notifs = startNext(main, ListeNotificationsActivity.class);
        ListView list = notifs.findViewById(R.id.list_notif);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("2 notifications", subtitle(notifs));
        assertEquals("Rappel", text(rowView(list, 0), R.id.title));
        // A row's date line ends with the notification's time, formatted as " à 10h00".
        assertTrue(text(rowView(list, 0), R.id.date).endsWith(" à 10h00"));

        // a row opens the booking or the show it names
        list.performItemClick(null, 0, 0);
        Intent resa = shadowOf(notifs).getNextStartedActivity();
        assertEquals(DetailReservationActivity.class.getName(), resa.getComponent().getClassName());
        assertEquals(7001, resa.getIntExtra("detail_resa", 0));
        list.performItemClick(null, 1, 0);
        Intent spec = shadowOf(notifs).getNextStartedActivity();
        assertEquals(DetailSpectacleActivity.class.getName(), spec.getComponent().getClassName());
        assertEquals(16, spec.getIntExtra("detail_spectacle", 0));

        // "more" > modify: a row's cross deletes it; OK leaves the edit mode
        notifs.more(notifs.findViewById(R.id.img_more));
        clickPopupItem(R.id.more_modify);
        // Deleting row 1 removes notification 8002 on the server. It also lowers the member's
        // count from 2 to 1.
        rowView(list, 1).findViewById(R.id.delete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertNull(find(8002));
        assertEquals("1 notification", subtitle(notifs));
        assertEquals(1, Model.getInstance().getUser().getNb_notif());
        notifs.findViewById(R.id.right_button).performClick();

        // "more" > delete all, confirmed
        notifs.more(notifs.findViewById(R.id.img_more));
        clickPopupItem(R.id.more_delete_all);
        // Delete all goes through a confirmation dialog. Only the positive button clears the list,
        // the server's entries and the member's count.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertNull(find(8001));
        assertEquals("Aucune notification", subtitle(notifs));
        assertEquals(View.VISIBLE, notifs.findViewById(R.id.zero_notif).getVisibility());
        assertEquals(0, Model.getInstance().getUser().getNb_notif());
    }

    /** A theatre opens; a booking the member no longer has is said to be gone; a row naming nothing, or a representation only, opens nothing. */
    @Test
    public void rowsOpenWhatTheyName() throws Exception {
        logIn("100102", "coulisse");
        ListeNotificationsActivity julien = open();
        ListView theatres = julien.findViewById(R.id.list_notif);
        // Rows are found by title, not by a fixed position. The theatre row must open theatre 2.
        theatres.performItemClick(null, position(theatres, "Théâtre favori"), 0);
        Intent thea = shadowOf(julien).getNextStartedActivity();
        assertEquals(DetailTheatreActivity.class.getName(), thea.getComponent().getClassName());
        assertEquals(2, thea.getIntExtra("detail_theatre", 0));

        synchronized (server) {   // a reminder of Sophie's booking 7005, whose day is past
            server.data().getJSONArray("notifications").put(new JSONObject().put("id", 8010).put("pers", 103).put("date", "01/01/2020")
                    .put("heure", "10h00").put("type", "RESA").put("titre", "Rappel").put("texte", "Le Petit Prince").put("resa", 7005));
            server.data().getJSONArray("notifications").put(new JSONObject().put("id", 8012).put("pers", 103).put("date", "01/01/2020")
                    .put("heure", "11h00").put("type", "REPR").put("titre", "Séance").put("texte", "Le Petit Prince").put("repr", 1203));
        }
        // The config is reloaded before the second member logs in, as in the first test, since
        // bookings are read against the config's shows.
        Model.getInstance().apiGetConfig();
        waitFor(() -> Model.getInstance().getConfig().getSpectacles().size() > 0);
        logIn("100103", "rideau");
        ListeNotificationsActivity sophie = open();
        ListView list = sophie.findViewById(R.id.list_notif);
        // The "Bienvenue" row and the representation-only "Séance" row both keep their arrow
        // invisible. Clicking either starts no activity.
        int none = position(list, "Bienvenue");
        assertEquals(View.INVISIBLE, rowView(list, none).findViewById(R.id.flech).getVisibility());
        assertEquals(View.INVISIBLE, rowView(list, position(list, "Séance")).findViewById(R.id.flech).getVisibility());
        list.performItemClick(null, none, 0);
        assertNull(shadowOf(sophie).getNextStartedActivity());
        list.performItemClick(null, position(list, "Rappel"), 0);
        assertNull(shadowOf(sophie).getNextStartedActivity());
        // The "Rappel" row names booking 7005, which gives a message instead of opening a screen.
        assertEquals("Cette réservation n'est plus disponible.", alertMessage());
    }

    /** A delete the server refuses (deleted meanwhile elsewhere) says so and keeps the row. */
    @Test
    public void refusedDeleteKeepsRow() throws Exception {
        synchronized (server) {
            server.data().getJSONArray("notifications").put(new JSONObject().put("id", 8011).put("pers", 102).put("date", "01/01/2020").put("heure", "09h00")
                    .put("type", "INFO").put("titre", "Changement d'horaire").put("texte", "La permanence ouvre à 15h."));
        }
        logIn("100102", "coulisse");
        ListeNotificationsActivity notifs = open();
        ListView list = notifs.findViewById(R.id.list_notif);
        // The row count is taken before the server-side removal, so the final check shows that the
        // row was kept.
        int count = list.getAdapter().getCount();
        synchronized (server) {   // deleted meanwhile from another device
            JSONArray all = server.data().getJSONArray("notifications");
            // Walking backwards keeps each index valid, since `JSONArray.remove` shifts later
            // entries down.
            for (int i = all.length() - 1; i >= 0; i--) if (all.getJSONObject(i).getInt("id") == 8011) all.remove(i);
        }
        notifs.more(notifs.findViewById(R.id.img_more));
        clickPopupItem(R.id.more_modify);
        rowView(list, position(list, "Changement d'horaire")).findViewById(R.id.delete).performClick();
        // The server refuses to delete an id it no longer has. The screen shows the generic error
        // message rather than removing the row.
        waitFor(() -> "Une erreur est survenue. Veuillez réessayer plus tard.".equals(alertMessage()));
        assertEquals(count, list.getAdapter().getCount());
    }

    /** The list as the header bell opens it, once loaded. */
    private static ListeNotificationsActivity open() {
        // The screen is built without an intent, as the bell starts it. It is returned only once
        // the progress bar is gone, meaning the list has loaded.
        ListeNotificationsActivity notifs = Robolectric.buildActivity(ListeNotificationsActivity.class).setup().get();
        waitFor(() -> notifs.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return notifs;
    }

    private static String subtitle(ListeNotificationsActivity a) {
        // The lookup starts at the window's decor view, which holds the action bar with its
        // subtitle.
        return text(a.getWindow().getDecorView(), R.id.subtitle_actionbar);
    }

    private static JSONObject find(int id) {
        // Searches the server's notification array for the id. The tests expect null once the
        // notification has been deleted.
        return find(server.data().optJSONArray("notifications"), id);
    }
}

/*
 * Opens each list screen through the menu helper, given a group, a child and the fragment class
 * expected. Rows are read straight from the list adapters, and the tests check titles, the count
 * in the action-bar subtitle, the filters and the intents a row click starts. Lists filled by a
 * request are waited for through the progress bar turning GONE. After a segment button, the tests
 * wait for a title from the new segment, since each segment reloads asynchronously. One test
 * points the server property at an unreachable address and rebuilds the model to check a member's
 * cached list, restoring the property afterwards.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.tatouvu.activities.DetailSpectacleActivity;
import com.torlano.tatouvu.activities.DetailTheatreActivity;
import com.torlano.tatouvu.activities.ListeSpecNewFragment;
import com.torlano.tatouvu.activities.ListeSpecPremiereFragment;
import com.torlano.tatouvu.activities.ListeSpecSelectionFragment;
import com.torlano.tatouvu.activities.ListeSpecTopFragment;
import com.torlano.tatouvu.activities.ListeSpecUniqueFragment;
import com.torlano.tatouvu.activities.ListeSpectaclesFragment;
import com.torlano.tatouvu.activities.ListeTheatresFragment;
import com.torlano.tatouvu.activities.ListeTopResaFragment;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.tools.RemoteExecutor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J8-J15: the show and theatre lists of the menu's first group, opened from MainActivity's menu
 * and filled from the config or the stand-in server.
 */
public class ShowListsTest extends AppTestCase {

    /**
     * The subtitle carries the count with its plural, for example "1 spectacle" against "6
     * spectacles".
     */
    static String subtitle(View view) {
        return ((TextView) view.findViewById(R.id.subtitle_actionbar)).getText().toString();
    }

    /** Group headers and show titles of an expandable list, in order ("# " before a header). */
    private static List<String> rows(ExpandableListView list) {
        // Views are built from the adapter with each group treated as expanded, so all children
        // are listed whatever the screen shows. Headers are read from R.id.titre and children from
        // R.id.title; one group holding two shows gives three entries.
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> l = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            l.add("# " + ((TextView) a.getGroupView(g, true, null, list).findViewById(R.id.titre)).getText());
            for (int c = 0; c < a.getChildrenCount(g); c++)
                l.add(((TextView) a.getChildView(g, c, false, null, list).findViewById(R.id.title)).getText().toString());
        }
        return l;
    }

    private static void waitLoaded(View view) {
        // Relies on the progress bar being hidden with GONE, not INVISIBLE.
        waitFor(() -> view.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void allShowsFilterByTitleAndCategory() {
        MainActivity activity = openMenu(0, 1, ListeSpectaclesFragment.class);
        View view = screen(activity);
        ListView list = view.findViewById(R.id.listsp);
        // All six shows of the config are listed before any filter.
        assertEquals(6, titles(list).size());
        assertEquals("6 spectacles", subtitle(view));

        // Case and accents are ignored: "ÉTOILE" finds "Cirque des étoiles".
        ((EditText) view.findViewById(R.id.sersh)).setText("ÉTOILE");
        assertEquals(List.of("Cirque des étoiles"), titles(list));
        assertEquals("1 spectacle", subtitle(view));

        // The category combines with the title: no comedy has "étoile" in its title.
        view.findViewById(R.id.catego_button).performClick();
        // The second entry of the category dialog, which the next line checks is labelled
        // "Comédie".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Comédie", ((TextView) view.findViewById(R.id.catego_title)).getText().toString());
        assertTrue(titles(list).isEmpty());
        assertEquals(View.VISIBLE, view.findViewById(R.id.zero_spec).getVisibility());

        view.findViewById(R.id.cancell).performClick();
        // The cancel button clears the text, but the Comédie category still applies, so only
        // Scapin is left.
        assertEquals(List.of("Les Fourberies de Scapin"), titles(list));

        // A row opens the show's detail.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailSpectacleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(11, next.getIntExtra("detail_spectacle", 0));

        // The dated list is for members: a guest gets an alert.
        view.findViewById(R.id.date_button).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_date_account), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void theatresFilterByName() {
        MainActivity activity = openMenu(0, 3, ListeTheatresFragment.class);
        View view = screen(activity);
        ListView list = view.findViewById(R.id.list);
        assertEquals(List.of("Marais-Lune", "Lilas Bleus", "Comédie des Batignolles", "Chapiteau de Montreuil"), titles(list));
        assertEquals("4 théâtres", subtitle(view));
        // Each row counts the theatre's shows (Marais-Lune plays 11 and 14).
        TextView nb = list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.nb_spec);
        assertEquals("2 spectacles", nb.getText().toString());

        ((EditText) view.findViewById(R.id.sersh)).setText("COMEDIE");
        assertEquals(List.of("Comédie des Batignolles"), titles(list));
        assertEquals("1 théâtre", subtitle(view));

        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailTheatreActivity.class.getName(), next.getComponent().getClassName());
        // Comédie des Batignolles has id 3.
        assertEquals(3, next.getIntExtra("detail_theatre", 0));
    }

    @Test
    public void selectionHasThreeSegments() {
        View view = screen(openMenu(0, 4, ListeSpecSelectionFragment.class));
        ListView list = view.findViewById(R.id.list_spec);
        waitLoaded(view);
        assertEquals(List.of("Les Fourberies de Scapin", "Le Petit Prince"), titles(list));

        view.findViewById(R.id.segment2).performClick();
        // Waiting for a title of the new segment avoids reading the previous segment's rows.
        waitFor(() -> titles(list).contains("Cirque des étoiles"));
        assertEquals(List.of("Cirque des étoiles", "Chansons de la rue"), titles(list));

        view.findViewById(R.id.segment3).performClick();
        waitFor(() -> titles(list).contains("La Mouette"));
        assertEquals(List.of("La Mouette", "Antigone"), titles(list));
        assertEquals("2 spectacles", subtitle(view));
    }

    @Test
    public void newShowsGroupedByDateAdded() {
        View view = screen(openMenu(0, 5, ListeSpecNewFragment.class));
        waitLoaded(view);
        List<String> rows = rows(view.findViewById(R.id.list_spec));
        // Added within 30 days and still playing, the latest first (Petit Prince and Antigone are older).
        assertEquals(8, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("# Ajout : "));
        assertEquals("Cirque des étoiles", rows.get(1));
        assertEquals("La Mouette", rows.get(7));
        assertEquals("4 spectacles", subtitle(view));
    }

    @Test
    public void uniqueDatesShowsOneShow() {
        View view = screen(openMenu(0, 6, ListeSpecUniqueFragment.class));
        waitLoaded(view);
        List<String> rows = rows(view.findViewById(R.id.list_spec));
        // One header and its single show.
        assertEquals(2, rows.size());
        assertEquals("Chansons de la rue", rows.get(1));
        assertEquals("1 spectacle", subtitle(view));
    }

    @Test
    public void premieresThenLastShows() {
        View view = screen(openMenu(0, 7, ListeSpecPremiereFragment.class));
        ExpandableListView list = view.findViewById(R.id.list_spec);
        waitLoaded(view);
        // shows drops the headers, so only the order of the titles is compared.
        assertEquals(List.of("Cirque des étoiles", "Chansons de la rue", "Antigone"), shows(rows(list)));

        view.findViewById(R.id.segment2).performClick();
        waitFor(() -> shows(rows(list)).contains("Le Petit Prince"));
        assertEquals(List.of("Chansons de la rue", "La Mouette", "Le Petit Prince"), shows(rows(list)));
        assertEquals("3 spectacles", subtitle(view));
    }

    private static List<String> shows(List<String> rows) {
        // Copied first, so removeIf leaves the caller's list of rows unchanged.
        List<String> l = new ArrayList<>(rows);
        l.removeIf(r -> r.startsWith("# "));
        return l;
    }

    @Test
    public void topShowsByRating() {
        View view = screen(openMenu(0, 8, ListeSpecTopFragment.class));
        ListView list = view.findViewById(R.id.list_spec);
        waitLoaded(view);
        assertEquals(List.of("Les Fourberies de Scapin", "La Mouette", "Le Petit Prince"), titles(list));
        // Position 0 is read with no header offset; the first row, Scapin, shows two votes.
        TextView votes = list.getAdapter().getView(0, null, list).findViewById(R.id.nb_notes);
        assertEquals("(2)", votes.getText().toString());
    }

    @Test
    public void memberKeepsCachedListOffline() throws Exception {
        logIn("100102", "coulisse");
        // The first load, with the server up, fills the member's cache.
        waitLoaded(screen(openMenu(0, 8, ListeSpecTopFragment.class)));

        // A new process with no server: the member's cached list shows and stays after the failed request.
        String url = System.getProperty(RemoteExecutor.SERVER_PROPERTY);
        // Port 9 on the local host, so each request fails. The previous value is saved and
        // restored in finally for the other tests.
        System.setProperty(RemoteExecutor.SERVER_PROPERTY, "http://127.0.0.1:9");
        try {
            resetModel();
            View view = screen(openMenu(0, 8, ListeSpecTopFragment.class));
            final boolean[] failed = {false};
            // A separate request is used only to learn when a request has failed; the screen's own
            // request fails the same way.
            Model.getInstance().apiListSpecTop((ok, list) -> failed[0] = !ok);
            waitFor(() -> failed[0]);
            // The pause and the always-true wait let pending main-thread work run after the
            // failure, so a list emptied on failure would show up in the assertion.
            Thread.sleep(200);
            waitFor(() -> true);
            // The three cached titles are as many as the online top list shows.
            assertEquals(3, titles(view.findViewById(R.id.list_spec)).size());
            assertEquals(View.GONE, view.findViewById(R.id.zero_spec).getVisibility());
        } finally {
            System.setProperty(RemoteExecutor.SERVER_PROPERTY, url);
        }
    }

    @Test
    public void topBookingsForMember() {
        logIn("100101", "soleil");
        MainActivity activity = openMenu(0, 9, ListeTopResaFragment.class);
        View view = screen(activity);
        ListView list = view.findViewById(R.id.list_spec);
        waitLoaded(view);
        // Scapin has 3 seats booked, then 2 each for La Mouette, Le Petit Prince and the circus.
        List<String> titles = titles(list);
        assertEquals(5, titles.size());
        assertEquals("Les Fourberies de Scapin", titles.get(0));
        assertEquals("Antigone", titles.get(4));

        // Position 4 with no header offset is the fifth row, Antigone, id 16.
        list.performItemClick(null, 4, 0);
        assertEquals(16, shadowOf(activity).getNextStartedActivity().getIntExtra("detail_spectacle", 0));
    }
}

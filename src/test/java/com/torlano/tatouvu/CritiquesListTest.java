/*
 * Opens the two critique lists from MainActivity's slide menu and checks their rows, header texts
 * and navigation, then repeats with the server address pointed at an unreachable port. open shows
 * the menu when it is hidden and taps child 10 or 11 of group 0. It then waits until the fragment
 * tagged "tag" is a ListeCritiquesFragment whose amba_only matches the child and whose view
 * exists. The offline test first loads the members list online, so a cache exists for menu 11 but
 * not for menu 10. alertShows then tells whether a failure was reported to the user.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torlano.tatouvu.activities.DetailSpectacleActivity;
import com.torlano.tatouvu.activities.ListeCritiquesFragment;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.tools.RemoteExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * J20: the latest critiques of the ambassadors (menu 0/10) and of the members (menu 0/11).
 */
public class CritiquesListTest extends AppTestCase {

    @Test
    public void ambassadorsThenMembersCritiquesFromTheMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListeCritiquesFragment amba = open(activity, 10);
        ListView list = amba.getView().findViewById(R.id.list_resa);
        // The ambassador data holds two critiques, and the adapter count reaches 2 only once the
        // fetch has landed.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(string(R.string.menu_item_crit_amba), text(amba.getView(), R.id.title_actionbar));
        // The subtitle counts the rows, here "2 commentaires".
        assertEquals("2 commentaires", text(amba.getView(), R.id.subtitle_actionbar));
        // Rows are built directly from the adapter with a null convertView so their texts can be
        // read.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Les Fourberies de Scapin", text(row, R.id.titre));
        assertEquals("Marais-Lune", text(row, R.id.theatre));
        assertEquals("Un Scapin survolté, on rit du début à la fin.", text(row, R.id.description));
        // Clicking row 0 opens the detail of that critique's show, id 11.
        list.performItemClick(null, 0, 0);
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailSpectacleActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(11, show.getIntExtra("detail_spectacle", 0));

        ListeCritiquesFragment adh = open(activity, 11);
        ListView list2 = adh.getView().findViewById(R.id.list_resa);
        waitFor(() -> list2.getAdapter().getCount() == 3);
        assertEquals(string(R.string.menu_item_crit_adh), text(adh.getView(), R.id.title_actionbar));
        assertEquals("3 commentaires", text(adh.getView(), R.id.subtitle_actionbar));
        assertEquals("Le Petit Prince", text(list2.getAdapter().getView(0, null, list2), R.id.titre));
    }

    /**
     * Server out of reach: with no cache the empty label shows; with a cache its rows stay and no
     * alert shows; a pull to refresh alerts.
     */
    @Test
    public void cachedCritiquesWhenTheServerIsOutOfReach() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListeCritiquesFragment adh = open(activity, 11);
        ListView first = adh.getView().findViewById(R.id.list_resa);
        // This online load is what fills the members cache used below.
        waitFor(() -> first.getAdapter().getCount() == 3);

        String online = System.getProperty(RemoteExecutor.SERVER_PROPERTY);
        // Port 1 on localhost refuses connections, so every request fails. The try/finally
        // restores the property so later tests still reach the server.
        System.setProperty(RemoteExecutor.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            ListeCritiquesFragment amba = open(activity, 10);
            View empty = amba.getView().findViewById(R.id.zero_crit);
            // The progress bar hiding marks the end of the failed fetch.
            waitFor(() -> amba.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, empty.getVisibility());
            // Nothing was loaded, so the subtitle stays empty rather than reading "0
            // commentaires".
            assertEquals("", text(amba.getView(), R.id.subtitle_actionbar));

            ListeCritiquesFragment cached = open(activity, 11);
            ListView list = cached.getView().findViewById(R.id.list_resa);
            // The cached rows are on screen at once, before the fetch ends.
            assertEquals(3, list.getAdapter().getCount());
            waitFor(() -> cached.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
            // Checked again after the failed fetch: the failure must not wipe the cached rows.
            assertEquals(3, list.getAdapter().getCount());
            assertEquals(View.GONE, cached.getView().findViewById(R.id.zero_crit).getVisibility());
            // A failed background load shows no alert while cached data is on screen.
            assertFalse(alertShows(R.string.error_connection));

            SwipeRefreshLayout swipe = cached.getView().findViewById(R.id.swipe_refresh);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
            // A refresh the user asked for does show the connection alert when it fails.
            waitFor(() -> alertShows(R.string.error_connection));
            assertEquals(3, list.getAdapter().getCount());
        } finally {
            System.setProperty(RemoteExecutor.SERVER_PROPERTY, online);
        }
    }

    /** Opens the slide menu from the screen's menu button if needed, then taps child 0/child. */
    private static ListeCritiquesFragment open(MainActivity activity, int child) {
        // The menu button is img_info in the current fragment's view, and it is tapped only when
        // the menu group is not visible.
        if (activity.findViewById(R.id.menu_group).getVisibility() != View.VISIBLE)
            current(activity).getView().findViewById(R.id.img_info).performClick();
        ExpandableListView menu = activity.findViewById(R.id.menu_list);
        // The packed position for group 0 and the given child is turned into a flat list index,
        // because performItemClick takes flat positions that also count the group header rows.
        int position = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        menu.performItemClick(null, position, child);
        // idleUntil waits because the fragment swap runs through the main looper. amba_only tells
        // the two list modes apart, since both use the same class.
        idleUntil(() -> current(activity) instanceof ListeCritiquesFragment
                && ((ListeCritiquesFragment) current(activity)).amba_only == (child == 10)
                && current(activity).getView() != null);
        return (ListeCritiquesFragment) current(activity);
    }

    private static Fragment current(MainActivity activity) {
        // The main activity keeps its screen fragment under the tag "tag".
        return activity.getSupportFragmentManager().findFragmentByTag("tag");
    }

    private static boolean alertShows(int message) {
        // All three checks are needed, so that no dialog, a dismissed older dialog or a dialog
        // with another message all count as no alert. String.valueOf turns a null message into
        // "null" instead of failing.
        return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && string(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}

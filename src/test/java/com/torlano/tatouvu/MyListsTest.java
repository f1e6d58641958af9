/*
 * Walks the My lists screen, menu item 3/1, for two members. The first test checks each row's
 * title and count. It opens the favourite shows, theatres and people, and checks the id each row
 * hands to the detail screen, then reaches the blocked and guest screens. The second test checks
 * the empty-state views of a member with no favourites. It then unfollows a person from that
 * person's profile and checks that both the people list and the My lists count drop by one on
 * return. Robolectric does not start activities itself. Each next screen is therefore built from
 * the intent the previous one recorded, either through `open` or through a kept controller when
 * the screen must later be restarted.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.torlano.tatouvu.activities.DetailSpectacleActivity;
import com.torlano.tatouvu.activities.DetailTheatreActivity;
import com.torlano.tatouvu.activities.ListeBlockedActivity;
import com.torlano.tatouvu.activities.ListePersFavoritesActivity;
import com.torlano.tatouvu.activities.ListeSansCarteActivity;
import com.torlano.tatouvu.activities.ListeSpecFavoritesActivity;
import com.torlano.tatouvu.activities.ListeTheaFavoritesActivity;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.activities.MesListesFragment;
import com.torlano.tatouvu.activities.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * J31 My lists (menu 3/1): the counts, the favourite shows, theatres and people, and the ways to
 * the blocked members and the guests; then the empty lists and a person unfollowed from the list.
 */
public class MyListsTest extends AppTestCase {

    @Test
    public void myListsShowTheFavouritesAndOpenThem() {
        // This member's data gives the counts asserted below: 2 shows, 1 theatre and 1 person.
        logIn("100101", "soleil");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(main, 3, 1);
        ExpandableListView lists = listsOf(main);
        assertEquals("Spectacles suivis 2", child(lists, 0, 0));
        assertEquals("Théâtres suivis 1", child(lists, 0, 1));
        assertEquals("Personnes suivies 1", child(lists, 0, 2));
        // The blocked and guest rows carry an empty count. Joining title, space and an empty count
        // gives "Utilisateurs bloqués " with its trailing space.
        assertEquals("Utilisateurs bloqués ", child(lists, 1, 0));
        assertEquals("Mes invités sans carte ", child(lists, 2, 0));

        ListeSpecFavoritesActivity shows = open(main, lists, 0, 0, ListeSpecFavoritesActivity.class);
        ListView showRows = shows.findViewById(R.id.list_spec);
        waitFor(() -> showRows.getAdapter().getCount() == 2);
        assertEquals("2 spectacles", text(shows, R.id.subtitle_actionbar));
        assertEquals("Les Fourberies de Scapin", text(rowView(showRows, 0), R.id.title));
        assertEquals("Antigone", text(rowView(showRows, 1), R.id.title));
        assertEquals(View.GONE, shows.findViewById(R.id.zero_spec).getVisibility());
        // Position 1 is Antigone. The click is given id 16, and the started detail intent must
        // carry 16 as its detail_spectacle extra.
        showRows.performItemClick(null, 1, 16);
        assertEquals(16, started(shows, DetailSpectacleActivity.class).getIntExtra("detail_spectacle", 0));

        ListeTheaFavoritesActivity theatres = open(main, lists, 0, 1, ListeTheaFavoritesActivity.class);
        ListView theatreRows = theatres.findViewById(R.id.list_thea);
        waitFor(() -> theatreRows.getAdapter().getCount() == 1);
        assertEquals("1 théâtre", text(theatres, R.id.subtitle_actionbar));
        assertEquals("Marais-Lune", text(rowView(theatreRows, 0), R.id.title));
        // The theatre row also shows how many shows that theatre has, here 2.
        assertEquals("2 spectacles", text(rowView(theatreRows, 0), R.id.nb_spec));
        theatreRows.performItemClick(null, 0, 1);
        assertEquals(1, started(theatres, DetailTheatreActivity.class).getIntExtra("detail_theatre", 0));

        ListePersFavoritesActivity people = open(main, lists, 0, 2, ListePersFavoritesActivity.class);
        ListView peopleRows = people.findViewById(R.id.list_pers);
        waitFor(() -> "1 personne".equals(text(people, R.id.subtitle_actionbar)));
        assertEquals("Julien le critique", text(rowView(peopleRows, 0), R.id.title));
        // Besides the id 102, the profile intent carries the display name, so the profile screen
        // can show it before loading.
        peopleRows.performItemClick(null, 0, 102);
        Intent profile = started(people, ProfileActivity.class);
        assertEquals(102, profile.getIntExtra("profileID", 0));
        assertEquals("Julien le critique", profile.getStringExtra("profileName"));

        // For these two rows, only the screen they start is checked.
        lists.performItemClick(null, position(lists, 1, 0), 0);
        started(main, ListeBlockedActivity.class);
        lists.performItemClick(null, position(lists, 2, 0), 0);
        started(main, ListeSansCarteActivity.class);
    }

    @Test
    public void emptyListsAndAPersonUnfollowedFromTheList() throws Exception {
        // This member follows no shows or theatres, but does follow two people.
        logIn("100103", "rideau");
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        clickMenu(main, 3, 1);
        ExpandableListView lists = listsOf(main);
        assertEquals("Spectacles suivis 0", child(lists, 0, 0));

        ListeSpecFavoritesActivity shows = open(main, lists, 0, 0, ListeSpecFavoritesActivity.class);
        // An empty list shows its zero view instead of rows, and the subtitle reads "Aucun …"
        // rather than a count.
        waitFor(() -> shows.findViewById(R.id.zero_spec).getVisibility() == View.VISIBLE);
        assertEquals("Aucun spectacle", text(shows, R.id.subtitle_actionbar));
        ListeTheaFavoritesActivity theatres = open(main, lists, 0, 1, ListeTheaFavoritesActivity.class);
        waitFor(() -> theatres.findViewById(R.id.zero_thea).getVisibility() == View.VISIBLE);
        assertEquals("Aucun théâtre", text(theatres, R.id.subtitle_actionbar));

        // Sophie suit Julien et Claire ; elle cesse de suivre Julien depuis son profil
        lists.performItemClick(null, position(lists, 0, 2), 2);
        // This controller is kept, not just the activity, so the list can later be taken through
        // stop and restart as if the member came back to it.
        ActivityController<ListePersFavoritesActivity> controller =
                Robolectric.buildActivity(ListePersFavoritesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ListePersFavoritesActivity people = controller.get();
        ListView peopleRows = people.findViewById(R.id.list_pers);
        waitFor(() -> "2 personnes".equals(text(people, R.id.subtitle_actionbar)));
        peopleRows.performItemClick(null, 0, 102);
        ProfileActivity julien = Robolectric.buildActivity(ProfileActivity.class, started(people, ProfileActivity.class)).setup().get();
        // A tap before the profile has loaded does nothing: wait for its counts too.
        waitFor(() -> julien.getString(R.string.title_unfollow).equals(text(julien, R.id.follow_button))
                && text(julien, R.id.profile_nb_followers).length() > 0);
        julien.findViewById(R.id.follow_button).performClick();
        waitFor(() -> julien.getString(R.string.title_follow).equals(text(julien, R.id.follow_button)));
        // Only 101 is left in the server's followed people once 102 is unfollowed.
        assertEquals("[101]", member(103).getJSONArray("fav_pers").toString());

        // De retour sur la liste, puis sur Mes listes
        julien.finish();
        // Pausing, stopping, restarting and resuming stands in for returning to the list. The test
        // expects the list to reload its count then, from 2 people down to 1, with Claire as the
        // only row.
        controller.pause().stop().restart().resume();
        waitFor(() -> "1 personne".equals(text(people, R.id.subtitle_actionbar)));
        assertEquals(1, peopleRows.getAdapter().getCount());
        assertTrue(text(rowView(peopleRows, 0), R.id.title).startsWith("Claire"));
        // Mes listes is checked at once after its own restart, with no wait, so its count must
        // already reflect the unfollow.
        mainController.pause().stop().restart().resume();
        assertEquals("Personnes suivies 1", child(lists, 0, 2));
    }

    private static ExpandableListView listsOf(MainActivity main) {
        // The My lists fragment is looked up by the tag "tag", under which the main activity holds
        // its current content fragment.
        MesListesFragment fragment = (MesListesFragment) main.getSupportFragmentManager().findFragmentByTag("tag");
        return fragment.getView().findViewById(R.id.list_view);
    }

    /** Title and count of a row of Mes listes. */
    private static String child(ExpandableListView lists, int group, int child) {
        // The row is built straight from the adapter with no recycled view, so it does not need to
        // be laid out on screen. Title and count are joined with one space.
        View row = lists.getExpandableListAdapter().getChildView(group, child, false, null, lists);
        return text(row, R.id.titre) + " " + text(row, R.id.nb);
    }

    private static int position(ExpandableListView lists, int group, int child) {
        // `performItemClick` takes a flat position, which counts group rows as well as child rows.
        // The group and child pair is packed, then converted into that position.
        return lists.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
    }

    /** Clicks a row of Mes listes and starts the screen it opens. */
    private static <T extends Activity> T open(MainActivity main, ExpandableListView lists, int group, int child, Class<T> screen) {
        // The child index is passed as the clicked row's id. The screen is then built from the
        // intent that the click recorded on the main activity.
        lists.performItemClick(null, position(lists, group, child), child);
        return Robolectric.buildActivity(screen, started(main, screen)).setup().get();
    }
}

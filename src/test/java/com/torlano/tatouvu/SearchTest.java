/*
 * Drives the search form through Robolectric and checks what it sends to the results screen.
 * Criteria are set in one of two ways: by typing into a row's dialog, or by starting
 * SelectItemActivity with the intent the form launched and handing its result back with
 * receiveResult. Then the search button is pressed and the spec_ids extra of the
 * ListeSpecRechercheActivity intent is checked. The helpers need a fixed order: a row click must
 * come before reading the latest dialog or the next started activity. The last test calls
 * Model.apiRechercheSpec directly and puts back, in a finally block, the server data it appends.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.tatouvu.activities.ListeSpecRechercheActivity;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.activities.RechercheFragment;
import com.torlano.tatouvu.activities.SelectItemActivity;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.Spectacle;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J16: the search form (RechercheFragment, SelectItemActivity) and its results screen. */
public class SearchTest extends AppTestCase {
    /**
     * Day/month/year, the format used both for the date row's text ("Le " + day) and for the
     * "date" field of the JSON appended to the server data.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Builds the child view afresh from the adapter instead of reading an on-screen row, so it
     * works whether or not the group is expanded; the subtitle holds the criterion's current
     * value, empty once cleared.
     */
    private static String rowText(ExpandableListView list, int group, int child) {
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        return ((TextView) row.findViewById(R.id.subtitle)).getText().toString();
    }

    /** Types text in the criterion's dialog and presses OK. */
    private static void typeInDialog(ExpandableListView list, int group, int child, String text) {
        clickRow(list, group, child);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK click, so the row text is updated
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the criterion's SelectItemActivity, taps the rows given (group, child, ...) and hands the result back. */
    private static void pick(MainActivity main, ExpandableListView list, int group, int child, int... taps) {
        clickRow(list, group, child);
        // getNextStartedActivity returns and removes the intent that the row click started; the
        // same object goes to receiveResult so the fragment gets the answer to that request.
        Intent request = shadowOf(main).getNextStartedActivity();
        SelectItemActivity select = Robolectric.buildActivity(SelectItemActivity.class, request).setup().get();
        ExpandableListView items = select.findViewById(R.id.list_view);
        // Taps come in pairs: pick(main, list, 1, 0, 0, 1, 1, 2) taps row (0,1) then row (1,2). An
        // odd count would make taps[i + 1] throw on the last pass.
        for (int i = 0; i < taps.length; i += 2) clickRow(items, taps[i], taps[i + 1]);
        // Finishing proves the last tap met the activity's closing rule; receiveResult then
        // delivers its code and intent to main as if the picker had returned.
        assertTrue(select.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** Presses "search" and waits for the answer: the result screen's intent, or null after an alert. */
    private static Intent search(MainActivity main, View view) {
        // Remembered so that a new alert can be told from one left by an earlier step; the wait
        // compares the two by identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        view.findViewById(R.id.search_button).performClick();
        // The search answers asynchronously. The wait ends when a results intent is queued or a
        // different alert shows; each check through skipToResults also drops unrelated started
        // screens.
        waitFor(() -> skipToResults(main) != null || ShadowAlertDialog.getLatestAlertDialog() != before);
        // When an alert ended the wait, skipToResults has just emptied the queue of other screens,
        // so this returns null; otherwise it takes the results intent.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Drops started screens other than the results (a member's start asks for the notification permission). */
    private static Intent skipToResults(MainActivity main) {
        Intent next;
        // peekNextStartedActivity looks without removing, so the results intent stays queued for
        // the caller while the intents in front of it are discarded. Intents with no component
        // count as other screens.
        while ((next = shadowOf(main).peekNextStartedActivity()) != null
                && (next.getComponent() == null || !ListeSpecRechercheActivity.class.getName().equals(next.getComponent().getClassName()))) {
            shadowOf(main).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void searchByTitleShowsResultsThatSurviveRecreate() {
        MainActivity main = openMenu(0, 2, RechercheFragment.class);
        View view = screen(main);
        ExpandableListView list = view.findViewById(R.id.list_view);

        // Group 0, child 0 is the title criterion.
        typeInDialog(list, 0, 0, "ETOILES");
        assertEquals("ETOILES", rowText(list, 0, 0));
        Intent results = search(main, view);
        // One show matches, so the toast uses the singular wording, and the only id sent is 15.
        assertEquals("1 spectacle trouvé", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(15), results.getIntegerArrayListExtra("spec_ids"));

        // The results screen is built from the very intent the form started, so it gets its shows
        // only through that intent's extras.
        ActivityController<ListeSpecRechercheActivity> controller = Robolectric.buildActivity(ListeSpecRechercheActivity.class, results).setup();
        assertEquals(List.of("Cirque des étoiles"), titles(controller.get().findViewById(R.id.list_spec)));
        assertEquals("1 spectacle", ((TextView) controller.get().findViewById(R.id.subtitle_actionbar)).getText().toString());

        // A turned screen (recreated activity) still shows the results.
        controller.recreate();
        // After recreate, controller.get() is the new instance, so its views are looked up again
        // rather than reused.
        ListView again = controller.get().findViewById(R.id.list_spec);
        assertEquals(List.of("Cirque des étoiles"), titles(again));
        // zero_spec staying GONE shows the list was not emptied by the recreation.
        assertEquals(View.GONE, controller.get().findViewById(R.id.zero_spec).getVisibility());
    }

    @Test
    public void dateAndTimeChosenInSelectItemAreUnderstood() {
        // This test logs in as a member before opening the form.
        logIn("100101", "soleil");
        MainActivity main = openMenu(0, 2, RechercheFragment.class);
        View view = screen(main);
        ExpandableListView list = view.findViewById(R.id.list_view);

        // Date "Le" (=) in two days: Scapin at 21h00 and the circus at 20h00 play then.
        pick(main, list, 1, 0, 0, 1, 1, 2);
        // Taps (0,1) and (1,2) are expected to pick "Le" and the day two days from today, as this
        // assertion checks.
        String day = LocalDate.now().plusDays(2).format(DMY);
        assertEquals("Le " + day, rowText(list, 1, 0));
        // Time "À partir de" (>=) "21:00" keeps Scapin only.
        pick(main, list, 1, 1, 0, 2, 1, 9);
        assertEquals("À partir de 21:00", rowText(list, 1, 1));

        // Only show 11 (Scapin) plays that day at 21:00 or later.
        assertEquals(List.of(11), search(main, view).getIntegerArrayListExtra("spec_ids"));
    }

    @Test
    public void formRulesAndAlerts() {
        MainActivity main = openMenu(0, 2, RechercheFragment.class);
        View view = screen(main);
        ExpandableListView list = view.findViewById(R.id.list_view);

        // No criterion: the search is refused on the device.
        assertNull(search(main, view));
        // The empty form is refused before any result screen is started, which is why search
        // returned null.
        assertEquals("Veuillez renseigner au moins 1 critère de recherche...",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Under 3 characters after trimming, the title is cleared.
        typeInDialog(list, 0, 0, "  ab  ");
        // "  ab  " trims to "ab", two characters, so the title row ends up empty.
        assertEquals("", rowText(list, 0, 0));

        // A child's age also sets the genre to "ENFANT" (Jeune public); Le Petit Prince is for 5 and over.
        typeInDialog(list, 0, 2, "4");
        assertEquals("Jeune public", rowText(list, 0, 1));
        // Age 4 with genre ENFANT matches no show; the alert text is the distinct
        // recherche_no_spec_texte resource, not the missing-criterion message.
        assertNull(search(main, view));
        assertEquals(main.getString(R.string.recherche_no_spec_texte),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        typeInDialog(list, 0, 2, "6");
        // Age 6 meets Le Petit Prince's minimum of 5, so show 14 is found.
        assertEquals(List.of(14), search(main, view).getIntegerArrayListExtra("spec_ids"));
    }

    /** The age confirmed with the keyboard's Done key applies the OK button's rule. */
    @Test
    public void ageConfirmedWithDoneSetsTheGenreAsOkDoes() {
        MainActivity main = openMenu(0, 2, RechercheFragment.class);
        View view = screen(main);
        ExpandableListView list = view.findViewById(R.id.list_view);

        // Age 7 with no genre: Jeune public, so the circus (6 and over) is not found with Le Petit Prince.
        clickRow(list, 0, 2);
        EditText age = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        age.setText("7");
        // onEditorAction with IME_ACTION_DONE stands for the keyboard's Done key without touching
        // the OK button, so the dialog's own editor action must apply the genre rule.
        age.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jeune public", rowText(list, 0, 1));
        assertEquals(List.of(14), search(main, view).getIntegerArrayListExtra("spec_ids"));
    }

    @Test
    public void selectItemClosesByItsRules() {
        // The picker's intent is built by hand with the key_n/value_n pairs it reads, starting
        // with both values empty.
        Intent cp = new Intent(RuntimeEnvironment.getApplication(), SelectItemActivity.class)
                .putExtra("title", "Lieu").putExtra("key_1", "wCP").putExtra("value_1", "")
                .putExtra("key_2", "wAutour").putExtra("value_2", "");
        // A Paris postcode waits for "around"; its second group is disabled before.
        SelectItemActivity paris = Robolectric.buildActivity(SelectItemActivity.class, cp).setup().get();
        ExpandableListView items = paris.findViewById(R.id.list_view);
        // Before a postcode is picked, child 1 of the second group cannot be chosen.
        assertFalse(items.getExpandableListAdapter().isChildSelectable(1, 1));
        // Child 11 of the first group gives "75011"; since that is a Paris postcode the activity
        // stays open for the second choice.
        clickRow(items, 0, 11);
        assertFalse(paris.isFinishing());
        clickRow(items, 1, 1);
        // The second tap, on row (1,1), closes the picker and returns "1" as value_2.
        Intent back = shadowOf(paris).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(paris).getResultCode());
        assertEquals("75011", back.getStringExtra("value_1"));
        assertEquals("1", back.getStringExtra("value_2"));

        // Outside Paris it closes at once, with no "around".
        SelectItemActivity suburb = Robolectric.buildActivity(SelectItemActivity.class, cp.putExtra("value_2", "1")).setup().get();
        // Child 25 gives "93", which closes the picker at once.
        clickRow(suburb.findViewById(R.id.list_view), 0, 25);
        assertTrue(suburb.isFinishing());
        assertEquals("93", shadowOf(suburb).getResultIntent().getStringExtra("value_1"));
        assertEquals("", shadowOf(suburb).getResultIntent().getStringExtra("value_2"));

        // "Indifférente" for the date closes and clears the date.
        Intent date = new Intent(RuntimeEnvironment.getApplication(), SelectItemActivity.class)
                .putExtra("key_1", "wPopDate").putExtra("value_1", "=").putExtra("key_2", "wDate").putExtra("value_2", "01/01/2030");
        SelectItemActivity any = Robolectric.buildActivity(SelectItemActivity.class, date).setup().get();
        // Child 0 of the first group is "Indifférente"; both the comparison and the date come back
        // empty although they were set.
        clickRow(any.findViewById(R.id.list_view), 0, 0);
        assertTrue(any.isFinishing());
        assertEquals("", shadowOf(any).getResultIntent().getStringExtra("value_1"));
        assertEquals("", shadowOf(any).getResultIntent().getStringExtra("value_2"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void resultsKeepOnlyShowsOfTheConfig() throws Exception {
        // The config is loaded first and waited for, so the show appended below exists on the
        // server but not in the app's config.
        Model model = Model.getInstance(RuntimeEnvironment.getApplication());
        model.apiGetConfig();
        waitFor(() -> model.getConfig().getSpectacles().size() > 0);
        // The server knows a show that the app's config does not have yet.
        server.data().getJSONArray("spectacles").put(new JSONObject("{\"id\":99,\"titre\":\"Cirque nouveau\",\"genre\":\"CIRQUE\",\"theatre\":4}"));
        // Representation 9901 links show 99 to a date three days ahead, so the server's search can
        // return it. The client then drops it, because the config lacks id 99, leaving only 15 for
        // "cirque".
        server.data().getJSONArray("representations").put(new JSONObject("{\"id\":9901,\"spec\":99,\"day\":3,\"date\":\""
                + LocalDate.now().plusDays(3).format(DMY) + "\",\"heure\":\"20h00\"}"));
        try {
            HashMap<String, String> criteria = new HashMap<>();
            criteria.put("wTitre", "cirque");
            criteria.put("wGenre", "");
            // Holds ok, specs and error as written by the callback; got[0] stays null until an
            // answer arrives. An array lets the lambda write to it.
            final Object[] got = new Object[3];
            model.apiRechercheSpec(criteria, (ok, specs, error, retry) -> { got[0] = ok; got[1] = specs; got[2] = error; });
            waitFor(() -> got[0] != null);
            assertEquals(true, got[0]);
            List<Integer> ids = new ArrayList<>();
            for (Spectacle s : (List<Spectacle>) got[1]) ids.add(s.getId());
            assertEquals(List.of(15), ids);

            // A server refusal comes back with its message and no list.
            criteria.put("wTitre", "");
            // Cleared so that the wait below waits for the second answer rather than seeing the
            // first.
            got[0] = null;
            model.apiRechercheSpec(criteria, (ok, specs, error, retry) -> { got[0] = ok; got[1] = specs; got[2] = error; });
            waitFor(() -> got[0] != null);
            assertEquals(false, got[0]);
            assertNull(got[1]);
            assertEquals("Merci de choisir au moins un critère.", got[2]);
        } finally {
            // Removes the last show and the last representation, the two appended above, so later
            // tests see the original data even after a failed assertion.
            JSONObject d = server.data();
            d.getJSONArray("spectacles").remove(d.getJSONArray("spectacles").length() - 1);
            d.getJSONArray("representations").remove(d.getJSONArray("representations").length() - 1);
        }
    }
}

/*
 * Opens the show, theatre and article detail screens straight from intents, then checks what they
 * display and where their buttons lead. show, theatre and article build each screen from its id
 * extra, and header takes adapter position 0, which holds the screen's top block. percent reads a
 * RateBar's private percent field. Some tests log in and load the config first so the item is
 * known locally, while the fetched-item tests skip the config so the screen must ask the server.
 * Id 99 triggers the unknown-item alert, and closeAlert and confirm press a dialog button then
 * idle the main looper so its action runs before the asserts.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.tatouvu.activities.DetailArticleActivity;
import com.torlano.tatouvu.activities.DetailSpectacleActivity;
import com.torlano.tatouvu.activities.DetailTheatreActivity;
import com.torlano.tatouvu.activities.EditCritiqueActivity;
import com.torlano.tatouvu.activities.ListeRepresentationsActivity;
import com.torlano.tatouvu.activities.ProfileActivity;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.User;
import com.torlano.tatouvu.tools.RateBar;
import com.torlano.tatouvu.tools.RemoteExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * J17 show detail, J18 theatre detail, J33 article, and the critique
 * button that says "modify" once the member's critique is read.
 */
public class DetailTest extends AppTestCase {

    // --- J17 ---

    @Test
    public void showDetailWithRatingsCritiquesFavouriteShareAndLinks() {
        // The user from before login is kept so waitForRelogin can tell when the session has been
        // replaced.
        User before = logIn("100101", "soleil").getUser();
        loadConfig();
        DetailSpectacleActivity activity = show(12);
        waitForRelogin(before);
        ListView list = activity.findViewById(R.id.list_view);
        // Show 12 has two critique rows, which arrive from the server.
        waitFor(() -> rows(list).getCount() == 2);
        View header = header(list);

        assertEquals("La Mouette", text(header, R.id.title_spectacle));
        assertEquals("Lilas Bleus", text(header, R.id.place));
        assertEquals("2 notes", text(header, R.id.nb_notes));
        // The bars hold each star's share of the notes: two notes, one of 5 and one of 4, give 50
        // and 50, and 0 for the others.
        assertEquals(50, percent(header, R.id.rate_bar5));
        assertEquals(50, percent(header, R.id.rate_bar4));
        assertEquals(0, percent(header, R.id.rate_bar1));
        // Position 0 of rows(list) is the first critique, not the header.
        assertEquals("Une mise en scène d'une grande justesse.", text(rows(list).getView(0, null, list), R.id.description));

        TextView follow = header.findViewById(R.id.follow_button);
        assertEquals(string(R.string.title_follow), follow.getText().toString());
        // The label flips only once the follow request has gone through, hence the wait.
        follow.performClick();
        waitFor(() -> follow.getText().toString().equals(string(R.string.title_unfollow)));
        // ints reads member 101's stored fav_spec list on the server.
        assertTrue(ints(101, "fav_spec").contains(12));
        // The local favourites also gain the show, with its spectacle title.
        assertEquals("La Mouette", Model.getInstance().getSpecFavorites().stream().filter(f -> f.getId() == 12).findFirst().get().getSpectacle().getTitre());
        follow.performClick();
        waitFor(() -> follow.getText().toString().equals(string(R.string.title_follow)));
        assertFalse(ints(101, "fav_spec").contains(12));

        activity.findViewById(R.id.img_ops).performClick();
        // The share button starts a chooser, and the intent actually shared is its EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.club-spectacles.example/spectacle/12", shared.getStringExtra(Intent.EXTRA_TEXT));

        header.findViewById(R.id.icone_place).performClick();
        assertEquals(2, started(activity, DetailTheatreActivity.class).getIntExtra("detail_theatre", 0));
        header.findViewById(R.id.button_resa).performClick();
        assertEquals(12, started(activity, ListeRepresentationsActivity.class).getIntExtra("detail_spectacle", 0));
        header.findViewById(R.id.button_ajout).performClick();
        // The critique button opens the editor on the member's existing critique 3001.
        assertEquals(3001, started(activity, EditCritiqueActivity.class).getIntExtra("critID", 0));
        // In the list, position 1 is the first critique after the header, and tapping it opens its
        // author's profile, 102.
        list.performItemClick(null, 1, 0);
        assertEquals(102, started(activity, ProfileActivity.class).getIntExtra("profileID", 0));
    }

    /** A show missing from the config is fetched (apiGetSpectacle); a guest sees no member block; an unknown show alerts. */
    @Test
    public void guestSeesFetchedShowAndUnknownShowAlerts() {
        // No config is loaded here, so show 11 has to be fetched.
        DetailSpectacleActivity activity = show(11);
        ListView list = activity.findViewById(R.id.list_view);
        View header = header(list);
        // Waits for both the fetched title and the critique rows, as they can arrive at different
        // times.
        waitFor(() -> text(header, R.id.title_spectacle).equals("Les Fourberies de Scapin") && rows(list).getCount() == 2);
        assertEquals("Marais-Lune", text(header, R.id.place));
        // A guest gets no follow button, no booking block and no critique block.
        assertEquals(View.GONE, header.findViewById(R.id.follow_button).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.layout_resa).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.layout_ajout).getVisibility());

        DetailSpectacleActivity missing = show(99);
        // Id 99 exists nowhere, so the screen alerts and closes.
        closeAlert(missing, R.string.spec_non_dispo);
    }

    /** The critique button is labelled again when apiListCrit brings the critiques, and read from the cache at once. */
    @Test
    public void memberWhoWroteACritiqueSeesModifyFromApiAndFromCache() {
        logIn("100101", "soleil");
        loadConfig();
        DetailSpectacleActivity first = show(12);
        ListView list = first.findViewById(R.id.list_view);
        // The critique rows arriving is what relabels the button, so the asserts wait for them.
        waitFor(() -> rows(list).getCount() == 2);
        assertEquals(string(R.string.modif_crit_button), text(header(list), R.id.button_ajout));
        assertEquals(string(R.string.modif_crit_label), text(header(list), R.id.title_ajout));

        // Server out of reach: only the cache that apiListCrit wrote can give the critiques.
        String online = System.getProperty(RemoteExecutor.SERVER_PROPERTY);
        // Port 1 on localhost refuses connections, so only the cache can supply critiques. finally
        // restores the address for later tests.
        System.setProperty(RemoteExecutor.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            DetailSpectacleActivity second = show(12);
            ListView list2 = second.findViewById(R.id.list_view);
            // Asserted at once with no wait: the cached critiques must fill the list during setup.
            assertEquals(2, rows(list2).getCount());
            assertEquals(string(R.string.modif_crit_button), text(header(list2), R.id.button_ajout));
        } finally {
            System.setProperty(RemoteExecutor.SERVER_PROPERTY, online);
        }
    }

    // --- J18 ---

    @Test
    public void theatreDetailWithFavouriteShareAndItsShows() {
        User before = logIn("100101", "soleil").getUser();
        loadConfig();
        DetailTheatreActivity activity = theatre(2);
        waitForRelogin(before);
        ListView list = activity.findViewById(R.id.detail_theatre);
        View header = header(list);

        assertEquals("Théâtre des Lilas Bleus", text(header, R.id.title_theatre));
        assertEquals("48 rue de la Roquette, 75011 Paris", text(header, R.id.adressTheatre));
        assertEquals("Bastille", text(header, R.id.metro));
        // Two shows play at theatre 2, and "La Mouette" is the first.
        assertEquals(2, rows(list).getCount());
        assertEquals("La Mouette", text(rows(list).getView(0, null, list), R.id.title));

        TextView follow = header.findViewById(R.id.follow_button);
        assertEquals(string(R.string.title_follow), follow.getText().toString());
        follow.performClick();
        waitFor(() -> follow.getText().toString().equals(string(R.string.title_unfollow)));
        assertTrue(ints(101, "fav_thea").contains(2));
        // The favourite holds the short name "Lilas Bleus", not the full title shown in the
        // header.
        assertEquals("Lilas Bleus", Model.getInstance().getTheaFavorites().stream().filter(f -> f.getId() == 2).findFirst().get().getNom());
        follow.performClick();
        waitFor(() -> follow.getText().toString().equals(string(R.string.title_follow)));
        assertFalse(ints(101, "fav_thea").contains(2));

        activity.findViewById(R.id.img_ops).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.club-spectacles.example/theatre/2", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Position 1 is the first show after the header. The detail is told through fromTheatre
        // that it was opened from a theatre.
        list.performItemClick(null, 1, 0);
        Intent show = started(activity, DetailSpectacleActivity.class);
        assertEquals(12, show.getIntExtra("detail_spectacle", 0));
        assertTrue(show.getBooleanExtra("fromTheatre", false));
    }

    @Test
    public void theatreInfoPopupMapWebSiteAndPhone() {
        loadConfig();
        DetailTheatreActivity activity = theatre(1);
        View header = header(activity.findViewById(R.id.detail_theatre));

        View popup = activity.findViewById(R.id.pup_up);
        // The information button opens a popup inside the screen.
        header.findViewById(R.id.information).performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        // Back first closes the popup, and the activity must stay open.
        activity.onBackPressed();
        idleUntil(() -> popup.getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());

        header.findViewById(R.id.map).performClick();
        // The map asks for confirmation through a dialog titled msg_dialog_map before it opens.
        confirm(R.string.msg_dialog_map);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map query starts with the theatre's name.
        assertTrue(map.getDataString(), map.getDataString().startsWith("http://maps.google.fr/maps/?q=Marais-Lune"));

        header.findViewById(R.id.webButton).performClick();
        // The web button first shows the site address in a dialog, and OK opens it.
        assertEquals("http://www.marais-lune.example", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.marais-lune.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // Telephony is declared present before the phone number is tapped.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        header.findViewById(R.id.numPhone).performClick();
        assertEquals("+33 1 40 00 00 01", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number has its spaces removed: "+33 1 40 00 00 01" gives tel:+33140000001.
        assertEquals("tel:+33140000001", dial.getDataString());
    }

    /** A theatre missing from the config is fetched (apiGetTheatre); an unknown theatre alerts. */
    @Test
    public void fetchedTheatreAndUnknownTheatreAlerts() {
        // Theatre 3 has to come from the server, since no config is loaded.
        DetailTheatreActivity activity = theatre(3);
        View header = header(activity.findViewById(R.id.detail_theatre));
        waitFor(() -> text(header, R.id.title_theatre).equals("Comédie des Batignolles"));
        assertEquals("Brochant", text(header, R.id.metro));
        // Not logged in, so there is no follow button.
        assertEquals(View.GONE, header.findViewById(R.id.follow_button).getVisibility());

        DetailTheatreActivity missing = theatre(99);
        closeAlert(missing, R.string.thea_non_dispo);
    }

    // --- J33 ---

    @Test
    public void articleFromConfigShownThroughTemplateAndItsShowLink() {
        loadConfig();
        DetailArticleActivity activity = article(501);
        WebView web = activity.findViewById(R.id.webv);
        // The article HTML is read from what the WebView was given through loadDataWithBaseURL.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Scapin fait son retour"));
        assertTrue(html.contains("Le valet le plus célèbre du répertoire revient au Marais-Lune."));
        assertTrue(html.contains("tatouvu://spectacle/11"));
        assertTrue(html.contains("Coup de cœur : La rédaction"));
        // These markers must be absent, showing that the template's comment placeholders were
        // filled or removed.
        assertFalse(html.contains("display:<!--"));
        assertFalse(html.contains("<!--AspectRatio"));

        // The show link inside the article is handled by the app and opens show 11.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tatouvu://spectacle/11"));
        assertEquals(11, started(activity, DetailSpectacleActivity.class).getIntExtra("detail_spectacle", 0));

        activity.findViewById(R.id.img_ops).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.club-spectacles.example/article/501", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** An article missing from the config is fetched (apiGetArticle); an unknown article alerts. */
    @Test
    public void fetchedArticleAndUnknownArticleAlerts() {
        // Without a config, article 502 must be fetched.
        DetailArticleActivity activity = article(502);
        WebView web = activity.findViewById(R.id.webv);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Trois questions à Samuel Roche"));

        DetailArticleActivity missing = article(99);
        closeAlert(missing, R.string.arti_non_dispo);
    }

    // --- helpers ---

    private static DetailSpectacleActivity show(int id) {
        // A plain Intent is enough, because buildActivity targets the given activity class.
        return Robolectric.buildActivity(DetailSpectacleActivity.class, new Intent().putExtra("detail_spectacle", id)).setup().get();
    }

    private static DetailTheatreActivity theatre(int id) {
        return Robolectric.buildActivity(DetailTheatreActivity.class, new Intent().putExtra("detail_theatre", id)).setup().get();
    }

    private static DetailArticleActivity article(int id) {
        return Robolectric.buildActivity(DetailArticleActivity.class, new Intent().putExtra("detail_article", id)).setup().get();
    }

    /**
     * Adapter position 0 of these detail lists is the top block, not a data row.
     */
    private static View header(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    private static int percent(View header, int id) {
        RateBar bar = header.findViewById(id);
        // percent is a private field, so it is read by reflection.
        return ReflectionHelpers.getField(bar, "percent");
    }

    /** Waits for the alert with this message, clicks OK and checks that the screen closes. */
    private static void closeAlert(Activity activity, int message) {
        AlertDialog dialog = waitForAlert(string(message));
        // The alert's OK is its negative button; after idling, the screen must be finishing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static void confirm(int title) {
        // The title is checked first, so only the expected dialog gets confirmed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Tests the member profile screens: the profile fragment from menu 3/0, ProfileActivity for
 * another member, the profile editor and the profile photo screen, with server state checked after
 * each change. Lists on these screens carry header views, so rows are read through row, which
 * unwraps the HeaderViewListAdapter, and clicks add getHeaderViewsCount to the position. Screens
 * started by a click are captured with getNextStartedActivity and built from that intent, so they
 * receive the caller's extras. Follow state is checked on the server through favPers and on the
 * client in Model's favourite list, and the photo choice is read from background colours through
 * background.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.tatouvu.activities.DetailSpectacleActivity;
import com.torlano.tatouvu.activities.EditCritiqueActivity;
import com.torlano.tatouvu.activities.EditPhotoProfileActivity;
import com.torlano.tatouvu.activities.EditProfileActivity;
import com.torlano.tatouvu.activities.ListeMessagesActivity;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.activities.ProfileActivity;
import com.torlano.tatouvu.activities.ProfileFragment;
import com.torlano.tatouvu.model.Model;

import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J29 (profiles: my profile and its tabs, another member's profile, follow/unfollow, message) and
 * J30 (edit my public profile and its photo); then the photo screen's checks, another member's
 * critiques by pages and their links, and a profile that does not exist.
 */
public class ProfileTest extends AppTestCase {

    @Test
    public void myProfileTabsLeadToAMemberToFollowAndMessage() throws Exception {
        logIn("100101", "soleil");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(main, 3, 0);
        // MainActivity registers the shown fragment under the tag "tag".
        ProfileFragment mine = (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag("tag");
        View view = mine.getView();
        // The profile loads asynchronously, and a non-empty follower count is the sign that it has
        // arrived.
        waitFor(() -> text(view, R.id.profile_nb_followers).length() > 0);

        // Mon profil : une critique, suivie par Julien et Sophie, et je suis Julien
        assertEquals("Claire M.", text(view, R.id.profile_name));
        // Count and label are separate views, so joining them checks that the label's singular or
        // plural form matches the number.
        assertEquals("1 commentaire", text(view, R.id.profile_nb_critiques) + " " + text(view, R.id.profile_label_critiques));
        assertEquals("2 abonnés", text(view, R.id.profile_nb_followers) + " " + text(view, R.id.profile_label_followers));
        assertEquals("1 abonnement", text(view, R.id.profile_nb_follows) + " " + text(view, R.id.profile_label_follows));
        // On one's own profile the edit button shows and the follow button is gone; Sophie's
        // profile below is the other way round.
        assertEquals(View.VISIBLE, view.findViewById(R.id.edit_button).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.follow_button).getVisibility());
        ListView list = view.findViewById(R.id.list_view);
        assertEquals(1, rows(list).getCount());
        assertEquals("La Mouette", text(row(list, 0), R.id.nom));
        // Ma critique s'ouvre pour être modifiée
        list.performItemClick(null, list.getHeaderViewsCount(), 3001);
        Intent critique = shadowOf(main).getNextStartedActivity();
        assertEquals(EditCritiqueActivity.class.getName(), critique.getComponent().getClassName());
        assertEquals(3001, critique.getIntExtra("critID", 0));
        assertEquals(12, critique.getIntExtra("specID", 0));

        view.findViewById(R.id.followed_bloc).performClick();
        // The followed list replaces the critique list, which also had one row, so the wait checks
        // the name as well as the count.
        waitFor(() -> rows(list).getCount() == 1 && "Julien le critique".equals(text(row(list, 0), R.id.title)));
        view.findViewById(R.id.followers_bloc).performClick();
        waitFor(() -> rows(list).getCount() == 2);
        assertEquals("Abonnés", text(view, R.id.title_text));
        // Sophie L. (ou le pseudo que lui donne le test de J30)
        String sophie = text(row(list, 1), R.id.title);
        // The name read here is reused below as the expected name on Sophie's own profile.
        assertTrue(sophie, sophie.startsWith("Sophie"));

        // Le profil de Sophie, ouvert depuis mes abonnés
        list.performItemClick(row(list, 1), list.getHeaderViewsCount() + 1, 103);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(103, intent.getIntExtra("profileID", 0));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        TextView follow = profile.findViewById(R.id.follow_button);
        // Sophie has no followers before the follow, and this wait also makes sure her profile has
        // loaded before the name is compared.
        waitFor(() -> "0".equals(text(profile, R.id.profile_nb_followers)));
        assertEquals(sophie, text(profile, R.id.profile_name));
        assertEquals("Adhérent depuis 2021", text(profile, R.id.profile_intro));
        assertEquals(View.GONE, profile.findViewById(R.id.edit_button).getVisibility());
        assertEquals(profile.getString(R.string.title_follow), follow.getText().toString());

        // Suivre, puis ne plus suivre
        follow.performClick();
        waitFor(() -> profile.getString(R.string.title_unfollow).equals(follow.getText().toString()));
        // Following adds one follower and switches the label to its singular form.
        assertEquals("1 abonné", text(profile, R.id.profile_nb_followers) + " " + text(profile, R.id.profile_label_followers));
        // favPers bounds every id with commas, so ",103," matches the whole id and never part of
        // another.
        assertTrue(favPers(101).contains(",103,"));
        // The client's list of followed members also gains Sophie, under her displayed name.
        assertEquals(sophie, Model.getInstance().getPersFavorites().stream().filter(f -> f.getId() == 103).findFirst().get().getNom());
        follow.performClick();
        waitFor(() -> profile.getString(R.string.title_follow).equals(follow.getText().toString()));
        assertEquals("0", text(profile, R.id.profile_nb_followers));
        assertFalse(favPers(101).contains(",103,"));

        // Lui écrire, par le menu "plus"
        profile.findViewById(R.id.img_more).performClick();
        // Row 0 of the popup starts the message screen, with the contact's id and name as extras.
        clickPopupRow(0);
        Intent write = shadowOf(profile).getNextStartedActivity();
        assertEquals(ListeMessagesActivity.class.getName(), write.getComponent().getClassName());
        assertEquals(103, write.getIntExtra("contactID", 0));
        assertEquals(sophie, write.getStringExtra("contactName"));
        assertTrue(write.getBooleanExtra("fromProfile", false));
    }

    @Test
    public void editMyProfileWithANewPhoto() throws Exception {
        logIn("100103", "rideau");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        clickMenu(main, 3, 0);
        View view = main.getSupportFragmentManager().findFragmentByTag("tag").getView();
        waitFor(() -> "Sophie L.".equals(text(view, R.id.profile_name)));
        view.findViewById(R.id.edit_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        EditText pseudo = edit.findViewById(R.id.edit_profile_pseudo_text);
        // The test waits until the pseudo field's hint holds the full name, the sign that the
        // profile data have arrived.
        waitFor(() -> "Sophie Leroy".equals(String.valueOf(pseudo.getHint())));
        // The read colour marks the selected photo choice, and the generic photo is selected at
        // first.
        int read = ContextCompat.getColor(edit, R.color.read);
        assertEquals(read, background(edit, R.id.edit_profile_generic_back));
        pseudo.setText("Sophie des Lilas");
        ((EditText) edit.findViewById(R.id.edit_profile_presentation_text)).setText("Curieuse de tout.");

        // Sans photo personnelle, la vignette ouvre l'écran de la photo
        edit.findViewById(R.id.edit_profile_other_img).performClick();
        Intent photoIntent = shadowOf(edit).getNextStartedActivity();
        assertEquals(EditPhotoProfileActivity.class.getName(), photoIntent.getComponent().getClassName());
        EditPhotoProfileActivity photo = Robolectric.buildActivity(EditPhotoProfileActivity.class, photoIntent).setup().get();
        // A 300 x 300 image passes the 200 x 200 minimum, so the crop mask shows.
        pickImage(photo, 300, 300);
        assertEquals(View.VISIBLE, photo.findViewById(R.id.photo_mask).getVisibility());
        photo.findViewById(R.id.btn_ok).performClick();
        waitFor(photo::isFinishing);
        JSONObject sophie = member(103);
        // Saving on the photo screen sends the image straight away, and the server stores it under
        // p103.
        assertEquals("/photos/p103.jpg", sophie.getString("photo_profil"));

        // La nouvelle photo devient le choix du profil, enregistré avec le pseudo et la présentation
        waitFor(() -> background(edit, R.id.edit_profile_other_back) == read);
        assertEquals(0x00FFFFFF, background(edit, R.id.edit_profile_generic_back));
        edit.findViewById(R.id.btn_ok).performClick();
        waitFor(edit::isFinishing);
        assertEquals("Sophie des Lilas", sophie.getString("pseudo"));
        assertEquals("Curieuse de tout.", sophie.getString("presentation"));
        assertEquals(2, sophie.getInt("choix_photo"));

        // De retour sur mon profil, il est relu
        controller.pause().stop().restart().resume();
        waitFor(() -> "Sophie des Lilas".equals(text(view, R.id.profile_name)));
        assertEquals("Curieuse de tout.", text(view, R.id.profile_desc));
    }

    @Test
    public void photoScreenRefusesNoImageAndTooSmallImage() throws Exception {
        logIn("100102", "coulisse");
        EditPhotoProfileActivity photo = Robolectric.buildActivity(EditPhotoProfileActivity.class).setup().get();

        // With no image chosen, OK is refused locally.
        photo.findViewById(R.id.btn_ok).performClick();
        assertEquals("Veuillez choisir une photo.", message());

        // A 250 x 150 image fails the 200 x 200 minimum on its height and is not kept, so the mask
        // stays hidden and OK still reports that no photo is chosen.
        pickImage(photo, 250, 150);
        assertEquals("Cette image est trop petite (200 x 200 mini).", message());
        assertEquals(View.GONE, photo.findViewById(R.id.photo_mask).getVisibility());
        photo.findViewById(R.id.btn_ok).performClick();
        assertEquals("Veuillez choisir une photo.", message());
        assertFalse(photo.isFinishing());
        // Member 102's stored photo is unchanged.
        assertEquals("/photos/p102.jpg", member(102).getString("photo_profil"));
    }

    @Test
    public void anotherMembersCritiquesComeByPagesAndOpenTheirShow() throws Exception {
        // Julien a 14 critiques : 10 d'abord, les 4 autres quand la dernière ligne s'affiche
        JSONArray critiques = server.data().getJSONArray("critiques");
        // Twelve critiques with ids 3100 to 3111, dated 20 to 31 days before the server's today;
        // the oldest, Critique 11, therefore ends up as the last row.
        for (int i = 0; i < 12; i++)
            critiques.put(new JSONObject().put("id", 3100 + i).put("pers", 102).put("spec", 13).put("heure", "10h00")
                    .put("date", server.today().minusDays(20 + i).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                    .put("texte", "Critique " + i).put("reponse", "").put("smiley", 1).put("star", 3));
        logIn("100101", "soleil");
        // Ouvert depuis La Mouette (12), comme le fait la fiche du spectacle
        Intent intent = new Intent().putExtra("profileID", 102).putExtra("profileName", "Julien le critique").putExtra("fromSpectacle", 12);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        ListView list = profile.findViewById(R.id.list_view);
        // The critique count is the sign that the first page has loaded.
        waitFor(() -> "14".equals(text(profile, R.id.profile_nb_critiques)));
        assertEquals(10, rows(list).getCount());
        // Building the view of row 9, the last of the first page, is what makes the screen ask for
        // the remaining rows.
        row(list, 9);
        waitFor(() -> rows(list).getCount() == 14);
        assertEquals("Critique 11", text(row(list, 13), R.id.description));

        // Sa critique de Scapin ouvre Scapin ; celle de La Mouette ramène à La Mouette
        assertEquals("Les Fourberies de Scapin", text(row(list, 0), R.id.nom));
        // Scapin is show 11, and the detail intent carries 102 as fromProfile.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent show = shadowOf(profile).getNextStartedActivity();
        assertEquals(DetailSpectacleActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(11, show.getIntExtra("detail_spectacle", 0));
        assertEquals(102, show.getIntExtra("fromProfile", 0));
        assertEquals("La Mouette", text(row(list, 1), R.id.nom));
        // For the show the screen was opened from, the click finishes the profile instead of
        // starting another detail screen.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void unknownProfileSaysSoAndCloses() {
        logIn("100101", "soleil");
        Intent intent = new Intent().putExtra("profileID", 999).putExtra("profileName", "Inconnu");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // An unknown id makes the screen show an alert, and its negative button closes the screen.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(profile.getString(R.string.profile_non_dispo), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the queued click handling before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(profile.isFinishing());
    }

    // --- helpers ---

    /** Clicks the row at position of the popup menu just shown (AppTestCase.clickPopupItem goes by item id). */
    private static void clickPopupRow(int position) {
        // Idles first so the popup window is shown, then clicks the row in the list that listIn
        // finds in the popup's content view; the second idle lets the click's handler run.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        items.performItemClick(items.getAdapter().getView(position, null, items), position, items.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(ListView list, int index) {
        // Reads through to the wrapped adapter, so index counts data rows only. Building a row's
        // view can also make the adapter load more rows, which the paging test uses.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(index, null, list);
    }

    static int background(Activity activity, int id) {
        // Expects the view's background to be a ColorDrawable and returns its ARGB colour.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private static String favPers(int id) throws Exception {
        // Replaces the brackets with commas, so [102,103] becomes ,102,103, and any id can be
        // searched for as ,id,.
        return member(id).getJSONArray("fav_pers").toString().replace("[", ",").replace("]", ",");
    }
}

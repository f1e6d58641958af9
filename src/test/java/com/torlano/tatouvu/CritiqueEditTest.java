/*
 * Drives the critique editor through its screens as a member, then checks both the messages shown
 * and the critiques stored on the server. openFromShow builds the show detail, waits until its
 * critique button shows the add or modify label, taps it, and passes the started intent to editor.
 * editor waits for the button row to appear before returning. send fills in the text, taps a star
 * and submits, then waits for the result view, and critiqueOf and find read the server data back
 * so each step is checked against storage. The first test must run add, modify and delete in that
 * order, because each step expects the state the previous one left.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torlano.tatouvu.activities.DetailSpectacleActivity;
import com.torlano.tatouvu.activities.EditCritiqueActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * J25 write, change and delete my critique of a show (EditCritiqueActivity, opened from the show's
 * detail); and, opened with critID 0 while the member has a critique, modify and
 * delete act on the critique apiCheckCritique found.
 */
public class CritiqueEditTest extends AppTestCase {

    /** The editor as the show's detail opens it, once the detail knows whether I have a critique. */
    private static EditCritiqueActivity openFromShow(int spec, boolean mine) {
        // The detail needs the show id under "detail_spectacle". The application context is used
        // because no activity exists yet.
        DetailSpectacleActivity show = Robolectric.buildActivity(DetailSpectacleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailSpectacleActivity.class).putExtra("detail_spectacle", spec)).setup().get();
        TextView button = show.findViewById(R.id.button_ajout);
        String label = show.getString(mine ? R.string.modif_crit_button : R.string.ajout_crit_button);
        // Waiting for the exact label matters: tapping before the detail has read my critiques
        // would open the editor in add mode even when a critique exists.
        waitFor(() -> label.contentEquals(button.getText()));
        button.performClick();
        // getNextStartedActivity returns the intent the tap queued, so the editor gets the same
        // extras the detail chose, such as critID.
        return editor(shadowOf(show).getNextStartedActivity());
    }

    private static EditCritiqueActivity editor(Intent intent) {
        EditCritiqueActivity editor = Robolectric.buildActivity(EditCritiqueActivity.class, intent).setup().get();
        // The button row turning visible is taken as the sign that the editor has finished
        // loading. Asserting earlier would read views that are only partly filled.
        waitFor(() -> editor.findViewById(R.id.buttons_linear).getVisibility() == View.VISIBLE);
        return editor;
    }

    /**
     * Scans the server's "critiques" array for the first entry with this member and show. It
     * returns null when none matches, which the delete checks rely on.
     */
    private static JSONObject critiqueOf(int pers, int spec) throws Exception {
        JSONArray all = server.data().getJSONArray("critiques");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.getInt("pers") == pers && c.getInt("spec") == spec) return c;
        }
        return null;
    }

    private static void send(EditCritiqueActivity editor, String texte, int star) {
        ((EditText) editor.findViewById(R.id.edit_text)).setText(texte);
        // star is a view id such as R.id.star4_button, so the rating stored is whichever star
        // button is tapped here.
        editor.findViewById(star).performClick();
        editor.findViewById(R.id.add_button).performClick();
        // Success and error are both shown in error_view, so this waits for the reply without
        // telling which one it was. Callers then assert the message text.
        waitFor(() -> editor.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void writeChangeThenDeleteMyCritique() throws Exception {
        member("100101", "soleil");
        // false, because member 101 has no critique of show 16 yet, so the detail must show the
        // add label.
        EditCritiqueActivity editor = openFromShow(16, false);
        assertEquals("Antigone", text(editor, R.id.spec_title));
        assertEquals(editor.getString(R.string.AJOUTER), text(editor, R.id.add_button));
        // With no critique to act on, the delete button stays hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.delete_button).getVisibility());
        send(editor, "Une Antigone d'aujourd'hui, très forte.", R.id.star4_button);
        assertEquals("Merci. Votre commentaire a été correctement ajouté.", text(editor, R.id.error_desc));
        // Tapping star4 stores a rating of 4.
        assertEquals(4, critiqueOf(101, 16).getInt("star"));

        // Reopening through the detail with mine=true checks that the new critique is now
        // recognised and its text prefilled.
        editor = openFromShow(16, true);
        assertEquals(editor.getString(R.string.MODIFIER), text(editor, R.id.add_button));
        assertEquals("Une Antigone d'aujourd'hui, très forte.", text(editor, R.id.edit_text));
        send(editor, "Une Antigone d'aujourd'hui, un peu longue.", R.id.star3_button);
        assertEquals("Votre commentaire a été modifié.", text(editor, R.id.error_desc));
        assertEquals(3, critiqueOf(101, 16).getInt("star"));
        assertEquals("Une Antigone d'aujourd'hui, un peu longue.", critiqueOf(101, 16).getString("texte"));

        // last is effectively final, so the lambda below can read it.
        EditCritiqueActivity last = openFromShow(16, true);
        last.findViewById(R.id.delete_button).performClick();
        // Deletion goes through a confirmation dialog, so confirm is needed before the reply can
        // appear.
        confirm();
        waitFor(() -> last.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        assertEquals("Votre commentaire a été supprimé.", text(last, R.id.error_desc));
        assertNull(critiqueOf(101, 16));
    }

    @Test
    public void critIdZeroActsOnTheCritiqueFound() throws Exception {
        member("100101", "soleil");
        // what a caller passes before it has read the critiques: critID 0 though 3001 is Claire's
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditCritiqueActivity.class)
                .putExtra("critID", 0).putExtra("specID", 12).putExtra("titreSpec", "La Mouette").putExtra("nomThea", "Théâtre des Lilas Bleus");
        // Built straight from an intent with critID 0 rather than through the detail, so the
        // editor must find the member's critique 3001 itself to show MODIFIER.
        EditCritiqueActivity editor = editor(intent);
        assertEquals(editor.getString(R.string.MODIFIER), text(editor, R.id.add_button));
        send(editor, "Une Mouette sobre, revue une seconde fois.", R.id.star5_button);
        assertEquals("Votre commentaire a été modifié.", text(editor, R.id.error_desc));
        // Checked by id 3001 rather than by member and show, proving that the change hit the
        // critique that was found instead of creating a new one.
        assertEquals("Une Mouette sobre, revue une seconde fois.", find("critiques", 3001).getString("texte"));
        assertEquals(5, find("critiques", 3001).getInt("star"));

        // The same intent again: critID is still 0, so delete also has to find 3001 itself.
        EditCritiqueActivity again = editor(intent);
        again.findViewById(R.id.delete_button).performClick();
        confirm();
        waitFor(() -> again.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        assertEquals("Votre commentaire a été supprimé.", text(again, R.id.error_desc));
        assertNull(find("critiques", 3001));
    }
}

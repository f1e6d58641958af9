/*
 * Tests the personal-data screen reached through menu 3/2 and the four edit screens it opens,
 * checking each change against the server's member record and not only against the UI. A form is
 * either opened through open, which clicks a button on the main screen and builds the activity
 * from the started intent, or built directly with hand-made extras. It is then submitted with
 * btn_ok, and the test waits for isFinishing before reading the record. The JSONObject returned by
 * member(103) is fetched once and still shows each later edit, so the server updates that same
 * object. Passwords are compared as MD5 hex from md5, and DataPerso's choice of mobile number is
 * checked both on screen and directly through mob.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.torlano.tatouvu.activities.EditEmailActivity;
import com.torlano.tatouvu.activities.EditPassActivity;
import com.torlano.tatouvu.activities.EditPersoActivity;
import com.torlano.tatouvu.activities.EditPhotoActivity;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.model.DataPerso;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J32 My personal data (menu 3/2) and its edits: address and phone, e-mail, password, photo; the
 * rules of DataPerso (which number is the mobile, the pending e-mail) and the forms' checks.
 */
public class PersonalDataTest extends AppTestCase {

    @Test
    public void myDataShownThenEachEditReachesTheServer() throws Exception {
        logIn("100103", "rideau");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        clickMenu(main, 3, 2);
        // The subtitle stays empty until the data arrive, so its length is polled.
        waitFor(() -> text(main, R.id.adr_subtitle).length() > 0);
        // The address block puts street, postcode and city, and country on separate lines, then a
        // blank line, then the phone.
        assertEquals("2 place du Marché\n93100 Montreuil\nFrance\n\nTéléphone : 0633445566", text(main, R.id.adr_subtitle));
        assertEquals("sophie.leroy@mail.example", text(main, R.id.email_subtitle));
        // Before the password edit the subtitle reads Non personnalisé; after it, the subtitle
        // reads Personnalisé, as checked at the end.
        assertEquals("Non personnalisé", text(main, R.id.pass_subtitle));

        // Adresse et téléphone
        EditPersoActivity perso = open(main, R.id.adr_button, EditPersoActivity.class);
        // The form comes prefilled from the intent extras the main screen put in.
        assertEquals("93100", field(perso, R.id.text_cp).getText().toString());
        assertEquals("0633445566", field(perso, R.id.text_mob).getText().toString());
        field(perso, R.id.text_adr1).setText("10 rue Neuve");
        field(perso, R.id.text_mob).setText("0711223344");
        perso.findViewById(R.id.btn_ok).performClick();
        // The form finishing is the sign that the server accepted the change, so the record is
        // read only after it.
        waitFor(perso::isFinishing);
        JSONObject sophie = member(103);
        assertEquals("10 rue Neuve", sophie.getString("adr1"));
        assertEquals("0711223344", sophie.getString("mob"));

        // Adresse e-mail
        EditEmailActivity email = open(main, R.id.email_button, EditEmailActivity.class);
        assertEquals("sophie.leroy@mail.example", field(email, R.id.text_email).getText().toString());
        field(email, R.id.text_email).setText("sophie@lilas.example");
        email.findViewById(R.id.btn_ok).performClick();
        waitFor(email::isFinishing);
        assertEquals("sophie@lilas.example", sophie.getString("email"));

        // Mot de passe
        EditPassActivity pass = open(main, R.id.pass_button, EditPassActivity.class);
        field(pass, R.id.text_pass_old).setText("rideau");
        field(pass, R.id.text_pass_new).setText("velours");
        field(pass, R.id.text_pass_confirm).setText("velours");
        pass.findViewById(R.id.btn_ok).performClick();
        waitFor(pass::isFinishing);
        // The server stores the MD5 of the new password, not the password itself.
        assertEquals(md5("velours"), sophie.getString("password"));

        // Photo, plus grande que 400 px : c'est le cadrage de l'écran qui part
        EditPhotoActivity photo = open(main, R.id.photo_button, EditPhotoActivity.class);
        // pickImage hands the screen an 800 x 600 image, and after saving, the record points to
        // /photos/103.jpg.
        pickImage(photo, 800, 600);
        photo.findViewById(R.id.btn_ok).performClick();
        waitFor(photo::isFinishing);
        assertEquals("/photos/103.jpg", sophie.getString("photo"));

        // De retour sur l'écran, les données sont relues
        controller.pause().stop().restart().resume();
        waitFor(() -> text(main, R.id.pass_subtitle).equals("Personnalisé"));
        assertEquals("10 rue Neuve\n93100 Montreuil\nFrance\n\nTéléphone : 0711223344", text(main, R.id.adr_subtitle));
        assertEquals("sophie@lilas.example", text(main, R.id.email_subtitle));
    }

    @Test
    public void mobileIsMobThenA06Or07ProThenFixeThenPro() throws Exception {
        // Julien n'a plus de mobile, son numéro pro est un 07, et il attend la validation d'une adresse
        JSONObject julien = member(102);
        julien.put("mob", "").put("pro", "0798765432").put("fixe", "0143000000").put("email_temp", "j.dubois@new.example");
        logIn("100102", "coulisse");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(main, 3, 2);
        waitFor(() -> text(main, R.id.adr_subtitle).length() > 0);
        // mob is empty and pro starts with 07, so pro wins over fixe; the message argument prints
        // the subtitle if the check fails.
        assertTrue(text(main, R.id.adr_subtitle), text(main, R.id.adr_subtitle).endsWith("\n\nTéléphone : 0798765432"));
        // A pending email_temp appears on a second line, followed by the waiting note.
        assertEquals("julien.dubois@mail.example\nj.dubois@new.example (en attente de validation)", text(main, R.id.email_subtitle));
        // The edit form receives the same chosen number as its perso_mob extra.
        assertEquals("0798765432", open(main, R.id.adr_button, EditPersoActivity.class).getIntent().getStringExtra("perso_mob"));

        // Order of choice: a non-empty mob, then a pro starting with 06 or 07, then fixe, then
        // pro. Here mob is empty and pro starts with 06, so pro is returned.
        assertEquals("0612345678", mob("{mob:'', pro:'0612345678', fixe:'0143000000'}"));
        // With no mob, pro starting with 01 does not qualify, so fixe is returned.
        assertEquals("0143000000", mob("{pro:'0145678901', fixe:'0143000000'}"));
        // With an empty mob, no qualifying pro and no fixe, the choice falls back to pro.
        assertEquals("0145678901", mob("{mob:'', pro:'0145678901'}"));
        // A non-empty mob wins over both others.
        assertEquals("0711111111", mob("{mob:'0711111111', pro:'0612345678', fixe:'0143000000'}"));
    }

    @Test
    public void passwordFormChecksThenShowsTheServersRefusal() throws Exception {
        logIn("100101", "soleil");
        EditPassActivity pass = Robolectric.buildActivity(EditPassActivity.class).setup().get();

        // The empty form is refused locally before any request, so the alert text can be read at
        // once without waiting.
        pass.findViewById(R.id.btn_ok).performClick();
        assertEquals("Veuillez renseigner le mot de passe actuel.", message());

        field(pass, R.id.text_pass_old).setText("soleil");
        field(pass, R.id.text_pass_new).setText("lune");
        // The confirmation has a trailing space, so it differs from the new password; the
        // comparison does not trim.
        field(pass, R.id.text_pass_confirm).setText("lune ");
        pass.findViewById(R.id.btn_ok).performClick();
        // Local check failures use the Erreur title, while the server's refusal below uses the
        // desole string.
        assertEquals("Erreur", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("La confirmation n'est pas correcte.", message());

        // Mauvais mot de passe actuel : le message du serveur, rien ne change
        field(pass, R.id.text_pass_old).setText("nuage");
        // The confirmation is corrected, so only the wrong current password remains and the
        // refusal has to come from the server.
        field(pass, R.id.text_pass_confirm).setText("lune");
        pass.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "L'ancien mot de passe est incorrect.".equals(message()));
        assertEquals(pass.getString(R.string.desole), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // After the refusal the OK button is still enabled and the form stays open.
        assertTrue(pass.findViewById(R.id.btn_ok).isEnabled());
        assertFalse(pass.isFinishing());
        // The stored hash is still that of soleil.
        assertEquals(md5("soleil"), member(101).getString("password"));
    }

    @Test
    public void addressAndEmailFormsRefuseAMissingFieldAndATakenAddress() throws Exception {
        logIn("100101", "soleil");
        // The form is built directly, with extras using the same keys as the intent the main
        // screen sends.
        Intent intent = new Intent().putExtra("perso_adr1", "5 rue des Écoles").putExtra("perso_cp", "75005")
                .putExtra("perso_ville", "Paris").putExtra("perso_pays", "France").putExtra("perso_mob", "0611223344");
        EditPersoActivity perso = Robolectric.buildActivity(EditPersoActivity.class, intent).setup().get();
        // A postcode made only of spaces counts as missing, so the check trims before testing for
        // emptiness.
        field(perso, R.id.text_cp).setText("  ");
        perso.findViewById(R.id.btn_ok).performClick();
        assertEquals("Veuillez renseigner le code postal.", message());
        assertFalse(perso.isFinishing());

        EditEmailActivity email = Robolectric.buildActivity(EditEmailActivity.class,
                new Intent().putExtra("perso_email", "claire.martin@mail.example")).setup().get();
        // This address already belongs to member 102, so the server refuses it.
        field(email, R.id.text_email).setText("julien.dubois@mail.example");
        email.findViewById(R.id.btn_ok).performClick();
        // The alert may not exist yet when polling starts, hence the null check before message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Cette adresse e-mail est déjà utilisée.".equals(message()));
        assertFalse(email.isFinishing());
        // Neither form changed member 101's record.
        assertEquals("75005", member(101).getString("cp"));
        assertEquals("claire.martin@mail.example", member(101).getString("email"));
    }

    /** Clicks a button of Mes informations and starts the screen it opens, as its extras say. */
    private static <T extends Activity> T open(MainActivity main, int button, Class<T> screen) {
        // The assertion fails at once if the button started a different screen from the one the
        // caller expects.
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the captured intent gives the form the extras the main screen put in.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Parses lenient JSON with single quotes and bare keys, which org.json accepts, then applies
     * DataPerso's rule for the mobile number.
     */
    private static String mob(String json) throws Exception {
        return DataPerso.fromJSONObject(new JSONObject(json)).getMob();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes. Signum 1 makes BigInteger
     * read the digest as positive, and %032x restores the leading zeros it drops.
     */
    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}

/*
 * Exercises private messaging against the test server: the contacts list, a conversation, blocking
 * and unblocking, deleting a conversation, finding a member and the arrival of a push. Besides
 * driving the logged-in member's screens, post plays another member's app by sending a form
 * straight to the server's HTTP API with that member's token, so messages can arrive from outside.
 * A conversation refreshes on a 10-second poll run on the main looper or on a push; one test moves
 * the looper's clock forward and another leaves it still to tell the two apart. blocked and
 * memberOrNull read member records from the server's data.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.torlano.tatouvu.activities.ListeBlockedActivity;
import com.torlano.tatouvu.activities.ListeContactsFragment;
import com.torlano.tatouvu.activities.ListeMessagesActivity;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.activities.SearchContactActivity;
import com.torlano.tatouvu.tools.FcmListenerService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * J27 Private messages: contacts (menu 2/1), a conversation, block and unblock, delete a contact,
 * find a member; a push from the open contact shows at once.
 */
public class MessagesTest extends AppTestCase {

    @Test
    public void privateMessages() throws Exception {
        logIn("100101", "soleil");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        clickMenu(main.get(), 2, 1);
        ListeContactsFragment fragment = (ListeContactsFragment) main.get().getSupportFragmentManager().findFragmentByTag("tag");
        ListView contacts = fragment.getView().findViewById(R.id.list_pers);
        // Contacts load after setup, so the subtitle and rows are read only once some exist.
        waitFor(() -> contacts.getAdapter().getCount() > 0);
        assertEquals(contacts.getAdapter().getCount() + " personnes", text(fragment.getView(), R.id.subtitle_actionbar));
        int julien = position(contacts, "Julien le critique");
        assertEquals("Parfait, à bientôt alors.", text(rowView(contacts, julien), R.id.mess));
        // The unread badge shows one message not yet read in this conversation.
        assertEquals("1", text(rowView(contacts, julien), R.id.unread));

        // the conversation: read, then a message sent
        contacts.performItemClick(null, julien, 0);
        ListeMessagesActivity chat = startNext(main.get(), ListeMessagesActivity.class);
        ListView messages = chat.findViewById(R.id.list_view);
        // The conversation holds three messages once loaded.
        waitFor(() -> messages.getAdapter().getCount() == 3);
        assertEquals("Julien le critique", text(chat.getWindow().getDecorView(), R.id.title_actionbar));
        // right_message holds what the logged-in member sent, left_message what the contact sent.
        assertEquals("Oui, pour la première !", text(rowView(messages, 1), R.id.right_message));
        assertEquals("Parfait, à bientôt alors.", text(rowView(messages, 2), R.id.left_message));
        // Opening the conversation marks message 6003 as read on the server.
        assertTrue(find(server.data().getJSONArray("messages"), 6003).getBoolean("lu"));
        EditText input = chat.findViewById(R.id.privateMessage);
        input.setText("Rendez-vous à 20h devant le théâtre ?");
        chat.findViewById(R.id.sendButton).performClick();
        waitFor(() -> messages.getAdapter().getCount() == 4);
        // A successful send empties the input.
        assertEquals("", input.getText().toString());
        JSONObject sent = last(server.data().getJSONArray("messages"));
        assertEquals("Rendez-vous à 20h devant le théâtre ?", sent.getString("texte"));
        // dest is the contact's member id, 102.
        assertEquals(102, sent.getInt("dest"));
        // Julien answers: the next poll, 10 s later, shows it
        post("SendMessage", "token=token-julien-102&contact=101&texte=Parfait%2C+%C3%A0+tout+%C3%A0+l%27heure");
        // idleFor moves the paused main looper's clock by ten seconds, which runs the
        // conversation's next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> messages.getAdapter().getCount() == 5);
        assertEquals("Parfait, à tout à l'heure", text(rowView(messages, 4), R.id.left_message));

        // "more" > block, confirmed, then acknowledged: the conversation closes
        chat.more(chat.findViewById(R.id.img_more));
        clickPopupItem(R.id.more_block_user);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Blocking is stored in member 101's blocked array, read here as JSON text.
        waitFor(() -> blocked(101).contains("102"));
        // After the block succeeds a second dialog reports it, and acknowledging that dialog
        // closes the conversation.
        waitFor(() -> "Utilisateur bloqué".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(chat.isFinishing());

        // the blocked list: "Modifier", then the row's cross unblocks
        ListeBlockedActivity blockedList = Robolectric.buildActivity(ListeBlockedActivity.class).setup().get();
        ListView blockedRows = blockedList.findViewById(R.id.list_pers);
        waitFor(() -> blockedRows.getAdapter().getCount() == 1);
        assertEquals("1 personne", text(blockedList.getWindow().getDecorView(), R.id.subtitle_actionbar));
        // "Modifier" switches the list into editing, which shows a delete cross on each row.
        blockedList.findViewById(R.id.right_button).performClick();
        rowView(blockedRows, 0).findViewById(R.id.delete).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> blockedRows.getAdapter().getCount() == 0);
        assertFalse(blocked(101).contains("102"));
        // With no blocked member left the subtitle reads "Aucune personne" instead of a count.
        assertEquals("Aucune personne", text(blockedList.getWindow().getDecorView(), R.id.subtitle_actionbar));

        // back on the contacts: a long press deletes the conversation with Julien
        main.pause().stop().restart().start().resume();
        View loading = fragment.getView().findViewById(R.id.progressBar);
        waitFor(() -> loading.getVisibility() == View.GONE);
        // getChildAt needs a layout pass to have row views.
        layout();
        int row = position(contacts, "Julien le critique");
        // getChildAt counts only visible rows, so the adapter position minus the first visible
        // position gives the child index.
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, contacts.getChildAt(row - contacts.getFirstVisiblePosition()), row, 0);
        clickPopupItem(R.id.long_delete_contact);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> position(contacts, "Julien le critique") < 0);
        // Deleting the conversation keeps message 6001 on the server and records member 101 in its
        // del array.
        assertTrue(find(server.data().getJSONArray("messages"), 6001).getJSONArray("del").toString().contains("101"));

        // "+" finds a member by name and card number: Julien is a contact again, with no message yet
        fragment.getView().findViewById(R.id.img_ops).performClick();
        SearchContactActivity search = startNext(main.get(), SearchContactActivity.class);
        ((EditText) search.findViewById(R.id.edit_name)).setText("Dubois");
        ((EditText) search.findViewById(R.id.edit_code)).setText("100102");
        // The search needs both a name and a card number; this pair matches member 102.
        search.findViewById(R.id.search_button).performClick();
        waitFor(search::isFinishing);
        waitFor(() -> position(contacts, "Julien le critique") >= 0);
        // A contact with no message yet shows the aucun_message_recent string where the date would
        // be.
        assertEquals(string(R.string.aucun_message_recent), text(rowView(contacts, position(contacts, "Julien le critique")), R.id.date));
    }

    /** A new-message push from the open contact refreshes the conversation at once. */
    @Test
    public void pushFromOpenContactShowsAtOnce() throws Exception {
        logIn("100101", "soleil");
        // as the push tap opens it: the contact id only
        ListeMessagesActivity chat = Robolectric.buildActivity(ListeMessagesActivity.class,
                new Intent().putExtra("contactID", 103)).setup().get();
        ListView messages = chat.findViewById(R.id.list_view);
        waitFor(() -> messages.getAdapter().getCount() == 1
                && "Sophie L.".equals(text(chat.getWindow().getDecorView(), R.id.title_actionbar)));

        // Member 103 sends a message through the API, as that member's app would.
        post("SendMessage", "token=token-sophie-103&contact=101&texte=Merci+pour+vos+conseils+!");
        FcmListenerService push = Robolectric.buildService(FcmListenerService.class).create().get();
        // bab_from is the sender's member id; 103 matches the open conversation, which refreshes
        // on this push.
        push.onMessageReceived(new RemoteMessage.Builder("tatouvu@fcm.googleapis.com")
                .addData("title", "Sophie L.").addData("text", "Nouveau message").addData("bab_from", "103").build());
        // the 10 s poll does not run here (the looper's clock stands still): only the push can bring it
        waitFor(() -> messages.getAdapter().getCount() == 2);
        // The pushed message shows as received, in the left column.
        assertEquals("Merci pour vos conseils !", text(rowView(messages, 1), R.id.left_message));
    }

    /** A member who blocked you refuses the message: it is shown and the typed text kept; other refusals clear it. */
    @Test
    public void refusedMessageIsShown() throws Exception {
        // Logs in as member 102, whom contact 103 has blocked.
        logIn("100102", "coulisse");   // Sophie has blocked Julien
        int before = server.data().getJSONArray("messages").length();
        ListeMessagesActivity chat = Robolectric.buildActivity(ListeMessagesActivity.class,
                new Intent().putExtra("contactID", 103).putExtra("contactName", "Sophie L.")).setup().get();
        ListView messages = chat.findViewById(R.id.list_view);
        waitFor(() -> messages.getAdapter().getCount() == 1);
        EditText input = chat.findViewById(R.id.privateMessage);
        input.setText("Vous venez samedi ?");
        chat.findViewById(R.id.sendButton).performClick();
        waitFor(() -> "Ce membre ne reçoit plus vos messages.".equals(alertMessage()));
        assertEquals("Vous venez samedi ?", input.getText().toString());
        // The refused message is not added; the list keeps its single message.
        assertEquals(1, messages.getAdapter().getCount());

        // Id 999 matches no member, so the server refuses for a different reason.
        ListeMessagesActivity nobody = Robolectric.buildActivity(ListeMessagesActivity.class,
                new Intent().putExtra("contactID", 999).putExtra("contactName", "Inconnu")).setup().get();
        EditText other = nobody.findViewById(R.id.privateMessage);
        other.setText("Bonjour");
        nobody.findViewById(R.id.sendButton).performClick();
        waitFor(() -> "Destinataire introuvable.".equals(alertMessage()));
        // For this refusal the input is emptied, unlike the blocked case above.
        assertEquals("", other.getText().toString());
        // Neither refused message was stored.
        assertEquals(before, server.data().getJSONArray("messages").length());
    }

    /** Finding a member needs a name and a card number; a pair that matches no member is said so and the screen stays. */
    @Test
    public void searchNeedsMatchingNameAndCard() {
        logIn("100102", "coulisse");
        SearchContactActivity search = Robolectric.buildActivity(SearchContactActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.edit_name)).setText("Martin");
        search.findViewById(R.id.search_button).performClick();
        // The missing card number is caught before any request, so the alert is read at once.
        assertEquals("Veuillez saisir le numéro de carte...", alertMessage());
        ((EditText) search.findViewById(R.id.edit_code)).setText("100103");
        search.findViewById(R.id.search_button).performClick();
        // Name and card 100103 belong to no single member, so the search is refused.
        waitFor(() -> "Aucun adhérent ne correspond à ce nom et ce numéro de carte.".equals(alertMessage()));
        assertFalse(search.isFinishing());
        // A refused search follows no one: 103 stays out of member 102's fav_pers.
        assertFalse(memberOrNull(102).optJSONArray("fav_pers").toString().contains("103"));
        // the right pair: the member found is followed too (ListePersFavoritesActivity's "+")
        ((EditText) search.findViewById(R.id.edit_name)).setText("Leroy");
        search.findViewById(R.id.search_button).performClick();
        waitFor(search::isFinishing);
        // A matching search adds the member found to the searcher's fav_pers.
        assertTrue(memberOrNull(102).optJSONArray("fav_pers").toString().contains("103"));
    }

    // --------------------------------------------------------------------------------------

    private static String blocked(int id) {
        // The array is returned as JSON text, so callers test membership with contains.
        return memberOrNull(id).optJSONArray("blocked").toString();
    }

    /** The member as the server now holds him, or null (unlike AppTestCase.member, which fails). */
    private static JSONObject memberOrNull(int id) {
        // optJSONArray gives null rather than throwing when the members array is absent.
        return find(server.data().optJSONArray("members"), id);
    }

    /** A call to the server as another member's app makes it. */
    private static void post(String api, String form) throws Exception {
        // The API name is appended to the path, so "SendMessage" calls /w/wwa_API_SendMessage on
        // the test server.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/w/wwa_API_" + api).openConnection();
        // setDoOutput makes the request a POST carrying the form as its body.
        c.setDoOutput(true);
        // The stream is closed before the response is read, which ends the request body.
        try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        // The reply must contain the quoted "OK", so a call the server refuses fails the test
        // here.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"OK\""));
    }
}

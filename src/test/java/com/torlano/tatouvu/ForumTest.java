/*
 * Drives the forum screens under Robolectric against the shared test server and checks both what
 * the views show and what the server's data holds after each action. Each test logs in first, then
 * builds every following screen from the intent the previous one started, so the app's own
 * navigation carries ids such as mess_id and message_id from list to discussion to editor. Lists
 * fill asynchronously, so each read of an adapter is guarded by waitFor, and replaying a
 * controller's pause, stop, restart, start and resume is what makes a list load again.
 * topicPosition locates a topic row by its title for the tests.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.torlano.tatouvu.activities.EditForumActivity;
import com.torlano.tatouvu.activities.ListeForumMessFragment;
import com.torlano.tatouvu.activities.ListeForumRepActivity;
import com.torlano.tatouvu.activities.ListeMessagesActivity;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.activities.ProfileActivity;
import com.torlano.tatouvu.activities.SelectItemActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.format.DateTimeFormatter;

/**
 * J26 Forum: the topic list (menu 2/0), a topic with its replies, and posting, editing and deleting
 * topics and replies; a cached reply is not drawn as the topic.
 */
public class ForumTest extends AppTestCase {

    @Test
    public void forumPostReplyEditDelete() throws Exception {
        // Card 100101 logs in as member 101, which is why a topic posted later carries pers 101
        // and its rows count as the member's own.
        logIn("100101", "soleil");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Menu group 2, item 0 puts the topic list fragment under the tag "tag", where the next
        // line looks it up.
        clickMenu(main.get(), 2, 0);
        ListeForumMessFragment forum = (ListeForumMessFragment) main.get().getSupportFragmentManager().findFragmentByTag("tag");
        assertNotNull(forum);
        ListView topics = forum.getView().findViewById(R.id.list_view);
        // The topics arrive from the server after setup, so counting or searching rows before at
        // least one exists would read an empty adapter.
        waitFor(() -> topics.getAdapter().getCount() > 0);
        View antigone = rowView(topics, topicPosition(topics, "Qui vient voir Antigone ?"));
        assertTrue(text(antigone, R.id.date_repr).startsWith("Représentation du "));
        assertEquals("2 réponses", text(antigone, R.id.nb_rep));
        // The subtitle counts every row the adapter holds, so with 5 topics loaded it reads "5
        // messages".
        assertEquals(topics.getAdapter().getCount() + " messages", text(forum.getView(), R.id.subtitle_actionbar));
        // the most recently active first: Antigone, answered yesterday, before a topic untouched for nine days
        assertTrue(topicPosition(topics, "Qui vient voir Antigone ?") < topicPosition(topics, "Permanence téléphonique"));

        // "+" writes a new topic
        forum.getView().findViewById(R.id.img_ops).performClick();
        // The "+" click only starts an intent; the editor the test types into is the activity
        // built from that intent.
        EditForumActivity edit = startNext(main.get(), EditForumActivity.class);
        ((EditText) edit.findViewById(R.id.titre)).setText("Sortie au cirque");
        ((EditText) edit.findViewById(R.id.message)).setText("Qui vient samedi ?");
        // the performance date, picked: "À une date", then the sixth day offered
        edit.findViewById(R.id.date_button).performClick();
        // The picker's intent is kept so that its result can be delivered back against the same
        // request further down.
        Intent pick = shadowOf(edit).getNextStartedActivity();
        SelectItemActivity select = Robolectric.buildActivity(SelectItemActivity.class, pick).setup().get();
        ExpandableListView choices = select.findViewById(R.id.list_view);
        // clickRow takes a group and a child: child 1 of group 0 chooses the kind of date, child 5
        // of group 1 the day.
        clickRow(choices, 0, 1);
        clickRow(choices, 1, 5);
        // Choosing the day both sets a result and finishes the picker, which is what the editor
        // waits for.
        assertTrue(select.isFinishing());
        // Separately built activities do not pass results to each other here, so the picker's
        // result intent is handed to the editor by hand.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // Child 5 of the day group is five days after the server's today, written with a two-digit
        // day and month and a four-digit year.
        String day = server.today().plusDays(5).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals(day, ((EditText) edit.findViewById(R.id.date)).getText().toString());
        edit.findViewById(R.id.add_button).performClick();
        waitFor(edit::isFinishing);
        // New messages are appended to forum_messages, so the last entry is the topic just sent.
        JSONObject topic = last(server.data().getJSONArray("forum_messages"));
        assertEquals("Sortie au cirque", topic.getString("titre"));
        // The picked day is stored as the topic's expire value, category 16 comes from the list's
        // editor and pers is the logged-in member.
        assertEquals(day, topic.getString("expire"));
        assertEquals(16, topic.getInt("cat"));
        assertEquals(101, topic.getInt("pers"));

        // back on the list, which reloads, the new topic opens its discussion
        main.pause().stop().restart().start().resume();
        waitFor(() -> topicPosition(topics, "Sortie au cirque") >= 0);
        assertEquals("Représentation du " + day, text(rowView(topics, topicPosition(topics, "Sortie au cirque")), R.id.date_repr));
        topics.performItemClick(null, topicPosition(topics, "Sortie au cirque"), 0);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        // The discussion receives the topic's server id as mess_id; 0 would mean the extra was
        // missing.
        assertEquals(topic.getInt("id"), open.getIntExtra("mess_id", 0));
        ActivityController<ListeForumRepActivity> repCtl = Robolectric.buildActivity(ListeForumRepActivity.class, open).setup();
        ListeForumRepActivity rep = repCtl.get();
        ListView rows = rep.findViewById(R.id.list_view);
        // A topic without replies gives exactly one row, the topic itself.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals("Aucune réponse", text(rep.getWindow().getDecorView(), R.id.subtitle_actionbar));

        // a public reply, then the reply edited
        rep.findViewById(R.id.img_ops).performClick();
        edit = startNext(rep, EditForumActivity.class);
        // An editor opened from the discussion writes a reply, so the title field is hidden and
        // only the message is sent.
        assertEquals(View.GONE, edit.findViewById(R.id.titre).getVisibility());
        ((EditText) edit.findViewById(R.id.message)).setText("Moi !");
        edit.findViewById(R.id.add_button).performClick();
        waitFor(edit::isFinishing);
        // The reply's sujet holds the id of the topic it answers; deleting that topic later relies
        // on this link.
        JSONObject reply = last(server.data().getJSONArray("forum_messages"));
        assertEquals(topic.getInt("id"), reply.getInt("sujet"));
        // Replaying the discussion's lifecycle makes it load the topic and its new reply again.
        repCtl.pause().stop().restart().start().resume();
        // Two rows are the topic plus one reply, and the subtitle counts only replies, hence "1
        // réponse".
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals("1 réponse", text(rep.getWindow().getDecorView(), R.id.subtitle_actionbar));
        // Row 1 is the member's own reply, so tapping it opens the editor on that reply instead of
        // a blank one.
        rows.performItemClick(null, 1, 0);
        edit = startNext(rep, EditForumActivity.class);
        // An editor opened on an existing message labels its send button MODIFIER rather than
        // adding a new one.
        assertEquals("MODIFIER", text(edit.getWindow().getDecorView(), R.id.add_button));
        ((EditText) edit.findViewById(R.id.message)).setText("Moi aussi, avec une amie !");
        edit.findViewById(R.id.add_button).performClick();
        waitFor(edit::isFinishing);
        assertEquals("Moi aussi, avec une amie !", reply.getString("texte"));

        // the topic deleted from its editor, which closes the discussion
        rows.performItemClick(null, 0, 0);
        edit = startNext(rep, EditForumActivity.class);
        assertEquals("Sortie au cirque", ((EditText) edit.findViewById(R.id.titre)).getText().toString());
        // Deletion is asked to be confirmed in a dialog, and only its positive button sends the
        // request.
        edit.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(edit::isFinishing);
        // find returns null when no entry has the id, so both the topic and its reply are gone
        // from the server.
        assertNull(find(server.data().getJSONArray("forum_messages"), topic.getInt("id")));
        assertNull(find(server.data().getJSONArray("forum_messages"), reply.getInt("id")));
        // With its topic deleted the open discussion finishes itself instead of showing an empty
        // thread.
        assertTrue(rep.isFinishing());
    }

    /** Opened again, the cached replies are drawn as replies until the topic comes. */
    @Test
    public void cachedReplyIsNotDrawnAsTopic() throws Exception {
        // A second member opens the same topic, so its rows are not that member's own.
        logIn("100102", "coulisse");
        Intent open = new Intent().putExtra("mess_id", 4001);
        // Topic 4001 with its two replies gives three rows; loading them also fills the cache the
        // second opening draws from.
        ActivityController<ListeForumRepActivity> first = Robolectric.buildActivity(ListeForumRepActivity.class, open).setup();
        ListView firstRows = first.get().findViewById(R.id.list_view);
        waitFor(() -> firstRows.getAdapter().getCount() == 3);
        // Destroying the first screen makes the next one a fresh activity that can only show
        // cached rows until the server answers.
        first.pause().stop().destroy();

        ListeForumRepActivity rep;
        ListView rows;
        View cached;
        synchronized (server) {   // the server answers only once this block is left
            rep = Robolectric.buildActivity(ListeForumRepActivity.class, open).setup().get();
            rows = rep.findViewById(R.id.list_view);
            // Rows have no child views until a layout pass, and getChildAt would return null
            // without it.
            layout();
            // Only the two replies are cached, so the topic row is missing and a reply sits at
            // position 0.
            assertEquals(2, rows.getAdapter().getCount());
            cached = rows.getChildAt(0);
            assertEquals("Avec plaisir, je réserve tout de suite.", text(cached, R.id.texte));
            // A reply row hides the topic's title and its reply block, which a topic row shows.
            assertEquals(View.GONE, cached.findViewById(R.id.titre).getVisibility());
            assertEquals(View.GONE, cached.findViewById(R.id.rep_layout).getVisibility());
        }
        ListView shown = rows;
        // Leaving the synchronized block lets the server answer; the topic then joins the two
        // cached replies as row 0.
        waitFor(() -> shown.getAdapter().getCount() == 3);
        layout();
        assertEquals("Qui vient voir Antigone ?", text(rows.getChildAt(0), R.id.titre));
        // the list may hand row 0's former view back to draw the topic in
        View topicRow = rows.getAdapter().getView(0, cached, rows);
        View privateReply = topicRow.findViewById(R.id.rep_private);
        // The private reply button is enabled here because the topic belongs to member 101, not to
        // the logged-in member.
        assertTrue(privateReply.isEnabled());
        privateReply.performClick();
        Intent chat = shadowOf(rep).getNextStartedActivity();
        assertEquals(ListeMessagesActivity.class.getName(), chat.getComponent().getClassName());
        // The private reply opens a conversation with the topic's author, member 101.
        assertEquals(101, chat.getIntExtra("contactID", 0));
    }

    /** Rows open by author: one's own topic its editor, another member's reply that member's profile, the club's nothing. */
    @Test
    public void rowsOpenByAuthor() {
        logIn("100101", "soleil");
        ListeForumRepActivity rep = Robolectric.buildActivity(ListeForumRepActivity.class, new Intent().putExtra("mess_id", 4001)).setup().get();
        ListView rows = rep.findViewById(R.id.list_view);
        waitFor(() -> rows.getAdapter().getCount() == 3);
        layout();
        // The logged-in member wrote topic 4001, and the private reply to oneself is disabled.
        assertFalse(rows.getChildAt(0).findViewById(R.id.rep_private).isEnabled());
        rows.performItemClick(null, 0, 0);
        Intent own = shadowOf(rep).getNextStartedActivity();
        assertEquals(EditForumActivity.class.getName(), own.getComponent().getClassName());
        // The editor receives the topic's id as message_id, so it opens on that topic rather than
        // a new one.
        assertEquals(4001, own.getIntExtra("message_id", 0));
        rows.performItemClick(null, 1, 0);
        Intent other = shadowOf(rep).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), other.getComponent().getClassName());
        // Row 1 is a reply by member 102, and tapping it opens that member's profile.
        assertEquals(102, other.getIntExtra("profileID", 0));

        // Topic 4005 is the club's and has no replies, so the list holds only its row.
        ListeForumRepActivity club = Robolectric.buildActivity(ListeForumRepActivity.class, new Intent().putExtra("mess_id", 4005)).setup().get();
        ListView clubRows = club.findViewById(R.id.list_view);
        waitFor(() -> clubRows.getAdapter().getCount() == 1);
        layout();
        assertFalse(clubRows.getChildAt(0).findViewById(R.id.rep_private).isEnabled());
        // INVISIBLE hides the arrow but keeps its space, so the row's layout matches the other
        // rows.
        assertEquals(View.INVISIBLE, clubRows.getChildAt(0).findViewById(R.id.flech).getVisibility());
        clubRows.performItemClick(null, 0, 0);
        // null from getNextStartedActivity means the tap started nothing.
        assertNull(shadowOf(club).getNextStartedActivity());
    }

    /** A topic needs a title (nothing is sent without one); a refusal by the server is shown and the editor stays open. */
    @Test
    public void missingTitleAndRefusalAreShown() throws Exception {
        logIn("100101", "soleil");
        // The count is taken first so that the end of the test can prove neither attempt stored a
        // message.
        int before = server.data().getJSONArray("forum_messages").length();
        // message_id 0 asks for a new message, and rep_id 0 makes it a topic, which needs a title.
        EditForumActivity topic = Robolectric.buildActivity(EditForumActivity.class,
                new Intent().putExtra("message_id", 0).putExtra("catego_id", 16).putExtra("rep_id", 0)).setup().get();
        ((EditText) topic.findViewById(R.id.message)).setText("Sans titre");
        topic.findViewById(R.id.add_button).performClick();
        // The alert is read without waiting because the missing title is caught before any request
        // is made.
        assertEquals("Veuillez saisir un titre", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a reply in the club's locked announcements
        EditForumActivity reply = Robolectric.buildActivity(EditForumActivity.class,
                new Intent().putExtra("message_id", 0).putExtra("catego_id", 0).putExtra("rep_id", 4005)).setup().get();
        ((EditText) reply.findViewById(R.id.message)).setText("Merci !");
        // rep_id 4005 makes this a reply in category 0, which the server refuses.
        reply.findViewById(R.id.add_button).performClick();
        // The wait matches the exact message, since the earlier title alert may still be the
        // latest dialog when the wait begins.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Cette catégorie est fermée.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(reply.isFinishing());
        // The refused reply added nothing, so the count equals the one taken at the start.
        assertEquals(before, server.data().getJSONArray("forum_messages").length());
    }

    // --------------------------------------------------------------------------------------

    /** The position of the topic whose R.id.titre is titre, or -1. */
    private static int topicPosition(ListView list, String titre) {
        // Each position is rendered through rowView and compared by title; the first match is
        // returned, so with duplicate titles the earlier row wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (titre.equals(text(rowView(list, i), R.id.titre))) return i;
        // -1 lets callers test with < 0 or >= 0 whether a topic has appeared yet.
        return -1;
    }
}

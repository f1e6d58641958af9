package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.torlano.tatouvu.activities.DetailArticleActivity;
import com.torlano.tatouvu.activities.DetailSpectacleActivity;
import com.torlano.tatouvu.activities.DetailTheatreActivity;
import com.torlano.tatouvu.activities.ListeForumRepActivity;
import com.torlano.tatouvu.activities.ListeMessagesActivity;
import com.torlano.tatouvu.activities.ListeNotificationsActivity;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.User;
import com.torlano.tatouvu.tools.FcmListenerService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * J3: tatouvu:// links, given to MainActivity or tapped in the news page. J4: pushes received by
 * FcmListenerService, in the foreground and in the background, and its new token.
 */
public class DeepLinkPushTest extends AppTestCase {

    @Test
    public void deepLinkAtLaunchOpensShowDetail() {
        // A VIEW intent with the link as its data.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tatouvu://spectacle/12"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // The launch itself starts the detail, so its intent is already queued after setup.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailSpectacleActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(12, detail.getIntExtra("detail_spectacle", 0));

        DetailSpectacleActivity screen = Robolectric.buildActivity(DetailSpectacleActivity.class, detail).setup().get();
        // Starting the detail from that same intent confirms the extra is enough to load show 12,
        // "La Mouette".
        waitFor(() -> "La Mouette".equals(((TextView) screen.findViewById(R.id.title_spectacle)).getText().toString()));
    }

    @Test
    public void newsLinksOpenTheatreArticleAndBrowser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.web);
        // The news HTML arrives asynchronously through loadDataWithBaseURL, which the shadow
        // records.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String news = shadowOf(web).getLastLoadDataWithBaseURL().data;
        WebViewClient client = shadowOf(web).getWebViewClient();

        String theatre = firstLink(news, "tatouvu://theatre/");
        // true means the app handled the URL itself instead of letting the WebView navigate.
        assertTrue(client.shouldOverrideUrlLoading(web, theatre));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailTheatreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id(theatre), next.getIntExtra("detail_theatre", 0));

        String article = firstLink(news, "tatouvu://article/");
        assertTrue(client.shouldOverrideUrlLoading(web, article));
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailArticleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id(article), next.getIntExtra("detail_article", 0));

        // An ordinary https link is also intercepted and handed on as a VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.club-spectacles.example/agenda"));
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.club-spectacles.example/agenda", next.getDataString());
    }

    @Test
    public void linksWithoutIdShowNotAvailable() {
        // Id 0 is treated as no id, so the not-available message shows.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tatouvu://theatre/0"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertTrue(shownMessages().contains(main.getString(R.string.thea_non_dispo)));

        WebView web = main.findViewById(R.id.web);
        // A non-numeric id is also refused, with the article's own message.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tatouvu://article/abc");
        assertTrue(shownMessages().contains(main.getString(R.string.arti_non_dispo)));
        // Neither link started a screen.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pushInBackgroundPostsNotificationThatOpensItsScreen() {
        // Processus réveillé par le push : aucune activité
        Bundle data = new Bundle();
        // No activity has been built before this push, so the service must post a system
        // notification.
        data.putString("title", "Rappel");
        data.putString("text", "Vous avez une réservation demain.");
        // "bab" carries a JSON payload naming the target, here booking 7001.
        data.putString("bab", "{\"resa\":7001}");
        receivePush(data);
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        assertEquals("Rappel", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Vous avez une réservation demain.", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent gives the intent wrapped in the notification's PendingIntent, which is
        // what a tap would launch.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        // The booking payload leads to the notifications list.
        assertEquals(ListeNotificationsActivity.class.getName(), next.getComponent().getClassName());

        // Application en arrière-plan : un message privé, au format direct, puis le tap
        controller.pause().stop();
        // The activity has been paused and stopped, so this push must also become a notification
        // rather than an in-app alert.
        data = new Bundle();
        data.putString("title", "Julien");
        data.putString("text", "Parfait, à bientôt alors.");
        // "bab_from" gives the sender's id directly, without a JSON wrapper.
        data.putString("bab_from", "102");
        receivePush(data);
        posted = notifications();
        assertEquals(2, posted.size());
        // Chosen by title because the list now holds two notifications and their order is not
        // relied on.
        Notification julien = posted.stream().filter(n -> "Julien".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        tap = shadowOf(julien.contentIntent).getSavedIntent();
        // The tap reaches the existing activity through newIntent, and the activity then restarts
        // and resumes.
        controller.newIntent(tap).restart().resume();
        next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ListeMessagesActivity.class.getName(), next.getComponent().getClassName());
        // The sender id from bab_from becomes contactID.
        assertEquals(102, next.getIntExtra("contactID", 0));
    }

    @Test
    public void pushInForegroundAlertsInsideTheApp() {
        User before = logIn("100101", "soleil").getUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the new login to replace before, so the unread count read next comes from the
        // fresh user.
        waitForRelogin(before);
        int unread = Model.getInstance().getUser().getNb_unread();

        Bundle data = new Bundle();
        data.putString("text", "Bonjour, je découvre le club, des conseils ?");
        data.putString("bab_from", "103");
        receivePush(data);
        // A private message in the foreground raises the unread count in memory.
        assertEquals(unread + 1, Model.getInstance().getUser().getNb_unread());
        ExpandableListView menu = main.findViewById(R.id.menu_list);
        // Child 1 of menu group 2 carries the unread badge. Rebuilding the child view shows that
        // the adapter reflects the new count.
        TextView nb = menu.getExpandableListAdapter().getChildView(2, 1, false, null, menu).findViewById(R.id.nb);
        assertEquals("" + (unread + 1), nb.getText().toString());

        data = new Bundle();
        data.putString("text", "Nouvelle réponse à « Qui vient voir Antigone ? »");
        data.putString("bab", "{\"sujet\":4001}");
        receivePush(data);
        // This payload shows an alert titled "Notification" with the push text.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notification", shadowOf(alert).getTitle().toString());
        assertEquals("Nouvelle réponse à « Qui vient voir Antigone ? »", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click posts work to the main looper, and idling runs it so the started
        // activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ListeForumRepActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4001, next.getIntExtra("mess_id", 0));
        // Neither foreground push posted a system notification.
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushWithoutTextIsDroppedAndUntitledGetsAppName() {
        Bundle data = new Bundle();
        data.putString("title", "Rappel");
        data.putString("bab_notif", "8001");
        // Without "text" the push is dropped, even though it has a title and a payload.
        receivePush(data);
        assertEquals(0, notifications().size());

        data = new Bundle();
        data.putString("text", "La permanence est ouverte du lundi au vendredi.");
        receivePush(data);
        assertEquals(1, notifications().size());
        // With no "title", the notification takes the app's name.
        assertEquals("Tatouvu", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void newTokenIsSentToServer() {
        // The Model singleton is created with the application context before the service is built.
        Model.getInstance(RuntimeEnvironment.getApplication());
        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        service.onNewToken("fcm-jeton-42");
        // Waits until the server data's push_tokens holds the new token.
        waitFor(() -> server.data().has("push_tokens") && server.data().optJSONObject("push_tokens").toString().contains("\"fcm-jeton-42\""));
    }

    private static void receivePush(Bundle data) {
        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        // RemoteMessage is built from the bundle, so the keys the tests set are what the service
        // reads.
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Notification> notifications() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog) messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        return messages;
    }

    private static String firstLink(String html, String prefix) {
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "\\d+").matcher(html);
        // The prefix is the failure message, so a failure names the kind of link the news lacked.
        assertTrue(prefix, m.find());
        return m.group();
    }

    private static int id(String link) {
        return Integer.parseInt(link.substring(link.lastIndexOf('/') + 1));
    }
}

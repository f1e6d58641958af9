/*
 * Builds MainActivity and waits both for the WebView to get HTML through loadDataWithBaseURL and
 * for the model's config to hold shows, since each arrives asynchronously. The first test checks
 * that the news links to shows and that the guest menu has two groups, then prints the screen's
 * subtitle, the news as plain text, each menu row and the config counts. The second raises
 * last_version in the server data and restores it in finally.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.model.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J1: MainActivity starts, reads the config and shows the news and the guest's menu. Its first test,
 * run alone with -Dtatouvu.server=..., is the README's start, and prints what the first screen shows.
 */
public class StartTest extends AppTestCase {

    @Test
    public void startShowsNewsAndGuestMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web);
        // Both conditions are needed because the news page and the config finish independently.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && Model.getInstance().getConfig().getSpectacles().size() > 0);

        String news = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(news.contains("tatouvu://spectacle/"));
        ExpandableListAdapter menu = ((ExpandableListView) activity.findViewById(R.id.menu_list)).getExpandableListAdapter();
        assertEquals(2, menu.getGroupCount());

        System.out.println("Écran : " + ((TextView) activity.findViewById(R.id.subtitle_actionbar)).getText());
        // Tags are replaced by spaces and runs of white space collapsed, so "<p>Salut</p>\n"
        // prints as "Salut".
        System.out.println("Actualités : " + news.replaceAll("(?s)<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        for (int g = 0; g < menu.getGroupCount(); g++) {
            // Rows are inflated afresh from the adapter with no parent view.
            StringBuilder line = new StringBuilder("Menu : " + text(menu.getGroupView(g, true, null, null)) + " :");
            for (int c = 0; c < menu.getChildrenCount(g); c++) line.append(" | ").append(text(menu.getChildView(g, c, false, null, null)));
            System.out.println(line);
        }
        System.out.println("Spectacles : " + Model.getInstance().getConfig().getSpectacles().size()
                + ", théâtres : " + Model.getInstance().getConfig().getTheatres().size());
    }

    /** A newer last_version on the server brings the update alert at the start. */
    @Test
    public void newerVersionOnTheServerShowsTheUpdateAlert() throws Exception {
        // 20702 is above 20701, the value put back afterwards, so the alert is expected; the wait
        // matches the dialog by its title.
        server.data().put("last_version", 20702);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && string(R.string.version_alert_title)
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        } finally {
            server.data().put("last_version", 20701);
        }
    }

    /**
     * Group and child rows of the menu both keep their label in R.id.titre.
     */
    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.titre)).getText().toString();
    }
}

/*
 * Checks the rate-the-app counters kept in the default shared preferences and the Info and About
 * entries of the Tatouvu menu group. Each rate test seeds the press_rate_* keys, starts
 * MainActivity afresh, then reads the counters back and whether a review request was logged under
 * the PlayCore tag. The menu tests open an entry by group and child and check either the fragment
 * under the tag "tag" or the intent MainActivity started, for a guest and for a member, whose
 * account groups come first.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.torlano.tatouvu.activities.AboutActivity;
import com.torlano.tatouvu.activities.InfoFragment;
import com.torlano.tatouvu.activities.ListePastResasFragment;
import com.torlano.tatouvu.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * J5 (the rate-the-app prompt: under Robolectric Play's review flow answers that the Play Store is
 * missing, which the app swallows) and J7 (About and Info from the Tatouvu menu group).
 */
public class AppInfoTest extends AppTestCase {

    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void rateAskedAfterFifteenDaysAndThirtyUses() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        assertFalse(startAndAskedReview());
        assertEquals("2.7.1", prefs.getString("press_rate_version", null));
        assertEquals(1, prefs.getInt("press_rate_uses", 0));
        // The first start records the version, one use and a due time 15 days ahead; a minute of
        // slack covers the time the start itself takes.
        assertTrue(Math.abs(prefs.getLong("press_rate_time", 0) - (now + 15 * DAY)) < 60000);

        // 30e lancement, mais avant les 15 jours
        prefs.edit().putInt("press_rate_uses", 29).commit();
        assertFalse(startAndAskedReview());
        assertEquals(30, prefs.getInt("press_rate_uses", 0));

        // 15 jours passés, 29e lancement
        prefs.edit().putInt("press_rate_uses", 28).putLong("press_rate_time", now - 1000).commit();
        assertFalse(startAndAskedReview());
        assertEquals(29, prefs.getInt("press_rate_uses", 0));

        // 30e lancement : la demande part vers Play, ce lancement n'est pas compté
        assertTrue(startAndAskedReview());
        assertEquals(29, prefs.getInt("press_rate_uses", 0));
        assertFalse(prefs.getBoolean("press_rate_done", false));
    }

    @Test
    public void rateNotAskedOnceRatedForThisVersion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        long past = System.currentTimeMillis() - DAY;

        // Same version already marked done, well over 30 uses and a past due time: neither the ask
        // nor the counter may move, so uses stays at 40.
        prefs.edit().putString("press_rate_version", "2.7.1").putBoolean("press_rate_done", true)
                .putInt("press_rate_uses", 40).putLong("press_rate_time", past).commit();
        assertFalse(startAndAskedReview());
        assertEquals(40, prefs.getInt("press_rate_uses", 0));
    }

    @Test
    public void guestOpensInfoAndAboutFromTatouvuGroup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(main, 1, 0);
        Fragment info = main.getSupportFragmentManager().findFragmentByTag("tag");
        assertEquals(InfoFragment.class, info.getClass());
        assertEquals(main.getString(R.string.menu_item_info), text(info.getView(), R.id.title_actionbar));
        // The info text is built with the app's version name, 2.7.1 in this build.
        assertTrue(text(info.getView(), R.id.info_text).endsWith("version 2.7.1."));

        clickMenu(main, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version 2.7.1", text(about.getWindow().getDecorView(), R.id.version));
        findText(about.getWindow().getDecorView(), "https://www.club-spectacles.example").performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.club-spectacles.example", site.getDataString());
    }

    @Test
    public void memberFindsTatouvuGroupAfterAccountGroups() {
        logIn("100102", "coulisse");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the started activities lets the assertNull below prove that the menu click
        // itself started nothing.
        while (shadowOf(main).getNextStartedActivity() != null) { } // la demande de permission des notifications
        // For a member the same position 1, 1 opens past reservations rather than About, since the
        // account groups push the Tatouvu group down to index 4.
        clickMenu(main, 1, 1);
        assertEquals(ListePastResasFragment.class, main.getSupportFragmentManager().findFragmentByTag("tag").getClass());
        assertNull(shadowOf(main).getNextStartedActivity());

        clickMenu(main, 4, 1);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A fresh start of MainActivity; true when it asked Play for the in-app review. */
    private static boolean startAndAskedReview() {
        // Clearing the log first means only this start's PlayCore messages are searched.
        ShadowLog.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        boolean asked = ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(l -> l.msg.contains("requestInAppReview"));
        // The activity is taken down so the next call starts a new one whose counting is not mixed
        // with this one.
        controller.pause().stop().destroy();
        return asked;
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string; null when no
     * view matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}

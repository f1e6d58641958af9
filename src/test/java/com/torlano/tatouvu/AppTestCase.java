package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlano.tatouvu.activities.ActuFragment;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.model.Model;
import com.torlano.tatouvu.model.User;
import com.torlano.tatouvu.tools.RemoteExecutor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import stubs.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server, started on a free port for each test
 * class (or the server that the tatouvu.server setting already names, for the README's start),
 * and holds the helpers that the test classes share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static StubServer server;

    /** Set by the tests when they start their own server; unset, a given tatouvu.server is used. */
    private static final String OWN_SERVER = "tatouvu.test.own";

    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty(RemoteExecutor.SERVER_PROPERTY) != null && System.getProperty(OWN_SERVER) == null) return;
        server = StubServer.start(0);
        System.setProperty(OWN_SERVER, "1");
        System.setProperty(RemoteExecutor.SERVER_PROPERTY, server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Each test starts with a new Model and news timer, as a new process would. */
    @Before
    public void resetModel() throws Exception {
        Field instance = Model.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field lastRefresh = ActuFragment.class.getDeclaredField("lastRefreshMillis");
        lastRefresh.setAccessible(true);
        lastRefresh.set(null, 0L);
        // Play services are missing here: their alert (shown at most every 3 days) counts as shown,
        // so that it does not come up in the middle of a job.
        RuntimeEnvironment.getApplication().getSharedPreferences("tatouvu.model.user", 0).edit()
                .putLong("last_google_alert", System.currentTimeMillis()).commit();
    }

    /** Logs the member in through Model.apiLogin, as LoginActivity does, and waits for the answer. */
    protected static Model logIn(String carte, String password) {
        Model model = Model.getInstance(RuntimeEnvironment.getApplication());
        final boolean[] done = {false};
        model.apiLogin(carte, password, (ok, statusOK, error, retry) -> done[0] = true);
        waitFor(() -> done[0]);
        if (model.getUser() == null) throw new AssertionError("login refused");
        return model;
    }

    /** For a member, waits until the relogin that the first screen's start sends has replaced the user and his lists. */
    protected static void waitForRelogin(User before) {
        waitFor(() -> Model.getInstance().getUser() != before);
    }

    /** Runs the main looper until the condition holds (requests run on worker threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reads the config first (bookings are read against it), then logs the member in. */
    protected static Model member(String carte, String password) {
        Model model = Model.getInstance(RuntimeEnvironment.getApplication());
        model.apiGetConfig();
        waitFor(() -> model.getConfig().getSpectacles().size() > 0);
        return logIn(carte, password);
    }

    /** Reads the config as Model.start does (apiGetConfig). */
    protected static void loadConfig() {
        Model model = Model.getInstance(RuntimeEnvironment.getApplication());
        model.apiGetConfig();
        waitFor(() -> model.getConfig().getSpectacle(11) != null);
    }

    /** Runs the main looper with its clock moving on, for animations and delayed posts. */
    protected static void idleUntil(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Lets the pending layout passes run, so list rows are (re)drawn. */
    protected static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Opens MainActivity's slide menu, clicks its child group/child, and idles past the slide-out and the navigation. */
    protected static void clickMenu(MainActivity main, int group, int child) {
        main.menuClick(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_group).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ExpandableListView menu = main.findViewById(R.id.menu_list);
        int position = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        menu.performItemClick(null, position, child);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Starts MainActivity, waits for the config, opens the menu and chooses group/child. */
    protected static MainActivity openMenu(int group, int child, Class<? extends Fragment> screen) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Model.getInstance().getConfig().getSpectacles().size() > 0);
        clickMenu(activity, group, child);
        waitFor(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentByTag("tag")));
        return activity;
    }

    /** The view of the screen MainActivity shows. */
    protected static View screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("tag").getView();
    }

    /** The text of the TextView id in parent. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the TextView id in the activity. */
    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The app's string id. */
    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The rows of a list with a header, without the header. */
    protected static ListAdapter rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The row as the list draws it at position (scrolled into view). */
    protected static View rowView(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Texts of the R.id.title views of a list's rows (headers have none). */
    protected static List<String> titles(ListView list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            if (t != null) l.add(t.getText().toString());
        }
        return l;
    }

    /** The position of the row whose R.id.title is name, or -1. */
    protected static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(text(rowView(list, i), R.id.title))) return i;
        return -1;
    }

    /** Clicks the child group/child of an expandable list. */
    protected static void clickRow(ExpandableListView list, int group, int child) {
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    /** Checks that from last started screen, and returns its intent. */
    protected static Intent started(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Builds the activity that from last started. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Waits for the alert with this message and returns it. */
    protected static AlertDialog waitForAlert(String message) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the latest alert (there must be one). */
    protected static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The message of the latest alert, or null when none was shown. */
    protected static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Clicks the positive button of the dialog now shown, and returns that dialog. */
    protected static AlertDialog confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Clicks the button which of the latest dialog and runs what it posts. */
    protected static void clickDialog(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        waitFor(() -> true);
    }

    /** Clicks the item of the popup menu last shown (androidx PopupMenu draws a list in a PopupWindow). */
    protected static void clickPopupItem(int itemId) {
        ListView list = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
                waitFor(() -> true);
                return;
            }
        throw new AssertionError("no such menu item");
    }

    /** The first ListView in v, or null. */
    protected static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** Chooses a generated JPEG of the given size in the picker the screen opens. */
    protected static void pickImage(Activity activity, int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Uri uri = Uri.fromFile(file);
        // Robolectric's MediaStore decodes no pixels: the size is given as a hint.
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, width, height);
        activity.findViewById(R.id.select_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The object of the server's list with this id, or null. */
    protected static JSONObject find(String list, int id) throws Exception {
        JSONArray a = server.data().getJSONArray(list);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("id") == id) return a.getJSONObject(i);
        return null;
    }

    /** The object of a with this id, or null. */
    protected static JSONObject find(JSONArray a, int id) {
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optInt("id") == id) return a.optJSONObject(i);
        return null;
    }

    /** The last object of a. */
    protected static JSONObject last(JSONArray a) throws Exception {
        return a.getJSONObject(a.length() - 1);
    }

    /** The member as the server now holds him (there must be one). */
    protected static JSONObject member(int id) throws Exception {
        JSONArray members = server.data().getJSONArray("members");
        for (int i = 0; i < members.length(); i++)
            if (members.getJSONObject(i).getInt("id") == id) return members.getJSONObject(i);
        throw new AssertionError("no member " + id);
    }

    /** The ids in a list of the member as the server now holds it. */
    protected static List<Integer> ints(int member, String key) {
        List<Integer> ids = new ArrayList<>();
        JSONArray members = server.data().optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m.optInt("id") != member) continue;
            JSONArray a = m.optJSONArray(key);
            for (int j = 0; a != null && j < a.length(); j++) ids.add(a.optInt(j));
        }
        return ids;
    }
}

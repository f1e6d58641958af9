/*
 * Keeps the app's shared state in one lazily created singleton: the configuration, the logged-in
 * User, the four favorite lists, the reservations and assorted cache files. It also wraps the
 * server endpoints. Activities report themselves through startActivity and stopActivity. The move
 * from zero to one started activity runs start(), which refreshes the device record, the session,
 * push registration and the config, each gated by a time threshold. Each api method builds form
 * pairs (package name, version, a fixed sys_os value and, for most, the user token) and hands them
 * to a RemoteExecutor. Its listener parses the JSON status in onAsyncCompletion, then in
 * onCompletion updates shared fields, calls the caller's callback and sends package-scoped
 * broadcasts so screens can refresh. Many responses are also saved raw in the cache directory and
 * read back by matching getXxxFromCache methods, and date helpers at the end turn dd/MM/yyyy
 * strings into relative French wording.
 */
package com.torlano.tatouvu.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.preference.PreferenceManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torlano.tatouvu.R;
import com.torlano.tatouvu.activities.ParentActivity;
import com.torlano.tatouvu.tools.RemoteExecutor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final, with a private constructor, so the only instance is the one built by
 * getInstance(Context); every other class reaches shared state through it.
 */
public final class Model {

    /**
     * Static singleton slot; it stays null until getInstance(Context) runs once, so the
     * no-argument getInstance returns null before that first call.
     */
    private static Model instance = null;
    /**
     * Always the application context, never the Activity passed in, so the static singleton can
     * outlive any screen without keeping one alive.
     */
    private final Context appContext;
    /**
     * Current configuration; load() guarantees it is non-null, and apiGetConfig replaces it only
     * with a successfully parsed Config.
     */
    private Config config;
    /**
     * Key in the default shared preferences (not the private "tatouvu.model.user" file) under
     * which getDeviceUid stores the computed device UID.
     */
    private static final String PREF_DEVICE_ID = "deviceID";
    /**
     * Key storing the Build.MODEL value seen with the stored UID; if the model later differs,
     * getDeviceUid throws the stored UID away and computes a new one.
     */
    private static final String PREF_DEVICE_MODEL = "tatouvu_device_model";

    /**
     * Starts logged out with empty, non-null lists, so the is*Favorite, delete* and clear() calls
     * can run at once; zero counters make the first startActivity trigger start().
     */
    private Model(Context appContext) {
        // getApplicationContext keeps the singleton from holding whatever Activity or Service
        // happened to create it first.
        this.appContext = appContext.getApplicationContext();
        user = null;
        specFavorites = new ArrayList<>();
        theaFavorites = new ArrayList<>();
        persFavorites = new ArrayList<>();
        reprFavorites = new ArrayList<>();
        reservations = new ArrayList<>();
        nbCurrentActivities = 0;
        nbCurrentTasks = 0;
        lastStartMillis = 0;
    }

    /**
     * Creates and loads the singleton on the first call only; later calls ignore the argument and
     * return the same object, so any Context works as the argument.
     */
    public static Model getInstance(Context appContext) {
        if (instance == null) {
            instance = new Model(appContext);
            // load() runs right after construction and before the instance is returned, so callers
            // always see config non-null and the saved user, if any, restored.
            instance.load();
        }
        return instance;
    }

    /**
     * For code with no Context at hand; it depends on an earlier getInstance(Context) call and
     * otherwise returns null.
     */
    public static Model getInstance() {
        return instance;
    }

    // ===== perso
    private String app_identifier = null;
    /**
     * Cached versionName; null means not looked up yet or the lookup failed, in which case
     * getAppVersion tries again on its next call.
     */
    private String app_version = null;
    /**
     * Cached device UID; filled on the first getDeviceUid call from preferences or by computing a
     * new one, then reused for the life of the process.
     */
    private String device_uid = null;
    /**
     * Search reference data built lazily by getSearchReferenceMap; stop() sets it back to null so
     * the next use rebuilds it, including a fresh list of dates from that day.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> referenceMap = null;
    /**
     * Each favorite list is replaced wholesale by login, relogin and list calls, and edited in
     * place by the add and delete calls; the constructor makes them non-null.
     */
    private ArrayList<SpecFavorite> specFavorites;
    private ArrayList<TheaFavorite> theaFavorites;
    private ArrayList<PersFavorite> persFavorites;
    private ArrayList<ReprFavorite> reprFavorites;
    /**
     * Cached reservations, replaced by login, relogin and apiListeResa and cleared in place on
     * logout; getReservation searches this list.
     */
    private ArrayList<Reservation> reservations;
    /**
     * Logged-in user or null; most api methods return at once without calling their callback when
     * it is null, and the is*Favorite checks then report false.
     */
    private User user;
    /**
     * Number of activities between startActivity and stopActivity; the move from 0 to 1 calls
     * start() and reaching 0 or less calls stop().
     */
    private int nbCurrentActivities;
    /**
     * Counter changed only by onCreateTask and onDestroyTask; no method in this class reads it.
     */
    private int nbCurrentTasks;
    /**
     * Time of the last start(), used to skip device update, relogin and push registration when the
     * app comes back within two minutes; apiUpdateDevice sets it to 0 to force them next time.
     */
    private long lastStartMillis;

    /**
     * Chooses the first config available: the cached copy, then the bundled resource, then a
     * default Config, so config is never null afterwards. Then it restores the saved user and
     * initialises Firebase.
     */
    private void load() {

        config = Config.readFromCache(appContext);

        if (config == null) config = Config.readFromResource(appContext);

        if (config == null) config = new Config();

        // The user is rebuilt from the JSON string that apiLogin and apiRelogin store under
        // "json_user"; apiLogout and a relogin ERR remove it, so its absence means logged out.
        SharedPreferences prefs = getSharedPreferences();
        String json = prefs.getString("json_user", null);
        if (json != null) {
            try {
                User user = User.fromJSONObject(new JSONObject(json));
                // Any parse exception or a null result from User.fromJSONObject leaves user null,
                // so a corrupted saved user simply behaves as a logout.
                if (user != null) this.user = user;
            } catch (Exception ignored) {
            }
        }

        // Firebase must be initialised before updateTokenPush asks FirebaseMessaging for a token;
        // any exception here is swallowed so startup continues.
        try {
            FirebaseApp.initializeApp(appContext);
        } catch (Exception ignored) {
        }

    }

    /**
     * Runs when the first activity starts. Device update, relogin and push registration run only
     * if more than two minutes passed since the previous start, so quick screen switches that drop
     * the count to zero do not repeat them.
     */
    private void start() {

        long now = (new Date()).getTime();
        // Math.abs keeps a clock moved backwards from producing a negative delta. Example: on
        // first launch lastStartMillis is 0, so the delta is the whole current epoch time, far
        // above 120000 ms, and the calls run.
        long delta = Math.abs(now - lastStartMillis);

        // 2 * 60 * 1000 = 120000 ms. Example: a start 90000 ms after the last one skips the three
        // calls; one at 150000 ms runs them.
        if (delta > 2 * 60 * 1000) {
            apiUpdateDevice();
            apiRelogin();
            registerPush();
        }

        // The config is refreshed when its last-modified time is at least 30 * 60 * 1000 = 1800000
        // ms away from now in either direction, e.g. a config modified 40 minutes ago triggers
        // apiGetConfig.
        delta = Math.abs(config.getLastModified() - now);
        if (delta >= 30 * 60 * 1000) {
            apiGetConfig();
        }

        // Recorded after both checks, so the next start measures its two-minute gap from this call
        // whether or not the calls ran.
        lastStartMillis = now;
    }

    /**
     * Runs when no activity is started any more; dropping referenceMap frees it and makes the next
     * getSearchReferenceMap compute its 60-day date list from the day it is called again.
     */
    private void stop() {
        referenceMap = null;
    }

    // ==== indiquer l'état de nos activities

    @SuppressWarnings("FieldCanBeLocal")
    private WeakReference<Activity> lastActivity;

    /**
     * Each activity should call this when it starts. It records the activity in lastActivity, a
     * weak reference used by the dialog helpers, which test get() for null first. The start() call
     * runs before the increment, so it fires only on the move from zero to one activity.
     */
    public void startActivity(Activity activity) {

        lastActivity = new WeakReference<>(activity);

        if (nbCurrentActivities == 0) {
            start();
        }

        nbCurrentActivities++;
    }

    /**
     * Counterpart of startActivity; using <= 0 means an extra unmatched call also ends in stop(),
     * and the following startActivity only calls start() again if the count is back at exactly 0.
     */
    public void stopActivity() {

        nbCurrentActivities--;
        if (nbCurrentActivities <= 0) {
            stop();
        }

    }

    /**
     * True while at least one activity is between startActivity and stopActivity; a negative count
     * from unmatched calls also reads as not in foreground.
     */
    public boolean isAppInForeground() {
        return nbCurrentActivities > 0;
    }

    /**
     * Increments nbCurrentTasks; onDestroyTask undoes it, and the pair should be called once each
     * per task.
     */
    public void onCreateTask() {
        nbCurrentTasks++;
    }

    public void onDestroyTask() {
        nbCurrentTasks--;
    }

    // ==== Chargement de data ressource ou data cache

    private void closeInputStream(InputStream inputStream) {
        // Null-safe close that swallows IOException, because the content was already read and
        // there is nothing useful to do with a close failure.
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads a whole raw resource as text with the platform default charset; returns null if
     * reading fails, because stream2String returns null on any exception.
     */
    public String getResourceFile(int resId) {
        InputStream is = appContext.getResources().openRawResource(resId);
        String dataProp = stream2String(is);
        closeInputStream(is);

        return dataProp;
    }

    /**
     * Returns the open raw resource stream; unlike getResourceFile the caller owns the stream and
     * must close it.
     */
    public InputStream getDataInputStreamModels(Context context, int resId) {
        return context.getResources().openRawResource(resId);
    }

    /**
     * If the file cannot be opened the stream stays null, the InputStreamReader built in
     * stream2String throws inside its try block, and the method returns null after logging the
     * error.
     */
    public String getDataFromFile(File file1) {
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file1));

        } catch (FileNotFoundException e) {
            Log.e("Tatouvu", "error find file " + e.getMessage());
        }
        String data = stream2String(inputStream);
        closeInputStream(inputStream);
        return data;
    }

    /**
     * Writes text into the app cache directory with the default charset, replacing any file of the
     * same name. Null or empty input leaves an existing file untouched, and write errors are
     * swallowed, so callers never learn whether the cache was updated.
     */
    public void saveToFile(String inputData, String fileName) {

        // creation du fichier
        if (inputData != null && inputData.length() > 0) {
            try {
                // Callers build the names, e.g. "crit_spec_42.json" for spectacle 42 or
                // "profile_7.json" for profile 7, and the matching reader must build exactly the
                // same string.
                File file = new File(appContext.getCacheDir(), fileName);
                FileOutputStream fileOut = new FileOutputStream(file);
                OutputStreamWriter outputWriter = new OutputStreamWriter(fileOut);
                outputWriter.write(inputData);
                outputWriter.flush();
                outputWriter.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Counterpart of saveToFile: returns the whole cached file as text, or null when the file is
     * missing or unreadable, since every exception is swallowed.
     */
    public String readFromFile(String fileName) {
        String result = null;
        try {
            File file = new File(appContext.getCacheDir(), fileName);
            InputStream fileIn = new FileInputStream(file);
            result = stream2String(fileIn);
            fileIn.close();
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Reads the whole stream as text with the default charset. Closing the reader also closes the
     * passed stream, so the later closeInputStream calls repeat a close that has already happened.
     */
    public static String stream2String(InputStream in) {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            StringBuilder output = new StringBuilder();
            char[] buffer = new char[4096];
            int charRead;
            // The loop runs until read returns -1 at end of stream. Example: 10000 chars arrive as
            // chunks of 4096, 4096 and 1808, then -1 ends the loop.
            while ((charRead = inputStreamReader.read(buffer)) > 0) {
                output.append(buffer, 0, charRead);
            }
            inputStreamReader.close();
            return output.toString();
        } catch (Exception ignored) {
        }
        // Any failure, including a null stream, gives null rather than partial text, so callers
        // test for null before parsing.
        return null;
    }

    /**
     * Same target folder as saveToFile, but it writes bytes directly, also writes empty strings,
     * and a null str throws inside the try and is swallowed, so no file is written.
     */
    public void write2files(String str, String filename) {
        File nfile = new File(appContext.getCacheDir(), filename);
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(nfile);
            fOut.write(str.getBytes());
            fOut.close();
        } catch (Exception ignored) {
        }
    }

    // ==== j'ai des demandes de load par le model

    public ArrayList<SpecFavorite> getSpecFavorites() {
        // Returns the live list field, so changes a caller makes affect the model directly; a
        // later login or list call may swap in a new list object, leaving an old reference
        // unchanged.
        return specFavorites;
    }

    public ArrayList<TheaFavorite> getTheaFavorites() {
        // Live TheaFavorite list, with the same sharing and replacement rules as getSpecFavorites.
        return theaFavorites;
    }

    public ArrayList<PersFavorite> getPersFavorites() {
        // Live PersFavorite list; apiSearchContact may add to it without sending a broadcast.
        return persFavorites;
    }

    public ArrayList<ReprFavorite> getReprFavorites() {
        // Live ReprFavorite list, changed by apiAddReprFav and apiDeleteReprFav and replaced on
        // login or relogin.
        return reprFavorites;
    }

    public ArrayList<Reservation> getReservations() {
        // Live reservation list; apiListeResa replaces it after each successful add, change or
        // deletion of a reservation.
        return reservations;
    }

    /**
     * Linear scan by id; it returns false whenever no user is logged in, so favorite marks never
     * show for an anonymous session whatever the list holds, and it returns false for a null
     * spectacle.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isSpecFavorite(Spectacle spectacle) {
        if (user == null) return false;
        if (specFavorites == null) return false;
        if (spectacle == null) return false;
        int id = spectacle.getId();
        for (int i = 0; i < specFavorites.size(); i++) {
            if (specFavorites.get(i).getId() == id) return true;
        }
        return false;
    }

    /**
     * Same id lookup as the Spectacle overload, for callers that only hold an id; also false
     * without a user.
     */
    public boolean isSpecFavorite(int id) {
        if (user == null) return false;
        if (specFavorites == null) return false;
        for (int i = 0; i < specFavorites.size(); i++) {
            if (specFavorites.get(i).getId() == id) return true;
        }
        return false;
    }

    /**
     * Linear scan of theaFavorites by Theatre id; false with no user or a null theatre.
     */
    public boolean isTheaFavorite(Theatre theatre) {
        if (user == null) return false;
        if (theaFavorites == null) return false;
        if (theatre == null) return false;
        int id = theatre.getId();
        for (int i = 0; i < theaFavorites.size(); i++) {
            if (theaFavorites.get(i).getId() == id) return true;
        }
        return false;
    }

    /**
     * Id-only variant of isTheaFavorite with the same no-user rule.
     */
    public boolean isTheaFavorite(int id) {
        if (user == null) return false;
        if (theaFavorites == null) return false;
        for (int i = 0; i < theaFavorites.size(); i++) {
            if (theaFavorites.get(i).getId() == id) return true;
        }
        return false;
    }

    /**
     * Linear scan of persFavorites by id; used by apiAddPersFav and apiSearchContact to avoid
     * adding duplicates.
     */
    public boolean isPersFavorite(int id) {
        if (user == null) return false;
        if (persFavorites == null) return false;
        for (int i = 0; i < persFavorites.size(); i++) {
            if (persFavorites.get(i).getId() == id) return true;
        }
        return false;
    }

    /**
     * Linear scan of reprFavorites by id; false without a user.
     */
    public boolean isReprFavorite(int id) {
        if (user == null) return false;
        if (reprFavorites == null) return false;
        for (int i = 0; i < reprFavorites.size(); i++) {
            if (reprFavorites.get(i).getId() == id) return true;
        }
        return false;
    }

    /**
     * Delegates to the id overload; a null representation counts as not a favorite.
     */
    public boolean isReprFavorite(Representation repr) {
        if (repr != null) return isReprFavorite(repr.getId());
        return false;
    }

    /**
     * Removes only the first entry with the given id and reports whether one was found; later
     * duplicates stay. Unlike the is* checks it works without a user.
     */
    public boolean deleteSpecFavoriteById(int id) {
        if (specFavorites == null) return false;
        for (int i = 0; i < specFavorites.size(); i++) {
            if (specFavorites.get(i).getId() == id) {
                specFavorites.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * First-match removal by id from theaFavorites, as in deleteSpecFavoriteById.
     */
    public boolean deleteTheaFavoriteById(int id) {
        if (theaFavorites == null) return false;
        for (int i = 0; i < theaFavorites.size(); i++) {
            if (theaFavorites.get(i).getId() == id) {
                theaFavorites.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * First-match removal by id from persFavorites, as in deleteSpecFavoriteById.
     */
    public boolean deletePersFavoriteById(int id) {
        if (persFavorites == null) return false;
        for (int i = 0; i < persFavorites.size(); i++) {
            if (persFavorites.get(i).getId() == id) {
                persFavorites.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * First-match removal by id from reprFavorites, as in deleteSpecFavoriteById.
     */
    public boolean deleteReprFavoriteById(int id) {
        if (reprFavorites == null) return false;
        for (int i = 0; i < reprFavorites.size(); i++) {
            if (reprFavorites.get(i).getId() == id) {
                reprFavorites.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search of the cached reservations, null when absent; it is only as current as the
     * last login, relogin or apiListeResa.
     */
    public Reservation getReservation(int id) {
        if (reservations != null) {
            for (Reservation reservation : reservations) {
                if (reservation.getId() == id) {
                    return reservation;
                }
            }
        }
        return null;
    }

    /**
     * Private preference file holding the token, the user JSON, the last card and the alert
     * timestamps; the device UID lives in the default preferences instead.
     */
    public SharedPreferences getSharedPreferences() {
        return appContext.getSharedPreferences("tatouvu.model.user", Context.MODE_PRIVATE);
    }

    /**
     * Card number saved by the last successful apiLogin; apiRelogin does not change it and
     * apiLogout leaves it, so it survives a logout.
     */
    public String getLastCarteUser() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString("wCarte_user", null);
    }

    public Context getAppContext() {
        return appContext;
    }

    // ===== gestion des attribut de base

    public void setUser(User u) {
        // Only swaps the in-memory user; writing it to preferences is done by the login, relogin
        // and logout paths.
        user = u;
    }

    public User getUser() {
        return user;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Returns false on the very first call since install and records the flag, then true on every
     * later call, so the call itself uses up the first-time state.
     */
    public boolean didShowMenuOnce() {

        SharedPreferences prefs = getSharedPreferences();
        if (prefs.getBoolean("did_show_menu_once", false)) {
            return true;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("did_show_menu_once", true);
        // apply writes in the background but updates the in-memory preferences at once, so a
        // second call right away already returns true.
        editor.apply();

        return false;
    }

    // ==== gestions des data encodage

    public String md5(String input) {
        // Hex MD5 of the default-charset bytes, always 32 lowercase characters; "" only if MD5 is
        // unavailable. A null input throws a NullPointerException, since only
        // NoSuchAlgorithmException is caught.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                // The & 0xFF turns the signed byte into 0..255 before conversion; without it a
                // byte like -1 would give "ffffffff".
                String h = Integer.toHexString(anArray & 0xFF);
                // Integer.toHexString drops leading zeros, so this pad keeps two digits per byte.
                // Example: byte 0x0A gives "a", padded to "0a".
                if (h.length() < 2) {
                    sb.append("0");
                }
                sb.append(h);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ignored) {
        }
        return "";
    }

    // ==== Gestion des données utile à l'application

    public String getPackageName() {
        // Package name looked up once and cached; it is sent as app_identifier with each request
        // and is part of the device UID hash.
        if (app_identifier == null) {
            app_identifier = appContext.getPackageName();
        }
        return app_identifier;
    }

    /**
     * Looks up versionName once and caches it, using the PackageInfoFlags overload from Android 13
     * (TIRAMISU) and the int flag overload below it; returns "" when the name is not found.
     */
    @SuppressWarnings("deprecation")
    public String getAppVersion() {

        if (app_version == null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    app_version = appContext.getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName;
                } else {
                    app_version = appContext.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // nothing to do here
            }
        }

        // Empty string rather than null, so request parameters always carry a value.
        return app_version == null ? "" : app_version;
    }

    /**
     * Not cached; 0 means the lookup failed, and apiUpdateDevice then skips both version checks
     * because they require a code above 0.
     */
    @SuppressWarnings("deprecation")
    public int getAppVersionCode() {
        int code = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                code = appContext.getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionCode;
            } else {
                code = appContext.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do here
        }
        return code;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID, turning null or any exception into "", so callers never
     * get null.
     */
    @SuppressLint("HardwareIds")
    private String getAndroidID() {

        String sid = null;

        try {
            sid = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }

        if (sid == null) sid = "";

        return sid;
    }

    /**
     * Returns a per-install id: the cached field, else the value stored in the default
     * preferences, else the MD5 of package name plus ANDROID_ID (or plus a random UUID), which is
     * then stored. A stored id is discarded when Build.MODEL no longer matches the saved model.
     */
    private String getDeviceUid() {

        if (device_uid != null) return device_uid;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        device_uid = settings.getString(PREF_DEVICE_ID, null);

        // Build.MODEL is compared with the model saved alongside the UID; a different value means
        // the preferences are being read on a device reporting another model.
        String model = Build.MODEL;
        String sBuildModelCache = settings.getString(PREF_DEVICE_MODEL, null);


        // on suppose si le sBuildModelCache est vide que model est aussi vide car cela signifique que on a jamais sauver notre model
        if (model != null && model.length() > 0 && sBuildModelCache != null && sBuildModelCache.length() > 0 && !sBuildModelCache.equals(model)) {
            // All three conditions: current model known, a model saved, and the two differ.
            // Example: saved "A1", current "B2" sets device_uid to null, so a new one is computed
            // below.
            device_uid = null;
        }

        // Saves the current model when none was saved yet or when it changed; an unchanged model
        // leaves preferences untouched, and an empty current model is only written if nothing was
        // saved before.
        if (sBuildModelCache == null || sBuildModelCache.length() == 0 || (model != null && model.length() > 0 && !sBuildModelCache.equals(model))) {
            // soir que pas défini, soit model différent
            settings.edit().putString(PREF_DEVICE_MODEL, model).apply();
        }

        // An empty stored string counts as no id, so it falls through to generating a new one.
        if (device_uid != null && device_uid.length() > 0) {
            return device_uid;
        }

        // nouveau device
        String aid = getAndroidID();
        // Uses a random UUID when ANDROID_ID is empty or equals the one listed constant, so such
        // devices do not all share one id; both branches hash the package name plus the chosen
        // value.
        if (aid == null || aid.length() == 0 || aid.equals("9774d56d682e549c")) {
            aid = UUID.randomUUID().toString();
            device_uid = md5(getPackageName() + aid);
        } else {
            device_uid = md5(getPackageName() + aid);
        }
        // Saved so the random-UUID case still gives the same id on later launches; without this
        // each cold start would report a new device.
        settings.edit().putString(PREF_DEVICE_ID, device_uid).apply();

        return device_uid;
    }

    // ==== Gestion avec l'API

    public void apiLogin(final String carte, String password, final OK_Callback callback) {

        // Logs in with a card and password; only the MD5 of the password is sent. On status OK
        // with a login object it replaces the user, token, card, saved user JSON and all five
        // lists, then broadcasts one event per item. The callback always fires with the transport
        // flag, statusOK, and on ERR the description and retry flag.
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("app_identifier", getPackageName()));
        params.add(new Pair<>("app_version", getAppVersion()));
        // The same constant sys_os value is sent by every request built in this class, alongside
        // app_identifier and app_version.
        params.add(new Pair<>("sys_os", "2"));
        params.add(new Pair<>("uuid", getDeviceUid()));
        params.add(new Pair<>("carte", carte));
        params.add(new Pair<>("password", md5(password)));

        // A new RemoteExecutor per call; execute() sends the request and the listener receives the
        // result through its two methods.
        RemoteExecutor e = new RemoteExecutor();
        e.setUrl("https://www.showguide.example/w/wwa_API_LoginJson");
        e.setNameValuePairs(params);
        e.setMethod("POST");
        e.setName("apiLogin");
        e.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            // The listener's fields carry results from onAsyncCompletion to onCompletion, so this
            // code relies on onAsyncCompletion having run first.
            User u = null;
            ArrayList<SpecFavorite> specList = null;
            ArrayList<TheaFavorite> theaList = null;
            ArrayList<PersFavorite> persList = null;
            ArrayList<ReprFavorite> reprList = null;
            ArrayList<Reservation> resaList = null;
            boolean statusOK = false;
            String error = null;
            boolean retry = false;

            @Override
            public void onAsyncCompletion(boolean success, String data) {
                // Parsing runs only for a successful transport with a body; otherwise every field
                // keeps its default and the callback sees statusOK false with a null error.
                if (success) {
                    if (data != null) {
                        try {

                            JSONObject jRoot = new JSONObject(data);

                            // A missing or null status takes neither the OK nor the ERR branch,
                            // which the callback sees as not OK with a null error and retry false.
                            if (!jRoot.isNull("status")) {
                                String status = jRoot.getString("status");
                                if (status.equals("OK")) {

                                    // statusOK is set before the lists are read, so a
                                    // JSONException part way through keeps statusOK true with
                                    // later lists null; onCompletion then stores empty lists for
                                    // those.
                                    statusOK = true;

                                    JSONObject jLogin = jRoot.optJSONObject("login");
                                    if (jLogin != null) {
                                        u = User.fromJSONObject(jLogin);
                                    }

                                    // Each list is created even when its array is absent, so a
                                    // response without "spec" gives an empty list rather than
                                    // null; items that fromJSONObject returns as null are skipped.
                                    specList = new ArrayList<>();
                                    JSONArray array = jRoot.optJSONArray("spec");
                                    if (array != null) {
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject item = array.getJSONObject(i);
                                            SpecFavorite spec = SpecFavorite.fromJSONObject(item);
                                            if (spec != null) specList.add(spec);
                                        }
                                    }
                                    theaList = new ArrayList<>();
                                    array = jRoot.optJSONArray("thea");
                                    if (array != null) {
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject item = array.getJSONObject(i);
                                            TheaFavorite theatre = TheaFavorite.fromJSONObject(item);
                                            if (theatre != null) theaList.add(theatre);
                                        }
                                    }
                                    persList = new ArrayList<>();
                                    array = jRoot.optJSONArray("pers");
                                    if (array != null) {
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject item = array.getJSONObject(i);
                                            PersFavorite pers = PersFavorite.fromJSONObject(item);
                                            if (pers != null) persList.add(pers);
                                        }
                                    }
                                    reprList = new ArrayList<>();
                                    array = jRoot.optJSONArray("repr");
                                    if (array != null) {
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject item = array.getJSONObject(i);
                                            ReprFavorite repr = ReprFavorite.fromJSONObject(item);
                                            if (repr != null) reprList.add(repr);
                                        }
                                    }
                                    resaList = new ArrayList<>();
                                    array = jRoot.optJSONArray("resa");
                                    if (array != null) {
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject item = array.getJSONObject(i);
                                            Reservation resa = Reservation.fromJSONObject(item);
                                            if (resa != null) resaList.add(resa);
                                        }
                                    }

                                } else if (jRoot.getString("status").equals("ERR")) {
                                    // ERR responses carry a description (default "") and a retry
                                    // flag, which are handed unchanged to the callback.
                                    error = jRoot.optString("desc", "");
                                    retry = jRoot.optBoolean("retry", false);
                                }

                            }

                        } catch (JSONException ignored) {
                        }
                    }
                }
            }

            @Override
            public void onCompletion(boolean success, String data) {

                // Status OK without a parsable login object changes nothing locally, yet the
                // callback still receives statusOK true.
                if (statusOK && u != null) {
                    Model.this.setUser(u);
                    SharedPreferences prefs = getSharedPreferences();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token_user", u.getToken());
                    editor.putString("wCarte_user", u.getCarte());
                    // user is the field just set by setUser(u), so this serialises the same object
                    // as u.
                    JSONObject jUser = user.toJSONObject();
                    if (jUser != null) editor.putString("json_user", jUser.toString());
                    editor.apply();
                    // Lists are replaced, not merged; screens holding the old list objects keep
                    // them until they read the getters again after the broadcasts.
                    Model.this.specFavorites = (specList == null) ? new ArrayList<SpecFavorite>() : specList;
                    Model.this.theaFavorites = (theaList == null) ? new ArrayList<TheaFavorite>() : theaList;
                    Model.this.persFavorites = (persList == null) ? new ArrayList<PersFavorite>() : persList;
                    Model.this.reprFavorites = (reprList == null) ? new ArrayList<ReprFavorite>() : reprList;
                    Model.this.reservations = (resaList == null) ? new ArrayList<Reservation>() : resaList;
                    // setPackage limits each broadcast to this app's own receivers; six actions go
                    // out, one per updated item, so screens listen only for the one they show.
                    Intent bcIntent = new Intent();
                    bcIntent.setAction("tatouvu_user_updated");
                    bcIntent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(bcIntent);
                    bcIntent = new Intent();
                    bcIntent.setAction("tatouvu_spec_favorites_updated");
                    bcIntent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(bcIntent);
                    bcIntent = new Intent();
                    bcIntent.setAction("tatouvu_thea_favorites_updated");
                    bcIntent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(bcIntent);
                    bcIntent = new Intent();
                    bcIntent.setAction("tatouvu_pers_favorites_updated");
                    bcIntent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(bcIntent);
                    bcIntent = new Intent();
                    bcIntent.setAction("tatouvu_repr_favorites_updated");
                    bcIntent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(bcIntent);
                    bcIntent = new Intent();
                    bcIntent.setAction("tatouvu_reservations_updated");
                    bcIntent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(bcIntent);
                }

                // Fires after local state and broadcasts are updated, whatever the outcome, so the
                // callback can already read the new user.
                if (callback != null) callback.onCompleted(success, statusOK, error, retry);

            }
        });
        e.execute();
    }

    /**
     * ok is the transport flag; the list is null unless the server answered status OK.
     */
    public interface SpecFavorite_Callback { void onCompleted(boolean ok, ArrayList<SpecFavorite> arrayFavorite); }
    /**
     * Same contract as SpecFavorite_Callback, for TheaFavorite lists.
     */
    public interface TheaFavorite_Callback { void onCompleted(boolean ok, ArrayList<TheaFavorite> arrayFavorite); }

    /**
     * Refreshes the session from the stored token without a callback. Status OK with a login
     * object replaces the user, token, saved JSON and lists as apiLogin does, but not the saved
     * card. Status ERR logs out locally. Transport failures and other statuses change nothing.
     */
    public void apiRelogin() {
        // With no user there is no token to send, so start() effectively skips relogin for
        // anonymous sessions.
        if (user == null) return;

        // ---- lancement de l'appel API
        final List<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
        values.add(new Pair<String, String>("app_identifier", getPackageName()));
        values.add(new Pair<String, String>("app_version", getAppVersion()));
        values.add(new Pair<String, String>("sys_os", "2"));
        values.add(new Pair<String, String>("uuid", getDeviceUid()));
        values.add(new Pair<String, String>("token", user.getToken()));

        RemoteExecutor task = new RemoteExecutor();
        task.setUrl("https://www.showtickets.example/w/wwa_API_ReloginJson");
        task.setNameValuePairs(values);
        task.setMethod("POST");
        task.setName("apiRelogin");
        task.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            // Filled only by the OK branch; statusERR alone drives the logout path.
            User user_login = null;
            ArrayList<SpecFavorite> spec = null;
            ArrayList<TheaFavorite> thea = null;
            ArrayList<PersFavorite> pers = null;
            ArrayList<ReprFavorite> repr = null;
            ArrayList<Reservation> resa = null;

            boolean statusOK = false;
            boolean statusERR = false;

            @Override
            public void onAsyncCompletion(boolean ok, String content) {
                // Parsing is skipped when the transport failed or the body is null, so both status
                // flags stay false.
                if (ok && content != null) {
                    try {
                        JSONObject json = new JSONObject(content);
                        if (!json.isNull("status")) {
                            if (json.getString("status").equals("OK")) {
                                statusOK = true;

                                JSONObject json_login = json.optJSONObject("login");
                                if (json_login != null) user_login = User.fromJSONObject(json_login);

                                spec = new ArrayList<>();
                                JSONArray json_spec = json.optJSONArray("spec");
                                if (json_spec != null) for (int i=0; i<json_spec.length(); i++) {
                                    SpecFavorite favorite = SpecFavorite.fromJSONObject(json_spec.getJSONObject(i));
                                    if (favorite != null) spec.add(favorite);
                                }

                                thea = new ArrayList<>();
                                JSONArray json_thea = json.optJSONArray("thea");
                                if (json_thea != null) for (int i=0; i<json_thea.length(); i++) {
                                    TheaFavorite favorite = TheaFavorite.fromJSONObject(json_thea.getJSONObject(i));
                                    if (favorite != null) thea.add(favorite);
                                }

                                pers = new ArrayList<>();
                                JSONArray json_pers = json.optJSONArray("pers");
                                if (json_pers != null) for (int i=0; i<json_pers.length(); i++) {
                                    PersFavorite favorite = PersFavorite.fromJSONObject(json_pers.getJSONObject(i));
                                    if (favorite != null) pers.add(favorite);
                                }

                                repr = new ArrayList<>();
                                JSONArray json_repr = json.optJSONArray("repr");
                                if (json_repr != null) for (int i=0; i<json_repr.length(); i++) {
                                    ReprFavorite favorite = ReprFavorite.fromJSONObject(json_repr.getJSONObject(i));
                                    if (favorite != null) repr.add(favorite);
                                }

                                resa = new ArrayList<>();
                                JSONArray json_resa = json.optJSONArray("resa");
                                if (json_resa != null) for (int i=0; i<json_resa.length(); i++) {
                                    Reservation reservation = Reservation.fromJSONObject(json_resa.getJSONObject(i));
                                    if (reservation != null) resa.add(reservation);
                                }

                            }
                            else if (json.getString("status").equals("ERR")) statusERR = true;
                        }
                    }
                    catch (JSONException e) { }
                }
            }

            @Override
            public void onCompletion(boolean ok, String content) {
                // Nothing changes unless the transport succeeded with a body, so an unreachable
                // server never logs the user out.
                if (ok && content != null) {
                    if (statusOK && user_login != null) {
                        // Local state is only replaced with a parsed user; an OK without a login
                        // object is ignored.
                        setUser(user_login);

                        // ---- sauvegarde du user en préférence
                        SharedPreferences.Editor prefEdit = getSharedPreferences().edit();
                        prefEdit.putString("token_user", user_login.getToken());
                        JSONObject jo = user.toJSONObject();
                        if (jo != null) prefEdit.putString("json_user", jo.toString());
                        prefEdit.apply();

                        specFavorites = (spec == null ? new ArrayList<SpecFavorite>() : spec);
                        theaFavorites = (thea == null ? new ArrayList<TheaFavorite>() : thea);
                        persFavorites = (pers == null ? new ArrayList<PersFavorite>() : pers);
                        reprFavorites = (repr == null ? new ArrayList<ReprFavorite>() : repr);
                        reservations = (resa == null ? new ArrayList<Reservation>() : resa);

                        // ---- envoi un event "user_updated"
                        Intent intent = new Intent();
                        intent.setAction("tatouvu_user_updated");
                        intent.setPackage(appContext.getPackageName());
                        appContext.sendBroadcast(intent);

                        // ---- envoi un event "spec_favorites_updated"
                        intent = new Intent();
                        intent.setAction("tatouvu_spec_favorites_updated");
                        intent.setPackage(appContext.getPackageName());
                        appContext.sendBroadcast(intent);

                        // ---- envoi un event "thea_favorites_updated"
                        intent = new Intent();
                        intent.setAction("tatouvu_thea_favorites_updated");
                        intent.setPackage(appContext.getPackageName());
                        appContext.sendBroadcast(intent);

                        // ---- envoi un event "pers_favorites_updated"
                        intent = new Intent();
                        intent.setAction("tatouvu_pers_favorites_updated");
                        intent.setPackage(appContext.getPackageName());
                        appContext.sendBroadcast(intent);

                        // ---- envoi un event "repr_favorites_updated"
                        intent = new Intent();
                        intent.setAction("tatouvu_repr_favorites_updated");
                        intent.setPackage(appContext.getPackageName());
                        appContext.sendBroadcast(intent);

                        // ---- envoi un event "reservations_updated"
                        intent = new Intent();
                        intent.setAction("tatouvu_reservations_updated");
                        intent.setPackage(appContext.getPackageName());
                        appContext.sendBroadcast(intent);
                    }
                    else if (statusERR) {
                        // ---- enlève les données user des préférences
                        SharedPreferences.Editor prefEdit = getSharedPreferences().edit();
                        // putString with null removes the key, so load() finds no saved user on
                        // the next launch.
                        prefEdit.putString("token_user", null);
                        prefEdit.putString("json_user", null);
                        prefEdit.apply();
                        setUser(null);

                        // ---- clear données
                        specFavorites.clear();
                        // Lists are cleared in place rather than replaced, so screens holding
                        // these list objects see them empty; only user_updated is broadcast
                        // afterwards.
                        theaFavorites.clear();
                        persFavorites.clear();
                        reprFavorites.clear();
                        reservations.clear();

                        // ---- envoi un event "user_updated"
                        Intent intent = new Intent();
                        intent.setAction("tatouvu_user_updated");
                        intent.setPackage(appContext.getPackageName());
                        appContext.sendBroadcast(intent);
                    }
                }
            }
        });
        task.execute();
    }
    /**
     * Sends the logout request but does not wait for it: local state is cleared right after
     * execute() whatever the server answers. The request identifies the device by uuid and carries
     * no user token.
     */
    public void apiLogout() {
        // ---- lancement de l'appel API
        final List<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
        values.add(new Pair<String, String>("app_identifier", getPackageName()));
        values.add(new Pair<String, String>("app_version", getAppVersion()));
        values.add(new Pair<String, String>("sys_os", "2"));
        values.add(new Pair<String, String>("uuid", getDeviceUid()));

        RemoteExecutor task = new RemoteExecutor();
        task.setUrl("http://www.showtickets.example/w/wwa_API_LogoutJson");
        task.setNameValuePairs(values);
        task.setMethod("POST");
        task.setName("apiLogout");
        task.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            int errorCode = 0;

            @Override
            public void onAsyncCompletion(boolean ok, String content) {
                if (ok && content != null) {
                    try {
                        JSONObject json = new JSONObject(content);
                        if (!json.isNull("status")) {
                            if (json.getString("status").equals("OK")) statusOK = true;
                            else if (json.getString("status").equals("ERR"))
                                errorCode = json.optInt("code", 0);
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean ok, String content) {
                if (ok && content != null) {
                    if ((!statusOK) && (errorCode == 0))
                        errorCode = G.INTERNAL_SERVER_ERROR;
                }
                else errorCode = G.CNX_SERVER_ERROR;
            }
        });
        task.execute();

        // ---- enlève les données user des préférences
        SharedPreferences.Editor prefEdit = getSharedPreferences().edit();
        // Removes the token and saved user JSON; the saved card stays available to
        // getLastCarteUser.
        prefEdit.putString("token_user", null);
        prefEdit.putString("json_user", null);
        prefEdit.apply();
        setUser(null);

        // ---- clear données
        specFavorites.clear();
        // In-place clears as in apiRelogin's ERR branch; only user_updated is broadcast, not the
        // five list events.
        theaFavorites.clear();
        persFavorites.clear();
        reprFavorites.clear();
        reservations.clear();

        // ---- envoi un event "user_updated"
        Intent intent = new Intent();
        intent.setAction("tatouvu_user_updated");
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }
    /**
     * With a user, appends package name, sys_os, version and token as query parameters to a fixed
     * page; without one it returns a fixed address with no parameters.
     */
    public String getLoginMobileURL() {
        return (user != null ?
                "https://www.showtickets.example/w/wwa_LoginMobile?" +
                        "app_identifier=" + getPackageName() +
                        "&sys_os=2" +
                        "&app_version=" + getAppVersion() +
                        "&token=" + user.getToken()
                : "http://www.showtickets.example"
        );
    }

    /**
     * Fetches the SpecFavorite list. The callback gets the transport flag and the list (null
     * unless OK) before the model field is replaced, so during the callback getSpecFavorites still
     * returns the old list.
     */
    public void apiListeSpecFav(final SpecFavorite_Callback callback) {
        // Returns silently when logged out, without calling the callback, so callers must not wait
        // on it in that case.
        if (user == null) return;

        // ---- lancement de l'appel API
        final List<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
        values.add(new Pair<String, String>("app_identifier", getPackageName()));
        values.add(new Pair<String, String>("app_version", getAppVersion()));
        values.add(new Pair<String, String>("sys_os", "2"));
        values.add(new Pair<String, String>("token", user.getToken()));

        RemoteExecutor task = new RemoteExecutor();
        task.setUrl("https://www.showtickets.example/w/wwa_API_ListeFavSpec");
        task.setNameValuePairs(values);
        task.setMethod("POST");
        task.setName("apiListeSpecFav");
        task.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            ArrayList<SpecFavorite> resultArray = null;

            @Override
            public void onAsyncCompletion(boolean ok, String content) {
                if (ok && content != null) {
                    try {
                        JSONObject json = new JSONObject(content);
                        if (!json.isNull("status")) {
                            if (json.getString("status").equals("OK")) {
                                ArrayList<SpecFavorite> favorites = new ArrayList<>();
                                JSONArray json_spec = json.optJSONArray("spec");
                                if (json_spec != null) for (int i=0; i<json_spec.length(); i++) {
                                    SpecFavorite favorite = SpecFavorite.fromJSONObject(json_spec.getJSONObject(i));
                                    if (favorite != null) favorites.add(favorite);
                                }

                                resultArray = favorites;
                                statusOK = true;
                            }
                        }
                    }
                    catch (JSONException e) { }
                }
            }

            @Override
            public void onCompletion(boolean ok, String content) {
                // Called before the model is updated; with a successful transport but a non-OK
                // status the callback receives ok true and a null list.
                if (callback != null) callback.onCompleted(ok, resultArray);

                // The field is replaced and spec_favorites_updated broadcast only when the whole
                // exchange succeeded.
                if (ok && statusOK && resultArray != null) {
                    specFavorites = resultArray;

                    // ---- envoi un event "spec_favorites_updated"
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_spec_favorites_updated");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        task.execute();
    }
    /**
     * Asks the server to add the spectacle to the favorites. On status OK the local list gains a
     * SpecFavorite built from it unless the id is already present, then the callback runs and
     * spec_favorites_updated is broadcast; any failure leaves the list alone.
     */
    public void apiAddSpecFav(final Spectacle spec, final OK_Callback callback) {
        if (user == null || spec == null) return;

        // ---- lancement de l'appel API
        final List<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
        values.add(new Pair<String, String>("app_identifier", getPackageName()));
        values.add(new Pair<String, String>("app_version", getAppVersion()));
        values.add(new Pair<String, String>("sys_os", "2"));
        values.add(new Pair<String, String>("token", user.getToken()));
        // Ids are sent as strings built by concatenation, e.g. id 42 becomes "42".
        values.add(new Pair<String, String>("spec", "" + spec.getId()));

        RemoteExecutor task = new RemoteExecutor();
        task.setUrl("https://www.showtickets.example/w/wwa_API_AddFavSpec");
        task.setNameValuePairs(values);
        task.setMethod("POST");
        task.setName("apiAddSpecFav");
        task.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            String error = null;
            // Filled from the response's retry flag and passed as the callback's retry argument.
            boolean needLogin = false;

            @Override
            public void onAsyncCompletion(boolean ok, String content) {
                if (ok && content != null) {
                    try {
                        JSONObject json = new JSONObject(content);
                        if (!json.isNull("status")) {
                            if (json.getString("status").equals("OK")) statusOK = true;
                            else if (json.getString("status").equals("ERR")) {
                                error = json.optString("desc", "");
                                needLogin = json.optBoolean("retry", false);
                            }
                        }
                    }
                    catch (JSONException e) { }
                }
            }

            @Override
            public void onCompletion(boolean ok, String content) {
                if (statusOK) {
                    // The duplicate check keeps a second tap, or an id that arrived through
                    // another list call, from adding the same id twice.
                    if (!isSpecFavorite(spec)) {
                        SpecFavorite favorite = SpecFavorite.fromSpectacle(spec);
                        if (favorite != null) specFavorites.add(favorite);
                    }
                }

                if (callback != null) callback.onCompleted(ok, statusOK, error, needLogin);

                // statusOK can only become true after a successful transport, so the broadcast
                // effectively depends on statusOK alone.
                if (ok && statusOK) {
                    // ---- envoi un event "spec_favorites_updated"
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_spec_favorites_updated");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        task.execute();
    }
    /**
     * Mirror of apiAddSpecFav: on status OK it removes the first local entry with the spectacle's
     * id, then calls back and broadcasts spec_favorites_updated.
     */
    public void apiDeleteSpecFav(final Spectacle spec, final OK_Callback callback) {
        if (user == null || spec == null) return;

        // ---- lancement de l'appel API
        final List<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
        values.add(new Pair<String, String>("app_identifier", getPackageName()));
        values.add(new Pair<String, String>("app_version", getAppVersion()));
        values.add(new Pair<String, String>("sys_os", "2"));
        values.add(new Pair<String, String>("token", user.getToken()));
        values.add(new Pair<String, String>("spec", "" + spec.getId()));

        RemoteExecutor task = new RemoteExecutor();
        task.setUrl("https://www.showtickets.example/w/wwa_API_DeleteFavSpec");
        task.setNameValuePairs(values);
        task.setMethod("POST");
        task.setName("apiDeleteSpecFav");
        task.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            String error = null;
            boolean needLogin = false;

            @Override
            public void onAsyncCompletion(boolean ok, String content) {
                if (ok && content != null) {
                    try {
                        JSONObject json = new JSONObject(content);
                        if (!json.isNull("status")) {
                            if (json.getString("status").equals("OK")) statusOK = true;
                            else if (json.getString("status").equals("ERR")) {
                                error = json.optString("desc", "");
                                needLogin = json.optBoolean("retry", false);
                            }
                        }
                    }
                    catch (JSONException e) { }
                }
            }

            @Override
            public void onCompletion(boolean ok, String content) {
                if (statusOK) {
                    // Removal happens only when a user is set and the id is present; otherwise the
                    // local list is left as is while the callback still reports OK.
                    if (isSpecFavorite(spec)) deleteSpecFavoriteById(spec.getId());
                }

                if (callback != null) callback.onCompleted(ok, statusOK, error, needLogin);

                if (ok && statusOK) {
                    // ---- envoi un event "spec_favorites_updated"
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_spec_favorites_updated");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        task.execute();
    }

    /**
     * Fetches the TheaFavorite list; same flow as apiListeSpecFav, replacing theaFavorites and
     * broadcasting thea_favorites_updated only on a full success.
     */
    public void apiListeTheaFav(final TheaFavorite_Callback callback) {
        if (user == null) return;

        // ---- lancement de l'appel API
        final List<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
        values.add(new Pair<String, String>("app_identifier", getPackageName()));
        values.add(new Pair<String, String>("app_version", getAppVersion()));
        values.add(new Pair<String, String>("sys_os", "2"));
        values.add(new Pair<String, String>("token", user.getToken()));

        RemoteExecutor task = new RemoteExecutor();
        task.setUrl("https://www.showtickets.example/w/wwa_API_ListeFavThea");
        task.setNameValuePairs(values);
        task.setMethod("POST");
        task.setName("apiListeTheaFav");
        task.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            ArrayList<TheaFavorite> resultArray = null;

            @Override
            public void onAsyncCompletion(boolean ok, String content) {
                if (ok && content != null) {
                    try {
                        JSONObject json = new JSONObject(content);
                        if (!json.isNull("status")) {
                            if (json.getString("status").equals("OK")) {
                                ArrayList<TheaFavorite> favorites = new ArrayList<>();
                                JSONArray json_thea = json.optJSONArray("thea");
                                if (json_thea != null) for (int i=0; i<json_thea.length(); i++) {
                                    TheaFavorite favorite = TheaFavorite.fromJSONObject(json_thea.getJSONObject(i));
                                    if (favorite != null) favorites.add(favorite);
                                }

                                resultArray = favorites;
                                statusOK = true;
                            }
                        }
                    }
                    catch (JSONException e) { }
                }
            }

            @Override
            public void onCompletion(boolean ok, String content) {
                // Called before theaFavorites is replaced, with ok true and a null list when the
                // status was not OK.
                if (callback != null) callback.onCompleted(ok, resultArray);

                if (ok && statusOK && resultArray != null) {
                    theaFavorites = resultArray;

                    // ---- envoi un event "thea_favorites_updated"
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_thea_favorites_updated");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        task.execute();
    }
    /**
     * Adds a theatre favorite on the server; on OK the local list gains
     * TheaFavorite.fromTheatre(thea) unless the id is already present.
     */
    public void apiAddTheaFav(final Theatre thea, final OK_Callback callback) {
        if (user == null || thea == null) return;

        // ---- lancement de l'appel API
        final List<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
        values.add(new Pair<String, String>("app_identifier", getPackageName()));
        values.add(new Pair<String, String>("app_version", getAppVersion()));
        values.add(new Pair<String, String>("sys_os", "2"));
        values.add(new Pair<String, String>("token", user.getToken()));
        values.add(new Pair<String, String>("thea", "" + thea.getId()));

        RemoteExecutor task = new RemoteExecutor();
        task.setUrl("https://www.showtickets.example/w/wwa_API_AddFavThea");
        task.setNameValuePairs(values);
        task.setMethod("POST");
        task.setName("apiAddTheaFav");
        task.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            String error = null;
            boolean needLogin = false;

            @Override
            public void onAsyncCompletion(boolean ok, String content) {
                if (ok && content != null) {
                    try {
                        JSONObject json = new JSONObject(content);
                        if (!json.isNull("status")) {
                            if (json.getString("status").equals("OK")) statusOK = true;
                            else if (json.getString("status").equals("ERR")) {
                                error = json.optString("desc", "");
                                needLogin = json.optBoolean("retry", false);
                            }
                        }
                    }
                    catch (JSONException e) { }
                }
            }

            @Override
            public void onCompletion(boolean ok, String content) {
                if (statusOK) {
                    // Skips the add when the theatre is already in the local list, so repeated
                    // successes do not create duplicates.
                    if (!isTheaFavorite(thea)) {
                        TheaFavorite favorite = TheaFavorite.fromTheatre(thea);
                        if (favorite != null) theaFavorites.add(favorite);
                    }
                }

                if (callback != null) callback.onCompleted(ok, statusOK, error, needLogin);

                if (ok && statusOK) {
                    // ---- envoi un event "thea_favorites_updated"
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_thea_favorites_updated");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        task.execute();
    }


    /**
     * requestOk is the transport flag, statusOK the server's OK, error the ERR description (null
     * when there was no ERR) and retry the ERR retry flag, false otherwise.
     */
    public interface OK_Callback {
        void onCompleted(boolean requestOk, boolean statusOK, String error, boolean retry);
    }

    /**
     * requestOk's meaning depends on the caller: apiListePersFav passes the transport flag,
     * apiListeFollowers passes statusOK.
     */
    public interface PersFavorite_Callback {
        void onCompleted(boolean requestOk, ArrayList<PersFavorite> persFavorites);
    }

    /**
     * specID echoes the requested spectacle so a caller can match answers to requests; the list is
     * null unless the status was OK.
     */
    public interface ListCrit_Callback {
        void onCompleted(boolean requestOk, int specID, ArrayList<CritiqueForSpec> critiques);
    }

    /**
     * Removes a theatre favorite on the server and, on OK, the first local entry with its id;
     * returns without a callback when logged out or thea is null.
     */
    public void apiDeleteTheaFav(Theatre thea, final OK_Callback okCallback) {
        if(user==null || thea==null) return;
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", getPackageName()));
        params.add(new Pair<String, String>("app_version", getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", user.getToken()));
        params.add(new Pair<String, String>("thea", thea.getId()+""));
        RemoteExecutor exe = new RemoteExecutor();
        exe.setUrl("https://www.spectacles-api.example/w/wwa_API_DeleteFavThea");
        exe.setNameValuePairs(params);
        exe.setMethod("POST");
        exe.setName("apiDeleteTheaFav");
        exe.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            String error = null;
            boolean retry = false;
            @Override
            public void onAsyncCompletion(boolean b, String s) {
                if(b==true && s!=null) {
                    //parse json
                    try {
                        JSONObject json = new JSONObject(s);
                        if(json.isNull("status")==false){
                            if(json.getString("status").equals("OK")){
                                statusOK = true;
                            } else if(json.getString("status").equals("ERR")){
                                error = json.optString("desc", "");
                                retry = json.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean b, String s) {
                if(statusOK) {
                    //delete favorite
                    if(isTheaFavorite(thea)){
                        deleteTheaFavoriteById(thea.getId());
                    }
                }
                if(okCallback!=null) okCallback.onCompleted(b, statusOK, error, retry);
                // The broadcast checks statusOK alone, which already implies a successful
                // transport.
                if(statusOK) {
                    //Envoi de l'info aux interessés
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_thea_favorites_updated");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        exe.execute();
    }

    /**
     * Fetches the PersFavorite list; on a full success it replaces persFavorites after the
     * callback and broadcasts pers_favorites_updated.
     */
    public void apiListePersFav(final PersFavorite_Callback okCallback) {
        if(user==null) return;
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", getPackageName()));
        params.add(new Pair<String, String>("app_version", getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", user.getToken()));
        RemoteExecutor exe = new RemoteExecutor();
        exe.setUrl("https://www.spectacles-api.example/w/wwa_API_ListeFavPers");
        exe.setNameValuePairs(params);
        exe.setMethod("POST");
        exe.setName("apiListePersFav");
        exe.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            ArrayList<PersFavorite> resultArray = null;

            @Override
            public void onAsyncCompletion(boolean b, String s) {
                if(b==true && s!=null) {
                    //parse json
                    try {
                        JSONObject json = new JSONObject(s);
                        if(json.isNull("status")==false){
                            if(json.getString("status").equals("OK")){
                                ArrayList<PersFavorite> att = new ArrayList<PersFavorite>();
                                JSONArray jarray = json.optJSONArray("pers");
                                if(jarray!=null) {
                                    for (int index = 0; index < jarray.length(); ++index) {
                                        PersFavorite pers_fav = PersFavorite.fromJSONObject(jarray.getJSONObject(index));
                                        if (pers_fav != null) {
                                            att.add(pers_fav);
                                        }
                                    }
                                }
                                resultArray = att;
                                statusOK = true;
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean b, String s) {
                if (okCallback != null) {
                    // The callback runs first, with the transport flag and a list that is null
                    // unless the status was OK.
                    okCallback.onCompleted(b, resultArray);
                }
                if(b && statusOK && resultArray!=null) {
                    persFavorites = resultArray;
                    //Envoi de l'info aux interessés
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_pers_favorites_updated");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        exe.execute();
    }

    /**
     * Adds a Profile as a favorite; on OK the local list gains PersFavorite.fromProfile(pers) when
     * its id is not already present, then callback and broadcast follow.
     */
    public void apiAddPersFav(final Profile pers, final OK_Callback okCallback) {
        if(user==null || pers==null) return;
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", getPackageName()));
        params.add(new Pair<String, String>("app_version", getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", user.getToken()));
        params.add(new Pair<String, String>("pers", pers.getId()+""));
        RemoteExecutor exe = new RemoteExecutor();
        exe.setUrl("https://www.spectacles-api.example/w/wwa_API_AddFavPers");
        exe.setNameValuePairs(params);
        exe.setMethod("POST");
        exe.setName("apiAddPersFav");
        exe.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            String error = null;
            boolean retry = false;
            @Override
            public void onAsyncCompletion(boolean b, String s) {
                if(b==true && s!=null) {
                    //parse json
                    try {
                        JSONObject json = new JSONObject(s);
                        if(json.isNull("status")==false){
                            if(json.getString("status").equals("OK")){
                                statusOK = true;
                            } else if(json.getString("status").equals("ERR")){
                                error = json.optString("desc", "");
                                retry = json.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean b, String s) {
                if(statusOK) {
                    //add favorite
                    if(isPersFavorite(pers.getId())==false){
                        PersFavorite p = PersFavorite.fromProfile(pers);
                        if(p!=null){
                            persFavorites.add(p);
                        }
                    }
                }
                if(okCallback!=null) okCallback.onCompleted(b, statusOK, error, retry);
                if(statusOK) {
                    //Envoi de l'info aux interessés
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_pers_favorites_updated");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        exe.execute();
    }

    /**
     * Takes a bare id, so no null check is needed; on OK it removes the first local PersFavorite
     * with that id.
     */
    public void apiDeletePersFav(final int pers_id, final OK_Callback okCallback) {
        if(user==null) return;
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", getPackageName()));
        params.add(new Pair<String, String>("app_version", getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", user.getToken()));
        params.add(new Pair<String, String>("pers", pers_id+""));
        RemoteExecutor exe = new RemoteExecutor();
        exe.setUrl("https://www.spectacles-api.example/w/wwa_API_DeleteFavPers");
        exe.setNameValuePairs(params);
        exe.setMethod("POST");
        exe.setName("apiDeletePersFav");
        exe.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            String error = null;
            boolean retry = false;
            @Override
            public void onAsyncCompletion(boolean b, String s) {
                if(b==true && s!=null) {
                    //parse json
                    try {
                        JSONObject json = new JSONObject(s);
                        if(json.isNull("status")==false){
                            if(json.getString("status").equals("OK")){
                                statusOK = true;
                            } else if(json.getString("status").equals("ERR")){
                                error = json.optString("desc", "");
                                retry = json.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean b, String s) {
                if(statusOK) {
                    //delete favorite
                    if(isPersFavorite(pers_id)){
                        deletePersFavoriteById(pers_id);
                    }
                }
                if(okCallback!=null) okCallback.onCompleted(b, statusOK, error, retry);
                if(statusOK) {
                    //Envoi de l'info aux interessés
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_pers_favorites_updated");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        exe.execute();
    }

    /**
     * Reuses the PersFavorite parser and callback for the followers list but stores nothing in the
     * model; note the callback's first argument is statusOK here, not the transport flag.
     */
    public void apiListeFollowers(final PersFavorite_Callback okCallback) {
        if(user==null) return;
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", getPackageName()));
        params.add(new Pair<String, String>("app_version", getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", user.getToken()));
        RemoteExecutor exe = new RemoteExecutor();
        exe.setUrl("https://www.spectacles-api.example/w/wwa_API_ListeFollowers");
        exe.setNameValuePairs(params);
        exe.setMethod("POST");
        exe.setName("apiListeFollowers");
        exe.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            ArrayList<PersFavorite> resultArray = null;

            @Override
            public void onAsyncCompletion(boolean b, String s) {
                if(b==true && s!=null) {
                    //parse json
                    try {
                        JSONObject json = new JSONObject(s);
                        if(json.isNull("status")==false){
                            if(json.getString("status").equals("OK")){
                                ArrayList<PersFavorite> att = new ArrayList<PersFavorite>();
                                JSONArray jarray = json.optJSONArray("pers");
                                if(jarray!=null) {
                                    for (int index = 0; index < jarray.length(); ++index) {
                                        PersFavorite pers_fav = PersFavorite.fromJSONObject(jarray.getJSONObject(index));
                                        if (pers_fav != null) {
                                            att.add(pers_fav);
                                        }
                                    }
                                }
                                resultArray = att;
                                statusOK = true;
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean b, String s) {
                if(okCallback!=null) okCallback.onCompleted(statusOK, resultArray);
            }
        });
        exe.execute();
    }

    /**
     * Adds a Representation favorite; on OK the local list gains
     * ReprFavorite.fromRepresentation(repr) unless its id is already there.
     */
    public void apiAddReprFav(final Representation repr, final OK_Callback okCallback) {
        if(user==null || repr==null) return;
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", getPackageName()));
        params.add(new Pair<String, String>("app_version", getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", user.getToken()));
        params.add(new Pair<String, String>("repr", repr.getId()+""));
        RemoteExecutor exe = new RemoteExecutor();
        exe.setUrl("https://www.spectacles-api.example/w/wwa_API_AddFavRepr");
        exe.setNameValuePairs(params);
        exe.setMethod("POST");
        exe.setName("apiAddReprFav");
        exe.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            String error = null;
            boolean retry = false;
            @Override
            public void onAsyncCompletion(boolean b, String s) {
                if(b==true && s!=null) {
                    //parse json
                    try {
                        JSONObject json = new JSONObject(s);
                        if(json.isNull("status")==false){
                            if(json.getString("status").equals("OK")){
                                statusOK = true;
                            } else if(json.getString("status").equals("ERR")){
                                error = json.optString("desc", "");
                                retry = json.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean b, String s) {
                if(statusOK) {
                    //add favorite
                    if(isReprFavorite(repr)==false){
                        ReprFavorite r = ReprFavorite.fromRepresentation(repr);
                        if(r!=null){reprFavorites.add(r);}
                    }
                }
                if(okCallback!=null) okCallback.onCompleted(b, statusOK, error, retry);
                if(statusOK) {
                    //Envoi de l'info aux interessés
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_repr_favorites_updated");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        exe.execute();
    }

    /**
     * Removes a Representation favorite on the server and, on OK, the first local entry with its
     * id, then broadcasts repr_favorites_updated.
     */
    public void apiDeleteReprFav(final Representation repr, final OK_Callback okCallback) {
        if(user==null || repr==null) return;
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", getPackageName()));
        params.add(new Pair<String, String>("app_version", getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", user.getToken()));
        params.add(new Pair<String, String>("repr", repr.getId()+""));
        RemoteExecutor exe = new RemoteExecutor();
        exe.setUrl("https://www.spectacles-api.example/w/wwa_API_DeleteFavRepr");
        exe.setNameValuePairs(params);
        exe.setMethod("POST");
        exe.setName("apiDeleteReprFav");
        exe.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            String error = null;
            boolean retry = false;
            @Override
            public void onAsyncCompletion(boolean b, String s) {
                if(b==true && s!=null) {
                    //parse json
                    try {
                        JSONObject json = new JSONObject(s);
                        if(json.isNull("status")==false){
                            if(json.getString("status").equals("OK")){
                                statusOK = true;
                            } else if(json.getString("status").equals("ERR")){
                                error = json.optString("desc", "");
                                retry = json.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean b, String s) {
                if(statusOK) {
                    //delete favorite
                    if(isReprFavorite(repr)){
                        deleteReprFavoriteById(repr.getId());
                    }
                }
                if(okCallback!=null) okCallback.onCompleted(b, statusOK, error, retry);
                if(statusOK) {
                    //Envoi de l'info aux interessés
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_repr_favorites_updated");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        exe.execute();
    }

    /**
     * Refresh without a callback; used after a reservation is added, changed or deleted so the
     * cached list and the user's count follow the server.
     */
    public void apiListeResa(){
        apiListeResa(null);
    }

    /**
     * Interroge le serveur pour les réservations : met à jour la liste. Lance un evenement interne si positif
     */
    public void apiListeResa(final API_Callback okCallback) {
        // Returns silently with no user. The callback fires before the list is replaced, with the
        // transport flag and statusOK; replacement and broadcast need both.
        if(user==null) return;
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", getPackageName()));
        params.add(new Pair<String, String>("app_version", getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", user.getToken()));
        RemoteExecutor exe = new RemoteExecutor();
        exe.setUrl("https://www.spectacles-api.example/w/wwa_API_ListeResaJson");
        exe.setNameValuePairs(params);
        exe.setMethod("POST");
        exe.setName("apiListeResa");
        exe.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            ArrayList<Reservation> resultArray = null;

            @Override
            public void onAsyncCompletion(boolean b, String s) {
                if(b==true && s!=null) {
                    //parse json
                    try {
                        JSONObject json = new JSONObject(s);
                        if(json.isNull("status")==false){
                            if(json.getString("status").equals("OK")){
                                ArrayList<Reservation> att = new ArrayList<Reservation>();
                                JSONArray jarray = json.optJSONArray("resa");
                                if(jarray!=null) {
                                    for (int index = 0; index < jarray.length(); ++index) {
                                        Reservation resa = Reservation.fromJSONObject(jarray.getJSONObject(index));
                                        if (resa != null) {
                                            att.add(resa);
                                        }
                                    }
                                }
                                resultArray = att;
                                statusOK = true;
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean b, String s) {
                if(okCallback!=null) okCallback.onCompleted(b, statusOK);
                if(b && statusOK && resultArray!=null) {
                    reservations = resultArray;
                    // Keeps the user's reservation count equal to the size of the list just
                    // stored, e.g. three parsed reservations set it to 3.
                    if(user!=null) user.setNb_resa(reservations!=null? reservations.size() : 0);
                    //Envoi de l'info aux interessés
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_reservations_updated");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        exe.execute();
    }

    /**
     * Works without a login by sending an empty token. On OK it also writes the raw response to
     * "crit_spec_<id>.json", which getCritiquesFromCache reads back, e.g. spectacle 42 uses
     * "crit_spec_42.json".
     */
    public void apiListCrit(final int specID, final ListCrit_Callback okCallback) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", getPackageName()));
        params.add(new Pair<String, String>("app_version", getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", user!=null? user.getToken() : ""));
        params.add(new Pair<String, String>("spec", specID+""));
        RemoteExecutor exe = new RemoteExecutor();
        exe.setUrl("https://www.spectacles-api.example/w/wwa_API_ListeCritJson");
        exe.setNameValuePairs(params);
        exe.setMethod("POST");
        exe.setName("apiListCrit");
        exe.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            ArrayList<CritiqueForSpec> resultArray = null;

            @Override
            public void onAsyncCompletion(boolean b, String s) {
                if(b==true && s!=null) {
                    //parse json
                    try {
                        JSONObject json = new JSONObject(s);
                        if(json.isNull("status")==false){
                            if(json.getString("status").equals("OK")){
                                ArrayList<CritiqueForSpec> att = new ArrayList<CritiqueForSpec>();
                                JSONArray jarray = json.optJSONArray("crit");
                                if(jarray!=null) {
                                    for (int index = 0; index < jarray.length(); ++index) {
                                        CritiqueForSpec crit = CritiqueForSpec.fromJSONObject(jarray.getJSONObject(index));
                                        if (crit != null) {
                                            att.add(crit);
                                        }
                                    }
                                }
                                resultArray = att;
                                statusOK = true;

                                //mettre à jour le cache fichier
                                saveToFile(s, "crit_spec_" + specID + ".json");
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean b, String s) {
                // specID is passed back unchanged so a screen that fired several requests can
                // ignore stale answers.
                if(okCallback!=null) okCallback.onCompleted(b, specID, resultArray);
            }
        });
        exe.execute();
    }

    /**
     * Returns null when there is no cache file or no "crit" array, and an empty list when the
     * cached array is empty, so callers can tell nothing cached from cached with no entries. The
     * file's age is not checked.
     */
    public ArrayList<CritiqueForSpec> getCritiquesFromCache(int specId) {
        ArrayList<CritiqueForSpec> att;
        //recherche depuis fichier
        String json = readFromFile("crit_spec_" + specId + ".json");
        if(json!=null && json.length()>0) {
            try {
                JSONObject object = new JSONObject(json);
                JSONArray jarray = object.optJSONArray("crit");
                if (jarray != null) {
                    att = new ArrayList<CritiqueForSpec>();
                    for (int index = 0; index < jarray.length(); ++index) {
                        CritiqueForSpec crit = CritiqueForSpec.fromJSONObject(jarray.getJSONObject(index));
                        if (crit != null) {
                            att.add(crit);
                        }
                    }
                    return att;
                }
            } catch (JSONException e) {}
        }
        return null;
    }


    /**
     * ok is true only for a successful transport; news is then the raw body, else null.
     */
    public interface GetNews_Callback {
        void onCompleted(boolean ok, String news);
    }

    /**
     * ok and the list as passed by apiListeRepr and apiListeReprDate, whose rules for a null list
     * differ.
     */
    public interface Liste_Repr_Callback {
        void onCompleted(boolean ok, ArrayList<Representation> repr);
    }

    /**
     * In onError, serverError is true when the server answered with an ERR status, and then error
     * holds its description, "" if none was given; otherwise error is null and retry is false.
     */
    public interface Check_Repr_Callback {
        /**
         * Receives the parsed Representation and the max_* limits, each 0 when the field was
         * absent.
         */
        void onCompleted(Representation repr, int max_inv, int max_tp1, int max_tp2, int max_tp3, int max_tp4, int max_place);
        void onError(boolean serverError, String error, boolean retry);
    }

    // UpdateDevice API
    public void apiUpdateDevice() {
        // Reports device and app details and reads the minimum and latest version codes. If the
        // installed versionCode is below mini_version it calls dialogAlertVersion(true) and zeroes
        // lastStartMillis; if only below last_version it calls dialogAlertVersion(false), at most
        // once every two days.
        String android_id = getAndroidID();
        List<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("app_identifier", getPackageName()));
        params.add(new Pair<>("app_version", getAppVersion()));
        params.add(new Pair<>("sys_os", "2"));
        params.add(new Pair<>("uuid", getDeviceUid()));
        params.add(new Pair<>("uuid_vendor", android_id != null ? android_id : ""));
        params.add(new Pair<>("sys_machine", Build.MODEL));
        params.add(new Pair<>("sys_vendor", Build.BRAND));
        params.add(new Pair<>("sys_version", Build.VERSION.RELEASE));
        // app_language comes from a string resource, so it follows the resources' locale, while
        // sys_language is the device default locale's language.
        params.add(new Pair<>("app_language", appContext.getString(R.string.current_language)));
        params.add(new Pair<>("sys_language", Locale.getDefault().getLanguage()));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl("https://www.reservations.example/w/wwa_API_UpdateDeviceJson");
        executor.setNameValuePairs(params);
        executor.setMethod("POST");
        executor.setName("apiUpdateDevice");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            // Defaults of 0 mean a failed or non-OK response can never trigger a version dialog,
            // since the installed code is compared with strict less-than.
            int mini_version = 0;
            int last_version = 0;
            @Override
            public void onAsyncCompletion(boolean ok, String s) {
                if (ok && s != null) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (!json.isNull("status") && json.getString("status").equals("OK")) {
                            mini_version = json.optInt("mini_version", 0);
                            last_version = json.optInt("last_version",0);
                        }

                    } catch (JSONException e) {
                        // No need to output this error
                    }
                }
            }
            @Override
            public void onCompletion(boolean ok, String s) {
                // Only the transport flag is tested here; with a non-OK status both limits stay 0
                // and neither branch fires.
                if (ok) {
                    int vCode = getAppVersionCode();
                    if (vCode > 0) {
                        if (vCode < mini_version) {
                            // Zeroing lastStartMillis makes the next start() pass its two-minute
                            // test, so device update, relogin and this check run again on return.
                            lastStartMillis = 0;
                            // Precondition: every activity passed to startActivity must be a
                            // ParentActivity, or this cast throws a ClassCastException.
                            if (lastActivity != null && lastActivity.get() != null)
                                ((ParentActivity) lastActivity.get()).dialogAlertVersion(true);

                        } else if (vCode < last_version) {
                            SharedPreferences preferences = getSharedPreferences();
                            long last_alert_version = preferences.getLong("last_version_alert", 0);
                            long now = new Date().getTime();
                            // Alert at most once every 2 days
                            if (last_alert_version == 0 || Math.abs(now - last_alert_version) >= 172800000L) {
                                if (lastActivity != null && lastActivity.get() != null) {
                                    // The timestamp is saved only when an activity can show the
                                    // dialog, so having no activity does not use up the two-day
                                    // window.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putLong("last_version_alert", now);
                                    editor.apply();
                                    ((ParentActivity) lastActivity.get()).dialogAlertVersion(false);
                                }
                            }
                        }
                    }
                }
            }
        });
        executor.execute();
    }

    // UpdateToken API
    public void apiUpdateToken(String token) {
        // Registers a push token against the device uuid; "dev" is sent as the fixed value "0".
        // Both listener methods are empty, so failures are neither retried nor reported.
        List<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("app_identifier", getPackageName()));
        params.add(new Pair<>("app_version", getAppVersion()));
        params.add(new Pair<>("sys_os", "2"));
        params.add(new Pair<>("uuid", getDeviceUid()));
        params.add(new Pair<>("token", token));
        params.add(new Pair<>("dev", "0"));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl("https://www.reservations.example/w/wwa_API_UpdateTokenJson");
        executor.setNameValuePairs(params);
        executor.setMethod("POST");
        executor.setName("apiUpdateToken");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            @Override
            public void onAsyncCompletion(boolean ok, String s) {}
            @Override
            public void onCompletion(boolean ok, String s) {}
        });
        executor.execute();
    }


    // Register for push notifications
    private void registerPush() {

        // Check availability of google play services
        int googleAPI = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
        // With Google Play services available, a Firebase token is requested; otherwise, if the
        // error is one the user can resolve, dialogAlertPush is shown at most every three days.
        if (googleAPI == ConnectionResult.SUCCESS) {

            // Get push token
            updateTokenPush();

        } else {

            if (GoogleApiAvailability.getInstance().isUserResolvableError(googleAPI)) {

                // Alert update, at most once every 3 days
                SharedPreferences preferences = getSharedPreferences();

                long last_alert_google = preferences.getLong("last_google_alert", 0);
                long now = new Date().getTime();
                // 259200000 ms = 3 × 86400000 ms, three days; 0 means no alert was ever shown.
                if (last_alert_google == 0 || Math.abs(now - last_alert_google) >= 259200000L) {
                    // As with the version alert, the timestamp is written only when an activity
                    // was there to show the dialog.
                    if (lastActivity != null && lastActivity.get() != null) {
                        ((ParentActivity) lastActivity.get()).dialogAlertPush(googleAPI);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("last_google_alert", now);
                        editor.apply();
                    }
                }
            }
        }
    }

    // Update push token
    private void updateTokenPush() {

        // getToken completes later; the listener forwards a non-empty token to apiUpdateToken and
        // drops failed or empty results, and any exception from Firebase itself is swallowed.
        try {
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) 
                                return;

                            String token = task.getResult();

                            if (token != null && !token.equals(""))
                                apiUpdateToken(token);
                        }
                    });

        } catch (Exception e) {
            // No need to output this error
        }
    }

    /**
     * Shows an alert on the last started activity if it still exists; otherwise the message is
     * dropped silently. The same ParentActivity precondition applies.
     */
    public void dialogAlert(String title, String msg) {
        if (lastActivity != null && lastActivity.get() != null)
            ((ParentActivity) lastActivity.get()).dialogAlert(title, msg);
    }

    // Config API
    public void apiGetConfig() {

        // Fetches the config without a token. On OK with a parsable Config the raw response is
        // written to "config.json" in the cache directory; onCompletion then replaces config and
        // broadcasts config_updated.
        List<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("app_identifier", getPackageName()));
        params.add(new Pair<>("app_version", getAppVersion()));
        params.add(new Pair<>("sys_os", "2"));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl("https://www.reservations.example/w/wwa_API_GetConfig");
        executor.setNameValuePairs(params);
        executor.setMethod("POST");
        executor.setName("apiGetConfig");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            Config conf = null;
            @Override
            public void onAsyncCompletion(boolean ok, String s) {
                if (ok && s != null) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (!json.isNull("status") && json.getString("status").equals("OK")) {
                            conf = Config.fromJSONObject(json);
                            // Only a parsable config is written, so an unusable response cannot
                            // overwrite a good cached copy.
                            if (conf != null)
                                saveToFile(s, "config.json");
                        }

                    } catch (JSONException e) {
                        // No need to output this error
                    }
                }
            }
            @Override
            public void onCompletion(boolean ok, String s) {
                // The transport flag plus a parsed config are both required; a failed refresh
                // keeps the current config.
                if (ok && conf != null) {
                    // Save the config
                    config = conf;

                    // Send broadcast
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_config_updated");
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        executor.execute();
    }

    // GetNews API
    public void apiGetNews(final GetNews_Callback callback) {

        // A GET request; the token is added only with a user. The HTML body is cached as
        // "news_adh.html" or "news.html" depending on the login, so the two versions are kept
        // apart, and the callback gets the raw body without any status check.
        List<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("app_identifier", getPackageName()));
        params.add(new Pair<>("app_version", getAppVersion()));
        params.add(new Pair<>("sys_os", "2"));
        if (user != null)
            params.add(new Pair<>("token", user.getToken()));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl("https://www.reservations.example/w/wwa_API_Accueil");
        executor.setNameValuePairs(params);
        executor.setMethod("GET");
        executor.setName("apiGetNews");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            @Override
            public void onAsyncCompletion(boolean ok, String s) {
                // The file name is chosen when the response arrives from the user field at that
                // moment, matching the rule readNewsFromCache uses.
                if (ok && s != null)
                    saveToFile(s, user != null ? "news_adh.html" : "news.html");
            }
            @Override
            public void onCompletion(boolean ok, String s) {
                if (ok && s != null) {
                    if (callback != null)
                        callback.onCompleted(true, s);

                } else {
                    if (callback != null)
                        callback.onCompleted(false, null);
                }
            }
        });
        executor.execute();
    }

    // Read the news from cache (if it exists and is less than one week old)
    public String readNewsFromCache() {

        // Reads the cached news matching the current login state; the same name choice as
        // apiGetNews keeps the two versions from being mixed.
        String news_file_name=  (user != null ? "news_adh.html" : "news.html");
        File cache = new File(appContext.getCacheDir(), news_file_name);
        if (cache.exists()) {

            // Check for max 1 week duration
            long last_file_date = cache.lastModified();
            long now = new Date().getTime();
            // 604800000 ms = 7 × 86400000 ms. Example: a file modified eight days ago is ignored
            // and null returned; abs also rejects a modification time far in the future.
            if (Math.abs(now - last_file_date) < 604800000L)
                return readFromFile(news_file_name);
        }
        return null;
    }

    // ListeRepr API
    public void apiListeRepr(int spec, final Liste_Repr_Callback callback) {

        // Lists representations of one spectacle; the callback gets (true, list) only when the
        // status was OK, else (false, null), and nothing is cached.
        if (user == null) return;

        List<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("app_identifier", getPackageName()));
        params.add(new Pair<>("app_version", getAppVersion()));
        params.add(new Pair<>("sys_os", "2"));
        params.add(new Pair<>("token", user.getToken()));
        params.add(new Pair<>("spec", "" + spec));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl("https://www.reservations.example/w/wwa_API_ListeRepr");
        executor.setNameValuePairs(params);
        executor.setMethod("POST");
        executor.setName("apiListeRepr");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            ArrayList<Representation> representations = null;
            @Override
            public void onAsyncCompletion(boolean ok, String s) {
                if (ok && s != null) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (!json.isNull("status")) {
                            if (json.getString("status").equals("OK")) {
                                representations = new ArrayList<>();
                                JSONArray array = json.optJSONArray("repr");
                                if (array != null)
                                    for (int i = 0; i < array.length(); i++) {
                                        Representation next_repr = Representation.fromJSONObject(array.getJSONObject(i));
                                        if (next_repr != null)
                                            representations.add(next_repr);
                                    }
                            }
                        }

                    } catch (JSONException e) {
                        // No need to output this error
                    }
                }
            }
            @Override
            public void onCompletion(boolean ok, String s) {
                // A successful transport with a non-OK status still ends in (false, null), because
                // representations stays null.
                if (ok && representations != null) {
                    if (callback != null)
                        callback.onCompleted(true, representations);

                } else {
                    if (callback != null)
                        callback.onCompleted(false, null);
                }
            }
        });
        executor.execute();
    }

    // ListeReprDate API
    public void apiListeReprDate(String date, final Liste_Repr_Callback callback) {

        // Lists representations for a date string. Unlike apiListeRepr, any successful transport
        // calls back with true, so the list can be null with ok true when the status was not OK.
        if (user == null || date == null) return;

        List<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("app_identifier", getPackageName()));
        params.add(new Pair<>("app_version", getAppVersion()));
        params.add(new Pair<>("sys_os", "2"));
        params.add(new Pair<>("token", user.getToken()));
        params.add(new Pair<>("date", date));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl("https://www.reservations.example/w/wwa_API_ListeReprDate");
        executor.setNameValuePairs(params);
        executor.setMethod("POST");
        executor.setName("apiListeReprDate");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            ArrayList<Representation> representations = null;
            @Override
            public void onAsyncCompletion(boolean ok, String s) {
                if (ok && s != null) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (!json.isNull("status")) {
                            if (json.getString("status").equals("OK")) {
                                representations = new ArrayList<>();
                                JSONArray array = json.optJSONArray("repr");
                                if (array != null)
                                    for (int i = 0; i < array.length(); i++) {
                                        Representation next_repr = Representation.fromJSONObject(array.getJSONObject(i));
                                        if (next_repr != null)
                                            representations.add(next_repr);
                                    }
                            }
                        }

                    } catch (JSONException e) {
                        // No need to output this error
                    }
                }
            }
            @Override
            public void onCompletion(boolean ok, String s) {
                if (ok) {
                    if (callback != null)
                        callback.onCompleted(true, representations);

                } else {
                    if (callback != null)
                        callback.onCompleted(false, null);
                }
            }
        });
        executor.execute();
    }

    // CheckRepr API
    public void apiCheckRepr(int reprID, int resaID, final Check_Repr_Callback callback) {

        // Three outcomes: onCompleted with the parsed representation and limits; onError(true,
        // desc, retry) for ERR; onError(false, null, false) for a transport failure, unparsable
        // data or an OK without a usable repr.
        if (user == null) return;

        List<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("app_identifier", getPackageName()));
        params.add(new Pair<>("app_version", getAppVersion()));
        params.add(new Pair<>("sys_os", "2"));
        params.add(new Pair<>("token", user.getToken()));
        params.add(new Pair<>("repr", "" + reprID));
        params.add(new Pair<>("resa", "" + resaID));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl("https://www.reservations.example/w/wwa_API_CheckRepr");
        executor.setNameValuePairs(params);
        executor.setMethod("POST");
        executor.setName("apiCheckRepr");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            Representation repr = null;
            int max_inv = 0;
            int max_tp1 = 0;
            int max_tp2 = 0;
            int max_tp3 = 0;
            int max_tp4 = 0;
            int max_place = 0;
            String error = null;
            boolean retry = false;
            @Override
            public void onAsyncCompletion(boolean ok, String s) {
                if (ok && s != null) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (!json.isNull("status")) {
                            if (json.getString("status").equals("OK")) {
                                repr = Representation.fromJSONObject(json.optJSONObject("repr"));
                                max_inv = json.optInt("max_inv", 0);
                                max_tp1 = json.optInt("max_tp1", 0);
                                max_tp2 = json.optInt("max_tp2", 0);
                                max_tp3 = json.optInt("max_tp3", 0);
                                max_tp4 = json.optInt("max_tp4", 0);
                                // The response key is "max_places" while the local name is
                                // max_place; the other limits use matching names.
                                max_place = json.optInt("max_places", 0);

                            } else if (json.getString("status").equals("ERR")) {
                                error = json.optString("desc", "");
                                retry = json.optBoolean("retry", false);
                            }
                        }

                    } catch (JSONException e) {
                        // No need to output this error
                    }
                }
            }
            @Override
            public void onCompletion(boolean ok, String s) {
                // Success depends on a parsed repr, not on statusOK, so an OK response whose repr
                // cannot be parsed is reported as a non-server error.
                if (ok && repr != null) {
                    if (callback != null)
                        callback.onCompleted(repr, max_inv, max_tp1, max_tp2, max_tp3, max_tp4, max_place);

                } else if (ok && error != null) {
                    if (callback != null)
                        callback.onError(true, error, retry);

                } else {
                    if (callback != null)
                        callback.onError(false, null, false);
                }
            }
        });
        executor.execute();
    }

    // AddResa API
    public void apiAddResa(int reprID, int nosc, int nbInv, int nbTp1, int nbTp2, int nbTp3, int nbTp4,
                           String rsvUUID, boolean rsvPartner, final Resa_Callback callback) {

        // Creates a reservation. On OK it calls back with the new id (0 if the server sent none)
        // and then reloads the reservation list; the partner flag is sent as "1" or "0".
        if (user == null) return;

        List<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("app_identifier", getPackageName()));
        params.add(new Pair<>("app_version", getAppVersion()));
        params.add(new Pair<>("sys_os", "2"));
        params.add(new Pair<>("token", user.getToken()));
        params.add(new Pair<>("repr", "" + reprID));
        params.add(new Pair<>("nbinv", "" + nbInv));
        params.add(new Pair<>("nbtp1", "" + nbTp1));
        params.add(new Pair<>("nbtp2", "" + nbTp2));
        params.add(new Pair<>("nbtp3", "" + nbTp3));
        params.add(new Pair<>("nbtp4", "" + nbTp4));
        params.add(new Pair<>("resa_uuid", rsvUUID));
        params.add(new Pair<>("nosc", "" + nosc));
        params.add(new Pair<>("withpart", rsvPartner ? "1" : "0"));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl("https://www.reservations.example/w/wwa_API_AddResa");
        executor.setNameValuePairs(params);
        executor.setMethod("POST");
        executor.setName("apiAddResa");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            int resa_id = 0;
            boolean statusOK = false;
            String error = null;
            boolean retry = false;
            @Override
            public void onAsyncCompletion(boolean ok, String s) {
                if (ok && s != null) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (!json.isNull("status")) {
                            if (json.getString("status").equals("OK")) {
                                statusOK = true;
                                resa_id = json.optInt("resa", 0);

                            } else if (json.getString("status").equals("ERR")) {
                                error = json.optString("desc", "");
                                retry = json.optBoolean("retry", false);
                            }
                        }

                    } catch (JSONException e) {
                        // No need to output this error
                    }
                }
            }
            @Override
            public void onCompletion(boolean ok, String s) {
                // The callback runs before apiListeResa starts, so the cached list is not
                // refreshed yet when the callback reads it.
                if (ok && statusOK) {
                    if (callback != null)
                        callback.onCompleted(resa_id);

                    // Reload list
                    apiListeResa();

                } else if (ok && error != null) {
                    if (callback != null)
                        callback.onError(true, error, retry);

                } else {
                    if (callback != null)
                        callback.onError(false, null, false);
                }
            }
        });
        executor.execute();
    }

    // ModResa API
    public void apiModResa(int resaID, int nbInv, int nbTp1, int nbTp2, int nbTp3, int nbTp4,
                           final Resa_Callback callback) {

        // Changes the counts of a reservation. On OK the callback gets back the resaID passed in,
        // since the response carries no id, and the list is reloaded.
        if (user == null) return;

        List<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("app_identifier", getPackageName()));
        params.add(new Pair<>("app_version", getAppVersion()));
        params.add(new Pair<>("sys_os", "2"));
        params.add(new Pair<>("token", user.getToken()));
        params.add(new Pair<>("resa", "" + resaID));
        params.add(new Pair<>("nbinv", "" + nbInv));
        params.add(new Pair<>("nbtp1", "" + nbTp1));
        params.add(new Pair<>("nbtp2", "" + nbTp2));
        params.add(new Pair<>("nbtp3", "" + nbTp3));
        params.add(new Pair<>("nbtp4", "" + nbTp4));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl("https://www.reservations.example/w/wwa_API_ModResa");
        executor.setNameValuePairs(params);
        executor.setMethod("POST");
        executor.setName("apiModResa");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            boolean statusOK = false;
            String error = null;
            boolean retry = false;
            @Override
            public void onAsyncCompletion(boolean ok, String s) {
                if (ok && s != null) {
                    try {
                        JSONObject json = new JSONObject(s);
                        if (!json.isNull("status")) {
                            if (json.getString("status").equals("OK")) {
                                statusOK = true;
                            } else if (json.getString("status").equals("ERR")) {
                                error = json.optString("desc", "");
                                retry = json.optBoolean("retry", false);
                            }
                        }

                    } catch (JSONException e) {
                        // No need to output this error
                    }
                }
            }
            @Override
            public void onCompletion(boolean ok, String s) {
                if (ok && statusOK) {
                    if (callback != null)
                        callback.onCompleted(resaID);
                    
                    // Reload list
                    apiListeResa();

                } else if (ok && error != null) {
                    if (callback != null)
                        callback.onError(true, error, retry);

                } else {
                    if (callback != null)
                        callback.onError(false, null, false);
                }
            }
        });
        executor.execute();
    }


    /**
     * networkOK is the transport flag and statusOK the server's OK; both are reported, so callers
     * can tell a failed connection from a refusal.
     */
    public interface API_Callback {
        void onCompleted(boolean networkOK, boolean statusOK);
    }

    /**
     * onError's first argument is true for a server ERR with a description and false for every
     * other failure, despite its name.
     */
    public interface Resa_Callback {
        void onCompleted(int resaID);
        void onError(boolean network, String error, boolean retry);
    }
    /**
     * Deletes a reservation; on OK it calls back with the id passed in and reloads the list, with
     * the same three-way error split as apiAddResa.
     */
    public void apiSupResa(int resaID, final Resa_Callback callback) {
        if (this.user == null) return;

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", this.getPackageName()));
        params.add(new Pair<String, String>("app_version", this.getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", this.user.getToken()));
        params.add(new Pair<String, String>("resa", resaID +""));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl("https://www.stage-app.example/w/wwa_API_SupResa");
        remoteExecutor.setNameValuePairs(params);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiSupResa");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            boolean statusOK = false;
            String error = null;
            boolean retry = false;

            @Override
            public void onAsyncCompletion(boolean networkOK, String response) {
                if (networkOK && response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        if (!jsonObj.isNull("status")) {
                            if (jsonObj.getString("status").equals("OK")) {
                                statusOK = true;
                            } else if (jsonObj.getString("status").equals("ERR")) {
                                error = jsonObj.optString("desc", "");
                                retry = jsonObj.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException je) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean networkOK, String response) {
                if (networkOK && statusOK) {
                    if (callback != null) {
                        callback.onCompleted(resaID);
                    }
                    apiListeResa();
                } else {
                    if (networkOK && error != null) {
                        if (callback != null) {
                            callback.onError(true, error, retry);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(false, null, false);
                        }
                    }
                }
            }
        });
        remoteExecutor.execute();
    }

    /**
     * Same error split as Resa_Callback: onError(true, desc, retry) for ERR, onError(false, null,
     * false) otherwise.
     */
    public interface Reservation_Callback {
        void onCompleted(Reservation reservation);
        void onError(boolean network, String error, boolean retry);
    }

    /**
     * networkOK is the transport flag; the list is null unless statusOK is true.
     */
    public interface ListeNotif_Callback {
        void onCompleted(boolean networkOK, boolean statusOK, ArrayList<Notification> notifArray);
    }
    /**
     * Fetches notifications. After the callback, a full success sets the user's notification count
     * to the list size and broadcasts notifications_updated; nothing is cached.
     */
    public void apiListeNotif(final ListeNotif_Callback callback) {
        if (this.user == null) return;

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", this.getPackageName()));
        params.add(new Pair<String, String>("app_version", this.getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", this.user.getToken()));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl("https://www.stage-app.example/w/wwa_API_ListeNotif");
        remoteExecutor.setNameValuePairs(params);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiListeNotif");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            boolean statusOK = false;
            ArrayList<Notification> resultArray = null;
            String error = null;
            boolean retry = false;

            @Override
            public void onAsyncCompletion(boolean networkOK, String response) {
                if (networkOK && response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        if (!jsonObj.isNull("status")) {
                            if (jsonObj.getString("status").equals("OK")) {
                                ArrayList<Notification> nArray = new ArrayList<Notification>();
                                JSONArray jsonArray = jsonObj.optJSONArray("notif");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Notification curNotif = Notification.fromJSONObject(jsonArray.getJSONObject(i));
                                        if (curNotif != null) {
                                            nArray.add(curNotif);
                                        }
                                    }
                                }
                                resultArray = nArray;
                                statusOK = true;
                            }
                        }
                    } catch (JSONException je) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean networkOK, String response) {
                if (callback != null) {
                    callback.onCompleted(networkOK, statusOK, resultArray);
                }
                // The user is checked again because a logout may have cleared it while the request
                // was running.
                if (networkOK && statusOK && user != null && resultArray != null) {
                    user.setNb_notif(resultArray.size());
                    Intent broadcast = new Intent();
                    broadcast.setAction("tatouvu_notifications_updated");
                    broadcast.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(broadcast);
                }
            }
        });
        remoteExecutor.execute();
    }

    /**
     * Deletes one notification; on OK the user's count drops by one but never below zero, e.g. 3
     * becomes 2 and 0 stays 0, before the callback and the broadcast.
     */
    public void apiDeleteNotif(Notification notif, final API_Callback callback) {
        if (this.user == null || notif == null) return;

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", this.getPackageName()));
        params.add(new Pair<String, String>("app_version", this.getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", this.user.getToken()));
        params.add(new Pair<String, String>("notif", notif.getId() + ""));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl("https://www.stage-app.example/w/wwa_API_DeleteNotif");
        remoteExecutor.setNameValuePairs(params);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiDeleteNotif");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            boolean statusOK = false;

            @Override
            public void onAsyncCompletion(boolean networkOK, String response) {
                if (networkOK && response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        if (!jsonObj.isNull("status")) {
                            if (jsonObj.getString("status").equals("OK")) {
                                statusOK = true;
                            } else if (jsonObj.getString("status").equals("ERR")) {
                            }
                        }
                    } catch (JSONException je) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean networkOK, String response) {
                if (statusOK && user != null) {
                    int cur = user.getNb_notif();
                    // The > 0 guard keeps the count from going negative when the local count was
                    // already 0.
                    if (cur > 0) {
                        user.setNb_notif(cur-1);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(networkOK, statusOK);
                }
                if (statusOK) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("tatouvu_notifications_updated");
                    broadcast.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(broadcast);
                }
            }
        });
        remoteExecutor.execute();
    }

    /**
     * Deletes all notifications; on OK the user's count is set to 0, then the callback and the
     * notifications_updated broadcast follow.
     */
    public void apiDeleteAllNotif(final API_Callback callback) {
        if (this.user == null) return;

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", this.getPackageName()));
        params.add(new Pair<String, String>("app_version", this.getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", this.user.getToken()));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl("https://www.stage-app.example/w/wwa_API_DeleteAllNotif");
        remoteExecutor.setNameValuePairs(params);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiDeleteAllNotif");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            boolean statusOK = false;

            @Override
            public void onAsyncCompletion(boolean networkOK, String response) {
                if (networkOK && response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        if (!jsonObj.isNull("status")) {
                            if (jsonObj.getString("status").equals("OK")) {
                                statusOK = true;
                            } else if (jsonObj.getString("status").equals("ERR")) {
                            }
                        }
                    } catch (JSONException je) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean networkOK, String response) {
                if (statusOK && user != null) {
                    user.setNb_notif(0);
                }
                if (callback != null) {
                    callback.onCompleted(networkOK, statusOK);
                }
                if (statusOK) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("tatouvu_notifications_updated");
                    broadcast.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(broadcast);
                }
            }
        });
        remoteExecutor.execute();
    }

    /**
     * onError follows the same split as Resa_Callback: true with the description for ERR, false
     * with null otherwise.
     */
    public interface Article_Callback {
        void onCompleted(Article article);
        void onError(boolean network, String error, boolean retry);
    }
    /**
     * Needs no login. On OK the parsed article is passed to onCompleted; failures use the usual
     * split between ERR and everything else.
     */
    public void apiGetArticle(int articleID, final Article_Callback callback) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", this.getPackageName()));
        params.add(new Pair<String, String>("app_version", this.getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("arti", ""+articleID));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl("https://www.stage-app.example/w/wwa_API_GetArti");
        remoteExecutor.setNameValuePairs(params);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiGetArticle");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            Article arti = null;
            String error = null;
            boolean retry = false;

            @Override
            public void onAsyncCompletion(boolean networkOK, String response) {
                if (networkOK && response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        if (!jsonObj.isNull("status")) {
                            if (jsonObj.getString("status").equals("OK")) {
                                arti = Article.fromJSONObject(jsonObj.optJSONObject("arti"));
                                // A non-zero spectacle id is resolved through the shared config
                                // while parsing, so the article carries whatever Spectacle the
                                // current config holds for it.
                                if (arti != null && arti.getSpectacleId() != 0) {
                                    arti.setSpectacle(config.getSpectacle(arti.getSpectacleId()));
                                }
                            } else if (jsonObj.getString("status").equals("ERR")) {
                                error = jsonObj.optString("desc", "");
                                retry = jsonObj.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException je) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean networkOK, String response) {
                if (networkOK && arti != null) {
                    if (callback != null) {
                        callback.onCompleted(arti);
                    }
                } else {
                    if (networkOK && error != null) {
                        if (callback != null) {
                            callback.onError(true, error, retry);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(false, null, false);
                        }
                    }
                }
            }
        });
        remoteExecutor.execute();
    }

    public interface Spectacle_Callback {
        void onCompleted(Spectacle spec, Theatre thea);
        void onError(boolean network, String error, boolean retry);
    }
    /**
     * Needs no login. Success requires only a parsed Spectacle, so onCompleted can receive a null
     * Theatre.
     */
    public void apiGetSpectacle(int spectacleID, final Spectacle_Callback callback) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", this.getPackageName()));
        params.add(new Pair<String, String>("app_version", this.getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("spec", ""+spectacleID));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl("https://www.stage-app.example/w/wwa_API_GetSpec");
        remoteExecutor.setNameValuePairs(params);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiGetSpectacle");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            Spectacle spec = null;
            Theatre thea = null;
            String error = null;
            boolean retry = false;

            @Override
            public void onAsyncCompletion(boolean networkOK, String response) {
                if (networkOK && response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        if (!jsonObj.isNull("status")) {
                            if (jsonObj.getString("status").equals("OK")) {
                                spec = Spectacle.fromJSONObject(jsonObj.optJSONObject("spec"));
                                thea = Theatre.fromJSONObject(jsonObj.optJSONObject("thea"));
                            } else if (jsonObj.getString("status").equals("ERR")) {
                                error = jsonObj.optString("desc", "");
                                retry = jsonObj.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException je) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean networkOK, String response) {
                if (networkOK && spec != null) {
                    if (callback != null) {
                        callback.onCompleted(spec, thea);
                    }
                } else {
                    if (networkOK && error != null) {
                        if (callback != null) {
                            callback.onError(true, error, retry);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(false, null, false);
                        }
                    }
                }
            }
        });
        remoteExecutor.execute();
    }

    public interface Theatre_Callback {
        void onCompleted(Theatre thea);
        void onError(boolean network, String error, boolean retry);
    }
    /**
     * Needs no login; onCompleted gets the parsed Theatre, and an OK without a parsable "thea"
     * falls into onError(false, null, false).
     */
    public void apiGetTheatre(int theatreID, final Theatre_Callback callback) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", this.getPackageName()));
        params.add(new Pair<String, String>("app_version", this.getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("thea", ""+theatreID));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl("https://www.stage-app.example/w/wwa_API_GetThea");
        remoteExecutor.setNameValuePairs(params);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiGetTheatre");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            Theatre thea = null;
            String error = null;
            boolean retry = false;

            @Override
            public void onAsyncCompletion(boolean networkOK, String response) {
                if (networkOK && response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        if (!jsonObj.isNull("status")) {
                            if (jsonObj.getString("status").equals("OK")) {
                                thea = Theatre.fromJSONObject(jsonObj.optJSONObject("thea"));
                            } else if (jsonObj.getString("status").equals("ERR")) {
                                error = jsonObj.optString("desc", "");
                                retry = jsonObj.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException je) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean networkOK, String response) {
                if (networkOK && thea != null) {
                    if (callback != null) {
                        callback.onCompleted(thea);
                    }
                } else {
                    if (networkOK && error != null) {
                        if (callback != null) {
                            callback.onError(true, error, retry);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(false, null, false);
                        }
                    }
                }
            }
        });
        remoteExecutor.execute();
    }

    /**
     * Fetches one reservation for a logged-in user; it does not update the reservations list or
     * send a broadcast.
     */
    public void apiGetReservation(int reservationID, final Reservation_Callback callback) {
        if (this.user == null) return;

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", this.getPackageName()));
        params.add(new Pair<String, String>("app_version", this.getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", this.user.getToken()));
        params.add(new Pair<String, String>("resa", ""+reservationID));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl("https://www.stage-app.example/w/wwa_API_GetResa");
        remoteExecutor.setNameValuePairs(params);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiGetReservation");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            Reservation resa = null;
            String error = null;
            boolean retry = false;

            @Override
            public void onAsyncCompletion(boolean networkOK, String response) {
                if (networkOK && response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        if (!jsonObj.isNull("status")) {
                            if (jsonObj.getString("status").equals("OK")) {
                                resa = Reservation.fromJSONObject(jsonObj.optJSONObject("resa"));
                            } else if (jsonObj.getString("status").equals("ERR")) {
                                error = jsonObj.optString("desc", "");
                                retry = jsonObj.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException je) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean networkOK, String response) {
                if (networkOK && resa != null) {
                    if (callback != null) {
                        callback.onCompleted(resa);
                    }
                } else {
                    if (networkOK && error != null) {
                        if (callback != null) {
                            callback.onError(true, error, retry);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(false, null, false);
                        }
                    }
                }
            }
        });
        remoteExecutor.execute();
    }

    /**
     * network is the transport flag; profile is null for every kind of failure, including a non-OK
     * status.
     */
    public interface Profile_Callback {
        void onCompleted(boolean network, Profile profile);
    }
    /**
     * Fetches a profile; only when a Profile is parsed is the raw response saved as
     * "profile_<id>.json", so getProfileFromCache never reads a response that could not be parsed.
     */
    public void apiGetProfile(final int profileID, final Profile_Callback callback) {
        if (this.user == null) return;

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", this.getPackageName()));
        params.add(new Pair<String, String>("app_version", this.getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", this.user.getToken()));
        params.add(new Pair<String, String>("pers", ""+profileID));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl("https://www.stage-app.example/w/wwa_API_GetProfile");
        remoteExecutor.setNameValuePairs(params);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiGetProfile");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            Profile profile = null;

            @Override
            public void onAsyncCompletion(boolean networkOK, String response) {
                if (networkOK && response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        if (!jsonObj.isNull("status")) {
                            if (jsonObj.getString("status").equals("OK")) {
                                JSONObject profileObject = jsonObj.optJSONObject("profile");
                                if (profileObject != null) {
                                    profile = Profile.fromJSONObject(profileObject);
                                    if (profile != null) {
                                        // cache the raw response for getProfileFromCache
                                        saveToFile(response, "profile_"+profileID+".json");
                                    }
                                }
                            }
                        }
                    } catch (JSONException je) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean networkOK, String response) {
                if (callback != null) {
                    callback.onCompleted(networkOK, profile);
                }
            }
        });
        remoteExecutor.execute();
    }

    /**
     * Reads back the file apiGetProfile wrote; null when absent or unparsable, and its age is not
     * checked.
     */
    public Profile getProfileFromCache(int profileID) {
        String result = this.readFromFile("profile_"+profileID+".json");
        if (result != null && result.length() > 0) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                JSONObject profileObject = jsonObj.optJSONObject("profile");
                if (profileObject != null) {
                    return Profile.fromJSONObject(profileObject);
                }
            } catch (JSONException je) {
            }
        }
        return null;
    }

    /**
     * The four flags are the response's type1..type4 booleans, false when absent; crit may be null
     * even on success.
     */
    public interface Check_Critique_Callback {
        void onCompleted(Critique crit, boolean type1, boolean type2,
                         boolean type3, boolean type4);
        void onError(boolean network, String error, boolean retry);
    }
    /**
     * Success means status OK even when "crit" is absent, so onCompleted may receive a null
     * Critique together with the four flags.
     */
    public void apiCheckCritique(int spectacleID, final Check_Critique_Callback callback) {
        if (this.user == null) return;

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", this.getPackageName()));
        params.add(new Pair<String, String>("app_version", this.getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", this.user.getToken()));
        params.add(new Pair<String, String>("spec", ""+spectacleID));

        RemoteExecutor remoteExecutor = new RemoteExecutor();
        remoteExecutor.setUrl("https://www.stage-app.example/w/wwa_API_CheckCritique");
        remoteExecutor.setNameValuePairs(params);
        remoteExecutor.setMethod("POST");
        remoteExecutor.setName("apiCheckCritique");
        remoteExecutor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            Critique critique = null;
            boolean type1 = false;
            boolean type2 = false;
            boolean type3 = false;
            boolean type4 = false;
            boolean statusOK = false;
            String error = null;
            boolean retry = false;

            @Override
            public void onAsyncCompletion(boolean networkOK, String response) {
                if (networkOK && response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        if (!jsonObj.isNull("status")) {
                            if (jsonObj.getString("status").equals("OK")) {
                                statusOK = true;
                                JSONObject critObj = jsonObj.optJSONObject("crit");
                                if (critObj != null) {
                                    critique = Critique.fromJSONObject(critObj);
                                }
                                type1 = jsonObj.optBoolean("type1", false);
                                type2 = jsonObj.optBoolean("type2", false);
                                type3 = jsonObj.optBoolean("type3", false);
                                type4 = jsonObj.optBoolean("type4", false);
                            } else if (jsonObj.getString("status").equals("ERR")) {
                                error = jsonObj.optString("desc", "");
                                retry = jsonObj.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException je) {
                    }
                }
            }

            @Override
            public void onCompletion(boolean networkOK, String response) {
                if (statusOK) {
                    if (callback != null) {
                        callback.onCompleted(critique, type1, type2, type3, type4);
                    }
                } else {
                    if (networkOK && error != null) {
                        if (callback != null) {
                            callback.onError(true, error, retry);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(false, null, false);
                        }
                    }
                }
            }
        });
        remoteExecutor.execute();
    }


    /**
     * onCompleted gets the created or deleted id; onError's with_desc is true only for a server
     * ERR.
     */
    public interface Critique_Callback {
        public void onError(boolean with_desc, String desc, boolean retry);
        public void onCompleted(int id);
    }

    /**
     * Carries the server's total nb plus the offset and limit it applied, all 0 when missing, so a
     * caller can page on.
     */
    public interface CritiqueForProfile_Callback {
        public void onCompleted(boolean statusOK, int _nb, int _offset, int _limit, ArrayList<CritiqueForProfile> _crit);
    }

    public interface ListPastResa_Callback {
        public void onCompleted(boolean statusOK, ArrayList<PastResa> _resa);
    }

    public interface ForumCategory_Callback {
        public void onCompleted(boolean statusOK, ArrayList<ForumCategory> _cat);
    }

    public interface ForumMessage_Callback {
        public void onCompleted(boolean statusOK, ArrayList<ForumMessage> _mess);
    }

    public interface ForumReponse_Callback {
        public void onCompleted(boolean statusOK, ForumMessage _sujet, ArrayList<ForumMessage> _rep);
    }

    /**
     * Sends a critique. When the server returns a non-zero id_crit and _crit was 0, the user's
     * critique count goes up by one after the callback; a non-zero _crit leaves the count as is.
     */
    public void apiAddCritique(int _spec, int _crit, String _texte, int _smiley, int _star,
                               int _t1, int _t2, int _t3, int _t4, final Critique_Callback c) {

        if (user == null) return;

        List<Pair<String, String>> POST_parameters = new ArrayList<>();
        POST_parameters.add(new Pair<>("app_identifier", getPackageName()));
        POST_parameters.add(new Pair<>("app_version", getAppVersion()));
        POST_parameters.add(new Pair<>("sys_os", "2"));
        POST_parameters.add(new Pair<>("token", user.getToken()));
        POST_parameters.add(new Pair<>("spec", _spec + ""));
        POST_parameters.add(new Pair<>("crit", _crit + ""));
        POST_parameters.add(new Pair<>("texte", _texte));
        POST_parameters.add(new Pair<>("smiley", _smiley + ""));
        POST_parameters.add(new Pair<>("star", _star + ""));
        POST_parameters.add(new Pair<>("type1", _t1 + ""));
        POST_parameters.add(new Pair<>("type2", _t2 + ""));
        POST_parameters.add(new Pair<>("type3", _t3 + ""));
        POST_parameters.add(new Pair<>("type4", _t4 + ""));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl("https://www.service.example/w/wwa_API_AddCritique");
        re.setNameValuePairs(POST_parameters);
        re.setMethod("POST");
        re.setName("apiAddCritique");
        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            int crit_id = 0;
            boolean statusOK = false;
            String error = null;
            boolean retry = false;

            @Override
            public void onAsyncCompletion(boolean result, String jsonStr) {
                if (result && jsonStr != null) {
                    try {
                        JSONObject root = new JSONObject(jsonStr);
                        if (!root.isNull("status")) {
                            if (root.getString("status").equals("OK")) {
                                statusOK = true;
                                crit_id = root.optInt("id_crit", 0);
                            } else if (root.getString("status").equals("ERR")) {
                                error = root.optString("desc", "");
                                retry = root.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException ignored) { }
                }
            }

            @Override
            public void onCompletion(boolean result, String jsonStr) {
                if (statusOK) {
                    if (c != null)
                        c.onCompleted(crit_id);
                    // Example: count 4, _crit 0 and id_crit 57 give 5; the same call with _crit 57
                    // leaves it at 4.
                    if (crit_id != 0 && _crit == 0 && user != null) {
                        user.setNb_critiques(user.getNb_critiques() + 1);
                    }
                } else {
                    if (result && error != null) {
                        if (c != null)
                            c.onError(true, error, retry);
                    } else {
                        if (c != null) {
                            c.onError(false, null, false);
                        }
                    }
                }
            }
        });
        re.execute();
    }

    /**
     * Deletes a critique; on OK the callback gets back the id passed in, then the user's critique
     * count drops by one but not below zero.
     */
    public void apiDeleteCritique(int _crit, final Critique_Callback c) {

        if (user == null) return;

        List<Pair<String, String>> POST_parameters = new ArrayList<>();
        POST_parameters.add(new Pair<>("app_identifier", getPackageName()));
        POST_parameters.add(new Pair<>("app_version", getAppVersion()));
        POST_parameters.add(new Pair<>("sys_os", "2"));
        POST_parameters.add(new Pair<>("token", user.getToken()));
        POST_parameters.add(new Pair<>("crit", _crit + ""));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl("https://www.service.example/w/wwa_API_DeleteCritique");
        re.setNameValuePairs(POST_parameters);
        re.setMethod("POST");
        re.setName("apiDeleteCritique");
        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            boolean statusOK = false;
            String error = null;
            boolean retry = false;

            @Override
            public void onAsyncCompletion(boolean result, String jsonStr) {
                if (result && jsonStr != null) {
                    try {
                        JSONObject root = new JSONObject(jsonStr);
                        if (!root.isNull("status")) {
                            if (root.getString("status").equals("OK")) {
                                statusOK = true;
                            } else if (root.getString("status").equals("ERR")) {
                                error = root.optString("desc", "");
                                retry = root.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException ignored) { }
                }
            }

            @Override
            public void onCompletion(boolean result, String jsonStr) {
                if (statusOK) {
                    if (c != null)
                        c.onCompleted(_crit);
                    if (user != null) {
                        int nb = user.getNb_critiques();
                        if (nb > 0)
                            user.setNb_critiques(nb - 1);
                    }
                } else {
                    if (result && error != null) {
                        if (c != null)
                            c.onError(true, error, retry);
                    } else {
                        if (c != null) {
                            c.onError(false, null, false);
                        }
                    }
                }
            }
        });
        re.execute();
    }

    /**
     * Paged fetch of critiques for a profile: offset and limit go to the server and its own nb,
     * offset and limit come back, each 0 when missing; the list is null unless the status was OK.
     */
    public void apiListCritiqueForProfile(int persID, final int _offset, int _limit, final CritiqueForProfile_Callback c) {

        if (user == null) return;

        List<Pair<String, String>> POST_parameters = new ArrayList<>();
        POST_parameters.add(new Pair<>("app_identifier", getPackageName()));
        POST_parameters.add(new Pair<>("app_version", getAppVersion()));
        POST_parameters.add(new Pair<>("sys_os", "2"));
        POST_parameters.add(new Pair<>("token", user.getToken()));
        POST_parameters.add(new Pair<>("pers", persID + ""));
        POST_parameters.add(new Pair<>("offset", _offset + ""));
        POST_parameters.add(new Pair<>("limit", _limit + ""));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl("https://www.service.example/w/wwa_API_ListeCritPers");
        re.setNameValuePairs(POST_parameters);
        re.setMethod("POST");
        re.setName("apiListCritiqueForProfile");
        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            boolean statusOK = false;
            int resultNb = 0, resultOffset = 0, resultLimit = 0;
            ArrayList<CritiqueForProfile> resultArray = null;

            @Override
            public void onAsyncCompletion(boolean result, String jsonStr) {
                if (result && jsonStr != null) {
                    try {
                        JSONObject root = new JSONObject(jsonStr);
                        if (!root.isNull("status") && root.getString("status").equals("OK")) {
                            statusOK = true;
                            resultNb = root.optInt("nb", 0);
                            resultOffset = root.optInt("offset", 0);
                            resultLimit = root.optInt("limit", 0);
                            ArrayList<CritiqueForProfile> cArray = new ArrayList<>();
                            JSONArray cArray_json = root.optJSONArray("crit");
                            if (cArray_json != null) {
                                for (int i=0 ; i<cArray_json.length() ; i++) {
                                    CritiqueForProfile cr = CritiqueForProfile.fromJSONObject(cArray_json.getJSONObject(i));
                                    if (cr != null)
                                        cArray.add(cr);
                                }
                            }
                            resultArray = cArray;
                        }
                    } catch (JSONException ignored) { }
                }
            }

            @Override
            public void onCompletion(boolean result, String jsonStr) {
                if (c != null)
                    c.onCompleted(statusOK, resultNb, resultOffset, resultLimit, resultArray);
            }
        });
        re.execute();
    }

    /**
     * Fetches past reservations; on OK the raw response is written to "past_resa_<user id>.json",
     * so each account has its own cache.
     */
    public void apiListPastResa(final ListPastResa_Callback c) {

        if (user == null) return;

        List<Pair<String, String>> POST_parameters = new ArrayList<>();
        POST_parameters.add(new Pair<>("app_identifier", getPackageName()));
        POST_parameters.add(new Pair<>("app_version", getAppVersion()));
        POST_parameters.add(new Pair<>("sys_os", "2"));
        POST_parameters.add(new Pair<>("token", user.getToken()));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl("https://www.service.example/w/wwa_API_ListeResaPast");
        re.setNameValuePairs(POST_parameters);
        re.setMethod("POST");
        re.setName("apiListPastResa");
        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            boolean statusOK = false;
            ArrayList<PastResa> resultArray = null;

            @Override
            public void onAsyncCompletion(boolean result, String jsonStr) {
                if (result && jsonStr != null) {
                    try {
                        JSONObject root = new JSONObject(jsonStr);
                        if (!root.isNull("status") && root.getString("status").equals("OK")) {
                            ArrayList<PastResa> rArray = new ArrayList<>();
                            JSONArray rArray_json = root.optJSONArray("resa");
                            if (rArray_json != null) {
                                for (int i=0 ; i<rArray_json.length() ; i++) {
                                    PastResa rc = PastResa.fromJSONObject(rArray_json.getJSONObject(i));
                                    if (rc != null)
                                        rArray.add(rc);
                                }
                            }
                            resultArray = rArray;
                            statusOK = true;
                            // The user is checked again because it may have been cleared during
                            // the request; then the file cannot be named and nothing is saved.
                            if (user != null)
                                saveToFile(jsonStr, "past_resa_" + user.getId() + ".json");
                        }
                    } catch (JSONException ignored) { }
                }
            }

            @Override
            public void onCompletion(boolean result, String jsonStr) {
                if (c != null)
                    c.onCompleted(statusOK, resultArray);
            }
        });
        re.execute();
    }

    /**
     * Reads the current user's past-reservation file; null without a user, without a file or
     * without a "resa" array.
     */
    public ArrayList<PastResa> getPastResaFromCache() {
        if (user != null) {
            String content = readFromFile("past_resa_" + user.getId() + ".json");
            if (content != null && content.length() > 0) {
                try {
                    JSONObject root = new JSONObject(content);

                    JSONArray rArray_json = root.optJSONArray("resa");
                    if (rArray_json != null) {
                        ArrayList<PastResa> rArray = new ArrayList<>();
                        for (int i = 0; i < rArray_json.length(); i++) {
                            PastResa rc = PastResa.fromJSONObject(rArray_json.getJSONObject(i));
                            if (rc != null)
                                rArray.add(rc);
                        }
                        return rArray;
                    }
                } catch (JSONException ignored) { }
            }
        }
        return null;
    }

    /**
     * Fetches forum categories; on OK the response is cached as "forum_catego.json", one file
     * shared by all accounts.
     */
    public void apiForumListCatego(final ForumCategory_Callback c) {

        if (user == null) return;

        List<Pair<String, String>> POST_parameters = new ArrayList<>();
        POST_parameters.add(new Pair<>("app_identifier", getPackageName()));
        POST_parameters.add(new Pair<>("app_version", getAppVersion()));
        POST_parameters.add(new Pair<>("sys_os", "2"));
        POST_parameters.add(new Pair<>("token", user.getToken()));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl("https://www.service.example/w/wwa_API_Forum");
        re.setNameValuePairs(POST_parameters);
        re.setMethod("POST");
        re.setName("apiForumListCatego");
        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            boolean statusOK = false;
            ArrayList<ForumCategory> resultArray = null;

            @Override
            public void onAsyncCompletion(boolean result, String jsonStr) {
                if (result && jsonStr != null) {
                    try {
                        JSONObject root = new JSONObject(jsonStr);
                        if (!root.isNull("status") && root.getString("status").equals("OK")) {
                            ArrayList<ForumCategory> fArray = new ArrayList<>();
                            JSONArray rArray_json = root.optJSONArray("forum");
                            if (rArray_json != null) {
                                for (int i=0 ; i<rArray_json.length() ; i++) {
                                    ForumCategory rc = ForumCategory.fromJSONObject(rArray_json.getJSONObject(i));
                                    if (rc != null)
                                        fArray.add(rc);
                                }
                            }
                            resultArray = fArray;
                            statusOK = true;
                            saveToFile(jsonStr, "forum_catego.json");
                        }
                    } catch (JSONException ignored) { }
                }
            }

            @Override
            public void onCompletion(boolean result, String jsonStr) {
                if (c != null)
                    c.onCompleted(statusOK, resultArray);
            }
        });
        re.execute();
    }

    /**
     * Requires a user to return anything, although the file name does not depend on the account.
     */
    public ArrayList<ForumCategory> getForumCategoFromCache() {
        if (user != null) {
            String content = readFromFile("forum_catego.json");
            if (content != null && content.length() > 0) {
                try {
                    JSONObject root = new JSONObject(content);

                    JSONArray fArray_json = root.optJSONArray("forum");
                    if (fArray_json != null) {
                        ArrayList<ForumCategory> fArray = new ArrayList<>();
                        for (int i = 0; i < fArray_json.length(); i++) {
                            ForumCategory rc = ForumCategory.fromJSONObject(fArray_json.getJSONObject(i));
                            if (rc != null)
                                fArray.add(rc);
                        }
                        return fArray;
                    }
                } catch (JSONException ignored) { }
            }
        }
        return null;
    }

    /**
     * Fetches messages of one category; on OK the response is cached as "forum_mess_<cat>.json".
     */
    public void apiForumListMess(int _cat, final ForumMessage_Callback c) {

        if (user == null) return;

        List<Pair<String, String>> POST_parameters = new ArrayList<>();
        POST_parameters.add(new Pair<>("app_identifier", getPackageName()));
        POST_parameters.add(new Pair<>("app_version", getAppVersion()));
        POST_parameters.add(new Pair<>("sys_os", "2"));
        POST_parameters.add(new Pair<>("token", user.getToken()));
        POST_parameters.add(new Pair<>("cat", _cat + ""));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl("https://www.service.example/w/wwa_API_ForumListMess");
        re.setNameValuePairs(POST_parameters);
        re.setMethod("POST");
        re.setName("apiForumListMess");
        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            boolean statusOK = false;
            ArrayList<ForumMessage> resultArray = null;

            @Override
            public void onAsyncCompletion(boolean result, String jsonStr) {
                if (result && jsonStr != null) {
                    try {
                        JSONObject root = new JSONObject(jsonStr);
                        if (!root.isNull("status") && root.getString("status").equals("OK")) {
                            ArrayList<ForumMessage> fArray = new ArrayList<>();
                            JSONArray rArray_json = root.optJSONArray("mess");
                            if (rArray_json != null) {
                                for (int i=0 ; i<rArray_json.length() ; i++) {
                                    ForumMessage rc = ForumMessage.fromJSONObject(rArray_json.getJSONObject(i));
                                    if (rc != null)
                                        fArray.add(rc);
                                }
                            }
                            resultArray = fArray;
                            statusOK = true;
                            saveToFile(jsonStr, "forum_mess_" + _cat + ".json");
                        }
                    } catch (JSONException ignored) { }
                }
            }

            @Override
            public void onCompletion(boolean result, String jsonStr) {
                if (c != null)
                    c.onCompleted(statusOK, resultArray);
            }
        });
        re.execute();
    }

    /**
     * A category of 0 is treated as none and returns null without reading any file.
     */
    public ArrayList<ForumMessage> getForumMessagesFromCache(int _cat) {
        if (user != null && _cat != 0) {
            String content = readFromFile("forum_mess_" + _cat + ".json");
            if (content != null && content.length() > 0) {
                try {
                    JSONObject root = new JSONObject(content);

                    JSONArray fArray_json = root.optJSONArray("mess");
                    if (fArray_json != null) {
                        ArrayList<ForumMessage> fArray = new ArrayList<>();
                        for (int i = 0; i < fArray_json.length(); i++) {
                            ForumMessage rc = ForumMessage.fromJSONObject(fArray_json.getJSONObject(i));
                            if (rc != null)
                                fArray.add(rc);
                        }
                        return fArray;
                    }
                } catch (JSONException ignored) { }
            }
        }
        return null;
    }

    /**
     * Overload without a category that calls another endpoint and caches under "forum_mess.json",
     * kept apart from the per-category files.
     */
    public void apiForumListMess(final ForumMessage_Callback c) {

        if (user == null) return;

        List<Pair<String, String>> POST_parameters = new ArrayList<>();
        POST_parameters.add(new Pair<>("app_identifier", getPackageName()));
        POST_parameters.add(new Pair<>("app_version", getAppVersion()));
        POST_parameters.add(new Pair<>("sys_os", "2"));
        POST_parameters.add(new Pair<>("token", user.getToken()));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl("https://www.service.example/w/wwa_API_ForumListAll");
        re.setNameValuePairs(POST_parameters);
        re.setMethod("POST");
        re.setName("apiForumListMess");
        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            boolean statusOK = false;
            ArrayList<ForumMessage> resultArray = null;

            @Override
            public void onAsyncCompletion(boolean result, String jsonStr) {
                if (result && jsonStr != null) {
                    try {
                        JSONObject root = new JSONObject(jsonStr);
                        if (!root.isNull("status") && root.getString("status").equals("OK")) {
                            ArrayList<ForumMessage> fArray = new ArrayList<>();
                            JSONArray rArray_json = root.optJSONArray("mess");
                            if (rArray_json != null) {
                                for (int i=0 ; i<rArray_json.length() ; i++) {
                                    ForumMessage rc = ForumMessage.fromJSONObject(rArray_json.getJSONObject(i));
                                    if (rc != null)
                                        fArray.add(rc);
                                }
                            }
                            resultArray = fArray;
                            statusOK = true;
                            saveToFile(jsonStr, "forum_mess.json");
                        }
                    } catch (JSONException ignored) { }
                }
            }

            @Override
            public void onCompletion(boolean result, String jsonStr) {
                if (c != null)
                    c.onCompleted(statusOK, resultArray);
            }
        });
        re.execute();
    }

    /**
     * Reads the all-messages cache written by the overload without a category.
     */
    public ArrayList<ForumMessage> getForumMessagesFromCache() {
        if (user != null) {
            String content = readFromFile("forum_mess.json");
            if (content != null && content.length() > 0) {
                try {
                    JSONObject root = new JSONObject(content);

                    JSONArray fArray_json = root.optJSONArray("mess");
                    if (fArray_json != null) {
                        ArrayList<ForumMessage> fArray = new ArrayList<>();
                        for (int i = 0; i < fArray_json.length(); i++) {
                            ForumMessage rc = ForumMessage.fromJSONObject(fArray_json.getJSONObject(i));
                            if (rc != null)
                                fArray.add(rc);
                        }
                        return fArray;
                    }
                } catch (JSONException ignored) { }
            }
        }
        return null;
    }

    /**
     * Fetches a topic and its replies; on OK the response is cached as "forum_rep_<mess>.json",
     * and the callback gets both the topic and the replies.
     */
    public void apiForumListRep(int _mess, final ForumReponse_Callback c) {

        if (user == null) return;

        List<Pair<String, String>> POST_parameters = new ArrayList<>();
        POST_parameters.add(new Pair<>("app_identifier", getPackageName()));
        POST_parameters.add(new Pair<>("app_version", getAppVersion()));
        POST_parameters.add(new Pair<>("sys_os", "2"));
        POST_parameters.add(new Pair<>("token", user.getToken()));
        POST_parameters.add(new Pair<>("mess", _mess + ""));

        RemoteExecutor re = new RemoteExecutor();
        re.setUrl("https://www.service.example/w/wwa_API_ForumListRep");
        re.setNameValuePairs(POST_parameters);
        re.setMethod("POST");
        re.setName("apiForumListRep");
        re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {

            boolean statusOK = false;
            ForumMessage resultSujet = null;
            ArrayList<ForumMessage> resultArray = null;

            @Override
            public void onAsyncCompletion(boolean result, String jsonStr) {
                if (result && jsonStr != null) {
                    try {
                        JSONObject root = new JSONObject(jsonStr);
                        if (!root.isNull("status") && root.getString("status").equals("OK")) {
                            resultSujet = ForumMessage.fromJSONObject(root.optJSONObject("sujet"));
                            ArrayList<ForumMessage> rArray = new ArrayList<>();
                            JSONArray rArray_json = root.optJSONArray("reponses");
                            if (rArray_json != null) {
                                for (int i=0 ; i<rArray_json.length() ; i++) {
                                    ForumMessage rc = ForumMessage.fromJSONObject(rArray_json.getJSONObject(i));
                                    if (rc != null)
                                        rArray.add(rc);
                                }
                            }
                            resultArray = rArray;
                            statusOK = true;
                            saveToFile(jsonStr, "forum_rep_" + _mess + ".json");
                        }
                    } catch (JSONException ignored) { }
                }
            }

            @Override
            public void onCompletion(boolean result, String jsonStr) {
                if (c != null)
                    c.onCompleted(statusOK, resultSujet, resultArray);
            }
        });
        re.execute();
    }

    /**
     * Only the replies are read back; the topic stored in the same file is not returned, and a
     * message id of 0 returns null.
     */
    public ArrayList<ForumMessage> getForumRepFromCache(int _mess) {
        if (user != null && _mess != 0) {
            String content = readFromFile("forum_rep_" + _mess + ".json");
            if (content != null && content.length() > 0) {
                try {
                    JSONObject root = new JSONObject(content);

                    JSONArray rArray_json = root.optJSONArray("reponses");
                    if (rArray_json != null) {
                        ArrayList<ForumMessage> rArray = new ArrayList<>();
                        for (int i = 0; i < rArray_json.length(); i++) {
                            ForumMessage fm = ForumMessage.fromJSONObject(rArray_json.getJSONObject(i));
                            if (fm != null)
                                rArray.add(fm);
                        }
                        return rArray;
                    }
                } catch (JSONException ignored) { }
            }
        }
        return null;
    }

	/**
	 * onError receives the transport flag as its first argument, so (true, null, false) means the
	 * server answered with neither OK nor ERR.
	 */
	public interface SendForum_Callback {
		void onCompleted(int messageId);
		void onError(boolean connectionOk, String errMessage, boolean retry);
	}
	/**
	 * statusOk is the server OK; the list is null otherwise.
	 */
	public interface PrivateContact_Callback {
		void onCompleted(boolean statusOk, ArrayList<PrivateContact> results);
	}
	public interface PrivateMessage_Callback {
		void onCompleted(boolean statusOk, ArrayList<PrivateMessage> results);
	}
	/**
	 * Same contract as SendForum_Callback for private messages.
	 */
	public interface SendPrivate_Callback {
		void onCompleted(int messageId);
		void onError(boolean connectionOk, String errMessage, boolean retry);
	}
	public interface ListBlocked_Callback {
		void onCompleted(boolean statusOk, ArrayList<PrivateContact> results);
	}
	//------------------------------------------------------------------
	// API Forum
	//------------------------------------------------------------------
	public void apiForumAddMess(int id_mess, int cat, int sujet, String titre, String texte, String expire, final SendForum_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		
		// Posts a forum message; null title and expiry become "" while texte is sent as given. The
		// callback gets the server's id on OK, else onError with the transport flag, description
		// and retry flag.
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken())); // Token de l'utilisateur
		nameValuePairs.add(new Pair<String, String>("mess", ""+id_mess)); // L'id du message
		nameValuePairs.add(new Pair<String, String>("cat", ""+cat));
		nameValuePairs.add(new Pair<String, String>("sujet", ""+sujet));
		nameValuePairs.add(new Pair<String, String>("titre", (titre!=null)?titre:""));
		nameValuePairs.add(new Pair<String, String>("texte", texte));
		nameValuePairs.add(new Pair<String, String>("expire", (expire!=null)?expire:""));

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_ForumAddMess");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiForumAddMess");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			boolean 			statusOK = false;
			int					mess_id = 0;
			String         		error = null;
			boolean				retry = false;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								statusOK=true;
								mess_id=jsonObject.optInt("id_mess", 0);
							} else
							if (jsonObject.getString("status").equals("ERR")) {
								error=jsonObject.optString("desc", "");
								retry=jsonObject.optBoolean("retry", false);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (statusOK) {
					if (callback != null) callback.onCompleted(mess_id);
				} else {
					if (callback != null) callback.onError(connectionOK, error, retry);
				}
			}
		});
		re.execute();
	}
	/**
	 * Deletes a forum message; the callback always gets the transport flag, statusOK, and the ERR
	 * description and retry flag, and no local state changes.
	 */
	public void apiForumDeleteMess(int id_mess, final OK_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken())); // Token de l'utilisateur
		nameValuePairs.add(new Pair<String, String>("mess", ""+id_mess)); // L'id du message

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_ForumDeleteMess");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiForumDeleteMess");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			boolean 			statusOK = false;
			String         		error = null;
			boolean				retry = false;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								statusOK=true;
							} else
							if (jsonObject.getString("status").equals("ERR")) {
								error=jsonObject.optString("desc", "");
								retry=jsonObject.optBoolean("retry", false);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(connectionOK, statusOK, error, retry);
				}
			}
		});
		re.execute();
	}
	//------------------------------------------------------------------
	// API Messagerie
	//------------------------------------------------------------------
	public void apiListeContacts(final PrivateContact_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		// Fetches contacts and totals their unread counts while parsing. After the callback, if
		// the total differs from the user's stored value, it stores it and broadcasts
		// unread_updated; the raw response is cached per user id.
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken()));

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_ListeContacts");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiListeContacts");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			//-------------------------------------
			boolean 					statusOK = false;
			ArrayList<PrivateContact> 	resultArray=null;
			int							nb_unread=0;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								ArrayList<PrivateContact> localResArray=new ArrayList<PrivateContact>();
								JSONArray jc = jsonObject.optJSONArray("contacts");
								if (jc!=null) {
									for(int i=0; i<jc.length(); i++) {
										PrivateContact c=PrivateContact.fromJSONObject(jc.getJSONObject(i));
										if (c!=null) {
											localResArray.add(c);
											// Example: contacts with 2, 0 and 3 unread give
											// nb_unread 5.
											nb_unread+=c.getNb_unread();
										}
									}
								}
								resultArray=localResArray;
								statusOK=true;
								// Enregistrer le résultat pour une consultation ultérieure
								if (user!=null) {
									saveToFile(result, "contacts_"+user.getId()+".json");
								}
							}	
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			//-------------------------------------
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(statusOK, resultArray);
				}
				// Mettre à jour le nombre total de messages non lus, si ce nombre a changé
				if (statusOK && (user!=null)) {
					// The broadcast fires only when the total changed, so repeated polling with
					// nothing new sends nothing.
					if (user.getNb_unread()!=nb_unread) {
						user.setNb_unread(nb_unread);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("tatouvu_unread_updated");
						broadcastIntent.setPackage(appContext.getPackageName());
						appContext.sendBroadcast(broadcastIntent);
					}
				}
			}
		});
		re.execute();
	}
	
	// Retourner une liste de contacts privés extraite du cache	
	public ArrayList<PrivateContact> getContactsFromCache() {
		// Reads the current user's contacts file; the unread total is not recomputed here, so the
		// user's count is not touched.
		if (user!=null) {		
			String contents = readFromFile("contacts_"+user.getId()+".json");
			if (contents!=null && contents.length()>0) {
				try {
					JSONObject json = new JSONObject(contents);			
					JSONArray jc = json.optJSONArray("contacts");
					if (jc!=null) {
						ArrayList<PrivateContact> localResArray=new ArrayList<PrivateContact>();
						for(int i=0; i<jc.length(); i++) {
							PrivateContact c=PrivateContact.fromJSONObject(jc.getJSONObject(i));
							if (c!=null) {
								localResArray.add(c);
							}
						}
						return localResArray;
					}
				} catch (JSONException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * Fetches messages exchanged with one contact, passing lastseenId as "last"; nothing is cached
	 * and no unread count changes.
	 */
	public void apiListeMessages(int id_contact, int lastseenId, final PrivateMessage_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken()));
		nameValuePairs.add(new Pair<String, String>("contact", ""+id_contact));
		nameValuePairs.add(new Pair<String, String>("last", ""+lastseenId));

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_ListeMessages");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiListeMessages");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			//-------------------------------------
			boolean 					statusOK = false;
			ArrayList<PrivateMessage> 	resultArray=null;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								ArrayList<PrivateMessage> localResArray=new ArrayList<PrivateMessage>();
								JSONArray jc = jsonObject.optJSONArray("mess");
								if (jc!=null) {
									for(int i=0; i<jc.length(); i++) {
										PrivateMessage c=PrivateMessage.fromJSONObject(jc.getJSONObject(i));
										if (c!=null) {
											localResArray.add(c);
										}
									}
								}
								resultArray=localResArray;
								statusOK=true;
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			//-------------------------------------
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(statusOK, resultArray);
				}
			}
		});
		re.execute();
	}
	
	/**
	 * Sends a private message; onCompleted gets the server's message id (0 if absent), onError
	 * gets the transport flag, description and retry flag.
	 */
	public void apiSendPrivateMessage(int contactId, String message, final SendPrivate_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken())); // Token de l'utilisateur
		nameValuePairs.add(new Pair<String, String>("contact", ""+contactId));
		nameValuePairs.add(new Pair<String, String>("texte", message));

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_SendMessage");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiSendPrivateMessage");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			boolean 			statusOK = false;
			int					mess_id = 0;
			String         		error = null;
			boolean				retry = false;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								statusOK=true;
								mess_id=jsonObject.optInt("id_mess", 0);
							} else
							if (jsonObject.getString("status").equals("ERR")) {
								error=jsonObject.optString("desc", "");
								retry=jsonObject.optBoolean("retry", false);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (statusOK) {
					if (callback != null) callback.onCompleted(mess_id);
				} else {
					if (callback != null) callback.onError(connectionOK, error, retry);
				}
			}
		});
		re.execute();
	}
	
	/**
	 * Blocks a contact; the outcome goes straight to the callback and no local list is changed.
	 */
	public void apiBlockContact(int id_contact, final OK_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken())); // Token de l'utilisateur
		nameValuePairs.add(new Pair<String, String>("contact", ""+id_contact)); // L'id du contact à bloquer

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_BlockContact");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiBlockContact");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			boolean 			statusOK = false;
			String         		error = null;
			boolean				retry = false;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								statusOK=true;
							} else
							if (jsonObject.getString("status").equals("ERR")) {
								error=jsonObject.optString("desc", "");
								retry=jsonObject.optBoolean("retry", false);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(connectionOK, statusOK, error, retry);
				}
			}
		});
		re.execute();
	}
	/**
	 * Unblocks a contact by id; like apiBlockContact it only reports the outcome.
	 */
	public void apiUnblockContact(int id_blocked, final OK_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken())); // Token de l'utilisateur
		nameValuePairs.add(new Pair<String, String>("contact", ""+id_blocked)); // L'id du contact à débloquer

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_UnblockContact");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiUnblockContact");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			boolean 			statusOK = false;
			String         		error = null;
			boolean				retry = false;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								statusOK=true;
							} else
							if (jsonObject.getString("status").equals("ERR")) {
								error=jsonObject.optString("desc", "");
								retry=jsonObject.optBoolean("retry", false);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(connectionOK, statusOK, error, retry);
				}
			}
		});
		re.execute();
	}
	/**
	 * Deletes a contact on the server only; any cached contacts file keeps the entry until the
	 * next apiListeContacts.
	 */
	public void apiDeleteContact(int id_contact, final OK_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken())); // Token de l'utilisateur
		nameValuePairs.add(new Pair<String, String>("contact", ""+id_contact)); // L'id du contact à supprimer

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_DeleteContact");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiDeleteContact");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			boolean 			statusOK = false;
			String         		error = null;
			boolean				retry = false;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								statusOK=true;
							} else
							if (jsonObject.getString("status").equals("ERR")) {
								error=jsonObject.optString("desc", "");
								retry=jsonObject.optBoolean("retry", false);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(connectionOK, statusOK, error, retry);
				}
			}
		});
		re.execute();
	}
	
	/**
	 * Fetches blocked contacts from the "blocked" array; the result is neither cached nor stored
	 * in the model.
	 */
	public void apiListeBlocked(final ListBlocked_Callback callback) {
		// L'utilisateur doit être connecté
		if(user==null) return;
		List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
		nameValuePairs.add(new Pair<String, String>("app_identifier", getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));
		nameValuePairs.add(new Pair<String, String>("token", user.getToken()));

		RemoteExecutor re = new RemoteExecutor();
		re.setUrl("https://www.app-host.example/w/wwa_API_ListeBlocked");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiListeBlocked");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			// Décodage asynchrone des données
			//-------------------------------------
			boolean 					statusOK = false;
			ArrayList<PrivateContact> 	resultArray=null;
			@Override
			public void onAsyncCompletion(boolean connectionOK, String result) {
				if (connectionOK && (result!=null)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (!jsonObject.isNull("status")) {
							if (jsonObject.getString("status").equals("OK")) {
								ArrayList<PrivateContact> localResArray=new ArrayList<PrivateContact>();
								JSONArray jc = jsonObject.optJSONArray("blocked");
								if (jc!=null) {
									for(int i=0; i<jc.length(); i++) {
										PrivateContact c=PrivateContact.fromJSONObject(jc.getJSONObject(i));
										if (c!=null) {
											localResArray.add(c);
										}
									}
								}
								resultArray=localResArray;
								statusOK=true;
							}	
						}
					} catch (JSONException e) {
					}
				}
			}
			// Affectation des informations
			//-------------------------------------
			@Override
			public void onCompletion(boolean connectionOK, String result) {
				if (callback != null) {
					callback.onCompleted(statusOK, resultArray);
				}
			}
		});
		re.execute();
	}
	//------------------------------------------------------------------
	// DateTime
	//------------------------------------------------------------------
	public String formattedDateStringFromDateHeure(String date, String heure) {
		// Turns dd/MM/yyyy plus a time into French relative wording by comparing day, month and
		// year with today, yesterday and tomorrow. Null or empty input gives "". Example: today's
		// date with "20h30" gives "Aujourd'hui à 20h30".
		String result="";
		if (date!=null && heure!=null) {
			if (date.length()>0 && heure.length()>0) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
					// Date transmise
					Date d=sdf.parse(date);
					// Date du jour
					Calendar cToday = Calendar.getInstance();
					int currentDate = cToday.get(Calendar.DATE);
					int currentMonth = cToday.get(Calendar.MONTH);
					int currentYear = cToday.get(Calendar.YEAR);
					// Date de la veille
					cToday.add(Calendar.DATE, -1);
					// The calendar was moved back one day just before this, so these are
					// yesterday's fields; the add of 2 that follows lands on tomorrow, and
					// Calendar handles month and year ends.
					int yestarDay = cToday.get(Calendar.DATE);
					int yestarMonth = cToday.get(Calendar.MONTH);
					int yestarYear = cToday.get(Calendar.YEAR);
					// Date du lendemain
					cToday.add(Calendar.DATE, 2);
					int tomorowDay = cToday.get(Calendar.DATE);
					int tomorowMonth = cToday.get(Calendar.MONTH);
					int tomorowYear = cToday.get(Calendar.YEAR);
					// Jour, mois et année de la date transmise
					Calendar c = Calendar.getInstance();
					c.setTime(d);
					int day = c.get(Calendar.DATE);
					int month = c.get(Calendar.MONTH);
					int year = c.get(Calendar.YEAR);
					// All three fields must match; comparing day alone would also match the same
					// day number in another month.
					if (day==currentDate && month==currentMonth && year==currentYear) {
						return "Aujourd'hui à "+heure;
					}
					if (day==yestarDay && month==yestarMonth && year==yestarYear) {
						return "Hier à "+heure;
					}
					if (day==tomorowDay && month==tomorowMonth && year==tomorowYear) {
						return "Demain à "+heure;
					}
					// Any other valid date keeps the caller's original string rather than
					// reformatting it.
					return "Le "+date+" à "+heure;
				} catch (ParseException e) {
					// Unparsable input gets the same "Le ... à ..." wording as a distant date.
					result=result="Le "+date+" à "+heure;
				}
			}
		}
		return result;
	}
	/**
	 * Same relative words as above but without a time; other dates are reformatted in French as
	 * weekday, day, abbreviated month and year, with the first letter capitalised. Unparsable
	 * input gives "Le " plus the original string.
	 */
	public String longDateStringFromDate(String date) {
		String result="";
		if (date!=null){
			if (date.length()>0) {
				try {
					// Locale.FRENCH fixes the weekday and month names for the later pattern,
					// whatever the device locale.
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
					// Date transmise
					Date d=sdf.parse(date);
					// Date du jour
					Calendar cToday = Calendar.getInstance();
					int currentDate = cToday.get(Calendar.DATE);
					int currentMonth = cToday.get(Calendar.MONTH);
					int currentYear = cToday.get(Calendar.YEAR);
					// Date de la veille
					cToday.add(Calendar.DATE, -1);
					int yestarDay = cToday.get(Calendar.DATE);
					int yestarMonth = cToday.get(Calendar.MONTH);
					int yestarYear = cToday.get(Calendar.YEAR);
					// Date du lendemain
					cToday.add(Calendar.DATE, 2);
					int tomorowDay = cToday.get(Calendar.DATE);
					int tomorowMonth = cToday.get(Calendar.MONTH);
					int tomorowYear = cToday.get(Calendar.YEAR);
					// Jour, mois et année de la date transmise
					Calendar c = Calendar.getInstance();
					c.setTime(d);
					int day = c.get(Calendar.DATE);
					int month = c.get(Calendar.MONTH);
					int year = c.get(Calendar.YEAR);
					if (day==currentDate && month==currentMonth && year==currentYear) {
						return "Aujourd'hui";
					}
					if (day==yestarDay && month==yestarMonth && year==yestarYear) {
						return "Hier";
					}
					if (day==tomorowDay && month==tomorowMonth && year==tomorowYear) {
						return "Demain";
					}
					// The parser is reused with a new pattern to format the already parsed date.
					sdf.applyPattern("EEEE d MMM yyyy");
					result=sdf.format(d);
					// Capitalises only the first character, since the French formatter gives a
					// lowercase weekday name.
					if (result.length()>1) {
						result=result.substring(0,1).toUpperCase()+result.substring(1);
					}
					return result;
				} catch (ParseException e) {
					result=result="Le "+date;
				}
			}
		}
		return result;
	}
	/**
	 * Formats a Date as dd/MM/yyyy, the form the relative-date helpers parse; null gives null.
	 */
	public String dateStringFromDate(Date date) {
		if (date!=null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			return dateFormat.format(date);
		} else {
			return null;
		}
	}
	/**
	 * The quoted 'h' gives times like "20h05"; null gives null.
	 */
	public String heureStringFromDate(Date date) {
		if (date!=null) {
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH'h'mm", Locale.getDefault());
			return timeFormat.format(date);
		} else {
			return null;
		}
	}
	/**
	 * Inverse of the two formatters: joins a dd/MM/yyyy date and an HHhmm time with a space and
	 * parses them; null, empty or unparsable input gives null.
	 */
	public Date dateFromDateHeureString(String date, String heure) {
		if (date!=null && heure!=null) {
			if (date.length()>0 && heure.length()>0) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH'h'mm", Locale.getDefault());
					return sdf.parse(date+" "+heure);
				} catch (ParseException e) {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	/**
	 * Compares the calendar day in the default time zone; null arguments throw, since
	 * Calendar.setTime dereferences the date.
	 */
	public static boolean isSameDay(Date d1, Date d2) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(d1);
	    int day = calendar.get(Calendar.DATE);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		// Seconde date
		calendar.setTime(d2);
		int day2 = calendar.get(Calendar.DATE);
		int month2 = calendar.get(Calendar.MONTH);
		int year2 = calendar.get(Calendar.YEAR);
		return (day==day2 && month==month2 && year==year2);
	}

	/**
	 * status is the server OK; the list is null otherwise.
	 */
	public interface ListSansCarte_Callback
	{
		public void onCompleted(boolean status, ArrayList<SansCarte> sc_array);
	}
	
	/**
	 * status is the server OK; the list is null otherwise. Shared by the six SpecDate list calls.
	 */
	public interface ListSpecDate_Callback
	{
		public void onCompleted(boolean status, ArrayList<SpecDate> sd_array);
	}
	
	/**
     * R\u00e9cup\u00e8re les spec en ligne. La r\u00e9ponse est transmise au callback
     * une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSpecNew(final ListSpecDate_Callback callback)
	{
		// Needs no token; on OK the raw response is written to "list_spec_new.json", which
		// getListSpecNewFromCache reads back.
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("http://www.api-service.example/w/wwa_API_ListeSpecNew");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSpecNew");
		
		// Rappel de cette classe lorsque la réponse à la requête formulée
		// dans execute() est complétée
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			// statusOK and resultArray are set together, so the callback gets either (true, list)
			// or (false, null).
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray 	= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Preparation de la réponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Récuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion à OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Récupere la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// Résultat transmis au callback
							resultArray = sd_array;
							statusOK	= true;
							
							// Sauvegarder la réponse pour une utilisation de cache ultérieure
							saveToFile(response, "list_spec_new.json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recuper\u00e9 le cache de la methode ListSpecNew
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListSpecNewFromCache()
	{
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_spec_new.json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			// The cache is only read for a logged-in user, although the request itself needs no
			// login, so anonymous sessions get null.
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les spec d'une s\u00e9lection en ligne. La r\u00e9ponse est transmise
     * au callback une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSpecSelection(final String selection, final ListSpecDate_Callback callback)
	{
		// The selection string is sent as given and also names the cache file; a null selection
		// becomes "" in the name, giving "list_spec_selection_.json".
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));
		params.add(new Pair<String, String>("selection", selection));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("http://www.api-service.example/w/wwa_API_ListeSpecSelection");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSpecSelection");
		
		// Rappel de cette classe lorsque la r\u00e9ponse \u00e0 la requ\u00eate formul\u00e8e
		// dans execute() est compl\u00e9t\u00e9e
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray		= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Preparation de la r\u00e9ponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Recuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion \u00e0 OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Recuper\u00e9 la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// R\u00e9sultat transmis au callback
							resultArray = sd_array;
							statusOK	= true;
							
							// Sauvegarder la r\u00e9ponse pour une utilisation de cache ult\u00e9rieure
							saveToFile(response, "list_spec_selection_" + (selection == null ? "" : selection) + ".json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recuper\u00e9 le cache de la methode ListSpecSelection
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListSpecSelectionFromCache(String selection)
	{	
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_spec_selection_" + (selection == null ? "" : selection) + ".json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			// The file name is rebuilt with the same null-to-"" rule as the request, so both sides
			// agree.
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les spec en ligne. La r\u00e9ponse est transmise au callback
     * une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSpecUnique(final ListSpecDate_Callback callback)
	{		
		// Same flow as apiListSpecNew, caching under "list_spec_unique.json".
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("http://www.api-service.example/w/wwa_API_ListeSpecUnique");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSpecUnique");
		
		// Rappel de cette classe lorsque la réponse à la requête formulée
		// dans execute() est complétée
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray		= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Préparation de la réponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Récuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion à OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Récupere la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// Résultat transmis au callback
							resultArray = sd_array;
							statusOK	= true;
							
							// Sauvegarder la réponse pour une utilisation de cache ultérieure
							saveToFile(response, "list_spec_unique.json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recupere le cache de la methode ListSpecUnique
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListSpecUniqueFromCache()
	{
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_spec_unique.json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			// Reads "list_spec_unique.json" only for a logged-in user; null when absent or without
			// a "spec" array.
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les spec en ligne. La r\u00e9ponse est transmise au callback
     * une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSpecPremiere(final ListSpecDate_Callback callback)
	{		
		// Same flow as apiListSpecNew, caching under "list_spec_premiere.json".
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("http://www.api-service.example/w/wwa_API_ListeSpecPremiere");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSpecPremiere");
		
		// Rappel de cette classe lorsque la réponse à la requête formulée
		// dans execute() est complétée
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray		= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Préparation de la réponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Récuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion à OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Récupere la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// Résultat transmis au callback
							resultArray = sd_array;
							statusOK	= true;
							
							// Sauvegarder la réponse pour une utilisation de cache ultérieure
							saveToFile(response, "list_spec_premiere.json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recuperer le cache de la methode ListSpecPremiere
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListSpecPremiereFromCache()
	{
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_spec_premiere.json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			// Reads "list_spec_premiere.json" under the same user rule as the other SpecDate
			// caches.
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les spec en ligne. La r\u00e9ponse est transmise au callback
     * une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSpecDerniere(final ListSpecDate_Callback callback)
	{		
		// Same flow as apiListSpecNew, caching under "list_spec_derniere.json".
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("http://www.api-service.example/w/wwa_API_ListeSpecDerniere");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSpecDerniere");
		
		// Rappel de cette classe lorsque la réponse à la requête formulée
		// dans execute() est complétée
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray		= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Préparation de la réponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Récuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion à OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Récupere la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// Résultat transmis au callback
							resultArray = sd_array;
							statusOK	= true;
							
							// Sauvegarder la réponse pour une utilisation de cache ultérieure
							saveToFile(response, "list_spec_derniere.json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recuperer le cache de la methode ListSpecDerniere
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListSpecDerniereFromCache()
	{
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_spec_derniere.json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			// Reads "list_spec_derniere.json" under the same user rule.
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les spec en ligne. La r\u00e9ponse est transmise au callback
     * une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSpecTop(final ListSpecDate_Callback callback)
	{		
		// Same flow as apiListSpecNew, caching under "list_spec_top.json".
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("http://www.api-service.example/w/wwa_API_ListeSpecTop");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSpecTop");
		
		// Rappel de cette classe lorsque la réponse à la requête formulée
		// dans execute() est complétée
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray		= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Préparation de la réponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Récuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion à OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Récupere la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// Résultat transmis au callback
							resultArray = sd_array;
							statusOK	= true;
							
							// Sauvegarder la réponse pour une utilisation de cache ultérieure
							saveToFile(response, "list_spec_top.json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette fonction recuperer le cache de la fonction ListSpecTop
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListSpecTopFromCache()
	{
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_spec_top.json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			// Reads "list_spec_top.json" under the same user rule.
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les spec en ligne pour l'utilisateur connect\u00e9. La r\u00e9ponse
     * est transmise au callback une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListTopResa(final ListSpecDate_Callback callback)
	{
		// Unlike the other SpecDate lists this one sends the token and needs a login; its cache
		// file "list_top_resa.json" is not keyed by user.
		if (this.user == null)
			return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));
		params.add(new Pair<String, String>("token", this.user.getToken()));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("https://www.api-service.example/w/wwa_API_ListeTopResa");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListTopResa");
		
		// Rappel de cette classe lorsque la réponse à la requête formulée
		// dans execute() est complétée
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SpecDate> resultArray		= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Preparation de la réponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Recuperation du status
						// Ce n'est qu'en cas de succès que l'onCompletion à OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Récupere la liste des spec
							ArrayList<SpecDate> sd_array = new ArrayList<SpecDate>();
							JSONArray spec_array = json_obj.optJSONArray("spec");
							if (spec_array != null) {
								for (int i = 0; i < spec_array.length(); i++) {
									SpecDate sd = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
									if (sd != null)
										sd_array.add(sd);
								}
							}
							// Résultat transmis au callback
							resultArray = sd_array;
							statusOK	= true;
							
							// Sauvegarder la réponse pour une utilisation de cache ultérieure
							saveToFile(response, "list_top_resa.json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recuperer le cache de la methode ListTopResa
	 * @return ArrayList<SpecDate>
	 */
	public ArrayList<SpecDate> getListTopResaFromCache()
	{
		// Verifier que l'utilisateur est toujours connecté
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("list_top_resa.json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			// Reads "list_top_resa.json"; an entry written for an earlier account can be returned
			// after switching accounts.
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray spec_array = json_obj.optJSONArray("spec");

				if (spec_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SpecDate> s_array	= new ArrayList<SpecDate>();
					for (int i = 0; i < spec_array.length(); i++) 
					{
						SpecDate spec = SpecDate.fromJSONObject(spec_array.getJSONObject(i));
						if (spec != null)
							s_array.add(spec);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}
	
	/**
     * R\u00e9cup\u00e8re les sans carte en ligne pour l'utilisateur connect\u00e9. La
     * r\u00e9ponse est transmise au callback une fois la requ\u00eate termin\u00e9e.
     **/
	public void apiListSansCarte(final ListSansCarte_Callback callback)
	{		
		// Needs a login; on OK the "sc" array is parsed and the raw response cached as
		// "sans_carte_<user id>.json".
		if (this.user == null)
			return;
		
		List<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
		params.add(new Pair<String, String>("app_identifier", getPackageName()));
		params.add(new Pair<String, String>("app_version", getAppVersion()));
		params.add(new Pair<String, String>("sys_os", "2"));
		params.add(new Pair<String, String>("token", this.user.getToken()));

		RemoteExecutor executor = new RemoteExecutor();
		executor.setUrl("https://www.api-service.example/w/wwa_API_ListeSansCarte");
		executor.setNameValuePairs(params);
		executor.setMethod("POST");
		executor.setName("apiListSansCarte");
		
		// Rappel de cette classe lorsque la reponse \u00e0 la requete formulee
		// dans execute() est completee
		executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
		{
			boolean statusOK 					= false;
			ArrayList<SansCarte> resultArray	= null;

			@Override
			public void onAsyncCompletion(boolean success, String response)
			{
				if (success == true && response != null)
				{
					try
					{
						// Preparation de la reponse en JSONObject
						JSONObject json_obj = new JSONObject(response);  
						
						// Recuperation du status
						// Ce n'est qu'en cas de succes que l'onCompletion \u00e0 OK en argument
						if (json_obj.isNull("status") == false && json_obj.getString("status").equals("OK"))
						{
							// Recuperer la liste des sans carte
							ArrayList<SansCarte> sc_array = new ArrayList<SansCarte>();
							JSONArray sc_json_array = json_obj.optJSONArray("sc");
							if (sc_json_array != null)
							{
								for (int i = 0; i < sc_json_array.length(); i++)
								{
									SansCarte sc = SansCarte.fromJSONObject(sc_json_array.getJSONObject(i));
									if (sc != null)
										sc_array.add(sc);
								}
							}
							// Resultat transmis au callback
							resultArray = sc_array;
							statusOK	= true;							
							
							// Sauvegarder la reponse pour une utilisation de cache ulterieure
							if (user != null)
								saveToFile(response, "sans_carte_" + user.getId() + ".json");
						}
					}
					catch (JSONException ex) { }
				}
			}

			@Override
			public void onCompletion(boolean success, String response)
			{
				if (callback != null)
					callback.onCompleted(statusOK, resultArray);
			}
		});
		executor.execute();
	}
	
	/**
	 * Cette methode recuper\u00e9 le cache de la methode ListSansCarte
	 * @return ArrayList<SansCarte>
	 */
	public ArrayList<SansCarte> getSansCarteFromCache()
	{
		// Verifier que l'utilisateur est toujours connecte
		if (this.user == null)
			return null;
		
		// Essai de chargement du cache
		String content = readFromFile("sans_carte_" + this.user.getId() + ".json");
		// Si le contenu est valable
		if (content != null && content.length() > 0)
		{
			// Reads the current user's file, so another account's entries are not shown.
			try
			{
				JSONObject json_obj = new JSONObject(content);
				JSONArray sc_json_array = json_obj.optJSONArray("sc");

				if (sc_json_array != null)
				{	
					// Conversion JSONArray to ArrayList<Spec>
					ArrayList<SansCarte> s_array	= new ArrayList<SansCarte>();
					for (int i = 0; i < sc_json_array.length(); i++) 
					{
						SansCarte sc = SansCarte.fromJSONObject(sc_json_array.getJSONObject(i));
						if (sc != null)
							s_array.add(sc);
					}
					
					return s_array;
				}
			}
			catch (JSONException ex)
			{
			}                                                     
		}
		return null;
	}


	/**
	 * serverError is true only for an ERR status with a description.
	 */
	public interface SansCarte_Callback {
		public void onCompleted(int id_sc);

		public void onError(boolean serverError, String error, boolean retry);
	}
	/**
	 * Sends the sc id with name, first name, phone and email as given; onCompleted gets the
	 * server's id_sc (0 if absent).
	 */
	public void apiAddSansCarte(int sc, String nom, String prenom, String tel, String email, SansCarte_Callback callback){

		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("sc", ""+sc));
		nameValuePairs.add(new Pair<String, String>("nom", nom));
		nameValuePairs.add(new Pair<String, String>("prenom", prenom));
		nameValuePairs.add(new Pair<String, String>("tel", tel));
		nameValuePairs.add(new Pair<String, String>("email", email));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_AddSansCarte");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiAddSansCarte");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			int id_sc = 0;
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
								id_sc = json.optInt("id_sc", 0);
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String response_body) {

				if(statusOK) {
					if(callback != null) {callback.onCompleted(id_sc);}
				} else {
					if(isSuccess && error != null) {
						if(callback != null) {callback.onError(true, error, retry);}
						// Returns early so the generic onError below is not also called.
						return;
					}
					if(callback != null) {callback.onError(false, null, false);}
				}
			}
		});

		re.execute();

	}

	/**
	 * Deletes a SansCarte entry on the server; the cached list is left as is until the next
	 * apiListSansCarte.
	 */
	public void apiDeleteSansCarte(int sc, OK_Callback callback){

		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("sc", ""+sc));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_DeleteSansCarte");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiDeleteSansCarte");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String response_body) {

				if(callback != null) {callback.onCompleted(isSuccess, statusOK, error, retry);}
			}
		});

		re.execute();

	}


	/**
	 * statusOK is the server OK; pref is parsed from the whole response object and is null
	 * otherwise.
	 */
	public interface GetPref_Callback {
		public void onCompleted(boolean statusOK, Preference pref);
	}
	/**
	 * Reads the user's settings; Preference.fromJSONObject gets the full response, not a nested
	 * object.
	 */
	public void apiGetPref(GetPref_Callback callback){

		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_GetPref");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiGetPref");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			Preference pref = null;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
								pref = Preference.fromJSONObject(json);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String response_body) {

				if(callback != null) {callback.onCompleted(statusOK, pref);}
			}
		});

		re.execute();
	}



	public interface SetPref_Callback {
		public void onCompleted(boolean statusOK);
	}
	/**
	 * Writes the five settings, each sent as "1" or "0"; a null pref or no user returns with no
	 * callback.
	 */
	public void apiSetPref(Preference pref, SetPref_Callback callback){

		if(pref == null) {return;}
		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("mail_resa", pref.isMail_resa() ? "1" : "0"));
		nameValuePairs.add(new Pair<String, String>("notif_resa", pref.isNotif_resa() ? "1" : "0"));
		nameValuePairs.add(new Pair<String, String>("mail_hebdo", pref.isMail_hebdo() ? "1" : "0"));
		nameValuePairs.add(new Pair<String, String>("promo_flash", pref.isPromo_flash() ? "1" : "0"));
		nameValuePairs.add(new Pair<String, String>("private_mess", pref.isPrivate_mess() ? "1" : "0"));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_SetPref");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiSetPref");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String response_body) {

				if(callback != null) {callback.onCompleted(statusOK);}
			}
		});

		re.execute();

	}


	/**
	 * Built once and cached until stop(). Reads R.raw.search, turning each top-level array into a
	 * list of maps with value, label and short keys, then adds a "wDate" list of the next 60 days;
	 * an error while reading the resource still leaves the dates.
	 */
	public HashMap<String, ArrayList<HashMap<String, String>>> getSearchReferenceMap() {
		if(referenceMap!= null){
			return referenceMap;
		}
		referenceMap = new HashMap<>();
		try{
			InputStream inputStream = this.appContext.getResources().openRawResource(R.raw.search);
			String s = Model.stream2String(inputStream);
			inputStream.close();
			if(s != null){
				JSONObject j = new JSONObject(s);
				for (Iterator<String> iter = j.keys(); iter.hasNext();) {
					String key = iter.next();
					// Only array values become lists; other top-level keys in the resource are
					// skipped.
					if(j.get(key) instanceof JSONArray){
						ArrayList<HashMap<String, String>> entityValueList = new ArrayList<HashMap<String, String>>();
						JSONArray array = (JSONArray) j.get(key);
						for(int i=0;i<array.length();i++) {
							JSONObject json = array.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String,String>();
							map.put("value", json.optString("value", ""));
							map.put("label", json.optString("label", ""));
							// "short" defaults to null, so maps may hold a null under that key,
							// while "value" and "label" default to "".
							map.put("short", json.optString("short", null));
							entityValueList.add(map);
						}
						referenceMap.put(key, entityValueList);
					}
				}
			}
		} catch (Exception e){
		}

		// Selectable dates: the next 60 days starting today
		long time = new Date().getTime();
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault());
		SimpleDateFormat f2 = new SimpleDateFormat("EEEE d MMM yyyy", Locale.FRENCH);

		ArrayList<HashMap<String, String>> entityValueList = new ArrayList<HashMap<String, String>>();
		for(int i=0;i<60;i++){
			// Steps of 86400000 ms from now; 1000L makes the product a long. Example: i = 59 gives
			// 5097600000 ms, above Integer.MAX_VALUE, which int arithmetic would overflow.
			Date d2 = new Date(time+i*1000L*3600L*24L);
			String o = f.format(d2);
			String o2 = f2.format(d2);
			// The French formatter gives a lowercase weekday name, so the first letter is
			// capitalised for display.
			if(o2 != null && o2.length()>1) o2 = o2.substring(0, 1).toUpperCase() + o2.substring(1);
			HashMap<String, String> map = new HashMap<String,String>();
			map.put("value", o);
			map.put("label", o2);
			entityValueList.add(map);
		}
		// Put last, so it replaces any "wDate" array coming from the resource.
		referenceMap.put("wDate", entityValueList);

		return referenceMap;
	}

	public interface ListSpec_Callback {
		public void onCompleted(boolean statusOK, ArrayList<Spectacle> specs, String error, boolean retry);
	}
	/**
	 * Sends every entry of params as an extra field (a null params throws), plus the token when
	 * logged in. Results keep only spectacles config knows: ids go through config.getSpectacle,
	 * and unknown ones are dropped.
	 */
	public void apiRechercheSpec(HashMap<String, String> params, ListSpec_Callback callback){

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		if(this.user != null){
			nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));
		}

		// HashMap iteration order decides the order of the extra fields sent.
		for(String key : params.keySet()){
			nameValuePairs.add(new Pair<String, String>(key, params.get(key)));
		}

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_RechercheSpec");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiRechercheSpec");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;
			ArrayList<Spectacle> resultArray = null;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								ArrayList<Spectacle> results = new ArrayList<>();
								JSONArray sp = json.optJSONArray("spec");
								if(sp!= null) {
									for(int i=0;i<sp.length();i++){
										JSONObject props = sp.getJSONObject(i);
										int id_spec = props.optInt("id", 0);
										// Each result is replaced by the config's Spectacle, so
										// the search returns config objects rather than what the
										// server sent.
										Spectacle spec = config.getSpectacle(id_spec);
										if(spec!=null){
											results.add(spec);
										}
									}

								}
								resultArray = results;
								statusOK = true;

							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String response_body) {

				if(callback != null) {callback.onCompleted(statusOK, resultArray, error, retry);}
			}
		});

		re.execute();

	}

	public interface GetPerso_Callback {
		public void onCompleted(boolean statusOK, DataPerso data);
	}
	/**
	 * Reads the user's personal data; DataPerso is parsed from the whole response and is null
	 * unless the status was OK.
	 */
	public void apiGetPerso(GetPerso_Callback callback){

		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_GetPerso");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiGetPerso");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			DataPerso dataPerso = null;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
								dataPerso = DataPerso.fromJSONObject(json);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String response_body) {

				if(callback != null) {callback.onCompleted(statusOK, dataPerso);}
			}
		});

		re.execute();

	}
	/**
	 * Sends the six address and phone fields as given; a null data or no user returns with no
	 * callback.
	 */
	public void apiUpdatePerso(DataPerso data, OK_Callback callback){

		if(this.user == null) {return;}
		if(data == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("adr1", data.getAdr1()));
		nameValuePairs.add(new Pair<String, String>("adr2", data.getAdr2()));
		nameValuePairs.add(new Pair<String, String>("cp", data.getCp()));
		nameValuePairs.add(new Pair<String, String>("ville", data.getVille()));
		nameValuePairs.add(new Pair<String, String>("pays", data.getPays()));
		nameValuePairs.add(new Pair<String, String>("mob", data.getMob()));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_UpdatePerso");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiUpdatePerso");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String response_body) {

				if(callback != null) {callback.onCompleted(isSuccess, statusOK, error, retry);}
			}
		});

		re.execute();

	}
	/**
	 * Sends the new email, or "" for null, and reports the usual OK_Callback fields.
	 */
	public void apiUpdateEmail(String email, OK_Callback callback){

		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("email", email == null ? "" : email));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_UpdateEmail");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiUpdateEmail");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String response_body) {

				if(callback != null) {callback.onCompleted(isSuccess, statusOK, error, retry);}
			}
		});

		re.execute();

	}

	/**
	 * Both passwords are hashed with md5 before sending, as apiLogin does; neither may be null,
	 * since md5 dereferences its input.
	 */
	public void apiUpdatePass(String old_pass, String new_pass, OK_Callback callback){

		if(this.user == null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		old_pass = this.md5(old_pass);
		new_pass = this.md5(new_pass);

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("old", old_pass == null ? "" : old_pass));
		nameValuePairs.add(new Pair<String, String>("new", new_pass == null ? "" : new_pass));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_UpdatePass");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiUpdatePass");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String response_body) {

				if(callback != null) {callback.onCompleted(isSuccess, statusOK, error, retry);}
			}
		});

		re.execute();

	}

	/**
	 * Compresses the bitmap to JPEG at quality 80 and Base64-encodes it with CRLF line breaks into
	 * the "data" field.
	 */
	public void apiUpdatePhoto(Bitmap photoBitmap, OK_Callback callback){

		if(this.user == null) {return;}
		if(photoBitmap == null){return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		photoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.CRLF);

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("token", this.user.getToken()));

		nameValuePairs.add(new Pair<String, String>("data", encodedImage == null ? "" : encodedImage));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_UpdatePhoto");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiUpdatePhoto");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String response_body) {

				if(callback != null) {callback.onCompleted(isSuccess, statusOK, error, retry);}
			}
		});

		re.execute();

	}

	/**
	 * Runs only when nobody is logged in; a logged-in call returns at once without calling back.
	 */
	public void apiResetPass(String email, OK_Callback callback){

		// Only possible when no user is logged in
		if(this.user != null) {return;}

		RemoteExecutor re;
		List<Pair<String, String>> nameValuePairs;

		nameValuePairs = new ArrayList<Pair<String, String>>();

		nameValuePairs.add(new Pair<String, String>("app_identifier", this.getPackageName()));
		nameValuePairs.add(new Pair<String, String>("app_version", this.getAppVersion()));
		nameValuePairs.add(new Pair<String, String>("sys_os", "2"));

		nameValuePairs.add(new Pair<String, String>("email", email == null ? "" : email));

		re = new RemoteExecutor();
		re.setUrl("https://api.showbook.example/w/wwa_API_ResetPass");
		re.setNameValuePairs(nameValuePairs);
		re.setMethod("POST");
		re.setName("apiResetPass");
		re.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
			boolean statusOK = false;
			String error = null;
			boolean retry = false;

			@Override
			public void onAsyncCompletion(boolean isSuccess, final String response_body) {
				if(isSuccess && response_body != null) {
					try {
						JSONObject json = new JSONObject(response_body);
						if(!json.isNull("status")) {
							String status = json.getString("status");
							if(status.equals("OK")) {
								statusOK = true;
							} else if(status.equals("ERR")) {
								error = json.optString("desc", "");
								retry = json.optBoolean("retry", false);
							}
						}
					} catch(JSONException je) {}
				}

			}

			@Override
			public void onCompletion(boolean isSuccess, final String response_body) {

				if(callback != null) {callback.onCompleted(isSuccess, statusOK, error, retry);}
			}
		});

		re.execute();

	}


    // wwa_API_GetProfilePerso
    public interface ProfilePerso_Callback
    {
        /**
         * statusOK here receives the transport flag from apiGetProfilePerso, as its onCompletion
         * comment explains.
         */
        void onCompleted(boolean statusOK, ProfilePerso profile);
    }

    /**
     * Fetches the logged-in user's own profile from the "profile" object; nothing is cached.
     */
    public void apiGetProfilePerso(final ProfilePerso_Callback callback)
    {
        if(user == null)
            return;

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", "2"));
        nameValuePairs.add(new Pair<>("token", user.getToken()));

        RemoteExecutor httpRequest = new RemoteExecutor();

        httpRequest.setUrl("https://www.server.example/w/wwa_API_GetProfilePerso");
        httpRequest.setNameValuePairs(nameValuePairs);
        httpRequest.setMethod("POST");
        httpRequest.setName("apiGetProfilePerso");
        httpRequest.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
        {
            ProfilePerso profile = null;

            @Override
            public void onAsyncCompletion(boolean networkOK, String result)
            {
                if (networkOK && result != null)
                {
                    try
                    {
                        JSONObject json = new JSONObject(result);

                        if(!json.isNull("status"))
                        {
                            if(json.getString("status").equals("OK"))
                            {
                                JSONObject object = json.optJSONObject("profile");
                                if (object != null)
                                    profile = ProfilePerso.fromJSONObject(object);
                            }
                        }
                    }
                    catch (JSONException ignore) {}
                }
            }

            @Override
            public void onCompletion(boolean networkOK, String result)
            {
                // networkOK is the transport flag, not the server's "status". A completed
                // request whose status is not "OK", or that has no "profile" object, still reports
                // true with a null profile.
                if(callback != null)
                    callback.onCompleted(networkOK, profile);
            }
        });
        httpRequest.execute();
    }

    /**
     * Null pseudo and presentation are sent as ""; photo goes as "choix_photo" in decimal.
     */
    public void apiUpdateProfile(String pseudo, String presentation, int photo, final OK_Callback callback)
    {
        if(user == null)
            return;

        if(pseudo == null)
            pseudo = "";
        if(presentation == null)
            presentation = "";

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", "2"));
        nameValuePairs.add(new Pair<>("token", user.getToken()));
        nameValuePairs.add(new Pair<>("pseudo", pseudo));
        nameValuePairs.add(new Pair<>("presentation", presentation));
        nameValuePairs.add(new Pair<>("choix_photo", String.valueOf(photo)));

        RemoteExecutor httpRequest = new RemoteExecutor();

        httpRequest.setUrl("https://www.server.example/w/wwa_API_UpdateProfile");
        httpRequest.setNameValuePairs(nameValuePairs);
        httpRequest.setMethod("POST");
        httpRequest.setName("apiUpdateProfile");
        httpRequest.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
        {
            boolean 	statusOK 	= false;
            String  	error 		= null;
            boolean 	retry 		= false;

            @Override
            public void onAsyncCompletion(boolean statusCompleted, String result)
            {
                if (statusCompleted && result != null)
                {
                    try
                    {
                        JSONObject json = new JSONObject(result);

                        if(!json.isNull("status"))
                        {
                            if(json.getString("status").equals("OK"))
                            {
                                statusOK = true;
                            }
                            else if(json.getString("status").equals("ERR"))
                            {
                                error 	= json.optString("desc", "");
                                retry 	= json.optBoolean("retry", false);
                            }
                        }
                    }
                    catch (JSONException ignore) {}
                }
            }

            @Override
            public void onCompletion(boolean statusCompleted, String result)
            {
                if(callback != null)
                    callback.onCompleted(statusCompleted, statusOK, error, retry);
            }
        });
        httpRequest.execute();
    }

    // wwa_API_UpdatePhotoProfile
    public void apiUpdatePhotoProfile(Bitmap bitmap, final OK_Callback callback)
    {
        // Same JPEG 80 and Base64 CRLF encoding as apiUpdatePhoto, sent to the profile photo
        // endpoint.
        if(user == null)
            return;

        if(bitmap == null)
            return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] arrayImage = baos.toByteArray();
        String imageBase64 = null;
        if(arrayImage != null)
            imageBase64 = Base64.encodeToString(arrayImage, Base64.CRLF);

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", "2"));
        nameValuePairs.add(new Pair<>("token", user.getToken()));
        nameValuePairs.add(new Pair<>("data", imageBase64 != null ? imageBase64 : ""));

        RemoteExecutor httpRequest = new RemoteExecutor();

        httpRequest.setUrl("https://www.server.example/w/wwa_API_UpdatePhotoProfile");
        httpRequest.setNameValuePairs(nameValuePairs);
        httpRequest.setMethod("POST");
        httpRequest.setName("apiUpdatePhotoProfile");
        httpRequest.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
        {
            boolean 	statusOK 	= false;
            String 		error 		= null;
            boolean 	retry 		= false;

            @Override
            public void onAsyncCompletion(boolean statusCompleted, String result)
            {
                if (statusCompleted && result != null)
                {
                    try
                    {
                        JSONObject json = new JSONObject(result);

                        if(!json.isNull("status"))
                        {
                            if(json.getString("status").equals("OK"))
                            {
                                statusOK = true;
                            }
                            else if(json.getString("status").equals("ERR"))
                            {
                                error = json.optString("desc", "");
                                retry = json.optBoolean("retry", false);
                            }
                        }
                    }
                    catch (JSONException ignore) {}
                }
            }

            @Override
            public void onCompletion(boolean statusCompleted, String result)
            {
                if(callback != null)
                    callback.onCompleted(statusCompleted, statusOK, error, retry);
            }
        });
        httpRequest.execute();
    }

    // wwa_API_ListePublicMess
    public interface PublicMessage_Callback
    {
        /**
         * statusOK is the server OK; the list is null otherwise.
         */
        void onCompleted(boolean statusOK, ArrayList<PublicMessage> resultArray);
    }

    /**
     * Fetches public messages, passing last as given; nothing is cached.
     */
    public void apiListePublicMessages(int last, final PublicMessage_Callback callback)
    {
        if(user == null)
            return;

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", "2"));
        nameValuePairs.add(new Pair<>("token", user.getToken()));
        nameValuePairs.add(new Pair<>("last", String.valueOf(last)));

        RemoteExecutor httpRequest = new RemoteExecutor();

        httpRequest.setUrl("https://www.server.example/w/wwa_API_ListePublicMess");
        httpRequest.setNameValuePairs(nameValuePairs);
        httpRequest.setMethod("POST");
        httpRequest.setName("apiListePublicMessages");
        httpRequest.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
        {
            boolean 					statusOK 	= false;
            ArrayList<PublicMessage> 	resultArray	= null;

            @Override
            public void onAsyncCompletion(boolean statusCompleted, String result)
            {
                if (statusCompleted && result != null)
                {
                    try
                    {
                        JSONObject json = new JSONObject(result);

                        if(!json.isNull("status"))
                        {
                            if(json.getString("status").equals("OK"))
                            {
                                ArrayList<PublicMessage> array = new ArrayList<>();
                                JSONArray jsonArray = json.optJSONArray("mess");
                                if(jsonArray != null)
                                {
                                    for (int i = 0; i < jsonArray.length(); i++)
                                    {
                                        PublicMessage message = PublicMessage.fromJSONObject(jsonArray.getJSONObject(i));
                                        if(message != null)
                                            array.add(message);
                                    }
                                }
                                resultArray = array;

                                statusOK = true;
                            }
                        }
                    }
                    catch (JSONException ignore) {}
                }
            }

            @Override
            public void onCompletion(boolean statusCompleted, String result)
            {
                if(callback != null)
                    callback.onCompleted(statusOK, resultArray);
            }
        });
        httpRequest.execute();
    }

    // wwa_API_SendPublicMess
    public interface SendPublic_Callback
    {
        /**
         * onError's status is the transport flag, so (true, null, false) means neither OK nor ERR
         * was answered.
         */
        void onCompleted(int mess_id);
        void onError(boolean status, String message, boolean retry);
    }

    /**
     * Posts a public message; onCompleted gets the server's id_mess, 0 if absent.
     */
    public void apiSendPublicMessage(String texte, final SendPublic_Callback callback)
    {
        if(user == null)
            return;

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", "2"));
        nameValuePairs.add(new Pair<>("token", user.getToken()));
        nameValuePairs.add(new Pair<>("texte", texte));

        RemoteExecutor httpRequest = new RemoteExecutor();

        httpRequest.setUrl("https://www.server.example/w/wwa_API_SendPublicMess");
        httpRequest.setNameValuePairs(nameValuePairs);
        httpRequest.setMethod("POST");
        httpRequest.setName("apiSendPublicMessage");
        httpRequest.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
        {
            boolean 	statusOK 	= false;
            int 		mess_id 	= 0;
            String 		error 		= null;
            boolean 	retry 		= false;

            @Override
            public void onAsyncCompletion(boolean statusCompleted, String result)
            {
                if (statusCompleted && result != null)
                {
                    try
                    {
                        JSONObject json = new JSONObject(result);

                        if(!json.isNull("status"))
                        {
                            if(json.getString("status").equals("OK"))
                            {
                                statusOK = true;
                                mess_id = json.optInt("id_mess", 0);
                            }
                            else if(json.getString("status").equals("ERR"))
                            {
                                error = json.optString("desc", "");
                                retry = json.optBoolean("retry", false);
                            }
                        }
                    }
                    catch (JSONException ignore) {}
                }
            }

            @Override
            public void onCompletion(boolean statusCompleted, String result)
            {
                if(statusOK)
                {
                    if (callback != null)
                        callback.onCompleted(mess_id);
                }
                else
                {
                    if (callback != null)
                        callback.onError(statusCompleted, error, retry);
                }
            }
        });
        httpRequest.execute();
    }

    // wwa_API_SearchContact
    public interface SearchContact_Callback
    {
        /**
         * onCompleted may receive null when the server's OK lacks a usable "contact".
         */
        void onCompleted(PersFavorite contact);
        void onError(boolean status, String message, boolean retry);
    }

    /**
     * Looks up a contact by name and card. On OK the found contact is appended to persFavorites if
     * its id is new, without a broadcast, then passed to onCompleted.
     */
    public void apiSearchContact(String nom, String carte, final SearchContact_Callback callback)
    {
        if(user == null)
            return;

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", "2"));
        nameValuePairs.add(new Pair<>("token", user.getToken()));
        nameValuePairs.add(new Pair<>("nom", nom));
        nameValuePairs.add(new Pair<>("carte", carte));

        RemoteExecutor httpRequest = new RemoteExecutor();

        httpRequest.setUrl("https://www.server.example/w/wwa_API_SearchContact");
        httpRequest.setNameValuePairs(nameValuePairs);
        httpRequest.setMethod("POST");
        httpRequest.setName("apiSearchContact");
        httpRequest.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
        {
            boolean 		statusOK 	= false;
            PersFavorite 	contact 	= null;
            String 			error 		= null;
            boolean 		retry 		= false;

            @Override
            public void onAsyncCompletion(boolean statusCompleted, String result)
            {
                if (statusCompleted && result != null)
                {
                    try
                    {
                        JSONObject json = new JSONObject(result);

                        if(!json.isNull("status"))
                        {
                            if(json.getString("status").equals("OK"))
                            {
                                statusOK = true;
                                contact = PersFavorite.fromJSONObject(json.optJSONObject("contact"));
                            }
                            else if(json.getString("status").equals("ERR"))
                            {
                                error = json.optString("desc", "");
                                retry = json.optBoolean("retry", false);
                            }
                        }
                    }
                    catch (JSONException ignore) {}
                }
            }

            @Override
            public void onCompletion(boolean statusCompleted, String result)
            {
                if(statusOK)
                {
                    // isPersFavorite is false without a user, but the user was set when the
                    // request started, so the duplicate check normally applies.
                    if(contact != null && !isPersFavorite(contact.getId()))
                        persFavorites.add(contact);

                    if (callback != null)
                        callback.onCompleted(contact);
                }
                else
                {
                    if (callback != null)
                        callback.onError(statusCompleted, error, retry);
                }
            }
        });
        httpRequest.execute();
    }

    // wwa_API_ListeCritAdh
    // wwa_API_ListeCritAmba
    public interface ListCritPersSpec_Callback
    {
        /**
         * statusOK receives the transport flag from both callers, so the list can be null with
         * true.
         */
        void onCompleted(boolean statusOK, ArrayList<CritiquePersSpec> resultArray);
    }

    /**
     * Works without a login by sending an empty token; on OK the raw response is cached as
     * "crit_last_adh.json".
     */
    public void apiListCritAdh(final ListCritPersSpec_Callback callback)
    {
        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", "2"));
        nameValuePairs.add(new Pair<>("token", user != null ? user.getToken() : ""));

        RemoteExecutor httpRequest = new RemoteExecutor();

        httpRequest.setUrl("https://www.server.example/w/wwa_API_ListeCritAdh");
        httpRequest.setNameValuePairs(nameValuePairs);
        httpRequest.setMethod("POST");
        httpRequest.setName("apiListCritAdh");
        httpRequest.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
        {
            boolean 						statusOK 	= false;
            ArrayList<CritiquePersSpec> resultArray	= null;

            @Override
            public void onAsyncCompletion(boolean statusCompleted, String result)
            {
                if (statusCompleted && result != null)
                {
                    try
                    {
                        JSONObject json = new JSONObject(result);

                        if(!json.isNull("status"))
                        {
                            if(json.getString("status").equals("OK"))
                            {
                                ArrayList<CritiquePersSpec> array = new ArrayList<CritiquePersSpec>();
                                JSONArray jsonArray = json.optJSONArray("crit");
                                if(jsonArray != null)
                                {
                                    for (int i = 0; i < jsonArray.length(); i++)
                                    {
                                        CritiquePersSpec critiquePersSpec = CritiquePersSpec.fromJSONObject(jsonArray.getJSONObject(i));
                                        if(critiquePersSpec != null)
                                            array.add(critiquePersSpec);
                                    }
                                }
                                resultArray = array;

                                statusOK = true;
                                saveToFile(result, "crit_last_adh.json");
                            }
                        }
                    }
                    catch (JSONException ignore) {}
                }
            }

            @Override
            public void onCompletion(boolean statusCompleted, String result)
            {
                if(callback != null)
                    callback.onCompleted(statusCompleted, resultArray);
            }
        });
        httpRequest.execute();
    }

    /**
     * Reads "crit_last_adh.json" without any user check, matching a request that needs no login.
     */
    public ArrayList<CritiquePersSpec> getCritiquesAdhFromCache()
    {
        String content = readFromFile("crit_last_adh.json");
        if(content != null && content.length() > 0)
        {
            try
            {
                JSONObject json = new JSONObject(content);

                JSONArray jsonArray = json.optJSONArray("crit");
                if(jsonArray != null)
                {
                    ArrayList<CritiquePersSpec> array = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        CritiquePersSpec critiquePersSpec = CritiquePersSpec.fromJSONObject(jsonArray.getJSONObject(i));
                        if(critiquePersSpec != null)
                            array.add(critiquePersSpec);
                    }
                    return array;
                }
            }
            catch (JSONException ignore) {}
        }
        return null;
    }

    /**
     * Same flow as apiListCritAdh for the other endpoint, cached under "crit_last_amba.json".
     */
    public void apiListCritAmba(final ListCritPersSpec_Callback callback)
    {
        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", "2"));
        nameValuePairs.add(new Pair<>("token", user != null ? user.getToken() : ""));

        RemoteExecutor httpRequest = new RemoteExecutor();

        httpRequest.setUrl("https://www.server.example/w/wwa_API_ListeCritAmba");
        httpRequest.setNameValuePairs(nameValuePairs);
        httpRequest.setMethod("POST");
        httpRequest.setName("apiListCritAmba");
        httpRequest.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
        {
            boolean 						statusOK 	= false;
            ArrayList<CritiquePersSpec> resultArray	= null;

            @Override
            public void onAsyncCompletion(boolean statusCompleted, String result)
            {
                if (statusCompleted && result != null)
                {
                    try
                    {
                        JSONObject json = new JSONObject(result);

                        if(!json.isNull("status"))
                        {
                            if(json.getString("status").equals("OK"))
                            {
                                ArrayList<CritiquePersSpec> array = new ArrayList<CritiquePersSpec>();
                                JSONArray jsonArray = json.optJSONArray("crit");
                                if(jsonArray != null)
                                {
                                    for (int i = 0; i < jsonArray.length(); i++)
                                    {
                                        CritiquePersSpec critiquePersSpec = CritiquePersSpec.fromJSONObject(jsonArray.getJSONObject(i));
                                        if(critiquePersSpec != null)
                                            array.add(critiquePersSpec);
                                    }
                                }
                                resultArray = array;

                                statusOK = true;
                                saveToFile(result, "crit_last_amba.json");
                            }
                        }
                    }
                    catch (JSONException ignore) {}
                }
            }

            @Override
            public void onCompletion(boolean statusCompleted, String result)
            {
                if(callback != null)
                    callback.onCompleted(statusCompleted, resultArray);
            }
        });
        httpRequest.execute();
    }

    /**
     * Reads "crit_last_amba.json" with no user check; null when absent or without a "crit" array.
     */
    public ArrayList<CritiquePersSpec> getCritiquesAmbaFromCache()
    {
        String content = readFromFile("crit_last_amba.json");
        if(content != null && content.length() > 0)
        {
            try
            {
                JSONObject json = new JSONObject(content);

                JSONArray jsonArray = json.optJSONArray("crit");
                if(jsonArray != null)
                {
                    ArrayList<CritiquePersSpec> array = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        CritiquePersSpec critiquePersSpec = CritiquePersSpec.fromJSONObject(jsonArray.getJSONObject(i));
                        if(critiquePersSpec != null)
                            array.add(critiquePersSpec);
                    }
                    return array;
                }
            }
            catch (JSONException ignore) {}
        }
        return null;
    }
}

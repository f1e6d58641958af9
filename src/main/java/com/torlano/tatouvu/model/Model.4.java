package com.torlano.tatouvu.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torlano.tatouvu.R;
import com.torlano.tatouvu.activities.ParentActivity;
import com.torlano.tatouvu.tools.RemoteExecutor;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each API call builds its parameters, then runs a RemoteExecutor; onAsyncCompletion parses the
 * body into fields of its listener, and onCompletion reads those fields to update state or invoke
 * the callback.
 */
public final class Model {

    /**
     * Receives the raw news response on success, or false and null on failure.
     */
    public interface GetNews_Callback {
        void onCompleted(boolean ok, String news);
    }

    public interface Liste_Repr_Callback {
        void onCompleted(boolean ok, ArrayList<Representation> repr);
    }

    /**
     * In onError, statusOK is true when the server answered with an ERR status, and then error
     * holds its description, "" if none was given; otherwise error is null and retry is false.
     */
    public interface Check_Repr_Callback {
        void onCompleted(Representation repr, int max_inv, int max_tp1, int max_tp2, int max_tp3, int max_tp4, int max_place);
        void onError(boolean statusOK, String error, boolean retry);
    }

    /**
     * resaID is the ID from the server for a new reservation, or the ID passed in for a
     * modification. onError follows the same rules as Check_Repr_Callback.
     */
    public interface Resa_Callback {
        void onCompleted(int resaID);
        void onError(boolean statusOK, String error, boolean retry);
    }

    private final Context appContext;

    private Config config;
    private User user;
    /**
     * Held weakly so the model does not keep an activity alive; every use checks get() for null
     * and casts the result to ParentActivity.
     */
    private WeakReference<Activity> lastActivity;
    private long lastStartMillis;

    // UpdateDevice API
    public void apiUpdateDevice() {
        String android_id = getAndroidID();
        List<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("app_identifier", getPackageName()));
        params.add(new Pair<>("app_version", getAppVersion()));
        params.add(new Pair<>("sys_os", "2"));
        params.add(new Pair<>("uuid", getDeviceUid()));
        // The device ID can be null; an empty string is sent instead so the parameter is always
        // present.
        params.add(new Pair<>("uuid_vendor", android_id != null ? android_id : ""));
        params.add(new Pair<>("sys_machine", Build.MODEL));
        params.add(new Pair<>("sys_vendor", Build.BRAND));
        params.add(new Pair<>("sys_version", Build.VERSION.RELEASE));
        params.add(new Pair<>("app_language", appContext.getString(R.string.current_language)));
        params.add(new Pair<>("sys_language", Locale.getDefault().getLanguage()));

        RemoteExecutor executor = new RemoteExecutor();
        executor.setUrl("https://www.reservations.example/w/wwa_API_UpdateDeviceJson");
        executor.setNameValuePairs(params);
        executor.setMethod("POST");
        executor.setName("apiUpdateDevice");
        executor.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            // These fields carry the parsed versions from onAsyncCompletion to onCompletion; they
            // stay 0 when the body is missing, unparsable or not OK, and then no version alert can
            // fire.
            int mini_version = 0;
            int last_version = 0;
            @Override
            public void onAsyncCompletion(boolean ok, String s) {
                if (ok && s != null) {
                    try {
                        JSONObject json = new JSONObject(s);
                        // Versions are taken only from a response whose status is OK.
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
                if (ok) {
                    int vCode = getAppVersionCode();
                    // A version code of 0 or below is treated as unknown, and no alert is shown.
                    if (vCode > 0) {
                        // Below the minimum version the alert passes true and is never throttled;
                        // lastStartMillis is reset to 0 as well.
                        if (vCode < mini_version) {
                            lastStartMillis = 0;
                            if (lastActivity != null && lastActivity.get() != null)
                                ((ParentActivity) lastActivity.get()).dialogAlertVersion(true);

                        } else if (vCode < last_version) {
                            SharedPreferences preferences = getSharedPreferences();
                            long last_alert_version = preferences.getLong("last_version_alert", 0);
                            long now = new Date().getTime();
                            // Alert at most once every 2 days
                            if (last_alert_version == 0 || Math.abs(now - last_alert_version) >= 172800000L) {
                                if (lastActivity != null && lastActivity.get() != null) {
                                    // The timestamp is written only when an activity can show the
                                    // dialog, so an alert skipped for lack of an activity does not
                                    // start the 2-day wait.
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
        if (googleAPI == ConnectionResult.SUCCESS) {

            // Get push token
            updateTokenPush();

        } else {

            // Only errors the user can resolve lead to an alert; other failures leave push
            // unregistered with no message.
            if (GoogleApiAvailability.getInstance().isUserResolvableError(googleAPI)) {

                // Alert update, at most once every 3 days
                SharedPreferences preferences = getSharedPreferences();

                long last_alert_google = preferences.getLong("last_google_alert", 0);
                long now = new Date().getTime();
                // 259200000 ms is 3 days (3 x 24 x 3600 x 1000); a stored 0 means this alert was
                // never shown.
                if (last_alert_google == 0 || Math.abs(now - last_alert_google) >= 259200000L) {
                    if (lastActivity != null && lastActivity.get() != null) {
                        ((ParentActivity) lastActivity.get()).dialogAlertPush(googleAPI);
                        // The timestamp is stored only after the dialog was requested on a live
                        // activity, so a missed alert is retried on the next call.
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

        // Any failure while asking for the token is dropped; the token is simply not sent.
        try {
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // A failed token task sends nothing.
                            if (!task.isSuccessful()) 
                                return;

                            String token = task.getResult();

                            // An empty or null token is not sent to the server.
                            if (token != null && !token.equals(""))
                                apiUpdateToken(token);
                        }
                    });

        } catch (Exception e) {
            // No need to output this error
        }
    }

    /**
     * Does nothing when no activity is available.
     */
    public void dialogAlert(String title, String msg) {
        if (lastActivity != null && lastActivity.get() != null)
            ((ParentActivity) lastActivity.get()).dialogAlert(title, msg);
    }

    // Config API
    public void apiGetConfig() {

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
                            // The raw response is cached only when it parsed into a Config, so
                            // config.json always holds a usable config.
                            conf = Config.fromJSONObject(json);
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
                // The field is replaced only when a new config was parsed; a failed call keeps the
                // previous config.
                if (ok && conf != null) {
                    // Save the config
                    config = conf;

                    // Send broadcast
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_config_updated");
                    // Limiting the broadcast to this package keeps other apps from receiving it.
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        executor.execute();
    }

    // GetNews API
    public void apiGetNews(final GetNews_Callback callback) {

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
                if (ok && s != null)
                    saveToFile(s, user != null ? "news_adh.html" : "news.html");
            }
            @Override
            public void onCompletion(boolean ok, String s) {
                if (ok && s != null) {
                    // The raw body is passed to the callback unparsed.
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

        // Must stay in step with the names used by apiGetNews.
        String news_file_name=  (user != null ? "news_adh.html" : "news.html");
        File cache = new File(appContext.getCacheDir(), news_file_name);
        if (cache.exists()) {

            // Check for max 1 week duration
            long last_file_date = cache.lastModified();
            long now = new Date().getTime();
            // 604800000 ms is 7 days (7 x 24 x 3600 x 1000); with Math.abs a file dated in the
            // future is also limited to that range.
            if (Math.abs(now - last_file_date) < 604800000L)
                return readFromFile(news_file_name);
        }
        return null;
    }

    // ListeRepr API
    public void apiListeRepr(int spec, final Liste_Repr_Callback callback) {

        // With no user the method returns without calling the callback, so callers must not wait
        // for one.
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
                                // An OK status yields a list even when "repr" is absent, so
                                // success can carry an empty list; entries that fail to parse are
                                // skipped.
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
                // The list is non-null only after an OK status, so a missing status, an ERR, or a
                // parse failure all report false.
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

        // With no user or no date the callback is never called.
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
            // Unlike apiListeRepr, ok alone counts as success here, so the callback can get true
            // with a null list when the status was missing, not OK, or the body failed to parse.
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

        // With no user the callback is never called.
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
                                // The server key is "max_places", not "max_place".
                                max_place = json.optInt("max_places", 0);

                            } else if (json.getString("status").equals("ERR")) {
                                // desc defaults to "", so error is non-null whenever the status is
                                // ERR, which is what selects the server-error branch below.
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
                // Three outcomes: a parsed representation gives onCompleted, an ERR status gives
                // onError with statusOK true, and anything else gives onError(false, null, false).
                // Status OK with a repr that fails to parse ends in the last branch.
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

        // With no user the callback is never called and no reservation is sent.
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
            // statusOK, not resa_id, decides success; resa_id stays 0 if the OK response has no
            // "resa" field.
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
                                // Only the status decides success here; the body carries no field
                                // that is read.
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
                // The caller is notified before the reservation list reload is started.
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

        // With no user the callback is never called and nothing is modified.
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
                    // The reported ID is the one passed in, since nothing is read from the
                    // response.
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
}

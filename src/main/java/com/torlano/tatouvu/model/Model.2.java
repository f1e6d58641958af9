package com.torlano.tatouvu.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;
import com.torlano.tatouvu.tools.RemoteExecutor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide state for the signed-in user, the four favorite lists and the reservations. Each api
 * method posts to the server through RemoteExecutor. On success it updates the matching list and
 * broadcasts a package-scoped "tatouvu_..." intent so screens can refresh.
 */
public final class Model {

    private final Context appContext;
    private User user;
    private ArrayList<SpecFavorite> specFavorites;
    private ArrayList<TheaFavorite> theaFavorites;
    private ArrayList<PersFavorite> persFavorites;
    private ArrayList<ReprFavorite> reprFavorites;
    private ArrayList<Reservation> reservations;

    /**
     * ok_net is transport success and ok_api is status "OK". error is the server "desc" on "ERR",
     * and needLogin is the server "retry" flag.
     */
    public interface OK_Callback { void onCompleted(boolean ok_net, boolean ok_api, String error, boolean needLogin); }
    public interface SpecFavorite_Callback { void onCompleted(boolean ok, ArrayList<SpecFavorite> arrayFavorite); }
    public interface TheaFavorite_Callback { void onCompleted(boolean ok, ArrayList<TheaFavorite> arrayFavorite); }

    /**
     * Refreshes the session from the stored token and reloads every list in one call. Does nothing
     * when no user is set.
     */
    public void apiRelogin() {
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
            // These stay null unless the status is "OK". onCompletion reads them to decide what to
            // store.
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
                                // Elements that fromJSONObject turns into null are skipped, so the
                                // list can be shorter than the array. A non-object element makes
                                // getJSONObject throw, which ends parsing.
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
                if (ok && content != null) {
                    // A status of "OK" without a "login" object changes nothing. So do a failed
                    // request and an unknown status. Only an explicit "ERR" takes the sign-out
                    // branch below.
                    if (statusOK && user_login != null) {
                        setUser(user_login);

                        // ---- sauvegarde du user en préférence
                        SharedPreferences.Editor prefEdit = getSharedPreferences().edit();
                        prefEdit.putString("token_user", user_login.getToken());
                        // Reads the field rather than user_login, so this line depends on the
                        // setUser call above and must stay after it.
                        JSONObject jo = user.toJSONObject();
                        if (jo != null) prefEdit.putString("json_user", jo.toString());
                        prefEdit.apply();

                        // A JSONException after statusOK was set can leave later lists null while
                        // user_login is already filled. Those lists become empty here instead of
                        // staying null. A key missing from the response also empties its list,
                        // because all five lists are replaced together.
                        specFavorites = (spec == null ? new ArrayList<SpecFavorite>() : spec);
                        theaFavorites = (thea == null ? new ArrayList<TheaFavorite>() : thea);
                        persFavorites = (pers == null ? new ArrayList<PersFavorite>() : pers);
                        reprFavorites = (repr == null ? new ArrayList<ReprFavorite>() : repr);
                        reservations = (resa == null ? new ArrayList<Reservation>() : resa);

                        // ---- envoi un event "user_updated"
                        Intent intent = new Intent();
                        intent.setAction("tatouvu_user_updated");
                        // Setting the package keeps the broadcast inside this app, so other apps'
                        // receivers never get it.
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
                        // Putting null removes the key, so a later read gets its default. apply()
                        // updates the in-memory preferences at once and writes to disk in the
                        // background.
                        prefEdit.putString("token_user", null);
                        prefEdit.putString("json_user", null);
                        prefEdit.apply();
                        setUser(null);

                        // ---- clear données
                        specFavorites.clear();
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
     * Needs no signed-in user and sends no token. The device is identified by uuid only.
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
                    // errorCode ends as one of three values: the server "code" on "ERR"; 999999
                    // when a response arrived without status "OK" and without a code; or 404 when
                    // the request itself failed.
                    if ((!statusOK) && (errorCode == 0))
                        errorCode = 999999;
                }
                else errorCode = 404;
            }
        });
        // The local sign-out below runs as soon as the request is started, whatever the server
        // answers. The user is therefore signed out even with no network.
        task.execute();

        // ---- enlève les données user des préférences
        SharedPreferences.Editor prefEdit = getSharedPreferences().edit();
        prefEdit.putString("token_user", null);
        prefEdit.putString("json_user", null);
        prefEdit.apply();
        setUser(null);

        // ---- clear données
        specFavorites.clear();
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
     * With no user, returns the site root instead of the login link.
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
     * On success, replaces specFavorites with the server list. Without a user it does nothing and
     * never calls back.
     */
    public void apiListeSpecFav(final SpecFavorite_Callback callback) {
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

                                // Assigned only after the whole array has parsed, so one bad
                                // element leaves resultArray null and the model untouched. A
                                // missing "spec" key gives an empty list, which then replaces the
                                // stored favorites.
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
                // The callback runs before specFavorites is replaced, so code inside it still sees
                // the old list and should use the argument instead. That argument is null on any
                // failure, and ok here means transport success only.
                if (callback != null) callback.onCompleted(ok, resultArray);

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
    public void apiAddSpecFav(final Spectacle spec, final OK_Callback callback) {
        // Returns without calling the callback when there is no user or no spectacle, so callers
        // get no completion in that case.
        if (user == null || spec == null) return;

        // ---- lancement de l'appel API
        final List<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
        values.add(new Pair<String, String>("app_identifier", getPackageName()));
        values.add(new Pair<String, String>("app_version", getAppVersion()));
        values.add(new Pair<String, String>("sys_os", "2"));
        values.add(new Pair<String, String>("token", user.getToken()));
        // The id is sent as decimal text, so 42 becomes "42".
        values.add(new Pair<String, String>("spec", "" + spec.getId()));

        RemoteExecutor task = new RemoteExecutor();
        task.setUrl("https://www.showtickets.example/w/wwa_API_AddFavSpec");
        task.setNameValuePairs(values);
        task.setMethod("POST");
        task.setName("apiAddSpecFav");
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
                // The local list changes before the callback, so the callback already sees the new
                // favorite. The isSpecFavorite check keeps a repeated add from inserting a
                // duplicate.
                if (statusOK) {
                    if (!isSpecFavorite(spec)) {
                        SpecFavorite favorite = SpecFavorite.fromSpectacle(spec);
                        if (favorite != null) specFavorites.add(favorite);
                    }
                }

                // error is the server "desc" only on "ERR" ("" if that key is absent) and null
                // otherwise. needLogin comes from the server "retry" flag.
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
                    // Removes by id only when the favorite is present locally. A delete the server
                    // accepts still reports success when nothing was stored here.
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
     * Same contract as the spectacle list: on success theaFavorites is replaced, and without a
     * user nothing runs and the callback is never called.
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
                // The callback runs first, with the list or null, and only then are the model
                // update and broadcast done.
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
     * Returns without calling the callback when there is no user or no theatre.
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
                    // The isTheaFavorite check keeps a repeated add from inserting the same
                    // theatre twice. The local list changes before the callback runs.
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
}

package com.torlano.tatouvu.model;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import com.torlano.tatouvu.tools.RemoteExecutor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model sends API requests and keeps the current user's notification count. Every request carries
 * the package name, the app version and a fixed sys_os value, and those tied to a user also carry
 * the user token.
 */
public final class Model {

    private Config config;
    private final Context appContext;
    private User user;

    /**
     * Result of calls that return no data: networkOK reports the transport, and statusOK that the
     * reply's status was OK.
     */
    public interface API_Callback {
        void onCompleted(boolean networkOK, boolean statusOK);
    }

    /**
     * In onError, network is true only when the server answered ERR. error is then its "desc",
     * which may be empty, and retry is its flag, which defaults to false.
     */
    public interface Resa_Callback {
        void onCompleted(int resaID);
        void onError(boolean network, String error, boolean retry);
    }
    public void apiSupResa(int resaID, final Resa_Callback callback) {
        // With no user the method returns before any request is sent and the callback is never
        // invoked, so a caller must not wait on it to learn that the call finished.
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

            // These fields carry the parsed result from onAsyncCompletion to onCompletion. A new
            // listener is built for each call, so values never carry over between requests. If
            // they were never set, the defaults lead to the failure branch.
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
                                // An ERR reply without "desc" still gives an empty, non-null
                                // error. The caller then gets onError(true, "", retry) rather than
                                // the network-failure branch.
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
                        // apiListeResa is called only on success and only after the callback has
                        // returned. A failed deletion triggers no reload.
                        callback.onCompleted(resaID);
                    }
                    apiListeResa();
                } else {
                    // A null error covers no connection, a null body, unparseable JSON, a missing
                    // or null status, and any status other than OK or ERR. All of these are
                    // reported the same way, as onError(false, null, false).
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

    public interface Reservation_Callback {
        void onCompleted(Reservation reservation);
        void onError(boolean network, String error, boolean retry);
    }

    public interface ListeNotif_Callback {
        /**
         * notifArray is null unless statusOK is true.
         */
        void onCompleted(boolean networkOK, boolean statusOK, ArrayList<Notification> notifArray);
    }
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
                                        // getJSONObject throws on an element that is not an
                                        // object, which aborts the whole parse. resultArray and
                                        // statusOK then keep their defaults, so the caller sees a
                                        // failure rather than a partial list.
                                        Notification curNotif = Notification.fromJSONObject(jsonArray.getJSONObject(i));
                                        if (curNotif != null) {
                                            nArray.add(curNotif);
                                        }
                                    }
                                }
                                // resultArray and statusOK are set only once the loop has
                                // finished. An OK reply with no "notif" array therefore gives an
                                // empty list with statusOK true.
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
                // The count and the broadcast follow the callback and happen only when the list
                // was parsed, so a failed refresh leaves the previous nb_notif as it was. The
                // count is the number of parsed entries: five JSON entries, one of which
                // Notification.fromJSONObject returns as null, give 4.
                if (networkOK && statusOK && user != null && resultArray != null) {
                    user.setNb_notif(resultArray.size());
                    Intent broadcast = new Intent();
                    broadcast.setAction("tatouvu_notifications_updated");
                    // setPackage limits delivery of this broadcast to receivers in the app's own
                    // package.
                    broadcast.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(broadcast);
                }
            }
        });
        remoteExecutor.execute();
    }

    public void apiDeleteNotif(Notification notif, final API_Callback callback) {
        // A null notification also returns silently without calling the callback.
        if (this.user == null || notif == null) return;

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", this.getPackageName()));
        params.add(new Pair<String, String>("app_version", this.getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", this.user.getToken()));
        // The notification id is sent as a decimal string.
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
                        // An ERR reply sets nothing here, so to the caller it looks the same as
                        // any other failure, with statusOK false.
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
                // The decrement stops at zero: 3 becomes 2, while 0 stays 0 even if the server
                // still held a notification.
                if (statusOK && user != null) {
                    int cur = user.getNb_notif();
                    if (cur > 0) {
                        user.setNb_notif(cur-1);
                    }
                }
                // nb_notif is updated before the callback so the callback already reads the new
                // count. The broadcast goes out afterwards.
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
                    // Deleting everything resets the local count to zero without fetching the list
                    // again.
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

    public interface Article_Callback {
        void onCompleted(Article article);
        void onError(boolean network, String error, boolean retry);
    }
    public void apiGetArticle(int articleID, final Article_Callback callback) {
        // There is no user check and no token here: the article, spectacle and theatre lookups run
        // without a logged-in user.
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
                                // A spectacle id of 0 means no linked spectacle. Otherwise the
                                // spectacle is taken from the locally held config, not from this
                                // reply.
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
                // Success needs a parsed article. An OK reply whose "arti" gives no Article
                // reaches the no-error branch and is reported as onError(false, null, false).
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
                // Only spec decides success. thea may still be null in onCompleted when the reply
                // has no usable "thea".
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
                                // An OK reply that yields no Theatre is later reported like a
                                // network failure, since error stays null.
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
                                // An OK reply that yields no Reservation is later reported like a
                                // network failure, since error stays null.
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

    public interface Profile_Callback {
        /**
         * profile is null whenever the request or the parse failed.
         */
        void onCompleted(boolean network, Profile profile);
    }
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
                // This callback runs on every completion. profile is null on any failure, and an
                // ERR reply is not told apart from a network error.
                if (callback != null) {
                    callback.onCompleted(networkOK, profile);
                }
            }
        });
        remoteExecutor.execute();
    }

    public Profile getProfileFromCache(int profileID) {
        // The cache file holds the full API response, so the profile is read from its "profile"
        // key, the same way as in apiGetProfile.
        String result = this.readFromFile("profile_"+profileID+".json");
        // A missing, empty or malformed cache file gives null.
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

    public interface Check_Critique_Callback {
        /**
         * The type flags come from top-level keys of the reply, not from the critique object, and
         * each defaults to false.
         */
        void onCompleted(Critique crit, boolean type1, boolean type2,
                         boolean type3, boolean type4);
        void onError(boolean network, String error, boolean retry);
    }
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
                                // statusOK is set before the optional parts are read. An OK reply
                                // without "crit" is still a success, with a null critique and each
                                // type flag false unless the reply sends it.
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
                // Success rests on statusOK alone, which onAsyncCompletion sets only when
                // networkOK was true.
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
}

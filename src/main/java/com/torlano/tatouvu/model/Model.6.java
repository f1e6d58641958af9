package com.torlano.tatouvu.model;

import android.util.Pair;
import com.torlano.tatouvu.tools.RemoteExecutor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the logged-in user and runs the remote API calls. Every api* method returns at once
 * without calling its callback when no user is set, so callers get no notice of that case.
 */
public final class Model {

    private User user;

    /**
     * Reports the result of adding or deleting a critique. onError gets with_desc true only when
     * the server answered with status ERR; desc can then be an empty string if the reply had no
     * "desc".
     */
    public interface Critique_Callback {
        public void onError(boolean with_desc, String desc, boolean retry);
        public void onCompleted(int id);
    }

    /**
     * On failure statusOK is false, the three counters are 0 and the list is null; the counters
     * echo the server's reply, not the request.
     */
    public interface CritiqueForProfile_Callback {
        public void onCompleted(boolean statusOK, int _nb, int _offset, int _limit, ArrayList<CritiqueForProfile> _crit);
    }

    /**
     * statusOK false comes with a null list; true comes with a list that is never null but may be
     * empty.
     */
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

    public void apiAddCritique(int _spec, int _crit, String _texte, int _smiley, int _star,
                               int _t1, int _t2, int _t3, int _t4, final Critique_Callback c) {

        // Without a user there is no token to send, so the request is never made and c is never
        // called.
        if (user == null) return;

        List<Pair<String, String>> POST_parameters = new ArrayList<>();
        POST_parameters.add(new Pair<>("app_identifier", getPackageName()));
        POST_parameters.add(new Pair<>("app_version", getAppVersion()));
        // Sent as a fixed value with every request below.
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

            // These fields carry the parsed reply from onAsyncCompletion to onCompletion, which
            // reads nothing else from the response.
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
                            // Any status other than OK or ERR leaves statusOK false and error
                            // null, so onCompletion reports it like a network failure.
                            if (root.getString("status").equals("OK")) {
                                statusOK = true;
                                crit_id = root.optInt("id_crit", 0);
                            } else if (root.getString("status").equals("ERR")) {
                                // An empty default rather than null keeps an ERR reply reported
                                // through onError(true, ...), even without a description.
                                error = root.optString("desc", "");
                                retry = root.optBoolean("retry", false);
                            }
                        }
                    } catch (JSONException ignored) { }
                }
            }

            @Override
            public void onCompletion(boolean result, String jsonStr) {
                // The callback runs before the counter update, so it still sees the old critique
                // count.
                if (statusOK) {
                    if (c != null)
                        c.onCompleted(crit_id);
                    // The count goes up only when the request used _crit 0 and the server returned
                    // a nonzero id; a nonzero _crit leaves it unchanged.
                    if (crit_id != 0 && _crit == 0 && user != null) {
                        user.setNb_critiques(user.getNb_critiques() + 1);
                    }
                } else {
                    // Network failure, unreadable JSON or an unknown status all end here with no
                    // description and retry false.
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
                    // Passes back the id that was requested, since this reply carries no id.
                    if (c != null)
                        c.onCompleted(_crit);
                    if (user != null) {
                        int nb = user.getNb_critiques();
                        // The count never drops below 0, even if the local count is already out of
                        // step with the server.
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
     * _offset and _limit go to the server as given; the callback receives the values the server
     * sends back.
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
                                // A single entry that is not a JSON object throws and skips the
                                // rest of the parse.
                                for (int i=0 ; i<cArray_json.length() ; i++) {
                                    CritiqueForProfile cr = CritiqueForProfile.fromJSONObject(cArray_json.getJSONObject(i));
                                    // Entries that fromJSONObject rejects are dropped, so the list
                                    // can be shorter than the reported nb.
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
                            // Parsing happens before statusOK is set and before the cache write,
                            // so an entry that throws leaves statusOK false and the cached file as
                            // it was.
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
                            // user is read again at response time, so the file is named after
                            // whoever is logged in when the reply arrives.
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
     * Returns null when there is no user, no or empty file, unreadable JSON or no "resa" array; an
     * empty array gives an empty list. The status is not checked here because only OK replies are
     * written.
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
                            // A malformed entry throws and drops the whole cached list, not just
                            // that entry.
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
                            // This cache file is shared by all users, but it is read back only
                            // while a user is set.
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
     * Reads the file written by apiForumListCatego; returns null under the same conditions as
     * getPastResaFromCache.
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
                            // One cache file per category, so lists from different categories do
                            // not overwrite each other.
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
     * Category 0 is never read from the cache and always gives null.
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
     * Lists messages across all categories. It reuses the request name of the per-category
     * overload but has its own endpoint and cache file.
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
                            // Kept apart from the per-category files so the two lists do not
                            // overwrite each other.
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
     * Reads the file written by the overload without a category, never a per-category file.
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
                            // optJSONObject gives null when "sujet" is absent or not an object;
                            // what then reaches the callback depends on fromJSONObject.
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
                            // The whole reply is cached, subject included, one file per message
                            // id.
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
     * Returns only the cached replies, not the subject stored in the same file. An id of 0 always
     * gives null.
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
}

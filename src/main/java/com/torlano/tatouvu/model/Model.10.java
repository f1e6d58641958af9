package com.torlano.tatouvu.model;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Pair;
import com.torlano.tatouvu.tools.RemoteExecutor;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current user and the personal favorites list behind a set of POST calls. Every call
 * sends the same four fields first: app_identifier, app_version, sys_os fixed at "2", and the
 * user's token. Each call gets a new completion listener, so the parse state kept in listener
 * fields is never shared between two requests.
 */
public final class Model
{
    /**
     * While this is null, every call that needs a token returns at once without sending anything
     * and without calling its callback. The two crit-list calls are the exception: they still
     * send, with an empty token.
     */
    private User						user = null;
    private ArrayList<PersFavorite> 	persFavorites;

    // wwa_API_GetProfilePerso
    public interface ProfilePerso_Callback
    {
        void onCompleted(boolean statusOK, ProfilePerso profile);
    }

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
        // The profile is parsed in onAsyncCompletion and only handed over in onCompletion. The
        // listener field carries it from one to the other, so both steps must keep reading and
        // writing the same field.
        httpRequest.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
        {
            ProfilePerso profile = null;

            @Override
            public void onAsyncCompletion(boolean statusOK, String result)
            {
                if (statusOK && result != null)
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
            public void onCompletion(boolean statusOK, String result)
            {
                // statusOK here is the transport flag, not the server's "status". A completed
                // request whose status is not "OK", or that has no "profile" object, still reports
                // true with a null profile.
                if(callback != null)
                    callback.onCompleted(statusOK, profile);
            }
        });
        httpRequest.execute();
    }


    // wwa_API_UpdateProfile
    public interface OK_Callback
    {
        void onCompleted(boolean statusCompleted, boolean statusOK, String message, boolean retry);
    }

    public void apiUpdateProfile(String pseudo, String presentation, int photo, final OK_Callback callback)
    {
        if(user == null)
            return;

        // Null pseudo and presentation become empty strings, so no null value ever reaches the
        // request pairs.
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
        // The photo choice is sent as its decimal text, e.g. 3 becomes "3".
        nameValuePairs.add(new Pair<>("choix_photo", String.valueOf(photo)));

        RemoteExecutor httpRequest = new RemoteExecutor();

        httpRequest.setUrl("https://www.server.example/w/wwa_API_UpdateProfile");
        httpRequest.setNameValuePairs(nameValuePairs);
        httpRequest.setMethod("POST");
        httpRequest.setName("apiUpdateProfile");
        httpRequest.setOnCompletionListener(new RemoteExecutor.OnCompletionListener()
        {
            // error stays null when the server says "OK", when the transport fails, when the body
            // is not JSON, or when the status is neither "OK" nor "ERR". It becomes "" only when
            // the status is "ERR" and there is no "desc". Callers telling these cases apart must
            // check statusCompleted and statusOK, not the message.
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
        if(user == null)
            return;

        // A null bitmap returns without a request and without a callback, just like a null user.
        if(bitmap == null)
            return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 80 trades size for fidelity. Android's Base64.CRLF ends each wrapped
        // line of about 76 characters with "\r\n" instead of "\n", and those breaks are part of
        // the "data" field that is sent.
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
        // An empty "data" field is sent rather than a missing one when no encoded image is
        // available.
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
        void onCompleted(boolean statusOK, ArrayList<PublicMessage> resultArray);
    }

    public void apiListePublicMessages(int last, final PublicMessage_Callback callback)
    {
        if(user == null)
            return;

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", "2"));
        nameValuePairs.add(new Pair<>("token", user.getToken()));
        // "last" is sent as decimal text.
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
                            // An "OK" response without a "mess" array gives an empty list with
                            // statusOK true. Entries that fromJSONObject turns into null are
                            // skipped. An element that is not a JSON object throws, so the whole
                            // list is dropped and the caller gets false and null, not a partial
                            // list.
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
                                // resultArray is only set after the loop finishes, so a failure
                                // part-way through never exposes a half-built list.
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
                // Unlike the profile call, this passes the server's status, so a completed request
                // that was not "OK" reports false.
                if(callback != null)
                    callback.onCompleted(statusOK, resultArray);
            }
        });
        httpRequest.execute();
    }

    // wwa_API_SendPublicMess
    public interface SendPublic_Callback
    {
        void onCompleted(int mess_id);
        void onError(boolean status, String message, boolean retry);
    }

    public void apiSendPublicMessage(String texte, final SendPublic_Callback callback)
    {
        if(user == null)
            return;

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("app_identifier", getPackageName()));
        nameValuePairs.add(new Pair<>("app_version", getAppVersion()));
        nameValuePairs.add(new Pair<>("sys_os", "2"));
        nameValuePairs.add(new Pair<>("token", user.getToken()));
        // texte is passed on unchanged, including null.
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
                                // A missing "id_mess" gives 0, so 0 does not prove the send failed
                                // once onCompleted is reached.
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
                // Only one of onCompleted and onError is ever called for each request.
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
        void onCompleted(PersFavorite contact);
        void onError(boolean status, String message, boolean retry);
    }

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
                                // statusOK is set before the contact is read, so an "OK" answer
                                // can reach onCompleted with a null contact.
                                statusOK = true;
                                JSONObject object = json.optJSONObject("contact");
                                contact = PersFavorite.fromJSONObject(object);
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
                    // The contact is added to the favorites only when it is non-null and its id is
                    // not already there, so repeated searches do not add the same person twice.
                    // This happens before the callback, so the callback already sees the updated
                    // list.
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
        void onCompleted(boolean statusOK, ArrayList<CritiquePersSpec> resultArray);
    }

    /**
     * No user is needed here. Without one, an empty token is sent and the request still goes out.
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
                                // Same parsing rules as the public messages: a missing "crit"
                                // gives an empty list, null entries are skipped, and an element
                                // that is not an object drops the whole result.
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
                                // The raw response text is cached only after the whole list has
                                // parsed and the status is "OK". A failed or malformed answer
                                // therefore never overwrites the last good cache. The file keeps
                                // the full response, including "status", and the cache reader uses
                                // only "crit".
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
                // Passes the transport flag, not statusOK. A completed request whose status is not
                // "OK" reports true with a null list.
                if(callback != null)
                    callback.onCompleted(statusCompleted, resultArray);
            }
        });
        httpRequest.execute();
    }

    /**
     * Rebuilds the list from the last cached "OK" response. It returns null when the file is
     * absent or empty, when the content is not JSON, when there is no "crit" array, or when any
     * element is not an object. An empty "crit" array returns an empty list, so callers can tell
     * "nothing cached" from "cached but empty".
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
     * Same as apiListCritAdh, but with its own endpoint and its own cache file, so the two lists
     * never overwrite each other.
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
                                // Kept separate from crit_last_adh.json. getCritiquesAmbaFromCache
                                // reads only this name, so the two must stay in step.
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
     * Same return rules as getCritiquesAdhFromCache, applied to the amba cache file.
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

    public interface SpecFavorite_Callback
    {
        void onCompleted(boolean statusOK, ArrayList<SpecFavorite> resultArray);
    }

    public interface TheaFavorite_Callback
    {
        void onCompleted(boolean statusOK, ArrayList<TheaFavorite> resultArray);
    }

    public interface PersFavorite_Callback
    {
        void onCompleted(boolean statusOK, ArrayList<PersFavorite> resultArray);
    }

    public interface API_Callback
    {
        void onCompleted(boolean statusCompleted, boolean statusOK);
    }

    public interface ListCrit_Callback
    {
        void onCompleted(boolean statusOK, int count, ArrayList<CritiqueForSpec> resultArray);
    }

    public interface GetNews_Callback
    {
        void onCompleted(boolean statusOK, String news);
    }

    public interface Liste_Repr_Callback
    {
        void onCompleted(boolean statusOK, ArrayList<Representation> resultArray);
    }

    public interface Check_Repr_Callback
    {
        void onCompleted(Representation representation, int value1, int value2, int value3, int value4, int value5, int value6);
        void onError(boolean status, String message, boolean retry);
    }

    public interface Resa_Callback
    {
        void onCompleted(int id);
        void onError(boolean status, String message, boolean retry);
    }

    public interface ListeNotif_Callback
    {
        void onCompleted(boolean statusCompleted, boolean statusOK, ArrayList<Notification> resultArray);
    }

    public interface Article_Callback
    {
        void onCompleted(Article article);
        void onError(boolean status, String message, boolean retry);
    }

    public interface Spectacle_Callback
    {
        void onCompleted(Spectacle spectacle, Theatre theatre);
        void onError(boolean status, String message, boolean retry);
    }

    public interface Theatre_Callback
    {
        void onCompleted(Theatre theatre);
        void onError(boolean status, String message, boolean retry);
    }

    public interface Reservation_Callback
    {
        void onCompleted(Reservation reservation);
        void onError(boolean status, String message, boolean retry);
    }

    public interface Profile_Callback
    {
        void onCompleted(boolean statusOK, Profile profile);
    }

    public interface Check_Critique_Callback
    {
        void onCompleted(Critique critique, boolean flag1, boolean flag2, boolean flag3, boolean flag4);
        void onError(boolean status, String message, boolean retry);
    }

    public interface Critique_Callback
    {
        void onCompleted(int id);
        void onError(boolean status, String message, boolean retry);
    }

    public interface CritiqueForProfile_Callback
    {
        void onCompleted(boolean statusOK, int value1, int value2, int value3, ArrayList<CritiqueForProfile> resultArray);
    }

    public interface ListPastResa_Callback
    {
        void onCompleted(boolean statusOK, ArrayList<PastResa> resultArray);
    }

    public interface ForumCategory_Callback
    {
        void onCompleted(boolean statusOK, ArrayList<ForumCategory> resultArray);
    }

    public interface ForumMessage_Callback
    {
        void onCompleted(boolean statusOK, ArrayList<ForumMessage> resultArray);
    }

    public interface ForumReponse_Callback
    {
        void onCompleted(boolean statusOK, ForumMessage message, ArrayList<ForumMessage> resultArray);
    }

    public interface SendForum_Callback
    {
        void onCompleted(int id);
        void onError(boolean status, String message, boolean retry);
    }

    public interface PrivateContact_Callback
    {
        void onCompleted(boolean statusOK, ArrayList<PrivateContact> resultArray);
    }

    public interface PrivateMessage_Callback
    {
        void onCompleted(boolean statusOK, ArrayList<PrivateMessage> resultArray);
    }

    public interface SendPrivate_Callback
    {
        void onCompleted(int id);
        void onError(boolean status, String message, boolean retry);
    }

    public interface ListBlocked_Callback
    {
        void onCompleted(boolean statusOK, ArrayList<PrivateContact> resultArray);
    }

    public interface ListSpecDate_Callback
    {
        void onCompleted(boolean statusOK, ArrayList<SpecDate> resultArray);
    }

    public interface ListSansCarte_Callback
    {
        void onCompleted(boolean statusOK, ArrayList<SansCarte> resultArray);
    }

    public interface SansCarte_Callback
    {
        void onCompleted(int id);
        void onError(boolean status, String message, boolean retry);
    }

    public interface GetPref_Callback
    {
        void onCompleted(boolean statusOK, Preference preference);
    }

    public interface SetPref_Callback
    {
        void onCompleted(boolean statusOK);
    }

    public interface ListSpec_Callback
    {
        void onCompleted(boolean statusOK, ArrayList<Spectacle> resultArray, String message, boolean flag);
    }

    public interface GetPerso_Callback
    {
        void onCompleted(boolean statusOK, DataPerso dataPerso);
    }
}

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
 * Holds the signed-in user and the cached lists of favourites and reservations. Each api method
 * posts one request, updates the matching list only on a status of "OK", and then broadcasts an
 * action limited to this app's package.
 */
public final class Model {
    private final Context appContext;
    private User user;

    private ArrayList<PersFavorite> persFavorites;
    private ArrayList<ReprFavorite> reprFavorites;
    private ArrayList<Reservation> reservations;

    /**
     * requestOk is the transport result, statusOK is true only for an "OK" status, error is the
     * server's "desc" for "ERR", and retry is the server's retry flag. A call can succeed at the
     * transport level while statusOK is false.
     */
    public interface OK_Callback {
        void onCompleted(boolean requestOk, boolean statusOK, String error, boolean retry);
    }
    public interface API_Callback {
        void onCompleted(boolean requestOk, boolean statusOK);
    }

    /**
     * The meaning of the first argument depends on the caller. apiListePersFav passes the
     * transport result, while apiListeFollowers passes statusOK.
     */
    public interface PersFavorite_Callback {
        void onCompleted(boolean requestOk, ArrayList<PersFavorite> persFavorites);
    }

    /**
     * specID is passed back so a listener handling several shows can match each reply to its
     * request.
     */
    public interface ListCrit_Callback {
        void onCompleted(boolean requestOk, int specID, ArrayList<CritiqueForSpec> spectacles);
    }

    public void apiDeleteTheaFav(Theatre thea, final OK_Callback okCallback) {
        // With no user or no theatre, nothing is sent and okCallback is never called. Callers must
        // not wait on it in that case.
        if(user==null || thea==null) return;
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", getPackageName()));
        params.add(new Pair<String, String>("app_version", getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        params.add(new Pair<String, String>("token", user.getToken()));
        // The id is sent as its decimal text, so 42 becomes "42".
        params.add(new Pair<String, String>("thea", thea.getId()+""));
        RemoteExecutor exe = new RemoteExecutor();
        exe.setUrl("https://www.spectacles-api.example/w/wwa_API_DeleteFavThea");
        exe.setNameValuePairs(params);
        exe.setMethod("POST");
        exe.setName("apiDeleteTheaFav");
        exe.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
            // These fields carry what onAsyncCompletion parsed over to onCompletion. One listener
            // instance is created per request, so calls never share them.
            boolean statusOK = false;
            String error = null;
            boolean retry = false;
            // statusOK turns true only for a status of exactly "OK". An "ERR" status fills error
            // and retry. A missing or other status, a false b, a null body or unparsable JSON all
            // leave statusOK false, error null and retry false.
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
                                // An "ERR" reply without "desc" yields an empty string, not null.
                                // A null error therefore means no "ERR" status was read.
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
                        // The delete is skipped when the theatre is not cached, so a server-side
                        // removal of an unknown favourite still reports success and broadcasts.
                        deleteTheaFavoriteById(thea.getId());
                    }
                }
                // The order matters. The local list is changed first, so the callback already sees
                // the new state. The broadcast comes last, after the caller has been told.
                if(okCallback!=null) okCallback.onCompleted(b, statusOK, error, retry);
                if(statusOK) {
                    //Envoi de l'info aux interessés
                    Intent intent = new Intent();
                    intent.setAction("tatouvu_thea_favorites_updated");
                    // setPackage restricts delivery to receivers in this app. Receivers must
                    // register the same action string.
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }
        });
        exe.execute();
    }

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
                                        // Entries that fromJSONObject rejects are dropped, not
                                        // kept as null. Five entries with one rejected give a list
                                        // of four.
                                        if (pers_fav != null) {
                                            att.add(pers_fav);
                                        }
                                    }
                                }
                                // resultArray is assigned only after the whole loop has run. If
                                // any entry makes getJSONObject throw, the catch leaves it null
                                // and statusOK false, so a half-read list is never handed on.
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
                    // The callback runs before persFavorites is replaced, so inside it
                    // persFavorites still holds the previous list. Its first argument is b, the
                    // transport result, not statusOK. The list is null when the status is missing,
                    // is not "OK", or the body fails to parse, so callers must test it for null.
                    okCallback.onCompleted(b, resultArray);
                }
                // b and statusOK are both checked, so a failed request never replaces the cached
                // list, not even with an empty one.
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
                        // fromProfile may give null. Then the server still counts it as a
                        // favourite, but the local list lacks it until apiListePersFav refreshes
                        // it.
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
                // Unlike apiListePersFav, the first argument here is statusOK, not b. The result
                // is never stored in persFavorites and no broadcast is sent.
                if(okCallback!=null) okCallback.onCompleted(statusOK, resultArray);
            }
        });
        exe.execute();
    }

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
     * Has no callback. The reservation list, the count and the broadcast are still updated on
     * success.
     */
    public void apiListeResa(){
        apiListeResa(null);
    }

    /**
     * Interroge le serveur pour les réservations : met à jour la liste. Lance un evenement interne si positif
     */
    public void apiListeResa(final API_Callback okCallback) {
        // With no user, nothing is sent, and a given callback is never called.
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
                // As in apiListePersFav, the callback gets the transport result and runs before
                // reservations, the reservation count and the broadcast are updated.
                if(okCallback!=null) okCallback.onCompleted(b, statusOK);
                if(b && statusOK && resultArray!=null) {
                    reservations = resultArray;
                    // user is read again because the field may have changed while the request was
                    // running. The count follows the fresh list: three parsed reservations give
                    // setNb_resa(3).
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

    public void apiListCrit(final int specID, final ListCrit_Callback okCallback) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("app_identifier", getPackageName()));
        params.add(new Pair<String, String>("app_version", getAppVersion()));
        params.add(new Pair<String, String>("sys_os", "2"));
        // This is the only request that does not need a user. When nobody is signed in, an empty
        // token is sent instead of returning early.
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
                if(okCallback!=null) okCallback.onCompleted(b, specID, resultArray);
            }
        });
        exe.execute();
    }

    /**
     * Returns null when the file is missing or empty, does not parse, or has no "crit" array.
     * Returns an empty list when the array is empty. Any entry that makes getJSONObject throw
     * discards the whole list. The cached status is not checked, because only "OK" bodies are
     * written.
     */
    public ArrayList<CritiqueForSpec> getCritiquesFromCache(int specId) {
        ArrayList<CritiqueForSpec> att;
        //recherche depuis fichier
        String json = readFromFile("crit_spec_" + specId + ".json");
        // An empty file is treated like a missing one, and JSONObject is not asked to parse it.
        if(json!=null && json.length()>0) {
            try {
                JSONObject object = new JSONObject(json);
                JSONArray jarray = object.optJSONArray("crit");
                if (jarray != null) {
                    att = new ArrayList<CritiqueForSpec>();
                    // Rejected entries are dropped just as they are for a live reply, so cached
                    // and fresh results hold the same entries.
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
}

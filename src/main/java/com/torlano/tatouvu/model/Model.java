package com.torlano.tatouvu.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import androidx.preference.PreferenceManager;
import com.google.firebase.FirebaseApp;
import com.torlano.tatouvu.tools.RemoteExecutor;

import java.io.BufferedInputStream;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Model {

    public interface OK_Callback {
        void onCompleted(boolean success, boolean statusOK, String error, boolean retry);
    }

    private static Model instance = null;
    private final Context appContext;
    private Config config;
    private static final String PREF_DEVICE_ID = "deviceID";
    private static final String PREF_DEVICE_MODEL = "tatouvu_device_model";

    private Model(Context appContext) {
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

    public static Model getInstance(Context appContext) {
        if (instance == null) {
            instance = new Model(appContext);
            instance.load();
        }
        return instance;
    }

    public static Model getInstance() {
        return instance;
    }

    // ===== perso
    private String app_identifier = null;
    private String app_version = null;
    private String device_uid = null;
    private HashMap<String, ArrayList<HashMap<String, String>>> referenceMap = null;
    private ArrayList<SpecFavorite> specFavorites;
    private ArrayList<TheaFavorite> theaFavorites;
    private ArrayList<PersFavorite> persFavorites;
    private ArrayList<ReprFavorite> reprFavorites;
    private ArrayList<Reservation> reservations;
    private User user;
    private int nbCurrentActivities;
    private int nbCurrentTasks;
    private long lastStartMillis;

    private void load() {

        config = Config.readFromCache(appContext);

        if (config == null) config = Config.readFromResource(appContext);

        if (config == null) config = new Config();

        SharedPreferences prefs = getSharedPreferences();
        String json = prefs.getString("json_user", null);
        if (json != null) {
            try {
                User user = User.fromJSONObject(new JSONObject(json));
                if (user != null) this.user = user;
            } catch (Exception ignored) {
            }
        }

        try {
            FirebaseApp.initializeApp(appContext);
        } catch (Exception ignored) {
        }

    }

    private void start() {

        long now = (new Date()).getTime();
        long delta = Math.abs(now - lastStartMillis);

        if (delta > 2 * 60 * 1000) {
            apiUpdateDevice();
            apiRelogin();
            registerPush();
        }

        delta = Math.abs(config.getLastModified() - now);
        if (delta >= 30 * 60 * 1000) {
            apiGetConfig();
        }

        lastStartMillis = now;
    }

    private void stop() {
        referenceMap = null;
    }

    // ==== indiquer l'état de nos activities

    @SuppressWarnings("FieldCanBeLocal")
    private WeakReference<Activity> lastActivity;

    public void startActivity(Activity activity) {

        lastActivity = new WeakReference<>(activity);

        if (nbCurrentActivities == 0) {
            start();
        }

        nbCurrentActivities++;
    }

    public void stopActivity() {

        nbCurrentActivities--;
        if (nbCurrentActivities <= 0) {
            stop();
        }

    }

    public boolean isAppInForeground() {
        return nbCurrentActivities > 0;
    }

    public void onCreateTask() {
        nbCurrentTasks++;
    }

    public void onDestroyTask() {
        nbCurrentTasks--;
    }

    // ==== Chargement de data ressource ou data cache

    private void closeInputStream(InputStream inputStream) {
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException ignored) {
        }
    }

    public String getResourceFile(int resId) {
        InputStream is = appContext.getResources().openRawResource(resId);
        String dataProp = stream2String(is);
        closeInputStream(is);

        return dataProp;
    }

    public InputStream getDataInputStreamModels(Context context, int resId) {
        return context.getResources().openRawResource(resId);
    }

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

    public void saveToFile(String inputData, String fileName) {

        // creation du fichier
        if (inputData != null && inputData.length() > 0) {
            try {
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

    public static String stream2String(InputStream in) {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            StringBuilder output = new StringBuilder();
            char[] buffer = new char[4096];
            int charRead;
            while ((charRead = inputStreamReader.read(buffer)) > 0) {
                output.append(buffer, 0, charRead);
            }
            inputStreamReader.close();
            return output.toString();
        } catch (Exception ignored) {
        }
        return null;
    }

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
        return specFavorites;
    }

    public ArrayList<TheaFavorite> getTheaFavorites() {
        return theaFavorites;
    }

    public ArrayList<PersFavorite> getPersFavorites() {
        return persFavorites;
    }

    public ArrayList<ReprFavorite> getReprFavorites() {
        return reprFavorites;
    }

    public ArrayList<Reservation> getReservations() {
        return reservations;
    }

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

    public boolean isSpecFavorite(int id) {
        if (user == null) return false;
        if (specFavorites == null) return false;
        for (int i = 0; i < specFavorites.size(); i++) {
            if (specFavorites.get(i).getId() == id) return true;
        }
        return false;
    }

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

    public boolean isTheaFavorite(int id) {
        if (user == null) return false;
        if (theaFavorites == null) return false;
        for (int i = 0; i < theaFavorites.size(); i++) {
            if (theaFavorites.get(i).getId() == id) return true;
        }
        return false;
    }

    public boolean isPersFavorite(int id) {
        if (user == null) return false;
        if (persFavorites == null) return false;
        for (int i = 0; i < persFavorites.size(); i++) {
            if (persFavorites.get(i).getId() == id) return true;
        }
        return false;
    }

    public boolean isReprFavorite(int id) {
        if (user == null) return false;
        if (reprFavorites == null) return false;
        for (int i = 0; i < reprFavorites.size(); i++) {
            if (reprFavorites.get(i).getId() == id) return true;
        }
        return false;
    }

    public boolean isReprFavorite(Representation spectacle) {
        if (spectacle != null) return isReprFavorite(spectacle.getId());
        return false;
    }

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

    public SharedPreferences getSharedPreferences() {
        return appContext.getSharedPreferences("tatouvu.model.user", Context.MODE_PRIVATE);
    }

    public String getLastCarteUser() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString("wCarte_user", null);
    }

    public Context getAppContext() {
        return appContext;
    }

    // ===== gestion des attribut de base

    public void setUser(User u) {
        user = u;
    }

    public User getUser() {
        return user;
    }

    public Config getConfig() {
        return config;
    }

    public boolean didShowMenuOnce() {

        SharedPreferences prefs = getSharedPreferences();
        if (prefs.getBoolean("did_show_menu_once", false)) {
            return true;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("did_show_menu_once", true);
        editor.apply();

        return false;
    }

    // ==== gestions des data encodage

    public String md5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                String h = Integer.toHexString(anArray & 0xFF);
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
        if (app_identifier == null) {
            app_identifier = appContext.getPackageName();
        }
        return app_identifier;
    }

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

        return app_version == null ? "" : app_version;
    }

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

    private String getDeviceUid() {

        if (device_uid != null) return device_uid;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        device_uid = settings.getString(PREF_DEVICE_ID, null);

        String model = Build.MODEL;
        String sBuildModelCache = settings.getString(PREF_DEVICE_MODEL, null);


        // on suppose si le sBuildModelCache est vide que model est aussi vide car cela signifique que on a jamais sauver notre model
        if (model != null && model.length() > 0 && sBuildModelCache != null && sBuildModelCache.length() > 0 && !sBuildModelCache.equals(model)) {
            device_uid = null;
        }

        if (sBuildModelCache == null || sBuildModelCache.length() == 0 || (model != null && model.length() > 0 && !sBuildModelCache.equals(model))) {
            // soir que pas défini, soit model différent
            settings.edit().putString(PREF_DEVICE_MODEL, model).apply();
        }

        if (device_uid != null && device_uid.length() > 0) {
            return device_uid;
        }

        // nouveau device
        String aid = getAndroidID();
        if (aid == null || aid.length() == 0 || aid.equals("9774d56d682e549c")) {
            aid = UUID.randomUUID().toString();
            device_uid = md5(getPackageName() + aid);
        } else {
            device_uid = md5(getPackageName() + aid);
        }
        settings.edit().putString(PREF_DEVICE_ID, device_uid).apply();

        return device_uid;
    }

    // ==== Gestion avec l'API

    public void apiLogin(final String carte, String password, final OK_Callback callback) {

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("app_identifier", getPackageName()));
        params.add(new Pair<>("app_version", getAppVersion()));
        params.add(new Pair<>("sys_os", "2"));
        params.add(new Pair<>("uuid", getDeviceUid()));
        params.add(new Pair<>("carte", carte));
        params.add(new Pair<>("password", md5(password)));

        RemoteExecutor e = new RemoteExecutor();
        e.setUrl("https://www.showguide.example/w/wwa_API_LoginJson");
        e.setNameValuePairs(params);
        e.setMethod("POST");
        e.setName("apiLogin");
        e.setOnCompletionListener(new RemoteExecutor.OnCompletionListener() {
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
                if (success) {
                    if (data != null) {
                        try {

                            JSONObject jRoot = new JSONObject(data);

                            if (!jRoot.isNull("status")) {
                                String status = jRoot.getString("status");
                                if (status.equals("OK")) {

                                    statusOK = true;

                                    JSONObject jLogin = jRoot.optJSONObject("login");
                                    if (jLogin != null) {
                                        u = User.fromJSONObject(jLogin);
                                    }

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

                if (statusOK && u != null) {
                    Model.this.setUser(u);
                    SharedPreferences prefs = getSharedPreferences();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token_user", u.getToken());
                    editor.putString("wCarte_user", u.getCarte());
                    JSONObject jUser = user.toJSONObject();
                    if (jUser != null) editor.putString("json_user", jUser.toString());
                    editor.apply();
                    Model.this.specFavorites = (specList == null) ? new ArrayList<SpecFavorite>() : specList;
                    Model.this.theaFavorites = (theaList == null) ? new ArrayList<TheaFavorite>() : theaList;
                    Model.this.persFavorites = (persList == null) ? new ArrayList<PersFavorite>() : persList;
                    Model.this.reprFavorites = (reprList == null) ? new ArrayList<ReprFavorite>() : reprList;
                    Model.this.reservations = (resaList == null) ? new ArrayList<Reservation>() : resaList;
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

                if (callback != null) callback.onCompleted(success, statusOK, error, retry);

            }
        });
        e.execute();
    }

}

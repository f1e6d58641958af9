/*
 * Handles Firebase Cloud Messaging events. New registration tokens are forwarded to the shared
 * Model. Each incoming data message becomes either an in-app broadcast or a system notification,
 * chosen by Model.isAppInForeground. onCreate registers the notification channel on Android 8 and
 * later before messages are handled. onMessageReceived reads a title, a text and an optional
 * sound, plus five numeric ids that arrive either as one JSON string or as separate keys. Those
 * ids become intent extras in both paths.
 */
package com.torlano.tatouvu.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torlano.tatouvu.R;
import com.torlano.tatouvu.activities.MainActivity;
import com.torlano.tatouvu.model.Model;

import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmListenerService extends FirebaseMessagingService {
    /**
     * Keep this id stable: the system stores a channel's settings under it, and notifications
     * built on Android 8+ are posted to it.
     */
    private final static String channelId = "tatouvu_push";

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_SOUND = "sound";
    private static final String EXTRA_BAB = "bab";

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android 8 (API 26); earlier versions set the sound on each
        // notification instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null)
                return;

            // An existing channel keeps the settings the user changed, so it is created only once;
            // later runs only refresh its name.
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if(channel == null) {
                CharSequence name = getString(R.string.notification_channel_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(channelId, name, importance);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                // On Android 8+ the sound belongs to the channel, so this raw "mess" resource is
                // what plays there, whatever the message's "sound" value says.
                channel.setSound(getSoundFromName(this, "mess"), audioAttributes);
                channel.setShowBadge(true);

                notificationManager.createNotificationChannel(channel);
            } else {
                CharSequence name = getString(R.string.notification_channel_name);
                // Registering an existing channel id again updates its name, so the shown name
                // follows the current string resource, for example after a language change.
                if(name != null && !name.toString().contentEquals(channel.getName())) {
                    channel.setName(name);
                    channel.setDescription("");

                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Null or empty tokens are not sent; the update is also skipped when Model has no
        // instance.
        if(s != null && !s.equals("")) {
            Model model = Model.getInstance();
            if(model != null)
                model.apiUpdateToken(s);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        String title = data.get(EXTRA_TITLE);
        String text = data.get(EXTRA_TEXT);
        String sound = data.get(EXTRA_SOUND);

        int bab_notif = 0;
        int bab_spec = 0;
        int bab_resa = 0;
        int bab_sujet = 0;
        int bab_from = 0;
        // The payload comes in one of two layouts: a "bab" key holding a JSON string with keys
        // notif, spec, resa, sujet and from, or flat keys prefixed "bab_". Any id not supplied
        // stays 0.
        if(data.containsKey(EXTRA_BAB)) { // JSON format
            try {
                JSONObject jsonData = new JSONObject(data.get(EXTRA_BAB));
                bab_notif = jsonData.optInt("notif", 0);
                bab_spec = jsonData.optInt("spec", 0);
                bab_resa = jsonData.optInt("resa", 0);
                bab_sujet = jsonData.optInt("sujet", 0);
                bab_from = jsonData.optInt("from", 0);
            } catch (JSONException e) {}
        } else { // Direct format
            // All five parses share one try block, so a non-numeric value stops parsing at that
            // key. Ids parsed before it keep their values and the rest stay 0. Example: bab_notif
            // "7", bab_spec "x", bab_resa "3" give 7, 0, 0.
            try {
                String tmp;
                if((tmp = data.get("bab_notif")) != null)
                    bab_notif = Integer.parseInt(tmp);
                if((tmp = data.get("bab_spec")) != null)
                    bab_spec = Integer.parseInt(tmp);
                if((tmp = data.get("bab_resa")) != null)
                    bab_resa = Integer.parseInt(tmp);
                if((tmp = data.get("bab_sujet")) != null)
                    bab_sujet = Integer.parseInt(tmp);
                if((tmp = data.get("bab_from")) != null)
                    bab_from = Integer.parseInt(tmp);
            } catch (Exception e) {}
        }

        // A message without text shows nothing at all; a missing title falls back to the app name.
        if(text != null && text.length() > 0) {
            Model model = Model.getInstance();
            if(title == null || title.length() == 0)
                title = getApplicationContext().getString(R.string.app_name);
            // With the app in the foreground, no system notification is posted. The data goes out
            // as a broadcast limited to this package by setPackage, under an action that a
            // receiver must register for.
            if(model != null && model.isAppInForeground()) {
                Intent intent = new Intent();
                intent.setAction("tatouvu_new_notification");
                intent.setPackage(getPackageName());
                intent.putExtra(EXTRA_TITLE, title);
                intent.putExtra(EXTRA_TEXT, text);
                intent.putExtra("notif", bab_notif);
                intent.putExtra("spec", bab_spec);
                intent.putExtra("resa", bab_resa);
                intent.putExtra("sujet", bab_sujet);
                intent.putExtra("from", bab_from);
                sendBroadcast(intent);
            } else {
                // Any non-empty "sound" value selects the system default notification sound,
                // whatever its name; it is applied only below Android 8.
                Uri soundUri = null;
                if(sound != null && sound.length() > 0) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra(EXTRA_TITLE, title);
                intent.putExtra(EXTRA_TEXT, text);
                intent.putExtra("notif", bab_notif);
                intent.putExtra("spec", bab_spec);
                intent.putExtra("resa", bab_resa);
                intent.putExtra("sujet", bab_sujet);
                intent.putExtra("from", bab_from);
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task comes to the
                // top, activities above it are closed, and it receives the intent through
                // onNewIntent instead of being recreated.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // getIdentifier returns 0 when no drawable named "notification" exists.
                int iconId = getApplicationContext().getResources().getIdentifier("notification", "drawable", getApplicationContext().getPackageName());

                NotificationCompat.Builder notificationBuilder;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder = new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(iconId)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(title)
                            .setContentText(text);
                    notificationBuilder.setColor(getColor(R.color.orange));
                } else {
                    notificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(iconId)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(title)
                            .setContentText(text);
                }
                // The large icon is best effort: any failure while decoding it, even an Error,
                // leaves the notification without one.
                try {
                    int id = getApplicationContext().getResources().getIdentifier("ic_launcher", "mipmap", getApplicationContext().getPackageName());
                    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), id));
                }catch (Throwable ignored) { }

                // The random id serves as both the request code and the notification id. Each
                // message therefore gets its own PendingIntent with its own extras and does not
                // replace an earlier notification, unless two draws happen to be equal.
                int notif_id = new Random().nextInt(Integer.MAX_VALUE);
                // Android 12 (S) and later require a mutability flag on every PendingIntent; older
                // versions get no flag.
                notificationBuilder.setContentIntent(PendingIntent.getActivity(this, notif_id, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notificationBuilder.setSound(soundUri);
                }
                // Auto-cancel removes the notification once it is tapped.
                notificationBuilder.setAutoCancel(true);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    notificationManager.notify(notif_id, notificationBuilder.build());
                }

            }
        }
    }

    /**
     * "mess" or "mess.caf" maps to the app's raw "mess" resource and "default" to the system
     * notification sound. Any other name, including null or empty, gives null.
     */
    private Uri getSoundFromName(Context context, String name) {
        if(name != null && name.length() > 0)
            if("mess".equals(name) || "mess.caf".equals(name))
                return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + "mess");
            else if("default".equals(name))
                return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return null;
    }
}

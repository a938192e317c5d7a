package com.melririx.rogue;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melririx.backgammon_thd_free.Backgammon;
import com.melririx.backgammon_thd_free.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes FCM messages: posts a notification only when always_show is set and a body is present;
 * otherwise the data goes to the running activity as a "message" event.
 */
public class RogueFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * This extracts the notification information from the Firebase notification
     * message and sends the notification to the Android notification bar.
     * The extra user data (key/value pairs) is added to the intent extras.
     * The title, body, etc are added to their standard places.
     */
    private void sendNotification(RemoteMessage message) {
        Resources resources = getResources();

        Map<String, String> data = message.getData();
        Bundle extras = new Bundle();
        // Every data pair is copied into the intent extras so the activity receives them when the
        // notification is tapped.
        for (Map.Entry<String, String> entry : data.entrySet())
            extras.putString(entry.getKey(), entry.getValue());

        RemoteMessage.Notification notification = message.getNotification();
        // This is only called when onMessageReceived found a body, so getNotification() is non-null here.
        String title = notification.getTitle();
        String body = notification.getBody();
        RogueActivity.Log_d("[RogueFirebaseMessagingService.sendNotification] getIcon: %s", notification.getIcon());

        RogueActivity.Log_d("[RogueFirebaseMessagingService.sendNotification] getColor: %s", notification.getColor());
        // The color comes from app resources; the message's own icon, color and sound are only
        // logged.
        int icon_color = resources.getColor(R.color.icon_color);
        RogueActivity.Log_d("[RogueFirebaseMessagingService.sendNotification] getSound: %s", notification.getSound());
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(this, Backgammon.class);
        intent.putExtras(extras);
        // SINGLE_TOP delivers to a Backgammon instance already on top instead of starting another.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Adding flags
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT;

        // (Context, requestCode, intent, flags);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, flags);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        notificationBuilder.setColor(icon_color);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notifications posted with the same ID replace each other.
        notificationManager.notify(0/* ID of notification */, notificationBuilder.build());
    }

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        RogueActivity.Log_d("[FirebaseMessagingService.onMessageReceived] From: " + from);

        String body = null, data = null;
        boolean bShowNotification = false;

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            JSONObject jsonObjectData;
            Map<String, String> map = message.getData();

            // Special case: a data message can ask to always be shown as a notification.
            String strAlwaysShow = map.get("always_show");
            // Only "1" or a case-insensitive "true" turns it on; any other value, such as "yes",
            // leaves it off.
            if (strAlwaysShow != null && (strAlwaysShow.equals("1") || strAlwaysShow.equalsIgnoreCase("true")))
                bShowNotification = true;

            try {
                jsonObjectData = new JSONObject();

                for (Map.Entry<String, String> entry : map.entrySet())
                    jsonObjectData.put(entry.getKey(), entry.getValue());

                // Indented four spaces per level; this string is what the activity receives.
                data = jsonObjectData.toString(4);
            } catch(JSONException e) {
                RogueActivity.Log_e(e, "[FirebaseMessagingService.onMessageReceived] Exception generating JSONObject");
                return; // The message is ignored.
            }
            RogueActivity.Log_d("[RogueFirebaseMessagingService.onMessageReceived] data:" +  data);
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            body = message.getNotification().getBody();
            RogueActivity.Log_d("[RogueFirebaseMessagingService.onMessageReceived] body:" +  body);
        }

        // If both data and body are set, and we have the always display flag, then send the notification.
        if(bShowNotification && body != null) {
            sendNotification(message);
        } else
        // If we only have data, then make the callback to the app.
        if(data != null) {
            // The static reference is read once, so the null check and the queue call use the same
            // value.
            RogueActivity activity = RogueActivity.activity;

            // Might be closed
            if(activity == null) {
                RogueActivity.Log_d("[RogueFirebaseMessagingService.onMessageReceived] No activity - ignoring");
                return;
            }

            // The event name "message" sets this apart from "token_refresh" in the same queue.
            activity.QueueFirebaseCloudMessagingEvent("message", data);
        } else {
            RogueActivity.Log_d("[RogueFirebaseMessagingService.onMessageReceived] " +
                    "No data and no body - ignoring");
        }
    }

    // Called if the FCM token needs to be regenerated.
    @Override
    public void onNewToken(String token) {
        RogueActivity.Log_d("[RogueFirebaseInstanceIDService] onTokenRefresh");
        RogueActivity activity = RogueActivity.activity;

        // Might be closed
        if(activity == null) {
            RogueActivity.Log_d("[RogueFirebaseInstanceIDService] no activity - ignoring token refresh");
            return;
        }

        // With no activity the new token is dropped, not stored.
        activity.QueueFirebaseCloudMessagingEvent("token_refresh", token);
    }
}

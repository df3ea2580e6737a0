/*
 * Receives Firebase push messages and turns them into system notifications that reopen the app,
 * and keeps the device's push token registered with DeviceService. A stored preference, true by
 * default, gates display, and setEnabled toggles it while registering or unregistering the device.
 * A message without a payload becomes one plain notification. Otherwise the JSON payload is
 * parsed, a receipt is reported when it has a message ID, and one notification is shown per listed
 * notification ID and per deal ID. sendNotification builds the launch intent with extras and gives
 * each notification a new ID from a shared counter.
 */
package com.drarivio.android.ui.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drarivio.android.ui.R;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DeviceService;
import com.drarivio.sdk.services.Drarivio;

import java.util.Map;

public class DrarivioMessagingService extends FirebaseMessagingService {

    public static final String CHANNEL_ID = "com.drarivio.messaging";
    private static final String MESSAGING_PREFS = "com.drarivio.messaging.prefs";
    private static final String MESSAGING_PREFS_ENABLED = "com.drarivio.messaging.prefs.enabled";

    /**
     * Serves both as the PendingIntent request code and as the notification ID and is then
     * incremented, so each notification gets its own entry and its own PendingIntent rather than
     * replacing an earlier one.
     */
    private static int notificationCount = 0;

    @Override
    public void onNewToken(String token) {
        // Every refreshed token is registered, without consulting the enabled preference.
        DeviceService.registerDevice(token, null);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        // When messaging is disabled, the message is dropped before any receipt is reported.
        if (!isEnabled(this)) return;

        String message = data.get("message");
        String payloadStr = data.get("payload");

        // An absent or empty "payload" yields a single notification carrying the "message" text,
        // with no message ID and no extras.
        if (payloadStr == null || payloadStr.isEmpty()) {
            sendNotification(message, null, null);
            return;
        }

        // Example: {"notifications":[7,8],"deals":[3],"messageId":5} yields three notifications,
        // all carrying message ID 5; a payload that lists neither shows nothing beyond the
        // receipt.
        Payload payload = Drarivio.getGson().fromJson(payloadStr, Payload.class);
        // save receipt
        if (payload.messageId != null) {
            DeviceService.receivedMessage(payload.messageId, DeviceService.MessageStatus.RECEIVED, null);
        }

        handleNotifications(payload, message);
        handleDeals(payload, message);
    }

    private void handleNotifications(Payload payload, String message) {
        if (payload.notifications != null && payload.notifications.length > 0) {
            for(long notificationId : payload.notifications) {
                // Each body is fetched asynchronously, so these notifications can appear after the
                // deal notifications and in any order; on failure the notification is still shown,
                // just without the HTML body.
                DeviceService.getNotification(notificationId, new Callback<String>() {
                    @Override
                    public void onSuccess(String html) {
                        // Create a Bundle and add variables
                        Bundle bundle = new Bundle();
                        bundle.putString("com.drarivio.intent.EXTRA_NOTIFICATION_BODY", html);

                        // Show the notification with the body attached
                        sendNotification(message, payload.messageId, bundle);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        sendNotification(message, payload.messageId, null);
                    }
                });
            }
        }
    }

    private void handleDeals(Payload payload, String message) {
        if (payload.deals != null && payload.deals.length > 0) {
            for (long dealId : payload.deals) {

                Bundle bundle = new Bundle();
                // Each deal gets its own bundle, so the deal ID extra is never shared between
                // intents.
                bundle.putLong("com.drarivio.intent.EXTRA_NOTIFICATION_DEAL_ID", dealId);

                sendNotification(message, payload.messageId, bundle);
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    public void sendNotification(String messageBody, Long messageId, Bundle bundle) {
        NotificationManager notificationManager
                = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O onward; creating one with an existing ID does not
        // duplicate it, so this runs for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(
                            CHANNEL_ID, "App Notifications",
                            NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Set up an intent so that tapping the notifications returns to this app:
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.putExtra("EXTRA_SKIPPABLE", true);
        // NEW_TASK allows starting the activity from a service context, and CLEAR_TOP clears
        // activities above an existing instance of the launch activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (messageId != null) {
            intent.putExtra("com.drarivio.private.intent.EXTRA_MESSAGE_ID", messageId.longValue());
        }

        intent.putExtra("com.drarivio.intent.EXTRA_NOTIFICATION_TITLE", messageBody);

        if (bundle != null) {
            // Add the bundle to the intent
            intent.putExtras(bundle);
        }

        // Create the PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, notificationCount, intent, PendingIntent.FLAG_ONE_SHOT);

        // Auto-cancel removes the notification once it is tapped, and FLAG_ONE_SHOT above lets its
        // PendingIntent fire only once.
        Notification notification = new NotificationCompat
                .Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .build();

        notificationManager.notify(notificationCount++, notification);
    }

    public static boolean isEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MESSAGING_PREFS, Context.MODE_PRIVATE);
        // A missing preference counts as enabled, so notifications are shown until setEnabled
        // stores false.
        return prefs.getBoolean(MESSAGING_PREFS_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences(MESSAGING_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(MESSAGING_PREFS_ENABLED, enabled);
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so an
        // isEnabled call made right after sees the new value.
        editor.apply();

        if (enabled) {
            registerDevice(context);
        } else {
            DeviceService.unregisterDevice(context);
        }
    }

    public static void registerDevice(Context context) {
        // The token arrives asynchronously; on failure it is only logged and nothing is
        // registered.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FCM", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        DeviceService.registerDevice(token, null);
                    }
                });
    }

    /**
     * Gson target for the payload JSON; fields missing from the JSON keep these initial values, so
     * the loops see empty arrays rather than null.
     */
    private static class Payload {
        public final long[] notifications = new long[0];
        public final long[] deals = new long[0];
        public final Long messageId = null;
    }

}

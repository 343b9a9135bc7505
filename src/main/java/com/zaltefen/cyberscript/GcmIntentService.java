package com.zaltefen.cyberscript;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zaltefen.cyberscript.activities.NotificationActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.yalehealth.cyberscript.R;

public class GcmIntentService extends IntentService {

    public static String TITLE_KEY = "title";
    public static String MESSAGE_KEY = "message";
    public static String MESSAGE_ID_KEY = "messageId";
    public static String MESSAGE_TYPE_KEY = "messageType";
    public static String STORE_NUMBER_KEY = "storeNumber";
    public static String USERNAME_KEY = "username";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * completeWakefulIntent must run on every path, including ignored message types, or the wake
     * lock taken by the receiver is held.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Calling isEmpty forces the Bundle to unparcel; an empty Bundle skips all handling.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any message types we're
             * not interested in, or that we don't recognize, are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                /*
                 * If a GCM message is received
                 */
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)){
                String title = intent.getStringExtra(TITLE_KEY);
                String messageId = intent.getStringExtra(MESSAGE_ID_KEY);
                String notificationType = intent.getStringExtra(MESSAGE_TYPE_KEY);
                String message = intent.getStringExtra(MESSAGE_KEY);
                String username = intent.getStringExtra(USERNAME_KEY);
                String storeNumber = intent.getStringExtra(STORE_NUMBER_KEY);

                this.showNotification(messageId, username, title, message, notificationType, storeNumber);

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Any of the extras may be null if the push payload omits the key; they are passed through to
     * NotificationActivity unchanged.
     */
    public final void showNotification(String messageId, String username, String title, String message, String notificationType, String storeNumber) {

        NotificationManager nm =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra("MessageId", messageId);
        intent.putExtra("WithNotification", true);

        // The notification types are passed as separate Intent params
        intent.putExtra("NotificationType", notificationType);
        intent.putExtra("Username", username);
        intent.putExtra("Message", message);
        intent.putExtra("StoreNumber", storeNumber);


        // A missing or non-numeric messageId becomes 0, so all such messages share id 100 and
        // replace each other.
        int id;
        try {
            id = Integer.parseInt(messageId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            id = 0;
        }

        /*
         * NotificationManager uses this ID as a key for notifications. Notifications
         * will only be displayed separately if they have different IDs, even if they have
         * different content text. If the IDs are the same, NotificationManager
         * replaces the existing notification.
         */
        id = id + 100;

        /*
         * The ID is also used as the request code, so that different notifications
         * get distinct pending Intents instead of sharing one.
         */
        PendingIntent pending = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The payload title becomes the content title and ticker, while the body line is always
        // this fixed string; the message text only reaches NotificationActivity.
        String notificationText = this.getString(R.string.notification_subtitle);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(title)
                        .setTicker(title)
                        .setContentText(notificationText);
        builder.setContentIntent(pending);

        nm.notify(id, builder.build());
    }

}

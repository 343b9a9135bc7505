// Stand-in for Google Play services (gcm): GoogleCloudMessaging. Registration hands out a newly
// generated id; messages arrive as com.google.android.c2dm.intent.RECEIVE broadcasts.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        // Sender ids are ignored and no IOException is thrown, unlike the real client.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Null for intents that are not GCM receive broadcasts; "gcm" when no message_type is given. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}

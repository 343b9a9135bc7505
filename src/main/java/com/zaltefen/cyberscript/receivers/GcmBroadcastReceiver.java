package com.zaltefen.cyberscript.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zaltefen.cyberscript.GcmIntentService;

/**
 * Receives GCM messages and hands them to GcmIntentService, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Points the received intent at GcmIntentService; the service must pass this intent to
        // completeWakefulIntent, or the wake lock stays held.
        intent.setComponent(new ComponentName(context, GcmIntentService.class));
        startWakefulService(context, intent);
    }
}

// Stand-in for Flurry analytics: FlurryAgent. Sessions are not reported anywhere.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}

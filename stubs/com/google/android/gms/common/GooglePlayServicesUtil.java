// Stand-in for Google Play services (common): GooglePlayServicesUtil. The stand-in services are
// always present, so there is never an error to show.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Returns whether a dialog was shown; none is needed for SUCCESS. */
    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        return false;
    }

    public static void showErrorNotification(int errorCode, Context context) {
    }
}

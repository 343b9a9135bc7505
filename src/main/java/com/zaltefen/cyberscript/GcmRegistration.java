package com.zaltefen.cyberscript;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmRegistration {
    /** Tag used on log messages. */
    static final String TAG = "GcmRegistration";

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Placeholder; registration cannot succeed until it is set to a real sender id.
     */
    public static String senderId = "YOUR_GCM_SENDER_ID";

    /**
     * Shared static instance, created lazily by RegistrationTask or replaced in registerDevice.
     */
    public static GoogleCloudMessaging gcm;


    public static GoogleCloudMessaging getGcm() {
        return gcm;
    }

    public static String getSenderId() {
        return senderId;
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    public static GoogleCloudMessaging setGcm(GoogleCloudMessaging g) {
        gcm = g;
        return g;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static void saveRegistrationId(Context context, String regid) {
        storeRegistrationId(context, regid);
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Runs on the thread pool executor so registration does not queue behind other AsyncTasks on
     * the serial default executor.
     */
    public static void registerInBackground(Context context, GcmRegistrationCallback callback) {
        new RegistrationTask(context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously; called from doInBackground, so it stays off the main
        // thread.
        editor.commit();
    }


    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    public static class RegistrationTask extends AsyncTask<Void, Void, String> {
        public Context appContext;
        public GcmRegistrationCallback callback;

        public RegistrationTask(Context context, GcmRegistrationCallback callback) {
            this.appContext = context;
            this.callback = callback;
        }

        /**
         * Only IOException is caught; other failures propagate out of the background task.
         */
        @Override
        public String doInBackground(Void... params) {
            String result = null;
            try {
                if (getGcm() == null) {
                    setGcm(GoogleCloudMessaging.getInstance(appContext));
                }
                // Blocking network call; must stay in doInBackground.
                result = getGcm().register(getSenderId());

                // Persist the registration ID - no need to register again.
                saveRegistrationId(appContext, result);

            } catch (IOException ex) {
                // registration failed; a null result is reported to the callback
            }

            return result;
        }

        /**
         * Runs on the main thread; exactly one of the callback arguments is non-null.
         */
        @Override
        public void onPostExecute(String regId) {
            if (regId == null) {
                callback.onRegistration(null, "Registration failed.");
            } else {
                callback.onRegistration(regId, null);
            }
        }
    }

    /**
     * The callback gets the stored id immediately only when it is non-empty, still valid for this
     * app version and equal to regId; otherwise a new registration is started asynchronously.
     */
    public static void registerDevice(String regId, Context context, GcmRegistrationCallback callback) {
        // Check device for Play Services APK.
        if (isPlayServicesAvailable(context)) {
            setGcm(GoogleCloudMessaging.getInstance(context));
            String registrationId = getRegistrationId(context);
            if (!registrationId.isEmpty() && registrationId.equals(regId)) {
                callback.onRegistration(registrationId, null);
            }
            else {
                // If the registration ID is different for some reason, re-register at Google for new one...
                registerInBackground(context, callback);
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
            callback.onRegistration(null, "Google play services not found.");
        }
    }

    /**
     * Provides a callback for GCM registration. It calls back with either a
     * nonempty registrationId, or an errorMessage in the case of an error.
     *
     */
    public static interface GcmRegistrationCallback {

        public void onRegistration(String registrationId, String errorMessage);

    }


}

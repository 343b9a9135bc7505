/*
 * Sends a JsonTransaction to the server and passes back a typed reply without blocking the caller.
 * jsonRequest appends "XMLTrans.aspx" to baseUrl and starts a JsonRequestTask on the shared thread
 * pool. The task stamps Version, NABP and LanguageCode on the transaction and posts it as JSON
 * through HttpObj. It then reads the reply as a plain JsonTransaction to check TransactionError,
 * and only after that parses it as the requested class. The callback gets exactly one non-null
 * value: either the parsed reply with a null error, or a null reply with an error message.
 */
package com.zaltefen.cyberscript.networking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Pair;

import com.zaltefen.cyberscript.GsonSerializer;
import com.zaltefen.cyberscript.HttpObj;
import com.zaltefen.cyberscript.activities.base;
import com.yalehealth.cyberscript.R;

public class JsonRequestMgr {

    public String baseUrl = "";
    public final String genericError;
    /**
     * Holds the package's versionName, or "Unknown" when the package lookup fails.
     */
    public String appVersion;

    /**
     * Called from onPostExecute, so implementations run on the thread that AsyncTask posts results
     * to, not the worker.
     */
    public interface JsonResponseCallback<T> {
        void handleJsonResponse(T response, String error);
    }

    /**
     * Non-static inner class, so the background work can read the owning manager's appVersion and
     * genericError through JsonRequestMgr.this.
     */
    public class JsonRequestTask<T> extends AsyncTask<String, Void, Pair<T, String>> {

        public JsonResponseCallback<T> callback;
        public JsonTransaction transaction;
        public Class<T> responseClass;

        public JsonRequestTask(JsonTransaction transaction, Class<T> responseClass, JsonResponseCallback<T> callback) {
            this.transaction = transaction;
            this.callback = callback;
            this.responseClass = responseClass;
        }

        /**
         * Runs on a worker thread. Any exception is caught and its message becomes the error,
         * including a null reply parse that fails at the TransactionError read.
         */
        @Override
        public Pair<T, String> doInBackground(String... params) {

            // The single parameter is the full URL passed in by jsonRequest.
            String url = params[0];

            T responseData = null;
            String error = null;

            try {

                // Update all headers before making the transaction
                transaction.Version = "A:" + JsonRequestMgr.getAppVersion(JsonRequestMgr.this);
                transaction.NABP = base.params.independant_store_num;
                // Falls back to "en" when no user is loaded.
                transaction.LanguageCode = base.user != null ? base.user.getLanguageCode() : "en";

                String requestJson = GsonSerializer.toJson(transaction);

                HttpObj httpObj = new HttpObj();
                String responseJson = httpObj.transmitRequest(url, requestJson);

                // The reply is parsed twice. This first pass reads only the shared header fields,
                // so a failed transaction never gets mapped onto the response class.
                JsonTransaction headers = GsonSerializer.fromJson(responseJson, JsonTransaction.class);
                if (headers.TransactionError < 0)
                {
                    error = JsonRequestMgr.getGenericError(JsonRequestMgr.this);
                }
                else
                {
                    responseData = GsonSerializer.fromJson(responseJson, responseClass);
                }


            } catch (Exception ex) {
                ex.printStackTrace();
                error = ex.getMessage();
            }

            // Covers an exception whose message is null and a reply that parses to null, so the
            // callback always receives some error text.
            if (responseData == null && error == null)
                error = JsonRequestMgr.getGenericError(JsonRequestMgr.this);

            return new Pair<T, String>(responseData, error);

        }

        @Override
        public void onPostExecute(Pair<T, String> response) {
            this.callback.handleJsonResponse(response.first, response.second);
        }

    }

    /**
     * Resolves the base URL, generic error text and version once, up front. This way the
     * background task reads fields instead of needing a Context.
     */
    public JsonRequestMgr(Context context) {
        baseUrl = context.getString(R.string._URLBase);
        genericError = context.getString(R.string.R10006);
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            appVersion = "Unknown";
        }
    }

    public <T> void jsonRequest(JsonTransaction data, Class<T> responseClass, JsonResponseCallback<T> callback) {

        String url = baseUrl + "XMLTrans.aspx";
        JsonRequestTask<T> requestTask = new JsonRequestTask<T>(data, responseClass, callback);
        // THREAD_POOL_EXECUTOR lets several requests run at once instead of waiting in turn on
        // AsyncTask's serial default.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

    }

    /**
     * Static accessors that the inner task calls with JsonRequestMgr.this.
     */
    public static String getAppVersion(JsonRequestMgr mgr)
    {
        return mgr.appVersion;
    }

    public static String getGenericError(JsonRequestMgr mgr)
    {
        return mgr.genericError;
    }

}

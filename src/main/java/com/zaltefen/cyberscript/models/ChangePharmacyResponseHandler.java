/*
 * Receives the server's answer to a pharmacy change. A transport error or a response with
 * IsSuccess false is reported as one fixed resource message, and any server detail is dropped. On
 * success it hands the response's OtherPrescriptions, not-founds allowed, to the user's grouping
 * step, then chains to ChangePharmacyFinishCallback. The fields carry the user, pharmacy and
 * caller callback through to that step.
 */
package com.zaltefen.cyberscript.models;

import android.content.Context;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;
import com.yalehealth.cyberscript.R;

public class ChangePharmacyResponseHandler implements JsonRequestMgr.JsonResponseCallback<JsonTransaction.ChangeUserPharmacyResponse> {
    public final CUser user;
    public final CUser.ChangePharmacyCallback callback;
    public final Context context;
    public final CsPharmacy pharmacy;

    public ChangePharmacyResponseHandler(CUser user, CUser.ChangePharmacyCallback callback, Context context, CsPharmacy pharmacy) {
        this.user = user;
        this.callback = callback;
        this.context = context;
        this.pharmacy = pharmacy;
    }

    @Override
    public void handleJsonResponse(JsonTransaction.ChangeUserPharmacyResponse response, String error) {
        // The error check comes first so response is never read when the request failed.
        if (error != null || !response.IsSuccess) {
            callback.onError(base.MsgOvr.getString(context, R.string.R10006));
            return;
        }

        user.onInitOutsidePrescription_Success(response.OtherPrescriptions, true, new ChangePharmacyFinishCallback(this, response));
    }
}

/*
 * Carries out the last step of a pharmacy change, run after ChangePharmacyResponseHandler has
 * regrouped the response's loose prescriptions through onInitOutsidePrescription_Success. On
 * success it applies the new pharmacy, replaces the user's claimed profiles with the response's
 * profiles flagged for update, notifies AccountMgr and calls the caller's success. Errors are
 * forwarded unchanged.
 */
package com.zaltefen.cyberscript.models;

import com.zaltefen.cyberscript.AccountMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;

public class ChangePharmacyFinishCallback implements CUser.StepCallback {
    public final ChangePharmacyResponseHandler handler;
    public final JsonTransaction.ChangeUserPharmacyResponse response;

    public ChangePharmacyFinishCallback(
        ChangePharmacyResponseHandler handler,
        JsonTransaction.ChangeUserPharmacyResponse response
    ) {
        this.handler = handler;
        this.response = response;
    }

    @Override
    public void onSuccess() {
        // The pharmacy is set only here, so a failed change leaves the previous pharmacy in place.
        handler.user.mHomePharmacy = handler.pharmacy;
        handler.user.HomePharmacyNumber = handler.pharmacy.PharmNo;

        for (CProfile profile : response.Profiles) {
            profile.needsUpdate(true);
            // hygiene pass: in case we didn't have the name before, copy it in.
            for (CPrescription rx : profile.Prescriptions) {
                rx.Name = profile.Patient.Name;
            }
        }
        // Replaces the claimed profiles wholesale rather than merging with the old ones.
        handler.user.Profiles = response.Profiles;
        AccountMgr.notifyUserChanged();
        handler.callback.onSuccess();
    }

    @Override
    public void onError(String error) {
        handler.callback.onError(error);
    }
}

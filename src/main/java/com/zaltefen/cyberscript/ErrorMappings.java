/*
 * Turns negative status codes from account, profile and verification requests into user-facing
 * message text. Every method is a stateless static switch on the code and looks its text up
 * through base.MsgOvr.getString with the caller's Context. Any code without a case falls back to
 * the R10006 string, including zero and positive values. The same number means different things
 * for different requests, so a caller must use the method that matches the request that produced
 * the code.
 */
package com.zaltefen.cyberscript;

import android.content.Context;

import com.zaltefen.cyberscript.activities.base;
import com.yalehealth.cyberscript.R;

public class ErrorMappings {

    /**
     * Only -1 and -2 have their own text here, and profileNum is used only in the -2 message.
     */
    public static String errorMessageForAddProfile(int statusCode, String profileNum, Context context) {
        switch (statusCode) {
            case -1:
                return base.MsgOvr.getString(context, R.string.access_code_invalid);

            case -2:
                String existsError = base.MsgOvr.getString(context, R.string.profile_already_present);
                // Each [PROFILE] placeholder in the already-present text is replaced by the RxNum
                // string followed directly by profileNum, with no separator added. With profileNum
                // "1234", the message shows the RxNum text and then 1234.
                existsError = existsError.replace("[PROFILE]", base.MsgOvr.getString(context, R.string.RxNum) + profileNum);
                return existsError;
        }
        // Every other code, such as 0 or -3, gets the R10006 fallback.
        return base.MsgOvr.getString(context, R.string.R10006);
    }

    public static String errorMessageForChangePasswordRequest(int statusCode, Context context) {
        switch (statusCode) {
            case -1:
                return base.MsgOvr.getString(context, R.string.change_password_failed);
        }
        return base.MsgOvr.getString(context, R.string.R10006);
    }

    public static String errorMessageForChangeSecurityQuestionRequest(int statusCode, Context context) {
        switch (statusCode) {
            case -1:
                return base.MsgOvr.getString(context, R.string.change_security_question_failed);
        }
        return base.MsgOvr.getString(context, R.string.R10006);
    }

    /**
     * The numbering differs from errorMessageForSSOCreateAccount. There, -1 is the creation
     * failure and -2 the email clash, so the two switches cannot be merged as they stand.
     */
    public static String errorMessageForCreateAccount(int statusCode, Context context) {
        switch (statusCode) {
            case -1:
                return base.MsgOvr.getString(context, R.string.username_exists_error);

            case -2:
                return base.MsgOvr.getString(context, R.string.account_creation_failed);

            case -3:
                return base.MsgOvr.getString(context, R.string.email_exists_error);
        }
        return base.MsgOvr.getString(context, R.string.R10006);
    }

    public static String errorMessageForDeleteAccountRequest(int statusCode, Context context) {
        switch (statusCode) {
            case -1:
                return base.MsgOvr.getString(context, R.string.delete_account_failed);
        }
        return base.MsgOvr.getString(context, R.string.R10006);
    }

    public static String errorMessageForGetCallRequest(int statusCode, Context context) {
        switch (statusCode) {
            case -1:
                return base.MsgOvr.getString(context, R.string.call_request_not_found);
        }
        return base.MsgOvr.getString(context, R.string.R10006);
    }

    public static String errorMessageForLogin(int statusCode, Context context) {
        switch (statusCode) {
            case -1:
                return base.MsgOvr.getString(context, R.string.login_failed);

            // Code -3 returns a fixed English sentence that is not looked up through base.MsgOvr,
            // so it is the same for every Context. Code -2 has no case and falls through to
            // R10006.
            case -3:
                return "Account locked out, please contact your pharmacist.";
        }
        return base.MsgOvr.getString(context, R.string.R10006);
    }

    public static String errorMessageForSSOCreateAccount(int statusCode, Context context) {
        switch (statusCode) {
            case -1:
                return base.MsgOvr.getString(context, R.string.account_creation_failed);

            case -2:
                return base.MsgOvr.getString(context, R.string.email_exists_error);
        }
        return base.MsgOvr.getString(context, R.string.R10006);
    }

    /**
     * statusCode is never examined, so every code yields the R10006 text.
     */
    public static String errorMessageForUpdateAccountSecurityRequest(int statusCode, Context context) {
        return base.MsgOvr.getString(context, R.string.R10006);
    }

    public static String errorMessageForVerificationRequest(int statusCode, Context context) {
        switch (statusCode) {
            case -1:
                return base.MsgOvr.getString(context, R.string.no_patient_for_profile);

            case -2:
                return base.MsgOvr.getString(context, R.string.verification_patientNoForms);
        }
        return base.MsgOvr.getString(context, R.string.R10006);
    }

    /**
     * Maps codes exactly as errorMessageForVerificationRequest does. A change to one switch is not
     * carried over to the other.
     */
    public static String errorMessageForVerificationFormsRequest(int statusCode, Context context) {
        switch (statusCode) {
            case -1:
                return base.MsgOvr.getString(context, R.string.no_patient_for_profile);

            case -2:
                return base.MsgOvr.getString(context, R.string.verification_patientNoForms);
        }
        return base.MsgOvr.getString(context, R.string.R10006);
    }
}

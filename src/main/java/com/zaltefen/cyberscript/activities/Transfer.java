/*
 * Collects the name and 10-digit phone number of an outside pharmacy for a prescription transfer.
 * On submit, validateTransferInput checks the fields and shows at most one error toast. After a
 * successful check, a background thread stores both values on the shared base.RefillRequest and
 * opens AddNewTransfer as a new request, while a progress dialog is shown. onCreate also clears
 * any billing info held by base.billingMgr.
 */
package com.zaltefen.cyberscript.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.BillingMgr;
import com.zaltefen.cyberscript.Validator;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;

public class Transfer extends base {

    public final void initLayout() {
        View view = getLayoutInflater().inflate(R.layout.transfer, null);
        view.setBackgroundDrawable(base.imageMgr.lookup("background"));
        setContentView(view);

        ImageView logo = (ImageView) findViewById(R.id.Transferaislogo_refill);
        logo.setImageDrawable(base.imageMgr.lookup("aislogo"));

        Button submitBtn = (Button) findViewById(R.id.TransferSubmitBtn);
        submitBtn.setBackgroundDrawable(base.imageMgr.lookup("buttonback2"));

        Calendar cal = Calendar.getInstance();
        TextView footer = (TextView) findViewById(R.id.TransferRefillFooter);
        String footerText = MsgOvr.getString(this, R.string.CyberScriptFooter);
        footerText = footerText.replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR)));
        footer.setText(footerText);
    }

    /**
     * Nothing happens unless validation passes; the progress dialog stays up until the thread's
     * work returns or throws.
     */
    public void TransferSubmitBtnHandler(View v) {
        if (validateTransferInput()) {
            final ProgressDialog pd = ProgressDialog.show(Transfer.this, "",
                    MsgOvr.getString(this, R.string.R40022), true);
            Thread t = new Thread() {
                public void run() {
                    try {
                        // Exceptions are caught so that pd.dismiss below still runs.
                        runSaveTransfer(Transfer.this);
                    } catch (Exception e) {
                    }
                    pd.dismiss();
                }
            };
            t.start();
        }
    }

    /**
     * Limits the phone field to at most 10 characters that pass OnlyNumFilter;
     * validate10DigitPhoneNum checks the result again on submit.
     */
    public final void applyPhoneFilters() {
        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new InputFilter.LengthFilter(10);
        filterArray[1] = new OnlyNumFilter();
        ((EditText) findViewById(R.id.TransferPhoneNoTxtBox)).setFilters(filterArray);
    }

    /**
     * Static entry point that the anonymous thread uses to reach the instance method.
     */
    public static void runSaveTransfer(Transfer activity) {
        activity.saveOutsidePharmacyAndOpenNew();
    }

    public final void saveOutsidePharmacyAndOpenNew() {
        String outPharmacyName = ((EditText) findViewById(R.id.TransferPharmacyNameTxtBox)).getText()
                .toString();
        String outPharmacyPhone = ((EditText) findViewById(R.id.TransferPhoneNoTxtBox)).getText()
                .toString();
        // Stored on the shared request so that later transfer screens can read them.
        base.RefillRequest.setOutsidePharmacyName(outPharmacyName);
        base.RefillRequest.setOutsidePharmacyPhone(outPharmacyPhone);

        Intent i = new Intent(this, AddNewTransfer.class);
        // true marks a new request; TransferEditList opens the same screen with false.
        i.putExtra("IsNewRequest", true);
        startActivity(i);
    }

    /**
     * The name is checked first and the phone only if the name passes, so at most one toast is
     * shown. A name made only of spaces fails.
     */
    public final boolean validateTransferInput() {
        String outPharmacyName = ((EditText) findViewById(R.id.TransferPharmacyNameTxtBox)).getText()
                .toString();
        String outPharmacyPhone = ((EditText) findViewById(R.id.TransferPhoneNoTxtBox)).getText()
                .toString();
        boolean isValidated = true;

        if (outPharmacyName.trim().length() == 0 || outPharmacyName == null) {
            Toast.makeText(Transfer.this, MsgOvr.getString(this, R.string.R37017),
                    Toast.LENGTH_LONG).show();
            isValidated = false;
        }
        if (isValidated) {
            if (Validator.validate10DigitPhoneNum(outPharmacyPhone) == false) {
                Toast.makeText(Transfer.this, MsgOvr.getString(this, R.string.R25001),
                        Toast.LENGTH_LONG).show();
                isValidated = false;
            }
        }

        return isValidated;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        applyPhoneFilters();

        EditText pharmacyName =
                (EditText) findViewById(R.id.TransferPharmacyNameTxtBox);
        EditText pharmacyPhone =
                (EditText) findViewById(R.id.TransferPhoneNoTxtBox);

        Bundle extras = getIntent().getExtras();
        BillingMgr billingMgr = base.billingMgr;
        // Clears previously entered billing info so the new transfer starts without it.
        if (billingMgr != null) {
            billingMgr.clearBillingInfo();
        }

    }
}

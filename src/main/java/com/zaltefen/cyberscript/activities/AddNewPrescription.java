/*
 * Adds a prescription to the current user by its number, or claims the patient profile linked to
 * that number, on one screen. The number is typed or scanned, and the ADD handler checks its
 * length before taking one of two paths. In prescription mode the validation fragment supplies a
 * security code, lookupPrescription queries the service, and handleNewPrescription either rejects
 * the result or adds it. In profile mode the verification fragment must pass before claimProfile
 * runs. When a secondary code is configured, handleNewPrescription swaps
 * params.rxLookSecurityCodeType for a second round, and onStop puts the saved type back.
 */
package com.zaltefen.cyberscript.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.fragments.PrescriptionValidationFragment;
import com.zaltefen.cyberscript.fragments.VerificationFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CProfile;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.models.StatusMappings;
import com.zaltefen.cyberscript.services.RxLookupSvc;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;
import java.util.List;

public class AddNewPrescription extends base {

    /**
     * Picks which fragment showMode displays: Prescription shows the security-code validation
     * fragment, Patient shows the profile verification fragment.
     */
    private enum AddMode {Prescription, Patient}


    /**
     * These four strings are loaded once in onCreate and joined around the number to build toasts,
     * such as prefixLabel + " " + number + " " + invalidMsg.
     */
    private String prefixLabel;
    private String alreadyPresentMsg;
    private String invalidMsg;
    private String addedMsg;
    private RadioGroup addOptions;
    private RadioButton prescriptionOption;
    private RadioButton profileOption;
    /**
     * Kept in a field so code can detach it, check a button programmatically and reattach it
     * without running the handler.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener;
    private PrescriptionValidationFragment validationFragment;
    private VerificationFragment verificationFragment;
    /**
     * Holds the last help dialog so onPause can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * The current toast, cancelled before a new one is shown so messages replace each other
     * instead of queueing.
     */
    private Toast toast;
    /**
     * Becomes true once the secondary security-code step has started, so the swap in
     * handleNewPrescription happens at most once per screen.
     */
    private boolean secondaryCodeUsed;
    /**
     * The primary code type saved before the swap; -1 tells onStop there is nothing to restore.
     */
    private int savedSecurityCodeType;


    /**
     * Returns a BitmapDrawable's own bitmap when it has one; otherwise renders the drawable into a
     * new ARGB_8888 bitmap of its intrinsic size, so a 48x32 drawable gives a 48x32 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        // drawables without an intrinsic size are drawn into a 1x1 bitmap
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Setting bounds to the canvas size makes draw fill the whole bitmap rather than whatever
        // bounds the drawable had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    // event handlers


    public void addPrescriptionBtnHandler(View view) {
        // event handler for ADD button

        final String prescriptionNumber = ((EditText) findViewById(R.id.PrescriptionNumTxtBox)).getText().toString();
        if (prescriptionNumber.length() == 0) {
            showToast(base.MsgOvr.getString(this, R.string.PrescriptionNumPlaceHolder));
            return;
        }

        // The length counts the untrimmed text, so spaces count. With minRxLength 7, entering
        // "12345" shows the message with 7 inserted between the two strings.
        if (prescriptionNumber.length() < params.minRxLength) {
            showToast(base.MsgOvr.getString(this, R.string.R23008) + " " + params.minRxLength + " " + base.MsgOvr.getString(this, R.string.R23013));
            return;
        }

        // Verification reports back through a callback, and the profile is claimed only on
        // success. The application context is captured for the failure toast shown later.
        if (isProfileSelected()) {
            final Context context = this.getApplicationContext();
            verificationFragment.isVerified(new VerificationFragment.ResultCallback() {
                @Override
                public void onVerificationResult(boolean result, String failMessage) {
                    if (result) {
                        claimProfile(prescriptionNumber);
                    } else {
                        Toast.makeText(context, failMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            // The fragment returns either an error message or the code; an error stops before any
            // service call.
            PrescriptionValidationFragment.ValidationResult result = validationFragment.getSecurityCode();
            if(result.validationError != null)
            {
                showToast(result.validationError);
                return;
            }

            // Attempt to lookup the new Rx
            lookupPrescription(prescriptionNumber, result.securityCode);

        }
    }

    /**
     * Checks the first lookup result in a fixed order: missing number, already in the user's list,
     * status "C", lookup error, and then the secondary-code step. Only a result passing all checks
     * is added, and the screen closes. Each outcome replaces the current toast.
     */
    public void handleNewPrescription(CPrescription newRx) {
        // Failure messages use the trimmed box text; the success message uses newRx.RxNumber
        // instead.
        String sPresNum = ((EditText) findViewById(R.id.PrescriptionNumTxtBox)).getText().toString().trim();
        if (toast != null) {
            toast.cancel();
        }
        if ((newRx == null) || (newRx.RxNumber == null)) {
            toast = Toast.makeText(this, prefixLabel + " " + sPresNum + " " + invalidMsg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // Uses the list's contains, so a duplicate means equal as CPrescription defines equality.
        if (user.getPrescriptionList().contains(newRx)) {
            toast = Toast.makeText(this, prefixLabel + " " + sPresNum + " " + alreadyPresentMsg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // The message comes from StatusMappings, using whichever code type is active at the time.
        if (newRx.Status.equals("C")) {
            toast = Toast.makeText(this, StatusMappings.getLongStatusMessage(this, newRx, params.rxLookSecurityCodeType), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        String lookupError = newRx.getLookupError(this);
        if (lookupError != null) {
            toast = Toast.makeText(this, lookupError, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // secondary code is required if set and this patient is not already in the PatientList with this securityCodeType, and current option is prescription
        if (!secondaryCodeUsed && (params.rxLookSecurityCodeTypeSecondary >= 0) && !user.rxListIncludesPatFrom(newRx) && prescriptionOption.isChecked()) {
            secondaryCodeUsed = true;
            savedSecurityCodeType = params.rxLookSecurityCodeType;
            params.rxLookSecurityCodeType = params.rxLookSecurityCodeTypeSecondary;

            validationFragment.setSecurityType(params.rxLookSecurityCodeType);
            EditText numBox = (EditText) findViewById(R.id.PrescriptionNumTxtBox);
            // TYPE_NULL stops the soft keyboard from editing the number, so the second code is
            // checked against the same prescription.
            numBox.setInputType(InputType.TYPE_NULL);
            prescriptionOption.setVisibility(View.GONE);
            profileOption.setVisibility(View.GONE);

            toast = Toast.makeText(this, base.MsgOvr.getString(this, R.string.SecondaryCodeRequired), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // everything is valid, add the prescription to the patient object
        newRx.PharmacyNumber = user.getPharmacy().PharmNo;
        user.addPrescription(newRx);

        toast = Toast.makeText(this, prefixLabel + " " + newRx.RxNumber + " " + addedMsg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        // The toast stays on screen after finish closes the activity.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 0 matches the one passed by scanRxBtnHandler.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                try {
                    // Takes scanLength characters from index scanStart. With scanStart 2 and
                    // scanLength 7, "AB1234567XY" gives "1234567". Indexes out of range throw, the
                    // exception is caught, and the box keeps its old text.
                    String num = contents.substring(params.scanStart, params.scanStart + params.scanLength);
                    EditText box = (EditText) findViewById(R.id.PrescriptionNumTxtBox);
                    box.setText(num);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Handle cancel
                Toast.makeText(getApplicationContext(), "Scan failed, please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findViewById calls below, since it sets the content view.
        setupLayout();

        prefixLabel = base.MsgOvr.getString(this, R.string.PresNum);
        alreadyPresentMsg = base.MsgOvr.getString(this, R.string.AlreadyPresent);
        invalidMsg = base.MsgOvr.getString(this, R.string.IsInvalid);
        addedMsg = base.MsgOvr.getString(this, R.string.HasBeenAdded);

        addOptions = (RadioGroup) findViewById(R.id.addPrescription_addOptions);
        prescriptionOption = (RadioButton) findViewById(R.id.addPrescription_rbtnPrescription);
        profileOption = (RadioButton) findViewById(R.id.addPrescription_rbtnProfile);

        // set secondary codes to unused
        secondaryCodeUsed = false;
        savedSecurityCodeType = -1; // meaning not set

        // loads validation and verification fragments
        validationFragment = (PrescriptionValidationFragment) getSupportFragmentManager().findFragmentById(R.id.addNew_validationFragment);
        // The fragment starts on the primary code type; handleNewPrescription may switch it later.
        validationFragment.setSecurityType(params.rxLookSecurityCodeType);

        verificationFragment = (VerificationFragment) getSupportFragmentManager().findFragmentById(R.id.addNew_verificationFragment);

        validationFragment.setCardBackgroundVisibility(View.GONE);

        // if we're not in profile mode, hide the radio buttons and adjust the margin
        if (!params.isProfileMode) {
            prescriptionOption.setVisibility(View.GONE);
            profileOption.setVisibility(View.GONE);

            // adjust radio group margin
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) addOptions.getLayoutParams();
            layout.setMargins(0, 0, 0, 0);
            addOptions.setLayoutParams(layout);
        }

        // Listeners are installed after both fragments are found because they reference them. The
        // screen then starts in prescription mode.
        setupLabelHelp();
        setupListeners();
        showMode(AddMode.Prescription);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the help dialog from outliving the activity's window.
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the primary code type so later lookups do not keep using the secondary one.
        if (secondaryCodeUsed && (savedSecurityCodeType >= 0)) {
            params.rxLookSecurityCodeType = savedSecurityCodeType;
        }
    }

    /**
     * Starts an external scanner app in QR mode with request code 0. If no app handles the action
     * the call throws, and a dialog offers to open a market search for the scanner instead.
     */
    public void scanRxBtnHandler(View view) {
        // Event handler for SCAN button
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("In order to scan you would need the scanning software.  Do you want to download it now?");
            builder.setNegativeButton("No.",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.setPositiveButton("Go get it.",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Uri marketUri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                            try {
                                startActivity(marketIntent);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(getApplicationContext(), "Android Market is not installed; cannot install Barcode Scanner", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
            builder.show();
        }
    }


    private boolean isProfileSelected() {
        // True only when the checked button in the group is the profile option.
        return (addOptions.getCheckedRadioButtonId() == profileOption.getId());
    }


    /**
     * Inflates the layout, applies the image manager's drawables, hides the scan button when
     * scanning is off, and fills the footer.
     */
    private void setupLayout() {
        final View content = getLayoutInflater().inflate(R.layout.add_new_prescription, null);
        content.setBackgroundDrawable(base.imageMgr.lookup("background"));
        setContentView(content);

        ((ImageView) findViewById(R.id.aislogo_addNewList)).setImageDrawable(base.imageMgr.lookup("aislogo"));
        findViewById(R.id.ChangePharmacyBtnAddNew).setBackgroundDrawable(base.imageMgr.lookup("graybutton"));
        findViewById(R.id.DoneBtn).setBackgroundDrawable(base.imageMgr.lookup("buttonback2"));
        Button scanBtn = (Button) findViewById(R.id.ScanRxBtn);
        scanBtn.setBackgroundDrawable(base.imageMgr.lookup("graybutton"));
        findViewById(R.id.addPrescription_labelHelpBtn).setBackgroundDrawable(base.imageMgr.lookup("bluebutton"));

        // a scan start of 99 turns the scanner feature off
        if (params.scanStart == 99)
            scanBtn.setVisibility(View.GONE);

        Calendar myCal = java.util.Calendar.getInstance();
        TextView tv = (TextView) findViewById(R.id.AddNewFooter);
        String footer = base.MsgOvr.getString(this, R.string.CyberScriptFooter);
        // The "[YEAR]" placeholder in the footer becomes the current year.
        tv.setText(footer.replace("[YEAR]", String.valueOf(myCal.get(Calendar.YEAR))));
    }

    private void setupListeners() {

        // Since the context is referenced within the listener, we store it for later retrieval
        final AddNewPrescription activity = this;

        // When the verification fragment indicates it is not ready to be used, show prescription mode
        verificationFragment.setInitFailedListener(new VerificationFragment.InitFailedListener() {
            @Override
            public void onInitFailed() {
                // The listener is detached while checking so onCheckedChanged does not run for
                // this programmatic change.
                addOptions.setOnCheckedChangeListener(null);
                addOptions.check(prescriptionOption.getId());
                showMode(AddMode.Prescription);
                addOptions.setOnCheckedChangeListener(checkedChangeListener);
            }
        });

        // When the text box changes, check if we are in Profile mode and switch back to default mode if we are
        final EditText prescriptionNumberBox = (EditText) findViewById(R.id.PrescriptionNumTxtBox);
        prescriptionNumberBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Selecting the prescription option fires checkedChangeListener, which shows the
                // validation fragment. A changed number therefore has to be verified again by
                // reselecting profile.
                if (addOptions.getCheckedRadioButtonId() == profileOption.getId()) {
                    prescriptionOption.setChecked(true);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Awkward workaround so we can use "this" in the instantiation of the listener
        checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Hide the validation fragment and show the verification fragment
                if (checkedId == profileOption.getId()) {
                    String prescriptionNumber = prescriptionNumberBox.getText().toString().trim();

                    // Patient was selected but no prescription number was given
                    if (prescriptionNumber.equals("")) {
                        Toast.makeText(activity, base.MsgOvr.getString(activity, R.string.PrescriptionNumPlaceHolder), Toast.LENGTH_LONG).show();

                        // Undo selection of profile mode
                        addOptions.setOnCheckedChangeListener(null);
                        addOptions.check(prescriptionOption.getId());
                        addOptions.setOnCheckedChangeListener(checkedChangeListener);
                    } else {
                        // Verification starts for the trimmed number and the current pharmacy
                        // before the verification fragment is shown.
                        verificationFragment.verifyForRx(prescriptionNumber, user.getPharmacy().PharmNo, false);
                        showMode(AddMode.Patient);
                    }
                } else {
                    // Hide the verification fragment and show the validation fragment
                    showMode(AddMode.Prescription);
                }

            }
        };

        addOptions.setOnCheckedChangeListener(checkedChangeListener);
    }

    private void setupLabelHelp() {

        // Literal backslash-n sequences in the string resource become real line breaks.
        final String helpText = base.MsgOvr.getString(this, R.string.prescriptionLabelHelpMsg)
                .replace("\\n", "\n");

        Button helpButton = (Button) findViewById(R.id.addPrescription_labelHelpBtn);
        // An empty help text hides the button; the click listener is still attached.
        if (helpText.length() == 0) {
            helpButton.setVisibility(View.GONE);
        } else {
            helpButton.setVisibility(View.VISIBLE);
        }

        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showHelpDialog(helpText, base.imageMgr.lookup("LabelHelpBtnImg"));
            }
        });
    }

    /**
     * Builds an OK-only dialog with the message and, when an image is given, an image view bounded
     * to 1000x600. The dialog is stored in the field so onPause can close it.
     */
    private void showHelpDialog(CharSequence message, Drawable image) {

        // Create dialog builder and listeners
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        DismissClickListener cancelListener = new DismissClickListener();

        dialogBuilder.setTitle("");

        // Set message
        // If an image is given, ensure a view to display it is set
        dialogBuilder.setMessage(message);
        if (image != null) {
            ImageView view = new ImageView(this);
            view.setImageDrawable(image);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setMinimumHeight(600);
            view.setMinimumWidth(1000);
            view.setAdjustViewBounds(true);
            view.setMaxHeight(600);
            view.setMaxWidth(1000);
            dialogBuilder.setView(view);
        }
        dialogBuilder.setMessage(message);

        dialogBuilder.setPositiveButton(base.MsgOvr.getString(this, R.string.OKButtonTitle), cancelListener);

        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * OK button listener that only closes the dialog.
     */
    private final class DismissClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }


    // internal methods


    private void lookupPrescription(final String prescriptionNumber, final String securityCode) {

        // The indeterminate progress dialog and disabled Done button mark the lookup as in
        // progress; both callbacks re-enable the button and dismiss the dialog.
        final ProgressDialog pdWaitCycle = ProgressDialog.show(this, "", base.MsgOvr.getString(this, R.string.R40022), true);
        pdWaitCycle.show();
        final Button doneButton = (Button) findViewById(R.id.DoneBtn);
        doneButton.setEnabled(false);

        new RxLookupSvc(this).lookupRx(prescriptionNumber, user.getPharmacy().PharmNo,
                securityCode, new RxLookupSvc.RxLookupCallback() {

                    @Override
                    public void onSuccess(List<CPrescription> rxList) {
                        // isActivityRunning comes from the base class; when it is false the
                        // callback returns without touching any views.
                        if (!isActivityRunning)
                            return;
                        doneButton.setEnabled(true);
                        // Only the first entry is handled; a null or empty list shows the
                        // invalid-number message.
                        if (rxList != null && rxList.size() != 0)
                            handleNewPrescription(rxList.get(0));
                        else
                            Toast.makeText(AddNewPrescription.this, prefixLabel + " " + prescriptionNumber + " " + invalidMsg, Toast.LENGTH_LONG).show();
                        pdWaitCycle.dismiss();
                    }

                    @Override
                    public void onError(String error) {
                        if (!isActivityRunning)
                            return;
                        doneButton.setEnabled(true);
                        Toast.makeText(AddNewPrescription.this.getApplicationContext(), error, Toast.LENGTH_LONG).show();
                        pdWaitCycle.dismiss();
                    }

                });
    }


    /**
     * Disables Done while the claim runs. A failure re-enables it and shows the server message;
     * success shows a message with the patient's name and closes the screen.
     */
    private void claimProfile(String prescriptionNumber) {

        final Button doneButton = (Button) findViewById(R.id.DoneBtn);
        doneButton.setEnabled(false);

        user.claimProfile(this, prescriptionNumber, user.getPharmacy().PharmNo, new CUser.ProfileClaimCallback() {

            @Override
            public void onProfileClaim(boolean success, String message, CProfile claimedProfile) {

                if (!isActivityRunning)
                    return;

                if (!success) {
                    doneButton.setEnabled(true);
                    Toast.makeText(AddNewPrescription.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
                // Profile claimed, report it and close the screen
                else {

                    // Builds the message as the profile-added label, a space, the patient name, a
                    // space, then addedMsg.
                    String label = (MsgOvr.getString(getApplicationContext(), R.string.profile_added_label))
                            + " " + claimedProfile.Patient.Name + " ";
                    label += (addedMsg);
                    Toast.makeText(AddNewPrescription.this.getApplicationContext(), label, Toast.LENGTH_LONG).show();

                    AddNewPrescription.this.finish();
                }
            }
        });
    }

    /**
     * Cancels the previous toast so only the latest shows. Unlike the toasts in
     * handleNewPrescription, it is not centered.
     */
    private void showToast(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    private void showMode(AddMode mode) {
        // INVISIBLE rather than GONE keeps the hidden fragment's layout space, so switching modes
        // does not move other views.
        if (mode == AddMode.Prescription) {
            validationFragment.setVisibility(View.VISIBLE);
            verificationFragment.setVisibility(View.INVISIBLE);
        } else {
            validationFragment.setVisibility(View.INVISIBLE);
            verificationFragment.setVisibility(View.VISIBLE);
        }
    }
}

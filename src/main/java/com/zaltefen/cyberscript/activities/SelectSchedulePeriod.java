/*
 * Lets the user choose how often a prescription repeats and hands that choice on to
 * PeriodScheduleSetup. The choice is encoded as one int: a positive day count for the fixed
 * options or a valid custom entry, 0 for monthly, -1 when nothing is selected and -2 for an
 * invalid custom entry. continueBtnHandler turns -1 and -2 into error toasts and forwards every
 * other value with the prescription. When PeriodScheduleSetup finishes with RESULT_OK,
 * onActivityResult passes its result back to this screen's caller and closes this screen.
 * initLayout must run before any view lookup.
 */
package com.zaltefen.cyberscript.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.fragments.PrescriptionInfoFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;

public class SelectSchedulePeriod extends base {

    /**
     * Key used both to read the prescription from the incoming intent and to pass it on to
     * PeriodScheduleSetup.
     */
    public static final String PRESCRIPTION_KEY = "Prescription";
    /**
     * Held so onDestroy can dismiss the help dialog if it is still open.
     */
    public AlertDialog dialog;
    /**
     * Read from the intent in onCreate; when absent it stays null, no info fragment is attached,
     * and null is forwarded.
     */
    public CPrescription prescription;


    /**
     * Returns the number of days in an "other" period, returns -2 if the value is not valid.
     */
    public final int getOtherPeriodDays() {
        String otherPeriodText = ((EditText) findViewById(R.id.selectPeriod_otherPeriodField))
                .getText().toString();
        try {
            // Empty or non-numeric text such as "abc" throws here and ends in the catch, which
            // returns -2.
            int days = Integer.parseInt(otherPeriodText);
            // Only 1 to 999 is accepted: "30" gives 30, while "0" or "1000" give -2.
            if (days > 0 && days <= 999) {
                return days;
            } else {
                return -2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Returns the selected period (in days).
     *
     * @return - Period days.  Returns -1 if nothing is selected. Returns -2 if a custom value
     * is entered and the value entered is not valid.
     */
    public final int getSelectedPeriodDays() {
        RadioGroup rg = (RadioGroup) findViewById(R.id.selectPeriod_optionsRadioGroup);
        RadioButton twoDayRB = (RadioButton)
                findViewById(R.id.selectPeriod_2dayRadioBtn);
        RadioButton sevenDayRB = (RadioButton)
                findViewById(R.id.selectPeriod_7dayRadioBtn);
        RadioButton fourteenDayRB = (RadioButton)
                findViewById(R.id.selectPeriod_14dayRadioBtn);
        RadioButton twentyoneDayRB = (RadioButton)
                findViewById(R.id.selectPeriod_21dayRadioBtn);
        RadioButton twentyeightDayRB = (RadioButton)
                findViewById(R.id.selectPeriod_28dayRadioBtn);
        RadioButton monthlyRB = (RadioButton)
                findViewById(R.id.selectPeriod_monthlyRadioBtn);
        RadioButton otherRB = (RadioButton)
                findViewById(R.id.selectPeriod_otherRadioBtn);
        // Returns -1 when no button is checked; that matches no button below, so the method falls
        // through to -1.
        int selectedId = rg.getCheckedRadioButtonId();
        if (selectedId == twoDayRB.getId()) {
            return 2;
        } else if (selectedId == sevenDayRB.getId()) {
            return 7;
        } else if (selectedId == fourteenDayRB.getId()) {
            return 14;
        } else if (selectedId == twentyoneDayRB.getId()) {
            return 21;
        } else if (selectedId == twentyeightDayRB.getId()) {
            return 28;
        } else if (selectedId == monthlyRB.getId()) {
            // 0 stands for monthly, not a day count, so callers must keep it apart from the -1 and
            // -2 error codes.
            return 0;
        } else if (selectedId == otherRB.getId()) {
            // The custom field is read only when this button is checked, so leftover text in it is
            // ignored otherwise.
            return getOtherPeriodDays(); // Returns the valid days, -2 if not valid,
        }
        return -1;
    }

    public void continueBtnHandler(View v) {
        int days = getSelectedPeriodDays();
        // Each failing case shows a toast and returns, so nothing is started until the selection
        // is valid.
        if (days == -1) {
            // No selection.
            Toast.makeText(SelectSchedulePeriod.this,
                    MsgOvr.getString(this, R.string.selectPeriod_noSelectionError),
                    Toast.LENGTH_LONG).show();
            return;
        } else if (days == -2) {
            // Invalid period.
            Toast.makeText(SelectSchedulePeriod.this,
                    MsgOvr.getString(this, R.string.selectPeriod_invalidPeriodError),
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            // Every other value reaches this branch, including 0 for monthly, and is sent as the
            // "ScheduleType" extra.
            Intent i = new Intent(this, PeriodScheduleSetup.class);
            i.putExtra("ScheduleType", days);
            i.putExtra(PRESCRIPTION_KEY, prescription);
            // Request code 1 is the only code onActivityResult acts on.
            startActivityForResult(i, 1);
        }
    }

    public final void initLayout() {
        // Inflated without a parent so the background can be set before the view becomes the
        // content view.
        View view = getLayoutInflater().inflate(R.layout.select_schedule_period_activity, null);

        view.setBackgroundDrawable(base.imageMgr.lookup("background"));
        setContentView(view);

        ImageView logo = (ImageView) findViewById(R.id.selectPeriod_logo);
        logo.setImageDrawable(base.imageMgr.lookup("aislogo"));
        Button continueBtn = (Button) findViewById(R.id.selectPeriod_continueBtn);
        continueBtn.setBackgroundDrawable(base.imageMgr.lookup("bigbutton"));
        Button helpBtn = (Button) findViewById(R.id.selectPeriod_helpBtn);
        helpBtn.setBackgroundDrawable(base.imageMgr.lookup("bluebutton"));

        Calendar cal = Calendar.getInstance();

        TextView footer = (TextView) findViewById(R.id.selectPeriod_footer);
        String str = MsgOvr.getString(this, R.string.CyberScriptFooter);
        // Replaces the "[YEAR]" placeholder in the footer text with the current calendar year.
        str = str.replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR)));
        footer.setText(str);
    }

    /**
     * Shows the help dialog for the screen.
     *
     * @param v - View.
     */
    public void helpBtnHandler(View v) {
        AlertDialog.Builder bldr = new AlertDialog.Builder(this);
        bldr.setTitle("");
        bldr.setMessage(MsgOvr.getString(this, R.string.selectPeriod_helpMsg));
        // The OK listener does nothing; pressing the button only closes the dialog.
        bldr.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        dialog = bldr.create();
        dialog.show();

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a RESULT_OK from request 1 is relayed. Any other result leaves this screen open so
        // the user can choose again.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                setResult(resultCode, data);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();

        // Shows the custom day field only while "other" is checked. INVISIBLE keeps the field's
        // space in the layout, so the screen does not shift.
        RadioButton otherRB = (RadioButton) findViewById(R.id.selectPeriod_otherRadioBtn);
        final EditText otherPeriodField =
                (EditText) findViewById(R.id.selectPeriod_otherPeriodField);
        otherRB.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                if (isChecked) {
                    otherPeriodField.setVisibility(View.VISIBLE);
                } else {
                    otherPeriodField.setVisibility(View.INVISIBLE);
                }
            }
        });


        prescription = (CPrescription) getIntent().getSerializableExtra(PRESCRIPTION_KEY);
        if (prescription != null) {
            PrescriptionInfoFragment fragment = PrescriptionInfoFragment.newInstance(prescription);
            attachFragmentToLayout(fragment, R.id.selectPeriod_prescriptionFrame);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the help button was never pressed.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

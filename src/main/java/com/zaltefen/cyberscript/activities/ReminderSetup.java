/*
 * Builds the screen from cached server images and overridable message texts, and shows a header
 * for the prescription passed in the intent. Each button starts the daily or the period setup with
 * that same prescription under request code 1. When either setup returns RESULT_OK, its result
 * intent is passed unchanged to this screen's caller and the screen closes. A cancelled setup
 * returns the user here to choose again.
 */
package com.zaltefen.cyberscript.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.cyberscript.fragments.PrescriptionInfoFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;

/**
 * First step of a new dose-reminder schedule: the user chooses a daily schedule or a period
 * schedule, and the result of that setup is handed back unchanged (RESULT_OK with "Schedule").
 */
public class ReminderSetup extends base {

    public static final String PRESCRIPTION_KEY = "Prescription";
    public CPrescription prescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first because the fragment container
        // R.id.reminderSetup_prescriptionFrame only exists once the content view is in place.
        initLayout();

        prescription = (CPrescription) getIntent().getSerializableExtra(PRESCRIPTION_KEY);
        // Without a "Prescription" extra no header is shown, and both buttons then pass a null
        // prescription on to the next setup screen.
        if (prescription != null) {
            PrescriptionInfoFragment fragment = PrescriptionInfoFragment.newInstance(prescription);
            attachFragmentToLayout(fragment, R.id.reminderSetup_prescriptionFrame);
        }
    }

    public void dailyBtnHandler(View v) {
        Intent intent = new Intent(this, DailyScheduleSetup.class);
        intent.putExtra(DailyScheduleSetup.PRESCRIPTION_KEY, prescription);
        // Both handlers use request code 1, so onActivityResult treats the result of either setup
        // in the same way.
        startActivityForResult(intent, 1);
    }

    public void periodBtnHandler(View v) {
        Intent intent = new Intent(this, SelectSchedulePeriod.class);
        intent.putExtra(SelectSchedulePeriod.PRESCRIPTION_KEY, prescription);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A finished setup goes straight back to the caller; a cancel leaves the user here.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    public final void initLayout() {
        View view = getLayoutInflater().inflate(R.layout.reminder_setup, null);
        // lookup returns a new drawable on each call, or null when the image was never loaded, so
        // each view gets its own copy.
        view.setBackgroundDrawable(imageMgr.lookup("background"));
        setContentView(view);

        ImageView logo = (ImageView) findViewById(R.id.reminderSetup_logo);
        logo.setImageDrawable(imageMgr.lookup("aislogo"));

        TextView prompt = (TextView) findViewById(R.id.reminderSetup_prompt);
        prompt.setText(MsgOvr.getString(this, R.string.reminderSetup_prompt));

        Button dailyBtn = (Button) findViewById(R.id.reminderSetup_dailyBtn);
        dailyBtn.setBackgroundDrawable(imageMgr.lookup("bigbutton"));
        dailyBtn.setText(MsgOvr.getString(this, R.string.dosageSchedule_dailyTitle));

        Button periodBtn = (Button) findViewById(R.id.reminderSetup_periodBtn);
        periodBtn.setBackgroundDrawable(imageMgr.lookup("bigbutton"));
        periodBtn.setText(MsgOvr.getString(this, R.string.reminderSetup_periodBtn));

        Calendar cal = Calendar.getInstance();
        TextView footer = (TextView) findViewById(R.id.reminderSetup_footer);
        // Replaces the footer's [YEAR] placeholder with the current year from the device calendar.
        footer.setText(MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR))));
    }
}

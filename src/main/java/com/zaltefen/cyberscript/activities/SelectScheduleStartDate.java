/*
 * Lets the user pick the start date for a dosage schedule. The schedule must arrive in the
 * SCHEDULE_KEY extra, otherwise the screen shows a toast and closes right away. The date picker
 * starts at the schedule's current start date, or today when it has none. doneBtnHandler writes
 * the picked date into the schedule and returns the schedule to the caller as RESULT_OK. The
 * prescription extra is optional and only drives the info panel.
 */
package com.zaltefen.cyberscript.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.fragments.PrescriptionInfoFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.DosageSchedule;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;

/**
 * SelectScheduleStartDate class.  This activity allows the user to select the initial start date
 * of their schedule.  The screen shows the prescription information and provides a date picker.
 */
public class SelectScheduleStartDate extends base {

    public static final String PRESCRIPTION_KEY = "Prescription";
    public static final String SCHEDULE_KEY = "Schedule";

    /**
     * Set in onCreate from the intent, then changed by doneBtnHandler and returned.
     */
    public DosageSchedule schedule;

    public final void initLayout() {
        View view = getLayoutInflater().inflate(R.layout.select_schedule_start_date_activity, null);
        view.setBackgroundDrawable(base.imageMgr.lookup("background"));
        setContentView(view);

        ImageView logo = (ImageView) findViewById(R.id.selectStartDate_logo);
        logo.setImageDrawable(base.imageMgr.lookup("aislogo"));
        Button doneBtn = (Button) findViewById(R.id.selectStartDate_doneBtn);
        doneBtn.setBackgroundDrawable(base.imageMgr.lookup("bigbutton"));

        Calendar cal = Calendar.getInstance();

        TextView footer = (TextView) findViewById(R.id.selectStartDate_footer);
        String str = MsgOvr.getString(this, R.string.CyberScriptFooter);
        str = str.replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR)));
        footer.setText(str);

        setContentView(view);

    }

    public void doneBtnHandler(View v) {
        DatePicker dp = (DatePicker) findViewById(R.id.selectStartDate_datePicker);
        // Starts from now, so the saved start date keeps the current time of day and only its
        // year, month and day are replaced.
        Calendar cal = Calendar.getInstance();
        // DatePicker months are zero-based like Calendar's, so no conversion is needed. Calendar
        // resolves the set fields together at getTime, so their order does not affect the result.
        cal.set(Calendar.MONTH, dp.getMonth());
        cal.set(Calendar.DATE, dp.getDayOfMonth());
        cal.set(Calendar.YEAR, dp.getYear());
        schedule.setStartDate(cal.getTime());
        Intent intent = new Intent();
        intent.putExtra(SCHEDULE_KEY, schedule);
        // The updated schedule goes back to the caller under the same key it arrived with.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();

        schedule = (DosageSchedule) getIntent().getSerializableExtra(SCHEDULE_KEY);
        // Without a schedule, doneBtnHandler would have nothing to update, so the screen closes
        // before the picker is set up.
        if (schedule == null) {
            Toast.makeText(this, "No schedule found.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Defaults to today; it is overridden only when the schedule already has a start date.
        Calendar cal = Calendar.getInstance();
        if (schedule.getStartDate() != null) {
            cal.setTime(schedule.getStartDate());
        }
        DatePicker datePicker = (DatePicker) findViewById(R.id.selectStartDate_datePicker);
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE));

        // Optional: when it is missing, the prescription frame stays empty.
        CPrescription rx = (CPrescription) getIntent().getSerializableExtra(PRESCRIPTION_KEY);
        if (rx != null) {
            PrescriptionInfoFragment fragment = PrescriptionInfoFragment.newInstance(rx);
            attachFragmentToLayout(fragment, R.id.selectStartDate_prescriptionFrame);
        }

    }
}

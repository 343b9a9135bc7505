/*
 * Lets the user edit a list of daily dose times, optionally with the prescription they belong to
 * shown above. Times passed in through SCHEDULE_KEY fill a DailyTimesListAdapter. The adapter's
 * add row opens a TimePickerFragment, and that picker calls back into setReminder, which adds the
 * chosen time. The adapter's one menu option removes a time. The done button sends whatever the
 * adapter holds at that moment.
 */
package com.zaltefen.cyberscript.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.adapters.DailyTimesListAdapter;
import com.zaltefen.cyberscript.fragments.PrescriptionInfoFragment;
import com.zaltefen.cyberscript.fragments.TimePickerFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.DosageSchedule;
import com.zaltefen.cyberscript.models.ScheduleTime;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Edits the list of daily dose times and returns them as a Daily DosageSchedule result under
 * SCHEDULE_KEY.
 */
public class DailyScheduleSetup extends base implements TimePickerFragment.TimePickerDialogInterface {
    public static final String PRESCRIPTION_KEY = "Prescription";
    public static final String SCHEDULE_KEY = "Schedule";
    private DailyTimesListAdapter timesAdapter;
    /**
     * The last time picked; the next add opens the picker preset to it, and it is null until the
     * first pick.
     */
    private ScheduleTime pendingTime;
    private String deleteLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the view
        initLayout();

        deleteLabel = MsgOvr.getString(this, R.string.popup_delete);

        DosageSchedule schedule = (DosageSchedule)getIntent().getSerializableExtra(SCHEDULE_KEY);

        List<ScheduleTime> times = new ArrayList<ScheduleTime>();
        // Without an incoming schedule, editing starts from an empty list.
        if (schedule != null) times = schedule.getTimes();

        List<String> options = new ArrayList<String>();
        // Delete is the only option, so the listener below removes the time without checking which
        // option was chosen.
        options.add(deleteLabel);

        // Create the times adapter
         timesAdapter = new DailyTimesListAdapter(this, times, options);

        timesAdapter.setAddNewListener(new DailyTimesListAdapter.OnAddNewListener() {
            @Override public void onAddNew() {
                showTimePicker(pendingTime);
            }
        });

        timesAdapter.setOnOptionListener(new DailyTimesListAdapter.OnOptionSelectedListener() {
            @Override public void onReminderOptionSelected(ScheduleTime reminder, String option) {
                timesAdapter.removeTime(reminder);
            }
        });

        // Setup the times list
        ListView timesList = (ListView)findViewById(R.id.dailyScheduleSetup_timesList);
        timesList.setAdapter(timesAdapter);
        timesList.setOnItemClickListener(timesAdapter);

        CPrescription prescription = (CPrescription)getIntent().getSerializableExtra(PRESCRIPTION_KEY);
        if (prescription != null) {
            PrescriptionInfoFragment prescriptionFragment = PrescriptionInfoFragment.newInstance(prescription);
            attachFragmentToLayout(prescriptionFragment, R.id.dailyScheduleSetup_prescriptionFrame);
        }
    }

    @Override
    public void setReminder(int hour, int minute) {
        // New times use 0 as their first value; when the adapter refuses a time, it is not added
        // and the conflict message is shown.
        pendingTime = new ScheduleTime(0, hour, minute);
        if (!timesAdapter.addTime(pendingTime))
            Toast.makeText(this, MsgOvr.getString(this, R.string.dailyScheduleSetup_conflictingTimeError), Toast.LENGTH_LONG).show();
    }

    public void doneBtnHandler(View view){
        List<ScheduleTime> times = timesAdapter.getTimes();
        // At least one time is required; with an empty list, the screen stays open and no result
        // is set.
        if(times == null || times.isEmpty()){
            Toast.makeText(this,  MsgOvr.getString(this, R.string.dailyScheduleSetup_noTimesError), Toast.LENGTH_LONG).show();
            return;
        }

        // The result is a new schedule dated now, not the incoming schedule with its date.
        DosageSchedule schedule = new DosageSchedule(DosageSchedule.ScheduleType.Daily, new Date());
        schedule.addTimes(times);

        Intent output = new Intent();
        output.putExtra(SCHEDULE_KEY, schedule);
        setResult(Activity.RESULT_OK, output);
        finish();
    }

    private void initLayout(){
        // Inflate the view and set it as the activity layout
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.daily_schedule_setup_activity, null);
        view.setBackgroundDrawable(imageMgr.lookup("background"));

        setContentView(view);

        ((ImageView)findViewById(R.id.dailyScheduleSetup_logo)).setImageDrawable(imageMgr.lookup("aislogo"));

        findViewById(R.id.dailyScheduleSetup_doneBtn).setBackgroundDrawable(imageMgr.lookup("bigbutton"));

        Calendar calendar = Calendar.getInstance();
        TextView footer = (TextView)findViewById(R.id.dailyScheduleSetup_footer);
        footer.setText(MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(calendar.get(Calendar.YEAR))));
    }

    private void showTimePicker(ScheduleTime modelTime){
        TimePickerFragment timePicker = new TimePickerFragment();
        Bundle args = new Bundle();

        // Before any pick, the arguments stay empty and the picker opens without a preset hour or
        // minute.
        if(modelTime != null){
            args.putInt("Minute", modelTime.minute);
            args.putInt("Hour", modelTime.hour);
        }

        timePicker.setArguments(args);
        timePicker.show(getSupportFragmentManager(), "timePicker");
    }
}

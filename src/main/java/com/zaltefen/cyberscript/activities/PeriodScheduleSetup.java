/*
 * Lets the user build a dosage schedule by selecting grid cells and assigning clock times to them,
 * then hands the schedule and prescription on to the start-date screen. A schedule passed in the
 * intent is edited as it is; without one, a new schedule is built from the period extra and the
 * help dialog is shown. The grid adapter holds the cells, the selection and the times, while this
 * activity forwards button presses and picker results to it. It also tracks whether the select
 * button should select all or none next. When the start-date screen ends with RESULT_OK, that
 * result is passed back to this activity's caller.
 */
package com.zaltefen.cyberscript.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.adapters.ScheduleTimeGridAdapter;
import com.zaltefen.cyberscript.fragments.TimePickerFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.DosageSchedule;
import com.zaltefen.cyberscript.models.ScheduleTime;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PeriodScheduleSetup extends base
		implements TimePickerFragment.TimePickerDialogInterface, ScheduleTimeGridAdapter.GridAdapterListener {

	/**
	 * Extra keys shared with callers and with SelectScheduleStartDate, which receives the schedule
	 * and prescription under the same names.
	 */
	public static final String SCHEDULE_PERIOD_KEY = "ScheduleType";
	public static final String PRESCRIPTION_KEY = "Prescription";
	public static final String SCHEDULE_KEY = "Schedule";

	private ScheduleTimeGridAdapter gridAdapter;
	private DosageSchedule schedule;
	/**
	 * Last picked time, used to prefill the next picker so that consecutive entries start from the
	 * previous time.
	 */
	private ScheduleTime selectedTime;
	/**
	 * Next action of the select button: true selects all cells, false clears the selection; the
	 * adapter callbacks keep it in step with manual selection.
	 */
	private boolean selectAllNext;
	private AlertDialog helpDialog;
	private CPrescription prescription;
	/**
	 * Period from the intent or from an existing schedule; 0 leads to a monthly schedule.
	 */
	private int period;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout();
		schedule = (DosageSchedule) this.getIntent().getSerializableExtra(SCHEDULE_KEY);
		prescription = (CPrescription) this.getIntent().getSerializableExtra(PRESCRIPTION_KEY);
		// A new schedule starts today. Period 0 makes a monthly schedule; any other value makes a
		// custom one, e.g. an extra of 7 gives a custom schedule whose period is set to 7.
		if (schedule == null) {
			showHelpDialog();
			period = this.getIntent().getIntExtra(SCHEDULE_PERIOD_KEY, 0);
			if (period == 0) {
				schedule = new DosageSchedule(DosageSchedule.ScheduleType.Monthly, new Date());
			}
			else {
				schedule = new DosageSchedule(DosageSchedule.ScheduleType.Custom, new Date());
				schedule.setPeriod(period);
			}
		}
		else {
			period = schedule.getPeriod();
		}
		// The adapter is built only after the schedule exists, because it is constructed from that
		// schedule.
		gridAdapter = new ScheduleTimeGridAdapter(this, schedule);
		gridAdapter.setListener(this);
		GridView gridView = (GridView) this.findViewById(R.id.periodSetup_gridView);
		gridView.setAdapter(gridAdapter);

		// Starts true, so the first press of the select button selects everything.
		selectAllNext = true;
	}

	public void onDestroy() {
		super.onDestroy();

		if (helpDialog != null) {
			helpDialog.dismiss();
		}
	}

	/**
	 * Picker result: the time is kept to prefill the next picker and passed to the adapter for the
	 * selected cells.
	 */
	@Override
	public void setReminder(int hour, int minute) {
		selectedTime = new ScheduleTime(0, hour, minute);
		gridAdapter.addTimeToSelected(selectedTime.hour, selectedTime.minute);
	}

	/**
	 * The picker opens only when the adapter reports a selection; its arguments carry the last
	 * picked hour and minute once there is one.
	 */
	public void addTimeBtnHandler(View view) {
		if (gridAdapter.isNotSelected()) {
			Toast.makeText(this, MsgOvr.getString(this, R.string.periodSetup_noTimesSelected), Toast.LENGTH_LONG).show();
			return;
		}

		TimePickerFragment newFragment = new TimePickerFragment();
		Bundle args = new Bundle();
		if (selectedTime != null) {
			args.putInt("Hour", selectedTime.hour);
			args.putInt("Minute", selectedTime.minute);
		}
		newFragment.setArguments(args);
		newFragment.show(getSupportFragmentManager(), "timePicker");
	}

	/**
	 * Each press flips between selecting all cells and clearing the selection.
	 */
	public void selectBtnHandler(View view) {
		gridAdapter.setAllSelected(selectAllNext);
		selectAllNext = !selectAllNext;
	}

	public void undoBtnHandler(View view) {
		gridAdapter.undo();
	}

	/**
	 * Clearing the times waits for the yes button in the confirmation dialog.
	 */
	public void clearBtnHandler(View view) {
		confirmClear(new ClearConfirmCallback() {
			@Override
			public void onConfirm() {
				gridAdapter.clearTimes();
			}
		});
	}

	/**
	 * An empty time list stops here with a notice; otherwise the times are written into the
	 * schedule before it is sent on, so the next screen receives them.
	 */
	public void continueBtnHandler(View view) {
		List<ScheduleTime> times = gridAdapter.getTimes();
		if (times.isEmpty()) {
			Toast.makeText(this, MsgOvr.getString(this, R.string.periodSetup_noTimesAdded), Toast.LENGTH_LONG).show();
			return;
		}
		schedule.setTimes(times);
		Intent intent = new Intent(this, SelectScheduleStartDate.class);
		intent.putExtra(SCHEDULE_KEY, schedule);
		intent.putExtra(PRESCRIPTION_KEY, prescription);
		startActivityForResult(intent, 1);
	}

	/**
	 * Request 1 is the start-date screen; only RESULT_OK is forwarded and closes this screen, so a
	 * cancel returns here with the grid unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				this.setResult(resultCode, data);
				this.finish();
			}
		}
	}

	/**
	 * Adapter callbacks: once manual selection fills or empties the grid, the select button's next
	 * action flips to match.
	 */
	@Override
	public void onAllGridItemsSelected() {
		selectAllNext = false;
	}

	@Override
	public void onNoneGridItemsSelected() {
		selectAllNext = true;
	}

	/**
	 * Shows a yes/no dialog; only yes runs the callback.
	 */
	private void confirmClear(final ClearConfirmCallback callback) {
		new AlertDialog.Builder(this)
				.setTitle(MsgOvr.getString(this, R.string.periodSetup_clearScheduleTitle))
				.setMessage(MsgOvr.getString(this, R.string.periodSetup_clearScheduleMsg))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirm();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.setIcon(android.R.drawable.ic_menu_delete)
				.show();
	}

	/**
	 * Shown only when a new schedule is created; kept in a field so onDestroy can dismiss it.
	 */
	private void showHelpDialog() {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle("");
		dlgAlert.setMessage(MsgOvr.getString(this, R.string.periodSetup_helpMsg));
		dlgAlert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
		helpDialog = dlgAlert.create();
		helpDialog.show();
	}

	/**
	 * Inflates the screen, applies the looked-up background, logo and button images, and puts the
	 * current year into the footer in place of [YEAR].
	 */
	private void initLayout() {
		LayoutInflater factory = getLayoutInflater();
		View v = factory.inflate(R.layout.period_schedule_setup_activity, null);
		v.setBackgroundDrawable(imageMgr.lookup("background"));
		setContentView(v);

		ImageView logo = (ImageView) findViewById(R.id.periodSetup_logo);
		logo.setImageDrawable(imageMgr.lookup("aislogo"));

		Button selectBtn = (Button) findViewById(R.id.periodSetup_selectBtn);
		selectBtn.setBackgroundDrawable(imageMgr.lookup("graybutton"));

		Button clearBtn = (Button) findViewById(R.id.periodSetup_clearBtn);
		clearBtn.setBackgroundDrawable(imageMgr.lookup("graybutton"));

		Button undoBtn = (Button) findViewById(R.id.periodSetup_undoBtn);
		undoBtn.setBackgroundDrawable(imageMgr.lookup("graybutton"));

		Button addTimeBtn = (Button) findViewById(R.id.periodSetup_addTimeBtn);
		addTimeBtn.setBackgroundDrawable(imageMgr.lookup("bigbutton"));

		Button contBtn = (Button) findViewById(R.id.periodSetup_continueBtn);
		contBtn.setBackgroundDrawable(imageMgr.lookup("bigbutton"));

		Calendar cal = Calendar.getInstance();
		TextView cyberscriptFooter = (TextView) findViewById(R.id.periodSetup_footer);
		cyberscriptFooter.setText(MsgOvr.getString(this, R.string.CyberScriptFooter)
				.replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR))));
		this.setContentView(v);
	}

	/**
	 * Action run once the clear confirmation is accepted.
	 */
	public interface ClearConfirmCallback {
		void onConfirm();
	}

}

/*
 * Shows one prescription, chosen by the number in the launching intent, and lets the user request
 * a quick refill, manage its dosage reminder schedule, choose a refill enrollment, call the doctor
 * and open a drug information link. onCreate looks up the prescription and its schedule, binds the
 * layout, and starts the asynchronous pill image download and drug information request; the
 * progress dialog it opens is normally closed by the image callback. The enrollment radio group is
 * filled from the prescription in onResume and written back in onPause, which pushes an account
 * update only when the value changed. A refill goes from the warning dialog to requestRefill,
 * through RxLookupSvc and XMLRequestMgr, and ends in buildRefillMessage and the OrderConfirmation
 * screen, while schedule edits return through onActivityResult with request code 1.
 */
package com.zaltefen.cyberscript.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.AccountMgr;
import com.zaltefen.cyberscript.BillingMgr;
import com.zaltefen.cyberscript.ImageDownload;
import com.zaltefen.cyberscript.fragments.FullscreenImageDialog;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.models.DosageSchedule;
import com.zaltefen.cyberscript.models.RefillResponse;
import com.zaltefen.cyberscript.models.ResponseError;
import com.zaltefen.cyberscript.models.StatusMappings;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;
import com.zaltefen.cyberscript.networking.XMLRequestMgr;
import com.zaltefen.cyberscript.services.RxLookupSvc;
import com.yalehealth.cyberscript.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RxInfo extends base {

	/**
	 * Intent extra key under which the caller passes the prescription number that onCreate reads
	 * with getStringExtra.
	 */
	public static final String PRESCRIPTION_NUMBER_KEY = "PrescriptionNumber";

	/**
	 * Null when the number matches none of the user's prescriptions, in which case onCreate skips
	 * every step that reads it; onPause writes the chosen enrollment type back into this object.
	 */
	private CPrescription prescription;

	/**
	 * Shared by onCreate and the refill confirmation; closed by setPillImage, the refill callbacks
	 * or onStop, and set to null only by onStop, so every other user checks it for null first.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Holds the latest dialog from showAlert so that onStop can close it.
	 */
	private AlertDialog alertDialog;

	/**
	 * Null when the prescription has no schedule; replaced by onActivityResult, flipped between
	 * active and suspended by the toggle handler, and handed to removeSchedule on delete.
	 */
	private DosageSchedule schedule;

	/**
	 * Id of the enrollment radio button last selected, which lets a second click on an already
	 * selected button fall back to the none button.
	 */
	private int selectedEnrollId;

	// receives the downloaded pill image
	private ImageDownload.DownloadImagePostExecute imagePostExecute = new ImageDownload.DownloadImagePostExecute() {
		@Override
		public void execute(Drawable image) {
			// setPillImage also closes the progress dialog that onCreate opened.
			setPillImage(image);
		}
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// since we are doing a lot of network I/O up here,
		// we will display a progress message to the user
		this.progressDialog = ProgressDialog.show(this, "", MsgOvr.getString(this, R.string.R40022), true);

		// Get the saved prescription from the activity,
		// but also get the schedule if one exists for it.
		String prescriptionNum = getIntent().getStringExtra(PRESCRIPTION_NUMBER_KEY);
		// Returns null for an unknown number, and each step after this is guarded against that.
		this.prescription = user.getPrescriptionForNumber(prescriptionNum);
		if (this.prescription != null) {
			this.schedule = scheduleMgr.scheduleForRxNumber(this.prescription.RxNumber);
		}

		// Runs before the null check so that the layout, logo, button skins and footer appear even
		// when no prescription was found.
		initLayout();

		if (this.prescription != null) {
			bindPrescriptionFields();

			showRefillStatus();

			// retrieve the drug image
			downloadPillImage();

			setupEnrollment();
			
			setupHelpButtons();
			
			// A null schedule puts the view into its no-schedule state with the suspend and delete
			// buttons hidden.
			updateScheduleView(this.schedule);

			// The link only appears later, and only if the server answers with success while the
			// activity is still running.
			loadDrugInformation(this.prescription.DrugName);
		} else {
			// No image download starts, so nothing else would close the progress dialog.
			this.progressDialog.dismiss();
		}
	}

    /**
     * Inflates the rxinfo layout, applies the background, logo and button drawables looked up
     * through imageMgr, and fills in the footer.
     */
    private void initLayout() {
		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.rxinfo, null);

		contentView.setBackgroundDrawable(imageMgr.lookup("background"));
		setContentView(contentView);

		ImageView aisLogo = (ImageView) findViewById(R.id.aislogo_rxInfo);

		aisLogo.setImageDrawable(imageMgr.lookup("aislogo"));

		Button reminderBtn = (Button) findViewById(R.id.RxInfo_ReminderBtn);
		reminderBtn.setBackgroundDrawable(base.imageMgr.lookup("bluebutton"));

		Button suspendReminderBtn = (Button) findViewById(R.id.RxInfo_SuspendReminderBtn);
		suspendReminderBtn.setBackgroundDrawable(base.imageMgr.lookup("graybutton"));

		Button deleteReminderBtn = (Button) findViewById(R.id.RxInfo_DeleteReminderBtn);
		deleteReminderBtn.setBackgroundDrawable(base.imageMgr.lookup("graybutton"));

		Button enrollForHelpBtn = (Button) findViewById(R.id.rxInfo_enrollForHelpBtn);
		enrollForHelpBtn.setBackgroundDrawable(base.imageMgr.lookup("bluebutton"));

		Button schedulesHelpBtn = (Button) findViewById(R.id.rxInfo_schedulesHelpBtn);
		schedulesHelpBtn.setBackgroundDrawable(base.imageMgr.lookup("bluebutton"));

		// Footer
		Calendar calendar = Calendar.getInstance();
		TextView footer = (TextView) findViewById(R.id.RxInfo_Footer);
		String footerText = MsgOvr.getString(this, R.string.CyberScriptFooter);
		// String.replace swaps every [YEAR] token in the footer text for the current calendar
		// year.
		footer.setText(footerText.replace("[YEAR]", String.valueOf(calendar.get(Calendar.YEAR))));
	}

	/**
	 * Each optional field is hidden with GONE when its value is null or empty, so no label is left
	 * standing without a value.
	 */
	private void bindPrescriptionFields() {
		TextView drugName = (TextView) findViewById(R.id.RxInfo_Label);
		TextView directions = (TextView) findViewById(R.id.RxInfo_RxSig);
		TextView doctorName = (TextView) findViewById(R.id.RxInfo_DoctorName);
		RelativeLayout drPhoneContainer = (RelativeLayout) findViewById(R.id.RxInfo_DoctorPhoneContainer);
		TextView doctorPhone = (TextView) findViewById(R.id.RxInfo_DoctorPhone);
		TextView rxNumber = (TextView) findViewById(R.id.RxInfo_RxNumber);
		TextView lastFill = (TextView) findViewById(R.id.RxInfo_LastFilled);
		TextView rxRefill = (TextView) findViewById(R.id.RxInfo_RefillsRemaining);

		// Set label.
		drugName.setText(prescription.DrugName);

		// Set Rx Number.
		rxNumber.setText(MsgOvr.getString(this, R.string.RxNum) + " " + prescription.RxNumber);

		// Set Directions.
		if (prescription.Directions != null && prescription.Directions.length() != 0) {
			directions.setText(prescription.Directions);
		} else {
			directions.setVisibility(View.GONE);
		}

		// Set RefillsRemaining.
		if (prescription.RefillsRemaining != null && prescription.RefillsRemaining.length() != 0) {
			rxRefill.setText(MsgOvr.getString(this, R.string.refillsRemaining) + " " + prescription.RefillsRemaining);
		} else {
			rxRefill.setVisibility(View.GONE);
		}

		// Name and phone are shown only as a pair: if either one is missing, both the name and the
		// phone container are hidden.
		if (prescription.DoctorName == null || prescription.DoctorName.length() == 0 || prescription.DoctorPhone == null || prescription.DoctorPhone.length() == 0) {
			doctorName.setVisibility(View.GONE);
			drPhoneContainer.setVisibility(View.GONE);
		} else {
			doctorName.setText(prescription.DoctorName);
			doctorPhone.setText(base.FormatPhoneNum(prescription.DoctorPhone));
		}

		// A dash stands in when the prescription has no last fill date.
		String lastFillDate = "-";
		if (prescription.LastFillDate != null) {
			lastFillDate =  prescription.getFormattedLastFillDate();
		}
		lastFill.setText(MsgOvr.getString(this, R.string.RxInfo_LastFilledOn) + " " + lastFillDate);
	}

	/**
	 * Refill_Ind is a numeric string parsed with Integer.valueOf, which throws
	 * NumberFormatException for anything else. Values below 25 count as eligible, 25 through 35
	 * show the date after which a refill is possible, and values above 35 show the long-refill
	 * message.
	 */
	private void showRefillStatus() {
		if (prescription.Refill_Ind == null)
			return;

		int refillInd = Integer.valueOf(prescription.Refill_Ind);

		// Below 25 the prescription is eligible: offer the quick refill button
		// or the eligibility message.
		if ( refillInd < 25 ) {
			// Compared exactly with "YES", so any other value, including a different case, shows
			// the eligibility text instead of the button.
			if (base.params.quickRefill.equals("YES")) {
				Button quickBtn = (Button) findViewById(R.id.RxInfo_QuickRefillBtn);
				quickBtn.setBackgroundDrawable(base.imageMgr.lookup("graybutton"));
				quickBtn.setVisibility(View.VISIBLE);
			} else {
				String msg = MsgOvr.getString(this, R.string.RxInfo_EligibleRefill);
				TextView statusTxt = (TextView) findViewById(R.id.RxInfo_PresRefillDate);
				statusTxt.setText(msg);
				statusTxt.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Present customizable long refill/expired messages.
			String message = null;
			if (refillInd > 35) {
				// Present the long-awaited-refill message.
				message = StatusMappings.getLongRefillMessage(this, prescription, params.rxLookSecurityCodeType);
			} else {
				// Show the date after which the prescription can be refilled.
				int daysUntilRefill = Integer.valueOf(prescription.Refill_Ind);
				SimpleDateFormat dateformat = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				// Calendar.add carries across month and year ends, so the 20th of a 31-day month
				// plus 30 days lands on the 19th of the next month.
				cal.add(Calendar.DAY_OF_MONTH, daysUntilRefill);
				Date future = cal.getTime();

				message = MsgOvr.getString(this, R.string.RxInfo_EligibleForRefillAfter) + " " + dateformat.format(future);
			}

			TextView statusTxt = (TextView) findViewById(R.id.RxInfo_PresRefillDate);
			statusTxt.setText(message);
			statusTxt.setVisibility(View.VISIBLE);
		}
	}

    /**
     * The settings section stays visible only for a claimed prescription whose pharmacy allows
     * auto refills, refill reminders or both; MedSync prescriptions get a label instead of the
     * radio group.
     */
    private void setupEnrollment() {
		boolean isPrescClaimed = user.isPrescriptionClaimed(prescription);
		if(!isPrescClaimed) {
			findViewById(R.id.rxInfo_settingsLayout).setVisibility(View.GONE);
			return;
		}

		boolean allowAutoRefill = user.getPharmacy().AllowAutoRefills;
		boolean allowRefillReminder = user.getPharmacy().AllowRefillReminders;

		// we only show the settings view if the user is allowed to
		// enroll for one of the settings below
		if( ! allowAutoRefill && ! allowRefillReminder ) {
			findViewById(R.id.rxInfo_settingsLayout).setVisibility(View.GONE);
			return;
		}

		// When auto refills are not allowed, that button is hidden; otherwise the reminder button
		// is hidden when reminders are not allowed.
		if( ! user.getPharmacy().AllowAutoRefills) {
			findViewById(R.id.rxInfo_enrollForAutoRefillsRBtn).setVisibility(View.GONE);
		} else if( ! user.getPharmacy().AllowRefillReminders) {
			findViewById(R.id.rxInfo_enrollForRefillRemindersRBtn).setVisibility(View.GONE);
		}

		// For MedSync prescriptions the group is hidden and no listeners are attached, so
		// selectedEnrollId keeps its default of 0.
		if(prescription.MedSync) {
			findViewById(R.id.rxInfo_enrollForRadioGroup).setVisibility(View.GONE);
			findViewById(R.id.rxInfo_enrollForSyncLabel).setVisibility(View.VISIBLE);
			return;
		}

		final RadioGroup group = (RadioGroup)findViewById(R.id.rxInfo_enrollForRadioGroup);
		final RadioButton noneButton = (RadioButton) findViewById(R.id.rxInfo_enrollForNoneRBtn);
		final RadioButton autoRefillsButton = (RadioButton)findViewById(R.id.rxInfo_enrollForAutoRefillsRBtn);
		final RadioButton refillRemindersButton = (RadioButton)findViewById(R.id.rxInfo_enrollForRefillRemindersRBtn);

		// set the default selected id to first button
		selectedEnrollId = noneButton.getId();

		// A checked-change listener is used here rather than a click listener because group.check
		// in the other two handlers checks this button without a click, and only this listener
		// fires then.
		noneButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// if this button is checked then save it's id as selected
				if(isChecked) {
					selectedEnrollId = noneButton.getId();
				}
			}
		});

		// A radio button can't normally be unchecked by clicking it, so this handler provides that
		// behaviour. If auto refills is already the selection, a click checks none, whose listener
		// then sets selectedEnrollId back to the none id; otherwise the click selects auto
		// refills.
		autoRefillsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check if the button click de-selected the button. If so re-check the none button.
				// otherwise select the new enroll id
				if(selectedEnrollId == autoRefillsButton.getId()) {
					group.check(noneButton.getId());
				} else {
					selectedEnrollId = autoRefillsButton.getId();
				}
			}
		});

		// Same toggle as the auto refill handler, applied to the reminder button.
		refillRemindersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedEnrollId == refillRemindersButton.getId()) {
					group.check(noneButton.getId());
				} else {
					selectedEnrollId = refillRemindersButton.getId();
				}
			}
		});
	}

	/**
	 * Both handlers fetch their strings only when clicked and join them into HTML, with bold
	 * titles and <br> breaks, which Html.fromHtml turns into styled text for showAlert.
	 */
	private void setupHelpButtons() {
		// Enrollment section help button handler
		Button helpBtn = (Button) findViewById(R.id.rxInfo_enrollForHelpBtn);
		helpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title1 = MsgOvr.getString(getApplicationContext(), R.string.enroll_for_help_autorefill);
				String msg1 = MsgOvr.getString(getApplicationContext(), R.string.enroll_for_help_autorefill_msg);
				
				String title2 = MsgOvr.getString(getApplicationContext(), R.string.enroll_for_help_refillreminder);
				String msg2 = MsgOvr.getString(getApplicationContext(), R.string.enroll_for_help_refillreminder_msg);
				
				String msg = "<b>" + title1 + "</b><br>" + msg1 + "<br><br>";
				msg += "<b>" + title2 + "</b><br>" + msg2;

				showAlert(Html.fromHtml(msg));
			}
		});
		
		// Schedule section help button handler
		Button schedHelpBtn = (Button) findViewById(R.id.rxInfo_schedulesHelpBtn);
		schedHelpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title1 = MsgOvr.getString(getApplicationContext(), R.string.dosage_reminders_help_title);
				String line1 = MsgOvr.getString(getApplicationContext(), R.string.dosage_reminders_help_msg_line1);
				String line2 = MsgOvr.getString(getApplicationContext(), R.string.dosage_reminders_help_msg_line2);
				
				String msg = "<b>" + title1 + "</b><br>" + line1 + "<br><br>" + line2;
				
				showAlert(Html.fromHtml(msg));
			}
		});
	}
	
	/**
	 * Both dialogs are closed and set to null so that neither stays attached to the activity's
	 * window after it stops; the later null checks in the callbacks then skip the dismiss.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// this makes sure the alert and progress dialogs are dismissed
		if (this.alertDialog != null) {
			this.alertDialog.dismiss();
			this.alertDialog = null;
		}
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	/**
	 * Uses the same guard as onPause. Any enrollment type other than the auto refill and reminder
	 * constants checks the none button, and setChecked fires only the checked-change listener, not
	 * the click handlers.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if( this.prescription == null ||
			this.prescription.EnrollmentType == null ||
			! user.isPrescriptionClaimed(prescription))
		{ return; }

		// retrieve the enrollment type and have the RxInfo page show this enrollment as checked
		if(prescription.EnrollmentType.equals(CPrescription.ENROLLMENT_AUTO_REFILL)) {
			((RadioButton)findViewById(R.id.rxInfo_enrollForAutoRefillsRBtn)).setChecked(true);
		} else if(prescription.EnrollmentType.equals(CPrescription.ENROLLMENT_REFILL_REMINDER)) {
			((RadioButton) findViewById(R.id.rxInfo_enrollForRefillRemindersRBtn)).setChecked(true);
		} else {
			((RadioButton)findViewById(R.id.rxInfo_enrollForNoneRBtn)).setChecked(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if(prescription == null || prescription.EnrollmentType == null || ! user.isPrescriptionClaimed(prescription)) {
			return;
		}

		// The old value is kept so the account is pushed only on a real change. Auto refills wins
		// if it is checked; otherwise reminders; with neither checked the value becomes
		// ENROLLMENT_NONE.
		String previousEnrollmentType = prescription.EnrollmentType;

		RadioButton radioBtn = (RadioButton)findViewById(R.id.rxInfo_enrollForAutoRefillsRBtn);
		if(radioBtn.isChecked()) {
			prescription.EnrollmentType = CPrescription.ENROLLMENT_AUTO_REFILL;
		} else {
			radioBtn = (RadioButton)findViewById(R.id.rxInfo_enrollForRefillRemindersRBtn);
			if(radioBtn.isChecked()) {
				prescription.EnrollmentType = CPrescription.ENROLLMENT_REFILL_REMINDER;
			} else { // neither auto refill nor refill reminder enroll types were checked
				prescription.EnrollmentType = CPrescription.ENROLLMENT_NONE;
			}
		}

		// if the enroll type changed then update the user
		if(! prescription.EnrollmentType.equals(previousEnrollmentType)) {
			// Not reached when pausing without a change, so leaving the screen untouched sends
			// nothing.
			AccountMgr.updateUserImmediately();
		}
	}

	/*Button Action;  Quick Refill Button Clicked..*/
	public void quickRefillBtnHandler(View view) {
		// It is possible that the patient may have been on the RxInfo screen as the prescription
		// ages into long refill status. Recheck the status, and present an alert if there's now
		// a problem, rather than performing the requested action.
		int refillInd = Integer.valueOf(prescription.Refill_Ind);
		// Rechecks with a threshold of 30 at click time: for example, 12 leads to the data
		// submission warning, while 30 or more shows the long-refill alert and submits nothing.
		if (refillInd >= 30) 
			showAlert( StatusMappings.getLongRefillMessage(this, prescription, params.rxLookSecurityCodeType));
		else
			showQuickRefillWarning();
	}

	/*Button Action;  Shows the Data Submission Warning Message to the user..*/
	private void showQuickRefillWarning() {
		// "Data submission warning"
		String message = MsgOvr.getString(this, R.string.DataSubmissionWarning);
		// Every COMPANY_NAME token in the warning text is replaced with params.CompanyName.
		message = message.replace("COMPANY_NAME", params.CompanyName);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage(message);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the shared progress dialog again before the request, so the refill
				// callbacks have a dialog to close whether they succeed or fail.
				progressDialog = ProgressDialog.show(RxInfo.this, "", MsgOvr.getString(RxInfo.this, R.string.R40022), true);
				requestRefill();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// This dialog isn't stored in alertDialog, so onStop does not dismiss it.
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows the prescription image in a fullscreen dialog.
	 */
	public void imageBtnHandler() {
		// The whole prescription is passed as a Serializable under the "Prescription" key, and the
		// fragment is shown without a tag.
		FullscreenImageDialog imageDialog = new FullscreenImageDialog();
		Bundle args = new Bundle();
		args.putSerializable("Prescription", prescription);

		imageDialog.setArguments(args);
		imageDialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Opens the schedule editor, asking for consent first unless the disclaimer is hidden.
	 */
	public void scheduleBtnHandler(View view) {
		// When the disclaimer isn't hidden, consent is asked on every tap, and only Yes opens the
		// editor.
		if (params.hideDosageDisclaimer) {
			// skip disclaimer
			openScheduleEditor();
		}
		else {
			// ask for their consent first
			new AlertDialog.Builder(this)
					.setMessage(MsgOvr.getString(this, R.string.dosageScheduleLegalAgreement))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openScheduleEditor();
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do-nothing
						}
					}).show();
		}
	}

	/**
	 * Opens the setup screen matching the prescription's current schedule,
	 * or the reminder setup if it has none.
	 */
	private void openScheduleEditor() {
		// Queries scheduleMgr again rather than using the schedule field. No schedule opens
		// ReminderSetup with just the prescription; Monthly or Custom opens PeriodScheduleSetup;
		// any other type opens DailyScheduleSetup. The last two also receive the schedule.
		DosageSchedule existingSchedule = scheduleMgr.scheduleForRxNumber(prescription.RxNumber);
		Intent intent;
		if (existingSchedule == null) {
			intent = new Intent(this, ReminderSetup.class);
			intent.putExtra("Prescription", prescription);
		} else if (existingSchedule.getType() != DosageSchedule.ScheduleType.Monthly
				&& existingSchedule.getType() != DosageSchedule.ScheduleType.Custom) {
			intent = new Intent(this, DailyScheduleSetup.class);
			intent.putExtra("Schedule", existingSchedule);
			intent.putExtra("Prescription", prescription);
		} else {
			intent = new Intent(this, PeriodScheduleSetup.class);
			intent.putExtra("Schedule", existingSchedule);
			intent.putExtra("Prescription", prescription);
		}
		// Request code 1 is the only one onActivityResult handles.
		startActivityForResult(intent, 1);
	}

	/**
	 * Asks for confirmation, then removes the prescription's schedule.
	 */
	public void deleteScheduleBtnHandler(View view) {
		// The deletion runs only if the user confirms. The scheduler is then restarted with the
		// application context, and the view is switched to its no-schedule state before the user
		// change is announced.
		confirmDelete(new ScheduleDeleteAction() {
			@Override
			public void execute() {
				// --> delete the schedule
				scheduleMgr.removeSchedule(schedule);
				scheduleMgr.startScheduler(RxInfo.this.getApplicationContext());

				// update the view
				updateScheduleView(null);
				AccountMgr.notifyUserChanged();
			}
		});
	}
	
	public void doctorPhoneBtnHandler(View view) {
		// Uses the raw DoctorPhone, not the formatted text; ACTION_DIAL opens the dialer with the
		// number filled in without placing the call.
		String phone = "tel:" + this.prescription.DoctorPhone;
	    Uri phoneNum = Uri.parse(phone);
	    Intent intent = new Intent(Intent.ACTION_DIAL, phoneNum);
	    startActivity(intent);
	}

	/**
	 * Suspends or resumes the prescription's schedule.
	 */
	public void toggleActiveScheduleBtnHandler(View view) {
		// Needs a non-null schedule; the button is INVISIBLE, and so can't be clicked, whenever
		// updateScheduleView is given null. The user's schedule info is refreshed from
		// scheduleMgr, the scheduler is restarted, and the button label flips between suspend and
		// resume.
		this.schedule.setActive(!this.schedule.isActive());
		user.setSchedulesInfo(scheduleMgr.getUserSchedules());

		// update scheduler values
		scheduleMgr.startScheduler(this);
		// update view bindings
		updateScheduleView(schedule);
		// this will cause persistence for the user
		AccountMgr.notifyUserChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from openScheduleEditor that return RESULT_OK are handled, and a missing
		// "Schedule" extra changes nothing.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			DosageSchedule newSchedule = (DosageSchedule) data.getSerializableExtra("Schedule");
			if (newSchedule == null) {
				return;
			}
			else {
				// --> set name to Rx# and refer the alarm to it
				this.schedule = newSchedule;
				// The schedule is named after the Rx number, and any link already held for that
				// number is removed before the new schedule is attached.
				this.schedule.setScheduleName(this.prescription.RxNumber);

				// remove any existing schedule
				scheduleMgr.removeRxNumber(this.prescription.RxNumber);
				scheduleMgr.attachRxNumberToSchedule(this.schedule, this.prescription.RxNumber);
				scheduleMgr.startScheduler(this);

				updateScheduleView(this.schedule);
				AccountMgr.notifyUserChanged();
			}
		}
	}

	/**
	 * Downloads the drug's pill image, falling back to the no-image drawable.
	 */
	private void downloadPillImage() {
		(new ImageDownload()).downloadImage(getString(R.string._URLBase), this.prescription, this.imagePostExecute, R.drawable.no_image_found, false, this);
	}

	/**
	 * Looks the prescription up again on the server, then submits the refill; each callback
	 * returns early once the activity is no longer running, so no UI is touched after it goes
	 * away.
	 */
	private void requestRefill() {
		RxLookupSvc svc = new RxLookupSvc(this);
		svc.lookupRxRefillForUser(user.getPharmacy(), prescription, user.getUsername(), new RxLookupSvc.RxRefillLookupCallback() {

			@Override
			public void onError(String errorMessage) {
				if( ! isActivityRunning ) { return; }

				(Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG)).show();

				if (progressDialog != null)
					progressDialog.dismiss();
			}

			@Override
			public void onSuccess(List<CPrescription> prescriptions, CsPharmacy pharmacy, BillingMgr billingMgr) {
				
				if( ! isActivityRunning ) { return; }

				// An empty result or a missing pharmacy ends the flow with the R41000 toast.
				if (prescriptions.isEmpty() || pharmacy == null) {
					String message = MsgOvr.getString(getApplicationContext(), R.string.R41000);
					(Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)).show();
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					return;
				}

				// Only the first returned prescription is used, both for the refill list and for
				// the confirmation message.
				final CPrescription refillPrescription = prescriptions.get(0);

				//add refill into refill list
				RefillRequest.addRefillablePrescriptionNum(refillPrescription.RxNumber);

				PickUpPharmacy = pharmacy;  // Setting globals so method for refill will work
				Pickup_Time = pharmacy.PickUpTime;
				Delivery_Method = DELIVERY_TYPE_PICKUP;

				XMLRequestMgr requestMgr = new XMLRequestMgr(getApplicationContext());

				// Submit the refill request
				requestMgr.refillRequest(RefillRequest, new XMLRequestMgr.RefillCallback() {

					@Override
					public void setRefillResponse(RefillResponse refillResponse, ResponseError error) {
						// The progress dialog is closed first, so it goes away both on error and
						// before the confirmation screen opens.
						if (progressDialog != null)
							progressDialog.dismiss();

						if (error != null) {
							(Toast.makeText(getApplicationContext(), error.ErrorText, Toast.LENGTH_LONG)).show();
							return;
						}

						// Uses the looked-up prescription, whose Pickup_Time gives the pickup date
						// and time, not the one on screen.
						String message = buildRefillMessage(refillResponse, refillPrescription);
						showOrderConfirmation(message);
					}
				});
			}
		});
	}
	
	/**
	 * Null shows the no-schedule text and the set label and hides suspend and delete. Otherwise it
	 * shows the schedule title and the edit label, and the suspend button reads suspend or resume
	 * according to isActive.
	 */
	private void updateScheduleView(DosageSchedule schedule) {
		TextView scheduleHolder = (TextView) findViewById(R.id.RxInfo_ScheduleName);
		Button btnSetSchedule = (Button) findViewById(R.id.RxInfo_ReminderBtn);
		Button btnRemoveSchedule = (Button) findViewById(R.id.RxInfo_DeleteReminderBtn);
		Button btnSuspendSchedule = (Button) findViewById(R.id.RxInfo_SuspendReminderBtn);

		if (schedule == null) {
			scheduleHolder.setText(MsgOvr.getString(this, R.string.rxInfo_noScheduleSet));
			btnSetSchedule.setText(MsgOvr.getString(this, R.string.dosage_schedule_set));

			// user does not need the ability to suspend or delete
			btnRemoveSchedule.setVisibility(View.INVISIBLE);
			btnSuspendSchedule.setVisibility(View.INVISIBLE);
		}
		else {
			scheduleHolder.setText(schedule.getScheduleTitle(this));
			btnSetSchedule.setText(MsgOvr.getString(this, R.string.dosage_schedule_edit));

			// user can now suspend or delete
			btnRemoveSchedule.setVisibility(View.VISIBLE);
			btnSuspendSchedule.setVisibility(View.VISIBLE);

            if (schedule.isActive()) {
				btnSuspendSchedule.setText(MsgOvr.getString(this, R.string.dosage_schedule_suspend));
			}
			else {
				btnSuspendSchedule.setText(MsgOvr.getString(this, R.string.dosage_schedule_resume));
			}
		}
	}

	/**
	 * Closes the dialog it is attached to; showAlert uses it for its OK button.
	 */
	public class DismissClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Runs only after the user confirms in confirmDelete.
	 */
	public interface ScheduleDeleteAction {
		void execute();
	}

	/**
	 * Shows a titled yes/no dialog with a delete icon; No closes it without calling the action.
	 */
	private void confirmDelete(final ScheduleDeleteAction action) {
		new AlertDialog.Builder(this)
				.setTitle(MsgOvr.getString(this, R.string.rxInfo_deleteScheduleTitle))
				.setMessage(MsgOvr.getString(this, R.string.rxInfo_deleteScheduleMsg))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						action.execute();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do-nothing
					}
				})
				.setIcon(android.R.drawable.ic_menu_delete)
				.show();
	}


	/**
	 * Also makes the image tappable to open the fullscreen view.
	 */
	private void setPillImage(Drawable image) {
		// Set the Prescription Drawable.
		ImageView presImage = (ImageView) findViewById(R.id.RxInfo_PillImage);
		presImage.setImageDrawable(image);
		presImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageBtnHandler();
			}
		});

		// The image callback is what closes the progress dialog opened in onCreate. If the
		// prescription was null, no download starts, and onCreate closes that dialog itself.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}

	private void loadDrugInformation(String drugName) {
		// No request is sent for a missing name or when the link is disabled in params.
		if (drugName == null || drugName.equals("") || params.disableDrugInformationLink) {
			return;
		}

		// create the request object, set user's language and drug name
		JsonTransaction.DrugInformationRequest request = new JsonTransaction.DrugInformationRequest();
		request.DrugName = drugName;
		request.LanguageCode = user.getLanguageCode();

		JsonRequestMgr mgr = new JsonRequestMgr(this);
		mgr.jsonRequest(request, JsonTransaction.DrugInformationResponse.class, new JsonRequestMgr.JsonResponseCallback<JsonTransaction.DrugInformationResponse>() {
			@Override
			public void handleJsonResponse(JsonTransaction.DrugInformationResponse response, String errorMessage) {
				if( ! isActivityRunning ) { return; }

				// A null or unsuccessful response leaves the link hidden, and errorMessage isn't
				// shown.
				if(response == null || ! response.IsSuccess) {
					return;
				}

				TextView txtView = (TextView)findViewById(R.id.RxInfo_DrugInfoLink);
				// Builds an anchor from InfoURL and the localized label; LinkMovementMethod is
				// needed so a tap on the link opens it.
				String html = String.format("<a href=%s>%s</a>", response.InfoURL, MsgOvr.getString(getApplicationContext(), R.string.rxInfo_drugInformation));

				txtView.setText(Html.fromHtml(html));
				txtView.setMovementMethod(LinkMovementMethod.getInstance());
				txtView.setVisibility(View.VISIBLE);
			}
		});
	}

	private String buildRefillMessage(RefillResponse refillResponse, CPrescription prescription) {
		String confirmMessage = "";

		// StatusCode is parsed as an int, which throws NumberFormatException if it isn't numeric.
		// Any non-zero code gives a message with the pickup pharmacy's formatted phone, which
		// requestRefill stored in base.PickUpPharmacy.
		int statusCode = Integer.parseInt(refillResponse.StatusCode);
		if (statusCode != 0) {
			confirmMessage = MsgOvr.getString(this, R.string.R12025) + " " + base.FormatPhoneNum(base.PickUpPharmacy.PhoneNum) + ".";
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
			try {
				// Pickup_Time is read as yyyyMMddHHmm, so a value ending in 1430 gives the time
				// "2:30 PM" and a full weekday date.
				Date pharmacyDate = formatter.parse(prescription.Pickup_Time);

				SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);
				String dateString = sdf.format(pharmacyDate);

				SimpleDateFormat stf = new SimpleDateFormat("h:mm a", Locale.US);
				String timeString = stf.format(pharmacyDate);

				String prepTime = MsgOvr.getString(this, R.string.R38003)+ " " + timeString;
				// The message always carries the count 1.
				confirmMessage = MsgOvr.getString(this, R.string.R17005) + " " + Integer.toString(1);

				// With skipPickUpTimeMenu set, the R17007 text replaces the date and preparation
				// time.
				if (params.skipPickUpTimeMenu) {
					confirmMessage += " " + MsgOvr.getString(this, R.string.R17007);    //prescription is refilled now
				} else {
					String prefix2 = MsgOvr.getString(this, R.string.R17006);
					confirmMessage += " " + prefix2
							+ " " + dateString
							+ " " + prepTime
							+ ". ";
				}
			} catch (ParseException e) {
				// On a parse failure the empty message is returned and passed on to the
				// confirmation screen.
				e.printStackTrace();
			}
		}
		return confirmMessage;
	}

	private void showOrderConfirmation(String message) {
		// Only the confirmation text is filled; the address and thank-you extras are sent empty.
		Intent confirm = new Intent(this, OrderConfirmation.class);
		confirm.putExtra("ConfirmMessage", message);
		confirm.putExtra("AddressMessage", "");
		confirm.putExtra("ThankYouMessage", "");
		startActivity(confirm);
	}

	/**
	 * Stores the dialog in alertDialog so that onStop can close it; a newer alert replaces the
	 * reference to an older one.
	 */
	private void showAlert(CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DismissClickListener listener = new DismissClickListener();

		// remove the app title from the dialog box
		builder.setTitle("");

		builder.setMessage(message);
		builder.setPositiveButton(MsgOvr.getString(this, R.string.OKButtonTitle), listener);
		this.alertDialog = builder.create();
		this.alertDialog.show();
	}
}

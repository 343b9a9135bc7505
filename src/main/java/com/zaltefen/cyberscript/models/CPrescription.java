/*
 * Serializable prescription record whose public fields hold the server's data for one
 * prescription. It treats two records as equal when their RxNumber matches and formats the last
 * fill date. Through StatusMappings it reads Status as lookup success or as an error message, and
 * it asks RxLookupSvc to look this prescription up again for the current user.
 */
package com.zaltefen.cyberscript.models;

import android.content.Context;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.services.RxLookupSvc;
import com.yalehealth.cyberscript.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CPrescription implements Serializable {
	private static final long serialVersionUID = -2372600840408862930L;

	/**
	 * One-letter enrollment codes, static but not final, for comparison with EnrollmentType.
	 */
	public static String ENROLLMENT_NONE = "N";
	public static String ENROLLMENT_REFILL_REMINDER = "R";
	public static String ENROLLMENT_AUTO_REFILL = "A";

	public String OrigRxNumber;
	public String RxNumber;
	public String Ndc;
	public String DrugName;
	public String Name;
	public String Status;
	public String PharmacyNumber;
	public int Copay;
	public String QtyRemaining;
	public String RefillDaySupply;
	public boolean MedSync;
	public String RefillQty;
	public String Pickup_Time;
	public String Refill_Ind;
	public String RefillsRemaining;
	public String Message;
	public boolean IsHidden;
	public Date LastFillDate;
	public String DoctorName;
	public String DoctorPhone;
	public String Phone;
	public String EnrollmentType;
	public Float OverrideQty;
	public Date DOB;
	public String Directions;

	/**
	 * Identity is RxNumber alone, and a null RxNumber on obj throws NullPointerException.
	 */
	@Override
	public boolean equals(Object obj){
		if(this == obj)
			return true;
		if(!(obj instanceof CPrescription))
			return false;

		final CPrescription pres = (CPrescription)obj;
		return pres.RxNumber.equals(RxNumber);
	}

	/**
	 * Returns "-" when no date is set; otherwise the pattern gives two-digit month, day and year.
	 */
	public String getFormattedLastFillDate(){
		String result = "-";

		if(LastFillDate != null){
			final SimpleDateFormat formatter =
                new SimpleDateFormat("MM/dd/yy",Locale.US);

			result = formatter.format(LastFillDate);
		}

		return result;
	}

	/**
	 * A null Status gives the R10006 string, and a success status gives null. Any other status is
	 * turned into its long message by StatusMappings, using base.params.rxLookSecurityCodeType.
	 */
	public String getLookupError(Context context) {
		if(Status == null)
			return base.MsgOvr.getString(context,R.string.R10006);
		else if(StatusMappings.isLookupSuccess(Status))
			return null;
		else
			return StatusMappings
				.getLongStatusMessage(context, this,
					base.params.rxLookSecurityCodeType);
	}

	/**
	 * A record counts as having data only when Name is non-null and non-empty.
	 */
	public boolean hasValidRxData() {
		return Name != null && !Name.isEmpty();
	}

	/**
	 * A null Status counts as failure rather than being passed to StatusMappings.
	 */
	public boolean isLookupSuccess() {
		return Status == null ?
			false :
			StatusMappings.isLookupSuccess(Status);
	}

	/**
	 * Wraps this record in a one-element list and looks it up for base.user's username; the
	 * outcome arrives through callback.
	 */
	public void updateRxData(Context context,
		RxLookupSvc.RxLookupCallback callback) {

		final List<CPrescription> prescriptions = new ArrayList<>();
		prescriptions.add(this);

		final RxLookupSvc rxLookupSvc = new RxLookupSvc(context);
		final String currentUsername = base.user.getUsername();

		rxLookupSvc.lookupRxsForUser(prescriptions, currentUsername, callback);
	}
}

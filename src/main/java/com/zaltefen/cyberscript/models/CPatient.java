/*
 * Serializable patient record: an id, a device id, a name, a date of birth, a phone, an email, and
 * a one-letter code for the preferred contact channel. It decides identity by id when both ids are
 * set and by name otherwise, builds a short contact summary for display, and stores a contact
 * value in the field that matches the chosen channel.
 */
package com.zaltefen.cyberscript.models;

import android.content.Context;

import com.zaltefen.cyberscript.activities.base;
import com.yalehealth.cyberscript.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CPatient implements Serializable {
	private static final long serialVersionUID = 7811253125918792064L;
	/**
	 * One-letter channel codes compared against ContactVia; they are static but not final.
	 */
	public static String CONTACT_VIA_EMAIL = "E";
	public static String CONTACT_VIA_NONE = "N";
	public static String CONTACT_VIA_PHONE = "P";
	public static String CONTACT_VIA_SMS = "S";
	public static String CONTACT_VIA_APP = "A"; 

	public String ContactVia;
	public int Id;
    public String DeviceId;
	public String Name;
	public Date DOB;
	public String Phone;
	public String Email;

	/**
	 * When both Ids differ from -1 only the Ids are compared. For Id 5 against Id -1 the names
	 * decide instead, and a null name on either side means no match.
	 */
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(!(obj instanceof CPatient))
			return false;

		CPatient patient = (CPatient) obj;
		if(Id != -1 && patient.Id != -1) {
		    return patient.Id == Id;
        }

		return Name != null &&
            patient.Name != null &&
            patient.Name.equals(Name);
	}
	
	/**
	 * Builds one "label  value" line each for DOB (MM/dd/yyyy), the phone formatted by
	 * base.FormatPhoneNum, and the email, skipping any that is null or empty. It returns "" when
	 * all are absent.
	 */
	public String getPatientInfo(Context context){
		String tip = "";
		if(DOB != null){
			SimpleDateFormat dtf = new SimpleDateFormat("MM/dd/yyyy",
                Locale.US);

			tip += String
                .format(
                    "%s  %s\n",
                    base.MsgOvr.getString(context,R.string.patient_info_dob),
                    dtf.format(DOB));
		}
		if(Phone != null && !Phone.equals("")){
			tip += String.format("%s  %s\n", base.MsgOvr.getString(context,R.string.patient_info_phone), base.FormatPhoneNum(Phone));
		}
		if(Email != null && !Email.equals("")){
			tip += String.format("%s  %s\n", base.MsgOvr.getString(context,R.string.patient_info_email), Email);
		}

		if(!tip.equals(""))
			tip= tip.substring(0, tip.length() - 1); // remove the last \n

		return tip;
	}
	
	/**
	 * Phone and SMS store value in Phone, and email stores it in Email. The app channel ignores
	 * value and takes the device id from base.user. Any other code is replaced by CONTACT_VIA_NONE
	 * and value is dropped; a null via throws.
	 */
	public void setContactVia(String via, String value){
		ContactVia = via;

		if(via.equals(CONTACT_VIA_PHONE) || via.equals(CONTACT_VIA_SMS))
			Phone = value;
		else if(via.equals(CONTACT_VIA_EMAIL))
			Email = value;
        else if(via.equals(CONTACT_VIA_APP)) {
            DeviceId = base.user.getDeviceId();
        }
		else
			ContactVia = CONTACT_VIA_NONE;
	}
}

/*
 * Holds one pharmacy's contact details, pickup times, opening hours and delivery options.
 * LoadPharmacyObject hands the given XML to PharmacyLookupSvc and, on success, copies the returned
 * pharmacy into this one through initWith before marking it valid and notifying the callback.
 * Opening hours exist twice: as fourteen per-day fields and as the OpenTime and CloseTime arrays,
 * which doPostLoadProcessing rebuilds from those fields. toDisplayName, print and toString render
 * the loaded values.
 */
package com.zaltefen.cyberscript.models;

import android.app.Activity;

import com.zaltefen.cyberscript.LoadCallback;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.services.PharmacyLookupSvc;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public class CsPharmacy extends DefaultHandler implements Serializable {

	public static final long serialVersionUID = 4065321782507921551L;

	/**
	 * String fields start empty rather than null, so toDisplayName's Nameplate.equals call works
	 * on a fresh object. Both refill flags start true and isValid false. The two arrays hold seven
	 * null slots until doPostLoadProcessing fills them.
	 */
	public CsPharmacy()
	{
		PharmNo = "";
		Address = "";
		City = "";
		State = "";
		PhoneNum = "";
		PickUpTime = "";
		MinPickupTime = "";
		XferPickUpTime = "";
		OpenTime = new String[7];
		CloseTime = new String[7];
		// Sunday = 0; Saturday = 6;
		SunOpenTime = "";
		SunCloseTime = "";
		MonOpenTime = "";
		MonCloseTime = "";
		TueOpenTime = "";
		TueCloseTime = "";
		WedOpenTime = "";
		WedCloseTime = "";
		ThuOpenTime = "";
		ThuCloseTime = "";
		FriOpenTime = "";
		FriCloseTime = "";
		SatOpenTime = "";
		SatCloseTime = "";
		Nameplate = "";
		DeliveryOptions = "";
		Name = "";
		FormattedHours = "";
		AllowAutoRefills = true;
		AllowRefillReminders = true;
		isValid = false;
		DeliveryList = new ArrayList<CsDelivery>();
	}

	public String PharmNo;
	public String Address;
	public String City;
	public String State;
	public String PhoneNum;
	public String PickUpTime;
	public String MinPickupTime;
	public String XferPickUpTime;
	
	/**
	 * Indexed 0 for Sunday through 6 for Saturday, the same numbering DaysOfTheWeek uses.
	 */
	public String[] OpenTime;
	public String[] CloseTime;

	public String SunOpenTime;
	public String SunCloseTime;
	public String MonOpenTime;
	public String MonCloseTime;
	public String TueOpenTime;
	public String TueCloseTime;
	public String WedOpenTime;
	public String WedCloseTime;
	public String ThuOpenTime;
	public String ThuCloseTime;
	public String FriOpenTime;
	public String FriCloseTime;
	public String SatOpenTime;
	public String SatCloseTime;
	public String Nameplate;
	public String FormattedHours;
	public String DeliveryOptions;
	public String Name;
	public boolean AllowAutoRefills;
	public boolean AllowRefillReminders;
	/**
	 * Stays false until a lookup succeeds; LoadPharmacyObject clears it at the start, so a failed
	 * reload leaves it false rather than keeping an earlier success.
	 */
	public boolean isValid;

    public List<CsDelivery> DeliveryList;

    /**
     * Returns true whatever the lookup's outcome, which reaches the caller only through
     * callback.onLoadComplete with true after a successful copy or false on error.
     */
    public boolean LoadPharmacyObject(final Activity activity, String pharmaciesXML, final LoadCallback callback) {
        this.isValid = false;
		PharmacyLookupSvc lookupSvc = new PharmacyLookupSvc(activity);
		lookupSvc.lookup(pharmaciesXML, new PharmacyLookupSvc.PharmacyLookupCallback() {
			@Override
			public void onSuccess(CsPharmacy pharmacy) {
				initWith(pharmacy);
				// initWith does not copy isValid, so it is set here after the copy;
				// CsPharmacy.this is needed because inside the anonymous callback plain this names
				// the callback.
				CsPharmacy.this.isValid = true;
				callback.onLoadComplete(true);
			}

			@Override
			public void onError(String message) {
				callback.onLoadComplete(false);
			}
		});
		return true;
	}

	/** Call this once the data has been loaded */
	public void doPostLoadProcessing()
	{
		// Fresh arrays replace any shared with another pharmacy through initWith, so filling them
		// here leaves the source object's arrays untouched.
		OpenTime = new String[7];
		OpenTime[0] = SunOpenTime;
		OpenTime[1] = MonOpenTime;
		OpenTime[2] = TueOpenTime;
		OpenTime[3] = WedOpenTime;
		OpenTime[4] = ThuOpenTime;
		OpenTime[5] = FriOpenTime;
		OpenTime[6] = SatOpenTime;

		CloseTime = new String[7];
		CloseTime[0] = SunCloseTime;
		CloseTime[1] = MonCloseTime;
		CloseTime[2] = TueCloseTime;
		CloseTime[3] = WedCloseTime;
		CloseTime[4] = ThuCloseTime;
		CloseTime[5] = FriCloseTime;
		CloseTime[6] = SatCloseTime;
	}

	/**
	 * Fields are assigned one by one; the OpenTime and CloseTime arrays and DeliveryList are
	 * assigned by reference, so both objects share them afterwards, and isValid is not copied.
	 */
	public final void initWith(CsPharmacy pharmacy) {
		PharmNo = pharmacy.PharmNo;
		Address = pharmacy.Address;
		City = pharmacy.City;
		State = pharmacy.State;
		PhoneNum = pharmacy.PhoneNum;
		PickUpTime = pharmacy.PickUpTime;
		MinPickupTime = pharmacy.MinPickupTime;
		XferPickUpTime = pharmacy.XferPickUpTime;
		OpenTime = pharmacy.OpenTime;
		CloseTime = pharmacy.CloseTime;
		SunOpenTime = pharmacy.SunOpenTime;
		SunCloseTime = pharmacy.SunCloseTime;
		MonOpenTime = pharmacy.MonOpenTime;
		MonCloseTime = pharmacy.MonCloseTime;
		TueOpenTime = pharmacy.TueOpenTime;
		TueCloseTime = pharmacy.TueCloseTime;
		WedOpenTime = pharmacy.WedOpenTime;
		WedCloseTime = pharmacy.WedCloseTime;
		ThuOpenTime = pharmacy.ThuOpenTime;
		ThuCloseTime = pharmacy.ThuCloseTime;
		FriOpenTime = pharmacy.FriOpenTime;
		FriCloseTime = pharmacy.FriCloseTime;
		SatOpenTime = pharmacy.SatOpenTime;
		SatCloseTime = pharmacy.SatCloseTime;
		Nameplate = pharmacy.Nameplate;
		DeliveryOptions = pharmacy.DeliveryOptions;
		Name = pharmacy.Name;
		AllowAutoRefills = pharmacy.AllowAutoRefills;
		AllowRefillReminders = pharmacy.AllowRefillReminders;
		DeliveryList = pharmacy.DeliveryList;
	}

	/**
	 * Writes only number, address, city, state, phone and the two pickup times; toString below
	 * renders the same seven fields as one string.
	 */
	public void print(PrintStream out) {
		out.println("Pharmacy Info: ");
		out.println(" Pharmacy # -> " + PharmNo);
		out.println(" Address -> " + Address);
		out.println(" City -> " + City);
		out.println(" State -> " + State);
		out.println(" Phone -> " + PhoneNum);
		out.println(" PickUp Time -> " + PickUpTime);
		out.println(" MinPickUp Time -> " + MinPickupTime);
	}
	
	@Override
	public String toString() {
		return "Pharmacy Info:\n" +
				"Pharmacy # -> " + PharmNo + " \n" +
				"Address -> " + Address + " \n" +
				"City -> " + City + " \n" +
				"State -> " + State + " \n" + 
				"Phone -> " + PhoneNum + " \n" +
				"PickUp Time -> " + PickUpTime + " \n" +
				"MinPickUp Time -> " + MinPickupTime;
	}

	/**
	 * With Nameplate empty and PharmNo "12", the result is the company name followed by " #12"; a
	 * Nameplate set to null throws NullPointerException here.
	 */
	public String toDisplayName() {
		return Nameplate.equals("") ?
				base.params.CompanyName + " #" + PharmNo :
					Nameplate;
	}
}

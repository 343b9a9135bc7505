/*
 * Holds a pharmacy as shown by the locator, with address, phone, services, hours text, an open
 * flag and map coordinates, and picks a display name from its Location, Nameplate or company name
 * plus number. Equality and hashing use only PharmNo, so two entries for one pharmacy collapse
 * into one in sets and maps.
 */
package com.zaltefen.cyberscript.models;

import com.zaltefen.cyberscript.activities.base;

import java.io.PrintStream;
import java.io.Serializable;

public class LocatorPharmacy implements Serializable {

	public static final long serialVersionUID = 479672236489710192L;

	public String PharmNo = "";
	public String Address = "";
	public String City = "";
	public String State = "";
	public String Zip = "";
	public String Phone = "";
	public String SpecialitySvc = "";
	public String Location = "";
	public String Nameplate = "";
	public String FormattedHours = "";
	/**
	 * A Boolean object that stays null until set, unlike the other fields, which default to empty
	 * strings or 0.0.
	 */
	public Boolean isOpen;
	public double Latitude = 0.0;
	public double Longitude = 0.0;
	
	
	/**
	 * Pharmacies are equal by number, in hash-based collections too.
	 */
	@Override
	public int hashCode() {
		return PharmNo.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LocatorPharmacy)) {
			return false;
		} else {
			LocatorPharmacy otherPharmacy = (LocatorPharmacy) o;
			if (otherPharmacy.PharmNo.equals(PharmNo)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public LocatorPharmacy() {}

	/**
	 * Copies only number, address, city, state, phone and nameplate; Zip, services, Location,
	 * hours, isOpen and coordinates keep their defaults.
	 */
	public LocatorPharmacy(CsPharmacy pharm) {
		PharmNo = pharm.PharmNo;
		Address = pharm.Address;
		City = pharm.City;
		State = pharm.State;
		Phone = pharm.PhoneNum;
		Nameplate = pharm.Nameplate;
	}
	
	/**
	 * With Location and Nameplate both empty and PharmNo "12", the result is the company name
	 * followed by " #12"; getTitleName below uses the same fallback but skips Location.
	 */
	public String getLocationName() {
		String name = this.Location;
		if (name.equals("")) {
			name = this.Nameplate;
		}
		if (name.equals("")) {
			name =  base.params.CompanyName + " #" + this.PharmNo;
		}
		return name;
	}

	public String getTitleName() {
		return Nameplate.equals("") ?
				base.params.CompanyName + " #" + PharmNo :
					Nameplate;
	}
	
	public void print(PrintStream out) {
		out.println("Pharmacy Info: ");
		out.println(" Pharmacy # -> " + PharmNo);
		out.println(" Address -> " + Address);
		out.println(" City -> " + City);
		out.println(" State -> " + State);
		out.println(" Zip -> " + Zip);
		out.println(" Phone -> " + Phone);
		out.println(" Speciality Services -> " + SpecialitySvc);
		out.println(" Latitude -> " + Latitude);
		out.println(" Longitude -> " + Longitude);
	}
}

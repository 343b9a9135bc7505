/*
 * Holds one prescription's number, name and refill date as a plain mutable record, read and
 * changed through getters and setters. Its text form joins the three values with "~", with the
 * date written as month/day/year.
 */
package com.zaltefen.cyberscript.models;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrescriptionInfoSort {
    
    // Variables for the data fields
    public String number;
    public String name;
	public Date refillDate;
    
	// Creates an entry from its number, name and refill date
    public PrescriptionInfoSort(String number, String name, Date refillDate){
    		this.number = number;
    		this.name = name;
    		this.refillDate = refillDate;
    	}
    
    public String getName() {
			return name;
	}

    public String getNumber(){
		return number;
    }

    public Date getRefillDate() {
		return refillDate;
	}
    
	public void setName(String name) {
			this.name = name;
	}
    
	public void setNumber(String number) {
			this.number = number;
	}

    public void setRefillDate(Date refillDate) {
		this.refillDate = refillDate;
	}
    
    @Override
    public String toString() {
        // The pattern uses the default locale, so only the digits may vary by locale. A null
        // refillDate would make format throw instead of printing an empty date.
        DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        return number + "~" + name + "~" + formatter.format(refillDate);        
    }
}

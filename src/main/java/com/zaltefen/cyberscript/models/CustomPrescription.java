/*
 * Plain holder for one prescription's number, descriptive text and a selection flag kept as a
 * string, all three starting empty rather than null.
 */
package com.zaltefen.cyberscript.models;

public class CustomPrescription {
	public String prescriptionNumber = "";
	public String prescriptionInfo = "";
	public String selected = "";
	
	public String getIsSelected() {
		return selected;
	}
	public String getPrescriptionInfo() {
		return prescriptionInfo;
	}
	public String getPrescriptionNumber() {
		return prescriptionNumber;
	}
	public void setIsSelected(String isSelected) {
		this.selected = isSelected;
	}
	
	public void setPrescriptionInfo(String prescriptionInfo) {
		this.prescriptionInfo = prescriptionInfo;
	}
	
	public void setPrescriptionNumber(String prescriptionNumber) {
		this.prescriptionNumber = prescriptionNumber;
	}

}

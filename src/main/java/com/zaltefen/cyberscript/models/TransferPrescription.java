/*
 * Holds one prescription from another pharmacy and writes it as an OutsidePrescription XML
 * element. Two instances are equal when their prescription numbers match, whatever the other
 * fields say.
 */
package com.zaltefen.cyberscript.models;

public class TransferPrescription {
	/**
	 * Every field starts as an empty string, so toXML writes empty elements for values never set.
	 */
	public String drugName = "", patientId = "", patientName = "", patientDOB = "", prescriptionNum = "";

	@Override
	public boolean equals(Object other) {
		if(this == other) return true;
	    if(!(other instanceof TransferPrescription)) return false;
		TransferPrescription otherTransfer = (TransferPrescription)other;
		// RefillRequest relies on this number-only equality when it rejects duplicates and removes
		// entries.
		return otherTransfer.prescriptionNum.equals(prescriptionNum);
	}

	public String toXML() {
		// Each field is escaped so a value like "A<B" becomes "A&lt;B" and cannot open a tag.
		String drugName = "<Drug_Name>" + escapeXml(this.drugName) + "</Drug_Name>";
		String patientId = "<Patient_Id>" + escapeXml(this.patientId) + "</Patient_Id>";
		String patientName = "<Patient_Name>" + escapeXml(this.patientName) + "</Patient_Name>";
		String patientDOB = "<Date_of_Birth>" + escapeXml(this.patientDOB) + "</Date_of_Birth>";
		String prescriptionNum = "<Prescription_Number>" + escapeXml(this.prescriptionNum) + "</Prescription_Number>";
		return "<OutsidePrescription>" + drugName + patientId + patientName + patientDOB + prescriptionNum + "</OutsidePrescription>";
	}

	// Escapes characters that would otherwise break the XML markup
	private static String escapeXml(String value) {
		if (value == null) return null;
		// The ampersand is replaced first. Otherwise the "&" inside "&lt;" would be escaped again
		// into "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

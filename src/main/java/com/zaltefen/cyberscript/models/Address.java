/*
 * Serializable postal address with a name, two street lines, city, state and zip, plus a list of
 * prescription numbers tied to it. Besides getters and setters, it compares addresses by location
 * and renders itself as a multi-line label or as XML element strings under Ship_ or Bill_ tags.
 */
package com.zaltefen.cyberscript.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Address implements Serializable{

	private static final long serialVersionUID = 4826526715622614794L;
	private String mType;
	private String mName;
	private String mAddressLine1;
	private String mAddressLine2;
	private String mCity;
	private String mState;
	private String mZip;
	/**
	 * Initialised here so addPrescriptionNum works after either constructor. Duplicates are kept,
	 * and getPrescriptionNums returns this same list object, so caller edits show up here.
	 */
	private List<String> mValidPrescriptionNums = new ArrayList<String>();

	public Address(){
	}

	/**
	 * Leaves mType null and the prescription list empty.
	 */
	public Address(String name, String city, String state, String zip, String addr1, String addr2){
		mName = name;
		mCity = city;
		mState = state;
		mZip = zip;
		mAddressLine1 = addr1;
		mAddressLine2 = addr2;

	}

	public void addPrescriptionNum(String num){
		mValidPrescriptionNums.add(num);
	}

	/**
	 * Two addresses match on state, city, zip and both street lines; name, type and prescription
	 * numbers are ignored. A null field on obj throws NullPointerException, while a null field
	 * only on this side gives false.
	 */
	public boolean equals(Object obj){
		if(this == obj)
			return true;
		if(!(obj instanceof Address))
			return false;

		Address addr = (Address)obj;
		return addr.getState().equals(mState) &&
			addr.getCity().equals(mCity) &&
			addr.getZip().equals(mZip) &&
			addr.getAddress().equals(mAddressLine1) &&
			addr.getAddress2().equals(mAddressLine2);
	}
	
	public String getAddress(){
		return mAddressLine1;
	}

	public String getAddress2(){
		return mAddressLine2;
	}

	public String getCity(){
		return mCity;
	}
	
	public String getName(){
		return mName;
	}

	public List<String> getPrescriptionNums(){
		return mValidPrescriptionNums;
	}

	public String getState(){
		return mState;
	}

	public String getType(){
		return mType;
	}

	public String getZip(){
		return mZip;
	}
	
	public void setAddress(String address){
		mAddressLine1 = address;
	}

	public void setCity(String city){
		mCity = city;
	}

	public void setState(String state){
		mState = state;
	}

	public void setType(String type){
		mType = type;
	}

	public void setZip(String zip){
		mZip = zip;
	}

	public String toBillingAddressXML(){
		StringBuffer sb = new StringBuffer();
		sb.append("<Bill_Name>" + mName + "</Bill_Name>");
		sb.append("<Bill_Add1>" + mAddressLine1 + "</Bill_Add1>");
		if(mAddressLine2 != null && !mAddressLine2.equals(""))
			sb.append("<Bill_Add2>" + mAddressLine2 + "</Bill_Add2>");
		sb.append("<Bill_City>" + mCity + "</Bill_City>");
		sb.append("<Bill_State>" + mState + "</Bill_State>");
		sb.append("<Bill_Zip>" + mZip + "</Bill_Zip>");

		return sb.toString();
	}

	/**
	 * For line1 "12 Main St", an empty line2, and city, state and zip "Springfield", "IL",
	 * "62701", the result is "12 Main St\nSpringfield, IL 62701".
	 */
	public String toLabel(){
		StringBuilder sb = new StringBuilder();
		sb.append(mAddressLine1 + "\n");

		if(mAddressLine2 != null && !mAddressLine2.equals(""))
			sb.append(mAddressLine2 + "\n");

		sb.append(String.format("%s, %s %s", mCity, mState, mZip));

		return sb.toString();
	}

	public String toTitle(){
		return mAddressLine1;
	}

	/**
	 * Builds the same element layout as toBillingAddressXML under Ship_ tags.
	 */
	public String toXML(){
		StringBuffer sb = new StringBuffer();
		sb.append("<Ship_Name>" + mName + "</Ship_Name>");
		sb.append("<Ship_Add1>" + mAddressLine1 + "</Ship_Add1>");
		if(mAddressLine2 != null && !mAddressLine2.equals(""))
			sb.append("<Ship_Add2>" + mAddressLine2 + "</Ship_Add2>");
		sb.append("<Ship_City>" + mCity + "</Ship_City>");
		sb.append("<Ship_State>" + mState + "</Ship_State>");
		sb.append("<Ship_Zip>" + mZip + "</Ship_Zip>");

		return sb.toString();
	}
}

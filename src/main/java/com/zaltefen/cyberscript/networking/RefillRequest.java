/*
 * Gathers the contents of one refill order. In-house prescription numbers share a single list,
 * with separate counts of refillable and doctor-call entries. Outside transfer prescriptions live
 * in their own list, kept free of duplicate numbers. The rest of the order is plain billing,
 * shipping, card and outside-pharmacy fields. Counts and lists change together only through the
 * add and clear methods.
 */
package com.zaltefen.cyberscript.networking;

import com.zaltefen.cyberscript.models.Address;
import com.zaltefen.cyberscript.models.CreditCard;
import com.zaltefen.cyberscript.models.TransferPrescription;

import java.util.ArrayList;
import java.util.List;

public class RefillRequest {

	public List<String> prescriptionNums;
	public List<TransferPrescription> outsidePrescriptions;
	public String linkedPrescriptionNum, outsidePharmacyName, outsidePharmacyPhone;
	public Address billingAddress, shippingAddress;
	public CreditCard billingCard;
	/**
	 * numRefillable plus numDoctorCall matches prescriptionNums.size() only while that list is
	 * changed through addRefillablePrescriptionNum, addDocCallPrescriptionNum and
	 * clearPrescriptions. getPrescriptionNums hands out the list itself, so edits made through it
	 * bypass these counts.
	 */
	public int numRefillable = 0;
	public int numDoctorCall = 0;

	public RefillRequest() {
		prescriptionNums = new ArrayList<String>();
		outsidePrescriptions = new ArrayList<TransferPrescription>();
	}

	public void addDocCallPrescriptionNum(String num) {
		prescriptionNums.add(num);
		this.numDoctorCall++;
	}

	public boolean addOutsideXferPrescription(TransferPrescription p) {
		// contains uses TransferPrescription.equals, which compares only prescriptionNum. A second
		// entry with the same number but a different drug name is rejected, and the method returns
		// false.
		if (this.outsidePrescriptions.contains(p))
			return false;
		else
			this.outsidePrescriptions.add(p);
		return true;
	}

	public void addRefillablePrescriptionNum(String num)
	{
		prescriptionNums.add(num);
		this.numRefillable++;
	}

	/**
	 * Resets only the in-house list and both counters. Outside transfers stay in place.
	 */
	public void clearPrescriptions() {
		prescriptionNums.clear();
		this.numDoctorCall = 0;
		this.numRefillable = 0;
	}

	public Address getBillingAddress() {
		return billingAddress;
	}

	public CreditCard getBillingCard() {
		return billingCard;
	}

	public String getLinkedPrescriptionNum() {
		return linkedPrescriptionNum;
	}

	public int getNumDoctorCall() {
		return numDoctorCall;
	}

	public int getNumOutsideXfer() {
		return outsidePrescriptions.size();
	}

	/**
	 * Adds both lists. For example, 2 refillable, 1 doctor-call and 1 outside transfer give 4.
	 */
	public int getNumPrescriptions() {
		return prescriptionNums.size() + outsidePrescriptions.size();
	}

	public int getNumRefillable()
	{
		return numRefillable;
	}

	public String getOutsidePharmacyName() {
		return outsidePharmacyName;
	}

	public String getOutsidePharmacyPhone() {
		return outsidePharmacyPhone;
	}

	/**
	 * Returns the field's list reference, so changes made through it alter this request.
	 */
	public List<TransferPrescription> getOutsidePrescriptions() {
		return outsidePrescriptions;
	}

	public List<String> getPrescriptionNums() {
		return prescriptionNums;
	}

	public Address getShippingAddress() {
		return shippingAddress;
	}

	/**
	 * The parameter shadows the field of the same name, so the loop reads the caller's numbers,
	 * not the in-house list. Matches are collected first because removing inside the for-each over
	 * outsidePrescriptions would throw ConcurrentModificationException.
	 */
	public void removeOutsideXferPrescriptions(List<String> prescriptionNums) {
		List<TransferPrescription> removalSet = new ArrayList<TransferPrescription>();
		for (TransferPrescription tp : outsidePrescriptions) {
			for (String num : prescriptionNums) {
				if (num.equals(tp.prescriptionNum)) {	//remove item
					removalSet.add(tp);
				}
			}
		}
		// removeAll also uses number-only equality, so any entry sharing a collected number is
		// removed.
		this.outsidePrescriptions.removeAll(removalSet);
	}

	public void setBillingAddress(Address billingAddress) {
		this.billingAddress = billingAddress;
	}

	public void setBillingCard(CreditCard billingCard) {
		this.billingCard = billingCard;
	}

	public void setLinkedPrescriptionNum(String linkedPrescriptionNum) {
		this.linkedPrescriptionNum = linkedPrescriptionNum;
	}

	public void setOutsidePharmacyName(String name) {
		this.outsidePharmacyName = name;
	}

	public void setOutsidePharmacyPhone(String phone) {
		this.outsidePharmacyPhone = phone;
	}

	/**
	 * Stores the caller's list reference in place of the current one. Later add and remove calls
	 * modify that same list, and duplicates already in it are kept.
	 */
	public void setOutsideXfers(List<TransferPrescription> transferPrescriptions) {
		this.outsidePrescriptions = transferPrescriptions;
	}

	public void setShippingAddress(Address shippingAddress) {
		this.shippingAddress = shippingAddress;
	}

}

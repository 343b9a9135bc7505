/*
 * Holds a saved payment card with its holder name, type code, status, expiry and the prescription
 * numbers it may pay for, and renders it as a short title or as XML elements. The five-argument
 * constructor builds the nested ExpirationDate from year and month strings. The no-argument
 * constructor leaves every field but the prescription list null, so toTitle and toXML need
 * mCardNumber, mCardType and mExpirationDate set first. The Type enum maps single-letter codes to
 * display names, and the last-four accessors read and write the same mCardNumber field that toXML
 * emits.
 */
package com.zaltefen.cyberscript.models;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class CreditCard implements Serializable {
	/**
	 * Changing this value makes cards serialized under the current value fail to deserialize.
	 */
	public static final long serialVersionUID = -1972210576398337087L;

	public CreditCard() {
	}

	public CreditCard(String cardNumber, String cid, String year, String month, String cardType) {
		this.mCardNumber = cardNumber;
		this.mCid = cid;
		this.mExpirationDate = new ExpirationDate(year, month);

		this.mCardType = cardType;
	}

	public String mCardNumber;
	public String mFirstName;
	public String mLastName;
	public String mCid;
	public ExpirationDate mExpirationDate;
	public String mCardType;
	public String mStatus;
	/**
	 * Initialized inline, so it is non-null after either constructor; addPrescriptionNum appends
	 * without checking for duplicates, and getPrescriptionNums hands out this same list, so
	 * changes made through it change the card.
	 */
	public List<String> mValidPrescriptionNums = new ArrayList<>();

	public void addPrescriptionNum(String prescriptionNum) {
		mValidPrescriptionNums.add(prescriptionNum);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other instanceof CreditCard) {
			CreditCard otherCard = (CreditCard)other;
			// Compares the other card's getters against this card's fields; a field not set on
			// one card and set on the other makes the cards unequal.
			return (
				Objects.equals(otherCard.getLast4Digits(), mCardNumber) &&
				Objects.equals(otherCard.getFirstName(), mFirstName) &&
				Objects.equals(otherCard.getLastName(), mLastName) &&
				Objects.equals(otherCard.getCardType(), mCardType) &&
				Objects.equals(otherCard.getStatus(), mStatus) &&
				(otherCard.getExpirationDate() == mExpirationDate ||
				 otherCard.getExpirationDate() != null && mExpirationDate != null &&
				 Objects.equals(otherCard.getExpirationDate().year, mExpirationDate.year) &&
				 Objects.equals(otherCard.getExpirationDate().month, mExpirationDate.month))
				);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares through Objects.equals, so equal cards
		// get equal hashes; expiry is left out, so cards that differ only in expiry share a hash.
		return Objects.hash(mCardNumber, mFirstName, mLastName, mCardType, mStatus);
	}

	public String getCardType() {
		return mCardType;
	}

	public ExpirationDate getExpirationDate() {
		return mExpirationDate;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLast4Digits() {
		return mCardNumber;
	}

	public String getLastName() {
		return mLastName;
	}

	public List<String> getPrescriptionNums() {
		return mValidPrescriptionNums;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setCardType(String cardType) {
		this.mCardType = cardType;
	}

	public void setExpirationDate(ExpirationDate expirationDate) {
		this.mExpirationDate = expirationDate;
	}

	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	public void setLast4Digits(String last4Digits) {
		this.mCardNumber = last4Digits;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	/**
	 * A 16-character number is cut to its last four characters, while a number of four or fewer is
	 * shown whole; the result is the type, "****" and those digits, then a new line with "Exp. "
	 * and the expiry display string.
	 */
	public String toTitle() {
		String tail4 = this.mCardNumber;
		if (tail4.length() > 4) {
			tail4 = tail4.substring(tail4.length()-4);
		}
		return String.format(
			"%s ****%s\nExp. %s",
			mCardType,
			tail4,
			mExpirationDate.toDisplayString()
			);
	}

	/**
	 * Emits five sibling elements with no enclosing root, in the order number, type, month, year,
	 * CID; a null field becomes the text "null" through string concatenation.
	 */
	public String toXML() {
		return new StringBuffer()
			.append("<Credit_Card_No>" + mCardNumber + "</Credit_Card_No>")
			.append("<Credit_Card_Type>" + mCardType + "</Credit_Card_Type>")
			.append("<Credit_Exp_Month>" + mExpirationDate.month + "</Credit_Exp_Month>")
			.append("<Credit_Exp_Year>" + mExpirationDate.year + "</Credit_Exp_Year>")
			.append("<Credit_Card_Cid>" + mCid + "</Credit_Card_Cid>")
			.toString();
	}

	public enum Type {
		VISA("V", "Visa"),
		MASTERCARD("M", "Mastercard"),
		AMERICAN_EXPRESS("A", "American Express"),
		DISCOVER("D", "Discover"),
		UNKNOWN("U", "");

		/**
		 * Built once in the static block from every constant, so codeToType returns the constant
		 * for any of the five codes and null for any other code or for null.
		 */
		public static final Map<String, Type> mCodesToTypes = new HashMap<>();
		static {
			for (Type type : Type.values()) {
				mCodesToTypes.put(type.getCode(), type);
			}
		}
		public String mCode;

		public String mDisplayName;

		Type(String code, String displayName) {
			this.mCode = code;
			this.mDisplayName = displayName;
		}
		public static Type codeToType(String code) {
			return mCodesToTypes.get(code);
		}
		public String getCode() {
			return mCode;
		}
		public String getDisplayName() {
			return mDisplayName;
		}
	}

	/**
	 * Non-static inner class, so each instance keeps a reference to an enclosing CreditCard and is
	 * created through one.
	 */
	public class ExpirationDate implements Serializable {
		public static final long serialVersionUID = -8295495209406014305L;

		public ExpirationDate(String year, String month) {
			this.year = year;
			this.month = month;
		}

		/**
		 * Text with exactly one slash gives the month from the left part and the year from the
		 * right. Any other number of parts, including a trailing slash that split drops, leaves
		 * both fields null, and null text throws NullPointerException.
		 */
		public ExpirationDate(String value) {
			String[] monthAndYear = value.split("/");
			if (monthAndYear.length != 2) {
				return;
			}
			this.month = monthAndYear[0];
			this.year = monthAndYear[1];
		}

		public String year;
		public String month;

		/**
		 * Parses a three-letter month name followed by a four-digit year with the US-locale
		 * pattern MMMyyyy and reformats it as two-digit month and year; text that fails to parse
		 * falls back to month and year joined by a slash as stored.
		 */
		public String toDisplayString() {
			SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMMyyyy", Locale.US);
			SimpleDateFormat displayFormat = new SimpleDateFormat("MM/yy", Locale.US);
			try {
				return displayFormat.format(monthNameFormat.parse( mExpirationDate.month+ mExpirationDate.year ));
			} catch (ParseException e) {
				return String.format("%s/%s", month, year);
			}
		}
	}
}

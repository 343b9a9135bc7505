/*
 * Turns one-letter prescription status, refill and lookup codes into display text, icon resource
 * ids and eligibility flags. The three static maps start out null. loadStatusMessages fills all
 * three together the first time getLongStatusMessage, getShortStatusMessage or
 * getShortRefillMessage finds its own map null, and that check runs under the shared lock. Text
 * comes from base.MsgOvr.getString with the caller's context. A status of "B" skips the maps and
 * picks a security-error message by integer position. A code missing from a map yields the R26084
 * string.
 */
package com.zaltefen.cyberscript.models;

import android.content.Context;

import com.zaltefen.cyberscript.activities.base;
import com.yalehealth.cyberscript.R;

import java.util.HashMap;

public class StatusMappings {

	/**
	 * Each map is keyed by a one-letter code. The maps stay null until loadStatusMessages runs, so
	 * read them through the getters rather than directly.
	 */
	public static HashMap<String,String> shortStatusMessages;
	public static HashMap<String,String> longStatusMessages;
	public static HashMap<String,String> shortRefillMessages;

	/**
	 * Monitor held only around the null check and the load. It keeps two first callers from both
	 * building the maps.
	 */
	public static Object lock = new Object();

	/**
	 * Builds three new maps on each call, replacing any earlier ones. The strings are resolved
	 * once with the context given here, so later calls with another context still return this
	 * text.
	 */
	public static void loadStatusMessages(Context context){

		shortStatusMessages = new HashMap<String,String>();
		shortStatusMessages.put("A",base.MsgOvr.getString(context, R.string.R41000));
		shortStatusMessages.put("C",base.MsgOvr.getString(context, R.string.R41005));
		shortStatusMessages.put("D",base.MsgOvr.getString(context, R.string.R42000));
		shortStatusMessages.put("E",base.MsgOvr.getString(context, R.string.R42001));
		shortStatusMessages.put("F",base.MsgOvr.getString(context, R.string.R42002));
		shortStatusMessages.put("G",base.MsgOvr.getString(context, R.string.R42003));
		shortStatusMessages.put("H",base.MsgOvr.getString(context, R.string.R42004));
		shortStatusMessages.put("P",base.MsgOvr.getString(context, R.string.R42005));
		shortStatusMessages.put("U",base.MsgOvr.getString(context, R.string.R42006));
		shortStatusMessages.put("S",base.MsgOvr.getString(context, R.string.R42007));

		longStatusMessages = new HashMap<String,String>();
		longStatusMessages.put("A",base.MsgOvr.getString(context,R.string.R29008));
		longStatusMessages.put("C",base.MsgOvr.getString(context,R.string.R26005));
		longStatusMessages.put("D",base.MsgOvr.getString(context,R.string.R29011));
		longStatusMessages.put("E",base.MsgOvr.getString(context,R.string.R29012));
		longStatusMessages.put("F",base.MsgOvr.getString(context,R.string.R29014));
		longStatusMessages.put("G",base.MsgOvr.getString(context,R.string.R29013));
		longStatusMessages.put("H",base.MsgOvr.getString(context,R.string.R26010));
		longStatusMessages.put("P",base.MsgOvr.getString(context,R.string.R29016));
		longStatusMessages.put("U",base.MsgOvr.getString(context,R.string.R29015));
		longStatusMessages.put("S",base.MsgOvr.getString(context,R.string.R29047));

		shortRefillMessages = new HashMap<String,String>();
		// Refill codes "A" and "C" reuse the same two strings as the short status map. The other
		// refill codes have their own strings.
		shortRefillMessages.put("A",base.MsgOvr.getString(context,R.string.R41000));
		shortRefillMessages.put("C",base.MsgOvr.getString(context,R.string.R41005));
		shortRefillMessages.put("T",base.MsgOvr.getString(context,R.string.R41006));
		shortRefillMessages.put("P",base.MsgOvr.getString(context,R.string.R41007));
		shortRefillMessages.put("V",base.MsgOvr.getString(context,R.string.R41008));
		shortRefillMessages.put("F",base.MsgOvr.getString(context,R.string.R41009));
		shortRefillMessages.put("O",base.MsgOvr.getString(context,R.string.R41014));
		shortRefillMessages.put("X",base.MsgOvr.getString(context,R.string.R41018));
		shortRefillMessages.put("N",base.MsgOvr.getString(context,R.string.R41021));
		shortRefillMessages.put("Y",base.MsgOvr.getString(context,R.string.R41027));
		shortRefillMessages.put("K",base.MsgOvr.getString(context,R.string.R41028));
		shortRefillMessages.put("Z",base.MsgOvr.getString(context,R.string.R41079));
		shortRefillMessages.put("G",base.MsgOvr.getString(context,R.string.R41032));
	}

	/**
	 * Reads neither the maps nor the context and security position. It returns the prescription's
	 * own Message field as it stands, which is null if that field was never set.
	 */
	public static String getLongRefillMessage(Context context, CPrescription prescription, int securityError){

		return prescription.Message;

	}

	//Send in CPrescription object and context.  Returns message to display to user.
	public static String getLongStatusMessage(Context context, CPrescription prescription, int securityError){

		// Checking longStatusMessages alone is enough, because one load fills all three maps.
		synchronized(lock){
			if (longStatusMessages == null){
				loadStatusMessages(context);
			}
		}

		String status = prescription.Status;
		String message;

		// Reads Status with equals, so a null Status throws NullPointerException here. For
		// example, status "B" with securityError 2 returns the PIN security message.
		if (status.equals("B")){
			message = getSecurityErrorMessage(context, securityError);
		}
		else{
			// A status with no entry, such as "Z", gets null from the map and falls through to the
			// shared R26084 text.
			message = longStatusMessages.get(status);
			if (message == null){
				message = base.MsgOvr.getString(context, R.string.R26084);
			}
		}

		return message;

	}

	//Send in refill code.  Returns the "X" icon if the prescription is not eligible for refill requests.
	public static int getRefillIcon(String refillCode){
		int icon;

		// matches needs the whole string to fit, so only a single letter hits a branch. For
		// example, "K" gives the success icon, while "F", "XN" or any other value gives the cancel
		// icon.
		if (refillCode.matches("[XNY]")){
			icon = R.drawable.doctorcheck;
		}
		else if (refillCode.matches("[KG]")){
			icon = R.drawable.success;
		}
		else{
			icon = R.drawable.cancel;
		}

		return icon;
	}

	public static String getRefillEligibility(String refillCode){
		String eligibility="";

		// Sorts codes into three answers: X, N, K, Y and G give "Y", F and O give "A", and any
		// other code gives "N". X, N and Y are eligible here even though getRefillIcon gives them
		// the doctor-check icon.
		if (refillCode.matches("[XNKYG]")){
			eligibility = "Y";
		}
		else if (refillCode.matches("[FO]")){
			eligibility = "A";
		}
		else{
			eligibility = "N";
		}
		return eligibility;

	}

	//String to translate given array position (correlates to security failure) to display message.
	public static String getSecurityErrorMessage(Context context, int errorPos){

		// Positions 1 and 3 both return the date-of-birth text. Any position outside 0 to 4, such
		// as -1 or 5, returns an empty string.
		switch(errorPos){

			case 0:
				return base.MsgOvr.getString(context, R.string.secCodeError_last4Digits);
			case 1:
				return base.MsgOvr.getString(context, R.string.secCodeError_DOB);
			case 2:
				return base.MsgOvr.getString(context, R.string.secCodeError_PIN);
			case 3:
				return base.MsgOvr.getString(context, R.string.secCodeError_DOB);
			case 4:
				return base.MsgOvr.getString(context, R.string.secCodeError_MRN);
			default:
				return "";
		}
	}

	public static String getShortRefillMessage(Context context, String status, int securityError){

		synchronized(lock){
			if (shortRefillMessages == null){
				loadStatusMessages(context);
			}
		}

		String message;

		// Same "B" rule as the long status path, but it takes the short security texts. The map
		// lookup that follows uses the refill table, which has codes such as T, V and O that the
		// status table lacks.
		if (status.equals("B")){
			message = getShortSecurityMessage(context, securityError);
		}
		else{
			message = shortRefillMessages.get(status);
			if (message == null){
				message = base.MsgOvr.getString(context, R.string.R26084);
			}
		}

		return message;

	}

	//Send in status code and context.  Returns message to display to user.
	public static String getShortStatusMessage(Context context, String status, int securityError){

		// Loads on a null shortStatusMessages. Because all three maps are filled together, this
		// also readies the long and refill maps.
		synchronized(lock){
			if (shortStatusMessages == null){
				loadStatusMessages(context);
			}
		}

		String message;

		if (status.equals("B")){
			message = getShortSecurityMessage(context, securityError);
		}
		else{
			message = shortStatusMessages.get(status);
			if (message == null){
				message = base.MsgOvr.getString(context, R.string.R26084);
			}
		}

		return message;

	}

	//Returns the icon for the given status; the cancel icon for any status without its own icon.
	public static int getStatusIcon(String status){

		// S shares the success icon with D. Only D, S, E and G map to their own icons.
		if (status.equals("D") || status.equals("S")){
			return R.drawable.success;
		}
		if (status.equals("E")){
			return R.drawable.doctor;
		}
		if (status.equals("G")){
			return R.drawable.pharmacist;
		}

		return R.drawable.cancel;
	}

	/**
	 * Follows the same position scheme as getSecurityErrorMessage, including the shared
	 * date-of-birth text for 1 and 3, but returns the short string resources.
	 */
	public static String getShortSecurityMessage(Context context, int errorPos){

		switch(errorPos){

			case 0:
				return base.MsgOvr.getString(context, R.string.secCodeError_shortLast4Digits);
			case 1:
				return base.MsgOvr.getString(context, R.string.secCodeError_shortDOB);
			case 2:
				return base.MsgOvr.getString(context, R.string.secCodeError_shortPIN);
			case 3:
				return base.MsgOvr.getString(context, R.string.secCodeError_shortDOB);
			case 4:
				return base.MsgOvr.getString(context, R.string.secCodeError_shortMRN);
			default:
				return "";
		}
	}

	//Send in status.  Returns "Y" for statuses D, E and G, otherwise "N".
	public static String getStatusEligibility(String status){

		if (status.matches("[DEG]")){
			return "Y";
		}
		return "N";

	}

	//Lookup codes B, H, C and A indicate a failed lookup; any other code is a success.
	public static boolean isLookupSuccess(String lookupCode){

		// Because the code must be exactly one of these letters, a longer code such as "BH" falls
		// through and counts as a success.
		if (lookupCode.matches("[BHCA]")){
				return false;
		}
		return true;
	}

}

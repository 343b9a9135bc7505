/*
 * Names the seven weekdays with day numbers 0 for Sunday through 6 for Saturday and three-letter
 * labels, and maps numbers back to days through a table built once from every constant.
 */
package com.zaltefen.cyberscript.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public enum DaysOfTheWeek {
	SUN(0,  "Sun"),
	MON(1,  "Mon"),
	TUE(2,  "Tue"),
	WED(3,  "Wed"),
	THU(4,  "Thu"),
	FRI(5,  "Fri"),
	SAT(6,  "Sat");

	public static final Map<Integer, DaysOfTheWeek> mDayNumbersToDays = new HashMap<>();
	static {
		for (DaysOfTheWeek day : DaysOfTheWeek.values()) {
			mDayNumbersToDays.put(day.getDayNumber(), day);
		}
	}

	public int mDayNumber = -1;
	public String mDisplayName;

	DaysOfTheWeek(int dayNumber, String displayName) {
		this.mDayNumber = dayNumber;
		this.mDisplayName = displayName;
	}

	/**
	 * Returns null for any number outside 0 to 6.
	 */
	public static DaysOfTheWeek getDayFromDayNumber(int dayNumber) {
		return mDayNumbersToDays.get(dayNumber);
	}
	/**
	 * Builds a new list on each call, Sunday first, so a caller may change it without affecting
	 * other callers.
	 */
	public static ArrayList<DaysOfTheWeek> getOrderedList() {
		ArrayList<DaysOfTheWeek> daysOfTheWeek = new ArrayList<>();
		daysOfTheWeek.add(SUN);
		daysOfTheWeek.add(MON);
		daysOfTheWeek.add(TUE);
		daysOfTheWeek.add(WED);
		daysOfTheWeek.add(THU);
		daysOfTheWeek.add(FRI);
		daysOfTheWeek.add(SAT);
		return daysOfTheWeek;
	}


	public int getDayNumber() {
		return mDayNumber;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}

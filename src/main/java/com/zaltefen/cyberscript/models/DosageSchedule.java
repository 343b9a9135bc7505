/*
 * Describes when a dose is due under a daily, monthly or repeating custom-period schedule, and
 * answers whether a given instant is a dose time and which dose times fall inside a range.
 * containsFireDate and getFireDates return nothing while IsActive is false and otherwise dispatch
 * on Type to the matching per-type method. Each Times entry carries a day, hour and minute: the
 * day is ignored for daily schedules, read as a day of the month for monthly ones and as a 1-based
 * position within Period for custom ones. getScheduleTitle builds a label from string resources.
 */
package com.zaltefen.cyberscript.models;

import android.content.Context;

import com.zaltefen.cyberscript.DateUtil;
import com.zaltefen.cyberscript.activities.base;
import com.yalehealth.cyberscript.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DosageSchedule implements Serializable {

	public static final long serialVersionUID = -7416294061157189620L;

	/**
	 * StartDate passes through DateUtil.stripHoursAndDown here, whereas setStartDate stores its
	 * date unchanged. Period starts at 0, and the custom methods take a remainder by it, so a
	 * custom schedule needs setPeriod with a positive value before use.
	 */
	public DosageSchedule(ScheduleType type, Date startDate) {
		this.Type = type;
		this.StartDate = DateUtil.stripHoursAndDown(startDate);
		this.Times = new ArrayList<ScheduleTime>();
		this.IsActive = true;
	}

	public enum ScheduleType {
		Daily("D", 0),
		Monthly("M", 1),
		Custom("C", 2);
		
		public String type;
		public int enumVal;
		
		private ScheduleType(String type, int enumVal) {
			this.type = type;
			this.enumVal = enumVal;
		}
		
		public String getType() {
			return this.type;
		}
		
		public int getEnumVal() {
			return this.enumVal;
		}
		
		/**
		 * Any value other than 0 or 1 yields Custom rather than an error.
		 */
		public static ScheduleType typeFromEnumVal(int enumVal) {
			if (enumVal == ScheduleType.Daily.getEnumVal()) {
				return ScheduleType.Daily;
			} else if (enumVal == ScheduleType.Monthly.getEnumVal()) {
				return ScheduleType.Monthly;
			} else {
				return ScheduleType.Custom;
			}
		}
		
		/**
		 * Any string other than "D" or "M" yields Custom; a null string throws
		 * NullPointerException.
		 */
		public static ScheduleType typeFromString(String type) {
			if (type.equals("D")) {
				return ScheduleType.Daily;
			} else if (type.equals("M")) {
				return ScheduleType.Monthly;
			} else {
				return ScheduleType.Custom;
			}
		}
	}
	
	public ScheduleType Type;
	public String Name;
	public Date StartDate;
	public List<ScheduleTime> Times;
	public int Period;
	public boolean IsActive;
	
	public void addCustomTime(int dayNum, int hour, int min) {
		this.Times.add(new ScheduleTime(dayNum, hour, min));
	}
	
	/**
	 * Passes day 0, which the daily methods never read; they compare only hour and minute.
	 */
	public void addDailyTime(int hour, int min) {
		this.Times.add(new ScheduleTime(0, hour, min));
	}
	
	public void addMonthlyTime(int dayOfMonth, int hour, int min) {
		this.Times.add(new ScheduleTime(dayOfMonth, hour, min));
	}
	
	/**
	 * Appends to the current list; setTimes instead replaces it, and getTimes returns the live
	 * list, so callers' edits change the schedule.
	 */
	public void addTimes(List<ScheduleTime> times) {
		this.Times.addAll(times);
	}

	/**
	 * Matches to the minute: seconds and milliseconds of the date are not compared.
	 */
	public Boolean containsFireDate(Date date) {
		if (!this.IsActive) { return false; }
		if (this.Type == ScheduleType.Daily) {
			return this.containsFireDateForDailySchedule(date);
		} else if (this.Type == ScheduleType.Monthly) {
			return this.containsFireDateForMonthlySchedule(date);
		} else {
			return this.containsFireDateForCustomSchedule(date);
		}
	}
	
	public final Boolean containsFireDateForCustomSchedule(Date date) {
		// A date equal to StartDate counts as inside the schedule, since only a StartDate strictly
		// after the date fails this test.
		if (this.StartDate != null && !this.StartDate.after(date)) {
			Calendar dateCal = Calendar.getInstance();
			dateCal.setTime(date);
			// If DateUtil.daysBetween gives 4 with Period 3, then 4 % 3 = 1 and adding 1 gives
			// cycle day 2, so only times with day 2 match; a Period of 0 throws
			// ArithmeticException.
			int dayNum = (DateUtil.daysBetween(this.StartDate, date) % this.Period)+1;
			int hour = dateCal.get(Calendar.HOUR_OF_DAY);
			int minute = dateCal.get(Calendar.MINUTE);
			for (ScheduleTime t: this.Times) {
				if (t.day == dayNum && t.hour == hour && t.minute == minute) {
					return true;
				}
			}
		}
		return false;
	}
	
	public final Boolean containsFireDateForDailySchedule(Date date) {
		if (this.StartDate != null && !this.StartDate.after(date)) {
			Calendar dateCal = Calendar.getInstance();
			dateCal.setTime(date);
			int hour = dateCal.get(Calendar.HOUR_OF_DAY);
			int minute = dateCal.get(Calendar.MINUTE);
			for (ScheduleTime t: this.Times) {
				if (t.hour == hour && t.minute == minute) {
					return true;
				}
			}
		}
		return false;
	}
	
	public final Boolean containsFireDateForMonthlySchedule(Date date) {
		if (this.StartDate != null && !this.StartDate.after(date)) {
			Calendar dateCal = Calendar.getInstance();
			dateCal.setTime(date);
			int dayNum = dateCal.get(Calendar.DAY_OF_MONTH);
			int hour = dateCal.get(Calendar.HOUR_OF_DAY);
			int minute = dateCal.get(Calendar.MINUTE);
			for (ScheduleTime t: this.Times) {
				if (t.day == dayNum && t.hour == hour && t.minute == minute) {
					return true;
				}
			}
		}
		return false;
	}
	
	public List<Date> getFireDates(Date startDate, Date endDate) {
		if (!this.IsActive) { return new ArrayList<Date>(); }
		if (this.Type == ScheduleType.Daily) {
			return this.getFireDatesForDailySchedule(startDate, endDate);
		} else if (this.Type == ScheduleType.Monthly) {
			return this.getFireDatesForMonthlySchedule(startDate, endDate);
		} else {
			return this.getFireDatesForCustomSchedule(startDate, endDate);
		}
	}
	
	public final List<Date> getFireDatesForCustomSchedule(Date startDate, Date endDate) {
		List<Date> datesInRange = new ArrayList<Date>();
		
		if (this.StartDate == null) {
			return datesInRange;
		}
		// Moving the range start up to StartDate keeps doses before the schedule begins out of the
		// result.
		if (this.StartDate.after(startDate)) {
			startDate = this.StartDate;
		}
		Calendar currDate = Calendar.getInstance();
		currDate.setTime(DateUtil.stripMinutesAndDown(startDate));
		int daysBetweenPrescriptionStartDate = DateUtil.daysBetween(this.StartDate, startDate);
		int dayNum = daysBetweenPrescriptionStartDate % this.Period;
		
		while (DateUtil.stripHoursAndDown(currDate.getTime()).before(endDate)) {
			dayNum++;
			// Dates for one day are added in the order of Times, so the result is ordered within a
			// day only if Times is.
			for (ScheduleTime t: this.Times) {
				if (t.day == dayNum) {
					currDate.set(Calendar.HOUR_OF_DAY, t.hour);
					currDate.set(Calendar.MINUTE, t.minute);
					
					// Both bounds are exclusive, so a dose time exactly equal to startDate or
					// endDate is left out.
					if (currDate.getTime().after(startDate) && currDate.getTime().before(endDate)) {
						datesInRange.add(currDate.getTime());
					}
				}
			}
			currDate.add(Calendar.DAY_OF_MONTH, 1);
			dayNum = dayNum % this.Period;
		}
		
		return datesInRange;
	}
	
	public final List<Date> getFireDatesForDailySchedule(Date startDate, Date endDate) {
		List<Date> datesInRange = new ArrayList<Date>();
		
		if (this.StartDate == null) {
			return datesInRange;
		}
		if (this.StartDate.after(startDate)) {
			startDate = this.StartDate;
		}
		Calendar currDate = Calendar.getInstance();
		currDate.setTime(DateUtil.stripMinutesAndDown(startDate));
		
		while (DateUtil.stripHoursAndDown(currDate.getTime()).before(endDate)) {
			for (ScheduleTime t: this.Times) {
				// Setting the hour moves currDate within the same day, and adding a day keeps that
				// last time, which the next day overwrites; the loop tests the day's start.
				currDate.set(Calendar.HOUR_OF_DAY, t.hour);
				currDate.set(Calendar.MINUTE, t.minute);

				if (currDate.getTime().after(startDate) && currDate.getTime().before(endDate)) {
					datesInRange.add(currDate.getTime());
				}
			}
			currDate.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		return datesInRange;
	}
	
	public final List<Date> getFireDatesForMonthlySchedule(Date startDate, Date endDate) {
		List<Date> datesInRange = new ArrayList<Date>();
		
		if (this.StartDate == null) {
			return datesInRange;
		}
		if (this.StartDate.after(startDate)) {
			startDate = this.StartDate;
		}
		Calendar currDate = Calendar.getInstance();
		currDate.setTime(DateUtil.stripMinutesAndDown(startDate));
		
		while (DateUtil.stripHoursAndDown(currDate.getTime()).before(endDate)) {
			for (ScheduleTime t: this.Times) {
				// The time's day is compared with Calendar.DAY_OF_MONTH, so a day such as 31
				// produces doses only in months that have that day.
				if (t.day == currDate.get(Calendar.DAY_OF_MONTH)) {
					currDate.set(Calendar.DAY_OF_MONTH, t.day);
					currDate.set(Calendar.HOUR_OF_DAY, t.hour);
					currDate.set(Calendar.MINUTE, t.minute);

					if (currDate.getTime().after(startDate) && currDate.getTime().before(endDate)) {
						datesInRange.add(currDate.getTime());
					}
				}
			}
			currDate.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		return datesInRange;
	}
	
	public int getPeriod() { return this.Period; }

	public String getScheduleName() { return Name; }

	/**
	 * For a custom schedule the [DAYS] token is replaced with Period, so Period 14 puts "14" in
	 * its place; an inactive schedule gets the suspended text appended after a space.
	 */
	public String getScheduleTitle(Context context) {
		String title = "";
		switch (this.Type) {
			case Custom :
				title = base.MsgOvr.getString(context, R.string.dosageSchedule_customTitleFormatString);
				title = title.replace("[DAYS]", String.valueOf(this.Period));
				break;
			case Daily :
				title = base.MsgOvr.getString(context, R.string.dosageSchedule_dailyTitle);
				break;
			case Monthly :
				title = base.MsgOvr.getString(context, R.string.dosageSchedule_monthlyTitle);
				break;
		}

		if (!this.IsActive) {
			title = String.format("%1$s %2$s", title, base.MsgOvr.getString(context, R.string.dosage_schedule_suspended_title));
		}

		return title;
	}

	public Date getStartDate() { return this.StartDate; }

	public List<ScheduleTime> getTimes() { return this.Times; }

	/**
	 * Builds a new list of the entries whose day equals the argument, so its meaning follows the
	 * schedule type; entries added by addDailyTime all have day 0.
	 */
	public List<ScheduleTime> getTimesForDay(int day) {
		List<ScheduleTime> times = new ArrayList<ScheduleTime>();
		
		for (ScheduleTime t: this.Times) {
			if (t.day == day) {
				times.add(t);
			}
		}
		return times;
	}

	public ScheduleType getType() { return this.Type; }

	public boolean isActive() { return this.IsActive; }

	public void setActive(boolean active) { this.IsActive = active; }
	
	public void setPeriod(int period) {
		this.Period = period;
	}

	public void setScheduleName(String name) { this.Name = name; }
	
	public void setStartDate(Date date) {
		this.StartDate = date;
	}
	
	public void setTimes(List<ScheduleTime> times) {
		this.Times = times;
	}
}

/*
 * Plain holder for a named schedule's weekdays and time strings.
 */
package com.zaltefen.cyberscript.models;

import java.util.List;

public class WeeklySchedule {
	public List<DaysOfTheWeek> Days;
	public List<String> Times;
	public String ScheduleName;
}

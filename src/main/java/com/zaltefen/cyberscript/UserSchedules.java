/*
 * Holds a user's dosage schedules and the map from schedule names to prescription numbers, both
 * empty by default.
 */
package com.zaltefen.cyberscript;

import com.zaltefen.cyberscript.models.DosageSchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains information about the schedule
 */

public class UserSchedules {
    /**
     * Scheduler.getUserSchedules sets this to its own list, so changes through either are seen by
     * both.
     */
    public List<DosageSchedule> Schedules = new ArrayList<>();
    /**
     * Keyed by schedule name, so each schedule has at most one prescription number.
     */
    public Map<String, String> ScheduleNamesToRxNumbers = new HashMap<String, String>();
}

package com.zaltefen.cyberscript;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zaltefen.cyberscript.activities.NotificationActivity;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.models.DosageSchedule;
import com.zaltefen.cyberscript.receivers.AlarmReceiver;
import com.yalehealth.cyberscript.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * The Scheduler class coordinates the scheduling and firing of notifications based on scheduled
 * medications entered by the user.
 *
 * It holds the medication schedules (defined as DosageSchedule objects) of a user and does the
 * following:
 *  - It computes the dates in the next week at which the user will take medications.
 *  - It sets an alarm for each of those dates.
 *  - Each alarm carries a notification indicating that the user is due to take a certain
 *    number of medications.
 *
 * In addition, the scheduler saves its instances per user to a file.
 * Whenever the phone is restarted, it recreates the alarms of all saved instances.
 *
 * The ability to save its state is implemented by the implementation of the Serializable
 * interface.
 */

public class Scheduler extends BroadcastReceiver implements Serializable{

    /**
     * Each alarm uses this value as its PendingIntent request code, so the live alarms hold ids 1
     * up to alarmId - 1. The counter is static, so every user's alarms draw from the same range.
     */
    public static int alarmId = 1;//please don't change this unless you know what you're doing!
    public static String saveStateFileName = "SchedulerState.ser";

    public List<DosageSchedule> mSchedules;
    public Map<String, String> mScheduleNamesToRxNumbers;
    public CUser mUser;

    /**
     * Static, so callers on different Scheduler instances still cannot interleave the cancel and
     * recreate steps or the shared alarmId counter.
     */
    public static Object AlarmsLock = new Object();

    /**
     * Appends @param schedule to the List holding all DosageSchedule objects attached to
     * this instance if is scheduleObject.getScheduleName is unique.
     */
    public boolean addSchedule(DosageSchedule schedule){
        // Schedule names key mScheduleNamesToRxNumbers, so a name may appear only once in
        // mSchedules.
        if(schedule == null)
            return false;

        //check for duplicate schedule names.
        for(DosageSchedule sch : mSchedules){
            if(sch.getScheduleName().equals(schedule.getScheduleName()))
                return false;
        }

        if(mSchedules.add(schedule)) {
            // Keeps the user's stored schedule info in step with this instance after each change.
            if(mUser != null)
                mUser.setSchedulesInfo(getUserSchedules());
            return true;
        }
        return false;
    }

    /**
     * Adds schedule to the Schedule List if it is not already present.
     * Associates the given rxNumber with the given schedule
     */
    public void attachRxNumberToSchedule(DosageSchedule schedule, String rxNumber){
        if(schedule == null || rxNumber == null)
            return;
        // If the name already exists, addSchedule refuses the new object, but the rx number below
        // is still mapped to that name.
        addSchedule(schedule);
        mScheduleNamesToRxNumbers.put(schedule.getScheduleName(), rxNumber);
        if(mUser != null)
            mUser.setSchedulesInfo(getUserSchedules());

    }

    /**
     * Cancels all alarms created with ids from 1 up to the current alarm id and resets the
     * alarm id. The id is also kept in the preferences, so a new process still cancels the
     * alarms that an earlier one set.
     */
    public void cancelAllAlarms(Context context){
        // The static counter starts at 1 again in a new process, so the persisted value is needed
        // to reach alarms set before it.
        alarmId = Math.max(alarmId, PreferenceManager.getDefaultSharedPreferences(context).getInt("SchedulerAlarmId", 1));
        for (int i = 1; i < alarmId; i++) {
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            // A PendingIntent matches on request code and intent component, not extras, so this
            // bare intent finds the alarm that createAlarm set with id i.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
        }
        // Every id is free again; createAlarms hands them out from 1.
        alarmId = 1;
    }

    /**
     * Creates a single alarm to be fired at the date provided by "date" parameter.
     * The broadcast sent to AlarmReceiver carries the notification to display to the user.
     */
    public final void createAlarm(Context context, Date date, int count, String username) {

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("FireDate", date);
        intent.putExtra("Count", count);
        // The same id is the broadcast request code here and the notification's content-intent
        // request code, so each alarm keeps its own extras under FLAG_UPDATE_CURRENT.
        intent.putExtra("Id", alarmId);
        intent.putExtra("Username", username);

        // The notification is built now and travels inside the broadcast, so its title carries the
        // count as of scheduling time.
        Notification notification = getNotification(context, true, date, count, alarmId, username);
        intent.putExtra(AlarmReceiver.NOTIFICATION, notification);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //different calls to AlarmManager.set should be made depending on the SDK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
        }

        // Increment only after use, so the id just taken is below alarmId and the next
        // cancelAllAlarms reaches it.
        alarmId++;
    }


    /**
     * Cancels the existing alarms and creates one alarm for every distinct date in the next
     * week at which schedules of this instance fire, and again those of the other users'
     * saved instances, since the alarms of all users share one range of ids.
     *
     * If several schedules fire at the same time, only a single alarm is created for that
     * instant, carrying the number of schedules due.
     */
    public final void createAlarms(Context context, String username){

        // The fire dates are computed first, then every id is cancelled, then this user's alarms
        // and then every other saved user's alarms are created, because cancelling clears all
        // users' alarms.
        synchronized (AlarmsLock) {
            //important to always delete the alarms, so we can clear alarms for schedules that were deleted.
            Map<Date, Integer> dates = generateFireDates(mSchedules);

            cancelAllAlarms(context);

            String datesLog = "";

            for (Map.Entry<Date, Integer> entry : dates.entrySet()
            ) {
                createAlarm(context, entry.getKey(), entry.getValue(), username);
                datesLog += " " + entry.getKey().toString();
            }
            for (Map.Entry<String, Scheduler> saved : loadFromFile(context).entrySet()) {
                // This user's saved copy may be stale, so the in-memory schedules created above
                // take its place.
                if (saved.getKey().equals(username))
                    continue;
                for (Map.Entry<Date, Integer> entry : generateFireDates(saved.getValue().mSchedules).entrySet())
                    createAlarm(context, entry.getKey(), entry.getValue(), saved.getKey());
            }
            // Stored only after all alarms exist, so the persisted id spans every one of them.
            // apply writes asynchronously.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("SchedulerAlarmId", alarmId).apply();
            Log.e("FireDates", datesLog);
        }
    }

    /**
     * Looks at every given schedule, computes the next week's times that the schedule should
     * be taken, and returns each of those times with the number of times it occurs.
     */
    public final Map<Date, Integer> generateFireDates(List<DosageSchedule> schedules){

        List<Date> dates = new ArrayList<>();
        Date today = new Date();
        // The window runs from now to exactly seven days later in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.DATE, 7);
        Date nextWeek = calendar.getTime();
        for(DosageSchedule schedule : schedules){

            if(schedule.getFireDates(today, nextWeek) != null)
                dates.addAll(schedule.getFireDates(today, nextWeek));
        }
        return mergeFireDates(dates);

    }

    /**
     * Builds the dosage notification whose tap opens NotificationActivity with the fire date and
     * username. The id must be unique per alarm so content intents do not overwrite each other's
     * extras.
     */
    public final Notification getNotification(Context context, boolean withSound, Date date, int count, int id, String username)
    {
        String title;
        // A count of 1 takes the singular string. Any other count takes the plural one, and
        // "[COUNT]" in either is replaced with the number.
        if (count == 1)
        {
            title = context.getString(R.string.notification_title_single);
            title = title.replace("[COUNT]", String.valueOf(count));
        }
        else
        {
            title = context.getString(R.string.notification_title_plural);
            title = title.replace("[COUNT]", String.valueOf(count));
        }
        
        String subject = context.getString(R.string.notification_subtitle);

        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("WithNotification", true);
        intent.putExtra("NotificationType", "Dosage");
        intent.putExtra("FireDate", date);
        intent.putExtra("Username", username);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This channel id must match the channel created below. From Android O on, a notification
        // on a channel that does not exist is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "csNotify01");
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder
                .setSmallIcon(R.drawable.icon)
                .setTicker(title)
                .setWhen(date.getTime())
                .setAutoCancel(false)
                .setContentTitle(title)
                .setContentText(subject);
        Notification notification = notificationBuilder.build();

        if (withSound)
            notification.defaults |= Notification.DEFAULT_SOUND;

        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("csNotify01", context.getString(R.string.notification_activity_label), importance);
            // Creating a channel whose id already exists does not create a second one, so this can
            // run for every alarm.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return notification;
    }

    /**
     * Returns all of the prescription numbers whose medications correspond to this instance
     * of the Scheduler class which have been attached to Schedules with
     * "attachRxNumberToSchedule".
     */
    public List<String> getRxNumbers(){
        List<String> list = new ArrayList<>();
        for(Map.Entry<String, String> entry : mScheduleNamesToRxNumbers.entrySet()){
            list.add(entry.getValue());
        }
        return list;
    }

    /**
     * Returns a List containing the names of the schedules of this instance
     */
    public List<String> getScheduleNames(){
        List<String> list = new ArrayList<>();
        for(DosageSchedule sch : mSchedules){
            list.add(sch.getScheduleName());
        }
        return list;
    }

    /**
     * Returns an object encapsulating all schedule data in this instance.
     */
    public UserSchedules getUserSchedules(){
        UserSchedules sch = new UserSchedules();
        // Shares these collections rather than copying them, so later changes to this instance
        // show through the returned object.
        sch.ScheduleNamesToRxNumbers = mScheduleNamesToRxNumbers;
        sch.Schedules = mSchedules;
        return sch;
    }

    /**
     * Initializes instance variables with the UserSchedules object encapsulated in "user".
     *
     */
    public void initForUser(CUser user){
        if(user == null)
            return;
        this.mUser = user;
        UserSchedules schedules = user.getSchedulesInfo();
        // A user without stored schedule info starts with empty collections, so the list and map
        // are not left null.
        if (schedules == null)
        {
            mSchedules = new ArrayList<>();
            mScheduleNamesToRxNumbers = new HashMap<>();
        }
        else{
            // Adopts the user's collections directly, so edits here change the user's stored
            // schedule info.
            this.mSchedules = schedules.Schedules;
            this.mScheduleNamesToRxNumbers = schedules.ScheduleNamesToRxNumbers;
        }

    }

    /**
     * Returns saved Schedulers keyed by username. Any failure, including a missing file on first
     * run, yields an empty map rather than null.
     */
    public final Map<String, Scheduler> loadFromFile(Context context)
    {
        Map<String, Scheduler> map = null;
        try
        {
            FileInputStream fis = context.openFileInput(saveStateFileName);
            ObjectInputStream is = new ObjectInputStream(fis);
            map = (Map<String, Scheduler>) is.readObject();
            is.close();
            fis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            map = new HashMap<String, Scheduler>();
        }
        return map;
    }

    /**
     * Returns a Map which takes at each date the number of times that date occurs in
     * fireDates.
     *
     */
    public final Map<Date, Integer> mergeFireDates(List<Date> fireDates){

        Map<Date, Integer> map = new HashMap<>();
        // The queue yields dates in ascending order, so equal instants come out one after another
        // and can be counted in a single pass.
        PriorityQueue<Date> pq  = new PriorityQueue<>(fireDates);

        // With an empty list this is null, the loop is skipped, and an empty map is returned.
        Date currentDate = pq.poll();

        int dateCount = 1;
        while (!pq.isEmpty())
        {
            // Example: 09:00, 09:00 and 12:00 give {09:00=2, 12:00=1}.
            if (currentDate.compareTo(pq.peek()) != 0)
            {
                map.put(currentDate, dateCount);
                currentDate = pq.poll();
                dateCount = 1;
                continue;
            }

            pq.poll();
            dateCount++;

        }
        // The last run of equal dates is stored here, because the loop exits before recording it.
        if (currentDate != null)
            map.put(currentDate, dateCount);

        return map;
    }

    /**
     * Whenever the phone reboots, it recreates all alarms that were set with scheduler
     * instances saved in the save file.
     */
    @Override public void onReceive(Context context, Intent intent) {

        try{
            FileOutputStream fos = context.openFileOutput("SchTest.txt", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.close();
            fos.close();
        }
        catch (IOException e){
            e.printStackTrace();
        }


        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Map<String, Scheduler> map = loadFromFile(context);

            for(Map.Entry<String, Scheduler> entry : map.entrySet()){
                String username = entry.getKey();
                Scheduler sch = entry.getValue();
                // Each call cancels and rebuilds the alarms of every saved user, so the result
                // does not depend on iteration order.
                sch.createAlarms(context, username);
            }
        }
    }

    /**
     * Removes the schedule associated with this prescription number, if one exists.
     *
     */
    public void removeRxNumber(String rxNumber){
        Map<String, String> map = mScheduleNamesToRxNumbers;
        DosageSchedule toRemove = null;
        for(Map.Entry<String, String> entry : map.entrySet()){
            // If several schedules carry this rx number, only the last one found is removed.
            if(rxNumber.equals(entry.getValue())){
                for (DosageSchedule sch : this.mSchedules) {
                    if(sch.getScheduleName().equals(entry.getKey())){
                        toRemove = sch;
                    }
                }
            }
        }
        if(toRemove != null){
            mSchedules.remove(toRemove);
            mScheduleNamesToRxNumbers.remove(toRemove.getScheduleName());
            if(mUser != null)
                mUser.setSchedulesInfo(getUserSchedules());

        }
    }

    /**
     * Removes schedule object "schedule" from the List of Schedules held by this instance.
     * Returns true only if a prescription number was attached to it, in which case that
     * attachment is removed as well.
     */
    public boolean removeSchedule(DosageSchedule schedule){
        if(schedule == null)
            return false;

        // The schedule is removed from the list even when no rx number is attached and false is
        // returned.
        mSchedules.remove(schedule);
        if(mScheduleNamesToRxNumbers.get(schedule.getScheduleName()) != null){
            mScheduleNamesToRxNumbers.remove(schedule.getScheduleName());
            if(mUser != null)
                mUser.setSchedulesInfo(getUserSchedules());
            return true;
        }
        else
            return false;
    }

    /**
     * Returns the prescription numbers corresponding to the medications that the user should
     * be taking at "date".
     *
     */
    public List<String> rxNumbersForFireDate(Date date){
        List<DosageSchedule> list = schedulesForFireDate(date);
        List<String> rxNums = new ArrayList<>();
        for (DosageSchedule sch : list){
            // Schedules without an attached rx number contribute nothing.
            if(mScheduleNamesToRxNumbers.get(sch.getScheduleName()) != null)
                rxNums.add(mScheduleNamesToRxNumbers.get(sch.getScheduleName()));

        }
        return rxNums;
    }


    /**
     * Saves this instance of the Scheduler object to a file using ObjectOutputStream
     * These instances are saved by user.
     */
    public final void saveToFile(Context context, String username)
    {
        Map<String, Scheduler> map = loadFromFile(context);
        // Read, modify, write: other users' saved entries are kept and this user's entry is
        // replaced.
        map.put(username, this);
        try
        {
            FileOutputStream fos = context.openFileOutput(saveStateFileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(map);
            os.close();
            fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * If a schedule with name equal to parameter string exists, it is returned.
     * Otherwise, null is returned.
     */
    public DosageSchedule scheduleForName(String name){
        for (DosageSchedule sch : mSchedules){
            if(sch.getScheduleName().equals(name))
                return sch;
        }
        return null;
    }

    /**
     * Looks up the Schedule object corresponding to the rx number passed in as a parameter.
     * If there is no Schedule associated with that rx number, returns null.
     */
    public DosageSchedule scheduleForRxNumber(String rxNum){
        for(DosageSchedule sch : mSchedules){
            String str = mScheduleNamesToRxNumbers.get(sch.getScheduleName());
            if(rxNum.equals(str))
                return sch;
        }
        return null;
    }

    /**
     * Returns a List of Schedules which fire at the passed date.
     *
     */
    public final List<DosageSchedule> schedulesForFireDate(Date date){
        List<DosageSchedule> list = new ArrayList<>();
        for(DosageSchedule sch : mSchedules){
            if(sch.containsFireDate(date))
                list.add(sch);
        }
        return list;

    }

    /**
     * Creates alarms and saves this object.
     */
    public void startScheduler(Context context) {
        // Alarms are created before saving. createAlarms skips this user's saved entry and uses
        // the current in-memory schedules instead.
        createAlarms(context, base.user.getUsername());
        saveToFile(context, base.user.getUsername());
    }

    /**
     * Replaces the old schedule with newSchedule, preserving the old schedule's
     * attached prescription number
     */
    public void updateSchedule(DosageSchedule sch, DosageSchedule newSchedule) {
        if (sch == null)
            return;
        // Removing by the old name before putting under the new one keeps the rx number even when
        // both names are equal.
        String oldRxNum = mScheduleNamesToRxNumbers.remove(sch.getScheduleName());
        if (oldRxNum != null)
            mScheduleNamesToRxNumbers.put(newSchedule.getScheduleName(), oldRxNum);
        mSchedules.remove(sch);
        mSchedules.add(newSchedule);
        if (mUser != null)
            mUser.setSchedulesInfo(getUserSchedules());
    }
}

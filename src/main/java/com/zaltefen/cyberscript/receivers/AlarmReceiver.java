/*
 * Schedules RTC_WAKEUP alarms that each carry a prebuilt notification, and posts that notification
 * when the alarm broadcast arrives. createAlarm uses the static counter nextAlarmId as both the
 * notification id and the PendingIntent request code, then increments it. cancelAllAlarms walks
 * ids from 1 up to the counter and then resets it. readAlarmIdFromFile and writeAlarmIdToFile keep
 * the counter in the private file alarmId.dat, so reading it before scheduling and writing it
 * afterwards lets ids and cancellation carry across process restarts.
 */
package com.zaltefen.cyberscript.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.zaltefen.cyberscript.activities.base;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
	public static String NOTIFICATION_ID = "notification-id";
	 
	public static String NOTIFICATION = "notification";
	
	/**
	 * Next id to hand out; ids below it are treated as scheduled. It starts at 1 and goes back to
	 * 1 after cancelAllAlarms or a failed read.
	 */
	public static int nextAlarmId = 1;
	
	@Override
    public void onReceive(final Context context, final Intent intent)
    {
            // A partial wake lock keeps the CPU running while the notification is posted, since
            // the broadcast may arrive while the device is asleep.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wl.acquire();

            try
            {
            	Date fireDate = (Date)intent.getSerializableExtra("FireDate");
        		int count = intent.getIntExtra("Count", 0);
        		int id = intent.getIntExtra("Id", 0);
        		String username = intent.getStringExtra("Username");
        		Notification notification = intent.getParcelableExtra(NOTIFICATION);
        		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        		// Posting under the alarm's id gives each alarm its own notification slot; a
        		// repeated id replaces the earlier notification.
        		notificationManager.notify(id, notification);
            } catch(Exception ex) {
                    ex.printStackTrace();
            }

            wl.release();
    }
 
	public void createAlarm(Context context, Date fireDateTime, int count, String username) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("FireDate", fireDateTime);
		intent.putExtra("Count", count);
		intent.putExtra("Id", nextAlarmId);
		intent.putExtra("Username", username);
		intent.putExtra(NOTIFICATION, base.scheduleMgr.getNotification(context, true, fireDateTime, count, nextAlarmId, username));
		// Using the id as the request code gives each alarm a distinct PendingIntent, so
		// scheduling one alarm does not replace another with the same target.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, nextAlarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FILL_IN_DATA);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, fireDateTime.getTime(), pendingIntent);
		nextAlarmId++;
	}
	
	public void cancelAllAlarms(Context context) {
		// Example: after three createAlarm calls the counter is 4, so ids 1, 2 and 3 are
		// cancelled. The bare intent still matches the scheduled ones because PendingIntent
		// matching ignores extras.
		for (int id = 1; id < nextAlarmId; id++) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT | Intent.FILL_IN_DATA);
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			pendingIntent.cancel();
			alarmManager.cancel(pendingIntent);
		}
		nextAlarmId = 1;
	}
	
	public void readAlarmIdFromFile(Context context) {
		FileInputStream fis = null;
		DataInputStream dis = null;
		try {
			fis = context.openFileInput("alarmId.dat");
			dis = new DataInputStream(fis);
			nextAlarmId = dis.readInt();
			dis.close();
			fis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			// A missing or unreadable file, as on first run, restarts numbering at 1.
			nextAlarmId = 1;
		}
	}
	
	public void writeAlarmIdToFile(Context context) {
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			fos = context.openFileOutput("alarmId.dat", Context.MODE_PRIVATE);
			dos = new DataOutputStream(fos);
			dos.writeInt(nextAlarmId);
			dos.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

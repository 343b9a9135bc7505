/*
 * Declares a Service that refuses binding by returning null from onBind.
 */
package com.zaltefen.cyberscript.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ReminderService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

/*
 * Started service whose timer, from one second after creation and then every two seconds, asks
 * ServiceHelper.ensureServiceRunning about TimeService; onDestroy cancels the timer.
 */
package com.galrarel.androidtrade.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import common.ServiceHelper;

public class ProtectService extends Service {
	private Timer keepAliveTimer = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		keepAliveTimer = new Timer();
		// Periodically checks on TimeService
		keepAliveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimeService is named by a string, so a rename or move of that class must be
				// repeated here.
				ServiceHelper.ensureServiceRunning(ProtectService.this,
						"com.galrarel.androidtrade.service.TimeService");
			}
		}, 1000, 2000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		keepAliveTimer.cancel();
	}

	@Override
	public ComponentName startService(Intent service) {
		return super.startService(service);
	}
}

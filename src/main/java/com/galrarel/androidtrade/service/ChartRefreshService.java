/*
 * Started, not bound, service that runs a Timer while it lives. The Timer sends a CHART_REFRESH
 * broadcast from its own thread. onDestroy cancels the timer so no broadcasts follow.
 */
package com.galrarel.androidtrade.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galrarel.androidtrade.bean.TradeStatic;

import java.util.Timer;
import java.util.TimerTask;

/**
 * While running, broadcasts TradeStatic.CHART_REFRESH every 5 s; each open chart screen then asks
 * its socket for the newest candle (ONECHART).
 */
public class ChartRefreshService extends Service {

	private static final long PERIOD = 5000L;
	private Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendBroadcast(new Intent(TradeStatic.CHART_REFRESH));
			}
		}, PERIOD, PERIOD);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
}

/*
 * Keeps a price WebSocket open from a started service, writes each price message into the local
 * PriceDao store and broadcasts that prices changed. onStartCommand and restartPrice lead to
 * connectPrice, which replaces the client and connects to the server's /PRICE address. While
 * writing is enabled through onStateChanged, each text message is parsed and handed to a
 * PriceUpdateTask, whose handlePrice updates the store off the main thread and sends
 * PRICE_CHANGED_ACTION. When the current client drops or fails, a timer retries connect until it
 * succeeds or the service is gone, with priceGeneration, stopped and alive deciding which
 * callbacks may retry. onDestroy closes the socket and the database and starts the service again.
 */
package com.galrarel.androidtrade.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;

import app.pricedb.PriceDao;

public class HomePriceService extends Service implements AppConfig.PriceStateListener {
	String tag = "HomePriceService";

	/**
	 * The "galrarel.androidtrade.initFaild" broadcast forces a full disconnect and reconnect.
	 */
	private class InitFailedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			restartPrice();
		}
	}

	/**
	 * Registered on the service context and unregistered in onDestroy; on API 33 and up,
	 * RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
	 */
	private void registerInitReceiver() {
		initFailedReceiver = this.new InitFailedReceiver();
		IntentFilter filter = new IntentFilter("galrarel.androidtrade.initFaild");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(initFailedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(initFailedReceiver, filter);
	}

	/**
	 * One bundle and intent are reused for every broadcast. handlePrice writes the store before
	 * calling this, so listeners such as StorageFragment's price receiver read new prices from
	 * PriceDao; the raw message goes under the key "prcieChange" exactly as spelled.
	 */
	private void sendPriceChanged(String msg) {
		changeBundle.putString("prcieChange", msg);
		priceChangedIntent.putExtras(changeBundle);
		priceChangedIntent
				.setAction("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
		sendBroadcast(priceChangedIntent);
	}

	/**
	 * Sends WEB_BREAK_ACTION only while priceConnected is false, with the current connected value
	 * under "isCintOk".
	 */
	private void sendBreakBroadcast() {
		if (!priceConnected) {
			breakIntent.putExtra("isCintOk", connected);
			breakIntent
					.setAction("com.galrarel.androidtrade.action.WEB_BREAK_ACTION");
			sendBroadcast(breakIntent);
			Mylog.myLog(" HomePriceService  报价连接断开，需重新连接");
		}
	}

	private Timer retryTimer = null;
	private boolean connected = false;
	private WebSocketClient priceClient;

	private Bundle priceBundle = null;
	private Bundle changeBundle = null;
	private Intent priceIntent = null;
	private Intent priceChangedIntent = null;
	private Intent breakIntent = null;

	private InitFailedReceiver initFailedReceiver;

	/**
	 * True while a close is requested on purpose; onDisconnect and onError schedule no retry while
	 * it is set.
	 */
	private boolean stopped = false;
	/** Counts replaced clients; a socket callback of a client made before the last count is ignored. */
	private volatile int priceGeneration = 0;
	private String priceRequest = "{\"COMMAND\":\"PRICE\",\"ACCOUNT\":\"";

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			}
		}
	};

	String account = null;

	private void updateStore(String accountId) {
		dataStore.updateSelection(accountId);
	}

	Thread priceThread = new Thread(new Runnable() {
		@Override
		public void run() {
			updateStore(account);
		}
	});

	PriceDao dataStore;
	boolean started = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppConfig.setPriceStateListener(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a channel is created and the service enters the foreground with notification
		// id 1, as a service launched through startForegroundService, like the restart in
		// onDestroy, must do soon after starting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("InitHomePriceService",
					getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(channel);
			Notification notification = new Notification.Builder(getApplicationContext(),
							"InitHomePriceService").build();
			startForeground(1, notification);
		}
		alive = true;
		// Appends the account and the closing characters to finish the request JSON.
		priceRequest = priceRequest + AppConfig.getAccount()
				+ "\"}";
		dataStore = new PriceDao(this);
		priceList = new ArrayList();
		registerInitReceiver();
		priceBundle = new Bundle();
		priceIntent = new Intent();
		changeBundle = new Bundle();
		priceChangedIntent = new Intent();
		breakIntent = new Intent();
		// When TimeService reports no connection at creation, a break broadcast goes out at once.
		if (!TimeService.connectionOk) {
			Mylog.myLog("  HomePriceService  onCreate  连接已经断开，正在重连中");
			sendBreakBroadcast();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppConfig.setPriceStateListener(null);

		alive = false;

		disconnectPrice();
		dataStore.closeDatabase();
		unregisterReceiver(initFailedReceiver);
		// The service starts itself again as it is destroyed; a failure to start is caught and
		// ignored.
		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				startForegroundService(new Intent(this, HomePriceService.class));
			else
				startService(new Intent(this, HomePriceService.class));
		} catch (Exception ex) {

			StringBuilder sb = new StringBuilder();
			sb.append("onDestroy: Exception " + ex.getMessage());
		}
	}

	public static boolean priceConnected;

	public void disconnectPrice() {
		// stopped is set before the close so the onDisconnect it triggers schedules no retry
		// timer.
		stopped = true;
		if (priceClient != null) {
			if (priceClient.isConnected())
				priceClient.disconnect();
		}
	}

	/**
	 * Handed from onMessage to the next PriceUpdateTask through this field.
	 */
	JSONObject pendingPrice;
	PriceUpdateTask priceTask;

	/**
	 * Runs handlePrice off the main thread through AsyncTask; writeEnabled is checked again here
	 * because onStateChanged may switch it after the message arrived.
	 */
	class PriceUpdateTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			if (writeEnabled)
				handlePrice(pendingPrice);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	public void restartPrice() {
		disconnectPrice();
		connectPrice();
	}

	private boolean alive = true;

	/**
	 * Resets the store's colours, writes the prices, then the PriceTime value. If PriceTime is
	 * missing, the JSONException is caught after the prices were written, and the change broadcast
	 * is still sent.
	 */
	public void handlePrice(JSONObject result) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("getPrice: >>>>>  价格 " + result.toString());

			String time = null;
			try {
				dataStore.resetColors();
				dataStore.updatePrices(result);
				time = result.getString("PriceTime");
				dataStore.updateTime(time);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sendPriceChanged(result.toString());
		} catch (Exception ex) {

		}
	}

	public void connectPrice() {

		counter = 0;
		// Only the client made by this call may report a break; one made earlier is being replaced.
		final int generation = ++priceGeneration;
		try {
			// stopped is held true while the old client disconnects. Its onDisconnect comes later,
			// and the generation check keeps it from retrying. stopped is then cleared for the new
			// client.
			if (priceClient != null) {
				if (priceClient.isConnected()) {
					stopped = true;
					priceClient.disconnect();
				}
			}
			BaseActivity.initialized = false;
			stopped = false;
			StringBuilder sb = new StringBuilder();
			sb.append("priceConnect: >>>>>> " + AppConfig.getServerUrl()
					+ "/PRICE" + AppConfig.getUrlParams());

			// The address is the server URL, then "/PRICE", then the URL parameters, with no
			// separator added before the parameters.
			priceClient = new WebSocketClient(URI.create(AppConfig.getServerUrl() + "/PRICE"
					+ AppConfig.getUrlParams()), new WebSocketClient.Listener() {
				@Override
				public void onConnect() {
					Mylog.myLog("  HomePriceService  onConnect   ---------链接成功---------");

					// connected true makes a running retry timer cancel itself on its next tick.
					connected = true;
					alive = true;
				}

				@Override
				public void onMessage(String message) {
					StringBuilder sb = new StringBuilder();
					sb.append(tag + " onMessage() >>>>>  isWrite = "
							+ writeEnabled + "   isAlive = " + alive
							+ "  message  " + message);
					// After onDestroy has cleared alive, a late message closes the socket; the
					// message itself is still processed below.
					if (!alive)
						priceClient.disconnect();

					try {
						// Each message starts its own task; text that is not a JSON object throws
						// JSONException and is dropped.
						if (writeEnabled) {
							pendingPrice = new JSONObject(message);
							priceTask = new PriceUpdateTask();
							priceTask.execute("changeprice");
						} else {
							// startsWith and endsWith also take messages shorter than the markers,
							// such as a heartbeat.
							boolean hasStartMarker = message.startsWith("<x>PRICE_2");
							boolean hasEndMarker = message.endsWith("PRICE_2</x>");
							StringBuilder rejectLog = new StringBuilder();
							rejectLog.append("onMessage: 否认    111  = " + hasStartMarker
									+ "   222   =  " + hasEndMarker);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onMessage(byte[] data) {
					StringBuilder sb = new StringBuilder();
					sb.append(tag
							+ "onMessagebyte[]"
							+ String.format("Got binary message! %s",
									String.valueOf(data)));
				}

				@Override
				public void onDisconnect(int code, String reason) {
					// A replaced client reports its close late: the new client's state is not its to
					// change.
					if (generation != priceGeneration)
						return;
					connected = false;
					priceConnected = false;
					// No retry is scheduled without an account, or while stopped marks a
					// deliberate close.
					if (AppConfig.getAccount() != null && !stopped) {
						// A timer left from an earlier drop is cancelled before the field is replaced.
						if (retryTimer != null)
							retryTimer.cancel();
						retryTimer = new Timer();
						// First attempt after two seconds, then every five. While
						// TimeService.serviceStartPending is set or the network is down, a tick
						// does nothing and the timer keeps running. Reconnects reuse priceClient,
						// whose listener keeps this generation.
						retryTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								Mylog.myLog("  HomePriceService  onDisconnect  run方法");
								if (TimeService.serviceStartPending || !BaseActivity.isNetworkAvailable) {
									return;
								}
								sendBreakBroadcast();
								// With alive false (the service destroyed), this tick cancels the
								// timer and does not connect again.
								if (connected || !alive) {
									retryTimer.cancel();
									Mylog.myLog("  HomePriceService  onDisconnect  timer.cancel();");
								}
								if (!connected && alive) {
									Mylog.myLog("  HomePriceService  onDisconnect   priceClient.connect()");
									priceClient.connect();
								}
							}
						}, 2000, 5000);
					}
				}

				// Same retry rule as onDisconnect, but the client is closed first if it is still
				// connected.
				@Override
				public void onError(Exception error) {
					if (generation != priceGeneration)
						return;
					final String message = ("onError() ------webSockt出错了--------- \n" + error
							.getMessage());
					StringBuilder sb = new StringBuilder();
					sb.append(tag + message);
					if (priceClient.isConnected())
						priceClient.disconnect();

					connected = false;
					priceConnected = false;
					if (AppConfig.getAccount() != null && !stopped) {
						// A timer left from an earlier drop is cancelled before the field is replaced.
						if (retryTimer != null)
							retryTimer.cancel();
						retryTimer = new Timer();
						retryTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								if (TimeService.serviceStartPending || !BaseActivity.isNetworkAvailable) {
									return;
								}
								sendBreakBroadcast();
								Mylog.myLog("  HomePriceService  onError  连接已经断开，正在重连中");
								if (connected || !alive) {
									StringBuilder sb = new StringBuilder();
									sb.append(tag + "----cancel!----");
									retryTimer.cancel();
								}
								if (!connected && alive) {
									StringBuilder sb = new StringBuilder();
									sb.append(tag + "----errReconnect---"
											+ priceClient);
									priceClient.connect();
								}
							}
						}, 2000, 5000);
					}
				}
			}, null);
			// Exceptions from building or connecting the client are caught below, and no retry is
			// scheduled for them.
			priceClient.connect();

		} catch (Exception ex) {

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Mylog.myLog("  HomePriceService  onStartCommand   >>>>>>>>  ");
		// A start request always replaces the connection, whether or not one is open.
		if (priceClient != null) {
			if (priceClient.isConnected()) {
				// counted before the close, whose onDisconnect may come before connectPrice runs
				priceGeneration++;
				priceClient.disconnect();
			}
		}
		connectPrice();
		return super.onStartCommand(intent, flags, startId);
	}

	static int counter;
	int threshold = 0;
	String[] priceParts = new String[3];
	List priceList;

	/**
	 * Read when a message arrives and again in PriceUpdateTask, so a switch to state 3 in between
	 * drops an update already queued.
	 */
	private boolean writeEnabled = true;

	// 2 enables writing received prices, 3 disables it; other states are ignored
	@Override
	public void onStateChanged(int state) {
		switch (state) {
		case 2:
			writeEnabled = true;
			break;
		case 3:
			writeEnabled = false;
			break;
		}
	}

}

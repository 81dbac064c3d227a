/*
 * Lists the products stored by PriceDao with a checkbox each, and lets the user choose which ones
 * are shown. It then submits the checked set over a WebSocket as an UPDATESETTING command.
 * submitSettings builds two JSON strings from the shared products list: the checked items to send,
 * and every item to store locally. It shows a loading dialog with a 10 s timeout, then either
 * sends on an open socket or connects and sends from onConnect. Server replies and the timeout
 * both arrive on messageHandler. A confirmed update saves the full list, sets result 808 and
 * finishes. A broadcast receiver keeps the clock text current.
 */
package com.galrarel.androidtrade.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import http.HttpHeader;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.ProductSelect;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.pricedb.ChartIdGenerator;
import app.pricedb.PriceDao;

import config.AppConfig;

import dialog.LoadingDialog;

public class ProductFragmentActivity extends FragmentActivity {

	private ListView listView;
	private Button shapeButton;
	private TextView timeText;// 显示时间
	private LoadingDialog loadingDialog;
	private Timer timeoutTimer;
	private TimeChangedReceiver timeReceiver;
	private TextView userIdText;

	/**
	 * Created in onCreate and handed by reference to ProductAdapter, so row clicks that flip a
	 * product's isShowed flag are what submitSettings later reads.
	 */
	List products;
	private List records;
	ProductAdapter adapter;
	WebSocketClient webSocket;
	List headers;

	public class ProductAdapter extends BaseAdapter {

		/**
		 * Holds the same list object as the activity's products field, because the constructor
		 * assigns the reference directly.
		 */
		public List items;
		private LayoutInflater inflater = null;
		int mode = 1;

		public ProductAdapter(Context context, List list) {
			items = list;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so each row's
			// click listener is always bound to its own position.
			View view = this.inflater.inflate(R.layout.product_main, null);
			productText = (TextView) view.findViewById(R.id.product_text);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.product_checked);
			LinearLayout rootView = (LinearLayout) view.findViewById(R.id.checkline);

			productText.setText(((ProductSelect) items.get(position)).getProductName());

			// Only the string "1" counts as checked; any other value shows the box unchecked.
			if (((ProductSelect) items.get(position)).getIsShowed().equals("1")) {
				checkBox.setChecked(true);
				itemChecked = true;
			} else {

				itemChecked = false;
				checkBox.setChecked(false);
			}

			// A tap anywhere on the row toggles both the checkbox and the model flag between "1"
			// and "0"; the model flag is what gets submitted.
			rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (((ProductSelect) items.get(position)).getIsShowed().equals("1")) {
						System.out.println("dianji ");
						checkBox.setChecked(false);

						((ProductSelect) items.get(position)).setIsShowed("0");
					} else {
						checkBox.setChecked(true);

						((ProductSelect) items.get(position)).setIsShowed("1");
					}
				}
			});

			return view;
		}
	}

	private PriceDao dataHelper;
	private Button backButton;
	/**
	 * Completed in onCreate by appending the account and the closing quote and brace.
	 */
	String initSettingJson = "{\"PATH\":\"SETTING\",\"COMMAND\":\"INITSETTING\",\"ACCOUNT\":\"";

	private void initViews() {
		listView = (ListView) findViewById(R.id.product_listView);
		shapeButton = (Button) findViewById(R.id.product_shapeButton);
		timeText = (TextView) findViewById(R.id.app_time);
		userIdText = (TextView) findViewById(R.id.user_id);
		userIdText.setText(AppConfig.getAccount());

		registerTimeReceiver();

		shapeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitSettings();
			}
		});

		// Clearing first keeps the list from holding duplicates if this runs again on the same
		// activity.
		products.clear();
		products.addAll(dataHelper.getProductSelects());
		adapter = new ProductAdapter(this, products);
		listView.setAdapter(adapter);

		backButton = (Button) findViewById(R.id.bt_back);
		backButton.setOnClickListener(this::onBackClicked);

	}

	private void onBackClicked(View view) {
		onBackPressed();
	}

	private void showSubmitDialog() {
		// Each submit replaces loadingDialog, and the timeout task and handleUpdateResult both act
		// on whichever dialog the field holds at that moment.
		loadingDialog = new LoadingDialog(this, 0,
				getResources().getString(R.string.submitting));
		loadingDialog.show();

		// The task first runs after 10 s and then cancels its own timer, not a later submit's, so
		// the repeat period never applies. The failure toast is posted to messageHandler rather
		// than shown from the timer thread.
		final Timer timer = timeoutTimer = new Timer();
		TimerTask timeoutTask = new TimerTask() {
			@Override
			public void run() {
				if (loadingDialog.isShowing()) {
					loadingDialog.cancel();
					Message msg = new Message();
					msg.what = 4644;
					messageHandler.sendMessage(msg);
				}
				timer.cancel();
			}
		};
		// 设置超时时间为 10 秒
		timeoutTimer.schedule(timeoutTask, 10 * 1000, 10 * 1000);

	}

	/**
	 * Created with the no-argument constructor while the activity is being built, so it runs on
	 * the main thread. Socket and timer threads post here so they can touch views and show toasts.
	 * Code 1 carries a server reply and 4644 comes from the submit timeout.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				handleUpdateResult(msg.obj.toString());
				break;
			case 4644:
				Toast.makeText(ProductFragmentActivity.this,
						getResources().getString(R.string.fail), 2000).show();
				break;
			}
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Holds every product with its current flag, not just the checked ones, and is written to the
	 * database only after the server confirms.
	 */
	String allProductsJson = "";

	/**
	 * Example with products (id 3, "1"), (id 5, "0"), (id 7, "1"). INFO becomes
	 * [{"ProductId":3,"IsShow":1},{"ProductId":7,"IsShow":1}], and allProductsJson lists all
	 * three. IsShow is written unquoted. With nothing checked, no brackets are closed and the
	 * unfinished header is returned unsent.
	 */
	public String submitSettings() {
		allProductsJson = "[";
		// Stored in the updateJson field as well, because onConnect sends that field once a new
		// connection opens.
		final String initUpdateJson = updateJson = "{\"PATH\":\"SETTING\",\"COMMAND\":\"UPDATESETTING\",\"ACCOUNT\":\""
				+ AppConfig.getAccount() + "\",\"INFO\":[";

		for (int i = 0; i < products.size(); i++) {

			if (((ProductSelect) products.get(i)).getIsShowed().equals("1")) {

				// The comma goes before every checked product but the first, so none follows the last one.
				if (updateJson != initUpdateJson) {
					updateJson += ",";
				}
				updateJson += "{\"ProductId\":" + ((ProductSelect) products.get(i)).getProductId() + ",\"IsShow\":"
						+ ((ProductSelect) products.get(i)).getIsShowed() + "}";

			}
			allProductsJson += "{\"ProductId\":" + ((ProductSelect) products.get(i)).getProductId() + ",\"IsShow\":"
					+ ((ProductSelect) products.get(i)).getIsShowed() + "}";
			if (products.size() - 1 != i) {
				allProductsJson += ",";
			}

		}

		// 没有勾选任何商品时不提交
		if (updateJson != initUpdateJson) {
			updateJson += "]}";
			allProductsJson += "]";
			showSubmitDialog();

			// A live socket gets the command at once; otherwise connectWebSocket opens one and its
			// onConnect sends updateJson.
			if (webSocket != null && webSocket.isConnected()) {
				webSocket.send(updateJson);
			} else {
				connectWebSocket();
			}

		}

		return updateJson;
	}

	String updateJson = null;
	TextView productText;

	/**
	 * Builds a new client on each call. Text replies are forwarded to messageHandler with code 1,
	 * while binary messages, disconnects and errors are only logged. Any exception thrown while
	 * creating or connecting is printed and swallowed.
	 */
	private void connectWebSocket() {
		try {
			webSocket = new WebSocketClient(URI.create(AppConfig.getServerUrl() + AppConfig.getWebSocketPath()),
					new WebSocketClient.Listener() {

						@Override
						public void onConnect() {
							webSocket.send(updateJson);

						}

						@Override
						public void onMessage(String message) {
							System.out.println("onMessage--->" + message);
							Message msg = new Message();
							msg.obj = message;
							msg.what = 1;
							messageHandler.sendMessage(msg);

						}

						@Override
						public void onMessage(byte[] data) {

						}

						@Override
						public void onDisconnect(int code, String reason) {
							System.out.println("onDisconnect");

						}

						@Override
						public void onError(Exception error) {
							System.out.println("onError");
						}
					}, headers);
			webSocket.connect();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	boolean itemChecked;

	/**
	 * Expects {"message":{"UPDATEPRODUCTISSHOW":...}}. A value of "1" saves allProductsJson, shows
	 * the text for code 7001, sets result 808 and finishes. Any other value shows the text for
	 * code 7000. If the JSON cannot be parsed, the dialog stays open until the timeout task
	 * cancels it and posts the failure toast.
	 */
	public void handleUpdateResult(final String json) {

		// Used here only to look up message text by code.
		ChartIdGenerator dbHelper = new ChartIdGenerator(this);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);

			JSONObject messageObject = jsonObject.getJSONObject("message");

			if (messageObject.getString("UPDATEPRODUCTISSHOW").equals("1")) {
				dataHelper.updateSelection(allProductsJson);
				loadingDialog.dismiss();
				Toast.makeText(this, dbHelper.getErrorMessage("7001"), 2000).show();
				setResult(808, new Intent());
				finish();
			} else {
				loadingDialog.dismiss();
				Toast.makeText(this, dbHelper.getErrorMessage("7000"), 2000).show();
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_listview);
		// Appends the account and the closing characters to finish the INITSETTING command.
		initSettingJson += AppConfig.getAccount() + "\"}";
		headers = Arrays.asList(new HttpHeader("Cookie", "session=abcd"));
		dataHelper = new PriceDao(this);
		// Both lists must exist before initViews, which clears and fills products.
		products = new ArrayList();
		records = new ArrayList();
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The time receiver registered in initViews is unregistered here, so both calls happen
		// once per activity instance.
		if (webSocket != null && webSocket.isConnected()) {
			webSocket.disconnect();
		}

		unregisterReceiver(timeReceiver);
	}

	// Activity切换至后台时调用
	@Override
	protected void onPause() {
		super.onPause();
		// Disconnecting on pause means the next submit after resuming goes through
		// connectWebSocket and a fresh connection.
		if (webSocket != null && webSocket.isConnected()) {
			webSocket.disconnect();
		}
	}

	class TimeChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only the app's time action is acted on, and its extras are expected to carry a
			// "time" string.
			if ("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION".equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();

				String time = bundle.getString("time");

				timeText.setText(time);
			}

		}

	}

	private void registerTimeReceiver() {

		timeReceiver = new TimeChangedReceiver();

		IntentFilter intentFilter = new IntentFilter("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
		// From Android 13 the export state can be given at registration, and apps targeting
		// Android 14 must give it. Only the app's own TimeService sends this action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(timeReceiver, intentFilter,
					RECEIVER_NOT_EXPORTED);

		} else {
			registerReceiver(timeReceiver, intentFilter);
		}
	}

}

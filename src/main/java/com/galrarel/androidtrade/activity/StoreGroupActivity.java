/*
 * Lists the stop/limit order groups attached to one order and lets the user add, edit or delete
 * them. onCreate reads the order from the "stgroup" bundle, and requestGroups opens a WebSocket
 * that sends a STOPLIMITGROUP query once connected. Replies are parsed on the main thread into
 * groups, and remainingAmount is reduced by each group's amount. A 4657 message then refreshes the
 * adapter. Delete and edit requests come back through messageHandler, which is handed to
 * GroupListAdapter, with the list position in arg1. Add and edit both open StopLimitGroupActivity
 * and pass remainingAmount as the quantity still free to assign.
 */
package com.galrarel.androidtrade.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.GroupList;
import com.galrarel.androidtrade.bean.TradeStatic;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.io.Serializable;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.pricedb.PriceDao;

import app.trade.adapter.GroupListAdapter;

import http.HttpHeader;

import config.AppConfig;

import dialog.LoadingDialog;

public class StoreGroupActivity extends TimeActivity {
	private Bundle extras;
	private TextView userIdView;
	private TextView timeView;
	private LoadingDialog loadingDialog;
	/**
	 * Order amount not yet covered by loaded groups; parseGroupList lowers it, a successful delete
	 * raises it, and the add button is blocked once it reaches 0 or below.
	 */
	private Double remainingAmount;
	/**
	 * Full order amount; onResume restores remainingAmount to this before reloading, because
	 * parseGroupList subtracts without resetting.
	 */
	private Double totalAmount;
	private Timer timer;
	private PriceDao priceHelper;
	/**
	 * Holds GroupList items and is shared with the adapter, so it is only changed on the main
	 * thread before a 4657 refresh.
	 */
	private List groups;
	private GroupListAdapter adapter;
	private ListView listView;
	private TextView emptyView;
	private Button backButton;
	private Button addButton;
	private WebSocketClient socket;
	private DecimalFormat priceFormat;
	String pricePattern;
	String unitSize;
	/**
	 * Position of the group last targeted by delete or edit; handleDeleteResult removes this index
	 * when the server confirms, so the list must not change between request and reply.
	 */
	int selectedIndex;

	private String orderNo;
	private String product;
	private String productName;
	private String buySell;
	private String amount;
	String command = null;
	/**
	 * Built by requestGroups before connectSocket, because onConnect sends whatever this holds.
	 */
	private String queryRequest;
	TimeChangedReceiver timeReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storegroup);
		System.out.println("StoreGroupActivity.onCreate()");
		priceHelper = new PriceDao(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(timeReceiver = new TimeChangedReceiver(), new IntentFilter("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(timeReceiver = new TimeChangedReceiver(), new IntentFilter("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION"));
		}
		groups = new ArrayList();
		// The bundle must carry the order fields; sAmount has to parse as a double or
		// Double.parseDouble throws here.
		extras = getIntent().getBundleExtra("stgroup");
		if (null != extras) {
			orderNo = extras.getString("sOdd");
			product = extras.getString("sProduct");
			// [0] = unit size of the product, [1] = price format pattern
			String[] format = priceHelper.getChangeAndFormat(product);
			unitSize = format[0];
			pricePattern = format[1];
			priceFormat = new DecimalFormat(pricePattern);
			productName = extras.getString("sProductCH");
			buySell = extras.getString("sBuysell");
			amount = extras.getString("sAmount");
			remainingAmount = Double.parseDouble(amount);
			totalAmount = Double.parseDouble(amount);
		}

		initViews();

		// The adapter can be created after the request because replies are posted to the
		// main-thread handler and only run once onCreate has returned.
		requestGroups();

		adapter = new GroupListAdapter(this, groups, messageHandler);
		listView.setAdapter(adapter);

		// PriceDao is needed only for the unit size and price pattern lookup above, so its
		// database is closed once onCreate is done with it.
		priceHelper.closeDatabase();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != socket && socket.isConnected()) {
			socket.disconnect();
		}
		// Undoes the registration in onCreate; the base class unregisters its own receiver.
		unregisterReceiver(timeReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The socket is closed while paused. onResume reopens it through requestGroups, which
		// also reloads the list.
		if (null != socket && socket.isConnected()) {
			socket.disconnect();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isGrRem is a shared flag that forces a reload; a disconnected socket (after onPause, for
		// example) also triggers one.
		if (TradeStatic.isGrRem || null == socket || !socket.isConnected()) {
			remainingAmount = totalAmount;
			requestGroups();
		}
		// Cleared so a later resume does not reload unless the flag is set again.
		TradeStatic.isGrRem = false;
		System.out.println("StoreGroupActivity.onResume()");
	}

	private void connectSocket() {
		try {
			List cookies = Arrays.asList(new HttpHeader("Cookie1", "session=abcd1")); // Custom cookies or headers before connection.
			socket = new WebSocketClient(URI.create(AppConfig.getServerUrl() + AppConfig.getSocketPath()), new WebSocketClient.Listener() {
				@Override
				public void onConnect() {
					// The query is sent only after the connection is up, so each new socket issues
					// exactly one STOPLIMITGROUP request.
					socket.send(queryRequest);
				}

				@Override
				public void onMessage(String message) {
					try {
						JSONObject messageObj = new JSONObject(message);
						// Error replies and any type other than the two below are dropped without
						// a message to the user.
						if (!messageObj.getString("type").equals("Error")) {
							if (messageObj.getString("type").equals("STOPLIMITGROUP")) {
								JSONArray resultArray = messageObj.getJSONArray("message");
								// Replies are handed to messageHandler, created on the main thread,
								// so the adapter's list changes on that thread.
								messageHandler.post(() -> parseGroupList(resultArray.toString()));
							} else if (messageObj.getString("type").equals("DELETESTOPLIMITGROUP")) {
								JSONObject resultObj = messageObj.getJSONObject("message");
								messageHandler.post(() -> handleDeleteResult(resultObj.toString()));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onMessage(byte[] data) {
				}

				@Override
				public void onDisconnect(int code, String reason) {
				}

				@Override
				public void onError(Exception error) {
				}
			}, cookies);
			socket.connect();
		} catch (Exception e) {
		}

	}

	/**
	 * Shows the "time" extra of each TIME_CHANGED_ACTION broadcast; on API 33 and above it is
	 * registered as not exported, so only this app's broadcasts reach it.
	 */
	class TimeChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String time = intent.getExtras().getString("time");
			timeView.setText(time);
		}
	};
	/**
	 * Each call shows a new loading dialog and opens a fresh socket; the dialog is dismissed by
	 * the 4657 refresh or by the timer below.
	 */
	private void requestGroups() {
		loadingDialog = new LoadingDialog(this, 0, getResources().getString(R.string.loadding));
		loadingDialog.show();

		queryRequest = "{\"PATH\":\"ORDER\",\"COMMAND\":\"STOPLIMITGROUP\",\"ORDERNO\":\"" + orderNo + "\"}";

		connectSocket();

		// close the loading dialog if no answer arrived within 15 seconds
		timer = new Timer();
		// The task cancels its own timer, so despite the 15000 ms period it runs only once.
		timer.schedule(new TimerTask() {
			public void run() {
				if (loadingDialog.isShowing()) {
					Message msg = new Message();
					msg.what = 4640;
					loadingDialog.dismiss();
				}
				timer.cancel();
			}
		}, 15000, 15000);
	}

	/**
	 * Created with the no-argument constructor during construction, so it runs on the main
	 * thread's looper.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

				// list changed
				case 4657: {
					adapter.notifyDataSetChanged();
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					// The empty-state text is shown only when the reply held no groups.
					if (!groups.isEmpty()) {
						emptyView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
				}
					break;

				// delete the group at position arg1
				case 4659: {
					selectedIndex = msg.arg1;
					//请求取消挂单
					String[] loginInfo = AppConfig.getLoginInfo();
					// The delete request names the stop order number when the group has one,
					// otherwise its limit order number.
					if (!((GroupList) groups.get(selectedIndex)).getgrStopOdd().equals("")) {
						command = "{\"PATH\":\"ORDER\",\"COMMAND\":\"DELETESTOPLIMITGROUP\"," +
								"\"ORDERNO\":\"" + ((GroupList) groups.get(selectedIndex)).getgrStopOdd() + "\"," +
								"\"ACCOUNT\":\"" + loginInfo[0] + "\"," +
								"\"INPUTUSER\":\"" + loginInfo[1] + "\"," +
								"\"LOGINID\":\"" + loginInfo[2] + "\"}";
					} else {
						command = "{\"PATH\":\"ORDER\",\"COMMAND\":\"DELETESTOPLIMITGROUP\"," +
								"\"ORDERNO\":\"" + ((GroupList) groups.get(selectedIndex)).getgrProfitOdd() + "\"," +
								"\"ACCOUNT\":\"" + loginInfo[0] + "\"," +
								"\"INPUTUSER\":\"" + loginInfo[1] + "\"," +
								"\"LOGINID\":\"" + loginInfo[2] + "\"}";
					}
					// With no connected socket the delete is not sent, and neither a refresh nor a
					// failure toast follows.
					if (socket != null && socket.isConnected()) {
						socket.send(command);
					}
				}
					break;
				// delete failed
				case 4660: {
					Toast.makeText(StoreGroupActivity.this, R.string.deletefail, 2000).show();
				}break;
				// edit the group at position arg1
				case 4661: {
					selectedIndex = msg.arg1;

					Bundle bundle = new Bundle();
					bundle.putString("sOdd", orderNo);
					bundle.putString("sProduct", product);
					bundle.putString("sProductCH", productName);
					bundle.putString("sBuysell", buySell);
					// Edit receives the currently free amount together with the serialized group
					// at the chosen position.
					bundle.putDouble("sNum", remainingAmount);
					bundle.putBoolean("isEdit", true);
					bundle.putSerializable("group", (Serializable) groups.get(selectedIndex));

					Intent intent = new Intent(StoreGroupActivity.this, StopLimitGroupActivity.class);
					intent.putExtra("stLimit", bundle);
					startActivity(intent);
				}
					break;
			}
		}
	};

	/**
	 * Shown when the add button is pressed while nothing of the order amount remains unassigned.
	 */
	private void showBeyondNumDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.beyond_num)
				.setPositiveButton(R.string.out_line_know, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create().show();
	}

	private void handleDeleteResult(String jsonStr) {
		try {
			JSONObject messageObj = new JSONObject(jsonStr);

			// A DELETESTOPLIMITGROUP value of 0 means success; any other value shows the
			// delete-failed toast.
			if (messageObj.getInt("DELETESTOPLIMITGROUP") == 0) {
				// Gives the deleted group's amount back, e.g. 30000 remaining plus a 50000 group
				// gives 80000.
				remainingAmount += ((GroupList) groups.get(selectedIndex)).getGroupLager();

				groups.remove(selectedIndex);

				Message message = new Message();
				message.what = 4657;
				messageHandler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = 4660;
				messageHandler.sendMessage(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		userIdView = (TextView) findViewById(R.id.user_id);
		timeView = (TextView) findViewById(R.id.app_time);
		emptyView = (TextView) findViewById(R.id.group_emp);
		backButton = (Button) findViewById(R.id.group_back);
		addButton = (Button) findViewById(R.id.group_add);
		listView = (ListView) findViewById(R.id.group_list);

		userIdView.setText(AppConfig.getUserId());

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, an order of 100000 with groups of 50000 and 50000 leaves 0, so the
				// limit dialog appears instead.
				if (remainingAmount <= 0) {
					showBeyondNumDialog();
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("sOdd", orderNo);
					bundle.putString("sProduct", product);
					bundle.putString("sProductCH", productName);
					bundle.putString("sBuysell", buySell);
					bundle.putDouble("sNum", remainingAmount);
					bundle.putBoolean("isEdit", false);
					bundle.putString("amount", amount);
					Intent intent = new Intent(StoreGroupActivity.this, StopLimitGroupActivity.class);
					intent.putExtra("stLimit", bundle);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Rebuilds groups from the reply array and subtracts each group's amount from remainingAmount.
	 * The caller must reset remainingAmount first. A missing key or an unparsable number stops the
	 * loop in the catch: groups added so far stay, and no refresh message is sent.
	 */
	private void parseGroupList(String jsonStr) {
		try {
			groups.clear();
			JSONArray groupArray = new JSONArray(jsonStr);

			for (int i = 0; i < groupArray.length(); i++) {
				JSONObject subObj = groupArray.getJSONObject(i);
				GroupList group = new GroupList();
				group.setGroupName(productName);
				String deid = subObj.getString("Duration");
				// Duration "1" and "2" have their own labels; any other value takes the third
				// label.
				if (deid.equals("1")) {
					group.setGroupDeid(getResources().getString(R.string.deid1));
				} else if (deid.equals("2")) {
					group.setGroupDeid(getResources().getString(R.string.deid2));
				} else {
					group.setGroupDeid(getResources().getString(R.string.deid3));
				}
				group.setGroupOdd(orderNo);
				group.setgrStopOdd(subObj.getString("StopOrderNo"));
				// Prices are formatted with the pattern from PriceDao; an empty price stays empty.
				group.setgrStopPrice(TextUtils.isEmpty(subObj.getString("StopOrderPrice")) ? "" : priceFormat.format(Double.parseDouble(subObj.getString("StopOrderPrice"))));
				if (TextUtils.isEmpty(subObj.getString("StopOrderAmount"))) {
					group.setgrStopNum1("");
					group.setgrStopNum("");
				} else {
					// Num1 keeps the raw amount truncated to an int, and Num is that amount in
					// units, e.g. 50000 with unit size 10000 gives "5.0".
					group.setgrStopNum1(String.valueOf((int) Double.parseDouble(subObj.getString("StopOrderAmount"))));
					group.setgrStopNum(String.valueOf(Double.parseDouble(subObj.getString("StopOrderAmount")) / Double.parseDouble(unitSize)));
				}
				// Only types "1" and "3" map to a label; any other non-empty value sets no stop
				// type here.
				if (!TextUtils.isEmpty(subObj.getString("StopOrderType"))) {
					if (subObj.getString("StopOrderType").equals("1")) {
						group.setgrStopType(getResources().getString(R.string.new_order));
					} else if (subObj.getString("StopOrderType").equals("3")) {
						group.setgrStopType(getResources().getString(R.string.auto));
					}
				} else {
					group.setgrStopType("");
				}
				if (!TextUtils.isEmpty(subObj.getString("LimitOrderNo"))) {
					group.setgrProfitOdd(subObj.getString("LimitOrderNo"));
				} else {
					group.setgrProfitOdd("");
				}
				group.setgrProfitPrice(TextUtils.isEmpty(subObj.getString("LimitOrderPrice")) ? "" : priceFormat.format(Double.parseDouble(subObj.getString("LimitOrderPrice"))));
				if (!TextUtils.isEmpty(subObj.getString("LimitOrderAmount"))) {
					group.setgrProfitNum1(String.valueOf((int) Double.parseDouble(subObj.getString("LimitOrderAmount"))));
					group.setgrProfitNum(String.valueOf(Double.parseDouble(subObj.getString("LimitOrderAmount")) / Double.parseDouble(unitSize)));
				} else {
					group.setgrProfitNum1("");
					group.setgrProfitNum("");
				}
				if (!TextUtils.isEmpty(subObj.getString("LimitOrderType"))) {
					if (subObj.getString("LimitOrderType").equals("1")) {
						group.setgrProfitType(getResources().getString(R.string.new_order));
					} else if (subObj.getString("LimitOrderType").equals("3")) {
						group.setgrProfitType(getResources().getString(R.string.auto));
					}
				} else {
					group.setgrProfitType("");
				}
				// the larger of the stop and limit amounts
				Double groupAmount;
				// Only a group with neither amount counts as 0 against the remaining amount.
				if (TextUtils.isEmpty(subObj.getString("StopOrderAmount")) && TextUtils.isEmpty(subObj.getString("LimitOrderAmount"))) {
					groupAmount = 0.0D;
				} else {
					// The group amount is the larger of the stop and limit amounts, e.g. stop
					// 30000 and limit 50000 give 50000; an absent side ("") counts as 0, as the
					// server counts it (code 320).
					groupAmount = Math.max(TextUtils.isEmpty(subObj.getString("StopOrderAmount")) ? 0 : Double.parseDouble(subObj.getString("StopOrderAmount")), TextUtils.isEmpty(subObj.getString("LimitOrderAmount")) ? 0 : Double.parseDouble(subObj.getString("LimitOrderAmount")));
				}
				group.setGroupLager(groupAmount);
				if (!TextUtils.isEmpty(subObj.getString("StopLimitGroupOrderNo"))) {
					group.setStopLimitGroupOrderNo(subObj.getString("StopLimitGroupOrderNo"));
				} else {
					group.setStopLimitGroupOrderNo("");
				}
				groups.add(group);

				// For example, total 100000 with groups of 50000 and 20000 leaves 30000.
				remainingAmount -= groupAmount;
			}

			Message message = new Message();
			message.what = 4657;
			messageHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Shows today's executed deal orders for the current account, loaded over a WebSocket. onCreate
 * builds the request and the client, and onCreateView starts a 10-second loading timeout and then
 * connects; onConnect sends the request. Replies reach the handler as what 4610, and
 * onDataReceived parses them into DealOrderStorage items that replace the list shown. If the
 * loading dialog is still up when the timeout fires, the socket is dropped, later replies are
 * ignored through timedOut, and a dialog offers to reconnect.
 */
package com.galrarel.androidtrade.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.util.DealOrderStorage;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.trade.adapter.DealOrderAdapter;

import app.pricedb.PriceDao;

import dialog.LoadingDialog;

import http.HttpHeader;

import config.AppConfig;

public class DealOrderFragment extends Fragment {
	WebSocketClient webSocketClient;
	List placedOrderList;
	private PriceDao productLookup;
	private ExpandableListView orderListView;
	private DealOrderAdapter orderAdapter;
	private TextView emptyView;
	public TextView dayTimeView = null;
	private LoadingDialog loadingDialog;
	/**
	 * Set by the timeout; while true, onMessage drops every reply. The reconnect button clears it.
	 */
	private boolean timedOut = false;
	Timer timer;
	private TextView userIdView;
	private Dialog errorDialog;
	private boolean paused = false;
	/**
	 * Only the start of the request; onCreate appends the account and the closing brace, so
	 * account 123 makes it end in "ACCOUNT":"123"}.
	 */
	String requestJson = "{\"PATH\":\"ORDER\",\"COMMAND\":\"TODAYDEALORDER\",\"ACCOUNT\":\"";
	/**
	 * Reuses one loading dialog and starts a new timer on each call. The task runs once, 10
	 * seconds in, and then cancels its timer. If the dialog is still showing, it disconnects, sets
	 * timedOut and sends 4640, so the handler opens the reconnect dialog.
	 */
	private void startLoadingTimeout() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(getActivity(), 0, getResources().getString(R.string.updata_price));
		}
		loadingDialog.show();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (loadingDialog.isShowing()) {
					if (webSocketClient != null) {
						webSocketClient.disconnect();
					}
					timedOut = true;
					Message m = new Message();
					m.what = 4640;
					loadingDialog.dismiss();
					handler.sendMessage(m);
				}
				timer.cancel();
			}
		}, 10 * 1000, 10 * 1000);
	}
	/**
	 * Runs on the thread that created the fragment. what 4610 carries a raw reply in obj, 4640
	 * means the load timed out, and 4645 only refreshes the adapter.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4610:
				onDataReceived(msg.obj.toString());
				break;
			case 4645:
				orderAdapter.notifyDataSetChanged();
				break;
			case 4640:
				showReconnectDialog();
				break;
			}
		}
	};
	/**
	 * Appends one DealOrderStorage per array entry. ProductId is turned into a name through
	 * productLookup. BuySell "1" gets the buy label and any other value the sell label. A JSON
	 * error stops the loop but keeps the orders already appended.
	 */
	private void parseOrders(String jsonMessage) {
		try {
			JSONArray messages = new JSONArray(jsonMessage);
			for (int i = 0; i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				DealOrderStorage dealOrder = new DealOrderStorage();
				dealOrder.setOrderNo(message.getString("OrderNo"));
				String commodityName = productLookup.getPriceNameById(String.valueOf(message.getInt("ProductId")));
				if (commodityName.isEmpty()) {
					commodityName = "";
				}
				dealOrder.setProduct(commodityName);
				dealOrder.setSellbuy(message.getString("BuySell"));
				dealOrder.setSellbuyName(message.getString("BuySell").equals("1") ? getActivity().getResources().getString(R.string.buy) : getActivity().getResources().getString(R.string.sell));
				dealOrder.setDecimalFormat(message.getInt("DecimalFormat"));
				dealOrder.setDealPrice(message.getString("DealPrice"));
				dealOrder.setAmountOrigin(message.getString("AmountOrigin"));
				dealOrder.setLotsOrigin(message.getString("LotsOrigin"));
				dealOrder.setCommission(message.getString("Commission"));
				dealOrder.setInputDate(message.getString("InputDate"));
				dealOrder.setInputUser(message.getString("InputUser"));
				placedOrderList.add(dealOrder);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timedOut = false;
		requestJson = requestJson + AppConfig.getAccount() + "\"}";
		placedOrderList = new ArrayList();
		productLookup = new PriceDao(getActivity());
		connectSocket();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order_main, null);
		// The timeout starts before connecting, so it also covers a connection that never opens.
		startLoadingTimeout();
		System.out.println("------------storgment------------");
		dayTimeView = (TextView) view.findViewById(R.id.app_time);
		userIdView = (TextView) view.findViewById(R.id.user_id);
		emptyView = (TextView) view.findViewById(R.id.order_no);
		userIdView.setText(AppConfig.getAccount());
		// Needs the client that connectSocket built in onCreate.
		webSocketClient.connect();
		orderListView = (ExpandableListView) view.findViewById(R.id.storage_eplist);
		orderAdapter = new DealOrderAdapter(getActivity(), placedOrderList);
		orderListView.setAdapter(orderAdapter);
		orderListView.setGroupIndicator(null);
		return view;
	}

	private void connectSocket() {
		try {
			List<HttpHeader> headers = Arrays.asList(new HttpHeader("Cookie1", "session=abcd1"));
			// The URL is the server URL followed by the URL parameters, with no extra path.
			webSocketClient = new WebSocketClient(URI.create(AppConfig.getServerUrl() + AppConfig.getUrlParams()), new WebSocketClient.Listener() {
				@Override
				public void onConnect() {
					webSocketClient.send(requestJson);
				}
				@Override
				public void onMessage(String message) {
					if (!timedOut) {
						Message m = new Message();
						m.obj = message;
						m.what = 4610;
						handler.sendMessage(m);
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
			}, headers);
		} catch (Exception exception) {
			return;
		}
	}
	private void showReconnectDialog() {
		errorDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.no_client).setPositiveButton(R.string.AppException03, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// timedOut is cleared before reconnecting so that replies are accepted again.
					// Restarting the timeout lets a second failure bring this dialog back.
					timedOut = false;
					webSocketClient.connect();
					startLoadingTimeout();
				}
			}).setNegativeButton(R.string.AppException04, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).create();
		errorDialog.setCanceledOnTouchOutside(false);
		errorDialog.show();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if ((null != webSocketClient) && webSocketClient.isConnected()) {
			webSocketClient.disconnect();
		}
		// A timeout left running would open the reconnect dialog for a view that is gone.
		timer.cancel();
	}
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		System.out.println("----message0000--------------->");
	}
	
	/**
	 * Each reply holds all of today's deals, so it replaces the list. Handles three reply forms.
	 * An empty-string "message" adds nothing. A "message" string
	 * holding an array is parsed from that string. A "message" array is parsed directly. These
	 * checks match the raw text, so they rely on no whitespace around the comma and colon.
	 */
	public void onDataReceived(String message) {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		System.out.println("getData()");
		try {
			JSONObject result = new JSONObject(message);
			// The list is cleared only after the reply parses as a JSON object, so unparsable text
			// leaves the old list on screen.
			placedOrderList.clear();
			if (!message.contains(",\"message\":\"\"")) {
				String messages = "";
				if (message.contains(",\"message\":\"[{")) {
					System.out.println("getData(1111111)");
					messages = result.getString("message");
					parseOrders(messages);
				} else if (message.contains(",\"message\":[{")) {
					System.out.println("getData(2222222)");
					messages = result.getJSONArray("message").toString();
					parseOrders(messages);
				}
			}
			// The empty label also shows for an empty-string "message" or a "message" in neither
			// array form.
			if (placedOrderList.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
			orderAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding the fragment closes a reconnect dialog that is still open.
		if (hidden && (errorDialog != null) && errorDialog.isShowing()) {
			errorDialog.cancel();
		}
	}
}

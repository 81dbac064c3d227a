/*
 * Shows the logged-in account's margin summary and per-product positions, fed by a WebSocket.
 * onCreate finishes the two account-specific command strings and builds the socket, and
 * onCreateView connects it. Each connect sends the refresh command. Each incoming text frame is
 * unwrapped from its message field and posted through messageHandler, so updateAccountSummary
 * fills the text views and the shared posList on the handler's thread. A pull-to-refresh sets
 * refreshing and resends the command, and the header spinner closes only after a reply arrives in
 * that state. Hiding the fragment or destroying its view drops the connection.
 */
package com.galrarel.androidtrade.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.AccPosList;
import com.galrarel.androidtrade.bean.TradeStatic;
import com.galrarel.androidtrade.view.PullToRefreshView;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.trade.adapter.AccountPositionAdapter;

import app.pricedb.PriceDao;

import config.AppConfig;

import http.HttpHeader;

@SuppressLint("NewApi")
public class AccountFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener {

	private PullToRefreshView refreshView;
	private View rootView;
	/**
	 * The adapter created in onCreateView holds this same list. updateAccountSummary changes it in
	 * place and then notifies, so it must not be swapped for a new list.
	 */
	private List posList;
	private ListView accountListView;
	private TextView userIdText, timeText;
	private ImageView refreshButton;
	private LinearLayout summaryGroup1, summaryGroup2, summaryGroup3;
	private PriceDao productLookup;
	/**
	 * Registered in registerTimeReceiver and unregistered in onDestroyView; each new view gets a
	 * fresh instance.
	 */
	TimeChangedReceiver timeReceiver;

	private TextView metalBalanceText, metalEffecText, metalAssetText, metalUsedDepositText, metalAvailableText,
			metalCurrentText, metalMarginRatioText, goldCenterText, foreignBalanceText, foreignEffecText,
			foreignAssetText, foreignUsedDepositText, foreignAvailableText, foreignCurrentText,
			foreignMarginRatioText;

	WebSocketClient socketClient;
	List socketHeaders;
	/**
	 * The socket listener writes the latest unwrapped payload here, and AccountLoadTask reads it.
	 */
	String lastMessage = null;
	private ProgressDialog loadingDialog;
	/**
	 * Not valid JSON until onCreate appends the account and the closing quote and brace. It is
	 * sent only as the follow-up when the first reply has an empty ProductAmount.
	 */
	private String queryCommand = "{\"PATH\":\"CUSTOMERSUMMARY\",\"COMMAND\":\"CUSTOMERSUMMARY\",\"ACCOUNT\":\"";
	/**
	 * Sent on every connect and on every pull-to-refresh while the socket is connected.
	 */
	private String refreshCommand = "{\"PATH\":\"CUSTOMERSUMMARY\",\"COMMAND\":\"REFRESHCUSTOMERSUMMARY\",\"ACCOUNT\":\"";
	/**
	 * Lets the empty-positions branch send queryCommand once; after that, an empty reply clears
	 * the list instead.
	 */
	private boolean firstLoad = true;
	public Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 4609: account summary text received from the socket
			if (msg.what == 4609) {
				updateAccountSummary(msg.obj.toString());
			}
		}
	};

	AccountLoadTask loadTask;
	AccountPositionAdapter listAdapter;
	int loadCount = 0;
	/**
	 * onHeaderRefresh sets refreshing. messageReceived is set only by a frame that arrives while
	 * refreshing is true, and updateAccountSummary clears both together when it finishes a
	 * refresh.
	 */
	boolean refreshing = false, messageReceived = false;
	int retryCount = 0;

	private void connectSocket() {
		try {
			socketHeaders = Arrays.asList(new HttpHeader("Cookie1", "session=abcd1"));
			socketClient = new WebSocketClient(URI.create(AppConfig.getServerUrl() + AppConfig.getSocketPath()),

					new WebSocketClient.Listener() {

						// Runs on each successful connection, including a reconnect from
						// onHeaderRefresh, so every connect asks for a fresh summary.
						@Override
						public void onConnect() {
							socketClient.send(refreshCommand);
						}

						@Override
						public void onMessage(String message) {
							try {
								// If the frame is not JSON or has no message string, this throws
								// JSONException. The frame is then only logged and nothing is
								// posted.
								String msg = new JSONObject(message).getString("message");
								// Marks the refresh as answered; updateAccountSummary uses this to
								// close the pull header.
								if (refreshing) {
									messageReceived = true;
								}

								lastMessage = msg;
								Message msgObj = new Message();
								msgObj.obj = msg;
								msgObj.what = 4609;

								messageHandler.sendMessage(msgObj);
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

					}, socketHeaders);
		} catch (Exception e) {
		}

	}

	/**
	 * ProgressDialog.show displays the dialog at once. The back key dismisses it and consumes the
	 * event, while other keys pass through.
	 */
	private void showLoadingDialog() {
		loadingDialog = ProgressDialog.show(getActivity(), "",
				getResources().getString(R.string.loadding));
		loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Must run before any summary arrives, because updateAccountSummary writes to these views
	 * directly.
	 */
	private void initViews(View rootView2) {
		refreshView = (PullToRefreshView) rootView2.findViewById(R.id.main_pull_refresh_view);
		refreshButton = (ImageView) rootView2.findViewById(R.id.referch);
		summaryGroup1 = (LinearLayout) rootView2.findViewById(R.id.acc_gon1);
		summaryGroup2 = (LinearLayout) rootView2.findViewById(R.id.acc_gon2);
		summaryGroup3 = (LinearLayout) rootView2.findViewById(R.id.acc_gon3);
		goldCenterText = (TextView) rootView2.findViewById(R.id.gold_center);
		metalBalanceText = (TextView) rootView2.findViewById(R.id.metal_balance);
		metalEffecText = (TextView) rootView2.findViewById(R.id.metal_effec_num);
		metalAssetText = (TextView) rootView2.findViewById(R.id.metal_asset_num);
		metalUsedDepositText = (TextView) rootView2.findViewById(R.id.metal_useddeposit_num);
		metalAvailableText = (TextView) rootView2.findViewById(R.id.metal_available_num);
		metalCurrentText = (TextView) rootView2.findViewById(R.id.metal_current_num);
		metalMarginRatioText = (TextView) rootView2.findViewById(R.id.metal_marginratio_num);
		foreignBalanceText = (TextView) rootView2.findViewById(R.id.foreign_balance_num);
		foreignEffecText = (TextView) rootView2.findViewById(R.id.foreign_effec_num);
		foreignAssetText = (TextView) rootView2.findViewById(R.id.foreign_asset_num);
		foreignUsedDepositText = (TextView) rootView2.findViewById(R.id.foreign_useddeposit_num);
		foreignAvailableText = (TextView) rootView2.findViewById(R.id.foreign_available_num);
		foreignCurrentText = (TextView) rootView2.findViewById(R.id.foreign_current_num);
		foreignMarginRatioText = (TextView) rootView2.findViewById(R.id.foreign_marginratio);
		accountListView = (ListView) rootView2.findViewById(R.id.acount_list);
		userIdText = (TextView) rootView2.findViewById(R.id.user_id);
		userIdText.setText(AppConfig.getAccount());
		// Makes goldCenterText focusable in touch mode and gives it the initial focus in the view.
		goldCenterText.setFocusable(true);
		goldCenterText.setFocusableInTouchMode(true);
		goldCenterText.requestFocus();
		refreshView.setOnHeaderRefreshListener(this);
	}

	private void registerTimeReceiver() {
		timeReceiver = new TimeChangedReceiver();
		IntentFilter timeFilter = new IntentFilter(TradeStatic.TIME_CHANGED_ACTION);
		// From Android 13 (TIRAMISU), a receiver registered at runtime must state whether it is
		// exported. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(timeReceiver, timeFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(timeReceiver, timeFilter);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Set before sending, so the reply that answers this refresh counts toward closing the
		// header. When disconnected, connect() is called and onConnect sends the same command once
		// the connection opens.
		refreshing = true;
		if (this.socketClient.isConnected()) {
			this.socketClient.send(refreshCommand);
		} else {
			this.socketClient.connect();
		}

	}

	/**
	 * Expects an object holding a Summary object and a ProductAmount array. getJSONObject and
	 * getJSONArray throw JSONException when a key is missing, so a missing key ends in the catch
	 * block.
	 */
	public void updateAccountSummary(String msg) {
		System.out.println("出来吧，神龙message--->"+msg);
		try {
			JSONObject msgjObj = new JSONObject(msg);
			JSONObject sumObj = msgjObj.getJSONObject("Summary");
			if (sumObj != null) {
				// All three summary groups are hidden on every summary update.
				summaryGroup1.setVisibility(View.GONE);
				summaryGroup2.setVisibility(View.GONE);
				summaryGroup3.setVisibility(View.GONE);
				goldCenterText.setText(R.string.account_balance);
				metalBalanceText.setText(sumObj.getString("Balance"));
				metalEffecText.setText(sumObj.getString("EffectEquity"));
				metalAssetText.setText(sumObj.getString("NetEquity"));
				metalUsedDepositText.setText(sumObj.getString("UsedMargin"));
				metalAvailableText.setText(sumObj.getString("UsableMargin"));
				metalCurrentText.setText(sumObj.getString("FloatPnl"));

				// The pattern #.00 always prints two decimals but drops a leading zero, so 0.5
				// prints as .50.
				DecimalFormat dFormat = new DecimalFormat("#.00");

				double margin = 0;
				// Caps the shown ratio at 100. A MarginRate of 250.5 shows as 100.00%, while
				// 37.456 shows as 37.46%.
				if (Double.parseDouble(sumObj.getString("MarginRate")) > 100) {
					margin = 100;
				} else {
					margin = Double.parseDouble(sumObj.getString("MarginRate"));
				}

				metalMarginRatioText.setText(dFormat.format(margin) + "%");
			}
			JSONArray accArray = msgjObj.getJSONArray("ProductAmount");
			if (accArray != null) {
				if (accArray.length() > 0) {
					List newAccList = new ArrayList();
					newAccList.clear();

					for (int i = 0; i < accArray.length(); i++) {

						JSONObject productObj = accArray.getJSONObject(i);
						AccPosList accList = new AccPosList();
						// PriceDao maps the product id to a display name; the amounts stay as the
						// server's strings.
						accList.setPosProduct(productLookup.getPriceNameById(productObj.getString("ProductId")));
						accList.setPosBuyhand(productObj.getString("BuyAmount"));
						accList.setPosNetValue(productObj.getString("NetAmount"));
						accList.setPosSsellhand(productObj.getString("SellAmount"));
						newAccList.add(accList);
					}
					// This closes the dialog that AccountLoadTask showed; the task itself never
					// closes it.
					loadingDialog.dismiss();
					if (!newAccList.isEmpty()) {
						// Clears and refills the list the adapter already holds instead of
						// replacing it, so the notify shows the new rows.
						posList.clear();
						posList.addAll(newAccList);
						listAdapter.notifyDataSetChanged();
					}
				} else {
					// On the first reply, an empty ProductAmount sends queryCommand once; a later
					// empty reply clears the shown positions. For example, if the refresh reply
					// has [], queryCommand is sent, and if its reply also has [], the list is
					// cleared.
					if (firstLoad) {
						socketClient.send(queryCommand);
						firstLoad = false;
					} else {

						posList.clear();
						loadingDialog.dismiss();
						listAdapter.notifyDataSetChanged();
					}

				}
			}

			// Only a reply that arrives after onHeaderRefresh closes the pull header; frames
			// pushed outside a refresh leave it as it is.
			if (refreshing && messageReceived) {
				listAdapter.notifyDataSetChanged();

				refreshView.onHeaderRefreshComplete();
				refreshing = false;
				messageReceived = false;
			}
		} catch (JSONException e) {
			// On a malformed reply, this closes the header spinner and the dialog and drops the
			// socket. The next pull-to-refresh reconnects through onHeaderRefresh.
			refreshView.onHeaderRefreshComplete();
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			if (socketClient != null && socketClient.isConnected()) {
				socketClient.disconnect();
			}
			e.printStackTrace();

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Appends the account to both command strings, so AppConfig must already hold the account
		// when the fragment is created.
		this.queryCommand = this.queryCommand + AppConfig.getAccount() + "\"}";
		this.refreshCommand = this.refreshCommand + AppConfig.getAccount() + "\"}";
		productLookup = new PriceDao(getActivity());
		posList = new ArrayList();
		firstLoad = true;
		// The socket is built here but opened in onCreateView, so both command strings are
		// complete before any connect.
		connectSocket();
		loadTask = new AccountLoadTask();
		// onPreExecute runs on the main thread and shows the loading dialog before any summary can
		// arrive.
		loadTask.execute(new String[] { "accountAy" });
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with no parent, so layout params from the container are not applied to the root
		// view.
		rootView = inflater.inflate(R.layout.account_main, null);
		timeText = (TextView) rootView.findViewById(R.id.app_time);
		registerTimeReceiver();
		initViews(rootView);
		listAdapter = new AccountPositionAdapter(getActivity(), posList);
		accountListView.setAdapter(listAdapter);
		// Connects each time a view is created, which pairs with the disconnect in onDestroyView.
		socketClient.connect();
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button starts the same header refresh as a pull gesture, which ends in
				// onHeaderRefresh.
				refreshView.startHeaderRefresh();
			}
		});

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Disconnects only if the socket is still connected, since onHiddenChanged or a malformed
		// reply may already have closed it.
		if (socketClient.isConnected()) {
			socketClient.disconnect();
			System.out.println("accountWSC.disconnect()关 闭成功----");
		}
		// onCreateView registers a new one for each view.
		getActivity().unregisterReceiver(timeReceiver);
		super.onDestroyView();
	}

	class AccountLoadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(String... params) {
			return fetchLastMessage(params);
		}

		/**
		 * Passes the result to postResult, which only calls the base onPostExecute; no view is
		 * touched here.
		 */
		protected void onPostExecute(String result) {
			postResult(result);

		}

		/**
		 * Runs on the background thread and returns lastMessage, which is null until a socket
		 * frame has been handled.
		 */
		protected String fetchLastMessage(String... params) {
			return lastMessage;
		}

		protected void postResult(String result) {
			super.onPostExecute(result);
		}

	}

	class TimeChangedReceiver extends BroadcastReceiver {

		public TimeChangedReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores a broadcast with no extras, one with no time string, and any that arrives
			// while the time label does not exist.
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}
			String time = bundle.getString("time");
			if (time == null || timeText == null) {
				return;
			}
			timeText.setText(time);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding closes the socket. Showing the fragment again does not reconnect here; the next
		// pull-to-refresh does that through onHeaderRefresh.
		if (hidden) {
			if (socketClient != null && socketClient.isConnected()) {
				socketClient.disconnect();
			}
		}
	}

}

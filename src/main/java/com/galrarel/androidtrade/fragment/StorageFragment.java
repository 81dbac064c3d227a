/*
 * Shows the account's open positions in an expandable list, loaded over a WebSocket and kept
 * current from locally stored prices. onCreate completes the order request and builds the client,
 * and onCreateView starts a ten-second loading timeout and connects. onConnect sends the request,
 * and each text reply goes through messageHandler to handleData, which rebuilds the shared
 * storages list with parseOrders. After the first reply, price broadcasts recheck rows on worker
 * threads, and onResume applies reloads and stop-price edits signalled through static flags.
 */
package com.galrarel.androidtrade.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.StorageStopPrice;
import com.galrarel.androidtrade.util.MyApplication;
import com.galrarel.androidtrade.util.Storage;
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

import app.trade.adapter.StorageExpandableAdapter;

import app.pricedb.PriceDao;

import dialog.LoadingDialog;

import config.AppConfig;

import http.HttpHeader;

public class StorageFragment extends Fragment{
	public TextView timeView = null;
	private TextView userIdView;
	private TextView emptyView;
	private ExpandableListView storageListView;
	private StorageExpandableAdapter storageAdapter;
	private boolean firstLoad = true;
	private TimeChangeReceiver timeReceiver;
	private PriceChangeReceiver priceReceiver = null;
	
	
	/**
	 * Read and cleared in onResume; when true, the list is emptied and refilled from a fresh order
	 * request.
	 */
	public static boolean needRefresh;
	public static boolean stopPriceChanged;
	private Dialog alertDialog;
	private LoadingDialog progressDialog;
	
	WebSocketClient webSocketClient;
	/**
	 * Only the start of the request; onCreate appends the account and the closing characters, so
	 * it may be sent only after onCreate.
	 */
	String dealOrderRequest = "{\"PATH\":\"ORDER\",\"COMMAND\":\"DEALORDER\",\"ACCOUNT\":\"";
	/**
	 * Backing list handed to the adapter; handleData rebuilds it on the handler's thread, and
	 * threads started by PriceChangeReceiver update its rows.
	 */
	List storages;
	
	String accountId = null;
	
	boolean active = true;
	
	Timer refreshTimer;
	
	private PriceDao priceHelper;
	
	/**
	 * Created without a Looper argument, so it runs on the thread that constructs the fragment.
	 * Other threads post here by code: the timer sends 4640 for the reconnect dialog, the socket
	 * sends 4610 with a reply, and price threads send 4645 for a list refresh.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4645:
				storageAdapter.notifyDataSetChanged();
				break;
			case 4610:
				handleData(msg.obj.toString());
				break;
			case 4640:
				showNoClientDialog();
				break;
			}
		}
	};
	
	/**
	 * Shows the loading dialog and arms a one-shot ten-second check for a reply; each call,
	 * including each reconnect from showNoClientDialog, puts a new Timer in refreshTimer.
	 */
	private void startPriceTimeout() {
		if(progressDialog == null) {
			progressDialog = new LoadingDialog(getActivity(),0,
					getResources().getString(R.string.updata_price));
		}
		progressDialog.show();
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				// handleData dismisses the dialog when a reply arrives, so a dialog still showing
				// after ten seconds means none came, and the reconnect dialog is requested.
				if(progressDialog.isShowing()) {
					Message msg = new Message();
					msg.what = 4640;
					progressDialog.dismiss();
					messageHandler.sendMessage(msg);
				}
				refreshTimer.cancel();
			}
		}, 10000, 10000);
	}

	
	/**
	 * Appends one Storage per element of a JSON array text without clearing the list; handleData
	 * clears it first. A missing key or a non-object element throws JSONException, which ends the
	 * loop but keeps rows already added.
	 */
	private void parseOrders(String ordersJson) {
		try {
			JSONArray dataArray = new JSONArray(ordersJson);
			for (int index = 0; index < dataArray.length(); index++) {
				JSONObject jObject = dataArray.getJSONObject(index);
				Storage store = new Storage();
				store.setOddnumbers(jObject.getString("OrderNo"));
				store.setProduct(jObject.getString("ProductName"));
				store.setProductCH(priceHelper.getLocalizedName(jObject.getString("ProductName")));
				store.setSellbuy(jObject.getString("BuySell"));
				store.setSellbuyName(jObject.getString("BuySell").equals("1")?BaseActivity.instance.getResources().getString(R.string.buy):BaseActivity.instance.getResources().getString(R.string.sell));
				store.setTransaction(jObject.getString("DealPrice"));
				String pricePair = priceHelper.getPriceWithChange(jObject.getString("ProductName"), jObject.getString("BuySell"));
				// getPriceWithChange must return at least two parts joined by '_': the first
				// becomes the market price and Amount is divided by the second. Example: Amount
				// "1000" with "1.2345_100" gives smNumber 10.0; the division is in float, so a
				// second part of 0 gives Infinity instead of throwing.
				String[] parts = pricePair.split("_");
				store.setMarketPrice(parts[0]); //最新价格
				float smNumber = Float.parseFloat(jObject.getString("Amount"))/Float.parseFloat(parts[1]);
				store.setNumber(jObject.getString("Amount"));
				store.setSmNumber(String.valueOf(smNumber));
				store.setExchangerate(jObject.getString("ProductToCustomerRate"));
				store.setStopLoss(jObject.getString("StopPrice"));
				store.setProfit(jObject.getString("LimitPrice"));
				store.setMarketPorl(); //更新盈亏
				if(jObject.getString("Status").equals("1"))
					store.setStatus(getResources().getString(R.string.trade_ok));
				storages.add(store);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Completes the request JSON. Example: account 123 gives
        // {"PATH":"ORDER","COMMAND":"DEALORDER","ACCOUNT":"123"}.
        dealOrderRequest = dealOrderRequest + AppConfig.getAccount()+"\"}";
        storages = new ArrayList();
        priceHelper = new PriceDao(getActivity());
        connectWebSocket();
    }
	
	private void registerTimeReceiver() {
		timeReceiver = new TimeChangeReceiver();
    	// Registered on the application context, so it stays registered until onDestroyView
    	// unregisters it; from API 33 a flag is required, and RECEIVER_NOT_EXPORTED keeps out
    	// broadcasts from other apps.
    	IntentFilter filter = new IntentFilter("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    		MyApplication.getContext().registerReceiver(timeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	else
    		MyApplication.getContext().registerReceiver(timeReceiver, filter);
	}
	/**
	 * Called only by handleData on the first reply, after storages has first been filled; the same
	 * API 33 rule applies.
	 */
	private void registerPriceReceiver() {
		priceReceiver = new PriceChangeReceiver();
		IntentFilter filter = new IntentFilter("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			MyApplication.getContext().registerReceiver(priceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			MyApplication.getContext().registerReceiver(priceReceiver, filter);
	}
	
	/**
	 * Shown when the loading timeout expires with no reply; the positive button connects again and
	 * starts a new timeout, and the negative one only closes it.
	 */
	private void showNoClientDialog(){
		alertDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.no_client)
				.setPositiveButton(R.string.AppException03, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				webSocketClient.connect(); //没有连接成功提示可以点击重连
				startPriceTimeout(); //重新启动前置机连接倒计时
			}
		})
		.setNegativeButton(R.string.AppException04, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	
	 private void connectWebSocket()
	 {
	    try 
	    {
     	    List<HttpHeader> headers = Arrays.asList(
     	    		(new HttpHeader("Cookie1","session=abcd1")) );
     		webSocketClient = new WebSocketClient(URI.create(AppConfig.getServerUrl()+AppConfig.getOrderPath()), 
     				new WebSocketClient.Listener() {
							@Override
							public void onConnect() {
								// Runs on every connect, including reconnects from the dialog or
								// onResume, so each connection asks again for the full order list.
								webSocketClient.send(dealOrderRequest);
							}

							@Override
							public void onMessage(String message) {
								// Posted as code 4610 so that handleData, which touches views,
								// runs on messageHandler's thread.
								Message msg = new Message();
								msg.obj = message;
								msg.what = 4610;
								messageHandler.sendMessage(msg);
							}

							@Override
							public void onMessage(byte[] data) {
								final String message = String.format(
										"Got binary message! %s", String.valueOf(data));
							}

							@Override
							public void onDisconnect(int code, String reason) {
								final String message = 
										String.format("Disconnected! Code: %d Reason: %s", code, reason);
							}

							@Override
							public void onError(Exception error) {
								
							}
     	    }, headers); 
	    }
	    catch(Exception ex)
     	    {

     	    }
	 }
	 
	 /**
	  * The message field may be a string holding a JSON array, an array itself, or "" for no
	  * orders. The checks match the raw text, so they rely on the server writing no spaces around
	  * the colon. Each reply holds all open positions, so it replaces the list. Any other shape
	  * leaves storages empty but still updates the empty view.
	  */
	 public void handleData(String data) {
			// progressDialog is set by this point because onCreateView calls startPriceTimeout
			// before it first connects; dismissing it also makes the pending timeout check do
			// nothing.
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			System.out.println("data()");
			JSONObject jObject;
			try {
				jObject = new JSONObject(data);
				// The list is cleared only after the text parses as JSON, so an unparsable reply
				// leaves the list and views as they were.
				storages.clear();
				String emptyMessage = ",\"message\":\"\"";
				if (!data.contains(emptyMessage)) {
					if (data.contains(",\"message\":\"[{")) {
						String ordersJson = jObject.getString("message");
						parseOrders(ordersJson);
					
					} else if (data.contains(",\"message\":[{")) {

						String ordersJson = jObject.getJSONArray("message").toString();
						parseOrders(ordersJson);
					}
				}
				if (storages.isEmpty()) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
				storageAdapter.notifyDataSetChanged();
				// firstLoad limits the price receiver to one registration per view.
				if (firstLoad) {
					registerPriceReceiver();
					firstLoad = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	 
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.storage_main, null);
		// Started before connect so the loading dialog is already up while the request is pending.
		startPriceTimeout();
		System.out.println("------------storgment------------");
		timeView = (TextView) v.findViewById(R.id.app_time);
		userIdView = (TextView) v.findViewById(R.id.user_id);
		emptyView = (TextView) v.findViewById(R.id.store_no);
		userIdView.setText(AppConfig.getAccount());
		// When messageHandler belongs to this thread, handleData runs only after onCreateView
		// returns, so storageAdapter is set before any reply is applied.
		webSocketClient.connect();
		storageListView = (ExpandableListView) v.findViewById(R.id.storage_eplist);
		storageAdapter = new StorageExpandableAdapter(getActivity(),storages);
		storageListView.setAdapter(storageAdapter);
		registerTimeReceiver();
		storageListView.setGroupIndicator(null);
		return v;
	}

	@Override
	public void onDestroyView() { 
		super.onDestroyView();
		if(webSocketClient != null && webSocketClient.isConnected())
		{
			webSocketClient.disconnect();
		}
		MyApplication.getContext().unregisterReceiver(timeReceiver);
		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// this waits for the first reply to have registered it. firstLoad is set again so that a
		// new view registers it again on its first reply.
		if(!firstLoad) {
			MyApplication.getContext().unregisterReceiver(priceReceiver);
			firstLoad = true;
		}			
		// Stops a pending timeout from requesting the reconnect dialog after the view is gone.
		refreshTimer.cancel();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(hidden) {
			if (alertDialog != null && alertDialog.isShowing())
				alertDialog.cancel();
		}
	}

	private boolean paused = false;
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		System.out.println("-----StorageFragment----onResume--------------->");
		System.out.println("----message0000--------------->");
		// The list is emptied at once and refilled by the reply, which is sent now if connected;
		// otherwise onConnect sends it after connect.
		if(needRefresh)
		{
			System.out.println("----message1111----------->");
			needRefresh = false;
			storages.clear();
			storageAdapter.notifyDataSetChanged();
			if(webSocketClient != null)
			{
				if(webSocketClient.isConnected())
				{
					webSocketClient.send(dealOrderRequest);
				}
				else
				{
					webSocketClient.connect();
				}
			}
		}
		if(stopPriceChanged){
			 // 当持仓止损止盈界面修改后，把修改的值更新到持仓列表
			System.out.println("----message2222----------->");
			stopPriceChanged = false;
			// 更新值
			if(StorageStopPrice.position != -1) {
				// lastStopValues[0] "1" writes lastStopValues[1] as the stop loss, and any other
				// value writes it as the profit price; position -1 means no edit is pending, and
				// resetting it applies each edit once.
				if(StorageStopPrice.lastStopValues[0].equals("1"))
					((Storage)storages.get(StorageStopPrice.position)).
						setStopLoss(StorageStopPrice.lastStopValues[1]);
				else
					((Storage)storages.get(StorageStopPrice.position)).
						setProfit(StorageStopPrice.lastStopValues[1]);
				storageAdapter.notifyDataSetChanged();
				StorageStopPrice.position = -1;
			}	
			System.out.println("----message----------->"+StorageStopPrice.lastStopValues[1]);
		}
		
	}
	
	@Override
	public void onStop() {
		super.onStop();		
	}
	
	/**
	 * Copies the "time" extra into timeView only while the fragment is visible and resumed; ticks
	 * missed meanwhile are not replayed.
	 */
	class TimeChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isHidden() && !paused) {
				Bundle bundleFromService = intent.getExtras();
				String temp = bundleFromService.getString("time");
				timeView.setText(temp);
			}
		}
	}

	/**
	 * On each price broadcast while visible and resumed, compares every row's market price with
	 * the stored one on a new thread, off the receiver's thread.
	 */
	class PriceChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isHidden() && !paused) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						String product, sellbuy, oldPrice, newPrice;
						for(int i = 0; i < storages.size(); i++) {
							product = ((Storage)storages.get(i)).getProduct();
							sellbuy = ((Storage)storages.get(i)).getSellbuy();
							oldPrice = ((Storage)storages.get(i)).getMarketPrice();
							newPrice = priceHelper.getPrice(product, sellbuy);
							// Plain string comparison: any text difference counts as a change, and
							// each changed row posts its own 4645 refresh.
							if(!oldPrice.equals(newPrice)) {
								Message msg = new Message();
								msg.what = 4645;
								messageHandler.sendMessage(msg);
								((Storage)storages.get(i)).setMarketPrice(newPrice); //更新最新价格
								((Storage)storages.get(i)).setMarketPorl(); //更新盈亏
							}
						}
					}
				}).start();
			}
		}
	}

}

/*
 * Shows a paged list of customer accounts loaded over a WebSocket and lets the user make a tapped
 * account the current one. onCreate builds the page-1 request and shows a loading dialog.
 * onCreateView builds the list, wires its listeners and connects, and onConnect sends whatever
 * request is current. Each reply is posted to the handler's thread, where handleCustomerData
 * appends the customers, advances pageIndex and sends a message that refreshes the adapter and
 * ends the load-more state. The settings bar opens a popup whose two entries lead to a
 * notification-settings dialog or an exit confirmation.
 */
package com.galrarel.androidtrade.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.SearchActivity;
import com.galrarel.androidtrade.bean.Customer;
import com.galrarel.androidtrade.bean.TradeStatic;
import com.galrarel.androidtrade.view.CustomListView;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import app.trade.adapter.CustomerAdapter;

import config.AppConfig;

import dialog.LoadingDialog;

public class CustomerFragmnt extends Fragment {
	private LinearLayout settingLayout;
	private LinearLayout searchLayout;
	private CustomListView customerList;
	private LayoutInflater inflater;
	private View rootView;
	private View popupView;
	private CustomerAdapter customerAdapter;
	/**
	 * Grows only by appending in handleCustomerData and is never cleared, so pages pile up in
	 * arrival order.
	 */
	private List customers;
	private WebSocketClient webSocketClient;
	/**
	 * Last request built. onConnect sends this field, so a reconnect started from onLoad sends the
	 * page onLoad has just set.
	 */
	private String requestJson;
	/**
	 * Next page to ask for. It goes up by one only after a non-empty reply, so an empty or failed
	 * reply leaves the next request on the same page.
	 */
	private int pageIndex = 1;
	private PopupWindow popupWindow;
	/**
	 * Set when a page comes back empty.
	 */
	private boolean noMoreData = false;
	private DecimalFormat decimalFormat;
	private String account;
	private LoadingDialog loadingDialog;
	private Timer timer;
	private CheckBox notifyCheckBox;
	private CheckBox soundCheckBox;
	private CheckBox shakeCheckBox;
	private TextView cancelView;
	private TextView okView;
	private TextView backView;
	/**
	 * Socket replies are handed to this handler, so that handleCustomerData changes the list and the adapter on its thread.
	 * Every message closes the loading dialog and ends the load-more state.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// arg1 2 is sent only when a page comes back empty. It turns off load-more and sets
			// noMoreData.
			if (msg.arg1 == 2) {
				customerList.setCanLoadMore(false);
				noMoreData = true;
			}
			loadingDialog.dismiss();
			customerAdapter.notifyDataSetChanged();
			customerList.onLoadMoreComplete();
		}
	};
	
	
	private AlertDialog notifyDialog = null;
	/**
	 * Callback to the host when the user picks another account; it receives this fragment and the
	 * chosen account number.
	 */
	public interface SalesModeListener {
		void onAccountSelected(CustomerFragmnt customerFragment, String account);
	}
	/**
	 * Must be set through setAccountSelectListener before a row is tapped, since the click handler
	 * calls it with no null check.
	 */
	private SalesModeListener accountSelectListener;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customers = new ArrayList();
		decimalFormat = new DecimalFormat("#0.00");
		account = AppConfig.getUserId();
		// The first request always asks for page 1 of 15 accounts across the full account range.
		requestJson = "{\"PATH\":\"CUSTOMERSUMMARY\",\"COMMAND\":\"GETACCOUNTLIST\",\"ACCOUNT\":\"" + account + "\",\"ACCOUNTFROM\":\"000000000\",\"ACCOUNTTO\":\"999999999\",\"PAGEINDEX\":\"1\",\"PAGESIZE\":\"15\"}";
		// The dialog stays up until the first reply reaches the handler or the timer in
		// showLoading closes it.
		showLoading();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		rootView = inflater.inflate(R.layout.customer_list, null);
		settingLayout = (LinearLayout) rootView.findViewById(R.id.cust_set);
		searchLayout = (LinearLayout) rootView.findViewById(R.id.cust_serch);
		customerList = (CustomListView) rootView.findViewById(R.id.customerList);
		customerAdapter = new CustomerAdapter(getActivity(), customers);
		customerList.setAdapter(customerAdapter);
		searchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				startActivity(intent);
			}
		});
		settingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupMenu();
			}
		});
		customerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row position p maps to customers.get(p - 1). Position customers.size() + 1 is the
				// load-more row past the last customer and is skipped.
				if (position - 1 == customers.size())
					return;
				// Tapping the row whose account equals the user id read in onCreate does nothing.
				if (((Customer) customers.get(position - 1)).getAccount().equals(account))
					return;
				// The chosen account and its group flag are stored before the listener runs, so
				// the listener already sees them.
				AppConfig.setCurrentAccount(((Customer) customers.get(position - 1)).getAccount());
				TradeStatic.isgroup = ((Customer) customers.get(position - 1)).getIsGroup();
				accountSelectListener.onAccountSelected(CustomerFragmnt.this, ((Customer) customers.get(position - 1)).getAccount());

			}
		});
		customerList.setOnLoadListener(new CustomListView.OnLoadListener() {

			@Override
			public void onLoad() {
				// Rebuilds the request with the current pageIndex; for example, after two
				// non-empty pages pageIndex is 3, so this asks for page 3 of 15.
				requestJson = "{\"PATH\":\"CUSTOMERSUMMARY\",\"COMMAND\":\"GETACCOUNTLIST\",\"ACCOUNT\":\"" + account + "\",\"ACCOUNTFROM\":\"000000000\",\"ACCOUNTTO\":\"999999999\",\"PAGEINDEX\":\"" + String.valueOf(pageIndex) + "\",\"PAGESIZE\":\"15\"}";
				if (null != webSocketClient && webSocketClient.isConnected()) {
					webSocketClient.send(requestJson);
				} else {
					// The new client's onConnect sends the request just built.
					connectWebSocket();
				}
			}
		});
		connectWebSocket();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView connects again for a new view.
		if (webSocketClient != null) webSocketClient.disconnect();
	}

	private void connectWebSocket() {
		try {
			// The URL is the server URL, then the /CUSTOMERSUMMARY path, then the URL parameters.
			// Each call replaces the client held in webSocketClient.
			webSocketClient = new WebSocketClient(URI.create(AppConfig.getServerUrl() + "/CUSTOMERSUMMARY" + AppConfig.getUrlParams()), new WebSocketClient.Listener() {
				@Override
				public void onConnect() {
					webSocketClient.send(requestJson);
				}

				@Override
				public void onMessage(String message) {
					handler.post(() -> handleCustomerData(message));
				}

				@Override
				public void onMessage(byte[] data) {
				}

				@Override
				public void onDisconnect(int code, String reason) {
				}

				@Override
				public void onError(Exception error) {}
			}, null);
			webSocketClient.connect();
		} catch (Exception exception) {}
	}

	/**
	 * Parses one page reply: each entry of the "message" array becomes a Customer appended to
	 * customers. ProductType "1" gets the foreign-exchange label and any other value the metal
	 * label. NetEquity is formatted to two decimals, so "1234.5" becomes "1234.50". A missing key
	 * or bad number jumps to the catch: customers already added from that page stay, but no
	 * message is sent and pageIndex is not advanced.
	 */
	private void handleCustomerData(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			JSONArray messages = jsonObject.getJSONArray("message");
			if (messages.length() > 0) {
				for (int i = 0; i < messages.length(); i++) {
					Customer customer = new Customer();
					JSONObject message = messages.getJSONObject(i);
					customer.setAccount(message.getString("ac_no"));
					customer.setUserName(message.getString("Name"));
					customer.setProduct(message.getString("ProductType").equals("1") ? getResources().getString(R.string.foreign_exchange) : getResources().getString(R.string.metal));
					customer.setMarketPL(message.getString("MarketPL"));
					customer.setAssetVaule(decimalFormat.format(Double.parseDouble(message.getString("NetEquity"))));
					customer.setIsGroup(message.getString("IsGroup"));
					customers.add(customer);
				}
				// arg1 1 marks a filled page; the handler refreshes the adapter and ends the
				// load-more state.
				Message m = handler.obtainMessage();
				m.arg1 = 1;
				handler.sendMessage(m);
				pageIndex++;
			} else {
				Message m = handler.obtainMessage();
				m.arg1 = 2;
				handler.sendMessage(m);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	private void showLoading() {
		loadingDialog = new LoadingDialog(getActivity(), 0, getResources().getString(R.string.loadding));
		loadingDialog.show();
		timer = new Timer();
		// closes the loading dialog if it is still showing after 10 seconds
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!BaseActivity.initialized) {
					new Message().what = 4640;
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// The task cancels its timer on its first run, so it runs only once even though a
				// 10-second repeat period is given.
				timer.cancel();
			}
		}, 10 * 1000, 10 * 1000);
	}


	/**
	 * Asks the user to confirm leaving. The positive button finishes the host activity; the
	 * negative one only closes the dialog. Back and outside touches do not close it, so one button
	 * must be picked.
	 */
	private void showExitDialog() {
		Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.app_out).setPositiveButton(R.string.AppException03, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
				dialog.cancel();
			}
		}).setNegativeButton(R.string.AppException04, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}
	/**
	 * Builds the notification dialog once and reuses it. Each later call reloads the three boxes
	 * from the saved settings, in the order notify, sound, shake, so changes left unsaved on an
	 * earlier visit are dropped.
	 */
	private void showNotifySettings(){
		boolean[] notifySettings = AppConfig.getNotifySettings();
		if(notifyDialog==null){
			notifyDialog = new AlertDialog.Builder(getActivity()).create();
			// The dialog is shown before its window content is replaced, so the custom layout is
			// not overwritten by the AlertDialog's own layout.
			notifyDialog.show();
			Window window = notifyDialog.getWindow();
			window.setContentView(R.layout.notifion_main);
			notifyCheckBox = (CheckBox) window.findViewById(R.id.notifion_yn);
			soundCheckBox = (CheckBox) window.findViewById(R.id.noti_sound);
			shakeCheckBox = (CheckBox) window.findViewById(R.id.noti_shake);
			cancelView = (TextView) window.findViewById(R.id.noti_cancle);
			okView = (TextView) window.findViewById(R.id.noti_ok);
			backView = (TextView) window.findViewById(R.id.noti_back);
			notifyCheckBox.setChecked(notifySettings[0]);
			soundCheckBox.setChecked(notifySettings[1]);
			shakeCheckBox.setChecked(notifySettings[2]);
			// backView is visible exactly while notifications are off.
			if(!notifyCheckBox.isChecked()){
				backView.setVisibility(View.VISIBLE);
			}else{
				backView.setVisibility(View.GONE);
			}
			// Turning notifications off also clears sound and shake, so neither stays checked
			// while the main box is off.
			notifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						backView.setVisibility(View.GONE);
					}else{
						backView.setVisibility(View.VISIBLE);
						soundCheckBox.setChecked(false);
						shakeCheckBox.setChecked(false);
					}
				}
			});
			// The click has already toggled the box, so this undoes a check made while
			// notifications are off.
			soundCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!notifyCheckBox.isChecked()){
						soundCheckBox.setChecked(false);
					}
				}
			});
			shakeCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!notifyCheckBox.isChecked()){
						shakeCheckBox.setChecked(false);
					}
				}
			});
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyDialog.dismiss();
				}
			});
			okView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyDialog.dismiss();
					// Settings are saved only from OK; cancel closes the dialog without saving.
					AppConfig.saveNotifySettings(notifyCheckBox.isChecked(), soundCheckBox.isChecked(), shakeCheckBox.isChecked());
				}
			});
		}else{
			notifyCheckBox.setChecked(notifySettings[0]);
			soundCheckBox.setChecked(notifySettings[1]);
			shakeCheckBox.setChecked(notifySettings[2]);
			notifyDialog.show();
		}
	}
	public void setAccountSelectListener(SalesModeListener listener) {
		accountSelectListener = listener;
	}

	/**
	 * Creates the popup once, 125 by 91 dp, and reuses it. The two entries get new click listeners
	 * on every call, replacing the earlier ones.
	 */
	public void showPopupMenu() {
		if(null == popupWindow){
			inflater = LayoutInflater.from(getActivity());
			popupView = inflater.inflate(R.layout.cust_set_pop, null);
			popupWindow = new PopupWindow(popupView, AppConfig.dipToPx(getActivity(), 125f), AppConfig.dipToPx(getActivity(), 91f));
			popupWindow.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.spn_chose_no));
			popupWindow.setAnimationStyle(R.style.popwin_anim_style);
		} 
		TextView notifyView = (TextView) popupView.findViewById(R.id.custset_noti);
		TextView exitView = (TextView) popupView.findViewById(R.id.custset_out);
		popupWindow.showAsDropDown(settingLayout, 0, 0);
		// Focus and outside touch are set after the popup is shown, so update() is needed to apply
		// them to the window already on screen.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		notifyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				showNotifySettings();
			}
		});
		exitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				showExitDialog();
			}
		});
	}
	
}

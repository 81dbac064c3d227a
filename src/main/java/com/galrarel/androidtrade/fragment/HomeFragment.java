/*
 * Home screen that shows the user's selected price rows and keeps them in step with a local price
 * store. When started with the isStart argument it opens a price WebSocket and sends INIT. It
 * stores the product list that comes back, asks for prices 600 ms later, writes the PRICE reply to
 * the store and fills the list on the main thread. After that, price-change broadcasts copy fresh
 * values from the store into the rows on a worker. These refreshes are held back while the user
 * touches or scrolls, and a poller thread triggers one when scrolling stops. Socket, timer and
 * poller threads reach the views through messageHandler; a settings popup leads to notification
 * settings, exit, closed trades and a lot settings dialog with its own socket.
 */
package com.galrarel.androidtrade.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.activity.ClosedTradeActivity;
import com.galrarel.androidtrade.activity.SellandBuyActivity;
import com.galrarel.androidtrade.bean.LotSettingsBean;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.bean.ProductSelect;
import com.galrarel.androidtrade.view.HomeScrollView;
import com.galrarel.androidtrade.websocket.WebSocketClient;
import com.galrarel.androidtrade.websocket.WebSocketClient.Listener;

import app.trade.adapter.LotSettingsAdapter;
import app.trade.adapter.PriceListAdapter;
import config.AppConfig;
import app.pricedb.ChartIdGenerator;
import app.pricedb.PriceDao;
import dialog.LoadingDialog;
import logging.AppLogger;

import java.math.BigDecimal;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment{

	/**
	 * No grouping and up to eleven fraction digits, with unused digits dropped, so 2.0 formats as
	 * "2" and 1.25 as "1.25".
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###################.###########");
	static int updateCount = 0;
	private Intent intent = null;
	private LinearLayout homeSetView, productSetView;
	private TextView accountTextView;
	@SuppressWarnings("rawtypes")
	private List priceList;
	private ListView homeListView;
	private PriceListAdapter priceListAdapter;
	PriceReceiver priceReceiver;

	private List<PriceList> selectedItems = new ArrayList<PriceList>();
	/**
	 * While true, neither the broadcast refresh nor the refresh at scroll stop runs.
	 */
	boolean deleteMode=false;

	private CustomerActionListener listener;
	private Spinner productSpinner;
	boolean priceLowFlag =false;

	/**
	 * False from connecting until getPrice has a snapshot that dataStore.refreshPrices accepts.
	 * The broadcast receiver ignores price changes while it is false, and the price timer treats
	 * false as a timeout.
	 */
	private boolean pricesReady;
	PriceDao dataStore;
	ChartIdGenerator storage;
	/**
	 * Written on the socket thread and read 600 ms later by the thread started in
	 * requestPricesDelayed, so a newer product message in that window replaces the one that gets
	 * stored.
	 */
	private String pendingPriceJson;
	private boolean startFlag=false;
	private String userType;
	LotSettingsAdapter lotSettingsAdapter;
	private int selectedIndex = 0;
	/**
	 * Product whose default lots are requested and saved. The lot socket's connect message, the
	 * spinner and the submit button all read it.
	 */
	private String productId ="";
	
	/**
	 * Rows of the lot dialog, shared with LotSettingsAdapter, so replies clear and refill this
	 * list rather than replacing it.
	 */
	private List lotSettings = new ArrayList();
	/**
	 * Divisor read from storage for the product; the fallback branch of the 0x0201 reply divides
	 * stored amounts by it.
	 */
	private String lotSize;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * handleMessage runs there. The socket, timer and poller threads send codes here instead of
	 * touching views themselves.
	 */
	public Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			   // Sent only by the scroll poller after a move has ended, so the rows skipped during
			   // scrolling are refreshed once.
			   case 0x0105: 
				refreshTask = new PriceRefreshTask();
				refreshTask.execute(new String[]{"s"});
				break;

			   // Sent only by the price timer when no snapshot was accepted within 10 seconds; it
			   // offers a reconnect.
			   case 0x1220:
					showOnlineAgainDialog();
				break;
			   // Sent by getPrice after an accepted snapshot. It closes the price loading dialog
			   // and records connect state 2.
			   case 0x0106:
					if (priceLoadingDialog!=null)
					{
						if (priceLoadingDialog.isShowing())
						{
							priceLoadingDialog.dismiss();
						}
					}
					priceListAdapter.notifyDataSetChanged();
					
					AppConfig.setConnectState(2);
					break;
				case 0x0200:
					// Reply to UPDATEDEFAULTLOT. "1" closes the lot dialog with a success toast,
					// "0" shows a failure toast, and any other text does nothing.
					String msg = (String) message.obj;
					if (msg.equals("1")) {
						lotDialog.dismiss();
						Toast.makeText(getActivity(), getResources().getText(R.string.succeed), Toast.LENGTH_LONG).show();
					}else if(msg.equals("0")){
						Toast.makeText(getActivity(), getResources().getText(R.string.fail), Toast.LENGTH_LONG).show();
					}
					break;
				case 0x0201:
					// Reply to GETDEFAULTLOT. An empty reply falls back to the stored amounts for
					// productId. Otherwise the first piece is the 1-based index of the chosen row
					// and the rest are the amounts.
					String json = (String) message.obj;
					
					if (json.isEmpty())
					{
						// This local String shadows the field, so the field is reached through
						// HomeFragment.this in this branch.
						String lotSettings = storage.getHands(productId);
						lotBuilder.append(lotSettings);
						lotSize = storage.getLotSize(productId);
						
						String [] data = lotSettings.split("_");
						
						HomeFragment.this.lotSettings.clear();
						// Every piece but the last becomes a row, divided by lotSize. For example,
						// pieces "100", "200", "x" with lotSize "100" give 100/100 = 1.0, then
						// 2.0, shown as "1" and "2". get(0) below needs at least one row, so the
						// stored string must split into at least two pieces.
						for (int i = 0; i < data.length - 1; i++) {
							LotSettingsBean bean = new LotSettingsBean();
							String num = String.valueOf(Float.parseFloat(data[i]) / Integer.parseInt(lotSize));
							bean.setAmount(DECIMAL_FORMAT.format(new BigDecimal(num)));
							bean.setChoose(false);
							bean.setLot(lotSize);
							HomeFragment.this.lotSettings.add(bean);
						}
						((LotSettingsBean)HomeFragment.this.lotSettings.get(0)).setChoose(true);
						
					}else{
						lotBuilder.append(json);
						
						lotSize = storage.getLotSize(productId);
						String [] data = json.split("_");
						
						HomeFragment.this.lotSettings.clear();
						// Amounts are used as sent. For example, "2_1_5_10" gives rows 1, 5 and
						// 10, and index 2 marks the row holding 5. This is the same layout the
						// submit button builds.
						for (int i = 1; i < data.length; i++) {
							LotSettingsBean bean = new LotSettingsBean();
							bean.setAmount(data[i]);
							bean.setChoose(false);
							bean.setLot(lotSize);
							lotSettings.add(bean);
						}
						
						try
						{
							// A non-numeric index, or one outside 1..row count, throws into the
							// catch below. The rows stay, with none chosen, and the loading dialog
							// is closed.
							int index = Integer.parseInt(data[0]);
							if (lotSettings.get(index-1) != null)
								((LotSettingsBean)lotSettings.get(index-1)).setChoose(true);
						}catch (Exception e){
							if (lotLoadingDialog.isShowing())
							{
								lotLoadingDialog.dismiss();
							}
						}
					}

					if (lotSettingsAdapter!=null){
						lotSettingsAdapter.notifyDataSetChanged();
					}
					
					// Closes the dialog that showLoadingDialog opens on each spinner selection. The
					// reply to the request sent on connect can come before the first selection.
					if (lotLoadingDialog != null && lotLoadingDialog.isShowing())
					{
						lotLoadingDialog.dismiss();
					}
				
					break;
		      }
		}
	};

	/**
	 * Volatile so that the false written by onDestroy on the main thread is seen by the poller
	 * loop.
	 */
	volatile boolean scrollThreadRunning = true;
	View rootView;
	View popupView;
	private HomeScrollView scrollView;
	int scrollY = 0;
	int lastScrollY = 0;
	boolean refreshOnIdle = false;
	
	PriceRefreshTask refreshTask;
	
	private boolean pricesUpdated;
	private boolean salesMode;
	private boolean dialogMode;
	
	/**
	 * Compares scroll Y with the previous poll every 120 ms. For example, 300 then 300 means
	 * scrolling has stopped: scrollStopped turns true and, if a move set refreshOnIdle, 0x0105 is
	 * posted once and the flag is cleared. The thread starts on the first ACTION_MOVE and ends
	 * when onDestroy clears scrollThreadRunning.
	 */
	Thread scrollThread = new Thread(new Runnable() {
		public void run() {
			while (scrollThreadRunning) {
				scrollY = scrollView.getScrollY();
				if (scrollY == lastScrollY)
					scrollStopped = true;

				// 滚动停止后的处理逻辑
				if (scrollY == lastScrollY && refreshOnIdle == true && deleteMode == false) {
					Message msg = new Message();
					msg.what = 0x0105;
					messageHandler.sendMessage(msg);
					refreshOnIdle = false;
				}
				lastScrollY = scrollY;

				try {
					Thread.sleep(120L);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		}
	});

	private Timer priceTimer;
	private LoadingDialog priceLoadingDialog;

	/**
	 * A new dialog and timer are made on every call. They replace those of an earlier call, which
	 * are closed and cancelled here, since nothing else can reach them once the fields change.
	 */
	private void showPriceLoadingDialog() {
		if (priceLoadingDialog != null) {
			priceLoadingDialog.dismiss();
			priceTimer.cancel();
		}
		// The message text comes from the updata_price resource.
		priceLoadingDialog = new LoadingDialog(getActivity(), 0, getResources().getString(R.string.updata_price));
		priceLoadingDialog.show();
		// The task cancels the local timer, not the field, so it stops its own timer even after a
		// later call has put a new one in priceTimer.
		final Timer timer = priceTimer = new Timer();
		TimerTask priceTask = new TimerTask() {

			@Override
			public void run() {
				// The first run comes 10 seconds after scheduling, and the task then cancels its
				// timer, so despite the 10-second period it runs once.
				if (!pricesReady) {
					Message msg = new Message();
					msg.what = 0x1220;
					if (priceLoadingDialog != null && priceLoadingDialog.isShowing())
						priceLoadingDialog.dismiss();
					messageHandler.sendMessage(msg);
				}
				timer.cancel();
			}
		};

		priceTimer.schedule(priceTask, 10 * 1000, 10 * 1000);
	}

	private void showExitDialog() {
		// The dialog cannot be cancelled by Back or an outside touch, so one button must be
		// chosen; the positive one finishes the host activity.
		Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.app_out)
				.setPositiveButton(R.string.AppException03, new DialogInterface.OnClickListener() {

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

	private boolean paused = false;

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the product screen started with request code 909 from the product-set click,
		// returning 808, causes a reload of the selected rows from the store.
		if (resultCode == 808 && requestCode == 909) {
			priceList.clear();
			priceList.addAll(dataStore.getSelectedPriceLists());
			if (priceList.size() > 0) {
				if (priceListAdapter != null)
					priceListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles two app broadcasts. A price change runs a refresh at once only when the screen is
	 * visible, prices are ready and no touch or scroll is active; during a scroll the poller
	 * refreshes instead. A low-price broadcast on a visible screen sets priceLowFlag and, in
	 * dialog mode, reloads the whole list.
	 */
	class PriceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (pricesReady && paused != true && isHidden() != true
					&& intent.getAction().equals("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION")) {
				if (scrollStopped && deleteMode == false) {
					refreshTask = new PriceRefreshTask();
					refreshTask.execute(new String[]{"s"});
				}
				pricesUpdated = true;
				if (priceLoadingDialog != null && priceLoadingDialog.isShowing())
					priceLoadingDialog.dismiss();
			} else {
				if ((paused != true) && (isHidden() != true)) {
					if (intent.getAction().equals("com.galrarel.androidtrade.action.PRICE_LOW_ACTION")) {
						priceLowFlag = true;
						if (dialogMode)
							new PriceListLoadTask().execute(new String[]{"homeDialog"});
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		priceList = new ArrayList();
		pricesUpdated = false;
		dataStore = new PriceDao(getActivity());
		storage = new ChartIdGenerator(getActivity());
		selectedItems.clear();
		rootView = LayoutInflater.from(getActivity()).inflate(R.layout.home_main, null);
		homeSetView = rootView.findViewById(R.id.home_set);
		productSetView = rootView.findViewById(R.id.product_set);
		accountTextView = rootView.findViewById(R.id.home_acount);
		homeListView = rootView.findViewById(R.id.home_listview);
		scrollView = rootView.findViewById(R.id.home_scroll);

	}

	public void setCustomerActionListener(CustomerActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Called from the popup's customer entry. A listener must be set before that entry is tapped.
	 */
	public interface CustomerActionListener {
		public void onCustomerSelected(HomeFragment fragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		userType = AppConfig.getUserType();

		startFlag = getArguments().getBoolean("isStart");
		salesMode = getArguments().getBoolean("isShow");
		dialogMode = getArguments().getBoolean("isDialog");

		pricesReady = true;
		accountTextView.setText(AppConfig.getAccount());
		priceListAdapter = new PriceListAdapter(getActivity(), priceList);
		homeListView.setAdapter(priceListAdapter);

		// In dialog mode the list stays empty here; a low-price reload or an accepted snapshot
		// fills it.
		if (!dialogMode) {
			priceList.clear();
			priceList.addAll(dataStore.getSelectedPriceLists());
			if (priceList.size() > 0) {
				if (priceListAdapter != null)
					priceListAdapter.notifyDataSetChanged();
			}
		}
		homeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), SellandBuyActivity.class);
				// position indexes priceList directly, which matches the rows shown because the
				// adapter holds this same list.
				intent.putExtra("nameid", ((PriceList) priceList.get(position)).getPricelistId());
				intent.putExtra("nameen", ((PriceList) priceList.get(position)).getPricelistName());
				startActivity(intent);
			}
		});

		
		scrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
	
				// Returning false below leaves the events to the scroll view, so scrolling works
				// as usual.
				int action = event.getAction();
				switch (action) {
				// While the finger is down, broadcast refreshes are skipped. The poller turns
				// scrollStopped back on once scrolling stops.
				case MotionEvent.ACTION_DOWN:
					scrollStopped = false;
					break;

				case MotionEvent.ACTION_MOVE:
					scrollStopped = false;
					refreshOnIdle = true;

					// The poller is started lazily on the first move; once running, the isAlive
					// check keeps later moves from starting it again.
					if (scrollThread.isAlive() != true)
						scrollThread.start();

					break;

				default:
					break;
				}
				return false;
			}
		});
		
		// Shows the loading dialog with its 10-second timeout until a low-price reload or a
		// snapshot closes it.
		if (dialogMode)
			showPriceLoadingDialog();
		
		homeSetView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHomePopup();			
			}
		});
		
		productSetView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The result comes back in onActivityResult under request code 909.
				Intent intent = new Intent(getActivity(), ProductFragmentActivity.class);					
				startActivityForResult(intent, 909);				
			}
		});

		if (startFlag) {
			// Broadcast price changes are ignored until getPrice accepts the first snapshot from
			// this socket.
			pricesReady = false;
			connectPriceSocket();
			
		}
		registerPriceReceiver();

		return rootView;
	}

	private void registerPriceReceiver() {
		// Registered on the host activity, which onDestroy uses again to unregister it.
		priceReceiver = new PriceReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
		intentFilter.addAction("com.galrarel.androidtrade.action.PRICE_LOW_ACTION");
		// On Android 13 and later a receiver for non-system broadcasts must pass an export flag.
		// Both actions come from the app itself, so other apps are kept out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(priceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(priceReceiver, intentFilter);
		}

	}

	/**
	 * Copies fresh values into the existing rows on a worker, then tells the adapter on the main
	 * thread, but only if no scroll or touch began in the meantime.
	 */
	class PriceRefreshTask extends AsyncTask {

		protected String refreshPrices(String... params) {
			HomeFragment.this.refreshPrices();
			return null;
		}

		protected void onRefreshFinished(String result) {
			super.onPostExecute(result);
			if (scrollStopped && deleteMode == false)
				priceListAdapter.notifyDataSetChanged();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return refreshPrices((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onRefreshFinished((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * For each row, looks up the current entry by name in the store and copies the three buy and
	 * sell prices, their colours and the active flag onto the same object. Rows keep their
	 * identity and order, so the adapter only needs a redraw.
	 */
	private void refreshPrices() {
		int i = 0;
		while (i < priceList.size()) {
			PriceList pNew = dataStore.getPriceListByName(((PriceList) priceList.get(i)).getPricelistName());
			((PriceList) priceList.get(i)).setPricelistBuy1(pNew.getPricelistBuy1());
			((PriceList) priceList.get(i)).setPricelistBuy2(pNew.getPricelistBuy2());
			((PriceList) priceList.get(i)).setPricelistBuy3(pNew.getPricelistBuy3());
			((PriceList) priceList.get(i)).SetPriceBuyColor(pNew.getPriceBuyColor());
			((PriceList) priceList.get(i)).setPricelistSell1(pNew.getPricelistSell1());
			((PriceList) priceList.get(i)).setPricelistSell2(pNew.getPricelistSell2());
			((PriceList) priceList.get(i)).setPricelistSell3(pNew.getPricelistSell3());
			((PriceList) priceList.get(i)).SetPriceSellColor(pNew.getPriceSellColor());
			((PriceList) priceList.get(i)).setActive(pNew.getActive());
			i++;
		}
	}

	@SuppressWarnings("unchecked")
	class PriceListLoadTask extends AsyncTask {

		/**
		 * Runs off the main thread, so it leaves the adapter's list alone: the list view may read
		 * that list at any time on the main thread.
		 */
		protected String loadPriceList(String... params) {
			return null;
		}

		protected void onPriceListLoaded(String result) {
			super.onPostExecute(result);
			// The list is cleared, refilled and the adapter told in one step on the main thread.
			selectedItems.clear();
			priceList.clear();
			priceList.addAll(dataStore.getSelectedPriceLists());
			priceListAdapter.notifyDataSetChanged();
		
			if (priceLoadingDialog != null && priceLoadingDialog.isShowing())
				priceLoadingDialog.dismiss();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadPriceList((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPriceListLoaded((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showPriceLoadingDialog();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(priceReceiver);
		// Ends the scroll poller, which otherwise keeps running and holding this fragment.
		scrollThreadRunning = false;
		// A pending price timeout would otherwise build its dialog for a screen that is gone.
		if (priceTimer != null) {
			priceTimer.cancel();
		}
	}

	@Override
	public void onPause() {
		super.onPause();		
		// Together with isHidden, this flag makes the broadcast receiver ignore prices while the
		// fragment is not in the foreground.
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;			
	}

	@Override
	public void onStop() {
		super.onStop();		
	}

	/**
	 * Runs getPrice on the AsyncTask worker, so the store writes happen off the main thread.
	 */
	class PriceFetchTask extends AsyncTask {

		protected String fetchPrice(String... params) {
			getPrice();
			return null;
		}

		protected void onPriceFetched(String result) {
			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchPrice((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPriceFetched((String) result);
		}
	}

	private WebSocketClient priceSocket;
	private PriceFetchTask priceFetchTask;
	/**
	 * Set on the socket thread just before PriceFetchTask starts, and read by getPrice on the
	 * worker.
	 */
	JSONObject priceJson;
	
	private void connectPriceSocket() {
		// A new socket on each call; showOnlineAgainDialog calls this again to reconnect.
		URI uri = URI.create(AppConfig.getServerUrl()+AppConfig.getWsPath());
		priceSocket = new WebSocketClient(uri, new Listener() {
			
			@Override
			public void onMessage(String message) {
			try {
				JSONObject jsonObject = new JSONObject(message);				
				String msg = jsonObject.getString("message");
				AppLogger.log("logactivysdnaaaaad"+msg);
				// A message starting with this prefix is the product list. It is stored and
				// answered with a PRICE command by requestPricesDelayed; any other message is used
				// only when its type is PRICE.
				if(msg.startsWith("[{\"ItemN")) {
					pendingPriceJson = msg;
					requestPricesDelayed();
				}else {
					if (jsonObject.getString("type").equals("PRICE")){		
					// Here "message" holds a JSON object, not text, and getPrice reads it from
					// priceJson.
					priceJson = jsonObject.getJSONObject("message");
					priceFetchTask = new PriceFetchTask();
					priceFetchTask.execute(new String[]{"as3"});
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
			public void onError(Exception error) {
				
			}
			
			@Override
			public void onDisconnect(int code, String reason) {
				
			}
			
			@Override
			public void onConnect() {

				// The INIT command with the account starts the exchange that sends back the
				// product list.
				String text ="{"+
				"\"PATH\":\"INIT\","+
				"\"COMMAND\":\"INIT\","+
				"\"ACCOUNT\":\"" +AppConfig.getAccount()+"\""+
				"}";
				priceSocket.send(text);
				
			}
		},null);
		priceSocket.connect();
		
	}

	private void openClosedTrades(View view) {
		popupWindow.dismiss();
		Intent intent = new Intent(getActivity(), ClosedTradeActivity.class);
		startActivity(intent);
	}

	private WebSocketClient lotSettingsSocket;
	
	/**
	 * A second socket on the same server path, used only by the lot dialog. Each reply type is
	 * turned into a handler code, and the raw message goes in obj.
	 */
	private void connectLotSettingsSocket() {
		URI uri = URI.create(AppConfig.getServerUrl()+AppConfig.getWsPath());
		lotSettingsSocket =  new WebSocketClient(uri, new Listener() {
			@Override
			public void onMessage(String message) {
			try {
				JSONObject jsonObject = new JSONObject(message);				
				String type = jsonObject.getString("type");
				String msg = jsonObject.getString("message");
					AppLogger.log("lotsettingsClient onMessage "+msg);
				
				Message data = new Message();
				// A type other than these two leaves what at 0, which has no case in
				// messageHandler, so the message is dropped.
				if (type.equals("GETDEFAULTLOT")){	
					data.what = 0x0201;
				}else if (type.equals("UPDATEDEFAULTLOT")){
					data.what = 0x0200;
				}
				
				data.obj = msg;
				messageHandler.sendMessage(data);
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onMessage(byte[] data) {
			}
			
			@Override
			public void onError(Exception error) {
				
			}
			
			@Override
			public void onDisconnect(int code, String reason) {
				
			}
			
			@Override
			public void onConnect() {
				
				// Asks for the lots of the productId set when the socket connects; later products
				// are asked for from the spinner listener.
				String text ="{"+
				"\"PATH\":\"SETTING\","+
				"\"COMMAND\":\"GETDEFAULTLOT\","+
				"\"ACCOUNT\":\"" +AppConfig.getAccount()+"\","+
				"\"CCYPAIRID\":\""+productId+"\""+
				"}";
				
				lotSettingsSocket.send(text);
				
			}
		},null);
		lotSettingsSocket.connect();
		
	}
	
	private LoadingDialog lotLoadingDialog;
	private AlertDialog lotDialog;
	private StringBuilder lotBuilder = new StringBuilder();
	
	/**
	 * Needs products to be non-empty, which the popup's lot settings entry checks before calling.
	 * The window is 80% of the screen in each direction.
	 */
	private void showLotSettingsDialog() {
		
		lotDialog = new AlertDialog.Builder(getActivity()).create();
		lotDialog.show();
		lotDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		lotDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		Window window = lotDialog.getWindow();
		LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = (int) (AppConfig.getScreenWidth(getActivity()) * 0.8);
		layoutParams.height = (int) (AppConfig.getScreenHeight(getActivity()) * 0.8);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(layoutParams);
		window.setContentView(R.layout.lot_settings_listview);
		
		productSpinner = window.findViewById(R.id.product_spinner);
		
		ListView lotListView = window.findViewById(R.id.lot_listView);
		TextView tv_title = window.findViewById(R.id.tv_title);
		ImageView iv_close = window.findViewById(R.id.iv_close);
		Button btn_cancel = window.findViewById(R.id.btn_cancel);
		Button btn_submit = window.findViewById(R.id.btn_submit);
		
		tv_title.setText(((ProductSelect) products.get(0)).getProductName());
		ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter(getActivity(), R.layout.layout_spn_login, getProductNames());
		productSpinner.setAdapter(stringArrayAdapter);
		// selectedIndex picks the first product shown, matching the productId set by the caller
		// when it is 0.
		productSpinner.setSelection(selectedIndex);
		productSpinner.setOnItemSelectedListener(new  OnItemSelectedListener(){
	         @Override 
	         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	         {
	        	 productId = ((ProductSelect) products.get(position)).getProductId();
	        	 tv_title.setText(((ProductSelect) products.get(position)).getProductName());
	        	 // If the socket has not connected yet, nothing is sent here; the connect callback
	        	 // then asks for whatever productId holds at that time.
	        	 if (lotSettingsSocket != null){
	         		if (lotSettingsSocket.isConnected())
	     			{
	        			String text ="{"+
	    				"\"PATH\":\"SETTING\","+
	    				"\"COMMAND\":\"GETDEFAULTLOT\","+
	    				"\"ACCOUNT\":\"" +AppConfig.getAccount()+"\","+
	    				"\"CCYPAIRID\":\""+productId+"\""+
	    				"}";
	    				
	    				lotSettingsSocket.send(text);
	     			}
	         	 }
	        	 // Closed by the 0x0201 reply handling in messageHandler.
	        	 showLoadingDialog();
	         } 

	         @Override 
	         public void onNothingSelected(AdapterView<?> parent) 
	         { 
	          
	         } 
	        }); 
		
		lotSettingsAdapter = new LotSettingsAdapter(getActivity(), lotSettings);
		lotListView.setAdapter(lotSettingsAdapter);
		
		iv_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lotDialog.dismiss();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lotDialog.dismiss();
			}
		});
		btn_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds "index_amount_amount_..." and then drops the final underscore. For
				// example, rows 1, 5 and 10 with the second chosen give "2_1_5_10". If no row is
				// chosen, the index is left out and only the amounts are sent.
				lotBuilder.delete(0, lotBuilder.length());
				
				// Only the first chosen row counts, because the loop stops there.
				for (int i = 0; i < lotSettings.size(); i++) {
					if (((LotSettingsBean)lotSettings.get(i)).isChoose()){
						lotBuilder.append(i+1).append("_");
						break;
					}
				}
				
				for (int i = 0; i < lotSettings.size(); i++) {
					lotBuilder.append(((LotSettingsBean)lotSettings.get(i)).getAmount()).append("_");
				}
				
				if (lotSettingsSocket != null){
					if (lotSettingsSocket.isConnected())
					{
						String text ="{"+
						"\"PATH\":\"SETTING\","+
						"\"COMMAND\":\"UPDATEDEFAULTLOT\","+
						"\"ACCOUNT\":\"" +AppConfig.getAccount()+"\","+
						"\"CCYPAIRID\":\""+productId+"\","+
						"\"DEFAULTLOT\":\""+lotBuilder.toString().substring(0, lotBuilder.length()-1)+"\""+
						"}";
						
						lotSettingsSocket.send(text);
					}
				}
			}
			
		
		});
	    
	}

	private void showLoadingDialog() {
		lotLoadingDialog = new LoadingDialog(getActivity(), 0, getResources().getString(R.string.loadding));
		lotLoadingDialog.show();
	}

	
	private PopupWindow popupWindow;
	//报警窗口
	private AlertDialog notifyDialog = null;
	private CheckBox notifyCheckBox, soundCheckBox, shakeCheckBox;
	private TextView cancelTextView, okTextView, backTextView;
	private LayoutInflater inflater;
	
	/**
	 * The dialog is built once and reused; each call resets the boxes from the saved settings in
	 * the order notify, sound, shake. Turning notify off clears sound and shake and shows the back
	 * view. While notify is off, taps on sound or shake are undone. OK saves all three; cancel
	 * keeps the saved values.
	 */
	private void showNotifyDialog() {
		boolean []settings = AppConfig.getNotifySettings();
		if(notifyDialog == null){
			notifyDialog = new AlertDialog.Builder(getActivity()).create();
			notifyDialog.show();
			Window window = notifyDialog.getWindow();
			window.setContentView(R.layout.notifion_main);
			notifyCheckBox = window.findViewById(R.id.notifion_yn);
			soundCheckBox = window.findViewById(R.id.noti_sound);
			shakeCheckBox = window.findViewById(R.id.noti_shake);
			cancelTextView = window.findViewById(R.id.noti_cancle);
			okTextView = window.findViewById(R.id.noti_ok);
			backTextView = window.findViewById(R.id.noti_back);
			
			notifyCheckBox.setChecked(settings[0]);
			soundCheckBox.setChecked(settings[1]);
			shakeCheckBox.setChecked(settings[2]);
			if(!notifyCheckBox.isChecked()){
				backTextView.setVisibility(View.VISIBLE);
			}else{
				backTextView.setVisibility(View.GONE);
			}
			notifyCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						backTextView.setVisibility(View.GONE);
					}else {
						backTextView.setVisibility(View.VISIBLE);
						soundCheckBox.setChecked(false);
						shakeCheckBox.setChecked(false);
						
					}
					
				}
			});
			soundCheckBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!notifyCheckBox.isChecked()) {
						soundCheckBox.setChecked(false);					
					}				
				}
			});
			shakeCheckBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!notifyCheckBox.isChecked()) {
						shakeCheckBox.setChecked(false);					
					}				
				}
			});
			cancelTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					 notifyDialog.dismiss();
					
				}
			});
			okTextView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AppConfig.saveNotifySettings(notifyCheckBox.isChecked(),soundCheckBox.isChecked(),shakeCheckBox.isChecked());					
					notifyDialog.dismiss();
				}
			});
		}else {
			notifyCheckBox.setChecked(settings[0]);
			soundCheckBox.setChecked(settings[1]);
			shakeCheckBox.setChecked(settings[2]);
			notifyDialog.show();
		}
		
	}

	   /**
	    * The one button clears the rows, records connect state 3, closes a connected price socket
	    * and opens a new one. It then shows the loading dialog, which restarts the 10-second
	    * timeout.
	    */
	   private void showOnlineAgainDialog() {
		   Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.MyApplication02)
				   .setMessage(R.string.onlineAgain)
				   .setPositiveButton(R.string.AppException03, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							priceList.clear();
							priceListAdapter.notifyDataSetChanged();
							dialog.cancel();	
							
							AppConfig.setConnectState(3);
							if (priceSocket != null){
				         		if (priceSocket.isConnected()) {
				         			priceSocket.disconnect();
				     			}
				         	}
				         		
				         	connectPriceSocket();
				         	
				         	// 显示刷新价格的对话框
				             showPriceLoadingDialog();
						}
					}).create();
		   dialog.setCancelable(false);
		   dialog.setCanceledOnTouchOutside(false);
		   dialog.show();
		   			
		}
	   
		/**
		 * Written by the touch listener and the poller, read by the broadcast receiver and the
		 * refresh task. True means no touch or scroll is in progress, so refreshes may run at
		 * once.
		 */
		private boolean scrollStopped = true;
		
		private void requestPricesDelayed() {
			
			// The product list is stored before PRICE is requested, after a 600 ms pause off the
			// socket thread. The PRICE request is sent only if the socket is still connected. Any
			// exception, including an interruption, ends the thread silently.
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(600);
						savePrices(pendingPriceJson);					
						if (priceSocket != null){
		             		if (priceSocket.isConnected()) {
		             			String text ="{"+
		            				"\"PATH\":\"INIT\","+
		            				"\"COMMAND\":\"PRICE\","+
		            				"\"ACCOUNT\":\"" +AppConfig.getAccount()+"\""+
		            				"}";
		        					priceSocket.send(text);	        					
		         			}
		             	}
						
					} catch (Exception e) {										
					}					
				}
			}).start();
		}

		private void savePrices(String pricesJson) {
			storage.store(pricesJson);
			
		}
	   /**
	    * Names keep the order of products, so a spinner position is also an index into products.
	    */
	   public String[] getProductNames() {
		   String[] nameArr = new String[products.size()];
		   for(int i=0;i< products.size();i++) {
			
			   nameArr[i] = ((ProductSelect) products.get(i)).getProductName();
		   }

		   return nameArr;
	   }
	   /**
	    * Rebuilt from the store each time the lot settings entry is tapped.
	    */
	   List products;


	/**
	 * Runs on the AsyncTask worker. The socket is closed after one snapshot. The list stays empty
	 * unless refreshPrices accepted the data; it is changed on the main thread, where the list
	 * view reads it, and the adapter is told there in the same step.
	 */
	public void getPrice() {	
		// Only the result of refreshPrices decides readiness; the price and time updates below are
		// written whether or not it accepted the data.
		pricesReady = dataStore.refreshPrices(priceJson);
		dataStore.updatePrices(priceJson);
		try {		
			dataStore.updateTime(priceJson.getString("PriceTime"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The socket is closed after this snapshot, so later updates arrive only through the price
		// broadcasts.
		if (priceSocket != null)
     	{
     		if (priceSocket.isConnected()) {
     			priceSocket.disconnect();
			}
     	}
		// Runs on messageHandler's thread, where the list view reads the list.
		messageHandler.post(() -> {
			priceList.clear();

			if (pricesReady) {
				priceList.addAll(dataStore.getSelectedPriceLists());
				pricesUpdated = true;

				Message msg = new Message();
				msg.what = 0x0106;
				messageHandler.sendMessage(msg);
			}
			priceListAdapter.notifyDataSetChanged();
		});
	}
	
	public void showHomePopup() {	
		// The popup is built once. Its click listeners are set again on each show, and each new
		// listener replaces the previous one.
		if  (popupWindow == null) {		
			inflater = LayoutInflater.from(getActivity());
			popupView = inflater.inflate(R.layout.home_set_pop, null);			
			if (salesMode && "SALES".equals(userType))				
				popupWindow = new PopupWindow(popupView, AppConfig.dipToPx(getActivity(), 125f), AppConfig.dipToPx(getActivity(), 183f));
			else
				popupWindow = new PopupWindow(popupView, AppConfig.dipToPx(getActivity(), 125f), AppConfig.dipToPx(getActivity(), 183f));
			popupWindow.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.spn_chose_no));
			popupWindow.setAnimationStyle(R.style.popwin_anim_style);		
		}			
		// The customer entry appears only for a SALES user in sales mode, and its click hands this
		// fragment to the listener.
		if (salesMode && "SALES".equals(userType)) {
			LinearLayout homesetCust = (LinearLayout) popupView.findViewById(R.id.homeset_cust);
			homesetCust.setVisibility(View.VISIBLE);
			homesetCust.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					listener.onCustomerSelected(HomeFragment.this);
				}
			});
		}	 
		TextView homesetNoti = (TextView) popupView.findViewById(R.id.homeset_noti);
		TextView homesetOut = (TextView) popupView.findViewById(R.id.homeset_out);
		TextView tv_lot_settings = popupView.findViewById(R.id.tv_lot_settings);
		TextView tv_close_trade = popupView.findViewById(R.id.tv_close_trade);
		// Focusable and outside-touchable are set after showing, and update() applies them to the
		// window already on screen.
		popupWindow.showAsDropDown(homeSetView, 0, 0);		
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		homesetNoti.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						showNotifyDialog();				
					}
				});
		homesetOut.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				showExitDialog();			
			}
		});
		
		tv_lot_settings.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// productId is set to the first product before the lot socket connects, so its
				// first request matches the product the dialog shows first.
				products = new ArrayList<>();
				products.clear();
				products.addAll(dataStore.getProductSelects());
				if (products.size() > 0){
					productId = ((ProductSelect) products.get(0)).getProductId();
					
					connectLotSettingsSocket();
					showLotSettingsDialog();
				}else{
					Toast.makeText(getActivity(), getResources().getText(R.string.Nodata), Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		tv_close_trade.setOnClickListener(v -> {
			openClosedTrades(v);		
		});
		
	}
	
}

/*
 * Drives the trade screen for one product. It reads that product's quotes from the local price
 * store and opens a WebSocket to the trading server. It then asks for order data and, when the
 * first NEWDEALORDER reply arrives, builds a two-page ViewPager with an order page and a chart
 * page. A buy or sell tap either sends an OPENDEALORDER JSON message at once, when one-tap trading
 * is on, or first shows a confirmation popup. Socket replies and the timeout reach messageHandler
 * as Message codes, and broadcast receivers refresh quotes, react to connection loss and show an
 * offline notice.
 */
package com.galrarel.androidtrade.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.fragment.SellbuyFragment1;
import com.galrarel.androidtrade.fragment.SellbuyFragment2;
import com.galrarel.androidtrade.service.HomePriceService;
import com.galrarel.androidtrade.util.AppLanguageUtils;
import com.galrarel.androidtrade.util.AppManager;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.view.Chart_Viewpager;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.pricedb.ChartIdGenerator;
import app.pricedb.PriceDao;

import dialog.LoadingDialog;

import config.AppConfig;

/**
 * SellBuyActivity：交易界面
 */
public class SellandBuyActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Key for every PriceDao lookup and passed to the order page as sbName. onCreate replaces it
	 * with the intent extra "nameen".
	 */
	private String productEnName = "";//产品英文名称
	/**
	 * Timeout timer. sendOrderAndWait creates a new one on each call.
	 */
	private Timer orderTimer;
	/**
	 * "1" means buy and "2" means sell. The tap listeners set it before onTradeButtonClick, and it
	 * stays null until the first tap.
	 */
	private String buySellFlag =null;
	/**
	 * Shown while waiting for order data. It is dismissed by the 4612 handler branch or by the 10
	 * s timeout.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * The last OPENDEALORDER message built by submitOrder. onConnect resends it on any connection
	 * after the first one.
	 */
	private String pendingOrderJson;
	/**
	 * Start of the NEWDEALORDER request. onCreate appends the account and the CCYPAIRID key, and
	 * orderSuffix adds the quoted id and the closing brace. For id 12 the message ends in
	 * ,"CCYPAIRID":"12"}.
	 */
	private String orderPrefix = "{\"PATH\":\"ORDER\",\"COMMAND\":\"NEWDEALORDER\",\"ACCOUNT\":\"";
	/**
	 * Set only in onConnect, so it is null until the socket has connected once.
	 */
	private String orderSuffix;
	/**
	 * Product id from the intent extra "nameid". It is sent as CCYPAIRID and as the order page's
	 * sbId.
	 */
	private String nameId;
	/**
	 * Quote snapshot for the product. It is reloaded from PriceDao on every price broadcast and
	 * before every order.
	 */
	private PriceList priceList;
	/**
	 * Created lazily by createPopup and reused for every later confirmation.
	 */
	private PopupWindow orderPopup;
	private View popupView;
	private TextView popupLabel1, popupLabel2, productNameView;
	private TextView pricesView;
	private Chart_Viewpager viewPager;
	private Button backButton;
	private TextView titleView;
    /**
     * Pages of the ViewPager, added once in the first 4612 message. OrderPagerAdapter reads this
     * field directly.
     */
    private List pagerFragments;
    private ProgressDialog submitDialog;
    private TextView accountView;
    private Button cancelButton;
    /**
     * Price of the last submitted order, taken from the sell or buy side. It is shown as priceNum
     * on the success screen.
     */
    private String oddPrice =null;
    private Dialog outlineDialog;
    /**
     * Once true, showOutlineDialog will not show the offline notice again. WebBreakReceiver clears
     * it after a successful reconnect.
     */
    private boolean outlineShown = false;
    private TextView tradeTypeView;
    private TextView amountView;
    private TextView lotsView;
    private Button confirmButton;
    /**
     * Created in connectWebSocket. It is reused for order data, orders and heartbeat requests.
     */
    private WebSocketClient webSocket;
    private RelativeLayout buyLayout;
    private RelativeLayout sellLayout;
    private TextView sell1View;
    private TextView buy1View;
    private TextView sell2View;
    private TextView buy2View;
    private TextView sell3View;
    private TextView buy3View;
    private Thread heartbeatThread;
    /**
     * Default lot value from the GETDEFAULTLOT reply (code 513). It stays empty until that reply
     * arrives, so createOrderFragment passes whatever has arrived by then.
     */
    private String handsCount = new String();//手数
    private LinearLayout successLayout;
    private ImageView successImage;
    private TextView buyHighView;
    private TextView sellLowView;
    /**
     * Used only to turn server result codes into error text in handleOpenOrderResult. It is closed
     * in onDestroy.
     */
    private ChartIdGenerator tradeMessages;
    private ImageView selectIcon;
    private ImageView unselectIcon;
    private PriceChangeReceiver priceReceiver;
    WebBreakReceiver webBreakReceiver;
    private PriceDao priceDataManager;
    int currentPage = 0;
    /**
     * When true, buy and sell taps submit at once without the popup. Only showBuySellConfirm
     * changes it.
     */
    boolean oneTradeOpen=false;
    /**
     * Second ViewPager page. onPageSelected configures it each time it is shown.
     */
    SellbuyFragment2 chartFragment = new SellbuyFragment2();
    private TimeChangeReceiver timeReceiver;
    public Intent priceIntent = null;
    public Intent timeIntent =null;
    /**
     * Single instance used as the first page and as the target of the 4628 and 291 messages.
     */
    SellbuyFragment1 sellbuyFragment1 = new SellbuyFragment1();
    boolean pageReady =true;
    private int pageCount = 0;
    /**
     * Makes chartFragment.startLoading run only on the first visit to the chart page.
     */
    private boolean firstSelect = true;
    /**
     * firstConnect stays true until the first order-data reply builds the pages. It decides what
     * onConnect sends, whether onResume re-requests, and whether the heartbeat sends. webConnected
     * is set by WebBreakReceiver.
     */
    private boolean firstConnect =true;boolean webConnected =true;
    /**
     * Set true in onConnect and false when the reconnect dialog is shown.
     */
    private boolean connected = false;

    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity. It
     * receives 4612 and 513 from the socket listener and 4662 from the timeout timer.
     */
    public Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                case 4612://新单的数据
                    // The first reply builds the pages and starts the heartbeat. Every later reply
                    // is only forwarded to the existing order page.
                    if (firstConnect) {
                        pagerFragments.add(createOrderFragment(msg.obj.toString()));
                        pagerFragments.add(chartFragment); //加载autotrade的界面
                        OrderPagerAdapter pagerAdapter = new OrderPagerAdapter(getSupportFragmentManager(), pagerFragments);
                        viewPager.setAdapter(pagerAdapter);
                        // instantiateItem returns the page fragment. The chart button is wired
                        // here only if that fragment already has a view at this moment.
                        SellbuyFragment1 orderFragment = (SellbuyFragment1) ((FragmentPagerAdapter) viewPager.getAdapter()).instantiateItem(viewPager, 0);
                        if (orderFragment != null && orderFragment.getView() != null) {
                            Button chart = (Button) orderFragment.getView().findViewById(R.id.chart);
                            chart.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    viewPager.setCurrentItem(1);
                                }
                            });
                        }
                        loadingDialog.dismiss();
                        // firstConnect must turn false before startHeartbeat, because the
                        // heartbeat loop sends only while it is false.
                        firstConnect = false;
                        startHeartbeat();
                    }else{ //更改挂单数和手数
                        // A new Message is built because a Message that is already queued cannot
                        // be sent a second time.
                        Message msg2 = new Message();
                        msg2.what = 4628 ;
                        msg2.obj  = msg.obj.toString();
                        if (sellbuyFragment1 != null){
                            sellbuyFragment1.messageHandler.sendMessage(msg2);
                        }
                        if (loadingDialog  != null && loadingDialog.isShowing()){
                            loadingDialog.dismiss();
                        }
                    }
                    break;
                // Posted by the timer in sendOrderAndWait when no order data arrived within 10 s.
                // The dialog offers a retry or leaving the screen.
                case 4662 ://接收服务器数据超时
                    showClientErrorDialog();
                    break;
                case 513 ://手数值的数据
                    // Stored only for the next createOrderFragment call. An order page that
                    // already exists is not updated.
                    handsCount = msg.obj.toString();

                    break;
            }
        }
    };
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context in the saved app language, so resources for this screen load in
		// that locale.
		super.attachBaseContext(AppLanguageUtils.attachBaseContext(newBase, AppLanguageUtils.getAppLanguage(newBase)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sellandbuy_viewpager);
		// Completes the request prefix with the account number. This must happen before
		// sendOrderAndWait runs at the end of onCreate.
		orderPrefix = orderPrefix + AppConfig.getAccount()+"\",\"CCYPAIRID\":";
		//获取产品名称英文
		Intent intent = getIntent();
		productEnName = intent.getStringExtra("nameen");
		nameId = intent.getStringExtra("nameid");
		//注册BroadcastReceiver
		registerConnectionReceiver();//断网监控
		registerTimeReceiver();//无网络时弹出提示框
		bindViews();//控件
		//viewpager
		viewPager = (Chart_Viewpager) findViewById(R.id.viewpager);
		priceList = new PriceList();//价格模型
		priceDataManager = new PriceDao(this);//数据管理
		tradeMessages = new ChartIdGenerator(this);
		pagerFragments = new ArrayList ();
		viewPager.setOnPageChangeListener(this);
		//设置标题
		priceList = priceDataManager.getPriceListByName(productEnName);//单个品种的数据
		if (BaseActivity.systemCountry.equals("CN")){
			titleView.setText(priceList.getPricelistNameCH());//中文
		}
		else if (BaseActivity.systemCountry.equals("TW")|| BaseActivity.systemCountry.equals("HK")){
			titleView.setText(priceList.getPricelistNameHK());//繁体
		}else{
			titleView.setText(priceList.getPricelistName());//英文
		}

		// "0" sets price_color3 and "1" sets white. Any other value, or an empty one, leaves the
		// title color unchanged.
		String type= priceDataManager.getActive(productEnName);
		if (!TextUtils.isEmpty(type)){
			if (type.equals("0")){
				titleView.setTextColor(getResources().getColor(R.color.price_color3));
			}else if (type.equals("1")){
				titleView.setTextColor(getResources().getColor(R.color.white));
			}
		}

		// The popup does not exist yet, so this call fills only the quote views.
		updatePriceViews();//价格
	    // Sends the order-data request, or connects first, and starts the 10 s timeout.
	    sendOrderAndWait();//获取服务器数据
		registerPriceReceiver();//注册价格变动监听
		//返回
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SellandBuyActivity.this.finish();
			}
		});
		//确定单独交易
		successLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBuySellConfirm();
			}
		});
		//卖出
		sellLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    // The side flag must be set before onTradeButtonClick, because the popup and
			    // submitOrder both read it.
			    buySellFlag = "2";
				onTradeButtonClick();
			}
		});
		//买入
		buyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    buySellFlag = "1";
				onTradeButtonClick();
			}
		});
		AppManager.getAppManager().addActivity(this);
	}

    // 关闭动作
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy  SellandBuyActivity 被关闭了--");
		unregisterReceiver(priceReceiver);
		unregisterReceiver(webBreakReceiver);
		unregisterReceiver(timeReceiver);
		priceDataManager.closeDatabase();
		tradeMessages.close();
		if (webSocket != null && webSocket.isConnected()) {
			webSocket.disconnect();
		}
		if (heartbeatThread != null) {
			heartbeatThread.interrupt();
		}
		pagerFragments.clear();
	}
	@Override
    protected void onPause() {
        super.onPause();
		System.out.println("onPause  SellandBuyActivity --");
    }

	@Override
	protected void onResume() {
		super.onResume();
		// 用户登录成功 后再切换回 当前页面
		if (!firstConnect){
			if (webSocket != null && webSocket.isConnected()) {
				loadingDialog.show();
				webSocket.send(orderPrefix + orderSuffix);
			}
		}
		System.out.println("onResume  SellandBuyActivity --");
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Page 1 is the chart. Its symbol and config are reset on every visit, but loading starts
		// only once. The two tab icons swap drawables depending on the page.
		System.out.println("------------:"+position);
		if (position ==1){
			chartFragment.setSymbol(priceList.getPricelistName());
			chartFragment.loadChartConfig();
			if (firstSelect){
				chartFragment.startLoading();
				firstSelect = false;
			}
			unselectIcon.setImageResource(R.drawable.selected);
			selectIcon.setImageResource(R.drawable.unselected);
		}else {
			unselectIcon.setImageResource(R.drawable.unselected);
			selectIcon.setImageResource(R.drawable.selected);
		}
	}
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    //Fragment  适配器
	class OrderPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The list argument is not stored. getCount and getItem read pagerFragments directly.
		 */
		public OrderPagerAdapter(FragmentManager fm, List list) {
			super(fm);
		}
		@Override
		public int getCount() {
			return pagerFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return (Fragment) pagerFragments.get(position);
		}
	}
    //调整界面
	private void updatePriceViews(){

		// The popup price follows live quotes only while the popup is showing. Sell ("2") shows
		// the sell price and anything else shows the buy price.
		if (orderPopup != null && orderPopup.isShowing()){
			if (buySellFlag.equals("2")){
				pricesView.setText(priceList.getPricelistSell());
			}else{
				pricesView.setText(priceList.getPricelistBuy());
			}
		}

		// Color code 0 gives ARGB 0xff46ed00 (green), 1 gives white, and any other value gives
		// 0xffff0200 (red). For example, code 2 gives red.
		if (priceList.getPriceSellColor() == 0){
			sell2View.setTextColor(0xff46ed00);
		}else if (priceList.getPriceSellColor() == 1){
			sell2View.setTextColor(0xffffffff);
		}else{
			sell2View.setTextColor(0xffff0200);
		}
		sell1View.setText(priceList.getPricelistSell1());
		sell2View.setText(priceList.getPricelistSell2());
		sell3View.setText(priceList.getPricelistSell3());

		if (priceList.getPriceBuyColor() == 0){
			buy2View.setTextColor(0xff46ed00);
		}else if (priceList.getPriceBuyColor() == 1){
			buy2View.setTextColor(0xffffffff);
		}else{
			buy2View.setTextColor(0xffff0200);
		}
		buy1View.setText(priceList.getPricelistBuy1());
		buy2View.setText(priceList.getPricelistBuy2());
		buy3View.setText(priceList.getPricelistBuy3());

		buyHighView.setText(priceList.getPricelistBuyHigh());
		sellLowView.setText(priceList.getPricelistSellLow());
	}

    //断网广播
	class WebBreakReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Mylog.myLog("  SellandBuyActivity    WebBreakReceiver =>>>>");
			if (intent.getAction().equals("com.galrarel.androidtrade.action.WEB_BREAK_ACTION")) {
				// When the network is up, the offline notice is swapped for the reconnect dialog.
				webConnected = false;
				if (BaseActivity.isNetworkAvailable){
					dismissOutlineDialog();
					showReconnectDialog();
				}
				boolean isCintOk = intent.getBooleanExtra("isCintOk", false);
				// This branch runs in the same call, after showReconnectDialog, so reconnectDialog
				// exists when it is cancelled here. Clearing outlineShown lets the offline notice
				// appear again later.
				if (isCintOk){
					if (BaseActivity.isNetworkAvailable){
						outlineShown = false;
						reconnectDialog.cancel();
						webConnected = true;
						HomePriceService.priceConnected = true;
					}
				}
			}else if(intent.getAction().equals("com.hui.androidtrade.outlines")){
				SellandBuyActivity.this.finish();
			}else if(intent.getAction().equals("com.hui.androidtrade.relogin")){
				SellandBuyActivity.this.finish();
			}
		}
	}
    //价格广播
	class PriceChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String oldBuyPrice = priceList.getPricelistBuy();
			System.out.println("------------有价变动-------------");
			priceList = priceDataManager.getPriceListByName(productEnName);
			updatePriceViews();
			// The order page is told only when the buy price changes. The message is "sell_buy",
			// for example "1.2345_1.2350", under code 291.
			if (!oldBuyPrice.equals(priceList.getPricelistBuy())) {//对比两次的买单价格
				Message sbMsg = new Message();
				sbMsg.obj = priceList.getPricelistSell()+"_"+ priceList.getPricelistBuy();
				sbMsg.what = 291;
				if (sellbuyFragment1 != null){
					sellbuyFragment1.messageHandler.sendMessage(sbMsg);//告诉下单挂单页面,当前买单价格
				}
			}
		}
	}
    //注册网络断线监控
	private void registerConnectionReceiver() {
		webBreakReceiver = new WebBreakReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galrarel.androidtrade.action.WEB_BREAK_ACTION");
		filter.addAction("com.hui.androidtrade.outlines");
		filter.addAction("com.hui.androidtrade.relogin");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(webBreakReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(webBreakReceiver, filter);
		}
	}
    //广播
    class TimeChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!BaseActivity.isNetworkAvailable){
				showOutlineDialog();

			}else{
				dismissOutlineDialog();
			}
		}
	}
    //注册广播
	private void registerTimeReceiver() {
		timeReceiver = new TimeChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(timeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(timeReceiver, filter);
		}
	}

	/**
	 * Puts the reply data, product name, id, default lots and the "sell_buy" price into the
	 * arguments of the single sellbuyFragment1. It is called only in the first-connect branch,
	 * before the fragment is added to the pager.
	 */
	public SellbuyFragment1 createOrderFragment(String data) {
		Bundle orderBundle = new Bundle();
		orderBundle.putString("sbData", data);
		orderBundle.putString("sbName",productEnName);//英文
		orderBundle.putString("sbId",nameId);
		orderBundle.putString("sbHands",handsCount);
		orderBundle.putString("sbPrice",priceList.getPricelistSell()+"_"+priceList.getPricelistBuy());
		sellbuyFragment1.setArguments(orderBundle);
		return sellbuyFragment1;
	}

    //单独成交
	private void showBuySellConfirm() {
		if (oneTradeOpen) {
			new AlertDialog.Builder(this).setMessage(R.string.close_onetrade).setPositiveButton(R.string.MyApplication04, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					successImage.setImageResource(R.drawable.makedeal_false);
					oneTradeOpen= false ;
					dialog.cancel();
				}
			}).setNegativeButton(R.string.AppException04, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).create().show();
		} else {
			new AlertDialog.Builder(this).setMessage(R.string.open_onetrade).setPositiveButton(R.string.AppException03,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							successImage.setImageResource(R.drawable.makedeal_true);
							oneTradeOpen= true ;
							dialog.cancel();
						}
					}).setNegativeButton(R.string.AppException04, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).create().show();}
	}



	/**
	 * Dims the window to alpha 0.5 and centers the popup over the title. It reads the lot count
	 * (et_number) and unit (choice_number) through the order page's activity, so that page must be
	 * attached.
	 */
	public void showPopupWindow() {
		if (orderPopup == null){
			return;
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		orderPopup.showAtLocation(titleView,  Gravity.CENTER, 0, 0);
		orderPopup.setFocusable(true);
		orderPopup.setOutsideTouchable(true);
		if (buySellFlag.equals("2")){
			tradeTypeView.setText(R.string.sell);
			pricesView.setText(priceList.getPricelistSell1()+priceList.getPricelistSell2()+priceList.getPricelistSell3());
		}else{
			tradeTypeView.setText(R.string.buy);
			pricesView.setText(priceList.getPricelistBuy1()+priceList.getPricelistBuy2()+priceList.getPricelistBuy3());
		}
		TextView choice = (TextView) sellbuyFragment1.getActivity().findViewById(R.id.choice_number);//正常条件
		EditText et = (EditText) sellbuyFragment1.getActivity().findViewById(R.id.et_number);//手数
		// An empty lot field is set to "0" so the product below can be computed.
		if(TextUtils.isEmpty(et.getText().toString())){
			et.setText("0");
		}
		try {
			// amount = lots × unit. Results below 1 keep their decimals: 2 × 0.25 shows "0.5".
			// Larger results are cut to an int: 2.5 × 1 shows "2" and 2 × 100 shows "200". If
			// parsing fails, amountView keeps its old text.
			double amount =Double.parseDouble(et.getText().toString().trim())* Double.parseDouble(choice.getText().toString());//对应的交易数量,除以底数，整除的就是手数

			Double amountValue =amount;
			if (amountValue < 1){//小于1的显示小数
				amountView.setText(String.valueOf(amountValue));
			}else{
				amountView.setText(String.valueOf(amountValue.intValue()));
			}
		} catch (Exception e) {
		}
		lotsView.setText(et.getText().toString().trim());//手数

		if (BaseActivity.systemCountry.equals("CN")){
			productNameView.setText(priceList.getPricelistNameCH());//中文
		}
		else if (BaseActivity.systemCountry.equals("TW")|| BaseActivity.systemCountry.equals("HK")){
			productNameView.setText(priceList.getPricelistNameHK());// 繁体
		}else{
			productNameView.setText(priceList.getPricelistName());//英文
		}

		orderPopup.update();
		// The listeners are bound again on each showing. They reuse the popup and its view.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
			}
		});
		// The order is sent before the popup closes, while buySellFlag still holds the tapped
		// side.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitOrder();
				dismissPopup();
			}
		});
		// 设置PopupWindow的OnDismissListener
		orderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				dismissPopup();
			}
		});
	}
    //关闭pop
	private void dismissPopup() {
		// Sets the window alpha back to 1.0, undoing the 0.5 dim from showPopupWindow.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 1.0f;
		getWindow().setAttributes(lp);
		orderPopup.dismiss();
	}

	/**
	 * Must run after setContentView. oneTradeOpen is false at creation, so the icon starts as
	 * makedeal_false.
	 */
	private void bindViews() {
		backButton = (Button) findViewById(R.id.pricesell_back);
		successLayout= (LinearLayout) findViewById(R.id.sellok_faslt);
		successImage= (ImageView) findViewById(R.id.sellok_img);
		titleView = (TextView) findViewById(R.id.home_title);
		buyLayout = (RelativeLayout) findViewById(R.id.buy_relayout);
		sellLayout= (RelativeLayout) findViewById(R.id.sell_relayout);
		accountView= (TextView) findViewById(R.id.sb_account);

		//卖
		this.sell1View = (TextView)this.findViewById(R.id.price1_sellnum1);
		this.sell2View = (TextView)this.findViewById(R.id.price1_sellnum2);
		this.sell3View = (TextView)this.findViewById(R.id.price1_sellnum3);
		//买
		this.buy1View = (TextView)this.findViewById(R.id.price1_buynum1);
		this.buy2View = (TextView)this.findViewById(R.id.price1_buynum2);
		this.buy3View = (TextView)this.findViewById(R.id.price1_buynum3);
		//买高
		this.buyHighView= (TextView) this.findViewById(R.id.price_buyhigh_num);
		//卖低
		this.sellLowView= (TextView) this.findViewById(R.id.price_selllow_num);
		//实时页面的图片tab
		this.selectIcon = (ImageView) this.findViewById(R.id.select);
		this.unselectIcon = (ImageView) this.findViewById(R.id.unselect);

		accountView.setText(AppConfig.getAccount());//显示交易账号

        if (oneTradeOpen){
			successImage.setImageResource(R.drawable.makedeal_true);
		}else {
			successImage.setImageResource(R.drawable.makedeal_false);
		}

	}

	/**
	 * Inflates the popup layout only once. The width is 5/7 of the screen width, so a 1080 px
	 * screen gives 5400 / 7 = 771 px with integer division.
	 */
	private void createPopup() {
		if (orderPopup == null){
			popupView = getLayoutInflater().inflate(R.layout.sellbuypopwin, null);
			popupLabel1 = (TextView) popupView.findViewById(R.id.sb_poptext1);
			popupLabel2 = (TextView) popupView.findViewById(R.id.sb_poptext2);
			productNameView =(TextView) popupView.findViewById(R.id.products_name);
			pricesView = (TextView) popupView.findViewById(R.id.prices_nums);
			tradeTypeView = (TextView) popupView.findViewById(R.id.change_sb);
			amountView  = (TextView) popupView.findViewById(R.id.amouny_nums);
			lotsView = (TextView) popupView.findViewById(R.id.amouny_lots);
			cancelButton = (Button) popupView.findViewById(R.id.sb_popcanle);
			confirmButton= (Button) popupView.findViewById(R.id.sb_popok);
			orderPopup = new PopupWindow(popupView, AppConfig.getScreenWidth(SellandBuyActivity.this) * 5 / 7, LayoutParams.WRAP_CONTENT);
		}
		showPopupWindow();
	}

	/**
	 * With one-tap trading on, the order goes out immediately. Otherwise the popup asks for
	 * confirmation and its confirm button calls submitOrder.
	 */
	private void onTradeButtonClick() {
		if (oneTradeOpen){
			submitOrder();
		}else{
			createPopup();
		}
	}

	/**
	 * Shown in mode "3" when the lot count for the tapped side is "0". In that case no order is
	 * sent.
	 */
	private void showNoTradeAmountDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.no_cleae_Allorder).setPositiveButton(R.string.AppException03,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create().show();
	}

	/**
	 * Reads the OPENDEALORDER result code and OrderNo. Codes 0 and 141 open PriceMsgActivity with
	 * the order details, and any other code opens it with error text. getString throws if OrderNo
	 * is absent, and a JSON error is swallowed, so the submit dialog then closes only by its 10 s
	 * timer.
	 */
	private void handleOpenOrderResult(String responseMessage) {
		try {
			JSONObject messageJson = new JSONObject(responseMessage);
			int orderResult =messageJson.getInt("OPENDEALORDER"); //0,9999(网络繁忙,请稍后做单),128,129,141等
			String orderNumber = messageJson.getString("OrderNo");//订单号
			if (orderResult == 0||orderResult == 141) {
				Bundle priceBundle = new Bundle();
				priceBundle.putString("priceOdd", orderNumber);
				if (BaseActivity.systemCountry.equals("CN")){
					priceBundle.putString("priceName", priceList.getPricelistNameCH()); //中文
				}
				else if (BaseActivity.systemCountry.equals("TW")|| BaseActivity.systemCountry.equals("HK")){
					priceBundle.putString("priceName", priceList.getPricelistNameHK());//繁体
				}else{
					priceBundle.putString("priceName", priceList.getPricelistName());//英文
				}
				priceBundle.putString("priceReason", "");
				priceBundle.putString("priceNum", oddPrice);
				priceBundle.putString("priceSB",buySellFlag.equals("1")?getResources().getString(R.string.buy):getResources().getString(R.string.sell));
				// In mode "3", submitOrder has put the traded side's lots into selectedLots as well.
				priceBundle.putString("priceNums", SellbuyFragment1.selectedLots);
				submitDialog.dismiss();
				Intent resultIntent = new Intent(this, PriceMsgActivity.class);
				resultIntent.putExtra("price", priceBundle);
				this.startActivity(resultIntent);

			} else {
				Bundle priceBundle = new Bundle();
				priceBundle.putString("priceOdd","");
				if (BaseActivity.systemCountry.equals("CN")){
					priceBundle.putString("priceName", priceList.getPricelistNameCH());//中文
				}
				else if (BaseActivity.systemCountry.equals("TW")|| BaseActivity.systemCountry.equals("HK")){
					priceBundle.putString("priceName", priceList.getPricelistNameHK());//繁体
				}else{
					priceBundle.putString("priceName", priceList.getPricelistName());//英文
				}
				// The error text key is "5" followed by the code, so code 128 looks up "5128".
				priceBundle.putString("priceReason", tradeMessages.getErrorMessage("5"+String.valueOf(orderResult)));
				priceBundle.putString("priceNum", "");
				priceBundle.putString("priceSB","");
				priceBundle.putString("priceNums", "");
				submitDialog.dismiss();
				Intent odIntent = new Intent(SellandBuyActivity.this, PriceMsgActivity.class);
				odIntent.putExtra("price", priceBundle);
				startActivity(odIntent);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Created on first use by showReconnectDialog and kept for reuse.
	 */
	private LoadingDialog reconnectDialog;
	/**
	 * 显示重新登录等待Dialog
	 */
	private void showReconnectDialog() {
		// Marks the socket as disconnected and closes any submit progress before the reconnect
		// dialog is shown.
		connected = false;
		if (submitDialog != null && submitDialog.isShowing()) {
			submitDialog.dismiss();
		}
		if (reconnectDialog == null) {
			reconnectDialog = new LoadingDialog(this, 0,getResources().getString(R.string.conagain)) ;
		}
		reconnectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back is always consumed, so it never closes the dialog by default. It dismisses
				// the dialog only once HomePriceService.priceConnected is true.
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:// 返回键响应
						// 如果连接上了，自动取消
						if (HomePriceService.priceConnected) {
							reconnectDialog.dismiss();
						}
						return true;
				}
				return false;
			}
		});
		reconnectDialog.show();
	}

	/**
	 * Shows the loading dialog, then sends the order-data request at once if connected. Otherwise
	 * it connects, and onConnect sends the request.
	 */
	private void sendOrderAndWait() {
		if (loadingDialog  == null) {
			loadingDialog = new LoadingDialog(this, R.style.CustomProgressDialog);
		}
		loadingDialog.show();
		if (webSocket != null && webSocket.isConnected()) {
			webSocket.send(orderPrefix + orderSuffix);
		} else {
			connectWebSocket();
		}
		orderTimer =new Timer();
		// The task runs first after 10 s. It posts 4662 only if the loading dialog is still up,
		// then cancels its own timer, so the 10 s period never repeats.
		orderTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (loadingDialog .isShowing()){
					Message msg = new Message();
					msg.what = 4662;
					loadingDialog .dismiss();
					messageHandler.sendMessage(msg);
				}
				orderTimer.cancel();
			}
		}, 10000, 10000);
	}


	private void submitOrder() {
		//率先尝试更新价格信息
		priceList = priceDataManager.getPriceListByName(productEnName);
		oddPrice = buySellFlag.equals("2")?priceList.getPricelistSell():priceList.getPricelistBuy();
		//记录原始的买卖价格
		String oBidPrice = priceList.getOBidPrice();
		String oAskPrice = priceList.getOAskPrice();
		String ccypairID = nameId;//id
		String orderTime = priceDataManager.getPriceTime(ccypairID);//时间
		// Cleared first, so an early return (zero lots) leaves no stale order for onConnect to
		// resend.
		pendingOrderJson = "";
		// In mode "3", positionSummary is "sellLots_buyLots", for example "5_3". Buy uses index 0
		// and sell uses index 1. The chosen part ("5") is sent from selectedLots, positionSummary
		// stays whole for the next tap, and DEALTYPE is fixed at "2".
		if (SellbuyFragment1.storeMode.equals("3")) {
			String[] AmountStr = SellbuyFragment1.positionSummary.split("_");//净持仓手数
			if (buySellFlag.equals("1")) { //买量
				if (AmountStr[0].equals("0")) {
					this.showNoTradeAmountDialog();
					return;
				} else {
					showSubmitProgress();
					SellbuyFragment1.selectedLots  = AmountStr[0];
					pendingOrderJson = "{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENDEALORDER\",\"ACCOUNT\":\"" + AppConfig.getAccount()
							+ "\",\"CCYPAIRID\":\"" + ccypairID
							+ "\",\"PRICE\":\"" + oddPrice
							+ "\",\"AMOUNT\":\"" + SellbuyFragment1.selectedLots
							+ "\",\"BUYSELL\":\"" + buySellFlag
							+ "\",\"DEALTYPE\":\"2"
							+ "\",\"LIQUIDATEORDER\":\"\",\"PRICETIME\":\""
							+ orderTime
							+ "\",\"INPUTUSER\":\"" + AppConfig.getUserId()+"\",\"LOGINID\":\"" + AppConfig.getLoginInfo()[2]
							+ "\",\"ORIGINALASKPRICE\":\"" + oAskPrice
							+ "\",\"ORIGINALBIDPRICE\":\"" + oBidPrice
							+ "\"}";

					if (webSocket != null && webSocket.isConnected()) {
						webSocket.send(this.pendingOrderJson);
						return;
					}
				}
			} else{ //卖量
				if (AmountStr[1].equals("0")) {
					this.showNoTradeAmountDialog();
					return;
				} else {
					showSubmitProgress();
					SellbuyFragment1.selectedLots  = AmountStr[1];
					pendingOrderJson = "{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENDEALORDER\",\"ACCOUNT\":\"" + AppConfig.getAccount()
							+ "\",\"CCYPAIRID\":\"" + ccypairID
							+ "\",\"PRICE\":\"" + oddPrice
							+ "\",\"AMOUNT\":\"" + SellbuyFragment1.selectedLots
							+ "\",\"BUYSELL\":\"" + buySellFlag
							+ "\",\"DEALTYPE\":\"2"
							+ "\",\"LIQUIDATEORDER\":\"\",\"PRICETIME\":\""
							+ orderTime
							+ "\",\"INPUTUSER\":\"" + AppConfig.getUserId()+"\",\"LOGINID\":\"" + AppConfig.getLoginInfo()[2]
							+ "\",\"ORIGINALASKPRICE\":\"" + oAskPrice
							+ "\",\"ORIGINALBIDPRICE\":\"" + oBidPrice
							+ "\"}";
					if (webSocket != null && webSocket.isConnected()) {
						webSocket.send(this.pendingOrderJson);
						return;
					}
				}
			}
		} else //不是挂单
		{
			// Outside mode "3", the lot amount is recomputed here from the input field. storeMode
			// becomes DEALTYPE.
			try {
				TextView choice = (TextView)sellbuyFragment1.getActivity().findViewById(R.id.choice_number);//正常数量
				EditText et = (EditText) sellbuyFragment1.getActivity().findViewById(R.id.et_number);//手数
				if(TextUtils.isEmpty(et.getText().toString())){
					et.setText("0");
				} ;
				// This uses the same lots × unit rule as the popup. If parsing fails, nothing is
				// sent.
				double amount =Double.parseDouble(et.getText().toString().trim())* Double.parseDouble(choice.getText().toString());//对应的交易数量,除以底数，整除的就是手数
				Double amountValue =amount;
				if (amountValue < 1){//小于1的显示小数
					SellbuyFragment1.selectedLots = String.valueOf(amountValue);
				}else{
					SellbuyFragment1.selectedLots = String.valueOf(amountValue.intValue());
				}
			} catch (Exception e) {
				return;
			}
			showSubmitProgress();
			pendingOrderJson = "{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENDEALORDER\",\"ACCOUNT\":\"" + AppConfig.getAccount()
					+ "\",\"CCYPAIRID\":\"" + ccypairID
					+ "\",\"PRICE\":\"" + oddPrice
					+ "\",\"AMOUNT\":\"" + SellbuyFragment1.selectedLots
					+ "\",\"BUYSELL\":\"" + buySellFlag
					+ "\",\"DEALTYPE\":\"" + SellbuyFragment1.storeMode
					+ "\",\"LIQUIDATEORDER\":\"\",\"PRICETIME\":\""
					+ orderTime
					+ "\",\"INPUTUSER\":\"" + AppConfig.getUserId()+"\",\"LOGINID\":\"" + AppConfig.getLoginInfo()[2]
					+ "\",\"ORIGINALASKPRICE\":\"" + oAskPrice
					+ "\",\"ORIGINALBIDPRICE\":\"" + oBidPrice
					+ "\"}";

			if (webSocket != null && webSocket.isConnected()) {
				webSocket.send(this.pendingOrderJson);
				return;
			}
		}
		// Reached only when the order was built but the socket was not connected. onConnect then
		// sends pendingOrderJson, as long as firstConnect is already false.
		webSocket.connect();
  }

	/**
	 * 显示发送数据的重试
	 */
	private void showClientErrorDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.no_client).setPositiveButton(R.string.AppException03, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				sendOrderAndWait();
			}
		}).setNegativeButton(R.string.goback, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				SellandBuyActivity.this.finish();
			}
		}).create().show();
	}

	/**
	 * Builds the socket URI from AppConfig's server URL plus socket path. Exceptions from creating
	 * or connecting are swallowed, which leaves the loading dialog to the 10 s timeout.
	 */
	private void connectWebSocket() {
		try {
			URI nodeUri = URI.create(AppConfig.getServerUrl()+AppConfig.getSocketPath());
			webSocket = new WebSocketClient(nodeUri, new WebSocketClient.Listener() {

				@Override
				public void onConnect() {
					connected = true;
					// orderSuffix is set on every connect, before any request that uses
					// orderPrefix.
					orderSuffix  = "\"" + nameId+"\"}";
					// On the first connect it asks for default lots and then order data. Later
					// connects resend the order that triggered the reconnect.
					if (firstConnect) { //第一次连接
						webSocket.send("{\"PATH\":\"SETTING\",\"COMMAND\":\"GETDEFAULTLOT\",\"ACCOUNT\":\"" + AppConfig.getAccount() + "\",\"CCYPAIRID\":\"" + nameId+"\"}");//手数
						webSocket.send(orderPrefix + orderSuffix);
					}else{
						webSocket.send(pendingOrderJson);
					}
				}
				@Override
				public void onMessage(String message) {//获取服务端发送的消息放在Message中
					try {
						JSONObject jObj = new JSONObject(message);
					// Replies are routed by "type". NEWDEALORDER and GETDEFAULTLOT are posted to
					// messageHandler as 4612 and 513, OPENDEALORDER is handled directly, and Error
					// or unknown types are dropped.
					if (jObj.getString("type").equals("Error")) {
							return;
						} else if (jObj.getString("type").equals("NEWDEALORDER")) {
							JSONObject responseMessage = jObj.getJSONObject("message");
							Message sbMsg = new Message();
							sbMsg.obj = responseMessage.toString();
							sbMsg.what = 4612;
							messageHandler.sendMessage(sbMsg);
						} else if (jObj.getString("type").equals("OPENDEALORDER")) {
							JSONObject responseMessage = jObj.getJSONObject("message");
							handleOpenOrderResult(responseMessage.toString());//响应交易结果
						}else if (jObj.getString("type").equals("GETDEFAULTLOT")) {
							Message sbMsg = new Message();
							sbMsg.obj = jObj.getString("message");//手数
							sbMsg.what = 513;
							messageHandler.sendMessage(sbMsg);
						}
					}catch (JSONException e) {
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
			}, null);
			webSocket.connect();

		}catch (Exception e){
		}

	}


	/**
	 * The offline notice is built once. It shows only if it was not shown before and is not
	 * showing now, and pressing its button also marks it as shown.
	 */
	private void showOutlineDialog() {
		if (outlineDialog == null){
			outlineDialog = new AlertDialog.Builder(this).setMessage(R.string.MyApplication05).setPositiveButton(R.string.out_line_know,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							outlineShown = true ;
							dialog.cancel();
						}
					}).create();
		}
		if (!outlineShown && !outlineDialog.isShowing()) {
			outlineDialog.show();
			outlineShown = true ;
		}
	}

	/**
	 * Marks the notice as shown, so it stays hidden until WebBreakReceiver clears outlineShown.
	 */
	private void dismissOutlineDialog(){
    	if (outlineDialog != null && outlineDialog.isShowing()){
			outlineDialog.cancel() ;
			outlineShown = true ;
		}
	}

    /**
     * Creates the progress dialog once and reshows it later. Each call starts its own thread,
     * which hides the dialog after 10 s if it is still up.
     */
    private void showSubmitProgress() {
        if (submitDialog == null) {
            submitDialog = ProgressDialog.show(this, "", this.getResources().getString(R.string.submit_order));
        } else {
        	submitDialog.show();
        }
        // 启动一个线程 控制取消的时间
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                    if (submitDialog.isShowing()) {
                    	submitDialog.dismiss();
                    }
                } catch (Exception e) {

                }
            }
        }).start();
    }

	private void registerPriceReceiver() {//注册报价变动监听
		priceReceiver = new PriceChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(priceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(priceReceiver, filter);
		}
	}
	private void startHeartbeat() {
		// Guarded so only one heartbeat thread is ever started. Every 15 s it resends the
		// NEWDEALORDER request while connected, and the loop ends only when an exception is
		// thrown, as onDestroy's interrupt does.
		if (heartbeatThread == null){
			heartbeatThread =new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (true) {
							Thread.sleep(15000);
							if (!firstConnect) {
								// webSocket is set here, because firstConnect turns false only
								// after a reply has arrived over it.
								if (webSocket.isConnected()) {
									webSocket.send(orderPrefix + orderSuffix);
								}
							}
						}
					} catch (Exception e) {

					}
				}
			});
			heartbeatThread.start();
		}
	}

}

/*
 * Shows a full-screen landscape candlestick or line chart for one price code, fed by a WebSocket.
 * onCreate picks the price code, builds the table name from the code's table name plus a period
 * suffix, and connects; each connect sends an INITCHART request. Socket replies pass through
 * dataHandler to the activity's thread: INITCHART replaces the candle list and draws it, then
 * registers two receivers. Refresh broadcasts ask for a ONECHART reply whose single candle is put
 * in front of the list, and price broadcasts set the chart's current price. Period buttons,
 * chart-type buttons and the popup price list change this state and ask for data again, while Back
 * or the vertical button returns result 1002 with Chart_ID.
 */
package com.galrarel.androidtrade.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.fragment.ChartFragment;
import com.galrarel.androidtrade.util.Density;
import com.galrarel.androidtrade.util.NewHCOHLCEntity;
import com.galrarel.androidtrade.util.OHLCEntity;
import com.galrarel.androidtrade.util.TimeUtils;
import com.galrarel.androidtrade.view.CandleStickChart;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.trade.adapter.ChartPopAdapter;

import app.pricedb.ChartIdGenerator;
import app.pricedb.PriceDao;

import dialog.LoadingDialog;

import config.AppConfig;

import http.HttpHeader;

public class horizontal_chart extends TimeActivity implements View.OnClickListener {
	CandleStickChart candleChart;

	private Button mverticalButton;
	private PopupWindow popupWindow;
	private ListView popList;

	private Button oneMinButton;
	private Button fiveMinButton;
	private Button tenMinButton;
	private Button thirtyMinButton;
	private Button oneHourButton;
	private Button fourHourButton;
	private Button oneDayButton;

	private Button chartSelectButton;

	private ImageButton candleButton;
	private ImageButton lineButton;

	View lineView;

	String tableName;

	WebSocketClient socketClient;

	// 历史K线,最后一根
	NewHCOHLCEntity latestEntity;
	/**
	 * Candles handed to the chart; onOneChartData treats index 0 as the newest candle, so the
	 * order must stay newest first.
	 */
	List<OHLCEntity> candles;
	ArrayList<HashMap<String, String>> priceItems;
	String priceCode = "LLGUSD";
	/**
	 * Holds the same value as tableName, both set together in refreshChartConfig; onOneChartData
	 * gets it as the id of the incoming candle.
	 */
	String chartId;

	/**
	 * Appended to the code's table name to pick the candle period; the period buttons set it
	 * before calling refreshChartConfig.
	 */
	String periodSuffix = "_ONE_MIN";

	/**
	 * Number of decimal digits kept by roundToMantissa and passed to the chart as its precision.
	 */
	int mantissa = 3;
	PriceDao priceStore;

	List unusedList = null;

	private LoadingDialog loadingDialog = null;

	List httpHeaders;
	/**
	 * These two flags are set and cleared together; the cleanup paths unregister only when both
	 * are true.
	 */
	private boolean refreshRegistered = false;
	private boolean priceRegistered = false;
	public final Handler handler = new Handler();
	ChartBroadcastReceiver refreshReceiver;
	ChartBroadcastReceiver priceReceiver;
	LayoutInflater inflater = null;

	/**
	 * Opening halves of JSON requests; callers add tableName and "\"}", so the table name "X"
	 * gives {"PATH":"CHART","COMMAND":"INITCHART","TABLENAME":"X"}.
	 */
	String initChartRequest = "{\"PATH\":\"CHART\",\"COMMAND\":\"INITCHART\",\"TABLENAME\":\"";
	String oneChartRequest = "{\"PATH\":\"CHART\",\"COMMAND\":\"ONECHART\",\"TABLENAME\":\"";

	/**
	 * Socket callbacks post their payloads here, so parsing and drawing run on the looper that
	 * created this Handler, the activity's thread. 4615 carries a ONECHART price_list and 4617 an
	 * INITCHART one; 4616 says the server refused a request.
	 */
	Handler dataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 4615) {
				onOneChartData(String.valueOf(msg.obj), chartId);
			}
			if (msg.what == 4616 && loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
				Toast.makeText(horizontal_chart.this, getResources().getString(R.string.nodata), Toast.LENGTH_LONG).show();
			}
			// Receivers are registered only here, after the first INITCHART list has been stored,
			// so refresh and price broadcasts never arrive before candles holds a list.
			if (msg.what == 4617) {
				loadInitialCandles(String.valueOf(msg.obj));
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				drawChart();
				if (!refreshRegistered) {
					registerRefreshReceiver();
				}
				if (!priceRegistered) {
					registerPriceReceiver();
				}
			}
		}
	};

	/**
	 * Builds the client from the configured server URL and socket path and passes it httpHeaders,
	 * so onCreate sets the headers before calling this; any exception while building or connecting
	 * is only printed.
	 */
	private void connectSocket() {
		try {
			socketClient = new WebSocketClient(URI.create(AppConfig.getServerUrl() + AppConfig.getSocketPath()), new WebSocketClient.Listener() {
				@Override
				public void onConnect() {
					System.out.println("onOpen");
					System.out.println("我连接了ma ?" + initChartRequest);
					socketClient.send(initChartRequest + tableName + "\"}");
					System.out.println("data: " + initChartRequest);
				}

				@Override
				public void onMessage(String message) {
					try {
						JSONObject json = new JSONObject(message);
						// An Error reply ends a pending load with a message (4616). Any other type
						// still needs message.price_list, or the JSONException is printed and the
						// message dropped. Types other than ONECHART and INITCHART are ignored.
						if (json.getString("type").equals("Error")) {
							dataHandler.sendEmptyMessage(4616);
							return;
						}
						JSONArray priceArray = json.getJSONObject("message").getJSONArray("price_list");
						if (json.getString("type").equals("ONECHART")) {
							Message msg = new Message();
							msg.what = 4615;
							msg.obj = priceArray.toString();
							dataHandler.sendMessage(msg);
						} else if (json.getString("type").equals("INITCHART")) {
							Message msg = new Message();
							msg.what = 4617;
							msg.obj = priceArray.toString();
							dataHandler.sendMessage(msg);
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
					System.out.println("onDisconnect");
				}

				@Override
				public void onError(Exception error) {
					System.out.println("onError");
				}
			}, httpHeaders);
			socketClient.connect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Android requires window features to be requested before content is added, so these calls
		// come ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.horizontal_chart);

		Intent i = getIntent();
		// A non-empty "Landscape_chartID" extra replaces the default price code; a missing or
		// empty one keeps it.
		if (null != i.getStringExtra("Landscape_chartID") && !i.getStringExtra("Landscape_chartID").equals(""))
			priceCode = i.getStringExtra("Landscape_chartID");
		// priceStore and inflater must exist before the next two calls: refreshChartConfig reads
		// from priceStore and initPopup inflates with inflater.
		priceStore = new PriceDao(this);
		inflater = LayoutInflater.from(horizontal_chart.this);

		refreshChartConfig();

		initPopup();

		lineView = (View) findViewById(R.id.line);
		candleButton = (ImageButton) findViewById(R.id.CandleChart);
		lineButton = (ImageButton) findViewById(R.id.LineChart);
		oneMinButton = (Button) findViewById(R.id.oneMinChart);
		fiveMinButton = (Button) findViewById(R.id.fiveMinChart);
		tenMinButton = (Button) findViewById(R.id.tenMinChart);
		thirtyMinButton = (Button) findViewById(R.id.thirtyMinChart);
		oneHourButton = (Button) findViewById(R.id.oneHourChart);
		fourHourButton = (Button) findViewById(R.id.fourHourChart);
		oneDayButton = (Button) findViewById(R.id.oneDayChart);
		chartSelectButton = (Button) findViewById(R.id.chart_select);
		mverticalButton = (Button) findViewById(R.id.mvertical);

		candleButton.setOnClickListener(this);
		lineButton.setOnClickListener(this);
		oneMinButton.setOnClickListener(this);
		fiveMinButton.setOnClickListener(this);
		tenMinButton.setOnClickListener(this);
		thirtyMinButton.setOnClickListener(this);
		oneHourButton.setOnClickListener(this);
		fourHourButton.setOnClickListener(this);
		oneDayButton.setOnClickListener(this);
		chartSelectButton.setOnClickListener(this);
		mverticalButton.setOnClickListener(this);

		// 加载精度
		mantissa = priceStore.getPriceMantissa(priceCode);

		// 创建一个HTTP请求头
		httpHeaders = Arrays.asList(new HttpHeader("Cookie", "session=abcd"));

		// Connecting comes last because onConnect sends a request that uses tableName, which
		// refreshChartConfig has already set.
		connectSocket();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database and disconnects the socket, then does the same dialog and receiver
		// cleanup as Back.
		priceStore.closeDatabase();
		socketClient.disconnect();

		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		if (refreshRegistered && priceRegistered) {
			this.unregisterReceiver(this.refreshReceiver);
			this.unregisterReceiver(this.priceReceiver);
			refreshRegistered = false;
			priceRegistered = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}

			if (refreshRegistered && priceRegistered) {
				this.unregisterReceiver(this.refreshReceiver);
				this.unregisterReceiver(this.priceReceiver);
				refreshRegistered = false;
				priceRegistered = false;
			}

			ChartFragment.returnedFromLandscape = true;
			Intent intent = new Intent();
			intent.putExtra("Chart_ID", priceCode);
			horizontal_chart.this.setResult(1002, intent);
			horizontal_chart.this.finish();
		}

		return false;
	}

	// 初始化popWindow
	private void initPopup() {
		View custmLayout = inflater.inflate(R.layout.chart_pop, null);
		popupWindow = new PopupWindow(custmLayout, AppConfig.getScreenWidth(horizontal_chart.this) / 3, AppConfig.getScreenHeight(horizontal_chart.this) / 4 * 3);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.poplist_background_style));
		popList = (ListView) custmLayout.findViewById(R.id.pop_list);
	}

	// 注册广播
	private void registerPriceReceiver() {
		priceReceiver = new ChartBroadcastReceiver();
		IntentFilter priceFilter = new IntentFilter("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(priceReceiver, priceFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(priceReceiver, priceFilter);
		}
		priceRegistered = true;
	}

	// 注册广播
	private void registerRefreshReceiver() {
		refreshReceiver = new ChartBroadcastReceiver();
		IntentFilter refreshFilter = new IntentFilter("com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(refreshReceiver, refreshFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(refreshReceiver, refreshFilter);
		}
		refreshRegistered = true;
	}

	/**
	 * Reconnects if needed, then asks for the full history of the current tableName. After a
	 * reconnect, onConnect sends the same request as well.
	 */
	public void sendChartRequest() {
		if (!socketClient.isConnected()) {
			socketClient.connect();
		}
		socketClient.send(initChartRequest + tableName + "\"}");
	}

	@Override
	public void applyDensity() {
		Density.setOrientation(this, "height");
	}

	/**
	 * Acts only on a one-element array. That candle is put in front of the list when the list is
	 * empty or its date differs from the newest stored candle. Arrays of any other length are
	 * ignored, and a JSONException is printed.
	 */
	public void onOneChartData(String newData, String id) {

		System.out.println("newData: " + newData);
		try {
			JSONObject item = null;
			JSONArray ja = new JSONArray(newData);
			if (ja.length() == 1) {
				item = ja.getJSONObject(0);
				latestEntity = new NewHCOHLCEntity();
				latestEntity.ID = id;
				// Dates are passed through TimeUtils.interceptionTime, the same as in
				// loadInitialCandles, so the date comparison below uses the same form on both
				// sides.
				latestEntity.data = TimeUtils.interceptionTime(item.getString("p_date"));
				latestEntity.open = item.getString("p_open");
				latestEntity.high = item.getString("p_high");
				latestEntity.low = item.getString("p_low");
				latestEntity.close = item.getString("p_close");
				List<OHLCEntity> newcandles = candles;
				// The new candle is added when the list is empty or its date differs from
				// candles.get(0), so index 0 must hold the newest candle.
				if (latestEntity.ID == chartId && (newcandles.isEmpty() || !latestEntity.data.equals(newcandles.get(0).getDate())) && latestEntity.data != latestEntity.olddata) {
					// Rebuilds the list with the new candle first and every old candle after it.
					// With 3 old candles: i=0 adds the new one, i=1 and i=2 add old[0] and old[1],
					// and i=3 (equal to size) adds old[2], giving 4. An empty list yields just the
					// new candle.
					candles = new ArrayList<OHLCEntity>();
					for (int i = 0; i < newcandles.size() + 1; i++) {
						if (i == 0) {
							// Unlike loadInitialCandles, these values are parsed without
							// roundToMantissa.
							candles.add(new OHLCEntity(Double.parseDouble(latestEntity.open), Double.parseDouble(latestEntity.high), Double.parseDouble(latestEntity.low), Double.parseDouble(latestEntity.close), latestEntity.data, priceUnit));
							System.out.println("新添数据```````````````chartFragment");
						} else if (i < newcandles.size()) {
							candles.add(newcandles.get(i - 1));
						} else if (i == newcandles.size()) {
							candles.add(newcandles.get(i - 1));
						}
						latestEntity.olddata = latestEntity.data;
					}
					drawChart();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* 重置图表类型按钮 */
	public void resetPeriodButtons() {

		oneDayButton.setBackgroundResource(R.drawable.char_bg);
		oneDayButton.setTextColor(0xFF717171);
		tenMinButton.setBackgroundResource(R.drawable.char_bg);
		tenMinButton.setTextColor(0xFF717171);
		oneMinButton.setBackgroundResource(R.drawable.char_bg);
		oneMinButton.setTextColor(0xFF717171);
		fourHourButton.setBackgroundResource(R.drawable.char_bg);
		fourHourButton.setTextColor(0xFF717171);
		fiveMinButton.setBackgroundResource(R.drawable.char_bg);
		fiveMinButton.setTextColor(0xFF717171);
		oneHourButton.setBackgroundResource(R.drawable.char_bg);
		oneHourButton.setTextColor(0xFF717171);
		thirtyMinButton.setBackgroundResource(R.drawable.char_bg);
		thirtyMinButton.setTextColor(0xFF717171);
	}

	/**
	 * Shows the loading dialog, creating it if none exists; the INITCHART reply or an Error reply
	 * dismisses it. It then rebuilds tableName and chartId from the current priceCode and
	 * periodSuffix and reloads mantissa and priceUnit, so callers change priceCode or periodSuffix
	 * first.
	 */
	public void refreshChartConfig() {

		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(horizontal_chart.this, R.style.CustomProgressDialog, this.getResources().getString(R.string.chart_load));
		}
		loadingDialog.show();
		ChartIdGenerator chartIdGen = new ChartIdGenerator(this);
		tableName = chartId = chartIdGen.getChartTableName(priceCode) + periodSuffix;

		// 获取精度
		mantissa = priceStore.getPriceMantissa(priceCode);
		priceUnit = priceStore.getLocalizedName(priceCode);
	}

	/**
	 * Localized name from priceStore, passed into every OHLCEntity built in this class.
	 */
	private String priceUnit = "";

	/**
	 * 载入历史数据
	 */
	public void loadInitialCandles(String initData) {

		candles = new ArrayList<OHLCEntity>();

		try {
			JSONObject item = null;
			JSONArray jsonArray = new JSONArray(initData);
			if (jsonArray.length() < 1) {
				Toast.makeText(horizontal_chart.this, this.getResources().getString(R.string.nodata), Toast.LENGTH_LONG).show();
			} else {
				for (int i = 0; i < jsonArray.length(); i++) {
					item = jsonArray.getJSONObject(i);
					System.out.println("data: " + item.getString("p_open") + " " + item.getString("p_high") + " " + item.getString("p_low") + " " + item.getString("p_close") + " " + TimeUtils.interceptionTime(item.getString("p_date")));
					// Each price is floored to mantissa digits before it is stored.
					candles.add(new OHLCEntity(roundToMantissa(Double.parseDouble(item.getString("p_open"))), roundToMantissa(Double.parseDouble(item.getString("p_high"))), roundToMantissa(Double.parseDouble(item.getString("p_low"))), roundToMantissa(Double.parseDouble(item.getString("p_close"))), TimeUtils.interceptionTime(item.getString("p_date")), priceUnit));
				}
				System.out.println("---------------1");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds one map per selected price list: "pricename" always holds the list name, and
	 * "name_ch" holds the CN name, the HK name for TW or HK, or the list name otherwise. showPop's
	 * click handler reads "pricename" by position, so this order must match the adapter's.
	 */
	public ArrayList buildPriceItems() {
		ArrayList<HashMap<String, String>> hashMaps = new ArrayList<HashMap<String, String>>();

		List priceLists = priceStore.getSelectedPriceLists();
		for (int i = 0; i < priceLists.size(); i++) {
			HashMap<String, String> newMap = new HashMap<String, String>();
			newMap.put("pricename", ((PriceList) priceLists.get(i)).getPricelistName());

			if (BaseActivity.systemCountry.equals("CN")) {
				newMap.put("name_ch", ((PriceList) priceLists.get(i)).getPricelistNameCH());
			} else if (BaseActivity.systemCountry.equals("TW") || BaseActivity.systemCountry.equals("HK")) {
				newMap.put("name_ch", ((PriceList) priceLists.get(i)).getPricelistNameHK());
			} else {
				newMap.put("name_ch", ((PriceList) priceLists.get(i)).getPricelistName());
			}
			hashMaps.add(newMap);
		}
		return hashMaps;
	}

	/**
	 * Looks up the chart view on each call, then sizes fonts and margins from its current pixel
	 * width in three bands: 480 or less, 481 to 720, and 721 or more. It gives the chart the
	 * current candle list and precision, sets its colours, and requests a redraw.
	 */
	public void drawChart() {
		candleChart = (CandleStickChart) findViewById(R.id.candlestickchart);

		// 设置坐标值字体大小
		if (candleChart.getWidth() <= 480) {
			candleChart.setLatitudeFontSize(13);
			candleChart.setLongtitudeFontSize(13);
			candleChart.setAxisMarginBottom(45);
			candleChart.setAxisMarginTop(20);
			candleChart.setAxisMarginRight(70);
		} else if (candleChart.getWidth() > 480 && candleChart.getWidth() < 721) {
			candleChart.setLatitudeFontSize(20);
			candleChart.setLongtitudeFontSize(20);
			candleChart.setAxisMarginBottom(50);
			candleChart.setAxisMarginTop(30);
			candleChart.setAxisMarginRight(100);
		} else {
			candleChart.setLatitudeFontSize(30);
			candleChart.setLongtitudeFontSize(30);
			candleChart.setAxisMarginBottom(100);
			candleChart.setAxisMarginTop(50);
			candleChart.setAxisMarginRight(150);
		}

		candleChart.setOHLCData(candles);
		// 设置x轴颜色
		candleChart.setAxisXColor(0xFFCCCCCC);

		// 设置y轴颜色
		candleChart.setAxisYColor(0xFF888888);

		// 设置纬度线颜色
		candleChart.setLatitudeColor(0xFF494949);

		// 设置经度线颜色
		candleChart.setLongitudeColor(0xFF494949);

		// 设置经度字体颜色
		candleChart.setLongtitudeFontColor(0xFFBBBBBB);

		// 设置精度
		candleChart.setMpriceMantissa(mantissa);

		// 设置纬度字体颜色
		candleChart.setLatitudeFontColor(0xFF888888);

		// 设置X周坐标点
		candleChart.setDisplayAxisXTitle(true);

		// 设置Y轴坐标点
		candleChart.setDisplayAxisYTitle(true);

		candleChart.setDisplayLatitude(true);

		// 设置显示经度线
		candleChart.setDisplayLongitude(true);

		// 设置背景
		candleChart.setBackgroudColor(0xFF000000);

		candleChart.setShowXLine(false);
		candleChart.setShowYLine(false);
		candleChart.postInvalidate();
	}
    /**
     * Rounds toward negative infinity at mantissa decimals: with mantissa 3, 1.23456 becomes
     * floor(1234.56)/1000 = 1.234, and -1.2345 becomes -1.235.
     */
    public double roundToMantissa(double input)
    {
        return  Math.floor(input*Math.pow(10,mantissa))/Math.pow(10,mantissa);
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.CandleChart:
			// disLineChart is a static field on CandleStickChart, so the line or candle mode is
			// read by the chart class itself; the receiver also reads it to restyle these buttons.
			CandleStickChart.disLineChart = false;
			lineButton.setBackgroundResource(R.color.transparent);
			lineButton.setImageResource(R.drawable.line_chart);
			candleButton.setBackgroundResource(R.drawable.candler_check);
			sendChartRequest();
			break;
		case R.id.LineChart:
			CandleStickChart.disLineChart = true;
			candleButton.setBackgroundResource(R.color.transparent);
			lineButton.setBackgroundResource(R.drawable.candler_check);
			lineButton.setImageResource(R.drawable.line_chart_press);
			sendChartRequest();
			break;
		case R.id.oneMinChart:
			// Each period case follows the same order: clear the button styles, set the suffix,
			// rebuild the table name, reset the chart's data start index to 0, highlight the
			// pressed button, then request that period's history.
			resetPeriodButtons();
			periodSuffix = "_ONE_MIN";
			refreshChartConfig();
			candleChart.setmDataStartIndext(0);
			oneMinButton.setBackgroundResource(R.drawable.candle_time);
			oneMinButton.setTextColor(Color.WHITE);
			sendChartRequest();
			break;
		case R.id.fiveMinChart:
			resetPeriodButtons();
			periodSuffix = "_FIVE_MIN";
			refreshChartConfig();
			candleChart.setmDataStartIndext(0);
			fiveMinButton.setBackgroundResource(R.drawable.candle_time);
			fiveMinButton.setTextColor(Color.WHITE);
			sendChartRequest();
			break;

		case R.id.tenMinChart:
			resetPeriodButtons();
			periodSuffix = "_TEN_MIN";
			refreshChartConfig();
			candleChart.setmDataStartIndext(0);
			tenMinButton.setBackgroundResource(R.drawable.candle_time);
			tenMinButton.setTextColor(Color.WHITE);
			sendChartRequest();
			break;

		case R.id.thirtyMinChart:
			resetPeriodButtons();
			periodSuffix = "_THIRTY_MIN";
			refreshChartConfig();
			candleChart.setmDataStartIndext(0);
			thirtyMinButton.setBackgroundResource(R.drawable.candle_time);
			thirtyMinButton.setTextColor(Color.WHITE);
			sendChartRequest();
			break;
		case R.id.oneHourChart:
			resetPeriodButtons();
			periodSuffix = "_ONE_HR";
			refreshChartConfig();
			candleChart.setmDataStartIndext(0);
			oneHourButton.setBackgroundResource(R.drawable.candle_time);
			oneHourButton.setTextColor(Color.WHITE);
			sendChartRequest();
			break;

		case R.id.fourHourChart:
			resetPeriodButtons();
			periodSuffix = "_FOUR_HR";
			refreshChartConfig();
			candleChart.setmDataStartIndext(0);
			fourHourButton.setBackgroundResource(R.drawable.candle_time);
			fourHourButton.setTextColor(Color.WHITE);
			sendChartRequest();
			break;

		case R.id.oneDayChart:
			resetPeriodButtons();
			periodSuffix = "_ONE_DAY";
			refreshChartConfig();
			candleChart.setmDataStartIndext(0);
			oneDayButton.setBackgroundResource(R.drawable.candle_time);
			oneDayButton.setTextColor(Color.WHITE);
			sendChartRequest();
			break;

		case R.id.chart_select:
			showPop(chartSelectButton);
			break;
		case R.id.mvertical:
			// 去掉等待
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}

			if (refreshRegistered && priceRegistered) {
				this.unregisterReceiver(this.refreshReceiver);
				this.unregisterReceiver(this.priceReceiver);
				refreshRegistered = false;
				priceRegistered = false;
			}
			Intent intent = new Intent();
			intent.putExtra("Chart_ID", priceCode);
			horizontal_chart.this.setResult(1002, intent);
			horizontal_chart.this.finish();

			break;
		}

	}

	/**
	 * Rebuilds the price list from priceStore each time it opens, then shows the popup below
	 * lineView, offset by a quarter of the screen width and an eighth of its height.
	 */
	public void showPop(View v) {
		// 初始化popList表的内容
		priceItems = buildPriceItems();
		ChartPopAdapter simpleAdapter = new ChartPopAdapter(this, priceItems);

		popList.setAdapter(simpleAdapter);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		popupWindow.showAsDropDown(lineView, AppConfig.getScreenWidth(horizontal_chart.this) / 4, AppConfig.getScreenHeight(horizontal_chart.this) / 8);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// 刷新状态
		popupWindow.update();
		// 判断是不是显示
		popupWindow.isShowing();

		popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 获取当前选中的报价单
				priceCode = priceItems.get(position).get("pricename");
				// 设置单位
				priceUnit = priceStore.getLocalizedName(priceItems.get(position).get("pricename"));
				// refreshChartConfig rebuilds the table name from the new priceCode and shows the
				// loading dialog before the new history is requested.
				refreshChartConfig();
				// 隐藏弹出框
				popupWindow.dismiss();

				// 获取精度
				mantissa = priceStore.getPriceMantissa(priceCode);

				sendChartRequest();
				candleChart.postInvalidate();
			}
		});

	}

	// 实现广播,更新价格
	class ChartBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart".equals(action)) {
				if (!socketClient.isConnected()) {
					socketClient.connect();
				}
				// Refresh asks for just the latest candle; the ONECHART reply goes to
				// onOneChartData through dataHandler.
				socketClient.send(oneChartRequest + tableName + "\"}");
			}
			if ("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION".equals(action)) {
				// 获取最新价格
				String priceData = priceStore.getPriceString(priceCode);
				if (priceData != null && !priceData.equals("")) {
					// The stored price string is read as "buy,sell"; the chart price is the
					// floored midpoint, so "10.0,10.5" with mantissa 1 gives 10.25, then
					// floor(102.5)/10 = 10.2. An empty or null string skips the update.
					String[] prices = priceData.split(",");
					double buyPrice = Double.parseDouble(prices[0]);
					double sellPrice = Double.parseDouble(prices[1]);
                    candleChart.setRefreshPrice(roundToMantissa((buyPrice+sellPrice)/2));
					// 设置走向图
					if (CandleStickChart.disLineChart != true) {
						lineButton.setBackgroundResource(R.color.transparent);
						lineButton.setImageResource(R.drawable.line_chart);
						candleButton.setBackgroundResource(R.drawable.candler_check);
					} else {
						candleButton.setBackgroundResource(R.color.transparent);
						lineButton.setBackgroundResource(R.drawable.candler_check);
						lineButton.setImageResource(R.drawable.line_chart_press);
					}
					candleChart.postInvalidate();
				}
			}
		}
	}
}

/*
 * Shows a candlestick or line chart for one price series and keeps it current over a WebSocket.
 * Each load builds a table id from the selected price name and an interval suffix, then sends an
 * INITCHART request carrying that id. The socket listener hands each reply's price_list to
 * messageHandler, which parses it into ohlcList and draws the chart. After the first full load,
 * two broadcast receivers are registered: refresh broadcasts send ONECHART requests whose one-row
 * replies may prepend a new candle, and price broadcasts push a mid price into the chart. The
 * click handlers, lifecycle callbacks and receivers share the price name, table id, decimal places
 * and ohlcList, and each reload sets them in the same order: price name, then refreshChartId, then
 * the mantissa, then the request.
 */
package com.galrarel.androidtrade.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.horizontal_chart;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.service.ChartRefreshService;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.util.NewOHLCEntity;
import com.galrarel.androidtrade.util.OHLCEntity;
import com.galrarel.androidtrade.util.TimeUtils;
import com.galrarel.androidtrade.view.CandleStickChart;
import com.galrarel.androidtrade.websocket.WebSocketClient;
import com.galrarel.androidtrade.websocket.WebSocketClient.Listener;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.trade.adapter.ChartPopAdapter;

import config.AppConfig;

import app.pricedb.PriceDao;
import app.pricedb.ChartIdGenerator;

import http.HttpHeader;

import dialog.LoadingDialog;

/**
 * Handles its own button clicks in onClick: initViews makes this fragment the listener of every
 * control it looks up.
 */
public class ChartFragment extends Fragment implements OnClickListener {
    CandleStickChart candleChart;
    private boolean resumed;
    private ImageButton candleButton;
    private ImageButton lineButton;
    private Button oneMinButton;
    private Button fiveMinButton;
    private Button tenMinButton;
    private Button thirtyMinButton;
    private Button oneHourButton;
    private Button fourHourButton;
    private Button oneDayButton;
    private Button horizontalButton;
    private Button chartSelectorButton;
    private TextView titleView;
    private ListView popupListView;
    private PopupWindow popupWindow;

    /**
     * Created in onCreate, which runs before onCreateView, so onCreateView can read the mantissa
     * from it at once.
     */
    PriceDao priceDataManager;
    /**
     * Selected price lists, reloaded by buildPriceItems and the visibility callbacks; entry 0 is
     * the default price.
     */
    List priceLists;
    List cachedList = null;
    private LoadingDialog loadingDialog = null;
    WebSocketClient socketClient;
    /**
     * Filled in onCreate only when at least one price list is selected; otherwise it is still null
     * when the socket is built.
     */
    List socketHeaders;
    /**
     * Raw price key that names the chart table; onCreate replaces it with the first selected
     * price, and later selections replace it again.
     */
    String priceName = "LLGUSD";
    /**
     * Table name from ChartIdGenerator plus intervalSuffix, rebuilt by refreshChartId whenever the
     * price or interval changes.
     */
    String chartId;
    /**
     * Appended to the table name; each interval button sets its own value before calling
     * refreshChartId.
     */
    String intervalSuffix = "_ONE_MIN";
    /**
     * Holds the same value as chartId; this is the copy spliced into outgoing requests.
     */
    String chartTimeId;
    /**
     * Unclosed JSON prefix: callers append the table id, a quote and a closing brace, giving a
     * complete INITCHART request for that table.
     */
    String initChartCommand = "{\"PATH\":\"CHART\",\"COMMAND\":\"INITCHART\",\"TABLENAME\":\"";
    /**
     * Same form as initChartCommand; the refresh receiver sends it to ask for only the latest row.
     */
    String oneChartCommand = "{\"PATH\":\"CHART\",\"COMMAND\":\"ONECHART\",\"TABLENAME\":\"";

    /**
     * Candles handed to the chart. loadInitialData replaces it wholesale, and updateLatestData
     * rebuilds it with the newest candle at index 0.
     */
    List ohlcList;
    LayoutInflater layoutInflater = null;
    ArrayList pricePopupItems;
    /**
     * Digits kept by roundPrice and shown by the chart; each reload reads it from priceDataManager
     * for the current price.
     */
    int decimalPlaces = 3;
    NewOHLCEntity latestEntity;
    private String localizedName = "";
    /**
     * Static, so every instance shares it; set when the landscape activity opens and cleared by
     * whichever reload path runs next.
     */
    public static boolean returnedFromLandscape;
    /**
     * Chart_ID handed back by the landscape activity and read in onResume; it keeps its value
     * until a later matching result replaces it.
     */
    private String resultChartId;
    View rootView;

    /**
     * Each flag records whether its receiver is registered. The 0x1209 handler registers each
     * receiver only once, and teardown unregisters only when both flags are set.
     */
    private boolean refreshRegistered = false;
    private boolean priceRegistered = false;
    /** Set in onDestroy, read by the socket callbacks, which then no longer reconnect. */
    private volatile boolean destroyed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = LayoutInflater.from(getActivity());
        rootView = inflater.inflate(R.layout.chart_main, null);

        // Must run before connectSocket: it sets chartTimeId, which onConnect sends as soon as the
        // socket opens.
        refreshChartId();
        initPopup();
        // initViews reads the priceLists set in onCreate to fill the title.
        initViews();

        // Read before the socket opens, so the first reply is cut to this price's digits.
        decimalPlaces = priceDataManager.getPriceMantissa(priceName);
        connectSocket();
        // Started here and stopped in onDestroy, so it runs only while the fragment exists.
        Intent intent = new Intent(getActivity(), ChartRefreshService.class);
        getActivity().startService(intent);
        return rootView;
    }

    /**
     * Builds the socket URI from AppConfig's server URL and chart path, then connects. An
     * exception from URI.create is printed and leaves socketClient unassigned.
     */
    private void connectSocket() {
        try {
            Mylog.myLog("图表**********************");
            Mylog.myLog("图表socket==" + AppConfig.getServerUrl() + AppConfig.getChartSocketPath());
            Mylog.myLog("图表**********************");
            URI uri = URI.create(AppConfig.getServerUrl() + AppConfig.getChartSocketPath());

            // The listener forwards parsed price_list arrays to messageHandler: 0x1207 for
            // ONECHART and 0x1209 for INITCHART, and an Error reply as 0x1208. The codes must
            // match the cases in handleMessage.
            socketClient = new WebSocketClient(uri, new Listener() {
                @Override
                public void onConnect() {
                    // Every connect, including a reconnect after a drop, asks for the full history
                    // of the current table, so the chart reloads.
                    socketClient.send(initChartCommand + chartTimeId + "\"}");
                }

                @Override
                public void onMessage(String s) {
                    System.out.println("onMessage: 图表数据 >>>>>  " + s);
                    try {
                        // Expects a top-level type and, for data replies, message.price_list; a
                        // reply missing either throws JSONException and is dropped after printing.
                        JSONObject jsonObject = new JSONObject(s);
                        // A reply of type "Error" ends a pending load with a message (0x1208).
                        if (jsonObject.getString("type").equals("Error")) {
                            messageHandler.sendEmptyMessage(0x1208);
                        } else {
                            JSONObject json = jsonObject.getJSONObject("message");
                            JSONArray array = json.getJSONArray("price_list");
                            // Only the array goes on, as a string that is parsed again on the
                            // handler's thread; reply types other than ONECHART and INITCHART are
                            // ignored.
                            if (jsonObject.getString("type").equals("ONECHART")) {
                                Message msg = new Message();
                                msg.what = 0x1207;
                                msg.obj = array.toString();
                                messageHandler.sendMessage(msg);
                            } else if (jsonObject.getString("type").equals("INITCHART")) {
                                Message msg = new Message();
                                msg.what = 0x1209;
                                msg.obj = array.toString();
                                messageHandler.sendMessage(msg);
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
                    // Disconnects and errors both reconnect at once, with no delay and no retry
                    // limit, until the fragment is destroyed.
                    if (!destroyed) {
                        socketClient.connect();
                    }
                }

                @Override
                public void onError(Exception error) {
                    if (!destroyed) {
                        socketClient.connect();
                    }
                }

            }, socketHeaders);
            socketClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initPopup() {
        // The popup is half the screen width and half its height; its list gets an adapter only
        // when showPricePopup runs.
        View view = layoutInflater.inflate(R.layout.chart_pop, null);
        popupWindow = new PopupWindow(view, AppConfig.getScreenWidth(getActivity()) / 2,
                AppConfig.getScreenHeight(getActivity()) / 2);
        // 设置背景
        popupWindow.setBackgroundDrawable(getActivity().getResources().getDrawable(
                R.drawable.poplist_background_style));

        popupListView = (ListView) view.findViewById(R.id.pop_list);

    }

    /**
     * The title picks a name form by BaseActivity.systemCountry: getPricelistNameCH for CN,
     * getPricelistNameHK for TW or HK, else getPricelistName. With no selected prices the title is
     * left unset.
     */
    private void initViews() {
        titleView = (TextView) rootView.findViewById(R.id.title);
        if (priceLists != null && !priceLists.isEmpty()) {
            if (BaseActivity.systemCountry.equals("CN")) {
                titleView.setText(((PriceList) priceLists.get(0)).getPricelistNameCH());
            } else if (BaseActivity.systemCountry.equals("TW") || BaseActivity.systemCountry.equals("HK")) {
                titleView.setText(((PriceList) priceLists.get(0)).getPricelistNameHK());
            } else {
                titleView.setText(((PriceList) priceLists.get(0)).getPricelistName());
            }
        }
        candleButton = (ImageButton) rootView.findViewById(R.id.CandleChart);

        lineButton = (ImageButton) rootView.findViewById(R.id.LineChart);
        oneMinButton = (Button) rootView.findViewById(R.id.oneMinChart);
        fiveMinButton = (Button) rootView.findViewById(R.id.fiveMinChart);
        tenMinButton = (Button) rootView.findViewById(R.id.tenMinChart);
        thirtyMinButton = (Button) rootView.findViewById(R.id.thirtyMinChart);
        oneHourButton = (Button) rootView.findViewById(R.id.oneHourChart);
        fourHourButton = (Button) rootView.findViewById(R.id.fourHourChart);
        oneDayButton = (Button) rootView.findViewById(R.id.oneDayChart);
        chartSelectorButton = (Button) rootView.findViewById(R.id.chart_selector);
        horizontalButton = (Button) rootView.findViewById(R.id.horizontal);
        horizontalButton.setOnClickListener(this);
        candleButton.setOnClickListener(this);
        lineButton.setOnClickListener(this);
        oneMinButton.setOnClickListener(this);
        fiveMinButton.setOnClickListener(this);
        tenMinButton.setOnClickListener(this);
        thirtyMinButton.setOnClickListener(this);
        oneHourButton.setOnClickListener(this);
        fourHourButton.setOnClickListener(this);
        oneDayButton.setOnClickListener(this);
        chartSelectorButton.setOnClickListener(this);

    }

    /**
     * Applies a ONECHART reply; only a one-row array is used, and other lengths are ignored. The
     * row goes into NewOHLCEntity's static fields, which makes it shared state. A candle is
     * prepended only when the id matches this.chartId and the date is new.
     */
    public void updateLatestData(String s, String chartId) {
        JSONArray array;
        try {
            System.out.println("newData: " + s);
            array = new JSONArray(s);
            if (array.length() == 1) {
                JSONObject jsonObject = array.getJSONObject(0);
                latestEntity = new NewOHLCEntity();
                // When messageHandler calls this, chartId is this.chartId read at handling time,
                // so the reference test below passes.
                NewOHLCEntity.ID = chartId;
                NewOHLCEntity.data = TimeUtils.interceptionTime(jsonObject.getString("p_date"));
                NewOHLCEntity.open = jsonObject.getString("p_open");
                NewOHLCEntity.high = jsonObject.getString("p_high");
                NewOHLCEntity.low = jsonObject.getString("p_low");
                NewOHLCEntity.close = jsonObject.getString("p_close");
                ArrayList newOhlcList = new ArrayList();
                List oldOhlcList = ohlcList;
                if (NewOHLCEntity.ID == this.chartId) {
                    // Index 0 holds the newest candle, so a new candle is added only when its date
                    // differs from the newest one, or when there is none yet (an INITCHART
                    // without rows).
                    if (oldOhlcList.isEmpty() || !NewOHLCEntity.data.equals(((OHLCEntity) oldOhlcList.get(0)).getDate())) {
                        // olddata keeps the date of the last candle added here; the insert is
                        // skipped when the new date is that same object.
                        if (NewOHLCEntity.data == NewOHLCEntity.olddata) {
                        } else {
                            // Newest candle goes first, the old candles follow
                            ohlcList = new ArrayList();
                            // Runs size + 1 times. Example: old [A, B, C] gives N at i = 0, then i
                            // = 1 to 3 copy old[i - 1], so the list becomes [N, A, B, C]. An empty
                            // old list yields just [N].
                            for (int i = 0; i < oldOhlcList.size() + 1; i++) {
                                if (i == 0) {
                                    ohlcList.add(new OHLCEntity(Double.parseDouble(NewOHLCEntity.open), Double
                                            .parseDouble(NewOHLCEntity.high), Double.parseDouble(NewOHLCEntity.low),
                                            Double.parseDouble(NewOHLCEntity.close), NewOHLCEntity.data, localizedName));
                                    System.out.println("新添数据```````````````chartFragment");
                                } else if (i < oldOhlcList.size()) {
                                    ohlcList.add(oldOhlcList.get(i - 1));
                                } else if (i == oldOhlcList.size()) {
                                    ohlcList.add(oldOhlcList.get(i - 1));
                                }
                                NewOHLCEntity.olddata = NewOHLCEntity.data;
                            }
                            drawChart();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives every interval button the unselected background and grey text; onClick calls this
     * before highlighting the chosen button.
     */
    public void resetIntervalButtons() {
        fourHourButton.setBackgroundResource(R.drawable.char_bg);
        fourHourButton.setTextColor(0xff717171);
        tenMinButton.setBackgroundResource(R.drawable.char_bg);
        tenMinButton.setTextColor(0xff717171);
        oneMinButton.setBackgroundResource(R.drawable.char_bg);
        oneMinButton.setTextColor(0xff717171);
        oneDayButton.setBackgroundResource(R.drawable.char_bg);
        oneDayButton.setTextColor(0xff717171);
        fiveMinButton.setBackgroundResource(R.drawable.char_bg);
        fiveMinButton.setTextColor(0xff717171);
        oneHourButton.setBackgroundResource(R.drawable.char_bg);
        oneHourButton.setTextColor(0xff717171);
        thirtyMinButton.setBackgroundResource(R.drawable.char_bg);
        thirtyMinButton.setTextColor(0xff717171);
    }

    /**
     * Shows the loading dialog and rebuilds chartId and chartTimeId from priceName and
     * intervalSuffix. The dialog is created on demand because the 0x1208 and 0x1209 handlers
     * dismiss it and set it to null; it stays up until one of them runs.
     */
    public void refreshChartId() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity(), R.style.CustomProgressDialog, getResources().getString(
                    R.string.chart_load));
        }
        loadingDialog.show();
        // Example: a table name T with intervalSuffix _FIVE_MIN gives T_FIVE_MIN.
        chartId = new ChartIdGenerator(getContext()).getChartTableName(priceName) + intervalSuffix;
        chartTimeId = chartId;
    }

    /**
     * Replaces ohlcList with one candle per row, in the order the server sent them, each price cut
     * by roundPrice. An empty array shows the no-data toast and leaves an empty list. A
     * JSONException stops parsing and keeps the rows already read.
     */
    public void loadInitialData(String message) {
        ohlcList = new ArrayList();
        JSONArray array;
        try {
            array = new JSONArray(message);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    System.out.println("data: " + jsonObject.getString("p_open") + " " + jsonObject.getString("p_high")
                            + " " + jsonObject.getString("p_low") + " " + jsonObject.getString("p_close") + " "
                            + TimeUtils.interceptionTime(jsonObject.getString("p_date")));
                    ohlcList.add(new OHLCEntity(roundPrice(Double.parseDouble(jsonObject.getString("p_open"))),
                            roundPrice(Double.parseDouble(jsonObject.getString("p_high"))), roundPrice(Double
                            .parseDouble(jsonObject.getString("p_low"))), roundPrice(Double.parseDouble(jsonObject
                            .getString("p_close"))), TimeUtils.interceptionTime(jsonObject.getString("p_date")),
                            localizedName));
                }
                System.out.println("---------------1");
            } else {

                Toast.makeText(getActivity(), getResources().getString(R.string.nodata), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reloads priceLists and maps each entry to pricename, the raw key, and name_ch, the label
     * chosen by country as in initViews. The popup adapter and its click handler read these two
     * keys.
     */
    public ArrayList buildPriceItems() {
        priceLists = priceDataManager.getSelectedPriceLists();
        ArrayList titleArrayList = new ArrayList();
        for (int index = 0; index < priceLists.size(); index++) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("pricename", ((PriceList) priceLists.get(index)).getPricelistName());
            hashMap.put(
                    "name_ch",
                    BaseActivity.systemCountry.equals("CN") ? ((PriceList) priceLists.get(index)).getPricelistNameCH()
                            : BaseActivity.systemCountry.equals("TW") || BaseActivity.systemCountry.equals("HK")
                            ? ((PriceList) priceLists.get(index)).getPricelistNameHK()
                            : ((PriceList) priceLists.get(index)).getPricelistName());
            titleArrayList.add(hashMap);
        }
        return titleArrayList;
    }

    /**
     * Styles the chart, hands it ohlcList and posts a redraw. Sizes come in three tiers by view
     * width: up to 480, 481 to 720, and 721 up. For example, a width of 720 takes the middle tier
     * with font size 20. A view not yet laid out reports width 0 and gets the smallest tier.
     */
    public void drawChart() {
        candleChart = (CandleStickChart) rootView.findViewById(R.id.candlestickchart);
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
        candleChart.setOHLCData(ohlcList);
        System.out.println("---------------2.6");
        // 设置X轴的颜色  
        candleChart.setAxisXColor(0xffcccccc);
        // 设置y轴的颜色  
        candleChart.setAxisYColor(0xff888888);
        // 设置纬度颜色  
        candleChart.setLatitudeColor(0xff494949);
        // 设置经度颜色  
        candleChart.setLongitudeColor(0xff494949);
        // 设置经度字体的颜色  
        candleChart.setLongtitudeFontColor(0xffbbbbbb);
        // 设置小数位数  
        candleChart.setMpriceMantissa(decimalPlaces);
        // 设置纬度字体的颜色  
        candleChart.setLatitudeFontColor(0xff888888);
        // 设置x轴是否有标题  
        candleChart.setDisplayAxisXTitle(true);
        // 设置y轴是否有标题  
        candleChart.setDisplayAxisYTitle(true);
        // 设置是否显示纬度  
        candleChart.setDisplayLatitude(true);
        // 设置是否显示经度  
        candleChart.setDisplayLongitude(true);
        // 设置背景颜色  
        candleChart.setBackgroudColor(Color.BLACK);
        // 设置是否显示X轴的划线提示部分  
        candleChart.setShowXLine(false);
        // 设置是否显示Y轴的划线提示部分  
        candleChart.setShowYLine(false);

        // 最后需要设置postInvalidate() 刷新图表的绘制  
        candleChart.postInvalidate();
    }

    /**
     * Cuts to decimalPlaces digits by flooring the scaled value rather than rounding it. Example
     * with 3 places: 1.23456 scales to 1234.56, floors to 1234 and gives 1.234. A negative value
     * moves away from zero: -1.23456 gives -1.235.
     */
    public double roundPrice(double originalNumber) {
        // 设置保留的小数位  
        return Math.floor(originalNumber * Math.pow(10, decimalPlaces)) / Math.pow(10, decimalPlaces);
    }

    /**
     * Connects if needed, then sends INITCHART for the current chartTimeId; the reply arrives as
     * 0x1209 and redraws the whole chart.
     */
    public void requestChart() {
        if (!socketClient.isConnected()) {
            socketClient.connect();
        }
        socketClient.send(initChartCommand + chartTimeId + "\"}");
    }

    /**
     * Rebuilds the price items each time, so the list follows the current selection. The popup
     * then drops below the title, offset by a quarter of the screen width and an eighth of its
     * height.
     */
    public void showPricePopup(View parent) {
        pricePopupItems = buildPriceItems();
        popupListView.setAdapter(new ChartPopAdapter(getActivity(), pricePopupItems));

        popupWindow.showAsDropDown(titleView, AppConfig.getScreenWidth(getActivity()) / 4,
                AppConfig.getScreenHeight(getActivity()) / 8);
        // 使其聚焦
        popupWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupWindow.setOutsideTouchable(true);
        // 刷新状态
        popupWindow.update();
        popupWindow.isShowing();
        popupListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                titleView.setText((String) ((HashMap) pricePopupItems.get(position)).get("name_ch"));
                // priceName is the raw key for database and table-name lookups. localizedName
                // is its localized form, stored in each OHLCEntity.
                priceName = (String) ((HashMap) pricePopupItems.get(position)).get("pricename");
                localizedName = priceDataManager.getLocalizedName((String) ((HashMap) pricePopupItems.get(position))
                        .get("pricename"));
                // Must follow the priceName change, because the table id is built from it; the
                // loading dialog it shows stays up until the reply lands.
                refreshChartId();
                popupWindow.dismiss();
                // Set before the request goes out, so the reply is cut to the new price's digits.
                decimalPlaces = priceDataManager.getPriceMantissa(priceName);
                requestChart();
                // Resets the chart's start index to 0, as the interval buttons do, for the new
                // series.
                candleChart.setmDataStartIndext(0);
                candleChart.postInvalidate();
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1002 && requestCode == 1001) {
            resultChartId = data.getStringExtra("Chart_ID");
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; the socket callbacks reach
     * the views through it. Codes: 0x1207 is a latest row, 0x1208 a server error, 0x1209 a full
     * history.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x1207:
                    // Passes the current chartId, so rows are checked against the table selected
                    // at handling time.
                    updateLatestData(String.valueOf(msg.obj), chartId);
                    break;
                case 0x1208:
                    // The server refused a request: a load still waiting is over, with no data.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        Toast.makeText(getActivity(), getResources().getString(R.string.nodata), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 0x1209:
                    // Parsing comes before drawChart uses the list. The receivers, the only
                    // senders of ONECHART here, start only after this first full load, so refresh
                    // replies arrive once ohlcList is built.
                    loadInitialData(String.valueOf(msg.obj));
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
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Every branch except chart_selector and horizontal ends in requestChart, which reloads
        // the full history for the resulting table.
        switch (v.getId()) {
            case R.id.CandleChart:
                // Static flag; the price receiver also reads it to restyle these two buttons.
                CandleStickChart.disLineChart = false;
                lineButton.setBackgroundResource(R.color.transparent);
                lineButton.setImageResource(R.drawable.line_chart);
                candleButton.setBackgroundResource(R.drawable.candler_check);
                requestChart();
                break;
            case R.id.LineChart:
                CandleStickChart.disLineChart = true;
                candleButton.setBackgroundResource(R.color.transparent);
                lineButton.setBackgroundResource(R.drawable.candler_check);
                lineButton.setImageResource(R.drawable.line_chart_press);
                requestChart();
                break;
            case R.id.oneMinChart:
                // Each interval follows the same order: clear all button styles, set the suffix,
                // rebuild the table id, reset the start index, highlight this button, then
                // request.
                resetIntervalButtons();
                intervalSuffix = "_ONE_MIN";
                refreshChartId();
                candleChart.setmDataStartIndext(0);
                oneMinButton.setBackgroundResource(R.drawable.candle_time);
                oneMinButton.setTextColor(Color.WHITE);
                requestChart();
                break;
            case R.id.fiveMinChart:
                resetIntervalButtons();
                intervalSuffix = "_FIVE_MIN";
                refreshChartId();
                candleChart.setmDataStartIndext(0);
                fiveMinButton.setBackgroundResource(R.drawable.candle_time);
                fiveMinButton.setTextColor(Color.WHITE);
                requestChart();
                break;

            case R.id.tenMinChart:
                resetIntervalButtons();
                intervalSuffix = "_TEN_MIN";
                refreshChartId();
                candleChart.setmDataStartIndext(0);
                tenMinButton.setBackgroundResource(R.drawable.candle_time);
                tenMinButton.setTextColor(Color.WHITE);
                requestChart();
                break;
            case R.id.thirtyMinChart:
                resetIntervalButtons();
                intervalSuffix = "_THIRTY_MIN";
                refreshChartId();
                candleChart.setmDataStartIndext(0);
                thirtyMinButton.setBackgroundResource(R.drawable.candle_time);
                thirtyMinButton.setTextColor(Color.WHITE);
                requestChart();
                break;
            case R.id.oneHourChart:
                resetIntervalButtons();
                intervalSuffix = "_ONE_HR";
                refreshChartId();
                candleChart.setmDataStartIndext(0);
                oneHourButton.setBackgroundResource(R.drawable.candle_time);
                oneHourButton.setTextColor(Color.WHITE);
                requestChart();
                break;
            case R.id.fourHourChart:
                resetIntervalButtons();
                intervalSuffix = "_FOUR_HR";
                refreshChartId();
                candleChart.setmDataStartIndext(0);
                fourHourButton.setBackgroundResource(R.drawable.candle_time);
                fourHourButton.setTextColor(Color.WHITE);
                requestChart();
                break;
            case R.id.oneDayChart:
                resetIntervalButtons();
                intervalSuffix = "_ONE_DAY";
                refreshChartId();
                candleChart.setmDataStartIndext(0);
                oneDayButton.setBackgroundResource(R.drawable.candle_time);
                oneDayButton.setTextColor(Color.WHITE);
                requestChart();
                break;
            case R.id.chart_selector:
                showPricePopup(chartSelectorButton);
                break;
            case R.id.horizontal:
                // Passes the raw price name; the activity's Chart_ID result comes back through
                // onActivityResult.
                Intent intent = new Intent(getActivity(), horizontal_chart.class);
                intent.putExtra("Landscape_chartID", priceName);
                startActivityForResult(intent, 1001);
                // Both receivers stop while the landscape activity is open. Their flags are
                // cleared, so the next 0x1209 registers them again.
                if (refreshRegistered && priceRegistered) {
                    getActivity().unregisterReceiver(refreshReceiver);
                    getActivity().unregisterReceiver(priceReceiver);
                    refreshRegistered = false;
                    priceRegistered = false;
                }
                // Tells onResume to reload when this fragment comes back.
                returnedFromLandscape = true;
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        priceDataManager = new PriceDao(getActivity());

        priceLists = new ArrayList();
        if (!priceDataManager.getSelectedPriceLists().isEmpty()) {
            priceLists = priceDataManager.getSelectedPriceLists();

            // Goes into socketHeaders, which connectSocket hands to the WebSocketClient.
            HttpHeader header = new HttpHeader("Cookie", "session=abcd");
            socketHeaders = Arrays.asList(header);

            priceName = ((PriceList) priceLists.get(0)).getPricelistName();
            localizedName = priceDataManager.getLocalizedName(priceName);

            refreshChartId();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the service started in onCreateView before the socket and receivers are torn down.
        Intent intent = new Intent(getActivity(), ChartRefreshService.class);
        getActivity().stopService(intent);
        // Closes the chart socket opened in onCreateView.
        destroyed = true;
        // destroyed is set before this call, so any onDisconnect or onError that follows does not
        // reconnect.
        if (socketClient != null) {
            socketClient.disconnect();
        }
        if (refreshRegistered && priceRegistered) {
            getActivity().unregisterReceiver(refreshReceiver);
            getActivity().unregisterReceiver(priceReceiver);
            refreshRegistered = false;
            priceRegistered = false;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * One class serves both receivers. Each instance is registered for a single action, so only
     * the matching branch runs for that instance.
     */
    class ChartBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On a refresh tick, asks for only the latest row of the current table; the reply
            // comes back as 0x1207.
            if ("com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart".equals(intent.getAction())) {
                if (!socketClient.isConnected()) {
                    socketClient.connect();
                }
                socketClient.send(oneChartCommand + chartTimeId + "\"}");
            }
            if ("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION".equals(intent.getAction())) {
                // Expects two comma-separated values; the chart gets their midpoint, cut by
                // roundPrice. Example with 3 places: 2,3 gives 2.5. An empty string, the literal
                // null, or a null part is ignored.
                String priceString = priceDataManager.getPriceString(priceName);
                if (priceString != null && !priceString.equals("") && !priceString.equals("null")) {
                    String[] priceArray = priceString.split(",");
                    if (!priceArray[0].equals("null") && !priceArray[1].equals("null")) {
                        candleChart.setRefreshPrice(roundPrice((Double.parseDouble(priceArray[0]) + Double
                                .parseDouble(priceArray[1])) / 2));
                        // Restyles the mode buttons from the static flag, so they match the
                        // chart's mode after a price update.
                        if (!CandleStickChart.disLineChart) {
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

    ChartBroadcastReceiver refreshReceiver;
    ChartBroadcastReceiver priceReceiver;

    /**
     * On Android 13 and up the receiver is registered as not exported, so broadcasts from other
     * apps are not delivered; earlier versions use the plain call. When the fragment is detached,
     * nothing is registered and the flag stays false, so a later 0x1209 tries again.
     */
    private void registerRefreshReceiver() {
        if (getActivity() != null) {
            refreshReceiver = new ChartBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter("com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(refreshReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(refreshReceiver, intentFilter);
            }
            refreshRegistered = true;
        }
    }

    /**
     * Same pattern as registerRefreshReceiver, for the price-change action.
     */
    private void registerPriceReceiver() {
        if (getActivity() != null) {
            priceReceiver = new ChartBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(priceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(priceReceiver, intentFilter);
            }
            priceRegistered = true;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            priceLists = priceDataManager.getSelectedPriceLists();
            if (priceLists != null && priceLists.size() > 0) {
                if (((PriceList) priceLists.get(0)).getPricelistName() != null) {
                    priceName = ((PriceList) priceLists.get(0)).getPricelistName();
                }
                refreshChartId();

                decimalPlaces = priceDataManager.getPriceMantissa(priceName);

                // The reply redraws through 0x1209; the postInvalidate below only repaints what
                // the chart already holds.
                socketClient.send(initChartCommand + chartTimeId + "\"}");

                candleChart.postInvalidate();
                // Cleared here as well, so a pending landscape return does not reload a second
                // time in onResume.
                returnedFromLandscape = false;
                localizedName = priceDataManager.getLocalizedName(priceName);
                if (!TextUtils.isEmpty(localizedName)) {
                    titleView.setText(localizedName);
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (resumed) {
            // Work happens only after returning from landscape. A Chart_ID returned by that
            // activity takes priority over the first selected price; with neither, the price
            // stays as it was.
            if (returnedFromLandscape) {
                priceLists = priceDataManager.getSelectedPriceLists();
                if (TextUtils.isEmpty(resultChartId)) {
                    if (!priceLists.isEmpty() && ((PriceList) priceLists.get(0)).getPricelistName() != null) {
                        priceName = ((PriceList) priceLists.get(0)).getPricelistName();
                    }
                } else {
                    priceName = resultChartId;
                }
                // Follows the priceName choice, so the request names the newly chosen table.
                refreshChartId();

                decimalPlaces = priceDataManager.getPriceMantissa(priceName);

                socketClient.send(initChartCommand + chartTimeId + "\"}");

                candleChart.postInvalidate();

                returnedFromLandscape = false;
                localizedName = priceDataManager.getLocalizedName(priceName);
                if (!TextUtils.isEmpty(localizedName)) {
                    titleView.setText(localizedName);
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            priceLists = priceDataManager.getSelectedPriceLists();
            if (((PriceList) priceLists.get(0)).getPricelistName() != null) {
                priceName = ((PriceList) priceLists.get(0)).getPricelistName();
            }
            refreshChartId();

            decimalPlaces = priceDataManager.getPriceMantissa(priceName);

            socketClient.send(initChartCommand + chartTimeId + "\"}");

            candleChart.postInvalidate();
            // Cleared so that onResume does not repeat the reload.
            returnedFromLandscape = false;
            localizedName = priceDataManager.getLocalizedName(priceName);
            if (!TextUtils.isEmpty(localizedName)) {
                titleView.setText(localizedName);
            }
        }
    }
}

/*
 * Shows a candlestick chart for one symbol, fed by a WebSocket and by app-wide broadcasts. The
 * caller sets the symbol with setSymbol before the view is created: onCreateView then derives the
 * chart table name, and startLoading opens the socket, which asks for the full history (INITCHART)
 * as soon as it connects. Socket replies go as JSON strings through messageHandler, which builds
 * the candle list, draws the chart and then registers the two broadcast receivers once. Refresh
 * broadcasts ask the socket for one row (ONECHART), which may prepend a new candle; price
 * broadcasts set the chart's refresh price, and onDestroy unregisters the receivers and closes the
 * socket.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.service.ChartRefreshService;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.util.NewOneOHLCEntity;
import com.galrarel.androidtrade.util.OHLCEntity;
import com.galrarel.androidtrade.util.TimeUtils;
import com.galrarel.androidtrade.view.CandleStickChart;
import com.galrarel.androidtrade.view.Chart_Viewpager;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.pricedb.ChartIdGenerator;
import app.pricedb.PriceDao;

import dialog.LoadingDialog;

import config.AppConfig;

/*
 * 图表K线Fragment
 */
public class SellbuyFragment2 extends Fragment {

    View rootView;
    PriceDao settings;
    /**
     * Read only by loadChartConfig and the price receiver, so it must be set before onCreateView
     * runs for the table name, decimals and unit name to be filled in.
     */
    private String symbol = null;
    String chartId;
    String chartTableName;
    /**
     * Appended to the generated table name, so this fragment always asks for the one-minute
     * series.
     */
    String period = "_ONE_MIN";
    Chart_Viewpager viewPager;
    /**
     * Number of decimal places used by roundPrice and by the chart's price labels; it stays 3
     * until loadChartConfig reads the symbol's mantissa.
     */
    int decimals = 3;
    ChartReceiver chartRefreshReceiver;
    ChartReceiver priceChangedReceiver;

    CandleStickChart chart;
    /**
     * Newest candle first; both setInitialData and updateLatestCandle replace the list instead of
     * changing it in place.
     */
    List candles;

    WebSocketClient socketClient;
    List socketHeaders;

    List historyList = null;

    /**
     * Passed to the chart as the number of candles shown at once.
     */
    private int visibleCandleCount = 70;

    public final Handler handler = new Handler();

    LayoutInflater layoutInflater = null;
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be created before loadChartConfig below, which reads the mantissa and name through
        // it.
        settings = new PriceDao(getActivity());
        layoutInflater = LayoutInflater.from(getActivity());
        rootView = inflater.inflate(R.layout.chart_onemin, null);
        viewPager = rootView.findViewById(R.id.viewpager);

        // Sets chartTableName, which the INITCHART and ONECHART commands need.
        loadChartConfig();
        // 启动数据服务
        Intent serviceIntent = new Intent(getActivity(), ChartRefreshService.class);
        getActivity().startService(serviceIntent);


        return rootView;
    }



    /**
     * Prefix of a JSON command that is finished by appending the table name and a closing quote
     * and brace, e.g. table T gives {"PATH":"CHART","COMMAND":"INITCHART","TABLENAME":"T"}; the
     * next field works the same way for ONECHART.
     */
    String initChartCommand = "{\"PATH\":\"CHART\",\"COMMAND\":\"INITCHART\",\"TABLENAME\":\"";

    String oneChartCommand = "{\"PATH\":\"CHART\",\"COMMAND\":\"ONECHART\",\"TABLENAME\":\"";


    private void connectSocket() {
        try {

            Mylog.myLog("图表**********************");
            Mylog.myLog("图表socket==" + AppConfig.getServerUrl());
            Mylog.myLog("图表**********************");
            // The endpoint is the configured server URL with the chart socket path appended.
            socketClient = new WebSocketClient(URI.create(AppConfig.getServerUrl() + AppConfig.getChartSocketPath()), new WebSocketClient.Listener() {

                @Override
                public void onConnect() {
                    System.out.println("onOpen");

                    System.out.println("我连接了ma ?"+initChartCommand);
                    // Each connect, including every reconnect, asks again for the full history, so
                    // messageHandler receives one INITCHART reply per connection.
                    socketClient.send(initChartCommand+chartTableName + "\"}");

                    System.out.println("data: " + initChartCommand);
                }

                @Override
                public void onMessage(String text) {
                    try {
                        JSONObject jsonObject = new JSONObject(text);
                        // A message without a "type" key throws JSONException, which is caught
                        // below and dropped.
                        if(jsonObject.getString("type").equals("Error")){
                            return;
                        }else {
                            // The price list is read before the type is checked, so any non-Error
                            // message must carry message.price_list, or it is dropped through the
                            // catch.
                            JSONArray list = jsonObject.getJSONObject("message").getJSONArray("price_list");

                            if(jsonObject.getString("type").equals("ONECHART")) {
                                Message msg = new Message();
                                msg.what = 0x1207;
                                msg.obj = list.toString();
                                // The list goes to messageHandler as a string, so the chart is
                                // changed from that handler's thread, not from the socket
                                // callback.
                                messageHandler.sendMessage(msg);

                            }else {
                                // Types other than ONECHART and INITCHART are ignored.
                                if(!jsonObject.getString("type").equals("INITCHART")){
                                    return;
                                }
                                Message msg = new Message();
                                msg.what = 0x1209;
                                msg.obj = list.toString();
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
                    System.out.println("onDisconnect");
                    // The client reconnects at once, with no delay or retry limit, until the
                    // fragment is destroyed. onError does the same.
                    if (!destroyed) {
                        socketClient.connect();
                    }
                }

                @Override
                public void onError(Exception error) {
                    System.out.println("onError");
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



    // 广播接收器是否已注册
    private boolean receiversRegistered = false;
    /** Set in onDestroy, read by the socket callbacks, which then no longer reconnect. */
    private volatile boolean destroyed = false;

    // 注册价格变化的广播接收器
    private void registerPriceReceiver() {

        // A new receiver is created on each call; the registered flag in messageHandler keeps this
        // to a single call.
        priceChangedReceiver = new ChartReceiver();
        IntentFilter priceChangedFilter = new IntentFilter("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the receiver is registered as not exported: both actions
            // come from the app itself.
            getActivity().registerReceiver(priceChangedReceiver, priceChangedFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(priceChangedReceiver, priceChangedFilter);
        }

    }
    private void registerRefreshReceiver() {
        chartRefreshReceiver = new ChartReceiver();
        IntentFilter intentFilter = new IntentFilter("com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(chartRefreshReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(chartRefreshReceiver, intentFilter);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 注销广播接收器
        if (receiversRegistered) {
            // Only done when the first INITCHART reply has registered both receivers, since
            // unregistering one that was never registered throws.
            getActivity().unregisterReceiver(chartRefreshReceiver);
            getActivity().unregisterReceiver(priceChangedReceiver);
            receiversRegistered = false;
        }
        // Closes the chart socket that startLoading opened. ChartRefreshService keeps running: the
        // chart tab and the landscape chart use it too, and TimeService and BaseActivity stop it.
        destroyed = true;
        // Null when startLoading was never called.
        if (socketClient != null) {
            socketClient.disconnect();
        }
    }

    /**
     * Passed into each OHLCEntity; loadChartConfig sets it from the symbol's localized name.
     */
    private String unitName = "";
    /**
     * Rebuilt for every ONECHART row in updateLatestCandle.
     */
    NewOneOHLCEntity latestCandle;

    /**
     * Dispatches the two message codes set in onMessage: 0x1207 for one ONECHART row, 0x1209 for
     * the INITCHART list.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0x1207) {
                // chartId itself is passed as the table name, so the ID check in
                // updateLatestCandle compares the field with itself.
                updateLatestCandle(String.valueOf(msg.obj), chartId);
            }
            if (msg.what == 0x1209) {

                // Replaces the whole candle list, so each reconnect redraws from fresh history.
                setInitialData(String.valueOf(msg.obj));

                // The dialog is dropped after the first load, so startLoading builds a new one if
                // it is called again.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // Draws the chart only after the list is filled.
                refreshChartView();

                // 数据加载完成后注册接收器, once: every reconnect brings another INITCHART reply
                try {
                    if (!receiversRegistered) {
                        registerRefreshReceiver();

                        registerPriceReceiver();
                        receiversRegistered = true;
                    }

                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Shows the loading dialog and opens the socket; the dialog closes on the first INITCHART
     * reply or after ten seconds, whichever comes first.
     */
    public void startLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this.getActivity(), R.style.CustomProgressDialog, this.getResources().getString(R.string.chart_load));
        }
        loadingDialog.show();
        connectSocket();
        // Background timeout: after 10000 ms it cancels the dialog if no reply has dismissed it
        // yet.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                    if (loadingDialog != null) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.cancel();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 更新最后一个数据
     * @param newData
     * @param tableName
     */
    public void updateLatestCandle(String newData, String tableName) {
        System.out.println("newData: " + newData);

        try {
            JSONArray jsonArray = new JSONArray(newData);
            // Only single-row replies are handled; an empty or multi-row list is ignored.
            if(jsonArray.length()==1) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                latestCandle = new NewOneOHLCEntity();
                latestCandle.ID = tableName;
                latestCandle.data = TimeUtils.interceptionTime(jsonObject.getString("p_date"));
                latestCandle.open = jsonObject.getString("p_open");
                latestCandle.high = jsonObject.getString("p_high");
                latestCandle.low = jsonObject.getString("p_low");
                latestCandle.close = jsonObject.getString("p_close");

                List oldCandles = candles;

                // Other rows are dropped.
                if (latestCandle.ID == chartId) {
                    // Index 0 holds the newest candle. A new candle is prepended only when its
                    // date differs from the head's date, or when there is no candle yet (an
                    // INITCHART without rows), and a tick for the current bar is ignored.
                    if (oldCandles.isEmpty() || !latestCandle.data.equals(((OHLCEntity) oldCandles.get(0)).getDate())) {
                        if (latestCandle.data == latestCandle.olddata)//当前的数据等于老数据则return不执行
                            return;
                        candles = new ArrayList();
                        // Builds a list one longer than the old one: index 0 takes the new candle
                        // and each i from 1 to size takes old element i-1 (both branches below do
                        // the same). E.g. old [A,B,C] gives [N,A,B,C].
                        for (int i = 0; i < oldCandles.size() + 1; i++) {

                            if (i == 0) {
                                // Unlike setInitialData, these prices are not passed through
                                // roundPrice.
                                candles.add(new OHLCEntity(Double.parseDouble(latestCandle.open), Double.parseDouble(latestCandle.high), Double.parseDouble(latestCandle.low), Double.parseDouble(latestCandle.close), latestCandle.data, unitName));
                                System.out.println("新添数据```````````````chartFragment");
                            } else if (i < oldCandles.size())
                                candles.add(oldCandles.get(i - 1));
                            else if (i == oldCandles.size())
                                candles.add(oldCandles.get(i - 1));
                            latestCandle.olddata = latestCandle.data;
                        }
                        // Redraws only when a candle was added.
                        refreshChartView();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
    /**
     * Derives the table name, decimals and unit name from the symbol; with no symbol set, all
     * three keep their defaults. E.g. a generated name X gives X_ONE_MIN for both chartId and
     * chartTableName.
     */
    public void loadChartConfig() {

        if (symbol != null) {
            chartTableName = chartId = new ChartIdGenerator(getContext()).getChartTableName(symbol) + period;
            decimals = settings.getPriceMantissa(symbol);
            unitName = settings.getLocalizedName(symbol);
        }
    }

    /**
     * 设置初始化数据
     * @param message
     */
    public void setInitialData(String message) {
        // Always starts from an empty list, so an empty or failing reply leaves no candles.
        candles = new ArrayList();
        try {
            JSONArray jsonArray = new JSONArray(message);
            // An empty history shows the no-data toast and keeps the empty list, which the chart
            // is still given.
            if(jsonArray.length()>0){

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    System.out.println("data: "+jsonObject.getString("p_open")+" "+jsonObject.getString("p_high")+" "+jsonObject.getString("p_low")+" "+jsonObject.getString("p_close")+" "+ TimeUtils.interceptionTime(jsonObject.getString("p_date")));
                    // Each price is truncated to the symbol's decimals; rows stay in the order the
                    // server sends them, which updateLatestCandle treats as newest first.
                    candles.add(new OHLCEntity(roundPrice(Double.parseDouble(jsonObject.getString("p_open"))),
                            roundPrice(Double.parseDouble(jsonObject.getString("p_high"))),
                            roundPrice(Double.parseDouble(jsonObject.getString("p_low"))),
                            roundPrice(Double.parseDouble(jsonObject.getString("p_close"))),
                            TimeUtils.interceptionTime(jsonObject.getString("p_date")), unitName));
                }
                System.out.println("---------------1");
            }else{
                Toast.makeText(getActivity(), getResources().getString(R.string.nodata), Toast.LENGTH_LONG).show();

            }
        } catch (JSONException e) {
            // A bad row stops the loop, and the rows already added are kept.
            e.printStackTrace();
        }

    }

    /**
     * 刷新图表数据
     */
    public void refreshChartView() {
        // 初始化K线图
        chart = rootView.findViewById(R.id.candlestickchart);
        // Lets the parent (the view pager) intercept touches again.
        ViewParent parent = chart.getParent();
        parent.requestDisallowInterceptTouchEvent(false);

        // Font sizes and margins come in three tiers by chart width in pixels: up to 480, 481 to
        // 720, and 721 or more. Before layout the width is 0, so the smallest tier applies.
        if (chart.getWidth() <= 480) {
            chart.setLatitudeFontSize(13);
            chart.setLongtitudeFontSize(13);
            chart.setAxisMarginBottom(45);
            chart.setAxisMarginTop(20);
            chart.setAxisMarginRight(70);
        } else if (chart.getWidth() > 480 && chart.getWidth() < 721) {
            chart.setLatitudeFontSize(20);
            chart.setLongtitudeFontSize(20);
            chart.setAxisMarginBottom(50);
            chart.setAxisMarginTop(30);
            chart.setAxisMarginRight(100);
        } else {
            chart.setLatitudeFontSize(30);
            chart.setLongtitudeFontSize(30);
            chart.setAxisMarginBottom(100);
            chart.setAxisMarginTop(50);
            chart.setAxisMarginRight(150);
        }

        // Shows visibleCandleCount candles starting at index 0, the newest.
        chart.setmShowCandleSticksNum(visibleCandleCount);
        chart.setDisMove(false);
        chart.setmDataStartIndext(0);
        chart.setDisLineChart(false);
        // The chart takes the current list reference, which updateLatestCandle replaces before
        // calling here again.
        chart.setOHLCData(candles);
        chart.setAxisXColor(0XFFCCCCCC);
        chart.setAxisYColor(0XFF888888);
        chart.setLatitudeColor(0XFF494949);
        chart.setLongitudeColor(0XFF494949);
        chart.setLongtitudeFontColor(0XFFBBBBBB);
        // The number of decimals shown on the price axis follows the symbol.
        chart.setMpriceMantissa(decimals);
        chart.setLatitudeFontColor(0XFF888888);
        chart.setDisplayAxisXTitle(true);
        chart.setDisplayAxisYTitle(true);
        chart.setDisplayLatitude(true);
        chart.setDisplayLongitude(true);
        chart.setBackgroudColor(Color.BLACK);
        chart.setShowXLine(false);
        chart.setShowYLine(false);
        chart.postInvalidate();
    }

    /**
     * Truncates toward negative infinity at decimals places, e.g. with 3 decimals 1.23456 becomes
     * floor(1234.56)/1000 = 1.234.
     */
    public double roundPrice(double d) {
        return Math.floor(d * Math.pow(10, decimals)) / Math.pow(10, decimals);
    }

    /**
     * Only stores the value; it takes effect on the next loadChartConfig call, which onCreateView
     * makes.
     */
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }


    /**
     * Handles both actions, though each instance is registered for only one of them.
     */
    class ChartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart".equals(action)) {

                // Reconnecting also resends INITCHART from onConnect before the ONECHART below can
                // be answered.
                if (!socketClient.isConnected()) {
                    socketClient.connect();
                }
                socketClient.send(oneChartCommand + chartTableName + "\"}");

            }

            if("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION".equals(action)) {
                // 更新当前报价
                    String symbolPrice = settings.getPriceString(symbol);

                    if(symbolPrice != null && !symbolPrice.equals("")) {
                        String[] prices = symbolPrice.split(",");
                        // Uses the rounded midpoint of the first two values, e.g. "1.25,1.75"
                        // gives 1.5.
                        chart.setRefreshPrice(roundPrice((Double.parseDouble(prices[0]) + Double.parseDouble(prices[1])) / 2));
                        chart.postInvalidate();
                    }

            }
        }
    }
}

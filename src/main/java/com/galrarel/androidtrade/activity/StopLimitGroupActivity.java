/*
 * Builds and sends an OPENSTOPLIMITGROUP request that attaches a stop price and a limit price,
 * each with a size, to the order number passed in the launching intent, either as a new group or
 * as an edit of an existing one. onCreate reads the product's price config and size steps from
 * local stores, fills the form, and registers a receiver that keeps the clock and market price
 * current. The checkbox and arrow handlers derive and nudge prices. On submit, the shown step
 * sizes are scaled back through the multiplier, the JSON is built, and a new WebSocket sends it
 * once connected. The Handler turns the reply into a result dialog.
 */
package com.galrarel.androidtrade.activity;

import android.annotation.SuppressLint;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.GroupList;
import com.galrarel.androidtrade.bean.TradeStatic;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.pricedb.ChartIdGenerator;
import app.pricedb.PriceDao;

import http.HttpHeader;

import config.AppConfig;

import dialog.LoadingDialog;

/**
 * The Handler below is an anonymous inner class holding the activity; the HandlerLeak lint
 * suppression covers that.
 */
@SuppressLint("HandlerLeak")
public class StopLimitGroupActivity extends TimeActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView appTimeView;
    private TextView userIdView;
    private TextView lossMultipleView;
    private TextView profitMultipleView;
    /**
     * Shows the first comma-separated price field when buySell is 1 and the second otherwise, both
     * at start and on every price broadcast.
     */
    private TextView marketPriceView;
    private TextView productView;
    private TextView addNumView;
    private Button backButton;
    private CheckBox lossCheck;
    private CheckBox profitCheck;
    private RadioButton newLossRadio;
    private RadioButton newProfitRadio;
    private RadioButton lossPliqButton;
    private RadioButton profitPliqButton;
    private EditText stopLossEdit;
    private EditText stopProfitEdit;
    private Button lossLeftButton;
    private Button lossRightButton;
    private Button profitLeftButton;
    private Button profitRightButton;
    private Button submitButton;
    private Spinner validitySpinner;
    private Spinner lossHandsSpinner;
    private Spinner profitHandsSpinner;
    /**
     * 本地广播的接收器(实时更新时间和行情)
     */
    private MarketReceiver timeReceiver;
    /**
     * Source of the comma-separated price string per product, read in onCreate, in the receiver
     * and when a checkbox is ticked; its database is closed in onDestroy.
     */
    private PriceDao quoteStore;
    /**
     * Supplies the "_"-separated price config, the size step list and the error texts for reply
     * codes; closed in onDestroy.
     */
    private ChartIdGenerator productCache;
    /**
     * A new client is created on every submit; it is read by the success dialog and by onDestroy.
     */
    WebSocketClient webSocket;
    /**
     * Raw list of headers handed to each WebSocketClient built in connectSocket.
     */
    List headers;
    private DecimalFormat priceFormat;

    //保存价格
    private double lossPrice;
    /**
     * Hold the last derived or nudged price, but submitOrder sends the text of the edit fields,
     * not these values.
     */
    private double profitPrice;

    //填写止损 止盈前策略
    private boolean profitReady = false;
    /**
     * lossReady follows the loss checkbox and profitReady the profit checkbox.
     */
    private boolean lossReady = false;

    /**
     * Replaced in onCreate by the third field of the price config; sets both the shown decimals
     * and the arrow step size.
     */
    private int decimalDigits = 5;
    /**
     * 1 selects the first price field for display and derives the stop below and the limit above
     * it; any other value uses the second field with the directions reversed.
     */
    private int buySell = 1;

    /**
     * Taken from the "sOdd" extra and sent as ORDERNO.
     */
    private String orderNo;
    private String productCode;
    /**
     * Sent as DURATION; the validity spinner sets "1", "2" or "3" for its first three positions.
     */
    private String duration = "1";
    //两个止损和止盈下单条件
    private String stopDealType = "3";
    /**
     * Set to "1" by the new_profit radio and "3" by profit_pliq; the default equals the pliq
     * value, so an untouched form sends "3" for both sides.
     */
    private String limitDealType = "3";

    /**
     * Wire sizes, equal to step size × multiplier. submitOrder zeroes a side that is off, while
     * the Default copies keep the unzeroed value so the Handler can restore it after a failed
     * reply.
     */
    private String stopAmount = "0.1";
    private String limitAmount = "0.1";
    private String stopAmountDefault = "0.1";
    private String limitAmountDefault = "0.1";
    /**
     * Last field of the size step string; steps are divided by it for display and multiplied by it
     * before sending.
     */
    private double multiplier = 0;
    String[] validityOptions;
    /**
     * Written by submitOrder and read in the socket's onConnect, so it must be assigned before
     * connectSocket runs.
     */
    String requestJson;
    //loss
    String[] stopLossSteps;
    //stop profit置位limit loss
    String[] limitLossSteps;
    /**
     * Created on the first submit and reused afterwards; dismissed by the reply or cancelled by
     * the 8-second timer.
     */
    private LoadingDialog submitDialog;
    ChartIdGenerator configStore;

    /**
     * Runs on the main thread, so socket replies posted from the client's callback can touch views
     * and dialogs.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 4624) {
                // Dismissed before parsing, so the loading dialog closes even when the reply is
                // not valid JSON.
                submitDialog.dismiss();
                String backMsg = msg.obj.toString();
                try {
                    JSONObject jo = new JSONObject(backMsg);
                    // Replies of any other type are dropped without a dialog.
                    if (jo.getString("type").equals("OPENSTOPLIMITGROUP")) {
                        JSONObject msgObj = jo.getJSONObject("message");
                        String res = msgObj.getString("OPENSTOPLIMITGROUP");
                        //1.如果取到100跳转到组合页面，返回否则继续
                        //2.否则按返回的代码取出对应的提示
                        String error = "";
                        // Code "100" means success. Its message is looked up under key "100",
                        // TradeStatic.isGrRem is set, and the type-0 dialog leads back to
                        // StoreGroupActivity, which then reloads.
                        if(res.equals("100")){
                            error = productCache.getErrorMessage(100 + "");
                            TradeStatic.isGrRem = true;
                            showError(error,0);
                            return ;
                        }
                        // A failure code is looked up with a one-character prefix: for example,
                        // reply "05" reads key "205" when the alternate set is on, else "105".
                        if (AppConfig.isAlternateCodeSet()) {
                            error = productCache.getErrorMessage(2 + res);
                        }else {
                            error = productCache.getErrorMessage(1 +res);
                        }
                        showError(error,1);
                        // Puts back the amounts computed from the hands fields before submitOrder
                        // zeroed any disabled side.
                        stopAmount = stopAmountDefault;
                        limitAmount = limitAmountDefault;
                    }
                } catch (JSONException e) {
                    // A malformed reply only prints a stack trace; the user sees no dialog.
                    e.printStackTrace();
                }
            }
        }

        ;
    };

    /**
     * One receiver handles both the clock tick and the price change; it is unregistered in
     * onDestroy.
     */
    private void registerReceivers() {
        // 行情价格倒计时
        timeReceiver = new MarketReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
        filter.addAction("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");

        // Android 13 and later take an export flag; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(timeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(timeReceiver, filter);
        }
    }

    class MarketReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION".equals(action)) {
                // Expects the time broadcast to carry a "time" extra.
                String time = intent.getExtras().getString("time");
                appTimeView.setText(time);
            } else if ("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION".equals(action)) {
                // The broadcast carries no price; the current string is re-read from the store for
                // this product.
                String priceStr = quoteStore.getPriceString(productCode);
                String[] priceArray = priceStr.split(",");
                if (buySell == 1) {
                    marketPriceView.setText(priceArray[0]);
                } else {
                    marketPriceView.setText(priceArray[1]);
                }
            }
        }

        ;
    }

    /**
     * Routes every registered button. The price arrows move a price by one step, the radios pick
     * the deal type per side, and the hands arrows walk the size step arrays.
     */
    @SuppressLint({"ShowToast", "NonConstantResourceId"})
    @Override
    public void onClick(View v) {
        double dval;
        switch (v.getId()) {
            case R.id.back:
                StopLimitGroupActivity.this.finish();
                break;
            case R.id.loss_left:
                // The arrows are clickable only while their checkbox is on, when the field holds a
                // formatted price, so the text parses as a number.
                dval = Double.parseDouble(String.valueOf(stopLossEdit.getText()));
                lossPrice = stepDown(dval);
                stopLossEdit.setText(formatPrice(lossPrice, decimalDigits));
                break;
            case R.id.loss_right:
                dval = Double.parseDouble(String.valueOf(stopLossEdit.getText()));
                lossPrice = stepUp(dval);
                stopLossEdit.setText(formatPrice(lossPrice, decimalDigits));
                break;
            case R.id.profit_left:
                dval = Double.parseDouble(String.valueOf(stopProfitEdit.getText()));
                profitPrice = stepDown(dval);
                stopProfitEdit.setText(formatPrice(profitPrice, decimalDigits));
                break;
            case R.id.profit_right:
                dval = Double.parseDouble(String.valueOf(stopProfitEdit.getText()));
                profitPrice = stepUp(dval);
                stopProfitEdit.setText(formatPrice(profitPrice, decimalDigits));
                break;
            case R.id.submit:
                // At least one side must be ticked; otherwise a toast is shown and nothing is
                // sent.
                if (!lossReady && !profitReady) {
                    Toast.makeText(this, R.string.toastlimit, Toast.LENGTH_SHORT).show();
                    break;
                }
                submitOrder();
                break;
            // The radios only set the deal-type strings; the checkbox state decides whether a side
            // is sent at all.
            case R.id.new_loss:
                stopDealType = "1";
                break;
            case R.id.loss_pliq:
                stopDealType = "3";
                break;
            case R.id.new_profit:
                limitDealType = "1";
                break;
            case R.id.profit_pliq:
                limitDealType = "3";
                break;
            case R.id.stop_loss_left:
                // Clamped at both ends, so with three steps at index 2, "right" stays at 2 and
                // "left" from 0 stays at 0.
                stopLossIndex--;
                if(stopLossIndex <= 0) stopLossIndex = 0;
                stopLossHandsEdit.setText(stopLossSteps[stopLossIndex]);
                break;
            case R.id.stop_loss_right:
                stopLossIndex++;
                if(stopLossIndex >= stopLossSteps.length -1) stopLossIndex = stopLossSteps.length -1 ;
                stopLossHandsEdit.setText(stopLossSteps[stopLossIndex]);
                break;
            case R.id.limit_loss_left:
                limitLossIndex--;
                if(limitLossIndex <= 0) limitLossIndex = 0;
                limitLossHandsEdit.setText(limitLossSteps[limitLossIndex]);
                break;
            case R.id.limit_loss_right:
                limitLossIndex++;
                if(limitLossIndex >= limitLossSteps.length -1) limitLossIndex = limitLossSteps.length -1;
                limitLossHandsEdit.setText(limitLossSteps[limitLossIndex]);
                break;
        }
    }


    /**
     * The hands fields are read as free text, not as the step arrays. An empty field counts as
     * "0", and each value is scaled by the multiplier. A side that is unticked or has no price
     * sends "0" for both price and amount.
     */
    private void submitOrder() {
        if (submitDialog == null) {
            submitDialog = new LoadingDialog(this, 0, getResources().getString(R.string.submitting));
        }
        submitDialog.show();

        String hands = TextUtils.isEmpty(limitLossHandsEdit.getText().toString()) ? "0" : limitLossHandsEdit.getText().toString() ;
        // Example: hands "2.0" with multiplier 10 gives limitAmount "20.0".
        limitAmount =  String.valueOf(Double.parseDouble(hands) * multiplier);
        limitAmountDefault = limitAmount;
        hands = TextUtils.isEmpty(stopLossHandsEdit.getText().toString()) ? "0" : stopLossHandsEdit.getText().toString() ;
        stopAmount = String.valueOf(Double.parseDouble(hands) * multiplier);
        stopAmountDefault = stopAmount;

        String stopLoss = String.valueOf(stopLossEdit.getText());
        // Checked after the amounts are computed, so the zero overrides them while the Default
        // copies keep the computed values.
        if (String.valueOf(stopLossEdit.getText()).equals("") || (!lossReady)) {
            stopAmount = "0";
            stopLoss = "0";
        }
        String limitLoss = String.valueOf(stopProfitEdit.getText());
        if (String.valueOf(stopProfitEdit.getText()).equals("") || (!profitReady)) {
            limitAmount = "0";
            limitLoss = "0";
        }

        String[] accountInfos = AppConfig.getLoginInfo();
       // Every value goes through JSONObject.quote, so each is sent as an escaped JSON string; the
       // closing brace is added on the next step.
       requestJson = "{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENSTOPLIMITGROUP\",\"ORDERNO\":" + JSONObject.quote(orderNo)
                + ",\"STOP\":" + JSONObject.quote(stopLoss) + ",\"LIMIT\":" + JSONObject.quote(limitLoss)
                + ",\"STOPAMOUNT\":" + JSONObject.quote(stopAmount) + ",\"LIMITAMOUNT\":" + JSONObject.quote(limitAmount)
                + ",\"STOPDEALTYPE\":" + JSONObject.quote(stopDealType) + ",\"LIMITDEALTYPE\":" + JSONObject.quote(limitDealType)
                + ",\"DURATION\":" + JSONObject.quote(duration) + ",\"ACCOUNT\":" + JSONObject.quote(accountInfos[0])
                + ",\"INPUTUSER\":" + JSONObject.quote(accountInfos[1]) + ",\"LOGINID\":" + JSONObject.quote(accountInfos[2]);
        // Only an edit carries the existing group's order number, letting the request replace
        // rather than add.
        requestJson = isEdit ?  requestJson+ ",\"EditStopLimitGroupOrderNo\":" + JSONObject.quote(editOrderNo) + "}" :
                requestJson + "}";

        // Must follow the JSON assembly above, since onConnect sends whatever requestJson holds at
        // that moment.
        connectSocket();
        // Background timer: if no reply has dismissed the dialog within 8 seconds, it is cancelled
        // so the form is usable again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(8000);
                    if (submitDialog.isShowing()) {
                        submitDialog.cancel();

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posting to the spinner's queue defers the lookup until the view has processed its pending
     * work. A value missing from the adapter leaves the selection unchanged. onEachItem runs once,
     * after the lookup, whether or not a match was found.
     */
    private void selectSpinnerItem(Spinner spinner, ArrayAdapter adapter, String value, Runnable onEachItem) {
        spinner.post(new Runnable() {
            @Override
            public void run() {
                int position = adapter.getPosition(value);
                if (position >= 0) {
                    spinner.setSelection(position);
                }

                if (onEachItem != null) {
                    onEachItem.run();
                }
            }
        });
    }

    /**
     * Each call replaces webSocket with a new client built from the configured server URL plus
     * socket path, and connects it asynchronously.
     */
    private void connectSocket() {
        try {
            String url = AppConfig.getServerUrl() + AppConfig.getSocketPath();
            webSocket = new WebSocketClient(URI.create(url), new WebSocketClient.Listener() {
                @Override
                public void onConnect() {
                    // The request is sent only after the connection opens; nothing is queued
                    // before that.
                    webSocket.send(requestJson);
                }

                @Override
                public void onMessage(String dataStr) {
                    Message message = new Message();
                    message.obj = dataStr;
                    // Tagged with the code the Handler checks, so the reply is processed on the
                    // main thread.
                    message.what = 4624;
                    handler.sendMessage(message);
                }

                @Override
                public void onMessage(byte[] data) {
                }

                @Override
                public void onDisconnect(int code, String reason) {
                }

                // Disconnects and errors are not reported; in those cases the 8-second timer in
                // submitOrder is what closes the loading dialog.
                @Override
                public void onError(Exception error) {
                }
            }, headers);
            webSocket.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each toggle first clears the price, disables the arrows and drops the ready flag. Ticking
     * then derives a default price from the current quote and re-enables them. An unticked side
     * therefore submits as "0".
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.loss_check:
                stopLossEdit.setText("");
                lossLeftButton.setClickable(false);
                lossRightButton.setClickable(false);
                lossReady = false;
                if (isChecked) {
                    String priceStr = quoteStore.getPriceString(productCode);
                    String[] priceArray = priceStr.split(",");
                    String pointConfig = productCache.getPriceConfig(productCode);
                    String[] pointArray = pointConfig.split("_");
                    // Offset = config field 0 / 10^field 1. Example: buy price 1.23450 with config
                    // "20_4_5" gives 1.2345 − 20/10^4 = 1.2325, shown as "1.23250".
                    lossPrice = (buySell == 1) ?
                            Double.parseDouble(priceArray[0]) - Double.parseDouble(pointArray[0])
                                    / Math.pow(10, Integer.parseInt(pointArray[1]))
                            : Double.parseDouble(priceArray[1]) + Double.parseDouble(pointArray[0])
                            / Math.pow(10, Integer.parseInt(pointArray[1]));

                    stopLossEdit.setText(formatPrice(lossPrice, decimalDigits));
                    lossLeftButton.setClickable(true);
                    lossRightButton.setClickable(true);
                    lossReady = true;
                }
                break;
            case R.id.Profit_check:
                stopProfitEdit.setText("");
                profitLeftButton.setClickable(false);
                profitRightButton.setClickable(false);
                profitReady = false;
                if (isChecked) {
                    String priceStr = quoteStore.getPriceString(productCode);
                    String[] priceArray = priceStr.split(",");
                    String pointConfig = productCache.getPriceConfig(productCode);
                    String[] pointArray = pointConfig.split("_");
                    // Mirror of the stop: with the same numbers, a buy gets 1.2345 + 0.002 =
                    // 1.2365, while any other buySell subtracts the offset from the second price
                    // field.
                    profitPrice = (buySell == 1) ? Double.parseDouble(priceArray[0]) + Double.parseDouble(pointArray[0])
                            / Math.pow(10, Integer.parseInt(pointArray[1]))
                            : Double.parseDouble(priceArray[1]) - Double.parseDouble(pointArray[0])
                            / Math.pow(10, Integer.parseInt(pointArray[1]));

                    stopProfitEdit.setText(formatPrice(profitPrice, decimalDigits));
                    profitLeftButton.setClickable(true);
                    profitRightButton.setClickable(true);
                    profitReady = true;
                }
                break;

        }

    }

    /**
     * Builds a pattern with lotDigit zeros after the point and always keeps them, so 1.2325 with 5
     * digits becomes "1.23250"; the shared priceFormat is rebuilt on each call.
     */
    public String formatPrice(double price, int lotDigit) {
        String formatStr = "";
        for (int i = 0; i < lotDigit; i++) {
            formatStr = formatStr + "0";
        }
        priceFormat = new DecimalFormat("0." + formatStr);
        return priceFormat.format(price);
    }

    /**
     * The last "_" field is the multiplier, and every earlier field divided by it becomes a step.
     * For example, "10_20_50_10" gives multiplier 10, steps "1.0", "2.0", "5.0" and the label
     * "×10". The string needs at least two fields, or the step arrays are empty and reading the
     * first step throws.
     */
    public void applyMultiples(double remainingAmount, String multipleStrs) {
        String[] multipleArray = multipleStrs.split("_");
        int multipleLength = multipleArray.length - 1;
        multiplier = Double.parseDouble(multipleArray[multipleArray.length - 1]);
        stopLossSteps = new String[multipleLength];
        limitLossSteps = new String[multipleLength];
        for (int i = 0; i < multipleLength; i++) {
            stopLossSteps[i] = String.valueOf(Double.parseDouble(multipleArray[i]) / multiplier);
            limitLossSteps[i] = String.valueOf(Double.parseDouble(multipleArray[i]) / multiplier);
        }

        lossMultipleView.setText("×" + multipleArray[multipleLength]);
        profitMultipleView.setText("×" + multipleArray[multipleLength]);

        stopLossHandsEdit.setText(stopLossSteps[0]);
        limitLossHandsEdit.setText(limitLossSteps[0]);
    }

    int errorType = 0;
    /**
     * errorType is kept in a field because the button listener reads it only when clicked. Type 0
     * disconnects the socket and returns to StoreGroupActivity, while type 1 just closes the dialog. A
     * null or empty message falls back to otherError.
     */
    protected void showError(String error,int type) {
        errorType = type;
        if(error == null || error.equals("")){
            error = getResources().getString(R.string.otherError);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(type == 0 ? R.string.MyApplication02:R.string.AppException01);
        builder.setMessage(error);
        builder.setPositiveButton(R.string.AppException03,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(errorType == 0){
                            // Type 0 is shown only from the Handler after a socket reply, so
                            // webSocket is set when this runs.
                            webSocket.disconnect();
                            finish();
                    }
                }
                });
        builder.create().show();
    }

    /**
     * Moves one unit at the 10^-(decimalDigits-1) place: with 5 digits, 1.2325 × 10^4 = 12325,
     * minus 1 is 12324, giving 1.2324. Being double arithmetic, formatPrice is what trims the
     * result for display.
     */
    public double stepDown(double num) {
        return (num * Math.pow(10, decimalDigits - 1) - 1) / Math.pow(10, decimalDigits - 1);
    }

    /**
     * Same scale as stepDown, plus one unit: with 5 digits, 1.2325 becomes 1.2326.
     */
    public double stepUp(double num) {
        return (num * Math.pow(10, decimalDigits - 1) + 1) / Math.pow(10, decimalDigits - 1);
    }

    /**
     * Positions in the step arrays for the hands arrows; set in onCreate from the matched size,
     * then kept within the array bounds by onClick.
     */
    int stopLossIndex = 0;
    int limitLossIndex = 0;

    //编辑数据
    private boolean isEdit = false;
    private String editOrderNo = "";
    /**
     * Order matters here. The price config sets decimalDigits and applyMultiples fills the steps
     * and multiplier before any price or size is shown, and the check listeners are attached
     * before edit mode ticks the boxes. The "stLimit" bundle and its product, buy/sell and order
     * extras are required.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configStore = new ChartIdGenerator(this);
        setContentView(R.layout.stoplimitgroup_add);
        // Headers attached to every WebSocket connection this screen opens.
        headers = Arrays.asList(new HttpHeader("Cookie", "session=abcd"));
        appTimeView = findViewById(R.id.app_time);
        userIdView = findViewById(R.id.user_id);
        lossMultipleView = findViewById(R.id.loss_multiple);
        profitMultipleView = findViewById(R.id.profit_multiple);
        marketPriceView = findViewById(R.id.market_Price);
        productView = findViewById(R.id.product);
        addNumView = findViewById(R.id.add_num);
        backButton = findViewById(R.id.back);
        lossCheck = findViewById(R.id.loss_check);
        profitCheck = findViewById(R.id.Profit_check);
        newLossRadio = findViewById(R.id.new_loss);
        newProfitRadio = findViewById(R.id.new_profit);
        lossPliqButton = findViewById(R.id.loss_pliq);
        profitPliqButton = findViewById(R.id.profit_pliq);
        stopLossEdit = findViewById(R.id.stoplossprice);
        stopProfitEdit = findViewById(R.id.stopProfitprice);
        lossLeftButton = findViewById(R.id.loss_left);
        lossRightButton = findViewById(R.id.loss_right);
        profitLeftButton = findViewById(R.id.profit_left);
        profitRightButton = findViewById(R.id.profit_right);
        submitButton = findViewById(R.id.submit);
        validitySpinner = findViewById(R.id.validity_spinner);
        lossHandsSpinner = findViewById(R.id.loss_hands);
        profitHandsSpinner = findViewById(R.id.profit_hands);

        stopLossHandsEdit = findViewById(R.id.stop_loss_hands);
        stopLossLeftButton = findViewById(R.id.stop_loss_left);
        stopLossRightButton = findViewById(R.id.stop_loss_right);
        limitLossHandsEdit = findViewById(R.id.limit_loss_hands);
        limitLossLeftButton = findViewById(R.id.limit_loss_left);
        limitLossRightButton = findViewById(R.id.limit_loss_right);

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("stLimit");
        productCode = bundle.getString("sProduct");
        quoteStore = new PriceDao(this);
        productCache = new ChartIdGenerator(this);
        double remainingAmount = bundle.getDouble("sNum");
        String multiples=productCache.getHands(productCode);
        String pointConfig = productCache.getPriceConfig(productCode);
        String[] pointArray = pointConfig.split("_");
        // The third price config field; the first two are used later as the point offset and its
        // power of ten.
        decimalDigits = Integer.parseInt(pointArray[2]);
        // Must run before the hands spinners' listeners or any step lookup, which divide and index
        // with the values it sets.
        applyMultiples(remainingAmount, multiples);
        buySell = Integer.parseInt(bundle.getString("sBuysell"));
        addNumView.setText(bundle.getString("sOdd"));
        orderNo = bundle.getString("sOdd");
        userIdView.setText(AppConfig.getUserId());
        productView.setText(bundle.getString("sProductCH"));
        String priceStr = quoteStore.getPriceString(productCode);
        String[] priceArray = priceStr.split(",");
        if (buySell == 1) {
            marketPriceView.setText(priceArray[0]);
        } else {
            marketPriceView.setText(priceArray[1]);
        }

        validityOptions = getResources().getStringArray(R.array.validity);
        backButton.setOnClickListener(this);
        lossLeftButton.setOnClickListener(this);
        lossRightButton.setOnClickListener(this);
        profitLeftButton.setOnClickListener(this);
        profitRightButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        newLossRadio.setOnClickListener(this);
        newProfitRadio.setOnClickListener(this);
        lossPliqButton.setOnClickListener(this);
        profitPliqButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        stopLossLeftButton.setOnClickListener(this);
        stopLossRightButton.setOnClickListener(this);
        limitLossLeftButton.setOnClickListener(this);
        limitLossRightButton.setOnClickListener(this);

        // Placed after setOnClickListener, which itself makes a view clickable; the price arrows
        // stay inert until a checkbox is ticked.
        profitLeftButton.setClickable(false);
        profitRightButton.setClickable(false);
        lossLeftButton.setClickable(false);
        lossRightButton.setClickable(false);

        // Attached before edit mode calls setChecked, so ticking a box there runs onCheckedChanged
        // and enables the side.
        profitCheck.setOnCheckedChangeListener(this);
        lossCheck.setOnCheckedChangeListener(this);


        registerReceivers();

        final ArrayAdapter validity = new ArrayAdapter(this, R.layout.limited_spinner, validityOptions);
        validitySpinner.setAdapter(validity);
        validitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions past 2 leave duration at its previous value.
                if (position == 0) {
                    duration = "1";
                } else if (position == 1) {
                    duration = "2";
                } else if (position == 2) {
                    duration = "3";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Picking a hands item converts the step back to a wire amount; for example, step "2.0"
        // with multiplier 10 gives "20.0".
        profitHandsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                limitAmount = String.valueOf(Double.parseDouble(limitLossSteps[position]) * multiplier);
                limitAmountDefault = limitAmount;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        lossHandsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                stopAmount = String.valueOf(Double.parseDouble(stopLossSteps[position]) * multiplier);
                stopAmountDefault = stopAmount;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //编辑初始化

        GroupList grList = (GroupList)bundle.getSerializable("group");
        // Edit mode expects the "group" extra; without it, an edit would fail reading grList.
        isEdit = bundle.getBoolean("isEdit",false);

        if(isEdit){
            editOrderNo = grList.getStopLimitGroupOrderNo();
            String stopOdd = grList.getgrStopOdd();
            String profitOdd = grList.getgrProfitOdd();
            //同时存在 或者单个存在
            if(!TextUtils.isEmpty(stopOdd)){
                // This fires onCheckedChanged, which fills a derived price; the stored price on
                // the next step then overwrites it.
                lossCheck.setChecked(true);
                stopLossEdit.setText(grList.getgrStopPrice());

                //赋值多单并选中
                if(stopLossSteps != null) {
                    //匹配某个多单
                    String stopNum = grList.getgrStopNum();
                    // A stored size that equals a step string exactly (e.g. "2.0", not "2") selects
                    // that step; any other size is shown as stored and the steps start from the first.
                    int Index = -1;
                    for (int i = 0; i < stopLossSteps.length; i++) {
                        if (stopLossSteps[i].equals(stopNum)) {
                            Index = i;
                            break;
                        }
                    }
                    stopLossIndex = Math.max(Index, 0);
                    stopLossHandsEdit.setText(Index < 0 ? stopNum : stopLossSteps[Index]);
                }

               // Matches the stored type against the new_order string; anything else ticks pliq
               // and keeps stopDealType at its default "3".
               if(grList.getgrStopType().equals(getResources().getString(R.string.new_order))){
                   newLossRadio.setChecked(true);
                   stopDealType = "1";
               }else {
                   lossPliqButton.setChecked(true);
               }
            }
            if(!TextUtils.isEmpty(profitOdd)){
                profitCheck.setChecked(true);
                stopProfitEdit.setText(grList.getgrProfitPrice());

                //赋值多单并选中
                if(limitLossSteps != null) {
                    //匹配某个多单
                    String stopNum = grList.getgrProfitNum();
                    int Index = -1;
                    for (int i = 0; i < limitLossSteps.length; i++) {
                        if (limitLossSteps[i].equals(stopNum)) {
                            Index = i;
                            break;
                        }
                    }
                    limitLossIndex = Math.max(Index, 0);
                    limitLossHandsEdit.setText(Index < 0 ? stopNum : limitLossSteps[Index]);
                }

                if(grList.getgrProfitType().equals(getResources().getString(R.string.new_order))){
                    newProfitRadio.setChecked(true);
                    limitDealType = "1";
                }else {
                    // The validity spinner is then set to the stored group's value by text match,
                    // after the spinner has processed pending work.
                    profitPliqButton.setChecked(true);
                }
            }
            //显示时间
            selectSpinnerItem(validitySpinner,validity,grList.getGroupDeid(),new Runnable(){
                @Override
                public void run() {
                }
            });
        }else {
            //显示平仓多单

            String result = bundle.getString("amount");
            // The amount extra is converted to step units before matching, for example "20" with
            // multiplier 10 becomes "2.0". With no exact string match, both sides fall back to the
            // first step.
            result = String.valueOf(Double.parseDouble(result) / multiplier);

            if(stopLossSteps != null) {
                //匹配某个多单
                int Index = 0;
                for (int i = 0; i < stopLossSteps.length; i++) {
                    if (stopLossSteps[i].equals(result)) {
                        Index = i;
                        break;
                    }
                }
                stopLossIndex = Index;
                stopLossHandsEdit.setText(stopLossSteps[Index]);
            }

            if(limitLossSteps != null) {
                //匹配某个多单
                int Index = 0;
                for (int i = 0; i < limitLossSteps.length; i++) {
                    if (limitLossSteps[i].equals(result)) {
                        Index = i;
                        break;
                    }
                }
                limitLossIndex = Index;
                limitLossHandsEdit.setText(limitLossSteps[Index]);
            }
        }
    }


    /**
     * Hands fields and arrows for each side, bound in onCreate and driven by stopLossIndex and
     * limitLossIndex.
     */
    private EditText stopLossHandsEdit;
    private Button stopLossLeftButton;
    private Button stopLossRightButton;
    private EditText limitLossHandsEdit;
    private Button limitLossLeftButton;
    private Button limitLossRightButton;
    /**
     * Releases what onCreate and submits opened: the receiver, both local stores, and the last
     * socket if it is still connected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(timeReceiver);
        quoteStore.closeDatabase();
        productCache.close();
        if (null != webSocket && webSocket.isConnected()) {
            webSocket.disconnect();
        }
    }
}

/*
 * Lets the user set, change or delete the stop-loss or take-profit price of one held order, and
 * sends each request over a WebSocket. onCreate reads the order from the "stores" bundle. It
 * derives a price format, a price step and a starting price from the product's price
 * configuration, then asks the server for the order's current stop or limit. Each request is first
 * stored in requestMessage, then sent by a fresh socket once it connects. Replies pass through
 * messageHandler: one containing ProductId sets the validity spinner, a bare GETSTOPLIMIT echo
 * only closes the loading dialog, and the rest become a result dialog. A successful submit flags
 * StorageFragment for refresh and closes the screen.
 */
package com.galrarel.androidtrade.activity;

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
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.fragment.StorageFragment;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.pricedb.ChartIdGenerator;

import http.HttpHeader;
import config.AppConfig;
import dialog.LoadingDialog;

public class StorageStopPrice extends TimeActivity implements View.OnClickListener {
    private Button backButton;
    /**
     * Created lazily by showProgress on the first OK or delete click, so it stays null until then.
     */
    private LoadingDialog progressDialog; //加载中progressBar
    private TextView oddView, productView, buySellView, amountView, userIdView;
    /**
     * Opened in onCreate only to read the product's price configuration, and closed right after.
     */
    private ChartIdGenerator helper;
    private EditText priceEdit;
    private ImageView subImage, addImage;
    private String stopType; //订单操作类型
    private String orderNo; //订单委托编号
    /**
     * buySell is "1" for a buy order, and anything else is treated as a sell. priceText is the
     * starting price in the edit box and anchors both price ranges.
     */
    private String buySell, ndigitFormat, priceText;
    private Bundle bundle = null;
    private Button deleteButton, okButton;
    /**
     * Built from ndigitParts[2]: "3" gives the pattern 0.000, so every displayed price has exactly
     * that many decimals.
     */
    private DecimalFormat priceFormat;
    /**
     * currentPrice is the value the add and subtract buttons move, by step. step is ndigitParts[0]
     * / 10^(ndigitParts[1]+1), one tenth of the offset calcPrice applies. It stays 0 if the
     * configuration cannot be parsed, and then the buttons leave the price unchanged.
     */
    private double currentPrice, step = 0;
    private String[] ndigitParts; //ndigitParts[0]:精度； ndigitParts[1]:负指数位数； ndigitParts[2]:小数位数
    /**
     * Replaced by a new client on every connectSocket call; onDestroy disconnects whichever one is
     * current.
     */
    private WebSocketClient webSocket;
    /**
     * Spinner position i maps to durations[i], so the validity array resource must list its labels
     * in this order, with no more than three entries.
     */
    private String[] durations = {"1", "2", "3"}; //有效期时效
    private String duration;  //有效期时效
    /**
     * Static: reset to -1 in onCreate and then set from the bundle, so it holds the list position
     * of the edited order, or -1 when no order was passed.
     */
    public static int position;
    /**
     * Index 1 is written by submitStopLimit with the typed price and by sendOpenStopLimit with
     * "0".
     */
    public static String[] lastStopValues = new String[2]; // 保存止损止盈的类型和提交的值
    private LoadingDialog loadingDialog; //等待中dialog
    /**
     * The JSON that the next socket sends in onConnect; it must be assigned before connectSocket
     * is called.
     */
    private String requestMessage = null;
    private TimeReceiver receiver;
    private TextView lossEarnView, titleView, priceRangeView;
    private String stopLossRange, stopProfitRange;  // 止损的价格范围  和  止盈的价格范围

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_stopprice);
        position = -1; // 使用止损止盈界面之前，要赋值成-1
        initViews();
        helper = new ChartIdGenerator(this);
        userIdView.setText(AppConfig.getUserId());
        registerTimeReceiver();
        Intent in = getIntent();
        // All order-specific setup below depends on this bundle; without it only the views, the
        // clock and the validity spinner are set up.
        bundle = in.getBundleExtra("stores");


        if (bundle != null) {
            // Returns three underscore-separated numbers that drive the decimal format, the step
            // and the default offset.
            ndigitFormat = helper.getPriceConfig(bundle.getString("sProduct"));
            helper.close();
            orderNo = bundle.getString("sOdd");
            stopType = bundle.getString("sloss");
            lastStopValues[0] = bundle.getString("sloss"); // 保存最初的止损止盈的类型
            buySell = bundle.getString("sBuysell");
            position = bundle.getInt("position");
            oddView.setText(orderNo);
            productView.setText(bundle.getString("sProductCH"));
            // sAmount arrives as a decimal string; intValue truncates it, so "3.0" shows as 3.
            amountView.setText(Double.valueOf(bundle.getString("sAmount")).intValue() + "");

            try {
                // Builds the decimal pattern from the third part, e.g. "5_2_3" gives 0.000;
                // calcPrice builds the same pattern again on the unset branch.
                ndigitParts = ndigitFormat.split("_");
                String priceFmt = "";
                for (int i = 0; i < Integer.parseInt(ndigitParts[2]); i++) {
                    priceFmt = priceFmt + "0";
                }
                priceFormat = new DecimalFormat("0." + priceFmt);
            } catch (Exception e) {
            }
            // An unset price is derived from the open price by calcPrice, which also sets
            // currentPrice and step. A stored price is used as it is, and only step is computed
            // here.
            if (Double.parseDouble(bundle.getString("sLosspro")) == 0) {//0为没设置过
                priceText = calcPrice(bundle.getString("sloss"), bundle.getString("sBuysell"), bundle.getString("sprice"),
                        ndigitFormat);
            } else {
                priceText = bundle.getString("sLosspro");
                currentPrice = Double.parseDouble(priceText);
                try {
                    // Same step as calcPrice: for "5_2_3" it is 5 / 10^3 = 0.005.
                    step = Double.parseDouble(ndigitParts[0]) / Math.pow(10, Integer.parseInt(ndigitParts[1]) + 1);
                } catch (Exception e) {
                }
            }

            priceEdit.setText(priceText);
            // Ranges span 15% around priceText. For a buy at 100.000 the profit range is
            // 100.000~115.000 and the loss range is 85.000~100.000; a sell swaps which side is
            // loss and which is profit.
            if (buySell.equals("1")) {
                buySellView.setText(R.string.buy);
                stopProfitRange = priceText + "~" + priceFormat.format(Double.parseDouble(priceText) * 1.15);
                stopLossRange = priceFormat.format(Double.parseDouble(priceText) * 0.85) + "~" + priceText;
            } else {
                buySellView.setText(R.string.sell);
                stopLossRange = priceText + "~" + priceFormat.format(Double.parseDouble(priceText) * 1.15);
                stopProfitRange = priceFormat.format(Double.parseDouble(priceText) * 0.85) + "~" + priceText;
            }

            /**
             * 根据Type区分是止损还是止盈
             */
            if (stopType.equals("1")) {
                lossEarnView.setText(R.string.storage_stop_loss);
                titleView.setText(getResources().getString(R.string.storage_stop_price));
                priceRangeView.setText(stopLossRange);
            } else {
                lossEarnView.setText(R.string.stop_profit);
                titleView.setText(getResources().getString(R.string.storage_limit_price));
                priceRangeView.setText(stopProfitRange);
            }

            // The loading dialog stays up until the query reply arrives, the bare echo arrives, or
            // the user presses back.
            showLoading();
            queryStopLimit();

            // Back only dismisses the dialog and is consumed; the query keeps running and its
            // reply is still handled.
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

        // Built outside the bundle check, so the spinner works even without an order; its labels
        // correspond one-to-one with durations.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(StorageStopPrice.this,
                R.layout.layout_spn_login, getResources().getStringArray(R.array.validity));
        durationSpinner.setAdapter(adapter);
        durationSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // This position is the spinner's parameter, not the static field; the
                        // chosen entry sets the duration sent with the next request.
                        duration = durations[position];
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
    }
    /**
     * Created while the activity is constructed on the main thread, so socket callbacks post here
     * to update views there. what 4614 carries a reply for the result dialog; 4615 carries a query
     * reply holding the order's Duration.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 4614) {
                showResultDialog(msg.obj.toString());
            }
            if (msg.what == 4615) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();

                }

                setOrderDuration(msg.obj.toString());
            }
        }
    };

    /**
     * Opens a new socket for each request and sends requestMessage as soon as it connects, so each
     * connection sends one request. Replies are sorted by content: text containing ProductId is
     * the query result, the exact GETSTOPLIMIT echo closes the loading dialog, and everything else
     * goes to the result dialog.
     */
    private void connectSocket() {
        // Every connection carries this fixed Cookie header.
        List<HttpHeader> headers = Arrays.asList(
                new HttpHeader("Cookie", "session=abcd")
        );
        webSocket = new WebSocketClient(URI.create(AppConfig.getServerUrl() + AppConfig.getSocketPath()),
                new WebSocketClient.Listener() {
                    @Override
                    public void onConnect() {
                        // Reads the field at connect time, so a newer assignment made before the
                        // connection opens is what gets sent.
                        webSocket.send(requestMessage);
                    }

                    @Override
                    public void onMessage(String message) {
                        Mylog.myLog("StorageStopPrice    stopConnect" + message);
                        Message msg;

                        if (message.indexOf("ProductId") != -1) {
                            msg = new Message();
                            msg.obj = message;
                            msg.what = 4615;
                        } else {

                            // This exact reply carries no order data, so it only closes the
                            // loading dialog and posts no message.
                            if (message.equals("{\"type\":\"GETSTOPLIMIT\",\"message\":{\"Command\":\"GetStopLimit\"}}")) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                return;
                            }
                            msg = new Message();
                            msg.obj = message;
                            msg.what = 4614;
                        }
                        messageHandler.sendMessage(msg);

                    }

                    // Binary frames, disconnects and errors are ignored, so after a failed
                    // connection an open dialog closes only by the back key or the progress
                    // timeout.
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
        webSocket.connect();
    }

    /**
     * 显示进度框，8秒后仍在显示则自动关闭
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, R.style.CustomProgressDialog);
        }
        progressDialog.show();

        // A new timer thread starts on every call, and each one cancels whatever progress dialog
        // is showing when its 8 seconds end, even if that dialog belongs to a later request.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(8000);
                    if (progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    /**
     * Add and subtract move currentPrice by step and rewrite the edit box, replacing anything
     * typed. OK submits the edit box text, so a typed value is sent even though currentPrice does
     * not follow it.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.store_backButton:
                finish();
                break;
            case R.id.store_add:
                // With step 0.005 and format 0.000, 99.950 becomes 99.955.
                currentPrice = currentPrice + step;
                priceEdit.setText(priceFormat.format(currentPrice));
                break;
            case R.id.store_sub:
                currentPrice = currentPrice - step;
                priceEdit.setText(priceFormat.format(currentPrice));
                break;
            case R.id.store_ok:
                showProgress();
                submitStopLimit();
                break;
            case R.id.store_delete:
                // Delete sends "0" for the edited side instead of a price; see sendOpenStopLimit.
                currentPrice = 0;
                showProgress();
                sendOpenStopLimit();
                break;
        }
    }

    private TextView timeTv;

    /**
     * Must run before any view field is used; onCreate calls it before reading the bundle.
     * duration starts at "1", the value for the spinner's first entry.
     */
    private void initViews() {
        duration = "1";
        timeTv = (TextView) findViewById(R.id.app_time);
        userIdView = (TextView) findViewById(R.id.user_id);
        priceRangeView = (TextView) findViewById(R.id.tv_price_range);
        titleView = (TextView) findViewById(R.id.tv_storage_title);
        backButton = (Button) findViewById(R.id.store_backButton);
        lossEarnView = (TextView) findViewById(R.id.loss_earn);
        deleteButton = (Button) findViewById(R.id.store_delete);
        okButton = (Button) findViewById(R.id.store_ok);
        oddView = (TextView) findViewById(R.id.store_odd);
        productView = (TextView) findViewById(R.id.store_product);
        buySellView = (TextView) findViewById(R.id.store_buysell);
        amountView = (TextView) findViewById(R.id.store_amount);
        priceEdit = (EditText) findViewById(R.id.store_edit);
        subImage = (ImageView) findViewById(R.id.store_sub);
        addImage = (ImageView) findViewById(R.id.store_add);
        durationSpinner = (Spinner) findViewById(R.id.store_spinner);
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        subImage.setOnClickListener(this);
        addImage.setOnClickListener(this);
    }

    private Spinner durationSpinner;

    /**
     * Asks the server for the order's current STOP or LIMIT, chosen by stopType; JSONObject.quote
     * adds the quotes and escapes the order number. A stopType other than "1" or "2" returns
     * without connecting, which leaves the loading dialog up until back is pressed.
     */
    private void queryStopLimit() {
        requestMessage = "{\"PATH\":\"ORDER\",\"COMMAND\":\"GETSTOPLIMIT\",\"ORDERNO\":";
        if (stopType.equals("1")) {
            requestMessage = requestMessage + JSONObject.quote(orderNo) + ",\"STOPLIMIT\":\"STOP\"}";
        } else if (stopType.equals("2")) {
            requestMessage = requestMessage + JSONObject.quote(orderNo) + ",\"STOPLIMIT\":\"LIMIT\"}";
        } else {
            return;
        }
        connectSocket();
    }

    /**
     * 根据Type  判断提交的是  止损单  还是止盈单
     */
    private void sendOpenStopLimit() {
        // userInfo is read by index: 0 goes to ACCOUNT, 1 to INPUTUSER, 2 to LOGINID.
        String[] userInfo = AppConfig.getLoginInfo();
        requestMessage = "{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENSTOPLIMIT\",\"ORDERNO\":";

        // The edited side gets "0" and the other side gets "-1", the same "-1" that
        // submitStopLimit sends for the side it does not touch.
        if (stopType.equals("1")) {
            requestMessage = requestMessage + JSONObject.quote(orderNo) + ",\"ACCOUNT\":"
                    + JSONObject.quote(userInfo[0]) + ",\"STOP\":\"0\",\"LIMIT\":\"-1\",\"DURATION\":"
                    + JSONObject.quote(duration) + ",\"INPUTUSER\":" + JSONObject.quote(userInfo[1])
                    + ",\"LOGINID\":" + JSONObject.quote(userInfo[2]) + "}";
        } else {
            requestMessage = requestMessage + JSONObject.quote(orderNo) + ",\"ACCOUNT\":"
                    + JSONObject.quote(userInfo[0]) + ",\"STOP\":\"-1\",\"LIMIT\":\"0\",\"DURATION\":"
                    + JSONObject.quote(duration) + ",\"INPUTUSER\":" + JSONObject.quote(userInfo[1])
                    + ",\"LOGINID\":" + JSONObject.quote(userInfo[2]) + "}";

        }
        // Records "0" as the last submitted value, so a delete shows up in lastStopValues.
        lastStopValues[1] = "0";
        connectSocket();
    }

    private void showResultDialog(String result) {
        // The progress dialog exists only after an OK or delete click; a query reply can come
        // here before either.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Used only as the content view of the success dialog.
        LinearLayout mLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_text, null);
        try {
            JSONObject json = new JSONObject(result);
            // Only OPENSTOPLIMIT replies carry a result code; any other type reaching here shows
            // the generic price error.
            String type = json.getString("type");

            Dialog dialog;
            if (type.equals("OPENSTOPLIMIT")) {
                JSONObject message = json.getJSONObject("message");
                String stopLimit = message.getString("STOPLIMIT");
                // "100" is handled as success: closing its dialog disconnects, flags the storage
                // list for refresh and finishes this screen.
                if (stopLimit.equals("100")) {
                    dialog = new AlertDialog.Builder(this).setView(mLinearLayout).setPositiveButton(R.string.AppException03,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    webSocket.disconnect();
                                    requestStorageRefresh();
                                    finish();
                                }
                            }).create();
                    // None of these dialogs is cancelable, so the button is the only way out, and
                    // every button disconnects the socket.
                    dialog.setCancelable(false);
                } else {
                    ChartIdGenerator helper = new ChartIdGenerator(this);
                    String errorKey;
                    // The lookup key is a one-digit prefix plus the code: code 12 looks up "312",
                    // or "412" when the alternate code set is active.
                    if (AppConfig.isAlternateCodeSet()){
                         errorKey = "4" + stopLimit ;
                    }else {
                         errorKey = "3" + stopLimit ;
                    }
                    String errormessage = helper.getErrorMessage(errorKey);
                    dialog = new AlertDialog.Builder(this).setMessage(errormessage).setPositiveButton(R.string.AppException03,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    webSocket.disconnect();
                                }
                            }).create();
                    dialog.setCancelable(false);
                }
            } else {
                dialog = new AlertDialog.Builder(this).setMessage(R.string.error_price).setPositiveButton(R.string.AppException03,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.cancel();
                                webSocket.disconnect();
                            }
                        }).create();
                dialog.setCancelable(false);
            }
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Derives the default price from the open price, and sets priceFormat, step and currentPrice
     * along the way. The offset is ndigitParts[0] / 10^ndigitParts[1], so "5_2_3" with open price
     * 100 gives an offset of 0.05. A buy stop-loss is then 99.950 and a sell stop-loss 100.050.
     * Any parse error returns null.
     */
    private String calcPrice(String openType, String buySell, String price,
                             String ndigit) {
        try {
            ndigitParts = ndigit.split("_");
            String fmt = "";
            for (int i = 0; i < Integer.parseInt(ndigitParts[2]); i++) {
                fmt = fmt + "0";
            }

            priceFormat = new DecimalFormat("0." + fmt);
            step = Double.parseDouble(ndigitParts[0])
                    / Math.pow(10, Integer.parseInt(ndigitParts[1]) + 1);
            if (openType.equals("1")) { // "1":LOSS止损；"2"：PROFIT止盈
                if (buySell.equals("1")) {
                    currentPrice = Double.parseDouble(price)
                            - Double.parseDouble(ndigitParts[0]) / Math.pow(10, Integer.parseInt(ndigitParts[1]));
                    return priceFormat.format(currentPrice) + "";
                } else {
                    currentPrice = Double.parseDouble(price)
                            + Double.parseDouble(ndigitParts[0]) / Math.pow(10, Integer.parseInt(ndigitParts[1]));
                    return priceFormat.format(currentPrice) + "";
                }
            } else {
                // For take-profit the signs flip: in the same example a buy gets 100.050 and a
                // sell 99.950.
                if (buySell.equals("1")) {
                    currentPrice = Double.parseDouble(price)
                            + Double.parseDouble(ndigitParts[0]) / Math.pow(10, Integer.parseInt(ndigitParts[1]));
                    return priceFormat.format(currentPrice) + "";
                } else {
                    currentPrice = Double.parseDouble(price)
                            - Double.parseDouble(ndigitParts[0]) / Math.pow(10, Integer.parseInt(ndigitParts[1]));
                    return priceFormat.format(currentPrice) + "";
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the latest socket is disconnected, and only if it is still open.
        if (webSocket != null && webSocket.isConnected()) {
            webSocket.disconnect();
        }
        // Pairs with the registration in onCreate, which runs whether or not a bundle was passed.
        unregisterReceiver(receiver);
    }

    /**
     * Reuses one dialog for the life of the activity; it closes on the query reply, the bare echo
     * or the back key.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, R.style.CustomProgressDialog,
                    getResources().getString(R.string.loadding));
        }
        loadingDialog.show();
    }

    private void registerTimeReceiver() {
        receiver = new StorageStopPrice.TimeReceiver();
        IntentFilter timeFilter = new IntentFilter("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
        // From Android 13 the receiver is registered as not exported, so only broadcasts from
        // inside the app reach it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, timeFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, timeFilter);
        }
    }

    /**
     * Duration in the reply is 1-based: "2" selects spinner index 1 and sets duration to "2", so
     * the value must be 1 to 3 to index durations.
     */
    private void setOrderDuration(String msg) {
        Mylog.myLog("zsl===setOrderDuration: " + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            JSONObject message = jsonObject.getJSONObject("message");
            String type = message.getString("Duration");
            int inputType = Integer.parseInt(type);

            durationSpinner.setSelection(inputType - 1, true);
            duration = durations[inputType - 1];

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the edit box text, not currentPrice, as STOP or LIMIT depending on stopType, with "-1"
     * on the other side. The text is sent as typed, without a check against the displayed range.
     */
    private void submitStopLimit() {
        String[] userInfo = AppConfig.getLoginInfo();
        requestMessage = "{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENSTOPLIMIT\",\"ORDERNO\":";
        if (stopType.equals("1")) {
            requestMessage = requestMessage + JSONObject.quote(orderNo) + ",\"ACCOUNT\":"
                    + JSONObject.quote(userInfo[0]) + ",\"STOP\":" + JSONObject.quote(priceEdit.getText().toString()) + ",\"LIMIT\":\"-1\",\"DURATION\":"
                    + JSONObject.quote(duration) + ",\"INPUTUSER\":" + JSONObject.quote(userInfo[1])
                    + ",\"LOGINID\":" + JSONObject.quote(userInfo[2]) + "}";

        } else {
            requestMessage = requestMessage + JSONObject.quote(orderNo) + ",\"ACCOUNT\":"
                    + JSONObject.quote(userInfo[0]) + ",\"STOP\":\"-1\",\"LIMIT\":" + JSONObject.quote(priceEdit.getText().toString()) + ",\"DURATION\":"
                    + JSONObject.quote(duration) + ",\"INPUTUSER\":" + JSONObject.quote(userInfo[1])
                    + ",\"LOGINID\":" + JSONObject.quote(userInfo[2]) + "}";
        }
        // Stored before any reply arrives, so it holds the attempted value even if the server
        // rejects it.
        lastStopValues[1] = priceEdit.getText().toString();
        connectSocket();
    }

    /**
     * Sets a static flag on StorageFragment rather than calling it; this activity finishes right
     * after.
     */
    private void requestStorageRefresh() {
        StorageFragment.stopPriceChanged = true;
    }


    /**
     * Copies the "time" extra of each app clock broadcast into timeTv; it is registered only for
     * the app's TIME_CHANGED_ACTION.
     */
    class TimeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String timeText = bundle.getString("time");
            timeTv.setText(timeText);
        }

    }

}

/*
 * This screen closes an open position. It reads the position's details from the "clearOdd" bundle
 * and lets the user step the amount through allowed sizes. On confirmation it opens a web socket
 * and sends a liquidation order once connected. The OK button runs showProgress and connectSocket,
 * onConnect calls sendOrder, and the reply passes through onMessage and messageHandler to
 * handleOrderResult, which disconnects, starts ClearMsgActivity and finishes. Two broadcast
 * receivers keep the clock and market price current, and the price they store in oddMark is the
 * PRICE sent with the order.
 */
package com.galrarel.androidtrade.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import config.AppConfig;
import http.HttpHeader;
import app.pricedb.ChartIdGenerator;
import app.pricedb.PriceDao;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.fragment.StorageFragment;
import com.galrarel.androidtrade.util.DecimalUtils;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreClearActivity extends TimeActivity implements View.OnClickListener {

    private TextView timeView;
    private TextView userIdView;
    private Button cancelButton;
    private Button okButton;
    private TextView oddView;
    private TextView oddNameView;
    private TextView sellBuyView;

    /**
     * Amount in position units. It is set from amountParts by onCreate and the +/- buttons, then
     * overwritten in sendOrder by the value derived from the edit field, and shown on the result
     * screen as priceNums.
     */
    private String amountText = "";
    /**
     * Index into ratios and amountParts, kept between 0 and ratios.length - 1 by onClick; onCreate
     * starts it at the last entry, the full position.
     */
    private int position = 0;

    TimeReceiver timeReceiver;
    private PriceDao priceHelper;
    private PriceReceiver priceReceiver;

    /**
     * Number of the position being closed, sent as LIQUIDATEORDER.
     */
    private String oddNum = "";

    private TextView marketsView;
    private TextView transView;

    private ImageView addImage;
    private ImageView subImage;
    private EditText amountEdit;
    private TextView ratioView;
    /**
     * Current market price, seeded from the extras and refreshed by PriceReceiver; sendOrder sends
     * it as PRICE.
     */
    String oddMark;
    private ChartIdGenerator oddHelper;
    private String oddNameCh;
    private Bundle clearOddExtras;
    /**
     * Values shown in amountEdit, each a size divided by the divisor that ends rateParts.
     */
    private String[] ratios;
    /**
     * Raw sizes matching ratios index by index.
     */
    private String[] amountParts;
    /**
     * The getHands string split on "_"; the last entry is the divisor and the others are size
     * steps.
     */
    private String[] rateParts;

    private ProgressDialog progressDialog;
    private WebSocketClient socketClient;
    /**
     * Closing direction, set by sendOrder and read by handleOrderResult to label the result.
     */
    private String buySell = null;

    /**
     * Each confirmation creates a new client with a Cookie header, and nothing is sent until
     * onConnect fires.
     */
    private void connectSocket() {
        String cookieString = "session=abcd";
        List<HttpHeader> headers = Arrays.asList(
                new HttpHeader("Cookie", cookieString)
        );

        socketClient = new WebSocketClient(URI.create(AppConfig.getServerUrl() + AppConfig.getSocketPath()), new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
                // The order goes out only once the connection is up, so sendOrder runs from the
                // socket client's callback.
                sendOrder();
            }

            @Override
            public void onMessage(String message) {
                //根据返回的type来决定对应的处理方式
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String type = jsonObject.getString("type");
                    // Error replies are dropped, which leaves the screen open and the dialog to
                    // the timeout in showProgress.
                    if (type.equals("Error")) {
                        return;
                    }
                    JSONObject msg = jsonObject.getJSONObject("message");
                    // Only LIQUIDATEORDER replies are forwarded, with their message object passed
                    // as a string to messageHandler so the result is handled on the handler's
                    // thread; other types are ignored, and a missing "message" object ends in the
                    // catch below.
                    if (jsonObject.getString("type").equals("LIQUIDATEORDER")) {
                        Message dataMsg = new Message();
                        dataMsg.obj = msg.toString();
                        dataMsg.what = 0x1205;
                        messageHandler.sendMessage(dataMsg);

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
            }

            @Override
            public void onError(Exception error) {
            }
        }, headers);

        socketClient.connect();
    }


    //显示进度框
    private void showProgress() {
        // The dialog is created once and reused on later presses.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(StoreClearActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.submitting));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // After 8000 ms the dialog is cancelled if it is still showing, so a missing reply does
        // not lock the screen.
        new Thread(new Runnable() {//设置超时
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

    private void bindViews() {
        timeView = (TextView) findViewById(R.id.app_time);
        userIdView = (TextView) findViewById(R.id.user_id);
        cancelButton = (Button) findViewById(R.id.clear_cancel);
        okButton = (Button) findViewById(R.id.clear_ok);
        oddView = (TextView) findViewById(R.id.clear_odd);
        oddNameView = (TextView) findViewById(R.id.clear_oddname);
        sellBuyView = (TextView) findViewById(R.id.clear_sellbuy);
        marketsView = (TextView) findViewById(R.id.clear_markets);
        transView = (TextView) findViewById(R.id.clear_trans);

        amountEdit = (EditText) findViewById(R.id.clear_text);
        ratioView = (TextView) findViewById(R.id.clear_text2);
        subImage = (ImageView) findViewById(R.id.clear_sub);
        addImage = (ImageView) findViewById(R.id.clear_add);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        subImage.setOnClickListener(this);
        addImage.setOnClickListener(this);

    }

    /**
     * Built when the activity is constructed, so messages run on the UI thread, where
     * handleOrderResult can touch views and start activities.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x1205: //平多空 下单返回
                    handleOrderResult(msg.obj.toString());
                    break;

            }

        }
    };

    //处理返回结果
    private void handleOrderResult(String data) {
        System.out.println("做单状态返回结果-- "+data);

        try {
            // The socket is closed before parsing, since every confirmation opens a fresh one.
            socketClient.disconnect();
            JSONObject jsonObject = new JSONObject(data);
            int opendealorder = jsonObject.getInt("OPENDEALORDER");
            String orderNo = jsonObject.getString("OrderNo");
            String price = jsonObject.getString("PRICE");
            // A nonzero OPENDEALORDER marks a rejected order. The bundle gets an empty order
            // number and a reason looked up by the code with "5" in front, so 3 becomes "53".
            if (opendealorder != 0) {
                Bundle bundle = new Bundle();
                bundle.putString("priceOdd", "");
                bundle.putString("oddReason", oddHelper.getErrorMessage("5" + opendealorder));
                bundle.putString("priceName", this.oddNameCh);
                bundle.putString("priceNum", price);
                // buySell holds the closing direction, so "1" is labelled buy.
                String buysell = (buySell.equals("1")) ? getResources().getString(R.string.buy) : getResources().getString(R.string.sell);
                bundle.putString("priceSB", buysell);
                bundle.putString("priceNums", amountText);
                progressDialog.dismiss();
                Intent intent = new Intent(this, ClearMsgActivity.class);//后面参数为下一个Activity
                intent.putExtra("clearPrice", bundle);
                startActivity(intent);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("priceOdd", orderNo);
                bundle.putString("oddReason", "");
                bundle.putString("priceName", this.oddNameCh);
                bundle.putString("priceNum", price);
                String buysell = (buySell.equals("1")) ? getResources().getString(R.string.buy) : getResources().getString(R.string.sell);
                bundle.putString("priceSB", buysell);
                bundle.putString("priceNums", amountText);
                progressDialog.dismiss();
                // Only a filled order flags the storage list for reload.
                StorageFragment.needRefresh = true;
                Intent intent = new Intent(this, ClearMsgActivity.class);//后面参数为下一个Activity
                intent.putExtra("clearPrice", bundle);
                startActivity(intent);
            }
            // Both outcomes leave this screen. If anything above throws, the empty catch keeps the
            // screen open and the dialog waits for its timeout.
            finish();
        } catch (Exception e) {
        }
    }

    private void registerTimeReceiver() {
        timeReceiver = new TimeReceiver();
        // On API 33 and up the receiver is registered as not exported, so other apps cannot
        // deliver to it.
        IntentFilter intentFilter = new IntentFilter("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(timeReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(timeReceiver, intentFilter);
        }
    }

    /**
     * Product name and side from the extras. Both stay null when there are no extras, and
     * sendOrder and PriceReceiver read them.
     */
    String oddName = null;
    String oddSide = null;

    private void registerPriceReceiver() {
        priceReceiver = new PriceReceiver();
        IntentFilter intentFilter = new IntentFilter("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(priceReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(priceReceiver, intentFilter);
        }
    }

    class TimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is expected to carry a "time" extra.
            String priceTime = intent.getExtras().getString("time");

            timeView.setText(priceTime);
        }

    }

    class PriceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // 行情数据更新
            oddMark = priceHelper.getPrice(oddName, oddSide);
            // Updating oddMark here changes the PRICE of any order sent afterwards.
            marketsView.setText(oddMark);

        }

    }

    //下单方法实现
    private void sendOrder() {
        // Closing reverses the held side: a position held as "1" is closed with "2", and any other
        // side with "1".
        if (oddSide.equals("1")) {
            buySell = "2"; // 平多仓
        } else {
            buySell = "1"; // 平空仓
        }
        String productCode = oddHelper.getProductCode(oddName);
        String priceTime = priceHelper.getPriceTime(productCode);

        // Ask and bid from the stored price list are sent as ORIGINALASKPRICE and ORIGINALBIDPRICE
        // alongside PRICE.
        PriceList list = priceHelper.getPriceListByName(oddName);
        String askPrice = list.getOAskPrice();
        //BidPrice
        String bidPrice = list.getOBidPrice();

        String amoutText;

        // An empty field is reset to 0 and the order goes out with amount 0.
        if (TextUtils.isEmpty(amountEdit.getText().toString())) {

            amountEdit.setText("0");
            amoutText = "0";
        } else {
            // The field holds a ratio, so it is scaled back by the divisor in ratioView, in
            // decimal so that 0.29 × 100 is 29, not 28.999999999999996, which is sent as "29".
            // Results below 1 are sent as they are, such as "0.5".
            double amount = new BigDecimal(amountEdit.getText().toString().trim())
                    .multiply(new BigDecimal(ratioView.getText().toString())).doubleValue();
            if (amount < 1) {
                amoutText = String.valueOf(amount);
            } else {
                amoutText = String.valueOf((int) amount);
            }
        }
        // This replaces the value the +/- buttons put in amountText, so the edit field is what
        // counts.
        amountText = amoutText;
        // The order is built by string concatenation. DEALTYPE is always "3", and LOGINID is the
        // third element of getLoginInfo.
        String oddsend = "{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENDEALORDER\",\"ACCOUNT\":\"" + AppConfig.getAccount()
                + "\",\"CCYPAIRID\":\"" + productCode +
                "\",\"PRICE\":\"" + oddMark + "\",\"AMOUNT\":\"" + amountText
                + "\",\"BUYSELL\":\"" + buySell + "\"" + ",\"DEALTYPE\":\"3"
                + "\",\"LIQUIDATEORDER\":\"" + oddNum + "\"" + ",\"PRICETIME\":\"" + priceTime
                + "\",\"INPUTUSER\":\"" + AppConfig.getUserId() + "\"" + ",\"LOGINID\":\"" + AppConfig.getLoginInfo()[2]
                + "\",\"ORIGINALASKPRICE\":\"" + askPrice
                + "\",\"ORIGINALBIDPRICE\":\"" + bidPrice
                + "\"" + "}";
        System.out.println("sendOdd: >>>>>   " + oddsend);
        socketClient.send(oddsend);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_cancel:
                finish();
                break;
            case R.id.clear_ok:
                try {
                    showProgress();
                    connectSocket();
                } catch (Exception e) {
                }
                break;
            case R.id.clear_sub:
                // Stepping down stops at index 0.
                position = position - 1;

                if (position <= 0) {
                    position = 0;
                }

                amountText = amountParts[position];
                amountEdit.setText(ratios[position]);
                break;
            case R.id.clear_add:
                position = position + 1;

                // Stepping up stops at the last entry, the full position size.
                if (position >= ratios.length - 1) {
                    position = ratios.length - 1;
                }
                amountText = amountParts[position];

                amountEdit.setText(ratios[position]);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_oddclear);
        bindViews();

        userIdView.setText(AppConfig.getAccount());

        priceHelper = new PriceDao(this);
        oddHelper = new ChartIdGenerator(this);
        Intent intent = getIntent();
        clearOddExtras = intent.getBundleExtra("clearOdd");

        if (clearOddExtras != null) {
            //系统码 名称 买卖 数量 市场价 成交均价
            oddName = clearOddExtras.getString("oddName");
            oddNum = clearOddExtras.getString("oddNum");
            oddNameCh = clearOddExtras.getString("oddNameCH");
            oddView.setText(clearOddExtras.getString("oddNum"));
            oddNameView.setText(clearOddExtras.getString("oddNameCH"));
            oddSide = clearOddExtras.getString("oddSB");
            // Side "1" is shown as buy and anything else as sell, each with its own ARGB text
            // colour.
            if (clearOddExtras.getString("oddSB").equals("1")) {
                sellBuyView.setText(R.string.buy);
                sellBuyView.setTextColor(0xff6633cc);
            } else {
                sellBuyView.setText(R.string.sell);
                sellBuyView.setTextColor(0xffcc9900);
            }

            oddMark = clearOddExtras.getString("oddMark");
            marketsView.setText(clearOddExtras.getString("oddMark"));
            transView.setText(DecimalUtils.getFormatDecimal(this, clearOddExtras.getString("oddTrans"), oddName));

            // Example: getHands "1_5_10_100" and oddSBNum "8" give rateParts [1,5,10,100], n = 3,
            // ratios ["0.01","0.05","0.08"], amountParts ["1","5","8"] and divisor "100".
            Float oddSBNum = Float.parseFloat(clearOddExtras.getString("oddSBNum"));
            String rateString = oddHelper.getHands(oddName);
            rateParts = rateString.split("_");
            int n = 0;
            // Counts the size steps, excluding the divisor, that are smaller than the held amount;
            // the extra slot added after the loop holds the full amount.
            for (int i = 0; i < rateParts.length - 1; i++) {
                if (Float.parseFloat(rateParts[i]) < oddSBNum)
                    n += 1;
            }
            n += 1;
            ratios = new String[n];
            amountParts = new String[n];
            // The first n-1 steps are copied, which matches the counted steps when the steps are
            // in ascending order.
            for (int j = 0; j < n - 1; j++) {
                ratios[j] = String.valueOf(Float.parseFloat(rateParts[j])
                        / Float.parseFloat(rateParts[rateParts.length - 1]));
                amountParts[j] = rateParts[j];
            }
            // The last slot is the whole held amount, so the screen opens offering to close
            // everything.
            ratios[ratios.length - 1] = String.valueOf(oddSBNum
                    / Float.parseFloat(rateParts[rateParts.length - 1]));
            amountParts[amountParts.length - 1] = clearOddExtras
                    .getString("oddSBNum");
            amountEdit.setText(ratios[ratios.length - 1]);
            // The divisor is shown beside the field, and sendOrder multiplies by it to turn the
            // ratio back into units.
            ratioView.setText(rateParts[rateParts.length - 1]);

            position = ratios.length - 1;
            amountText = amountParts[amountParts.length - 1];
        }

        // Both receivers are registered even without extras, and onDestroy unregisters both.
        registerTimeReceiver();
        registerPriceReceiver();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the two database helpers opened in onCreate.
        priceHelper.closeDatabase();
        oddHelper.close();
        unregisterReceiver(timeReceiver);
        unregisterReceiver(priceReceiver);
    }

}

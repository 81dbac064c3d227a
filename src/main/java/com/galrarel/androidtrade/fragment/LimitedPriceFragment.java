/*
 * Shows the account's pending limit orders in a list, loaded and deleted over a WebSocket.
 * onResume and setUserVisibleHint clear limitOrders and send a LIMITORDER subscription; onResume
 * connects first when no socket is open, and onConnect then sends the subscription. Socket replies
 * become Handler messages, and handleMessage parses them into Limit objects in limitOrders, the
 * same list the LimitOrderAdapter renders. A delete runs as a 4616 message that sends a
 * DELETELIMITORDER request, followed by a success or error reply. A broadcast receiver, registered
 * for each view, keeps a clock text up to date.
 */
package com.galrarel.androidtrade.fragment;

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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.activity.LimitedAddActivity;
import com.galrarel.androidtrade.bean.Limit;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import app.pricedb.ChartIdGenerator;
import app.pricedb.PriceDao;
import app.trade.adapter.LimitOrderAdapter;

import http.HttpHeader;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppConfig;

import dialog.LoadingDialog;

/**
 * Fragment界面
 */
public class LimitedPriceFragment extends Fragment {

    //限价单数据
    private static final int LIMITEDPRICE = 4615;
    //删除限价单成功
    private static final int DELETELIMITEDPRICE = 4617;
    //删除限价单失败
    private static final int DELETELIMITEDPRICE_ERROR = 4624;

    private View rootView;

    //定义控制变量
    Button addButton;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so one registration is active
     * per view.
     */
    TimeReceiver timeReceiver;
    /**
     * Null until connectWebSocket first runs; disconnected in onDestroy.
     */
    WebSocketClient webSocketClient;
    List requestHeaders;
    //适配器
    LimitOrderAdapter adapter = null;
    private ListView listView;
    /**
     * Assigned only in onCreate and shared with the adapter, so it is cleared and refilled but
     * never replaced, and the adapter always sees the current data.
     */
    List limitOrders;
    private TextView appTimeView;
    private TextView userIdView;
    /**
     * Shown in onCreate and onResume, and dismissed after any socket text message.
     */
    private LoadingDialog progressDialog = null;
    //订阅的信息
    String subscribeMessage = "{\"PATH\":\"ORDER\",\"COMMAND\":\"LIMITORDER\",\"ACCOUNT\":\"";
    //选中条目的下标
    int selectedPosition = 0;

    /**
     * Made visible when a LIMITORDER reply is an empty array or when the last order is deleted.
     */
    private TextView emptyView;
    //是否已收到限价单数据
    private boolean hasReceivedData;

    //译文关联表
    private PriceDao productNameTranslator;

    //用户类型  普通用户 或者销售
    private String userType = "";
    //销毁时
    @Override
    public void onDestroy() {
        super.onDestroy();
        // onResume connects again if a socket is needed.
        if (webSocketClient != null) {
            webSocketClient.disconnect();
        }
    }

    //初始化  对象
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasReceivedData = false;

        productNameTranslator = new PriceDao(getActivity());

        requestHeaders = Arrays.asList(new HttpHeader("Cookie", "session=abcd"));

        limitOrders = new ArrayList();

        // Completes the subscription JSON: account A1 gives
        // {"PATH":"ORDER","COMMAND":"LIMITORDER","ACCOUNT":"A1"}. Later calls rebuild it from the
        // prefix, so the account is never appended twice.
        subscribeMessage = subscribeMessage + AppConfig.getAccount() + "\"}";

        if (progressDialog == null) {
            //进度条
            progressDialog = new LoadingDialog(getActivity(), R.style.CustomProgressDialog, getResources().getString(
                    R.string.pull_to_refresh_footer_refreshing_label));
        }
        // Stays up until the first socket text message arrives.
        progressDialog.show();
    }

    /**
     * 错误提示框
     *
     * @param msg 错误提示信息
     */
    protected void showErrorDialog(String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.AppException01);
        // A null message falls back to the generic otherError text.
        if (msg == null) {
            dialog.setMessage(R.string.otherError);
        } else {
            dialog.setMessage(msg);
        }

        // The button only closes the dialog and triggers no further action.
        dialog.setPositiveButton(R.string.AppException03, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.create().show();
    }

    /**
     * Appends one Limit per element of a JSON array string to limitOrders without clearing the
     * list, so callers must clear it first to avoid duplicates. An empty array only shows
     * emptyView. A missing or mistyped field throws a JSONException that ends the loop, which
     * leaves the orders parsed so far in the list. The caller must still call
     * notifyDataSetChanged.
     */
    public void parseLimitOrders(String serverMsg) {
        try {
            JSONArray array = new JSONArray(serverMsg);
            if(array.length()==0){
                emptyView.setVisibility(View.VISIBLE);
                return ;
            }
            emptyView.setVisibility(View.GONE);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                Limit limitOrder = new Limit();
                limitOrder.setOddNumber(jsonObject.getString("OrderNo"));// 订单号
                limitOrder.setProduct(jsonObject.getString("ProductNameEng"));// 产品名称
                // The English product name is looked up in the local price database to fill
                // productCH.
                String productNameCH = productNameTranslator.getLocalizedName(jsonObject.getString("ProductNameEng"));//英文译文成中文
                limitOrder.setProductCH(productNameCH);
                limitOrder.setSellorbuy(jsonObject.getString("BuySell"));// 方向
                limitOrder.setPrice(jsonObject.getString("ExPrice"));// 委托价格
                limitOrder.setNumber(jsonObject.getString("Amount"));// 委托量
                limitOrder.setStoploss(jsonObject.getString("StopPrice"));// 止损
                limitOrder.setProfit(jsonObject.getString("LimitPrice"));// 止盈
                limitOrder.setValiditytime(jsonObject.getString("Duration"));// 有效时间
                limitOrder.setLots(jsonObject.getString("Lots"));// 手数

                // OrderType is read as an int, so a non-numeric value throws here and ends
                // parsing.
                limitOrder.setOrderType(jsonObject.getInt("OrderType"));
                limitOrders.add(limitOrder);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is inflated with a null parent, so the root layout params of the layout are
        // not applied.
        LayoutInflater mInflater = LayoutInflater.from(getActivity());

        //获取运营类型  普通用户可添加限价单   销售只是查看
        userType = getArguments().getString("usetype");

        // Drops orders left over from an earlier view; onResume loads them again.
        limitOrders.clear();
        rootView = mInflater.inflate(R.layout.limitedprice_listview, null);
        addButton = (Button) rootView.findViewById(R.id.limited_add);
        listView = (ListView) rootView.findViewById(R.id.limited_listview);
        appTimeView = (TextView) rootView.findViewById(R.id.app_time);
        userIdView = (TextView) rootView.findViewById(R.id.user_id);
        emptyView = (TextView) rootView.findViewById(R.id.limited_no);

        //设置用户号
        userIdView.setText(AppConfig.getAccount());

        //注册一个广播用于及时更新时间
        registerTimeReceiver();

        //添加限价单监听
        addButton.setOnClickListener(v -> onAddClicked(v));

        //创建并且设置适配器
        adapter = new LimitOrderAdapter(getActivity(), limitOrders, handler);
        // The handler is passed to the adapter, and the 4616 case in handleMessage expects arg1 to
        // be a row index into limitOrders.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes limitOrders directly, because the adapter is built on that
                // list.
                Limit limitOrder = (Limit) limitOrders.get(position);

                // Product, duration, stop price and limit price are read from the row's displayed
                // text, so the editor gets the formatted values. Direction, price, lots, type and
                // order number come from the Limit object.
                String productName = ((TextView) view.findViewById(R.id.news_product)).getText().toString();
                String deal = ((TextView) view.findViewById(R.id.news_deal)).getText().toString();
                String duration = ((TextView) view.findViewById(R.id.validitytime)).getText().toString();
                String stopPrice = ((TextView) view.findViewById(R.id.new_stoploss)).getText().toString();
                String limitPrice = ((TextView) view.findViewById(R.id.news_stopProfit)).getText().toString();

                // isEdit true together with orderNo marks this launch as an edit of an existing
                // order, unlike the isEdit false in onAddClicked.
                Bundle bundle = new Bundle();
                bundle.putBoolean("isEdit", true);
                bundle.putString("productName", productName);
                bundle.putString("sellbuy", limitOrder.getSellorbuy());
                bundle.putString("duration", duration);
                bundle.putString("stopPrice", stopPrice);
                bundle.putString("limitPrice", limitPrice);
                bundle.putString("price", limitOrder.getPrice());
                bundle.putString("lots", limitOrder.getLots());

                bundle.putInt("orderType", limitOrder.getOrderType());
                bundle.putString("orderNo", limitOrder.getOddNumber());

                Intent intent = new Intent(getActivity(), LimitedAddActivity.class);
                intent.putExtra("limit", bundle);
                getActivity().startActivity(intent);
            }
        });
        return rootView;
    }

    /**
     * Called from each onCreateView. onDestroyView unregisters the same receiver, which keeps
     * registrations paired.
     */
    private void registerTimeReceiver() {
        timeReceiver = new TimeReceiver();
        IntentFilter filter = new IntentFilter("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
        // The flag argument exists only from API 33. Only the app's own TimeService sends this
        // action, so other apps are kept out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(timeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(timeReceiver, filter);
        }
    }

    //添加限价单
    private void onAddClicked(View v) {
        // userType comes from the fragment arguments. SALES users only view orders, so they get a
        // notice instead of the editor.
        if (userType.equals("SALES")) {
            showSalesDialog();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("isEdit", false);
        Intent intent = new Intent(getActivity(), LimitedAddActivity.class);
        intent.putExtra("limit", bundle);
        getActivity().startActivity(intent);
    }


    //销售提示的对话框
    private void showSalesDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.MyApplication02).setMessage(R.string.isselet).
                setPositiveButton(R.string.out_line_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        // Back and a tap outside the dialog also close the notice.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registers a new one for each view.
        getActivity().unregisterReceiver(timeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A hidden fragment skips the reload. A visible one shows the loading dialog, which the
        // user can cancel here.
        if (progressDialog != null && !this.isHidden()) {
            progressDialog.show();
            progressDialog.setCancelable(true);
            //订阅的信息
            subscribeMessage = "{\"PATH\":\"ORDER\",\"COMMAND\":\"LIMITORDER\",\"ACCOUNT\":\"";
            // Rebuilt from the prefix each time, so it carries the current account exactly once.
            subscribeMessage = subscribeMessage + AppConfig.getAccount() + "\"}";

            //清空数据并且发送消息到服务器
            limitOrders.clear();
            // Redraws the cleared list at once, before the server's reply refills it.
            adapter.notifyDataSetChanged();

            // With an open socket the subscription is sent directly. Otherwise connectWebSocket
            // opens a socket and onConnect sends the subscription.
            if (webSocketClient != null && webSocketClient.isConnected())
                webSocketClient.send(subscribeMessage);
            else connectWebSocket();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager may call this before onCreate and onCreateView: there is no list to reload yet.
        if (adapter == null) return;

        //订阅的信息
        subscribeMessage = "{\"PATH\":\"ORDER\",\"COMMAND\":\"LIMITORDER\",\"ACCOUNT\":\"";
        // Builds the same subscription as onResume does.
        subscribeMessage = subscribeMessage + AppConfig.getAccount() + "\"}";

        //清空数据
        limitOrders.clear();
        adapter.notifyDataSetChanged();

        // Unlike onResume, no connection is opened here. Without an open socket the list stays
        // empty until onResume runs.
        if (webSocketClient != null) {
            if (webSocketClient.isConnected()) webSocketClient.send(subscribeMessage);
        }
    }

    //连接 websocket 即开始更新限价单的处理
    private void connectWebSocket() {
        try {
            // The URL is the server URL followed directly by the socket path.
            String ws = AppConfig.getServerUrl() + AppConfig.getWebSocketPath();

            // The listener reads subscribeMessage when the connection opens, so it sends the value
            // current at that moment.
            webSocketClient = new WebSocketClient(URI.create(ws), new WebSocketClient.Listener() {
                @Override
                public void onConnect() {
                    System.out.println("onOpen");
                    System.out.println("我连接了ma ?" + subscribeMessage);
                    webSocketClient.send(subscribeMessage);
                    System.out.println("data: " + subscribeMessage);
                }

                @Override
                public void onMessage(String message) {
                    try {
                        JSONObject object = new JSONObject(message);

                        // Replies are told apart by type: LIMITORDER carries the order array and
                        // DELETELIMITORDER carries the delete result.
                        if (object.getString("type").equals("LIMITORDER")) {
                            // The array is passed on as a string, which handleMessage parses with
                            // parseLimitOrders.
                            String msg = object.getJSONArray("message").toString();
                            Message limitedPrice = new Message();
                            limitedPrice.what = LIMITEDPRICE;
                            limitedPrice.obj = msg;
                            // The work goes through the handler, so handleMessage runs on the
                            // thread whose looper the handler was created with.
                            handler.sendMessage(limitedPrice);

                            hasReceivedData = true;
                        } else if (object.getString("type").equals("DELETELIMITORDER")) {
                            JSONObject tmp = object.getJSONObject("message");
                            Message deleteLimitOrder = new Message();
                            // A DELETELIMITORDER value of "0" means success. Any other value goes
                            // in arg2 and becomes the key for the error text.
                            if (tmp.getString("DELETELIMITORDER").equals("0")) {
                                deleteLimitOrder.what = DELETELIMITEDPRICE;
                                handler.sendMessage(deleteLimitOrder);
                            } else {
                                deleteLimitOrder.what = DELETELIMITEDPRICE_ERROR;
                                // For example, "3" gives an arg2 of 3, which handleMessage looks
                                // up as "6003".
                                deleteLimitOrder.arg2 = Integer.parseInt(tmp.getString("DELETELIMITORDER"));
                                handler.sendMessage(deleteLimitOrder);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Dismissed after every text message, including messages of unknown type and
                    // messages that fail to parse.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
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
            }, requestHeaders);

            // connect is called only after the field is assigned, because onConnect sends through
            // webSocketClient.
            webSocketClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles list data, delete requests and delete results. The adapter, emptyView and the order
     * list must already exist, which is true once onCreateView has run.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Supplies localized texts by code for the delete dialogs.
            ChartIdGenerator errorTexts = new ChartIdGenerator(getActivity());
            System.out.println("handler ");
            if (msg.what == LIMITEDPRICE) {

                // Appends to the list that was cleared before subscribing, then redraws it.
                parseLimitOrders(msg.obj.toString());
                adapter.notifyDataSetChanged();

            }

            if (msg.what == 4616) {
                // Kept so that the success case removes the same row after the server confirms the
                // delete.
                selectedPosition = msg.arg1;  //单条数据的下标

                // loginInfo must hold at least three entries: the account, the input user and the
                // login id.
                String[] loginInfo = AppConfig.getLoginInfo();

                StringBuffer sb = new StringBuffer();

                // Builds, for example,
                // {"PATH":"ORDER","COMMAND":"DELETELIMITORDER","ACCOUNT":"A1","ORDERNUMBER":"N1","INPUTUSER":"U1","LOGINID":"L1"}.
                sb.append("{\"PATH\":\"ORDER\",\"COMMAND\":\"DELETELIMITORDER\",\"ACCOUNT\":\"");
                sb.append(loginInfo[0]);
                sb.append("\",\"ORDERNUMBER\":\"");
                sb.append(((Limit) limitOrders.get(selectedPosition)).getOddNumber());
                sb.append("\",\"INPUTUSER\":\"");
                sb.append(loginInfo[1]);
                sb.append("\",\"LOGINID\":\"");
                sb.append(loginInfo[2]);
                sb.append("\"}");

                // The reply to this request comes back as a DELETELIMITORDER message.
                webSocketClient.send(sb.toString());

            }
            if (msg.what == DELETELIMITEDPRICE) {//删除限价单
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

                dialog.setTitle(R.string.MyApplication02);
                // The success text uses code 6000.
                dialog.setMessage(errorTexts.getErrorMessage("6000"));
                dialog.setPositiveButton(R.string.AppException03, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is removed only when OK is pressed. The dialog cannot be
                        // cancelled, so OK is the only way to close it.
                        limitOrders.remove(selectedPosition);
                        // emptyView is updated here because parseLimitOrders sets it only when a
                        // list is loaded.
                        if (limitOrders.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
                dialog.setCancelable(false);
                dialog.create().show();
            } else if (msg.what == DELETELIMITEDPRICE_ERROR) {
                // The code is "600" followed by the server's value, so 12 gives "60012".
                String error = errorTexts.getErrorMessage("600" + msg.arg2);

                System.out.println("删除限价单的Id，--" + error);
                showErrorDialog(error);
            }
        }
    };

    //接收时间广播并更新时间显示
    class TimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects a "time" string extra and shows the value as it is received.
            String tmpTime = intent.getExtras().getString("time");
            appTimeView.setText(tmpTime);
        }
    }

}

/*
 * Lists the account's closed orders fetched over a WebSocket. onCreate completes the request JSON,
 * creates the socket client and shows a loading dialog with a 10-second watchdog; initViews then
 * connects. Each connect sends the request, and each text reply goes through the handler to
 * handleOrderResponse on the main thread, which rebuilds the list the RecyclerView adapter shows.
 * If the dialog is still showing when the watchdog fires, a retry dialog appears, and Retry
 * reconnects and restarts the watchdog. This order matters: socket must exist before initViews,
 * and orderRequest must be complete before the first connect.
 */
package com.galrarel.androidtrade.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.CloseOrder;
import com.galrarel.androidtrade.bean.CloseOrderResponse;
import com.galrarel.androidtrade.util.ItemSpacingDecoration;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.pricedb.PriceDao;
import app.trade.adapter.CloseOrderAdapter;

import http.HttpHeader;

import config.AppConfig;

import dialog.LoadingDialog;

public class ClosedTradeActivity extends FragmentActivity {
    

    /**
     * Holds CloseOrder items. initViews replaces this list and gives the new one to the adapter,
     * so later updates must change it in place rather than reassign it.
     */
    List orders;
    private RecyclerView orderList;
    private Button backButton;
    private PriceDao productLookup;
    private LoadingDialog loadingDialog;
    WebSocketClient socket;
    private TextView storeNoText;
    Timer timer;
    private Dialog errorDialog;
    /**
     * Only the opening of the request; onCreate appends the user id and the login id and closes
     * the JSON object.
     */
    String orderRequest = "{\"PATH\":\"ORDER\",\"COMMAND\":\"CLOSEORDER\",\"ACCOUNT\":\"";
	private CloseOrderAdapter orderAdapter;
	/**
	 * Moves work from the socket and timer threads onto the main thread: 0x1202 carries a reply
	 * string, and 0X1220 asks for the retry dialog.
	 */
	Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0x1202:
				 handleOrderResponse(msg.obj.toString());
				break;
			case 0X1220:
				showNoClientDialog();
				break;
			default:
				break;
			}
		}
	};
    boolean running = true;
    private boolean paused = false;


    /**
     * One dialog is reused across retries, but each call creates and schedules a new Timer.
     */
    private void showLoadingAndPoll() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(
                    this,
                    0, 
                    getResources().getString(R.string.updata_price)
            );
        }

        // 显示加载弹窗
        loadingDialog.show();

        // 10秒后仍在加载则提示无法连接
        timer = new Timer();
        // The first run comes after 10000 ms. The task cancels its timer at the end of that run,
        // so the 10000 ms period never yields a second run. If a reply came earlier,
        // handleOrderResponse has already dismissed the dialog and the task does nothing but
        // cancel.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(loadingDialog.isShowing()){
                	// Closed so that Retry's connect() opens a new socket, which sends the request again.
                	socket.disconnect();
              	Message message = new Message();
            	message.what = 0X1220;
            	loadingDialog.dismiss();
            	handler.sendMessage(message);
                }
            	timer.cancel();
            }
        }, 10000, 10000);
    }

	private void initViews() {
		
		orderList = (RecyclerView) findViewById(R.id.storage_recyclerview);
		ClosedTradeActivity activity = ClosedTradeActivity.this;
		storeNoText = findViewById(R.id.store_no);
		// socket was created by connectSocket earlier in onCreate. Connecting triggers onConnect,
		// which sends the request.
		socket.connect();
		backButton = (Button) findViewById(R.id.bt_back);
		backButton.setOnClickListener(view -> {
			activity.onBackClicked(view);
		});
		orderList.setLayoutManager(new LinearLayoutManager(this));
		 // Replaces the list made in onCreate; the adapter is bound to this instance.
		 orders = new ArrayList<>();
		 orderAdapter = new CloseOrderAdapter(activity, orders);
		 orderList.setAdapter(orderAdapter);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.item_spacing);
        orderList.addItemDecoration(new ItemSpacingDecoration(spacingInPixels));
        
	}
	private void onBackClicked(View view) {
	    onBackPressed();
	}
   
    /**
     * Cancel leaves the screen with whatever list it has; Retry is the only path that connects
     * again.
     */
    private void showNoClientDialog() {
		errorDialog = new AlertDialog.Builder(this)
        .setMessage(R.string.no_client)
        .setPositiveButton(R.string.AppException03, new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.cancel();
	    			socket.connect();
	    			showLoadingAndPoll();
	    		}
	    	})
        .setNegativeButton(R.string.AppException04, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        })
        .create();
	    // Touching outside does not close it, so the user must pick one of the two buttons.
	    errorDialog.setCanceledOnTouchOutside(false);
	    errorDialog.show();
	}
    private void connectSocket() {
        try {
            // Passed to the client as handshake headers.
            List headers = Arrays.asList(new HttpHeader("Cookie1", "session=abcd1"));
            socket = new WebSocketClient(URI.create(AppConfig.getServerUrl() + AppConfig.getSocketPath()),
                    new WebSocketClient.Listener() {
                        @Override
                        public void onMessage(String message) {

                            // Runs on the socket's thread, so the text is handed to the main
                            // thread rather than touching views here.
                            Message message2 = new Message();
                            message2.obj = message;
                            message2.what = 0x1202;
                            handler.sendMessage(message2);
                        }

                        @Override
                        public void onMessage(byte[] data) {
                        }

                        @Override
                        public void onConnect() {
                        	// Sent on every connect, including after a retry. Each response
                        	// replaces the orders listed.
                        	socket.send(orderRequest);
                        }

                        @Override
                        public void onError(Exception error) {
                        	
                        }

                        @Override
                        public void onDisconnect(int code, String reason) {
                        }
                    },
                    headers
            );
        } catch (Exception e) {
        	
        }
    }
    public void handleOrderResponse(String message) {
        // Relies on showLoadingAndPoll having created loadingDialog, which onCreate does before
        // any connect.
        if(loadingDialog.isShowing()){
        	loadingDialog.dismiss();
	         }
        try {
			Gson g = new Gson();
			// A reply that fails to parse throws before orders is cleared, so the previous list
			// stays shown.
			CloseOrderResponse response = g.fromJson(message, CloseOrderResponse.class);
			// Each response is the whole list, so it replaces the orders shown (a late answer and a retry's
			// answer would otherwise both be listed).
			orders.clear();
			if(response.getMessage()!=null && !response.getMessage().isEmpty()) {
			
				for (CloseOrder order1 : response.getMessage()) {
					     System.out.println("OpenOrderNo: " + order1.getOpenOrderNo());
					// The product name comes from the local PriceDao lookup by the product id as a
					// string.
					order1.setProductName(productLookup.getPriceNameById(String.valueOf(order1.getProductId())));
					// stripTrailingZeros drops zeros after the decimal point, e.g. 1.2500 becomes
					// 1.25 and 0.0100 becomes 0.01.
					order1.setOpenPrice(order1.getOpenPrice().stripTrailingZeros());
					order1.setClosePrice(order1.getClosePrice().stripTrailingZeros());
					order1.setLots(order1.getLots().stripTrailingZeros());
					order1.setOpenCommission(order1.getOpenCommission().stripTrailingZeros());
					order1.setCloseCommission(order1.getCloseCommission().stripTrailingZeros());
					orders.add(order1);
				 }
				// Reversed, so the last order in the reply is shown first.
				Collections.reverse(orders);
			}
            // The empty-state text appears both for an empty array and for a null message.
            if(orders.isEmpty()) {
            	storeNoText.setVisibility(View.VISIBLE);
            }else {
            	storeNoText.setVisibility(View.GONE);
            }
			orderAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstance) {
		 super.onCreate(savedInstance);
		 setContentView(R.layout.activity_closed_trade);
		 // Completes the JSON object. For example, user id U1 and login id L1 give
		 // …"ACCOUNT":"U1","LOGINID":"L1"}, where the login id is the third element of
		 // getLoginInfo().
		 orderRequest += AppConfig.getUserId()+"\",\"LOGINID\":\""+AppConfig.getLoginInfo()[2]+"\"}";
		 orders= new ArrayList<>();
		 productLookup = new PriceDao(this);
		 connectSocket();
		 showLoadingAndPoll();
		 initViews();
	}
	@Override
	protected void onDestroy() {
	super.onDestroy();
	            // Only an open connection is closed. timer and loadingDialog were both created in
	            // onCreate, so they exist here.
	            if (socket != null && socket.isConnected()) {
	                socket.disconnect();
	            }
	            // The 10 s wait and the loading dialog end with the screen.
	            timer.cancel();
	            loadingDialog.dismiss();
	}

	@Override
	protected void onPause() {
		super.onPause();
	    paused = true;
	}
	@Override
	protected void onResume() {
		super.onResume();
	    paused = false;
	    System.out.println("----ClosedTradeActivity-----onResume--------------->");
	}
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	 
}

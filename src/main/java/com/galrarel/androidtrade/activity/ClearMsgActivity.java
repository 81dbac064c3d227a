/*
 * Shows a read-only summary of one result passed in the launching intent's "clearPrice" bundle.
 * The summary includes an identifier, a fail/succeed state chosen by whether that identifier is
 * empty, a reason, a product name and three value fields. The header shows the user id from
 * AppConfig and a time that a broadcast receiver keeps current. The receiver is registered in
 * onCreate and unregistered in onDestroy, so those two calls must stay paired.
 */
package com.galrarel.androidtrade.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galrarel.android.difeng.R;

import config.AppConfig;

public class ClearMsgActivity  extends TimeActivity{
	private Bundle clearPriceBundle;
	private TextView oddNameText,oddStateText, oddReasonText,productsNameText,pricesNumsText, changeSbText, amountNumsText;
	public TextView userIdText,timeText;
	private Button closeButton;
	TimeReceiver timeReceiver;
	
	/**
	 * Copies the "time" extra of each time broadcast into the header. It is registered without a
	 * handler, so onReceive runs on the main thread and may touch the view directly.
	 */
	class TimeReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String time = intent.getExtras().getString("time");
			ClearMsgActivity.this.timeText.setText(time);

		}
	}
	
	/**
	 * 注册广播接收者
	 */
	private void registerTimeReceiver() {
		this.timeReceiver = new TimeReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
		// Android 13 (API 33) added the not-exported flag, which stops broadcasts from other apps
		// reaching this receiver. Older versions only have the two-argument form.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(timeReceiver, intentFilter,Context.RECEIVER_NOT_EXPORTED);
			return ;
		}else {
			registerReceiver(timeReceiver, intentFilter);
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.price_message);
		timeText=(TextView) findViewById(R.id.app_time);
		userIdText = (TextView) findViewById(R.id.user_id);
		oddStateText = (TextView) findViewById(R.id.odd_state);
		oddReasonText = (TextView) findViewById(R.id.odd_reason);
		oddNameText = (TextView) findViewById(R.id.odd_name);
		
		productsNameText = (TextView) findViewById(R.id.products_name);
		pricesNumsText = (TextView) findViewById(R.id.prices_nums);
		changeSbText = (TextView) findViewById(R.id.change_sb);
		amountNumsText = (TextView) findViewById(R.id.amouny_nums);
		closeButton=(Button) findViewById(R.id.close_btn);
		userIdText.setText(AppConfig.getUserId());
		
		// If the bundle is missing, the detail fields keep their layout defaults and only the user
		// id and time are filled.
		clearPriceBundle = getIntent().getBundleExtra("clearPrice");
		if (null != clearPriceBundle) {
			
			oddNameText.setText(clearPriceBundle.getString("priceOdd"));
			// An empty identifier shows failure and any other value shows success. For example, ""
			// gives R.string.fail and "A123" gives R.string.succeed.
			if (clearPriceBundle.getString("priceOdd").equals("")) {
				oddStateText.setText(R.string.fail);
			} else {
				oddStateText.setText(R.string.succeed);
			}
			
			oddReasonText.setText(clearPriceBundle.getString("oddReason"));
			productsNameText.setText(clearPriceBundle.getString("priceName"));
			pricesNumsText.setText(clearPriceBundle.getString("priceNum"));
			changeSbText.setText(clearPriceBundle.getString("priceSB"));
			amountNumsText.setText(clearPriceBundle.getString("priceNums"));
		}
		registerTimeReceiver();
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClearMsgActivity.this.finish();				
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must match the registration in onCreate, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(this.timeReceiver);
	}   
}

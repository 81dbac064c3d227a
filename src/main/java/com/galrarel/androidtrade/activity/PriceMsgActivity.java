/*
 * Shows one result passed in the launching intent's "price" bundle: an identifier, a fail/succeed
 * state chosen by whether the identifier is empty, a reason, a product and value fields, plus the
 * user id from AppConfig. A receiver registered in onCreate and unregistered in onDestroy keeps
 * the header time current. The close button finishes the activity.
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

public class PriceMsgActivity  extends TimeActivity{

	private Bundle priceBundle;
	private TextView oddNameText,oddStateText, oddReasonText,productsNameText,pricesNumsText, changeSbText, amountNumsText;
   private TextView userIdText;
	public TextView timeText=null;
	private Button closeButton;
	TimeReceiver timeReceiver;

	/**
	 * Copies the "time" extra of each time broadcast into the header. It is registered without a
	 * handler, so it runs on the main thread.
	 */
	class TimeReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String time = intent.getExtras().getString("time");
			PriceMsgActivity.this.timeText.setText(time);

		}
	}
	
	/**
	 * 注册广播接收者
	 */
	private void registerTimeReceiver() {
		this.timeReceiver = new TimeReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
		// Android 13 (API 33) added the not-exported flag, so broadcasts from other apps do not
		// reach this receiver.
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
		// If the bundle is missing, only the user id and time are filled.
		priceBundle = getIntent().getBundleExtra("price");
		if (null != priceBundle) {
			
			oddNameText.setText(priceBundle.getString("priceOdd"));
			// "" shows R.string.fail in the layout's colour. Any other identifier shows
			// R.string.succeed in the opaque ARGB colour 0xFFFF9933.
			if (priceBundle.getString("priceOdd").equals("")) {
				oddStateText.setText(R.string.fail);
			} else {
				oddStateText.setText(R.string.succeed);
				oddStateText.setTextColor(0xFFFF9933);
			}
			
			// The reason is read from "priceReason".
			oddReasonText.setText(priceBundle.getString("priceReason"));
			productsNameText.setText(priceBundle.getString("priceName"));
			pricesNumsText.setText(priceBundle.getString("priceNum"));
			changeSbText.setText(priceBundle.getString("priceSB"));
			amountNumsText.setText(priceBundle.getString("priceNums"));
		}
		registerTimeReceiver();
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PriceMsgActivity.this.finish();				
			}
		});
	}
    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();
		// Pairs with registerTimeReceiver in onCreate; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(this.timeReceiver);
    }
}

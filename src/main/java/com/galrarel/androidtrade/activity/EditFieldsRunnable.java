/*
 * Writes the edited order's stop, limit, lots, price, order number and order type into the form
 * once the validity spinner has been set. It runs as EditPrefillRunnable's follow-up, so the
 * earlier buy/sell change, which unchecks both boxes, has already happened. Ticking the boxes
 * first lets their listeners enable the step buttons; the order's own texts then replace the
 * values those listeners seed.
 */
package com.galrarel.androidtrade.activity;

import android.text.TextUtils;

import com.galrarel.android.difeng.R;

/**
 * Fills the remaining edit fields once spinners finish updating.
 */
final class EditFieldsRunnable implements Runnable {
	private final EditPrefillRunnable prefill;

	EditFieldsRunnable(EditPrefillRunnable prefill) {
		this.prefill = prefill;
	}

	@Override
	public void run() {
		String stopLoss = prefill.extras.getString("stopPrice");
		String stopProfit = prefill.extras.getString("limitPrice");
		if (!TextUtils.isEmpty(stopProfit)) {
			prefill.host.profitCheck.setChecked(true);
		}
		if (!TextUtils.isEmpty(stopLoss)) {
			prefill.host.stopLossCheck.setChecked(true);
		}
		if (prefill.host.lotOptions != null) {
			String lots = prefill.extras.getString("lots");
			int editIndex = -1;
			for (int i = 0; i < prefill.host.lotOptions.length; i++) {
				if (prefill.host.lotOptions[i].equals(lots)) {
					editIndex = i;
					break;
				}
			}
			// Lots that match no option are shown as the order holds them; the steps then start from the first.
			prefill.host.lotsIndex = Math.max(editIndex, 0);
			// With options {"1","2","5"}, lots "2" gives index 1 and text "2", while lots "3"
			// gives index 0 and text "3".
			prefill.host.lotsInput.setText(editIndex < 0 ? lots : prefill.host.lotOptions[prefill.host.lotsIndex]);
		}
		prefill.host.stopLossInput.setText(stopLoss);
		prefill.host.stopProfitInput.setText(stopProfit);
		prefill.host.orderNo = prefill.extras.getString("orderNo");
		prefill.host.orderPriceInput.setText(prefill.extras.getString("price"));
		prefill.host.orderType = prefill.extras.getInt("orderType");
		// Order types other than 1 or 2 leave the deal-type group unchanged.
		if (prefill.host.orderType == 1) {
			prefill.host.dealTypeGroup.check(R.id.store_add);
		} else if (prefill.host.orderType == 2) {
			prefill.host.dealTypeGroup.check(R.id.store_sub);
		}
	}
}

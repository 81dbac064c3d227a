/*
 * First edit-mode step, run once the product spinner holds the order's product: it records that
 * product's name, locks the spinner, restores the buy or sell side, then selects the order's
 * duration with EditFieldsRunnable as the follow-up.
 */
package com.galrarel.androidtrade.activity;

import android.os.Bundle;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.PriceList;

/**
 * Restores the product, buy/sell side and duration of an order being edited.
 */
final class EditPrefillRunnable implements Runnable {
	final LimitedAddActivity host;
	final Bundle extras;

	EditPrefillRunnable(LimitedAddActivity activity, Bundle bundle) {
		this.host = activity;
		this.extras = bundle;
	}

	@Override
	public void run() {
		host.selectedPriceList = ((PriceList) host.priceLists
				.get(host.productSpinner.getSelectedItemPosition())).getPricelistName();
		host.productSpinner.setEnabled(false);
		host.buySell = Integer.parseInt(extras.getString("sellbuy"));
		// Checking a radio fires the side listener, which refreshes prices and unchecks both
		// boxes; values other than 1 or 2 change nothing.
		if (host.buySell == 1) {
			host.buySellGroup.check(R.id.buy_radio);
		} else if (host.buySell == 2) {
			host.buySellGroup.check(R.id.sell_radio);
		}
		host.selectSpinnerItem(host.validitySpinner, host.validityAdapter,
				extras.getString("duration"), new EditFieldsRunnable(this));
	}
}

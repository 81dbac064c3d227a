/*
 * Rounds a price string to the decimal count that PriceDao returns for the product, and turns
 * every failure into an empty string.
 */
package com.galrarel.androidtrade.util;

import android.content.Context;

import app.pricedb.PriceDao;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats prices to their product's number of decimals.
 */
public class DecimalUtils {

	/**
	 * "1.2" for a product with 4 decimals gives "1.2000", rounded half up. Input that is not a
	 * number gives "".
	 */
	public static String getFormatDecimal(Context context, String value, String product) {
		try {
			int decimals = new PriceDao(context).getPriceMantissa(product);
			// trim() allows surrounding blanks, and HALF_UP rounds ties away from zero: "1.23455"
			// with 4 decimals gives "1.2346". toPlainString avoids exponent notation.
			return new BigDecimal(value.trim()).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
		} catch (Exception e) {
			return "";
		}
	}
}

/*
 * Immutable candle: all six values are set once by the constructor and read through getters, with
 * no setters. Prices are doubles and the date is kept as a string.
 */
package com.galrarel.androidtrade.util;

/**
 * One candle: open, high, low, close, its date and the product name shown in the chart's info box.
 */
public class OHLCEntity {

	private double open;
	private double high;
	private double low;
	private double close;
	private String date;
	private String productName;

	public OHLCEntity(double open, double high, double low, double close, String date, String productName) {
		this.open = open;
		this.high = high;
		this.low = low;
		this.close = close;
		this.date = date;
		this.productName = productName;
	}

	public double getOpen() {
		return open;
	}

	public double getHigh() {
		return high;
	}

	public double getLow() {
		return low;
	}

	public double getClose() {
		return close;
	}

	public String getDate() {
		return date;
	}

	public String getProductName() {
		return productName;
	}
}

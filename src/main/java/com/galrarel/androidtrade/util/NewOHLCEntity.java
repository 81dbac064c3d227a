/*
 * All fields are static strings, so every caller reads and writes one candle shared through the
 * class.
 */
package com.galrarel.androidtrade.util;

/**
 * The latest ONECHART candle of ChartFragment. Each chart screen has its own holder, so they share
 * no state. The fields are static: olddata keeps the date of the last candle added.
 */
public class NewOHLCEntity {

	public static String ID, data, olddata, open, high, low, close;
}

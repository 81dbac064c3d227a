/*
 * Holds one line for the chart: a title, an ARGB colour and a raw List of values. The list is
 * stored and returned as given, without copying.
 */
package com.galrarel.androidtrade.util;

import java.util.List;

/**
 * A moving-average line of the candle chart: its title ("MA10"), colour and one Float per candle.
 */
public class MALineEntity {

	private String title;
	private int lineColor;
	private List lineData;

	public void setTitle(String title) {
		this.title = title;
	}

	public int getLineColor() {
		return lineColor;
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	public List getLineData() {
		return lineData;
	}

	public void setLineData(List lineData) {
		this.lineData = lineData;
	}
}

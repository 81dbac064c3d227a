/*
 * Holds a price entry's id and its name in three variants, with plain accessors. The id here is an
 * int rather than a String, so it reads 0 when never set, while the names read null.
 */
package com.galrarel.androidtrade.bean;

public class PriceName {

	private String pricelistNameCH, pricelistName, pricelistNameHK;
	private int pricelistId;

	public int getPricelistId() {
		return pricelistId;
	}

	public String getPricelistName() {
		return pricelistName;
	}

	public String getPricelistNameCH() {
		return pricelistNameCH;
	}

	public String getPricelistNameHK() {
		return pricelistNameHK;
	}

	public void setPricelistId(int pricelistId) {
		this.pricelistId = pricelistId;
	}

	public void setPricelistName(String pricelistName) {
		this.pricelistName = pricelistName;
	}

	public void setPricelistNameCH(String pricelistNameCH) {
		this.pricelistNameCH = pricelistNameCH;
	}

	public void setPricelistNameHK(String pricelistNameHK) {
		this.pricelistNameHK = pricelistNameHK;
	}

}

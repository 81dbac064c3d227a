/*
 * Holds a quote row of bid, offer, high, low, an up/down value and a type, all as strings, plus an
 * int id. It can be built empty or with all seven values at once, and setters replace them one at
 * a time.
 */
package com.galrarel.androidtrade.bean;

public class NoInfo {
	private int id;
	private String Bid;
	private String High;
	private String Low;
	private String Offer;
	private String type;
	private String UpDown;

	public NoInfo() {

	}

	/**
	 * Lowercase parameters are assigned to the capitalized fields, so bid goes to Bid and upDown
	 * goes to UpDown. Values are kept as text with no numeric check.
	 */
	public NoInfo(int id, String bid, String high, String low, String offer,
			String type, String upDown) {

		this.id = id;
		this.Bid = bid;
		this.High = high;
		this.Low = low;
		this.Offer = offer;
		this.type = type;
		this.UpDown = upDown;
	}

	public String getBid() {
		return Bid;
	}

	public String getHigh() {
		return High;
	}

	public int getId() {
		return id;
	}

	public String getLow() {
		return Low;
	}

	public String getOffer() {
		return Offer;
	}

	public String getType() {
		return type;
	}

	public String getUpDown() {
		return UpDown;
	}

	public void setBid(String bid) {
		Bid = bid;
	}

	public void setHigh(String high) {
		High = high;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLow(String low) {
		Low = low;
	}

	public void setOffer(String offer) {
		Offer = offer;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUpDown(String upDown) {
		UpDown = upDown;
	}
}

/*
 * Holds one price row as text: a name in three variants, current buy and sell quotes, a high and a
 * low, three more numbered buy and sell levels, an id, OBidPrice, OAskPrice and an active flag,
 * plus two int colour codes. The twelve-argument constructor fills everything except the id and
 * the numbered levels. Those stay null until their own setters assign them. No value is parsed or
 * checked, so callers get back exactly the strings they stored.
 */
package com.galrarel.androidtrade.bean;

public class PriceList {

	/**
	 * A value of 1 applies only to objects made by the empty constructor; the full constructor
	 * overwrites both codes with its sellColor and buyColor arguments.
	 */
	private int priceSellColor = 1, priceBuyColor = 1;
	/**
	 * Every price is kept as a String, so any arithmetic or comparison needs parsing where it is
	 * used, and any of these may be null.
	 */
	private String pricelistName, pricelistNameCH, pricelistNameHK, pricelistBuy, pricelistSell, pricelistBuyHigh,
			pricelistSellLow, pricelistId, pricelistBuy1, pricelistBuy2, pricelistBuy3, pricelistSell1, pricelistSell2,
			pricelistSell3, OBidPrice, OAskPrice, active;

	public PriceList() {
	}

	/**
	 * The arguments list sell before buy, while the fields list buy first. Both pairs are a String
	 * and an int, so swapping them at a call site still compiles. high is stored as
	 * pricelistBuyHigh and low as pricelistSellLow.
	 */
	public PriceList(String mprodName, String priceNameCH, String priceNameHK, String sell, int sellColor,
			String buy, int buyColor, String high, String low, String OBidPrice, String OAskPrice, String active) {
		this.pricelistName = mprodName;
		this.pricelistNameCH = priceNameCH;
		this.pricelistNameHK = priceNameHK;
		this.pricelistBuy = buy;
		this.priceBuyColor = buyColor;
		this.pricelistSell = sell;
		this.priceSellColor = sellColor;
		this.pricelistBuyHigh = high;
		this.pricelistSellLow = low;
		this.OBidPrice = OBidPrice;
		this.OAskPrice = OAskPrice;
		this.active = active;
	}

	/**
	 * Named with a capital S, unlike every other setter here, so callers must use this exact
	 * spelling.
	 */
	public void SetPriceBuyColor(int priceBuyColor) {
		this.priceBuyColor = priceBuyColor;
	}

	public void SetPriceSellColor(int priceSellColor) {
		this.priceSellColor = priceSellColor;
	}

	public String getActive() {
		return active;
	}

	public String getOAskPrice() {
		return OAskPrice;
	}

	public String getOBidPrice() {
		return OBidPrice;
	}

	public int getPriceBuyColor() {
		return priceBuyColor;
	}

	public int getPriceSellColor() {
		return priceSellColor;
	}

	public String getPricelistBuy() {
		return pricelistBuy;
	}

	public String getPricelistBuy1() {
		return pricelistBuy1;
	}

	public String getPricelistBuy2() {
		return pricelistBuy2;
	}

	public String getPricelistBuy3() {
		return pricelistBuy3;
	}

	public String getPricelistBuyHigh() {
		return pricelistBuyHigh;
	}

	public String getPricelistId() {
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

	public String getPricelistSell() {
		return pricelistSell;
	}

	public String getPricelistSell1() {
		return pricelistSell1;
	}

	public String getPricelistSell2() {
		return pricelistSell2;
	}

	public String getPricelistSell3() {
		return pricelistSell3;
	}

	public String getPricelistSellLow() {
		return pricelistSellLow;
	}

	public void setActive(String active) {
		this.active = active;
	}

	/**
	 * The field name starts with a capital O, so it differs from the parameter and needs no this
	 * qualifier.
	 */
	public void setOAskPrice(String oAskPrice) {
		OAskPrice = oAskPrice;
	}

	public void setOBidPrice(String oBidPrice) {
		OBidPrice = oBidPrice;
	}

	public void setPricelistBuy(String pricelistBuy) {
		this.pricelistBuy = pricelistBuy;
	}

	public void setPricelistBuy1(String pricelistBuy1) {
		this.pricelistBuy1 = pricelistBuy1;
	}

	public void setPricelistBuy2(String pricelistBuy2) {
		this.pricelistBuy2 = pricelistBuy2;
	}

	public void setPricelistBuy3(String pricelistBuy3) {
		this.pricelistBuy3 = pricelistBuy3;
	}

	public void setPricelistBuyHigh(String pricelistBuyHigh) {
		this.pricelistBuyHigh = pricelistBuyHigh;
	}

	public void setPricelistId(String pricelistId) {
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

	public void setPricelistSell(String pricelistSell) {
		this.pricelistSell = pricelistSell;
	}

	public void setPricelistSell1(String pricelistSell1) {
		this.pricelistSell1 = pricelistSell1;
	}

	public void setPricelistSell2(String pricelistSell2) {
		this.pricelistSell2 = pricelistSell2;
	}

	public void setPricelistSell3(String pricelistSell3) {
		this.pricelistSell3 = pricelistSell3;
	}

	public void setPricelistSellLow(String pricelistSellLow) {
		this.pricelistSellLow = pricelistSellLow;
	}

}

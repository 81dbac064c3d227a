/*
 * Holds one row of a price table for a product, covering identity, buy and sell counts, odd lots,
 * large display prices, a total quote count and two extra values, all kept as strings. It only
 * stores and returns values and computes no field from another, so callers keep related values,
 * such as buy and sell counts, in step themselves.
 */
package com.galrarel.androidtrade.bean;

/** 价格表 */
public class PriceGrid {

	private String pricegridBuy; // 买张数
	private String pricegridBuy1;// 买方张数
	private String pricegridBuy2; // 买零股
	/**
	 * pricegridBuy3 is text like the fields around it, so a time stored here needs no conversion
	 * and is returned exactly as set.
	 */
	private String pricegridBuy3; // 买更新的时间

	private String pricegridBuyHigh; // 买价显示大的数字
	private String pricegridId; // 商品号
	private String pricegridName; // 商品名
	
	private String pricegridNum; // 买卖总报数

	private String pricegridSell; // 卖张数
	private String pricegridSell1; // 卖方张数
	private String pricegridSell2; // 卖零股
	/**
	 * pricegridSell3 has no label. Nothing here ties it to pricegridBuy3, and its setter accepts
	 * any string.
	 */
	private String pricegridSell3;
	private String pricegridSellLow; // 卖价显示大的数字

	/**
	 * The empty constructor leaves every field null until it is set, since no field has an
	 * initializer.
	 */
	public PriceGrid() {
	}
	public String getPricegridBuy() {
		return pricegridBuy;
	}
	public String getPricegridBuy1() {
		return pricegridBuy1;
	}

	public String getPricegridBuy2() {
		return pricegridBuy2;
	}
	public String getPricegridBuy3() {
		return pricegridBuy3;
	}
	public String getPricegridBuyHigh() {
		return pricegridBuyHigh;
	}
	public String getPricegridId() {
		return pricegridId;
	}
	public String getPricegridName() {
		return pricegridName;
	}
	public String getPricegridNum() {
		return pricegridNum;
	}
	public String getPricegridSell() {
		return pricegridSell;
	}

	public String getPricegridSell1() {
		return pricegridSell1;
	}
	public String getPricegridSell2() {
		return pricegridSell2;
	}

	public String getPricegridSell3() {
		return pricegridSell3;
	}

	public String getPricegridSellLow() {
		return pricegridSellLow;
	}
	public void setPricegridBuy(String pricegridBuy) {
		this.pricegridBuy = pricegridBuy;
	}
	public void setPricegridBuy1(String pricegridBuy1) {
		this.pricegridBuy1 = pricegridBuy1;
	}
	public void setPricegridBuy2(String pricegridBuy2) {
		this.pricegridBuy2 = pricegridBuy2;
	}

	public void setPricegridBuy3(String pricegridBuy3) {
		this.pricegridBuy3 = pricegridBuy3;
	}
	public void setPricegridBuyHigh(String pricegridBuyHigh) {
		this.pricegridBuyHigh = pricegridBuyHigh;
	}

	public void setPricegridId(String pricegridId) {
		this.pricegridId = pricegridId;
	}
	public void setPricegridName(String pricegridName) {
		this.pricegridName = pricegridName;
	}
	public void setPricegridNum(String pricegridNum) {
		this.pricegridNum = pricegridNum;
	}
	public void setPricegridSell(String pricegridSell) {
		this.pricegridSell = pricegridSell;
	}
	public void setPricegridSell1(String pricegridSell1) {
		this.pricegridSell1 = pricegridSell1;
	}
	public void setPricegridSell2(String pricegridSell2) {
		this.pricegridSell2 = pricegridSell2;
	}

	public void setPricegridSell3(String pricegridSell3) {
		this.pricegridSell3 = pricegridSell3;
	}

	public void setPricegridSellLow(String pricegridSellLow) {
		this.pricegridSellLow = pricegridSellLow;
	}


}

/*
 * Holds one limit order entry. It covers the product code and name, side, price, lots, counts,
 * profit and stop-loss levels, a validity time and an int order type. Every value except orderType
 * is a string stored exactly as set, with no parsing or range check.
 */
package com.galrarel.androidtrade.bean;

public class Limit {
	private String lots;
	private String number;
	private String oddNumber;
	/**
	 * orderType is the only primitive field, so it reads 0 until setOrderType is called, while
	 * each string field reads null until set.
	 */
	private int orderType;
	private String price;
	private String product;
	private String productCH;
	private String profit;
	private String sellorbuy;
	private String stoploss;
	private String validitytime;

	public String getLots() {
		return lots;
	}

	public String getNumber() {
		return number;
	}
	
	public String getOddNumber(){
		return oddNumber;
	}

	public int getOrderType() {
		return orderType;
	}

	public String getPrice() {
		return price;
	}

	public String getProduct() {
		return product;
	}

	public String getProductCH() {
		return productCH;
	}

	public String getProfit() {
		return profit;
	}

	public String getSellorbuy() {
		return sellorbuy;
	}

	public String getStoploss() {
		return stoploss;
	}

	public String getValiditytime() {
		return validitytime;
	}

	public void setLots(String lots) {
		this.lots = lots;
	}

	public void setNumber(String number) {
		this.number = number;
	}
	
	/**
	 * The parameter is spelled oddnumber but is assigned to the oddNumber field that getOddNumber
	 * reads.
	 */
	public void setOddNumber(String oddnumber){
		this.oddNumber = oddnumber;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setProductCH(String productCH) {
		this.productCH = productCH;
	}

	public void setProfit(String profit) {
		this.profit = profit;
	}

	public void setSellorbuy(String sellorbuy) {
		this.sellorbuy = sellorbuy;
	}

	public void setStoploss(String stoploss) {
		this.stoploss = stoploss;
	}

	public void setValiditytime(String validitytime) {
		this.validitytime = validitytime;
	}

}

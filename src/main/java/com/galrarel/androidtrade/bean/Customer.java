/*
 * Holds one customer row as six strings, covering account and user details, a product, asset
 * value, market profit and loss, and a group flag. Each is stored and returned as given.
 */
package com.galrarel.androidtrade.bean;

public class Customer {
    private String assetVaule;
	private String product;
	private String marketPL;
	/**
	 * isGroup is text, not a boolean, so callers compare its string value themselves. getIsGroup
	 * returns it untouched.
	 */
	private String isGroup;
	private String account;
	private String userName;
	public String getAccount() {
		return account;
	}
	public String getAssetVaule() {
		return assetVaule;
	}
	public String getIsGroup() {
		return isGroup;
	}
	public String getMarketPL() {
		return marketPL;
	}
	public String getProduct() {
		return product;
	}
	public String getUserName() {
		return userName;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public void setAssetVaule(String assetVaule) {
		this.assetVaule = assetVaule;
	}
	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}
	public void setMarketPL(String marketPL) {
		this.marketPL = marketPL;
	}
	public void setProduct(String product) {
		this.product = product;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
}

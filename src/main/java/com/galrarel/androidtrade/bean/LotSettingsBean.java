/*
 * Holds one lot setting for a product, kept as id, name, lot and amount strings, plus a chosen
 * flag read through isChoose and written through setChoose.
 */
package com.galrarel.androidtrade.bean;

public class LotSettingsBean {
    private String amount;
	/**
	 * This is a primitive boolean, so a new bean starts unchosen (false) until setChoose is
	 * called.
	 */
	private boolean isChoose;
	private String lot;
	private String productId;
	private String productName;

	public String getAmount() {
		return amount;
	}

	public String getLot() {
		return lot;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public boolean isChoose() {
		return isChoose;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setChoose(boolean isChoose) {
		this.isChoose = isChoose;
	}

	public void setLot(String lot) {
		this.lot = lot;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}
}

/*
 * Plain holder for one row of the product choice list. The name, id and shown flag are all kept as
 * strings.
 */
package com.galrarel.androidtrade.bean;

/**
 * A product in the order settings list: its shown name, id and whether it is shown on the home
 * list (isShowed "1" or "0", from pricetable.isselect).
 */
public class ProductSelect {

	private String productName;
	private String productId;
	private String isShowed;

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getIsShowed() {
		return isShowed;
	}

	public void setIsShowed(String isShowed) {
		this.isShowed = isShowed;
	}
}

/*
 * Represents a limit order with ids for the order, user and product, a product name, a float
 * price, an input time string and three integer statuses for email, app and overall state. It can
 * be built empty and filled by setters, or filled at once by the nine-argument constructor.
 */
package com.galrarel.androidtrade.bean;

public class LimitOrder {
	private int id;
	private int userId;
	private int productId;
	private String product;
	/**
	 * A float holds about seven significant decimal digits, so prices with more digits are rounded
	 * when stored.
	 */
	private float price;
	private String inputTime;
	/**
	 * The three statuses start at 0 through their initializers, so the no-argument constructor
	 * leaves them at 0. The full constructor overwrites them with its arguments.
	 */
	private int emailStatus = 0;
	private int appStatus = 0;
	private int status = 0;

	public LimitOrder() {

	}

	/**
	 * Arguments are assigned in the order given, so swapping emailStatus and appStatus at a call
	 * site compiles without error but stores them in the wrong fields.
	 */
	public LimitOrder(int id, int userId, int productId, String product,
			float price, String inputTime, int emailStatus, int appStatus,
			int status) {

		this.id = id;
		this.userId = userId;
		this.productId = productId;
		this.product = product;
		this.price = price;
		this.inputTime = inputTime;
		this.emailStatus = emailStatus;
		this.appStatus = appStatus;
		this.status = status;
	}

	public int getAppStatus() {
		return appStatus;
	}

	public int getEmailStatus() {
		return emailStatus;
	}

	public int getId() {
		return id;
	}

	public String getInputTime() {
		return inputTime;
	}

	public float getPrice() {
		return price;
	}

	public String getProduct() {
		return product;
	}

	public int getProductId() {
		return productId;
	}

	public int getStatus() {
		return status;
	}

	public int getUserId() {
		return userId;
	}

	public void setAppStatus(int appStatus) {
		this.appStatus = appStatus;
	}

	public void setEmailStatus(int emailStatus) {
		this.emailStatus = emailStatus;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setInputTime(String inputTime) {
		this.inputTime = inputTime;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}

/*
 * Carries one closed trade. It holds open and close order numbers, dates and users, prices,
 * commissions, lots, amounts and profit and loss, plus an int product id and an int buy/sell code.
 * Money and quantity values are BigDecimal and dates and identifiers are strings. Nothing is
 * derived or validated, and every setter stores its argument as given. productName and isExpanded
 * sit apart from the rest and hold a name and a flag that starts false.
 */
package com.galrarel.androidtrade.bean;

import java.math.BigDecimal;

public class CloseOrder {
	/**
	 * Field names keep their capitalized spelling while the accessors use the usual get/set form,
	 * so field AcNo is reached through getAcNo and setAcNo.
	 */
	private int ProductId;
	private String CloseOrderNo;
	/**
	 * BigDecimal keeps decimal values exact, so sums of Lots, Amount or Pnl across orders avoid
	 * binary rounding. A value that was never set stays null rather than zero.
	 */
	private BigDecimal Lots;
	private String CloseDate;
	private BigDecimal Amount;
	private String CloseUser;
	private BigDecimal ClosePrice;
	private BigDecimal CloseCommission;
	private String OpenDate;
	private String AcNo;
	private String OpenUser;
	private String OpenOrderNo;
	private BigDecimal Storage;
	private String InputDate;
	private BigDecimal Interest;
	private String Currency;
	/**
	 * BuySell is a primitive int, so an order whose side was never set reads as 0, not null. The
	 * class attaches no meaning to any code.
	 */
	private int BuySell;
	private BigDecimal OpenCommission;
	private BigDecimal RateToProduct;
	private BigDecimal RateToCustomer;
	private String Remark;
	private String TradeDate;
	private BigDecimal OpenPrice;
	private BigDecimal Pnl;
	
	
	private String productName;
	/**
	 * This is a boxed Boolean that starts at false. setExpanded stores whatever it is given, so
	 * passing null makes getExpanded return null, and unboxing that into a boolean would throw
	 * NullPointerException.
	 */
	private Boolean isExpanded = false;
	public String getAcNo() {
		return AcNo;
	}
	public BigDecimal getAmount() {
		return Amount;
	}
	public int getBuySell() {
		return BuySell;
	}
	public BigDecimal getCloseCommission() {
		return CloseCommission;
	}
	public String getCloseDate() {
		return CloseDate;
	}
	public String getCloseOrderNo() {
		return CloseOrderNo;
	}
	public BigDecimal getClosePrice() {
		return ClosePrice;
	}
	public String getCloseUser() {
		return CloseUser;
	}
	public String getCurrency() {
		return Currency;
	}
	/**
	 * Named getExpanded rather than isExpanded, it returns the boxed flag exactly as stored.
	 */
	public Boolean getExpanded() {
		return isExpanded;
	}
	public String getInputDate() {
		return InputDate;
	}
	public BigDecimal getInterest() {
		return Interest;
	}
	public BigDecimal getLots() {
		return Lots;
	}
	public BigDecimal getOpenCommission() {
		return OpenCommission;
	}
	public String getOpenDate() {
		return OpenDate;
	}
	public String getOpenOrderNo() {
		return OpenOrderNo;
	}
	public BigDecimal getOpenPrice() {
		return OpenPrice;
	}
	public String getOpenUser() {
		return OpenUser;
	}
	
	public BigDecimal getPnl() {
		return Pnl;
	}
	public int getProductId() {
		return ProductId;
	}
	public String getProductName() {
		return productName;
	}
	public BigDecimal getRateToCustomer() {
		return RateToCustomer;
	}
	public BigDecimal getRateToProduct() {
		return RateToProduct;
	}
	public String getRemark() {
		return Remark;
	}
	public BigDecimal getStorage() {
		return Storage;
	}
	public String getTradeDate() {
		return TradeDate;
	}
	public void setAcNo(String acNo) {
		AcNo = acNo;
	}
	public void setAmount(BigDecimal amount) {
		Amount = amount;
	}
	public void setBuySell(int buySell) {
		BuySell = buySell;
	}
	public void setCloseCommission(BigDecimal closeCommission) {
		CloseCommission = closeCommission;
	}
	public void setCloseDate(String closeDate) {
		CloseDate = closeDate;
	}
	public void setCloseOrderNo(String closeOrderNo) {
		CloseOrderNo = closeOrderNo;
	}
	public void setClosePrice(BigDecimal closePrice) {
		ClosePrice = closePrice;
	}
	public void setCloseUser(String closeUser) {
		CloseUser = closeUser;
	}
	public void setCurrency(String currency) {
		Currency = currency;
	}
	public void setExpanded(Boolean isExpanded) {
		this.isExpanded = isExpanded;
	}
	public void setInputDate(String inputDate) {
		InputDate = inputDate;
	}
	public void setInterest(BigDecimal interest) {
		Interest = interest;
	}
	public void setLots(BigDecimal lots) {
		Lots = lots;
	}
	public void setOpenCommission(BigDecimal openCommission) {
		OpenCommission = openCommission;
	}
	public void setOpenDate(String openDate) {
		OpenDate = openDate;
	}
	public void setOpenOrderNo(String openOrderNo) {
		OpenOrderNo = openOrderNo;
	}
	public void setOpenPrice(BigDecimal openPrice) {
		OpenPrice = openPrice;
	}
	public void setOpenUser(String openUser) {
		OpenUser = openUser;
	}
	public void setPnl(BigDecimal pnl) {
		Pnl = pnl;
	}
	public void setProductId(int productId) {
		ProductId = productId;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public void setRateToCustomer(BigDecimal rateToCustomer) {
		RateToCustomer = rateToCustomer;
	}
	public void setRateToProduct(BigDecimal rateToProduct) {
		RateToProduct = rateToProduct;
	}
	public void setRemark(String remark) {
		Remark = remark;
	}
	public void setStorage(BigDecimal storage) {
		Storage = storage;
	}
	public void setTradeDate(String tradeDate) {
		TradeDate = tradeDate;
	}
	
}

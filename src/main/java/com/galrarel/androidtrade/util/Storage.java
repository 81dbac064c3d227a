/*
 * Holds one open position as strings, mostly filled by setters. setMarketPorl derives the floating
 * profit from the open price, market price, amount and exchange rate. So set marketPrice,
 * transaction, number, exchangerate and sellbuy before calling it.
 */
package com.galrarel.androidtrade.util;

import java.text.DecimalFormat;

/**
 * One open position (持仓单) of the DEALORDER list, with its market price and floating profit/loss.
 */
public class Storage {

	private String oddnumbers; // 单号
	private String product; // 产品英文名
	private String productCH; // 产品本地名
	private String sellbuy; // "1" 买, 其它 卖
	private String sellbuyName;
	private String transaction; // 成交价
	private String marketPrice; // 最新价
	private String number; // 数额
	private String smNumber; // 手数
	private String exchangerate; // 产品对客户货币汇率
	private String stopLoss;
	private String profit; // 获利价
	private String status;
	private String marketPorl; // 浮动盈亏

	/**
	 * 更新盈亏: (market price - open price) x amount x rate for a buy, the opposite sign for a
	 * sell, in the customer's currency with two decimals. Buy 1000 at 1.2000, market 1.2050, rate
	 * 1 gives "5.00".
	 */
	public void setMarketPorl() {
		// Double.parseDouble throws if any of the four values is null or not a number, and
		// marketPorl then keeps its old value.
		double diff = Double.parseDouble(marketPrice) - Double.parseDouble(transaction);
		if (!"1".equals(sellbuy)) {
			// Any sellbuy other than "1", including null, counts as a sell. Sell 1000 at 1.2000
			// with the market at 1.2050 and rate 1 gives "-5.00".
			diff = -diff;
		}
		// DecimalFormat rounds half-even by default, so 2.345 becomes "2.34".
		marketPorl = new DecimalFormat("0.00").format(diff * Double.parseDouble(number) * Double.parseDouble(exchangerate));
	}

	public String getMarketPorl() {
		return marketPorl;
	}

	public String getOddnumbers() {
		return oddnumbers;
	}

	public void setOddnumbers(String oddnumbers) {
		this.oddnumbers = oddnumbers;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getProductCH() {
		return productCH;
	}

	public void setProductCH(String productCH) {
		this.productCH = productCH;
	}

	public String getSellbuy() {
		return sellbuy;
	}

	public void setSellbuy(String sellbuy) {
		this.sellbuy = sellbuy;
	}

	public String getSellbuyName() {
		return sellbuyName;
	}

	public void setSellbuyName(String sellbuyName) {
		this.sellbuyName = sellbuyName;
	}

	public String getTransaction() {
		return transaction;
	}

	public void setTransaction(String transaction) {
		this.transaction = transaction;
	}

	public String getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(String marketPrice) {
		this.marketPrice = marketPrice;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getSmNumber() {
		return smNumber;
	}

	public void setSmNumber(String smNumber) {
		this.smNumber = smNumber;
	}

	/**
	 * exchangerate has no getter; it is read only by setMarketPorl.
	 */
	public void setExchangerate(String exchangerate) {
		this.exchangerate = exchangerate;
	}

	public String getStopLoss() {
		return stopLoss;
	}

	public void setStopLoss(String stopLoss) {
		this.stopLoss = stopLoss;
	}

	public String getProfit() {
		return profit;
	}

	public void setProfit(String profit) {
		this.profit = profit;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}

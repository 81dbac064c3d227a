/*
 * Holds one deal order's fields as strings for display. The deal price, commission and lots are
 * formatted to decimalFormat fraction digits as they are set, and the input date is passed through
 * TimeUtils.dealDateFormat. Those three setters read decimalFormat at call time, so
 * setDecimalFormat must be called first; values set earlier keep the digit count in force then.
 * The other fields are stored unchanged.
 */
package com.galrarel.androidtrade.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class DealOrderStorage {// 数据储存器

    private String orderNo;
    private String accountNo;
    private String inputUser;
    private String sellbuy;
    private String sellbuyName;
    private String amountOrigin;
    private String lotsOrigin;
    private String dealPrice;
    private String stopPrice;
    private String limitPrice;
    private String rateToCustomer;
    private String inputDate;

    private String product;
    private int productId;
    private String commission;
    /**
     * Number of fraction digits used for dealPrice, commission and lotsOrigin; it is 0 until set.
     */
    private int decimalFormat;

    public String getInputUser() {
        return inputUser;
    }

    public void setInputUser(String inputUser) {
        this.inputUser = inputUser;
    }

    public int getDecimalFormat() {
        return decimalFormat;
    }

    public String getDealPrice() {
        return dealPrice;
    }

    public void setDealPrice(String dealPrice) {

        try {
            String bef = "";
            // Builds "0." followed by decimalFormat zeros, so 3 gives "0.000" and "1.2" is stored
            // as "1.200". DecimalFormat rounds half-even by default, so with 2 digits "1.005"
            // becomes "1.00". It also uses the default locale's decimal separator.
            for (int i = 0; i < getDecimalFormat(); i++) {
                bef += "0";
            }
            DecimalFormat df = new DecimalFormat("0." + bef);
            // BigDecimal keeps the exact decimal text, so no binary rounding happens before
            // formatting; null or non-numeric input throws and lands in the catch.
            BigDecimal b = new BigDecimal(dealPrice);
            this.dealPrice = df.format(b);
        } catch (Exception e) {
            // 无效数字时保留原值
        }

    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAmountOrigin() {
        return amountOrigin;
    }

    public void setAmountOrigin(String amountOrigin) {
        this.amountOrigin = amountOrigin;
    }

    public String getCommission() {
        return commission;
    }

    public void setCommission(String commission) {

        try {
            String bef = "";
            for (int i = 0; i < getDecimalFormat(); i++) {
                bef += "0";
            }
            DecimalFormat df = new DecimalFormat("0." + bef);
            // Same formatting as setDealPrice, with the same need for decimalFormat to be set
            // first.
            BigDecimal b = new BigDecimal(commission);
            this.commission = df.format(b);
        } catch (Exception e) {
            // 无效数字时保留原值
        }

    }

    public void setDecimalFormat(int decimalFormat) {
        this.decimalFormat = decimalFormat;
    }

    public String getInputDate() {
        return inputDate;
    }

    public void setInputDate(String inputDate) {

        // Stored as returned by TimeUtils.dealDateFormat, not as the raw input.
        String date = TimeUtils.dealDateFormat(inputDate);
        this.inputDate = date;

    }

    public String getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(String limitPrice) {
        this.limitPrice = limitPrice;
    }

    public String getLotsOrigin() {
        return lotsOrigin;
    }

    public void setLotsOrigin(String lotsOrigin) {

        try {
            String bef = "";
            for (int i = 0; i < getDecimalFormat(); i++) {
                bef += "0";
            }
            DecimalFormat df = new DecimalFormat("0." + bef);
            // Same formatting as setDealPrice; with 2 digits a lot count of "2" becomes "2.00".
            BigDecimal b = new BigDecimal(lotsOrigin);
            this.lotsOrigin = df.format(b);
        } catch (Exception e) {
            // 无效数字时保留原值
        }

    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getRateToCustomer() {
        return rateToCustomer;
    }

    public void setRateToCustomer(String rateToCustomer) {
        this.rateToCustomer = rateToCustomer;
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

    public String getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(String stopPrice) {
        this.stopPrice = stopPrice;
    }
}

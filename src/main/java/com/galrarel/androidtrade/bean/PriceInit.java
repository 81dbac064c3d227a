/*
 * Holds initial settings for one product as seven strings, including an id, a name, a change
 * value, hands and a mantissa. Nothing is parsed, so numeric settings such as mantissa stay as
 * text and callers convert them.
 */
package com.galrarel.androidtrade.bean;

public class PriceInit {
	/**
	 * Every field starts null, and each setter stores its argument unchanged, including null or an
	 * empty string.
	 */
	private String change;
    private String hands;
    private String id;
    private String limitorder;
    private String mantissa;
    private String name;
    private String ratecontrol;
    public String getChange() {
		return change;
	}
	public String getHands() {
		return hands;
	}
	public String getId() {
		return id;
	}
	public String getLimitorder() {
		return limitorder;
	}
	public String getMantissa() {
		return mantissa;
	}
	public String getName() {
		return name;
	}
	public String getRatecontrol() {
		return ratecontrol;
	}
	public void setChange(String change) {
		this.change = change;
	}
	public void setHands(String hands) {
		this.hands = hands;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setLimitorder(String limitorder) {
		this.limitorder = limitorder;
	}
	public void setMantissa(String mantissa) {
		this.mantissa = mantissa;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setRatecontrol(String ratecontrol) {
		this.ratecontrol = ratecontrol;
	}
}

/*
 * Holds one position row as four text values: a product, buy and sell hand counts and a net value.
 * Each is stored and returned unchanged through plain getters and setters.
 */
package com.galrarel.androidtrade.bean;

public class AccPosList {
    /**
     * No field is parsed or checked, so any string, including null or an empty string, is returned
     * exactly as it was given.
     */
    private String posBuyhand;
	private String posNetValue;
	private String posProduct;
	private String posSsellhand;
	public String getPosBuyhand() {
		return posBuyhand;
	}
	public String getPosNetValue() {
		return posNetValue;
	}
	public String getPosProduct() {
		return posProduct;
	}
	public String getPosSsellhand() {
		return posSsellhand;
	}
	public void setPosBuyhand(String posBuyhand) {
		this.posBuyhand = posBuyhand;
	}
	public void setPosNetValue(String posNetValue) {
		this.posNetValue = posNetValue;
	}
	public void setPosProduct(String posProduct) {
		this.posProduct = posProduct;
	}
	public void setPosSsellhand(String posSsellhand) {
		this.posSsellhand = posSsellhand;
	}
}

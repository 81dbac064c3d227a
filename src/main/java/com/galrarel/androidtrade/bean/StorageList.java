/*
 * Holds one record: an int oddId that reads 0 until set, and two strings, oddNumber and oddName,
 * that stay null until set. Nothing is checked.
 */
package com.galrarel.androidtrade.bean;

public class StorageList {

	private int oddId;
	private String oddNumber, oddName;

	public int getOddId() {
		return oddId;
	}

	public String getOddName() {
		return oddName;
	}

	public String getOddNumber() {
		return oddNumber;
	}

	public void setOddId(int oddId) {
		this.oddId = oddId;
	}

	public void setOddName(String oddName) {
		this.oddName = oddName;
	}

	public void setOddNumber(String oddNumber) {
		this.oddNumber = oddNumber;
	}

}

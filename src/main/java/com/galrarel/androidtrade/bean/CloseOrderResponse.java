/*
 * Wraps a list of CloseOrder records under message, together with a type string. setMessage keeps
 * the caller's list reference, so later changes to that list show through getMessage.
 */
package com.galrarel.androidtrade.bean;

import java.util.List;

public class CloseOrderResponse {
	private List<CloseOrder> message;
	private String type;

	public List<CloseOrder> getMessage() {
		return message;
	}

	public String getType() {
		return type;
	}

	public void setMessage(List<CloseOrder> message) {
		this.message = message;
	}

	public void setType(String type) {
		this.type = type;
	}
}

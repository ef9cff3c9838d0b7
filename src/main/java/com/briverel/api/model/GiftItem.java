/*
 * Holds one gift's code string, with one getter and setter.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 活动礼品（兑换码）
 */
public class GiftItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}

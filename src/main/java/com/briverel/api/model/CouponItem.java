/*
 * Plain holder for a coupon's code, name, detail, usage notes and contact details, with one getter
 * and one setter per field.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 兑换券
 */
public class CouponItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private String detail;
	private String useInfo;
	private String contactInfo;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getUseInfo() {
		return useInfo;
	}

	public void setUseInfo(String useInfo) {
		this.useInfo = useInfo;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}
}

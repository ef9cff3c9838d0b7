/*
 * Holds version details: a numeric code, a name and an info text.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 版本信息
 */
public class Version implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Integer, so a missing code is null. Comparing it to an int unboxes it and throws
	 * NullPointerException when it is null.
	 */
	private Integer code;
	private String name;
	private String info;

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}

/*
 * Holds only a username, with one getter and setter.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 车主详细资料
 */
public class CarownerInfoDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}

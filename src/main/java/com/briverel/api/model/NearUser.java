/*
 * Plain holder for a user shown in a nearby list or search results: username, nickname, sex,
 * signature, role and a position.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 附近或搜索到的用户
 */
public class NearUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	private String nickname;
	/**
	 * Sex and role are primitive ints, so each reads 0 when the server leaves it unset.
	 */
	private int sex;
	private String sign;
	private int role;
	/**
	 * Plain latitude and longitude, not the bd-prefixed fields used elsewhere; both are 0.0 until
	 * set.
	 */
	private double latitude;
	private double longitude;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}

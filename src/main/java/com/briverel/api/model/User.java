/*
 * Plain holder for the user fields sent to and from the server: account, password, profile, city,
 * role, sex and an imsi string.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 登录用户（服务器传输用）。与本地保存的 com.briverel.model.User 不同。
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	/**
	 * Kept as a String like every other field and sent along when this object is serialized.
	 */
	private String password;
	private String nickname;
	private String phone;
	private String cityCode;
	/**
	 * Role and sex are primitive ints and read 0 when unset.
	 */
	private int role;
	private int sex;
	/**
	 * Held as a String and null until set.
	 */
	private String imsi;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
}

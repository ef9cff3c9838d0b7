/*
 * Plain holder for a user's identity details: real name, identity number, profession, phone, and
 * secrecy and sex flags.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 用户实名资料：secrecy 1 公开，sex 1 男
 */
public class UserInfoDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	private String realName;
	private String identityNumber;
	private String profession;
	private String phone;
	/**
	 * Boxed Integer, so null means "not provided", which is distinct from any number. Comparing it
	 * as an int when it is null throws NullPointerException on unboxing.
	 */
	private Integer secrecy;
	/**
	 * Boxed for the same reason as secrecy, so a null sex differs from any numeric value.
	 */
	private Integer sex;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getIdentityNumber() {
		return identityNumber;
	}

	public void setIdentityNumber(String identityNumber) {
		this.identityNumber = identityNumber;
	}

	public String getProfession() {
		return profession;
	}

	public void setProfession(String profession) {
		this.profession = profession;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Integer getSecrecy() {
		return secrecy;
	}

	public void setSecrecy(Integer secrecy) {
		this.secrecy = secrecy;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}
}

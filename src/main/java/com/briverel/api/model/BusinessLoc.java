/*
 * Plain holder for a partner business's name, address, phone, map position, news text and business
 * line, with one getter and one setter per field.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 合作商家位置
 */
public class BusinessLoc implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String addr;
	private String phone;
	/**
	 * Latitude and longitude use the same bd-prefixed naming as the bdLatitude fields in the other
	 * models; both are 0.0 until they are set.
	 */
	private double bdLatitude;
	private double bdLongitude;
	private String news;
	private String businessLine;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public double getBdLatitude() {
		return bdLatitude;
	}

	public void setBdLatitude(double bdLatitude) {
		this.bdLatitude = bdLatitude;
	}

	public double getBdLongitude() {
		return bdLongitude;
	}

	public void setBdLongitude(double bdLongitude) {
		this.bdLongitude = bdLongitude;
	}

	public String getNews() {
		return news;
	}

	public void setNews(String news) {
		this.news = news;
	}

	public String getBusinessLine() {
		return businessLine;
	}

	public void setBusinessLine(String businessLine) {
		this.businessLine = businessLine;
	}
}

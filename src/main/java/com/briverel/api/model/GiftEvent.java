/*
 * Plain holder for a promotion: an id, a title, an end date, image bytes for the logo and detail
 * banner, and several text fields for inviting, taking, using and contacting.
 */
package com.briverel.api.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 合作推广活动
 */
public class GiftEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private Date endDate;
	/**
	 * Image data is held as raw bytes. The getters and setters pass the array itself, so a caller
	 * that changes the returned array changes this object.
	 */
	private byte[] logo;
	private String detail;
	/**
	 * Passed by reference like the logo, and null until set.
	 */
	private byte[] detailBanner;
	private String inviteText;
	private String takeType;
	private String useInfo;
	private String contactInfo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public byte[] getLogo() {
		return logo;
	}

	public void setLogo(byte[] logo) {
		this.logo = logo;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public byte[] getDetailBanner() {
		return detailBanner;
	}

	public void setDetailBanner(byte[] detailBanner) {
		this.detailBanner = detailBanner;
	}

	public String getInviteText() {
		return inviteText;
	}

	public void setInviteText(String inviteText) {
		this.inviteText = inviteText;
	}

	public String getTakeType() {
		return takeType;
	}

	public void setTakeType(String takeType) {
		this.takeType = takeType;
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

/*
 * A Serializable record of one share event: who shared, content, date, state, platform type,
 * purpose and free-form related data. The TYPE_, STATE_ and PURPOSE_ constants are string values
 * for shareType, shareState and sharePurpose, as the Javadoc links on type and purpose show. No
 * setter checks that its input is one of them.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 社交平台分享
 */
public class SNSShare implements Serializable {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;
	/**
	 * Platform identifiers for shareType. The Javadoc on shareType links only two of these seven.
	 */
	public static final String TYPE_WEIBO = "weibo";
	public static final String TYPE_TENCENT_WEIBO = "tencent_weibo";
	public static final String TYPE_SMS = "sms";
	public static final String TYPE_QQ = "qq";
	public static final String TYPE_QQ_ZONE = "qq_zone";
	public static final String TYPE_WEIXIN = "weixin";
	public static final String TYPE_WEIXIN_CIRCLE = "weixin_circle";

	/**
	 * Values for shareState. setShareState also accepts any other string unchanged.
	 */
	public static final String STATE_START = "start";
	public static final String STATE_SUCCESS = "success";
	
	public static final String PURPOSE_TASK = "task";
	public static final String PURPOSE_PRIZE = "prize";
	public static final String PURPOSE_GIFT = "gift";
	public static final String PURPOSE_NORMAL = "normal";

	private int shareId;

	private String username;

	private String shareContent;

	/**
	 * Stored as a raw string, so sorting or parsing depends on the producer's format.
	 */
	private String shareDate;

	private String shareState;

	/**
	 * 
	 * @see #TYPE_QQ_ZONE
	 * @see #TYPE_WEIBO
	 */
	private String shareType;
	
	/**
	 * 
	 * @see #PURPOSE_TASK
	 * @see #PURPOSE_PRIZE
	 * @see #PURPOSE_GIFT
	 * @see #PURPOSE_NORMAL
	 */
	private String sharePurpose;

	/**
	 * Free-form text; nothing here checks its structure.
	 */
	private String relateData;

	public int getShareId() {
		return shareId;
	}

	public void setShareId(int shareId) {
		this.shareId = shareId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getShareState() {
		return shareState;
	}

	public void setShareState(String shareState) {
		this.shareState = shareState;
	}

	public String getShareType() {
		return shareType;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

	public String getShareDate() {
		return shareDate;
	}

	public void setShareDate(String shareDate) {
		this.shareDate = shareDate;
	}

	/**
	 * Static accessor for the serialization constant, which is 1.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public String getSharePurpose() {
		return sharePurpose;
	}
	public void setSharePurpose(String sharePurpose) {
		this.sharePurpose = sharePurpose;
	}
	public String getRelateData() {
		return relateData;
	}
	public void setRelateData(String relateData) {
		this.relateData = relateData;
	}

}

/*
 * Plain holder for one SMS invite: the inviting username, the phone invited, the invite type and a
 * line id.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 短信邀请：type 0 邀请使用应用，1 邀请拼车（带 lineId）
 */
public class SMSInvite implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	private String invitePhone;
	private int type;
	/**
	 * A primitive int that reads 0 when no line is given.
	 */
	private int lineId;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getInvitePhone() {
		return invitePhone;
	}

	public void setInvitePhone(String invitePhone) {
		this.invitePhone = invitePhone;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLineId() {
		return lineId;
	}

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}
}

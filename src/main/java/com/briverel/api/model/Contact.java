/*
 * Holds one friend link between two usernames, along with nickname, memo name, group and add date.
 * getContentValues turns it into a row for the local contact table.
 */
package com.briverel.api.model;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.Date;

/**
 * 好友：username 的好友 friend。本地保存在 contact 表
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	private String friend;
	private String nickname;
	private String memoName;
	private String group;
	private Date addDate;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFriend() {
		return friend;
	}

	public void setFriend(String friend) {
		this.friend = friend;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getMemoName() {
		return memoName;
	}

	public void setMemoName(String memoName) {
		this.memoName = memoName;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public Date getAddDate() {
		return addDate;
	}

	public void setAddDate(Date addDate) {
		this.addDate = addDate;
	}

	/** contact 表的一行 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// Two column names differ from the field names: friend is written as friendName and group
		// as groupName, so queries must use the column names.
		values.put("username", username);
		values.put("friendName", friend);
		values.put("nickname", nickname);
		values.put("groupName", group);
		values.put("memoName", memoName);
		// The date is stored as epoch milliseconds, and a null date becomes 0. For example, a Date
		// one second after the epoch is stored as 1000.
		values.put("addDate", addDate == null ? 0L : addDate.getTime());
		return values;
	}
}

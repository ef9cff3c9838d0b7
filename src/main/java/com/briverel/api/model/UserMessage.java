/*
 * Holds one chat message between two usernames: content, time, JSON data, read flag and send
 * state. getSessionKey picks the other party relative to the logged-in user, and getContentValues
 * builds a row for the local messages table.
 */
package com.briverel.api.model;

import android.content.ContentValues;

import com.briverel.App;
import com.briverel.model.UserInfo;

import java.io.Serializable;

/**
 * 聊天消息。sendState：1 发送中，2 已发送，3 发送失败。本地保存在 messages 表
 */
public class UserMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String username;
	private String toUsername;
	private String content;
	private long time;
	private String jsonData;
	private int isRead;
	/**
	 * Kept only on the object: getContentValues does not write sendState.
	 */
	private int sendState;
	/**
	 * Transient, so it is skipped by serialization and is null after an object is deserialized;
	 * getContentValues does not write it either.
	 */
	private transient UserInfo userInfo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getToUsername() {
		return toUsername;
	}

	public void setToUsername(String toUsername) {
		this.toUsername = toUsername;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * 会话标识：两个用户中不是当前登录用户的那一个（即对方用户名），与参数顺序无关。
	 * FriendChatActivity 把它直接当作对方用户名，本地库按它关联 userinfo 表。
	 */
	public static String getSessionKey(String user, String toUser) {
		// Relies on the current login. For example, if the current user is "a", then ("a","b") and
		// ("b","a") both give "b"; if neither name is the current user, the first argument is
		// returned.
		return App.getCurrentUser().getUsername().equals(user) ? toUser : user;
	}

	public String getSessionKey() {
		return getSessionKey(username, toUsername);
	}

	/** messages 表的一行 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("username", username);
		values.put("toUsername", toUsername);
		// The session key is computed when the row is built, so it depends on who is logged in at
		// that moment, not when the message was received.
		values.put("sessionKey", getSessionKey());
		values.put("time", time);
		values.put("isRead", isRead);
		values.put("content", content);
		// Column keys match field names, except that sessionKey is derived rather than stored in a
		// field.
		values.put("jsonData", jsonData);
		return values;
	}
}

/*
 * Holds one notification: its target user, title, content, attached JSON, dates, state and type.
 * getContentValues maps it to a row for the local notify table.
 */
package com.briverel.api.model;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * 系统通知：type 1 小秘书、2 拼车邀请、3 订单、4 活动；jsonData 为附带数据。本地保存在 notify 表
 */
public class Notify implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String toUser;
	private String title;
	private String content;
	private String jsonData;
	/**
	 * All three dates are kept as the Strings they arrived as, and they are written to the table
	 * unchanged.
	 */
	private String addDate;
	private String beginDate;
	private String endDate;
	private int state;
	private int type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToUser() {
		return toUser;
	}

	public void setToUser(String toUser) {
		this.toUser = toUser;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public String getAddDate() {
		return addDate;
	}

	public void setAddDate(String addDate) {
		this.addDate = addDate;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** notify 表的一行 */
	public ContentValues getContentValues() {
		// Every column key matches its field name one to one, including id, so the row carries the
		// same id as the object.
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("toUser", toUser);
		values.put("title", title);
		values.put("content", content);
		values.put("jsonData", jsonData);
		values.put("addDate", addDate);
		values.put("beginDate", beginDate);
		values.put("endDate", endDate);
		// State and type are stored as plain ints, and an unset value is stored as 0.
		values.put("state", state);
		values.put("type", type);
		return values;
	}
}

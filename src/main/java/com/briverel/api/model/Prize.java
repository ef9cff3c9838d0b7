/*
 * Plain holder for one prize record: an id, a type, text content and the add time kept as a
 * String.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 抽奖奖品记录：type 1-5
 */
public class Prize implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int type;
	private String content;
	private String addTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
}

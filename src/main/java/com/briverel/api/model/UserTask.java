/*
 * Plain holder for one daily task: its id, name, reward points, state, icon bytes and detail text.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 每日任务：taskStaet 0 未完成
 */
public class UserTask implements Serializable {
	private static final long serialVersionUID = 1L;

	private int taskId;
	private String taskName;
	private int giftPoint;
	/**
	 * The field name is spelled taskStaet and so are its accessors, so code using them must use
	 * that spelling.
	 */
	private int taskStaet;
	/**
	 * Icon bytes are passed by reference through the getter and setter, not copied.
	 */
	private byte[] icon;
	private String detail;

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public int getGiftPoint() {
		return giftPoint;
	}

	public void setGiftPoint(int giftPoint) {
		this.giftPoint = giftPoint;
	}

	public int getTaskStaet() {
		return taskStaet;
	}

	public void setTaskStaet(int taskStaet) {
		this.taskStaet = taskStaet;
	}

	public byte[] getIcon() {
		return icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}

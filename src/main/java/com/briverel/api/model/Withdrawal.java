/*
 * Holds one withdrawal or top-up record. getTypeString and getStateString turn its numeric type
 * and state into display labels.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 提现/充值记录：type 0 提现、1 话费充值；state 0 处理中、1 已完成、2 未通过
 */
public class Withdrawal implements Serializable {
	private static final long serialVersionUID = 1L;

	private String operateTime;
	/**
	 * Money is a double, so amounts may carry binary rounding, for example 0.1 + 0.2 is not
	 * exactly 0.3.
	 */
	private double money;
	private int type;
	private int state;

	public String getOperateTime() {
		return operateTime;
	}

	public void setOperateTime(String operateTime) {
		this.operateTime = operateTime;
	}

	public double getMoney() {
		return money;
	}

	public void setMoney(double money) {
		this.money = money;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getTypeString() {
		// Only type 1 gets the top-up label; any other value, such as 0 or 7, shows the withdrawal
		// label.
		return type == 1 ? "话费充值" : "提现";
	}

	public String getStateString() {
		switch (state) {
		case 0:
			return "处理中";
		case 1:
			return "已完成";
		// Any state other than 0 or 1, including unknown values such as 5 or -1, shows the
		// not-passed label.
		default:
			return "未通过";
		}
	}
}

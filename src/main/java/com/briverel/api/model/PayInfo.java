/*
 * A Serializable holder for a user's payment profile: pay name and pass, two question-and-answer
 * pairs and an operation time. It has plain getters and setters and no validation.
 */
package com.briverel.api.model;

import java.io.Serializable;

public class PayInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Every field is a String and starts null. No setter checks or changes its input, so callers
	 * must enforce any format rules.
	 */
	private String username;

	private String payName;

	private String payPass;

	private String issue1;

	private String answer1;

	private String issue2;

	private String answer2;

	/**
	 * Kept as text rather than a date type, so its format is whatever the producer supplies.
	 */
	private String operateTime;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPayName() {
		return payName;
	}

	public void setPayName(String payName) {
		this.payName = payName;
	}

	public String getPayPass() {
		return payPass;
	}

	public void setPayPass(String payPass) {
		this.payPass = payPass;
	}

	public String getIssue1() {
		return issue1;
	}

	public void setIssue1(String issue1) {
		this.issue1 = issue1;
	}

	public String getAnswer1() {
		return answer1;
	}

	public void setAnswer1(String answer1) {
		this.answer1 = answer1;
	}

	public String getIssue2() {
		return issue2;
	}

	public void setIssue2(String issue2) {
		this.issue2 = issue2;
	}

	public String getAnswer2() {
		return answer2;
	}

	public void setAnswer2(String answer2) {
		this.answer2 = answer2;
	}

	public String getOperateTime() {
		return operateTime;
	}

	public void setOperateTime(String operateTime) {
		this.operateTime = operateTime;
	}
 
}

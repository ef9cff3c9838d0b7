/*
 * Plain holder for one received rating: the rater's nickname, a comment, a numeric rate and a
 * date.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 收到的评价
 */
public class Evaluate implements Serializable {
	private static final long serialVersionUID = 1L;

	private String nickname;
	private String comment;
	private int rate;
	/**
	 * The date is kept as the String it arrived as and is never parsed here.
	 */
	private String date;

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}

/*
 * Plain holder for one rating that a passenger or car owner gives on an order and line, with a
 * numeric rate and a text comment.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 拼车评价：rate 5 好评、3 中评、1 差评
 */
public class CarRating implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Primitive ids default to 0 when unset, so a rating that was never filled in carries orderId
	 * 0 and lineId 0.
	 */
	private int orderId;
	private int lineId;
	private String passenger;
	private String carowner;
	private int rate;
	private String comment;

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getLineId() {
		return lineId;
	}

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}

	public String getPassenger() {
		return passenger;
	}

	public void setPassenger(String passenger) {
		this.passenger = passenger;
	}

	public String getCarowner() {
		return carowner;
	}

	public void setCarowner(String carowner) {
		this.carowner = carowner;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}

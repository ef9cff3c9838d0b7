/*
 * Plain holder for an owner's username and car details (name, colour, seat count, plate), with one
 * getter and one setter per field.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 车主车辆信息
 */
public class CarOwner implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	private String carName;
	private String carColour;
	/**
	 * A primitive int, so it reads 0 when never set and cannot tell "unknown" apart from zero
	 * seats.
	 */
	private int seat;
	private String carNum;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCarName() {
		return carName;
	}

	public void setCarName(String carName) {
		this.carName = carName;
	}

	public String getCarColour() {
		return carColour;
	}

	public void setCarColour(String carColour) {
		this.carColour = carColour;
	}

	public int getSeat() {
		return seat;
	}

	public void setSeat(int seat) {
		this.seat = seat;
	}

	public String getCarNum() {
		return carNum;
	}

	public void setCarNum(String carNum) {
		this.carNum = carNum;
	}
}

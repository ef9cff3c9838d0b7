/*
 * Plain holder for the start and end coordinates of a passenger's route.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 乘客路线的起终点坐标
 */
public class PassengerLine implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The start point is this latitude and longitude pair. An unset coordinate reads 0.0, which
	 * cannot be told apart from a real zero.
	 */
	private double startLatitude;
	private double startLongitude;
	/**
	 * The end point is this pair, set independently of the start.
	 */
	private double endLatitude;
	private double endLongitude;

	public double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public double getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(double startLongitude) {
		this.startLongitude = startLongitude;
	}

	public double getEndLatitude() {
		return endLatitude;
	}

	public void setEndLatitude(double endLatitude) {
		this.endLatitude = endLatitude;
	}

	public double getEndLongitude() {
		return endLongitude;
	}

	public void setEndLongitude(double endLongitude) {
		this.endLongitude = endLongitude;
	}
}

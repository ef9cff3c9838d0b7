/*
 * Holds an order's cost and line id as ints, both 0 when unset.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 订单
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;

	private int cost;
	private int lineId;

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public int getLineId() {
		return lineId;
	}

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}
}

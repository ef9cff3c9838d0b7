/*
 * Holds one ledger entry: user, action code, amount, date string and a related id, and turns the
 * action code into a Chinese display label.
 */
package com.briverel.api.model;

import java.io.Serializable;

public class CarbonCardLog implements Serializable {
    public static final long serialVersionUID = 1L;
    /**
     * Codes stored in action. No constant uses 6 or 7, so getActionString returns an empty string
     * for those values.
     */
    public static final int ACTION_ORDER_ADD = 1;
    public static final int ACTION_ORDER_PAY = 2;
    public static int ACTION_ORDER_BACK = 3;
    public static final int ACTION_ALIPAY_OUT = 4;
    public static final int ACTION_PREPAIDCARD_OUT = 5;
    public static final int ACTION_TOP_UP = 8;

    private Integer id;
    private String username;
    private Integer action;
    /**
     * A primitive double, so the amount is 0.0 until set.
     */
    private double card;
    private String date;
    private String relateId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Integer getAction() {
        return action;
    }

    public void setAction(Integer action) {
        this.action = action;
    }

    public double getCard() {
        return card;
    }

    public void setCard(double card) {
        this.card = card;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRelateId() {
        return relateId;
    }

    public void setRelateId(String relateId) {
        this.relateId = relateId;
    }

    /**
     * Checks action against each constant in turn and returns the first matching label, or the
     * empty string if none match. Each == unboxes the Integer field, so action must be set before
     * this call.
     */
    public String getActionString() {
        String ret = "";
        if (action == ACTION_ORDER_ADD) {
            ret = "拼车收入";
        } else if (action == ACTION_ORDER_PAY) {
            ret = "拼车消费";
        } else if (action == ACTION_ORDER_BACK) {
            ret = "拼车退款";
        } else if (action == ACTION_ALIPAY_OUT) {
            ret = "提现";
        } else if (action == ACTION_PREPAIDCARD_OUT) {
            ret = "手机充值";
        } else if (action == ACTION_TOP_UP) {
            ret = "充值";
        }
        return ret;
    }
}

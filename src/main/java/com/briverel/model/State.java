/*
 * Holds the integer codes for a carpool order's state and turns a code into display text for the
 * viewer's role. Both methods use the same equality chain over the codes. A role equal to
 * User.ROLE_PASSENGER selects the passenger wording, and any other role selects the owner wording.
 * A code with no branch yields null.
 */
package com.briverel.model;

public class State {
    /**
     * INITIALIZE and A_CONTACT have no branch in either method below, so both methods return null
     * for them.
     */
    public static final int INITIALIZE = 0; // 初始化
    public static final int A_CONTACT = 1001; // 联系方式

    public static final int P_APPLY = 4; // 乘客申请
    public static final int P_CANCEL = 108; // 乘客取消

    public static final int C_PASS = 8; // 拼车通过
    public static final int C_REFUSE = 104; // 车主拒绝
    public static final int C_CANCEL = 106; // 车主取消

    public static final int P_ON_CAR = 16; // 乘客上车
    public static final int C_ARRIVE = 18; // 车主到达

    public static final int P_FINISH = 20; // 乘客支付

    public static final int S_FREEZE = 300; // 订单冻结

    public static final int S_HAND_DELIVER = 400; // 现金支付

    public static final int C_DISAGREE = 113; // 车主不同意退款
    public static final int P_NOT_ARRIVE = 110; // 乘客拒绝付款
    public static final int C_REFUND = 112; // 退款

    /**
     * Each branch compares with ==, so the numeric order of the codes does not matter. For
     * example, getCurrentState(8, 1) gives the passenger's "application passed" sentence, while
     * getCurrentState(8, 2) gives the owner's "you agreed" sentence. A role of -1 or any unknown
     * value also gets the owner text, because only an exact match with ROLE_PASSENGER sets iPass.
     * Callers must handle the null returned for unlisted codes such as 0 or 1001.
     */
    public static String getCurrentState(int state, int role) {
        boolean iPass = role == User.ROLE_PASSENGER;
        String currentState = null;
        if (state == State.P_APPLY) { // 初始化->乘客已申请
            currentState = iPass ? "预约已提交，等待车主确认" : "乘客申请您的线路";
        } else if (state == State.C_PASS) { // 拼车通过
            currentState = iPass ? "您的申请已通过，上车后请进行确认" : "您已经同意乘客的拼车申请";
        } else if (state == State.P_ON_CAR) { // 乘客上车
            currentState = iPass ? "您已上车，等待车主确认到达目的地" : "乘客已确认上车";
        } else if (state == State.C_ARRIVE) { // 车主确认到达
            currentState = iPass ? "车主已确认到达目的地，请付款并评价" : "已到达目的地，等待乘客确认付款";
        } else if (state == State.P_FINISH) { // 付款成功
            currentState = iPass ? "您已确认付款，拼车成功" : "乘客已确认付款，拼车成功";
        } else if (state == State.C_REFUSE) { // 车主拒绝
            currentState = iPass ? "车主拒绝您的申请" : "已拒绝乘客的申请";
        } else if (state == State.C_CANCEL) { // 车主取消
            currentState = iPass ? "车主已经取消行程，请查找其他适合您的线路" : "您已取消行程";
        } else if (state == State.P_CANCEL) { // 乘客取消
            currentState = iPass ? "您已经取消行程" : "乘客已取消拼车申请";
        } else if (state == State.P_NOT_ARRIVE) { // 乘客申请拒绝付款
            currentState = iPass ? "您申请拒绝付款，等待车主确认" : "乘客申请拒绝付款";
        } else if (state == State.C_REFUND) { // 退款
            currentState = iPass ? "退款成功，本次拼币将会返还至您的账户" : "您已同意退款";
        } else if (state == State.C_DISAGREE) { // 车主不同意退款
            currentState = iPass ? "车主不同意退款，已提交客服处理" : "您不同意退款，已提交客服处理";
        } else if (state == State.S_FREEZE) { // 订单冻结
            currentState = "当前订单已被冻结，请联系客服处理。";
        } else if (state == State.S_HAND_DELIVER) { // HAND_DELIVER
            currentState = iPass ? "您选择现金支付，请自行进行费用分摊。星途出行将不接受纠纷处理。"
                    : "乘客选择现金支付，请自行进行费用分摊。星途出行将不接受纠纷处理。";
        }
        return currentState;
    }

    /**
     * Short labels follow the same branches as getCurrentState. Only P_APPLY and C_ARRIVE give
     * different text per role; the other branches return the same label either way. A new state
     * added to one method needs a matching branch here, or this method returns null for it.
     */
    public static String getStateShort(int state, int role) {
        boolean iPass = role == User.ROLE_PASSENGER;
        String currentState = null;
        if (state == State.P_APPLY) { // 初始化->乘客已申请
            currentState = iPass ? "已预约" : "已申请";
        } else if (state == State.C_PASS) { // 拼车通过
            currentState = iPass ? "申请已通过" : "申请已通过";
        } else if (state == State.P_ON_CAR) { // 乘客上车
            currentState = iPass ? "已上车" : "已上车";
        } else if (state == State.C_ARRIVE) { // 车主确认到达
            currentState = iPass ? "车主确认到达" : "已确认到达";
        } else if (state == State.P_FINISH) { // 付款成功
            currentState = iPass ? "已付款" : "已付款";
        } else if (state == State.C_REFUSE) { // 车主拒绝
            currentState = iPass ? "拒绝申请" : "拒绝申请";
        } else if (state == State.C_CANCEL) { // 车主取消
            currentState = iPass ? "行程取消" : "行程取消";
        } else if (state == State.P_CANCEL) { // 乘客取消
            currentState = iPass ? "行程取消" : "行程取消";
        } else if (state == State.P_NOT_ARRIVE) { // 乘客申请拒绝付款
            currentState = iPass ? "拒绝付款" : "拒绝付款";
        } else if (state == State.C_REFUND) { // 退款
            currentState = iPass ? "退款成功" : "退款成功";
        } else if (state == State.C_DISAGREE) { // 车主不同意退款
            currentState = iPass ? "不同意退款" : "不同意退款";
        } else if (state == State.S_FREEZE) { // 订单冻结
            currentState = "订单冻结";
        } else if (state == State.S_HAND_DELIVER) { // HAND_DELIVER
            currentState = iPass ? "现金支付" : "现金支付";
        }
        return currentState;
    }
}

/*
 * Holds fixed codes: payment forms 1 to 3 and the type strings for client error reports.
 */
package com.briverel.hessian;

public class ServerEnum {

    /**
     * These match the form values described for UserApi.getConsumeDetail.
     */
    public static final int PAY_FORM_TANKA = 1;// 加油卡支付
    public static final int PAY_FORM_CASH = 2;// 现金支付
    public static final int PAY_FORM_ALL = 3;// 加油卡现金支付

    public static final String ERROR_TYPE_INFO = "info";// 信息
    public static final String ERROR_TYPE_ERROR = "error";// 错误
    public static final String ERROR_TYPE_EXCEPTION = "exception";// 异常
    public static final String ERROR_TYPE_CRASH = "crash";// 崩溃

}

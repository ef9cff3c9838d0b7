// Stand-in for the payment SDK's AliPay class, written for this project. No payment is made: pay()
// answers in the SDK's result form with resultStatus 6001 (the user cancelled), unless a test's own
// call to setNextResultStatus chose the status of the next answer (e.g. "9000", paid).
package com.alipay.android.app.sdk;

public class AliPay {
	private static String nextStatus;

	/** For tests only: the resultStatus of the next pay() answer. */
	public static synchronized void setNextResultStatus(String status) {
		nextStatus = status;
	}

	/** Blocks like the SDK's pay, so call it off the main thread. */
	public String pay(String orderInfo) {
		String status;
		synchronized (AliPay.class) {
			status = nextStatus == null ? "6001" : nextStatus;
			nextStatus = null;
		}
		if ("9000".equals(status)) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={" + status + "};memo={" + ("6001".equals(status) ? "用户中途取消" : "支付失败") + "};result={}";
	}
}

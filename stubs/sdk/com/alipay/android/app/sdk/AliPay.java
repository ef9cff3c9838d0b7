// Stand-in for the payment SDK's AliPay class, written for this project. No payment is made: pay()
// answers in the SDK's result form with resultStatus 6001 (the user cancelled), unless a test's own
// call to setNextResultStatus chose the status of the next answer (e.g. "9000", paid). A paid answer
// first sends the signed order to its notify_url, as the payment service notifies the merchant.
package com.alipay.android.app.sdk;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
			notifyMerchant(orderInfo);
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={" + status + "};memo={" + ("6001".equals(status) ? "用户中途取消" : "支付失败") + "};result={}";
	}

	private static void notifyMerchant(String orderInfo) {
		Matcher m = Pattern.compile("notify_url=\"([^\"]*)\"").matcher(orderInfo);
		if (!m.find())
			return;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(m.group(1)).openConnection();
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream()) {
				o.write(orderInfo.getBytes(StandardCharsets.UTF_8));
			}
			c.getInputStream().readAllBytes();
			c.disconnect();
		} catch (Exception e) {
			// the notice is lost, as an unreachable merchant's would be
		}
	}
}

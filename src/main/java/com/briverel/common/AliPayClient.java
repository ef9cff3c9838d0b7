package com.briverel.common;

import android.app.Activity;
import android.os.Handler;

import com.alipay.android.app.sdk.AliPay;

/**
 * Hands a signed order to the payment SDK. The SDK call blocks, so it runs on its own thread; its
 * result string ("resultStatus={..};memo={..};result={..}") reaches the handler as message
 * {@code what}.
 */
public class AliPayClient {

	/** Returns true once the payment has been started. */
	public boolean pay(final String orderInfo, final Handler handler, final int what, Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = new AliPay().pay(orderInfo);
				handler.sendMessage(handler.obtainMessage(what, result));
			}
		}).start();
		return true;
	}
}

package com.briverel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

/**
 * Alerts and log lines of the payment screens.
 */
public class DialogUtils {

	/**
	 * A plain alert with an icon and a "确定" button that closes it.
	 */
	public static void showAlert(Activity activity, String title, String message, int iconRes) {
		new AlertDialog.Builder(activity).setIcon(iconRes).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	/**
	 * Writes the message to the log under the tag.
	 */
	public static void showMessage(String tag, String message) {
		Log.i(tag, message);
	}
}

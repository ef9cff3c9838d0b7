package com.briverel.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.briverel.api.model.RequestResult;
import com.briverel.api.model.SNSShare;
import com.briverel.hessian.UserApi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Plain HTTP reads and sharing.
 */
public class WebUtils {

	/**
	 * GETs the URL and returns the body as UTF-8 text, or null when the request fails or the
	 * answer is not HTTP 200. Characters outside ASCII in the URL (an address put in as it is) are
	 * sent percent-encoded as UTF-8.
	 */
	public static String httpGet(String url, int timeoutMs) {
		HttpURLConnection conn = null;
		try {
			try {
				url = new URI(url).toASCIIString();
			} catch (URISyntaxException e) {
				// not a well-formed URI (e.g. a space in it): sent as it is
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			MyLog.logException("httpGet", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Shares the text, with the picture's address after it, through the apps that take plain text
	 * (the chooser "分享到"; no share SDK is linked). The share is recorded on the server as started
	 * (addSnsShare) and, once the user has picked an app, as sent by that app (updSnsShareState).
	 */
	public static void postListener(String content, String imageUrl, final SNSShare share, Activity activity) {
		Context app = activity.getApplicationContext();
		new ShareRecord(share, null).execute();
		String action = app.getPackageName() + ".SHARE_CHOSEN" + (++shareCount);
		if (shareReceiver != null) {
			try {
				app.unregisterReceiver(shareReceiver);
			} catch (IllegalArgumentException e) {
				// already unregistered when the app was picked
			}
		}
		shareReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.unregisterReceiver(this);
				ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
				new ShareRecord(share, chosen == null ? "" : chosen.getPackageName()).execute();
			}
		};
		app.registerReceiver(shareReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
		PendingIntent chosen = PendingIntent.getBroadcast(app, 0, new Intent(action).setPackage(app.getPackageName()),
				PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ONE_SHOT);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, imageUrl == null ? content : content + " " + imageUrl);
		activity.startActivity(Intent.createChooser(send, "分享到", chosen.getIntentSender()));
	}

	private static int shareCount;

	private static BroadcastReceiver shareReceiver;

	/** Records the share as started (app null) or as sent by the app; the tasks run in order, so the shareId is known when the state is sent. */
	static class ShareRecord extends AsyncTask<Void, Void, Void> {
		final SNSShare share;
		final String app;

		ShareRecord(SNSShare share, String app) {
			this.share = share;
			this.app = app;
		}

		@Override
		protected Void doInBackground(Void... params) {
			UserApi api = new UserApi();
			if (app == null) {
				RequestResult r = api.addSnsShare(share);
				if (r.isCorrect() && r.getInt("shareId") != null)
					share.setShareId(r.getInt("shareId"));
			} else {
				share.setShareType(app);
				share.setShareState(SNSShare.STATE_SUCCESS);
				api.updSnsShareState(share);
			}
			return null;
		}
	}
}

package com.briverel.utils;

import android.app.Activity;
import android.content.Intent;

import com.briverel.api.model.SNSShare;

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
	 * Shares the text through the apps that take plain text (the chooser "分享到"). The image URL
	 * and the share record are not sent anywhere: no share SDK is linked.
	 */
	public static void postListener(String content, String imageUrl, SNSShare share, Activity activity) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, content);
		activity.startActivity(Intent.createChooser(send, "分享到"));
	}
}

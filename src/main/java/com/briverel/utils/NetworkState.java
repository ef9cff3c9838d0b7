/*
 * Reports the current connection kind as one of the STATE_ codes by reading the active network
 * from ConnectivityManager, through the context kept by the constructor.
 */
package com.briverel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkState {
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_WIFI = 2;
	public static final int STATE_3G = 4;
	public static final int STATE_EDGE = 8;
	public static final int STATE_GPRS = 16;
	Context context;

	public NetworkState(Context context) {
		this.context = context;
	}

	/**
	 * Wi-Fi gives STATE_WIFI. Mobile subtypes numbered UMTS or higher, such as LTE, give STATE_3G,
	 * and EDGE, GPRS or unknown subtypes give STATE_GPRS. Other types, an unavailable network, or
	 * an exception (including no active network at all) give STATE_DISCONNECTED.
	 */
	public int getNetworkType() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info.isAvailable()) {
				int nType = info.getType();
				int nSubType = info.getSubtype();
				if (nType == ConnectivityManager.TYPE_WIFI)
					return NetworkState.STATE_WIFI;
				if (nType == ConnectivityManager.TYPE_MOBILE) {
					// Relies on the numeric order of TelephonyManager subtypes, where UNKNOWN,
					// GPRS and EDGE sit below UMTS.
					boolean is3G = (nSubType >= TelephonyManager.NETWORK_TYPE_UMTS);
					boolean isEDGE = (nSubType == TelephonyManager.NETWORK_TYPE_EDGE);
					boolean isGPRS = (nSubType == TelephonyManager.NETWORK_TYPE_GPRS || nSubType == TelephonyManager.NETWORK_TYPE_UNKNOWN);
					if (is3G)
						return NetworkState.STATE_3G;
					if (isEDGE)
						return NetworkState.STATE_GPRS;
					if (isGPRS)
						return NetworkState.STATE_GPRS;
				}
				return NetworkState.STATE_DISCONNECTED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return NetworkState.STATE_DISCONNECTED;
	}
}

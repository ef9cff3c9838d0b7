// Stand-in for the Baidu location SDK's LocationClient, written for this project. There is no device
// to ask: the position comes from the system property briverel.location = "lat,lng[,Baidu city
// code[,address]]" (bd09ll), by default the first place of the map stand-in's PlaceList; missing
// city, district and street come from the nearest place there. As the SDK does, start() reports
// fixes to the listeners later on the main looper, repeating every scan span until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.PlaceList;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			BDLocation location = currentLocation();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			} else {
				started = false;
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void setAK(String key) {
	}

	public void setForBaiduMap(boolean forMap) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(report);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}

	BDLocation currentLocation() {
		PlaceList.Place place = PlaceList.PLACES.get(0);
		String[] parts = System.getProperty("briverel.location", "").split(",");
		BDLocation location = new BDLocation();
		if (parts.length >= 2) {
			location.latitude = Double.parseDouble(parts[0].trim());
			location.longitude = Double.parseDouble(parts[1].trim());
			place = PlaceList.nearest(location.latitude, location.longitude);
		} else {
			location.latitude = place.lat;
			location.longitude = place.lng;
		}
		location.radius = 30f;
		location.cityCode = parts.length >= 3 ? parts[2].trim() : place.cityCode;
		if ("all".equals(option.addrType)) {
			location.addrStr = parts.length >= 4 ? parts[3].trim() : place.address;
			location.city = place.city;
			for (PlaceList.Place p : PlaceList.PLACES) {
				if (p.cityCode.equals(location.cityCode)) {
					location.city = p.city;
					break;
				}
			}
			location.district = place.district;
			location.street = place.street;
		}
		return location;
	}
}

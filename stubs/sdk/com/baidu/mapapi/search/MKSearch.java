// Stand-in for the Baidu search SDK's MKSearch, written for this project. It answers geocode and
// reverse geocode requests from PlaceList and, like the SDK, delivers each result to the listener
// (the one set by init when the result is delivered) later on the main looper.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MKSearch {
	/** The SDK's error code for "no result". */
	static final int ERROR_RESULT_NOT_FOUND = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public void init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
	}

	/** Answers with the address of the nearest known place and the places of its city, nearest first. */
	public void reverseGeocode(final GeoPoint point) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				final double lat = point.getLatitudeE6() / 1e6;
				final double lng = point.getLongitudeE6() / 1e6;
				PlaceList.Place nearest = PlaceList.nearest(lat, lng);
				List<PlaceList.Place> near = new ArrayList<PlaceList.Place>();
				for (PlaceList.Place p : PlaceList.PLACES) {
					if (p.cityCode.equals(nearest.cityCode)) {
						near.add(p);
					}
				}
				Collections.sort(near, new Comparator<PlaceList.Place>() {
					@Override
					public int compare(PlaceList.Place a, PlaceList.Place b) {
						return Double.compare(PlaceList.distance(lat, lng, a.lat, a.lng), PlaceList.distance(lat, lng, b.lat, b.lng));
					}
				});
				MKAddrInfo info = new MKAddrInfo();
				info.type = MKAddrInfo.MK_REVERSEGEOCODE;
				info.strAddr = nearest.address;
				info.geoPt = point;
				info.poiList = new ArrayList<MKPoiInfo>();
				for (PlaceList.Place p : near) {
					MKPoiInfo poi = new MKPoiInfo();
					poi.name = p.name;
					poi.address = p.address;
					poi.pt = p.getPoint();
					info.poiList.add(poi);
				}
				deliver(info);
			}
		});
	}

	/** Looks the address up by name or address in the city (a city name or Baidu city code). */
	public void geocode(final String address, final String city) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<PlaceList.Place> found = PlaceList.find(address, city);
				if (found.isEmpty()) {
					deliver(null);
					return;
				}
				MKAddrInfo info = new MKAddrInfo();
				info.type = MKAddrInfo.MK_GEOCODE;
				info.strAddr = found.get(0).address;
				info.geoPt = found.get(0).getPoint();
				deliver(info);
			}
		});
	}

	void deliver(MKAddrInfo info) {
		if (listener != null) {
			listener.onGetAddrResult(info, info == null ? ERROR_RESULT_NOT_FOUND : 0);
		}
	}

	/** The SDK's own spelling. Pending results are dropped. */
	public void destory() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}
}

// Stand-in for the Baidu map SDK's MyLocationOverlay, written for this project: the user's position
// on the map. A tap near it calls dispatchTap().
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {
	public enum LocationMode {
		NORMAL
	}

	private LocationData data;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	/** The stand-in has no compass to show. */
	public void enableCompass() {
	}

	protected boolean dispatchTap() {
		return false;
	}

	@Override
	boolean tap(MapView mapView, GeoPoint point, float x, float y) {
		if (data == null) {
			return false;
		}
		Point p = mapView.toPixels(new GeoPoint((int) (data.latitude * 1e6), (int) (data.longitude * 1e6)));
		float r = 24 * mapView.getResources().getDisplayMetrics().density;
		return Math.abs(p.x - x) < r && Math.abs(p.y - y) < r && dispatchTap();
	}
}

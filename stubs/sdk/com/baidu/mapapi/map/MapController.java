// Stand-in for the Baidu map SDK's MapController, written for this project: moves and zooms the
// stand-in MapView. animateTo reports onMapAnimationFinish later on the main looper, as the SDK does
// when its animation ends.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void enableClick(boolean enable) {
	}

	public void setRotationGesturesEnabled(boolean enable) {
	}

	public void setOverlookingGesturesEnabled(boolean enable) {
	}

	public void setZoom(float level) {
		mapView.setZoom(level);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mapView.listener != null) {
					mapView.listener.onMapAnimationFinish();
				}
			}
		});
	}
}

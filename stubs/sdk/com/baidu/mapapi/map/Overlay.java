// Stand-in for the Baidu map SDK's Overlay, written for this project: a layer of MapView.getOverlays().
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public abstract class Overlay {
	/** A tap on the map at view pixel (x, y), geo point {@code point}; true when consumed. */
	boolean tap(MapView mapView, GeoPoint point, float x, float y) {
		return false;
	}
}

// Stand-in for the Baidu map SDK's OverlayItem, written for this project: one marker of an
// ItemizedOverlay.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
	private final GeoPoint point;
	Drawable marker;
	float anchorX = 0.5f;
	float anchorY = 1f;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** Which point of the marker (fractions of its width and height) sits on the item's point. */
	public void setAnchor(float x, float y) {
		anchorX = x;
		anchorY = y;
	}
}

// Stand-in for the Baidu map SDK's ItemizedOverlay, written for this project: markers on the map. A
// tap on a marker (its drawable's bounds placed by the item's anchor) calls onTap(index); a tap
// elsewhere calls onTap(point, mapView).
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable marker, MapView mapView) {
		this.marker = marker;
	}

	public void addItem(List<OverlayItem> list) {
		items.addAll(list);
	}

	protected boolean onTap(int index) {
		return false;
	}

	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	@Override
	boolean tap(MapView mapView, GeoPoint point, float x, float y) {
		for (int i = items.size() - 1; i >= 0; i--) {
			OverlayItem item = items.get(i);
			Drawable d = item.marker != null ? item.marker : marker;
			if (d == null) {
				continue;
			}
			Point p = mapView.toPixels(item.getPoint());
			float left = p.x - item.anchorX * d.getIntrinsicWidth();
			float top = p.y - item.anchorY * d.getIntrinsicHeight();
			if (x >= left && x < left + d.getIntrinsicWidth() && y >= top && y < top + d.getIntrinsicHeight()) {
				return onTap(i);
			}
		}
		return onTap(point, mapView);
	}
}

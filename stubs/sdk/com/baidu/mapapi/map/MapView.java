// Stand-in for the Baidu map SDK's MapView, written for this project. It draws no map: it keeps the
// centre, zoom level and overlays, maps points to pixels with a Web Mercator scale, lays out popup
// views above their points, pans on a drag (then onMapMoveFinish) and hands taps to the overlays.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Centre and zoom, set through MapController or restored from a Bundle, drive toPixels and
 * fromPixels, which onLayout uses to place popup views and onTouchEvent uses to pan and to turn
 * taps into geo points for the overlays.
 */
public class MapView extends ViewGroup {
	/** Layout of a popup view: bottom centre yOffset pixels above point. */
	static class GeoLayoutParams extends ViewGroup.LayoutParams {
		final GeoPoint point;
		final int yOffset;

		GeoLayoutParams(GeoPoint point, int yOffset) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.point = point;
			this.yOffset = yOffset;
		}
	}

	private GeoPoint center = new GeoPoint(39915119, 116403963);
	private float zoom = 12;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	MKMapViewListener listener;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		this.listener = listener;
	}

	/** The stand-in shows no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public float getZoomLevel() {
		return zoom;
	}

	/** Latitude span of the view in microdegrees. */
	public int getLatitudeSpan() {
		return (int) (getHeight() * latPerPixel() * 1e6);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void refresh() {
		requestLayout();
		invalidate();
	}

	/**
	 * The SDK's MapView resumes its map rendering here, while this stub renders nothing, so
	 * onResume and onPause do nothing.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void destroy() {
		removeAllViews();
		overlays.clear();
		listener = null;
	}

	public void onSaveInstanceState(Bundle state) {
		state.putInt("mapview_lat", center.getLatitudeE6());
		state.putInt("mapview_lng", center.getLongitudeE6());
		state.putFloat("mapview_zoom", zoom);
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state.containsKey("mapview_lat")) {
			setCenter(new GeoPoint(state.getInt("mapview_lat"), state.getInt("mapview_lng")));
			setZoom(state.getFloat("mapview_zoom"));
		}
	}

	void setCenter(GeoPoint point) {
		center = point;
		refresh();
	}

	void setZoom(float level) {
		zoom = Math.max(3, Math.min(19, level));
		refresh();
	}

	private double lngPerPixel() {
		return 360.0 / (256 * Math.pow(2, zoom));
	}

	private double latPerPixel() {
		return lngPerPixel() * Math.cos(Math.toRadians(center.getLatitudeE6() / 1e6));
	}

	Point toPixels(GeoPoint p) {
		return new Point((int) (getWidth() / 2 + (p.getLongitudeE6() - center.getLongitudeE6()) / 1e6 / lngPerPixel()),
				(int) (getHeight() / 2 - (p.getLatitudeE6() - center.getLatitudeE6()) / 1e6 / latPerPixel()));
	}

	GeoPoint fromPixels(float x, float y) {
		return new GeoPoint((int) (center.getLatitudeE6() - (y - getHeight() / 2f) * latPerPixel() * 1e6),
				(int) (center.getLongitudeE6() + (x - getWidth() / 2f) * lngPerPixel() * 1e6));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (child.getLayoutParams() instanceof GeoLayoutParams) {
				GeoLayoutParams lp = (GeoLayoutParams) child.getLayoutParams();
				Point p = toPixels(lp.point);
				child.layout(p.x - w / 2, p.y - lp.yOffset - h, p.x - w / 2 + w, p.y - lp.yOffset);
			} else {
				child.layout(0, 0, w, h);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = e.getX();
			downY = lastY = e.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(e.getX() - downX) + Math.abs(e.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				dragging = true;
			}
			if (dragging) {
				setCenter(fromPixels(getWidth() / 2f - (e.getX() - lastX), getHeight() / 2f - (e.getY() - lastY)));
				lastX = e.getX();
				lastY = e.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				if (listener != null) {
					listener.onMapMoveFinish();
				}
			} else {
				GeoPoint p = fromPixels(e.getX(), e.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).tap(this, p, e.getX(), e.getY())) {
						break;
					}
				}
			}
			return true;
		default:
			return super.onTouchEvent(e);
		}
	}
}

/*
 * Opens a map showing one line's start and end markers, with both stop names in the title; the
 * four coordinates arrive as int extras in micro-degrees. showLine is static and takes the MapView
 * as a parameter. The map's onResume, onPause and destroy are forwarded from the activity
 * lifecycle.
 */
package com.briverel.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.App;
import com.briverel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 线路地图：在地图上标出起点和终点。坐标以微度（度×1E6）的 int 放在
 * startLatitude/startLongitude/endLatitude/endLongitude 里，站名在 startKey/endKey。
 */
public class LineMapActivity extends BaseActivity {

	MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 地图管理器要在布局里的 MapView 创建之前就绪
		App.getMapManager();
		setContentView(R.layout.driving_line_map);

		Bundle extras = getIntent().getExtras();
		String startKey = extras.getString("startKey");
		String endKey = extras.getString("endKey");
		GeoPoint start = new GeoPoint(extras.getInt("startLatitude"), extras.getInt("startLongitude"));
		GeoPoint end = new GeoPoint(extras.getInt("endLatitude"), extras.getInt("endLongitude"));

		((TextView) findViewById(R.id.common_header_tv_title)).setText(startKey + " → " + endKey);
		findViewById(R.id.common_header_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mapView = (MapView) findViewById(R.id.traffic_mapview);
		showLine(mapView, start, startKey, end, endKey);
	}

	/**
	 * 标出起点、终点，并把地图中心和缩放调到能同时看到两点。
	 */
	static void showLine(MapView mapView, GeoPoint start, String startKey, GeoPoint end, String endKey) {
		// The overlay's default marker is the start icon; only the end item replaces it with its
		// own marker.
		ItemizedOverlay<OverlayItem> overlay = new ItemizedOverlay<OverlayItem>(
				mapView.getResources().getDrawable(R.drawable.traffic_route_detail_start_ic), mapView);
		List<OverlayItem> items = new ArrayList<OverlayItem>();
		items.add(new OverlayItem(start, "起点", startKey));
		OverlayItem endItem = new OverlayItem(end, "终点", endKey);
		endItem.setMarker(mapView.getResources().getDrawable(R.drawable.traffic_route_detail_end_ic));
		items.add(endItem);
		overlay.addItem(items);
		mapView.getOverlays().add(overlay);

		// span is the larger of the latitude and longitude gaps in micro-degrees; 10,000
		// micro-degrees is 0.01 degrees.
		int span = Math.max(Math.abs(start.getLatitudeE6() - end.getLatitudeE6()),
				Math.abs(start.getLongitudeE6() - end.getLongitudeE6()));
		// 16 级约可看 0.01 度，每小一级可看范围加倍
		float zoom = 16;
		// Each step out doubles the allowed span, and the loop stops at level 3. A gap of 50,000
		// fails at 16 (limit 10,000), 15 (20,000) and 14 (40,000), then passes at 13 (80,000), so
		// zoom is 13.
		while (zoom > 3 && span > 10000 * Math.pow(2, 16 - zoom)) {
			zoom--;
		}
		mapView.getController().setZoom(zoom);
		// The centre is the integer midpoint of the two points' micro-degree coordinates.
		mapView.getController().setCenter(new GeoPoint((start.getLatitudeE6() + end.getLatitudeE6()) / 2,
				(start.getLongitudeE6() + end.getLongitudeE6()) / 2));
		mapView.refresh();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.destroy();
		super.onDestroy();
	}
}

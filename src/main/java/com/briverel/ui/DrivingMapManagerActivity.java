/*
 * Shows one line on a Baidu map: its start and end stops plus markers for users on the line, both
 * fetched by LoadTask for the "line_id" extra. The first and last stops are drawn as the route,
 * then users with a reported position become overlay items, and the car owner's point is kept for
 * the locate button. Markers and user maps sit in parallel lists so a tapped index opens the
 * matching popup. The bottom bar appears only when the intent carries "lineName"; otherwise it is
 * hidden.
 */
package com.briverel.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.LineStop;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.widgets.MapPsgItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 行程地图：按 "line_id" 取线路的起终点（getCarLineStop）和线路上的车主、乘客位置（getUserbyLine），
 * 点用户标记弹出 MapPsgItem（昵称、状态、回拨电话）。车主从行程管理进入时（带 "lineName" 等），
 * 底栏两个按钮进入该线路的乘客管理（已通过 / 待处理）。
 */
public class DrivingMapManagerActivity extends BaseActivity {

	MapView mapView;
	PopupOverlay popup;
	int lineId;
	/** 车辆（车主）位置，定位按钮用 */
	GeoPoint carPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Its result is unused; it is called before setContentView inflates the MapView.
		App.getMapManager();
		setContentView(R.layout.driving_map_manager);
		lineId = getIntent().getIntExtra("line_id", 0);

		findViewById(R.id.common_header_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mapView = (MapView) findViewById(R.id.traffic_mapview);
		// Tapping the open popup just hides it.
		popup = new PopupOverlay(mapView, new PopupClickListener() {
			@Override
			public void onClickedPopup(int index) {
				popup.hidePop();
			}
		});

		// The "lineName" extra marks entry from trip management: it sets the title and wires the
		// two manager buttons.
		if (getIntent().hasExtra("lineName")) {
			((TextView) findViewById(R.id.common_header_tv_title)).setText(getIntent().getStringExtra("lineName"));
			findViewById(R.id.btn_passed).setOnClickListener(new ManagerListener(0));
			findViewById(R.id.btn_apply).setOnClickListener(new ManagerListener(1));
		} else {
			findViewById(R.id.ll_action_bar).setVisibility(View.GONE);
		}
		findViewById(R.id.btn_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// carPoint stays null until showUsers finds a user with the "isCar" key and a
				// position.
				if (carPoint != null) {
					mapView.getController().animateTo(carPoint);
				} else {
					Toast.makeText(DrivingMapManagerActivity.this, "暂无车辆位置", Toast.LENGTH_SHORT).show();
				}
			}
		});

		new LoadTask().execute();
	}

	/** 打开该线路的乘客管理，select 1 为待处理页 */
	class ManagerListener implements View.OnClickListener {
		int select;

		ManagerListener(int select) {
			this.select = select;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(DrivingMapManagerActivity.this, LineCarownerManagerActivity.class);
			// All extras of this screen's intent are copied first, then "lineId" and "select" are
			// set.
			intent.putExtras(getIntent());
			// 乘客管理要的 lineId 是字符串
			intent.putExtra("lineId", String.valueOf(lineId));
			intent.putExtra("select", select);
			startActivity(intent);
		}
	}

	class LoadTask extends AsyncTask<Void, Void, RequestResult[]> {
		@Override
		protected RequestResult[] doInBackground(Void... params) {
			UserLineApi api = new UserLineApi();
			String username = App.getUser().getUsername();
			// Both requests run one after the other on the background thread; index 0 is the stops
			// and index 1 the users.
			return new RequestResult[] { api.getCarLineStop(username, lineId), api.getUserbyLine(username, lineId) };
		}

		@Override
		protected void onPostExecute(RequestResult[] results) {
			// Any failure while reading results, such as an empty or missing stop list, ends here
			// as the same toast.
			try {
				if (!results[0].isCorrect()) {
					Toast.makeText(DrivingMapManagerActivity.this, results[0].getMsg(), Toast.LENGTH_SHORT).show();
					return;
				}
				List<LineStop> stops = (List<LineStop>) results[0].getObj("lineStop");
				// With a single stop, start and end are the same stop.
				LineStop start = stops.get(0);
				LineStop end = stops.get(stops.size() - 1);
				LineMapActivity.showLine(mapView, start.getGeoPoint(), start.getBdPOIKey(), end.getGeoPoint(), end.getBdPOIKey());

				// The route is already drawn when the user request fails; only the markers are
				// missing then.
				if (!results[1].isCorrect()) {
					Toast.makeText(DrivingMapManagerActivity.this, results[1].getMsg(), Toast.LENGTH_SHORT).show();
					return;
				}
				showUsers((List<Map<String, Object>>) results[1].getObj("users"));
			} catch (Exception e) {
				Toast.makeText(DrivingMapManagerActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		}
	}

	final void showUsers(List<Map<String, Object>> users) {
		List<Map<String, Object>> shown = new ArrayList<Map<String, Object>>();
		List<OverlayItem> items = new ArrayList<OverlayItem>();
		for (Map<String, Object> user : users) {
			// Values go through toString, so both numbers and numeric strings parse.
			double lat = Double.parseDouble(user.get("bdLatitude").toString());
			double lng = Double.parseDouble(user.get("bdLongitude").toString());
			// 没有上报过位置的用户不标出
			if (lat == 0 || lng == 0) {
				continue;
			}
			// Degrees become integer microdegrees, e.g. 39.915 becomes 39915000.
			GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			// Only the presence of "isCar" counts, not its value.
			boolean isCar = user.containsKey("isCar");
			OverlayItem item = new OverlayItem(point, isCar ? "车主" : user.get("nickname").toString(), user.get("username").toString());
			if (isCar) {
				// With several car users the last one in the list becomes carPoint.
				carPoint = point;
				item.setMarker(getResources().getDrawable(R.drawable.map_user_car_male));
			}
			items.add(item);
			// Added in step with items, so both lists share indexes for onTap.
			shown.add(user);
		}
		// The default marker applies to passengers; car items already carry their own marker.
		UsersOverlay overlay = new UsersOverlay(getResources().getDrawable(R.drawable.map_user_male), items, shown);
		overlay.addItem(items);
		mapView.getOverlays().add(overlay);
		mapView.refresh();
	}

	class UsersOverlay extends ItemizedOverlay<OverlayItem> {
		List<OverlayItem> items;
		List<Map<String, Object>> users;

		UsersOverlay(Drawable marker, List<OverlayItem> items, List<Map<String, Object>> users) {
			super(marker, mapView);
			this.items = items;
			this.users = users;
		}

		@Override
		protected boolean onTap(int index) {
			// The index from the overlay is used for both parallel lists, so skipped users never
			// shift the match.
			popup.showPopup(new MapPsgItem(DrivingMapManagerActivity.this, users.get(index)), items.get(index).getPoint(), 32);
			mapView.refresh();
			return true;
		}
	}

	@Override
	protected void onResume() {
		// The map view follows the activity's lifecycle in resume, pause and destroy.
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

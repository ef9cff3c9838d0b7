/*
 * Shows carpool matches for the user's current role as either a list or a map, and lets the user
 * switch role, publish a line or search lines. onCreate creates the location client, inflates the
 * layout, then runs initViews, bindListeners, initLocation and initIdentity. The first location
 * fix calls initMap, which sets mapReady. After that, each finished map move fetches user and
 * business markers near the map centre and reverse-geocodes the centre. The role stored on
 * App.getUser() (1 for passenger, 2 for car owner) decides which list API and adapter GetLinesTask
 * uses. Start and end places are kept in prefs under "poi_0" and "poi_1", and publishing or
 * searching sends the user to a picker first when the needed place is missing.
 */
package com.briverel.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.App;
import com.briverel.R;
import com.briverel.animation.FlipAnimation;
import com.briverel.api.model.BusinessLoc;
import com.briverel.api.model.GiftEvent;
import com.briverel.api.model.NearUser;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserPoi;
import com.briverel.hessian.UserApi;
import com.briverel.hessian.UserLineApi;
import com.briverel.map.BusinessOverlay;
import com.briverel.map.UserOverlay;
import com.briverel.ui.adapter.GroundCarListAdapter;
import com.briverel.ui.adapter.GroundPassengerListAdapter;
import com.briverel.ui.widgets.HomeIdentityChooseDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.Compatibility;
import com.briverel.utils.LocalPrefs;
import com.briverel.utils.PrefsWrapper;
import com.briverel.widgets.pullrefresh.PullToRefreshBase;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroundActivity extends BaseActivity {
	private Button locateButton;
	TextView positionText;
	private Button nearButton;
	private Button searchButton;
	private Button publishButton;
	/**
	 * Only onMapMoveFinish acts; the other map callbacks are left empty.
	 */
	MKMapViewListener mapListener = new MKMapViewListener() {
		@Override
		public void onMapMoveFinish() {
			// The current time in milliseconds becomes the job id, and only the newest job's
			// results are drawn because refreshPoiOverlays compares them against lastMoveTime.
			refreshPoiOverlays(new Date().getTime());
			reverseGeocodeCenter();
		}

		@Override
		public void onClickMapPoi(MapPoi poi) {
		}

		@Override
		public void onGetCurrentMap(Bitmap bitmap) {
		}

		@Override
		public void onMapAnimationFinish() {
		}

		@Override
		public void onMapLoadFinish() {
		}
	};
	MapView mapView = null;
	LocationClient locationClient;
	BDLocationListener locationListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Every fix goes to onLocationReceived, which also decides whether to stop the client.
			onLocationReceived(location);
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	};
	/**
	 * Set by the locate button so that the next fix is applied and saved even when its coordinates
	 * equal the stored ones.
	 */
	boolean locationPending = false;

	/**
	 * True while the map layout is shown. setMapMode changes it, and onDestroy writes it to prefs
	 * as "is_show_map".
	 */
	boolean showingMap = false;
	LocationOverlay locationOverlay = null;
	LocationData locationData = null;
	/**
	 * Stays false until initMap runs after the first location fix. The locate button,
	 * refreshPoiOverlays and toggleMapList do nothing with the map until then.
	 */
	boolean mapReady = false;

	/**
	 * Job id of the latest overlay refresh. A background result whose id no longer matches is
	 * discarded.
	 */
	long lastMoveTime = 0;
	ProgressDialogStyle progressDialog;

	private LinearLayout rootLayout;
	private RelativeLayout listLayout;
	private LinearLayout mapLayout;
	private Button switchMapButton;
	private TextView headerText;
	private TextView roleSwitchText;

	private Button goSearchButton;
	private LinearLayout roleSwitchLayout;
	private Button newLineButton;

	/**
	 * Copy of the user's role taken by the last refreshRole. onResume compares it with
	 * App.getUser() to spot a role change made elsewhere.
	 */
	int role = 0;
	/**
	 * The first onResume skips the role check, because initIdentity already triggers refreshRole
	 * during onCreate.
	 */
	private boolean firstResume = true;
	/**
	 * 上拉刷新列表
	 */
	private PullToRefreshListView pullListView;
	/**
	 * 列表项
	 */
	private ListView listView;

	private Button spareButton;

	/** 合作推广广告 */
	GiftEvent giftEvent = null;
	ImageView giftBanner;
	/** 用于存储需要下载发布列表的地址 */
	UserPoi pendingPoi = null;

	private LinearLayout buttonLayout;
	private Button searchMapButton;
	private Button publishMapButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The map manager is fetched before setContentView inflates the layout that holds the
		// MapView. Any exception here is only printed.
		try {
			App.getMapManager();
			locationClient = new LocationClient(this.getApplicationContext());
			locationClient.setAK(LocalPrefs.serviceKey);
			locationClient.registerLocationListener(locationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This instance is replaced in initViews by the list view found in the inflated layout.
		pullListView = new PullToRefreshListView(this);
		this.setContentView(R.layout.ground_activity);

		// The order matters: bindListeners and initLocation use views found by initViews, and
		// initIdentity may call refreshRole, which sets button texts and reloads the list.
		initViews();
		bindListeners();
		initLocation();
		initIdentity();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();

		// On a later resume, a changed role or a raised groundCity flag clears the flag and
		// reloads the screen through refreshRole.
		if (firstResume != true) {
			if (role != App.getUser().getRole() || App.getAppState().groundCity) {
				App.getAppState().groundCity = false;
				refreshRole();
			}
		}
		firstResume = false;
	}

	@Override
	protected void onStop() {
		locationClient.stop();

		super.onStop();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		// The client is stopped here and in onStop. In the shown code it restarts only when the
		// locate button is pressed.
		locationClient.stop();
		super.onPause();

	}

	@Override
	protected void onDestroy() {

		// The search object is set to null after release, so reverseGeocodeCenter would create a
		// fresh one.
		try {
			if (mapView != null) {
				mapView.destroy();
			}
			if (search != null) {
				search.destory();
				search = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The current list-or-map mode is stored before the map manager is released.
		PrefsWrapper pw = new PrefsWrapper(this);
		pw.putBoolean("is_show_map", showingMap);
		pw.close();
		App.releaseMapManager();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Looks up every view this activity later touches. It must run before bindListeners, which
	 * attaches listeners to these fields.
	 */
	public void initViews() {
		positionText = (TextView) this
				.findViewById(R.id.position_text);
		nearButton = (Button) this
				.findViewById(R.id.near_button);

		locateButton = (Button) this
				.findViewById(R.id.ground_activity_mapview_location);

		goSearchButton = (Button) this.findViewById(R.id.ground_go_search);

		// 切换界面布局
		listLayout = (RelativeLayout) this.findViewById(R.id.ground_view_list);
		mapLayout = (LinearLayout) this.findViewById(R.id.ground_view_map);
		rootLayout = (LinearLayout) this.findViewById(R.id.ground_view_root);

		switchMapButton = (Button) this.findViewById(R.id.ground_changed_mapview);

		mapView = (MapView) this.findViewById(R.id.ground_mapview);

		roleSwitchText = (TextView) this.findViewById(R.id.ground_role_switch);

		newLineButton = (Button) this.findViewById(R.id.ground_new_line);
		newLineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGuidePage();
			}
		});
		giftBanner = (ImageView) this.findViewById(R.id.img_gift_banner);

		roleSwitchLayout = (LinearLayout) this.findViewById(R.id.ground_role_switch_layout);

		// 搜索列表和地图bottom
		buttonLayout = (LinearLayout) this.findViewById(R.id.ground_btn_layout);

		// 搜索
		searchButton = (Button) this.findViewById(R.id.ground_search_new_line_btn);
		// An alpha of 220 out of 255 leaves the button background about 86 percent opaque, so the
		// map or list shows through slightly.
		searchButton.getBackground().setAlpha(220);

		publishButton = (Button) this.findViewById(R.id.ground_publish_new_line_btn);
		publishButton.getBackground().setAlpha(220);

		// 搜索
		searchMapButton = (Button) this.findViewById(R.id.ground_search_new_line_btn_map);
		searchMapButton.getBackground().setAlpha(220);

		publishMapButton = (Button) this.findViewById(R.id.ground_publish_new_line_btn_map);
		publishMapButton.getBackground().setAlpha(220);

		/** 获取refreshable view */
		pullListView = (PullToRefreshListView) this.findViewById(R.id.ground_listview);
		// 禁用pull down
		pullListView.setPullRefreshEnabled(false);
		// 禁用pull up
		pullListView.setPullLoadEnabled(false);
		listView = pullListView.getRefreshableView();
		// With the divider removed, the 12 px divider height leaves a transparent 12 px gap
		// between items.
		listView.setDivider(null);
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(12);
		// A cache colour hint of 0 is fully transparent, so the list does not paint a solid colour
		// behind items while scrolling.
		listView.setCacheColorHint(0);
	}

	/**
	 * 让用户选择乘客还是车主
	 */
	private void initIdentity() {
		// In the background, reads the saved start and end places, falls back to fixed sample
		// places for missing ones, and asks the server which line types are possible. The result
		// is copied into App.getLineTypeMap().
		new Thread(new Runnable() {
			@Override
			public void run() {
				UserPoi startPoi = loadPoi(0);
				UserPoi endPoi = loadPoi(1);
				if (startPoi == null) {
					startPoi = new UserPoi();
					startPoi.setBdLatitude(39.987964);
					startPoi.setBdLongitude(116.480651);
					startPoi.setCityCode("131");
					startPoi.setAddress("示例起点地址");
					startPoi.setBdPOIKey("示例起点地址");
				}
				if (endPoi == null) {
					endPoi = new UserPoi();
					endPoi.setBdLatitude(39.983708);
					endPoi.setBdLongitude(116.406912);
					endPoi.setCityCode("131");
					endPoi.setAddress("示例终点地址");
					endPoi.setBdPOIKey("示例终点地址");
				}
				
				Map<String, Object> pars = new HashMap<String, Object>();
				pars.put("startKey", startPoi.getBdPOIKey());
				pars.put("endKey", endPoi.getBdPOIKey());
				pars.put("startTime", CommonUtils.formatHourMinute(new Date().getTime()));
				pars.put("startDate", CommonUtils.getTodayDate());
				// Coordinates are sent only when latitude is positive, so a saved place with
				// latitude 0 contributes only its key.
				if (startPoi.getBdLatitude() > 0) {
					pars.put("sLat", startPoi.getBdLatitude());
					pars.put("sLng", startPoi.getBdLongitude());
				}
				if (endPoi.getBdLatitude() > 0) {
					pars.put("eLat", endPoi.getBdLatitude());
					pars.put("eLng", endPoi.getBdLongitude());
				}

				UserLineApi api = new UserLineApi();
				RequestResult rlt = api.getPossibleLineType(pars);
				if(rlt.isCorrect()) {
					// Each returned key overwrites the same key in the shared map, and keys the
					// server did not return keep their old values.
					Map<String, Long> rs = (Map<String, Long>)rlt.getObj("data");
					Set<String> keys = rs.keySet();
					for(String key : keys) {
						App.getLineTypeMap().put(key, rs.get(key));
					}
				}
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
			}
		}).start();

		// The identity dialog is skipped once the "not_show_identity_dialog" pref is set; in that
		// case the screen is refreshed for the stored role.
		if (!PrefsWrapper.Prefs.getBoolean("not_show_identity_dialog")) {
			HomeIdentityChooseDialog.showIdentityDialog(GroundActivity.this, "身份选择", new HomeIdentityChooseDialog.CheckForPassengerListener() {
				@Override
				public void checkForPassenger(boolean isPassenger) {
					if (isPassenger) {
						// A passenger becomes role 1 and a car owner role 2. The home tab label is
						// switched to match.
						App.getUser().setRole(1);
						HomeActivity.groundButton.setText("顺路车辆");
					} else {
						App.getUser().setRole(2);
						HomeActivity.groundButton.setText("顺路乘客");
					}

					// The role is saved locally and the screen refreshed before the server is
					// told. The server update runs on its own thread and its result is ignored.
					App.getUser().saveToPrefs(GroundActivity.this);
					// 刷新界面
					refreshRole();
					// 更新用户数据
					new Thread(new Runnable() {
						@Override
						public void run() {
							UserApi api = new UserApi();
							Map<String, Object> pars = new HashMap<String, Object>();
							pars.put("username", App.getUser().getUsername());
							pars.put("role", App.getUser().getRole());
							api.updUser(App.getUser().getUsername(), pars);
						}
					}).start();
				}
			});
		} else {
			refreshRole();
		}
	}

	/**
	 * 读取本地保存的地点
	 * 
	 * @param type
	 *            0为起点
	 */
	private UserPoi loadPoi(int type) {
		UserPoi poi = null;
		try {
			PrefsWrapper pw = new PrefsWrapper(GroundActivity.this);
			// Reads "poi_0" for the start place or "poi_1" for the end place; a null or empty
			// string gives null. If fromJson throws, the exception is printed and the object
			// already created is still returned.
			String json = pw.getString("poi_" + String.valueOf(type), false);
			pw.close();
			if (json != null && json.length() > 0) {
				poi = new UserPoi();
				poi.fromJson(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return poi;
	}

	/**
	 * Clears pendingPoi, shows a progress dialog and runs the place picker on a new thread. Search
	 * picks use a red marker and publish picks a black one. On RESULT_OK the picked place goes
	 * into pendingPoi and the same type is passed back to openPublisher or searchLines.
	 */
	private void fetchPoi(final int type, final boolean search) {
		pendingPoi = null;
		progressDialog = ProgressDialogStyle.create(GroundActivity.this);
		progressDialog.setMessage("正在获取...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker thread gets its own Looper, and Looper.loop keeps it running so the
				// picker callback can be delivered to it.
				Looper.prepare();
				App.pickPoi(GroundActivity.this, "poi_" + String.valueOf(type), search ? Color.RED : Color.BLACK, new BaseActivity.PickPoiListener() {

					@Override
					public void pickFinished(int resultCode, UserPoi poi) {
						progressDialog.dismiss();
						if (resultCode == RESULT_OK) {
							App.getPublishState().setPublishing(false);
							pendingPoi = poi;
							if (!search) {
								openPublisher(type);
							} else {
								searchLines(type);
							}
						}
					}
				});
				Looper.loop();
			}
		}).start();
		// Shown after the thread starts. The picker callback dismisses it whatever the result
		// code.
		progressDialog.show();
	}

	/**
	 * Opens GroundPublisherActivity with the "publish_type" extra when the place for that type is
	 * saved; otherwise it first sends the user to the picker.
	 */
	public void openPublisher(final int type) {
		// 如果还没有设置好起点终点，这时应该首先弹出finder设置点
		if (loadPoi(type) == null) {
			fetchPoi(type, false);
		} else {
			Intent intent = new Intent();
			intent.putExtra("publish_type", type);
			intent.setClass(GroundActivity.this, GroundPublisherActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Searches toward the saved place of the given type, always starting from the saved start
	 * place. With type 0 both ends are the same start place.
	 */
	final void searchLines(final int type) {
		UserPoi poi = loadPoi(type);
		// 如果还没有设置好起点终点，这时应该首先弹出finder设置点
		if (poi == null) {
			fetchPoi(type, true);
		} else {
			// A missing start place sends a null startKey and leaves out sLat and sLng. For
			// example, a type 1 search with only the end saved sends endKey, eLat and eLng.
			UserPoi poiStart = loadPoi(0);
			Map<String, Object> pars = new HashMap<String, Object>();
			pars.put("startKey", poiStart != null ? poiStart.getBdPOIKey() : null);
			pars.put("endKey", poi.getBdPOIKey());
			pars.put("startTime", CommonUtils.formatHourMinute(new Date().getTime()));
			pars.put("startDate", CommonUtils.getTodayDate());
			
			if (poiStart != null && poiStart.getBdLatitude() > 0) {
				pars.put("sLat", poiStart.getBdLatitude());
				pars.put("sLng", poiStart.getBdLongitude());
			}
			if (poi.getBdLatitude() > 0) {
				pars.put("eLat", poi.getBdLatitude());
				pars.put("eLng", poi.getBdLongitude());
			}
			// The parameters reach SearchLineActivity through the global map under "searchMap".
			// The intent carries only "search_type".
			App.getGlobalMap().put("searchMap", pars);
			Intent intent = new Intent();
			intent.putExtra("search_type", type);
			intent.setClass(GroundActivity.this, SearchLineActivity.class);
			startActivity(intent);
		}
	}

	public void bindListeners() {
		// 定位到我的位置的监听器
		locateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored until the map is ready. Otherwise it restarts location updates and
				// forces the next fix to recentre and save.
				if (mapReady) {
					locationClient.start();
					locationPending = true;
				}
			}
		});

		// Role 1 opens the publisher for the end place (type 1); any other role searches lines
		// toward the end place.
		nearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (role == 1) {
					openPublisher(1);
				} else {
					searchLines(1);
				}
			}
		});

		// 进入搜索界面
		goSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GroundActivity.this, GroundSearchActivity.class);
				startActivity(intent);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The role is read from App.getUser() rather than the role field. The holder type
				// must match the adapter that showLines picked for that role, and any exception,
				// such as a wrong holder type, is swallowed.
				if (App.getUser().getRole() == 1) {
					try{
						GroundCarListAdapter.ViewHolder holder = (GroundCarListAdapter.ViewHolder) view.getTag();
						Intent intent = new Intent();
						intent.putExtra("id", holder.id);
						intent.putExtra("rating", holder.rating);
						intent.setClass(GroundActivity.this, CarownerDetailActivity.class);
						startActivity(intent);
					} catch(Exception e) {
						
					}
				} else if (App.getUser().getRole() == 2) {
					try {
						GroundPassengerListAdapter.ViewHolder holder = (GroundPassengerListAdapter.ViewHolder) view.getTag();
						Intent intent = new Intent();
						intent.putExtra("id", holder.id);
						intent.setClass(GroundActivity.this, PassengerDetailActivity.class);
						startActivity(intent);
					} catch(Exception e) {}
				}
			}
		});

		// 获取车辆列表
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			// Both pull directions reload through GetLinesTask, although initViews turns off both
			// pull gestures.
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetLinesTask().execute(new String[0]);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetLinesTask().execute(new String[0]);
			}
		});
		PullToRefreshListView.setLastUpdateTime(pullListView);

		switchMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMapList();
			}
		});

		roleSwitchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(GroundActivity.this).setTitle("选择您的身份").setItems(new String[] { "我是乘客", "我是车主" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 sets role 1 and item 1 sets role 2. It then saves, refreshes and
						// uploads the role the same way the first-run identity dialog does.
						switch (which) {
						case 0:
							App.getUser().setRole(1);
							HomeActivity.groundButton.setText("顺路车辆");
							break;
						case 1:
							App.getUser().setRole(2);
							HomeActivity.groundButton.setText("顺路乘客");
							break;
						}
						App.getUser().saveToPrefs(GroundActivity.this);
						// 刷新界面
						refreshRole();
						// 更新用户数据
						new Thread(new Runnable() {
							@Override
							public void run() {
								UserApi api = new UserApi();
								Map<String, Object> pars = new HashMap<String, Object>();
								pars.put("username", App.getUser().getUsername());
								pars.put("role", App.getUser().getRole());
								api.updUser(App.getUser().getUsername(), pars);
							}
						}).start();
					}
				}).show();
			}
		});
	}

	public class LocationOverlay extends MyLocationOverlay {
		public LocationOverlay(MapView view) {
			super(view);
		}

		@Override
		protected boolean dispatchTap() {
			// Tapping the my-location marker inflates the popup layout and creates a PopupOverlay.
			// Returning true consumes the tap.
			getLayoutInflater().inflate(R.layout.map_pop_view, null);
			new PopupOverlay(mapView, new PopupClickListener() {
				@Override
				public void onClickedPopup(int index) {
				}
			});
			return true;
		}
	}

	private void refreshPoiOverlays(final long jobId) {
		// Below zoom 12 both marker overlays are removed. At zoom 12 or more, markers near the map
		// centre are fetched in the background and drawn only if this job is still the latest.
		if (mapReady) {
			float zoomLevel = mapView.getZoomLevel();
			if (zoomLevel < 12)
			{
				if (lineOverlay != null) {
					lineOverlay.hidePopup();
					mapView.getOverlays().remove(lineOverlay);
				}
				if (poiOverlay != null) {
					poiOverlay.hidePopup();
					mapView.getOverlays().remove(poiOverlay);
					mapView.refresh();
				}
			} else {
				// Stamping the id here means a later move overwrites it. For example, jobs 1000
				// and 1500 both fetch, but only the result of 1500 passes the check on the UI
				// thread.
				lastMoveTime = jobId;
				if (lineOverlay != null) {
					lineOverlay.hidePopup();
				}
				if (poiOverlay != null) {
					poiOverlay.hidePopup();
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						UserLineApi api = new UserLineApi();
						Map<String, Object> params = new HashMap<String, Object>();
						GeoPoint mc = mapView.getMapCenter();
						params.put("isBaiduCoord", true);
						params.put("role", App.getUser().getRole());
						params.put("cityCode", App.getUser().getCity().getCityCode());
						// GeoPoint stores degrees times one million, so 39987964 becomes
						// 39.987964.
						params.put("mLat", mc.getLatitudeE6() / 1000000.0);
						params.put("mLng", mc.getLongitudeE6() / 1000000.0);
						params.put("lastTime", CommonUtils.formatResearchTime(App.getLastSearchTime()));
						final List<UserPoi> pois = api.getPoiList(params);
						RequestResult near = new UserApi().getNearBusinessLoc(App.getUser().getUsername(), params);
						// A failed business request yields an empty list, so the user overlay is
						// still drawn with no business markers.
						final List<BusinessLoc> businesses = near.isCorrect() ? (List<BusinessLoc>) near.getObj("locs") : new ArrayList<BusinessLoc>();
						// When no user points come back, nothing is replaced and the previous
						// overlays stay on the map with their popups hidden.
						if (pois != null && pois.size() > 0) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Only the newest job touches the overlays. Both old overlays
									// are removed before the new pair is added, which prevents
									// duplicates.
									if (lastMoveTime == jobId) {
										if (lineOverlay != null) {
											mapView.getOverlays().remove(lineOverlay);
										}
										if (poiOverlay != null) {
											mapView.getOverlays().remove(poiOverlay);
										}
										if (pois != null && pois.size() > 0) {
											lineOverlay = new UserOverlay(getResources().getDrawable(R.drawable.map_marker_car), mapView, GroundActivity.this, new ArrayList<NearUser>());
											lineOverlay.setData(pois);
											mapView.getOverlays().add(lineOverlay);

											poiOverlay = new BusinessOverlay(getResources().getDrawable(R.drawable.map_marker_business), mapView, GroundActivity.this, businesses);
											mapView.getOverlays().add(poiOverlay);

											mapView.refresh();
										}
									}
								}
							});
						}
					}
				}).start();

			}
		}
	}

	public void refreshRole() {
		role = App.getUser().getRole();
		// 搜索
		if (role == 2) {
			// Role 2 gets car-owner wording; every other value, including the initial 0, gets
			// passenger wording.
			roleSwitchText.setText("我是车主");
			HomeActivity.groundButton.setText("顺路乘客");
			goSearchButton.setText("下面推荐的乘客不适合？点这里搜索吧！");
			publishButton.setText("发布拼车线路");
			publishMapButton.setText("发布拼车线路");
			searchButton.setText("搜索最新请求");
			searchMapButton.setText("搜索最新请求");
			// Either role switches back to the list without animation and reloads it through
			// GetLinesTask.
			switchViewAndReload(false, false);
		} else {
			roleSwitchText.setText("我是乘客");
			HomeActivity.groundButton.setText("顺路车辆");

			goSearchButton.setText("下面推荐的车主不适合？点这里搜索吧！");

			publishButton.setText("发布拼车请求");
			publishMapButton.setText("发布拼车请求");
			searchButton.setText("搜索最新线路");
			searchMapButton.setText("搜索最新线路");
			switchViewAndReload(false, false);
		}
		PullToRefreshListView.setLastUpdateTime(pullListView);
		pullListView.doPullRefreshing(true, 800L);
	}

	/**
	 * Does nothing when the requested mode is already shown. Otherwise it flips between the list
	 * and map layouts and updates the switch button.
	 */
	private void setMapMode(boolean showMap, boolean animation) {
		if (showingMap != showMap) {
			showingMap = showMap;
			// The flip runs only on supported devices and when animation is requested. Otherwise
			// the two layouts just swap visibility.
			if (Compatibility.isSupportedDevice() && animation) {
				// The flip pivots on the middle of the root layout. For example, width 720, height
				// 1000 and top 100 give a centre of (360, 600).
				int centerX = rootLayout.getWidth() / 2;
				int centerY = rootLayout.getHeight() / 2 + rootLayout.getTop();
				FlipAnimation flipAnimation = new FlipAnimation(listLayout, mapLayout, centerX, centerY, showMap);

				flipAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});
				rootLayout.startAnimation(flipAnimation);
			} else {
				listLayout.setVisibility(showMap ? View.GONE : View.VISIBLE);
				mapLayout.setVisibility(showMap ? View.VISIBLE : View.GONE);
			}

			// The button offers the other mode: it shows "列表" while the map is visible and "地图"
			// while the list is visible.
			switchMapButton.setCompoundDrawablesWithIntrinsicBounds(showingMap ? R.drawable.ground_change_list : R.drawable.ground_change_map, 0, 0, 0);
			switchMapButton.setText(showingMap ? "列表" : "地图");

		}
	}

	@Override
	public void onBackPressed() {
		// When started with the "isInteraction" extra and a home activity exists, this screen just
		// closes. Otherwise the back press goes to the home activity, or closes this screen if
		// there is none.
		if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("isInteraction")) && (App.getHomeActivity() != null)) {
			this.finish();
		} else {
			if (App.getHomeActivity() != null) {
				App.getHomeActivity().onBackPressed();
			} else {
				this.finish();
			}
		}
	}

	/**
	 * Needs userPoi to be non-null, which holds because onLocationReceived sets it before calling
	 * this. Sets mapReady and then asks for the centre's address.
	 */
	final void initMap() {
		mapView.regMapViewListener(App.getMapManager(), mapListener);
		mapView.requestFocus();

		mapView.setBuiltInZoomControls(true);

		float zoomLevel = 14.0f;

		// A saved start place replaces the location-based userPoi as the map centre and raises the
		// zoom from 14 to 15.
		PrefsWrapper pw = new PrefsWrapper(GroundActivity.this);
		String poiString = pw.getString("poi_0", false);
		pw.close();
		if (poiString != null) {
			userPoi = new UserPoi();
			userPoi.fromJson(poiString);
			zoomLevel = 15.0f;
		}
		// This later call wins, so built-in zoom controls end up hidden.
		mapView.setBuiltInZoomControls(false);
		MapController mMapController = mapView.getController();
		mMapController.enableClick(true);
		mMapController.setRotationGesturesEnabled(false);
		mMapController.setOverlookingGesturesEnabled(false);

		GeoPoint mGeoPoint = userPoi.getGeoPoint();

		mMapController.setZoom(zoomLevel);
		mMapController.setCenter(mGeoPoint);

		mapReady = true;
		reverseGeocodeCenter();

	}

	UserPoi userPoi;

	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		// Requests Baidu bd09ll latitude and longitude with GPS on, full address, no cache, and a
		// scan span of 15000 ms, which is one fix every 15 seconds.
		option.setScanSpan(15000);
		option.disableCache(true);
		locationClient.setLocOption(option);

		locationClient.setForBaiduMap(true);

		// This LocationData object is shared with the overlay, and onLocationReceived updates its
		// fields.
		locationData = new LocationData();
		// 我的位置图层
		locationOverlay = new LocationOverlay(mapView);
		locationOverlay.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);
		locationOverlay.setData(locationData);
		mapView.getOverlays().add(locationOverlay);
		locationOverlay.enableCompass();
		// Started at once so that the first fix can call initMap.
		locationClient.start();
	}

	BusinessOverlay poiOverlay;
	UserOverlay lineOverlay;

	/**
	 * Loads the recommended list for the user's role in the background and installs the matching
	 * adapter on the UI thread.
	 */
	class GetLinesTask extends AsyncTask<Object, Object, Object> {
		ProgressDialogStyle progressDialog;

		GetLinesTask() {
			progressDialog = new ProgressDialogStyle(GroundActivity.this);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Every shown execute call passes a String[], so the varargs array is that String[]
			// and the cast holds.
			RequestResult rlt = fetchLines((String[]) params);
			return rlt;
		}

		@Override
		protected void onPostExecute(Object result) {
			RequestResult rslt = (RequestResult) result;
			showLines(rslt);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected RequestResult fetchLines(String... strings) {
			UserLineApi api = new UserLineApi();
			RequestResult rlt = null;
			// Role 1 loads car lines and role 2 loads passenger lines. Any other role leaves the
			// result null.
			if (App.getUser().getRole() == 1) {
				rlt = api.getCarLineList(App.getUser().getUsername(), App.getUser().getCity().getCityCode());
			} else if (App.getUser().getRole() == 2) {
				rlt = api.getPassengerLineList(App.getUser().getUsername(), App.getUser().getCity().getCityCode());
			}
			return rlt;
		}

		protected void showLines(RequestResult result) {
			super.onPostExecute(result);
			// Starts from an empty passenger adapter, so a failed request clears the list rather
			// than keeping stale rows.
			List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
			BaseAdapter adapter = new GroundPassengerListAdapter(GroundActivity.this, lines);
			// The list is read from "carLineList" for role 1 and from "pLineList" for role 2.
			if (result.isCorrect()) {
				if (App.getUser().getRole() == 1) {
					lines = (List<Map<String, Object>>) result.getObj("carLineList");
					adapter = new GroundCarListAdapter(GroundActivity.this, lines);
				} else if (App.getUser().getRole() == 2) {
					lines = (List<Map<String, Object>>) result.getObj("pLineList");
					adapter = new GroundPassengerListAdapter(GroundActivity.this, lines);
				}
			} else {
				// Only the network-failure message is shown to the user; other errors stay silent.
				if ("网络连接失败，请检查您的网络是否正常".equals(result.getMsg())) {
					Toast.makeText(GroundActivity.this, "网络连接失败，请检查您的网络是否正常", Toast.LENGTH_SHORT).show();
				}
			}
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			// Both refresh states are ended and "no more data" is set, whatever the result.
			pullListView.onPullDownRefreshComplete();
			pullListView.onPullUpRefreshComplete();
			pullListView.setHasMoreData(false);
			PullToRefreshListView.setLastUpdateTime(pullListView);
			super.onPostExecute(result);
		}
	}

	/**
	 * A null location is ignored. Otherwise the fix may update the user's city and the saved start
	 * place, and the first fix sets up the map.
	 */
	void onLocationReceived(final BDLocation location) {

		if (location != null) {
			String city = location.getCityCode();

			// The city is re-checked on the first fix, or when the reported Baidu city code
			// differs or the stored city code is missing. It is written only if the user has not
			// chosen a city by hand ("city_manual").
			if (userPoi == null || (city != null && (!city.equals(App.getUser().getCity().getBdCityCode()) || App.getUser().getCity().getCityCode() == null))) {
				// 如果没有手动修改过城市，则更新城市代码
				PrefsWrapper pw = new PrefsWrapper(GroundActivity.this);
				boolean manual = pw.getBoolean("city_manual");
				pw.close();
				if (!manual) {
					App.getUser().getCity().setBdCityCode(city);
					/** 跟新城市名称 */
					if (location.getCity() != null)
						App.getUser().getCity().setCityName(location.getCity());
					App.getUser().saveToPrefs(this.getApplicationContext());
				}
			}

			// The comparison uses exact double equality, so any coordinate change, a first fix or
			// a pending locate request saves a new start place both locally and on the server.
			if (userPoi == null || locationPending || (userPoi.getBdLatitude() != location.getLatitude()) || (userPoi.getBdLongitude() != location.getLongitude())) {
				userPoi = UserPoi.fromBDLocatioin(location, 0);
				locationPending = false;
				userPoi.saveToLocal(GroundActivity.this);
				userPoi.saveToServer();

				// The map is only moved when it is visible and ready. In every other case the
				// client is stopped after this fix.
				if (showingMap && mapReady) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							locationData.latitude = location.getLatitude();
							locationData.longitude = location.getLongitude();
							locationData.accuracy = location.getRadius();
							locationOverlay.setData(locationData);

							// Degrees are converted to GeoPoint units by multiplying by one
							// million, so 39.983708 becomes 39983708.
							mapView.getController().animateTo(new GeoPoint((int) (userPoi.getBdLatitude() * 1e6), (int) (userPoi.getBdLongitude() * 1e6)));
							mapView.refresh();
						}
					});
				} else {
					locationClient.stop();
				}
			}
			// Only the first fix after creation reaches initMap; after that mapReady stays true.
			if (!mapReady)
				initMap();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	MKSearch search;
	MKAddrInfo addrInfo;

	/**
	 * Reverse-geocodes the current map centre and writes the address into positionText. The search
	 * object is created on first use and re-initialised with the same listener on every call.
	 */
	final void reverseGeocodeCenter() {
		GeoPoint mc = mapView.getMapCenter();
		if (search == null) {
			search = new MKSearch();
		}
		search.init(App.getMapManager(), new MKSearchListener() {
			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {

			}

			@Override
			public void onGetAddrResult(MKAddrInfo rlt, int type) {
				// 显示地图中心的地址
				if (rlt != null) {
					// Only the address callback is used. It keeps the last result in addrInfo and
					// ignores null results.
					addrInfo = rlt;
					positionText.setText(rlt.strAddr);
				}
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {

			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {

			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {

			}

			@Override
			public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {

			}

			@Override
			public void onGetRGCShareUrlResult(String arg0, int arg1) {

			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1, int arg2) {

			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {

			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {

			}
		});
		search.reverseGeocode(mc);
	}

	private void openGuidePage() {
		Intent intent = new Intent(GroundActivity.this, HomeGuidePage.class);
		startActivity(intent);
	}

	/**
	 * Flips between the list and the map with animation. After switching to the list, if the map
	 * is ready, its centre is read on a worker thread and set again on the UI thread.
	 */
	final void toggleMapList() {
		setMapMode(!showingMap, true);
		if (!showingMap) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mapReady) {
						final GeoPoint mc = mapView.getMapCenter();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mapView.getController().setCenter(mc);
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * The second argument only chooses whether the mode change is animated. The list is reloaded
	 * in either case.
	 */
	public void switchViewAndReload(boolean map, boolean toast) {
		setMapMode(map, toast);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// GetLinesTask is executed on the main looper, because an AsyncTask must be
				// started from the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						new GetLinesTask().execute(new String[0]);
					}
				});
			}
		}).start();
	}

}

/*
 * Map screen for choosing one line stop: the point under the fixed centre marker is the choice.
 * After setup and after every map move or animation, the centre is reverse geocoded, and each
 * successful result updates the position text and the fields of selectedStop. The home and company
 * buttons move the map to a saved place, loaded from local storage or fetched from the server.
 * Confirming, or picking from NearPositionActivity, returns the caller's "index" and the stop with
 * result code 1. When a "color" extra is present, the stop is also passed to App.pickFinished.
 */
package com.briverel.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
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
import com.briverel.api.model.LineStop;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserPoi;
import com.briverel.hessian.UserLineApi;
import com.briverel.map.UserOverlay;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.MapUtils;
import com.briverel.utils.PrefsWrapper;

import java.util.List;

public class GetMapPointActivity extends BaseActivity {

	/**
	 * Assigned in initViews, which onCreate runs before initMap; both initMap and the lifecycle
	 * forwarding below depend on it being set.
	 */
	MapView mapView = null;
	MKSearch search;
	private Button confirmButton;
	private Button nearButton;
	private Button companyButton;
	private Button homeButton;
	MKAddrInfo addrInfo;
	/**
	 * Set only by type 1 geocode results and kept until the next one, so it may describe an
	 * earlier centre; it stays null until the first such result.
	 */
	List<MKPoiInfo> poiInfos;

	TextView positionText;
	PopupOverlay popupOverlay;

	/**
	 * Created once, then updated field by field on each successful geocode; confirming before any
	 * result returns it with its fields still unset.
	 */
	LineStop selectedStop;

	UserOverlay mapHelper;
	int pickType = 0;
	boolean mapReady = false;
	long timestamp = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_map_point_activity);
		// initMap reads mapView, so the views must be looked up first.
		initViews();
		initMap();
		try {
			// Exceptions from App.getMapManager() are only logged, so the screen still opens.
			App.getMapManager();
		} catch (Exception e) {
			e.printStackTrace();
		}
        selectedStop = new LineStop();
	}

	@Override
	protected void onResume() {
		// MapView needs the activity's resume, pause, destroy and state-saving calls forwarded to
		// it, which the overrides below do.
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (pickMode()) {
			// App.pickPoi's picker closed without a confirmed place (after one this does nothing)
			App.pickFinished(null);
		}
		mapView.destroy();
		if (search != null) {
			search.destory();
			search = null;
		}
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

	public void initViews() {
	    
        nearButton = (Button) findViewById(R.id.near_button);
		positionText = (TextView) findViewById(R.id.position_text);
		mapView = (MapView) findViewById(R.id.ground_mapview);
		confirmButton = (Button) findViewById(R.id.get_map_point_poisition);
		// The marker colour comes from the "color" extra and defaults to black; the presence of
		// that extra is also what turns on pickMode.
		findViewById(R.id.get_map_point_marker).setBackgroundColor(getIntent().getIntExtra("color", Color.BLACK));
		
		homeButton = (Button) findViewById(R.id.map_btn_home);
        companyButton = (Button) findViewById(R.id.map_btn_comp);

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				Intent data = new Intent();
				// The caller's "index" is echoed back, defaulting to -1, so the caller can tell
				// which stop slot this result fills.
				data.putExtra("index", intent.getIntExtra("index", -1));
				data.putExtra("stop", (Parcelable) selectedStop);
				if (pickMode())
					App.pickFinished(selectedStop);
				// Result code 1 is used instead of RESULT_OK; onActivityResult below also tests
				// for 1.
				setResult(1, data);
				finish();
			}
		});
		  nearButton.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                // This does nothing until a type 1 geocode result has supplied POIs. The list
	                // travels through App.getGlobalMap() under "infos", not as an intent extra.
	                if (poiInfos != null) {
	                    App.getGlobalMap().put("infos", poiInfos);
	                    Intent intent = new Intent();
	                    intent.setClass(GetMapPointActivity.this,
	                            NearPositionActivity.class);
	                    startActivityForResult(intent, 0);
	                }
	            }
	        });
		  
		  homeButton.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                  loadPoi(1);
              }
          });
		  
		  companyButton.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                  loadPoi(2);
              }
          });

	}

	/** Opened by App.pickPoi (with its marker colour): the place confirmed here is also handed to it. */
	boolean pickMode() {
		return getIntent().hasExtra("color");
	}

	/**
	 * Written on the fetch thread and read on the UI thread after runOnUiThread; fetchPoi resets
	 * it to null first, so a failed request is not mistaken for an earlier success.
	 */
	UserPoi fetchedPoi = null;
	ProgressDialogStyle progressDialog;
	int retryCount = 0;

	private void initMap() {        
	    mapView.regMapViewListener(App.getMapManager(), mapViewListener);
		mapView.requestFocus();
		mapView.setBuiltInZoomControls(true);
		
		PrefsWrapper mPrefs = new PrefsWrapper(this);
		// When a stored POI exists under "poi_0", the map starts centred on it at zoom 16;
		// otherwise it starts at the default centre with zoom 14.
		String home = mPrefs.getString("poi_0", false);
		mPrefs.close();
		UserPoi homePoi=null;
        float zoom = 14;
        if(home!=null){
        	homePoi = new UserPoi();
        	homePoi.fromJson(home);
        	  zoom = 16;
        }
      
		MapController mMapController = mapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(zoom);
		if(homePoi != null)
		    mMapController.setCenter(homePoi.getGeoPoint());
		
	    mapReady = true;
        // The first lookup runs here so the position text and selectedStop are filled before the
        // user moves the map.
        reverseGeocodeCenter();
	
	}

	 final void reverseGeocodeCenter() {
       

        GeoPoint mapCenter = mapView.getMapCenter();
        // A single MKSearch is reused across lookups; onDestroy destroys it and clears the field.
        if (search == null)
            search = new MKSearch();

        search.reverseGeocode(mapCenter);
        // Each lookup registers a new listener on the shared search object, so the latest
        // registration is the one that receives results.
        search.init(App.getMapManager(), new MKSearchListener() {

            @Override
            public void onGetPoiResult(MKPoiResult res, int type, int error) {
            }

            @Override
            public void onGetTransitRouteResult(MKTransitRouteResult res,
                    int error) {
            }

            @Override
            public void onGetDrivingRouteResult(MKDrivingRouteResult res,
                    int error) {
            }

            @Override
            public void onGetWalkingRouteResult(MKWalkingRouteResult res,
                    int error) {
            }

            @Override
            public void onGetAddrResult(MKAddrInfo res, int error) {
                // A non-zero error leaves the text and selectedStop as they were from the last
                // successful lookup.
                if (error == 0) {
                    addrInfo = res;
                    // type 1: reverse geocoding result carrying nearby POIs
                    if (res.type == 1) {
                        poiInfos = res.poiList;
                    }

                    positionText.setText(MapUtils
                            .stripProvinceAndCity(res.strAddr));

                    selectedStop.setAddress(res.strAddr);
                    selectedStop.setBdPOIKey(MapUtils.stripProvinceAndCity(res.strAddr));
                    // The coordinates are read from the map centre when the callback runs and
                    // converted from E6 integers to degrees, for example 31230000 / 1000000 =
                    // 31.23.
                    selectedStop.setBdLatitude((double)mapView.getMapCenter().getLatitudeE6()/1000000);
                    selectedStop.setBdLongitude((double)mapView.getMapCenter().getLongitudeE6()/1000000);
                    selectedStop.setCityCode(MapUtils.getCityCodeByAddress(res));
                }
            }

			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
				// 返回页面路线详情检索结果
			
				
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
				// 返回联想关键字检索结果
				
			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {
				// 返回Poi详情检索结果
				
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
					int arg2) {
				
			}
        });
	 }
	 
	 MKMapViewListener mapViewListener = new MKMapViewListener() {
	        @Override
	        public void onMapMoveFinish() {
	            // Both the end of a drag and the end of an animation (such as moveToPoi) start a
	            // new lookup of the centre.
	            reverseGeocodeCenter();
	        }

	        @Override
	        public void onClickMapPoi(MapPoi poi) {
	        }

	        @Override
	        public void onGetCurrentMap(Bitmap bitmap) {
	            // 返回当前地图
	        }

	        @Override
	        public void onMapAnimationFinish() {
	            // 地图状态改变结束
	            reverseGeocodeCenter();
	        }

	        @Override
	        public void onMapLoadFinish() {
	            // 地图加载完成回调
	        }
	    };
	    
	    
	    /**
	     * Type 1 is home and type 2 is company, as wired to the two buttons; a locally stored
	     * place is used if present, otherwise the server is asked.
	     */
	    public void loadPoi(int type){
	    	UserPoi poi = UserPoi.getPoiFromLocal(this, type);
			 
	    	if(poi==null) fetchPoi(type, false);
	    	else
	    		moveToPoi(poi);
	    }
	    
	    
	    private void fetchPoi(final int type, boolean silence) {
	        fetchedPoi = null;
	        // The dialog is created before the thread starts, so the UI-thread callback always has
	        // a dialog to dismiss.
	        progressDialog = ProgressDialogStyle.create(this);
	        progressDialog.setMessage("正在获取...");
	        Thread timerThread = new Thread(new Runnable() {
	            public void run() {
	                UserLineApi ug = new UserLineApi();
	                // Runs off the UI thread because the API call is synchronous; App.getUser()
	                // must be non-null here.
	                RequestResult result = ug.getUserPoi(
	                        App.getUser().getUsername(),type);
	                if (result.isCorrect()) {
	                    fetchedPoi = (UserPoi) result.getObj("poi");
	                           
	                }

	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        progressDialog.dismiss();
	                        if (fetchedPoi != null) {
	                        	PrefsWrapper mPrefs = new PrefsWrapper(GetMapPointActivity.this);
	                        	// Storing the fetched place under "poi_1" or "poi_2" lets later
	                        	// taps avoid the network.
	                        	mPrefs.putString("poi_" + type,fetchedPoi.toJson() , false);
	                        	mPrefs.close();
	                            moveToPoi(fetchedPoi);
	                        } else{
	                        	 // When the server has no place of this type, the user is sent to
	                        	 // SetHomeAddressActivity to set one, with the type passed along.
	                        	 Intent intent = new Intent();
	 			                intent.setClass(GetMapPointActivity.this,
	 			                		SetHomeAddressActivity.class);
	 			                intent.putExtra("type", type);
	 			                startActivity(intent); 
	                        }
	                    }
	                });

	            } // end run()
	        });
	        timerThread.start();
	        progressDialog.show();
	    }
	    
	    private void moveToPoi(UserPoi poi){
	    	  MapController mMapController = mapView.getController();
	    	  // Animating rather than jumping means onMapAnimationFinish fires, and that triggers
	    	  // the reverse geocode for the new centre.
	    	  mMapController.animateTo(poi.getGeoPoint());
	    
	    }
	    
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode,
	            Intent intent) {
	        // Only code 1 from NearPositionActivity counts as a pick; the returned intent is
	        // reused with this screen's own "index" added and then passed back up, so the caller
	        // sees the same result as from the confirm button.
	        if (resultCode == 1) {
	        	LineStop stop = (LineStop) intent.getParcelableExtra("stop");
                intent.putExtra("index", getIntent().getIntExtra("index", -1));
                intent.putExtra("stop", (Parcelable) stop);
                if (pickMode())
                    App.pickFinished(stop);
                setResult(1, intent);
                finish();
	        }
	        
	    }
}

/*
 * Listens for map-search callbacks. When an address lookup finishes, it writes the address and
 * coordinates into the LineStop it was built with and reports success or failure to the
 * OnResultListener. All other search callbacks are empty, so only address results have any effect.
 */
package com.briverel.ui;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.briverel.api.model.LineStop;

public class LineStopMKSearch implements MKSearchListener {

	public LineStop stop;
	public OnResultListener resultListener;
	
	public LineStopMKSearch(LineStop stop, OnResultListener resultListener) {
		this.stop = stop;
		this.resultListener = resultListener;
	}
	
	@Override
	public void onGetAddrResult(MKAddrInfo info, int error) {
		boolean success = false;
		// Error code 0 means success; on any other code the stop is left untouched and false is
		// reported.
		if (error == 0) {
			stop.setAddress(info.strAddr);
			// Coordinates arrive as integer microdegrees, so dividing by 1e6 gives degrees; for
			// example, 39915000 becomes 39.915.
			stop.setBdLatitude(info.geoPt.getLatitudeE6()/1e6);
			stop.setBdLongitude(info.geoPt.getLongitudeE6()/1e6);
			success = true;
		} 
		// The listener is optional; when it is null the stop is still updated, but no one is
		// notified.
		if(resultListener != null) {
			resultListener.onResult(success);
		}
	}

	@Override
	public void onGetBusDetailResult(MKBusLineResult result, int error) {
		
	}

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
		
	}

	@Override
	public void onGetPoiDetailSearchResult(int type, int error) {
		
	}

	@Override
	public void onGetPoiResult(MKPoiResult result, int type, int error) {
		
	}

	@Override
	public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
		
	}

	@Override
	public void onGetSuggestionResult(MKSuggestionResult result, int error) {
		
	}

	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {
		
	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {
		
	}

	interface OnResultListener {
		public void onResult(boolean success);
	}
}

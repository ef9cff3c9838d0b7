// Stand-in for the Baidu search SDK's MKAddrInfo, written for this project: the result of a geocode
// (type MK_GEOCODE) or a reverse geocode (type MK_REVERSEGEOCODE, with the nearby places in poiList).
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class MKAddrInfo {
	public static final int MK_GEOCODE = 0;
	public static final int MK_REVERSEGEOCODE = 1;

	public int type;
	public String strAddr;
	public GeoPoint geoPt;
	public ArrayList<MKPoiInfo> poiList;
}

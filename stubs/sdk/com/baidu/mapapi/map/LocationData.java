// Stand-in for the Baidu map SDK's LocationData, written for this project: the position shown by
// MyLocationOverlay.
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
	public float accuracy;
}

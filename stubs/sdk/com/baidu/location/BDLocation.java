// Stand-in for the Baidu location SDK's BDLocation, written for this project: one location fix.
package com.baidu.location;

public class BDLocation {
	double latitude;
	double longitude;
	float radius;
	String city;
	String cityCode;
	String district;
	String street;
	String addrStr;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getAddrStr() {
		return addrStr;
	}

	/** Nearby POIs come only when asked for with an option the app does not set. */
	public boolean hasPoi() {
		return false;
	}

	public String getPoi() {
		return null;
	}
}

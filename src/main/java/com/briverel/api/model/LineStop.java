/*
 * Describes one stop on a line: its place in the sequence, city and district, address, a POI key
 * and coordinates. It crosses process boundaries as a Parcelable through LineStopCreator, which
 * reads fields in the order writeToParcel writes them. City name, a second city code and a map
 * GeoPoint are derived through MapUtils on demand.
 */
package com.briverel.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.utils.MapUtils;

import java.io.Serializable;

public class LineStop implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;
	private int id;
	private int lineId;
	private int sequence;
	private String cityCode;
	/**
	 * Cache for MapUtils.getBdCityCode2, filled lazily by getBdCityCode.
	 */
	private String bdCityCode;
	private String district;
	private String address;
	private String bdPOIKey;
	private double bdLatitude;
	private double bdLongitude;
	
	public LineStop() {}
	
	public LineStop(int id, int lineId, int sequence, String cityCode,
			String district, String address, String bdPOIKey,
			double bdLatitude, double bdLongitude) {
		this.id = id;
		this.lineId = lineId;
		this.sequence = sequence;
		this.cityCode = cityCode;
		this.district = district;
		this.address = address;
		this.bdPOIKey = bdPOIKey;
		this.bdLatitude = bdLatitude;
		this.bdLongitude = bdLongitude;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public int getLineId() {
		return lineId;
	}

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
		// Clears the cache so the next getBdCityCode call recomputes it from the new cityCode.
		this.bdCityCode = null;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBdPOIKey() {
		return bdPOIKey;
	}

	public void setBdPOIKey(String bdPOIKey) {
		this.bdPOIKey = bdPOIKey;
	}

	public double getBdLatitude() {
		return bdLatitude;
	}

	public void setBdLatitude(double bdLatitude) {
		this.bdLatitude = bdLatitude;
	}

	public double getBdLongitude() {
		return bdLongitude;
	}

	public void setBdLongitude(double bdLongitude) {
		this.bdLongitude = bdLongitude;
	}

	public String getCityName() {
		return MapUtils.getCityName2(cityCode); 
	}
	
	/**
	 * Computes the code once and reuses it. A null lookup result leaves the cache empty, so the
	 * lookup runs again on the next call.
	 */
	public String getBdCityCode() {
		if (bdCityCode == null) {
			bdCityCode = MapUtils.getBdCityCode2(cityCode);
		}
		return bdCityCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The order here must match LineStopCreator.createFromParcel. Neither id nor the cached
		// bdCityCode is written, so a copy read back has id 0.
		parcel.writeInt(lineId);
		parcel.writeInt(sequence);
		parcel.writeString(cityCode);
		parcel.writeString(district);
		parcel.writeString(address);
		parcel.writeString(bdPOIKey);
		parcel.writeDouble(bdLatitude);
		parcel.writeDouble(bdLongitude);
	}

	public static final Parcelable.Creator<LineStop> CREATOR = new LineStopCreator();

	/**
	 * Scales degrees by one million and truncates to int, e.g. latitude 31.2304567 gives 31230456.
	 */
	public GeoPoint getGeoPoint() {
		return new GeoPoint(
				(int) (getBdLatitude() * 1E6),
				(int) (getBdLongitude() * 1E6));
	}

}

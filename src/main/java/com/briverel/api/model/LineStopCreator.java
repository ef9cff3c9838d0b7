/*
 * Rebuilds a LineStop from a parcel, reading values in exactly the order LineStop.writeToParcel
 * wrote them.
 */
package com.briverel.api.model;

import android.os.Parcel;
import android.os.Parcelable;

class LineStopCreator implements Parcelable.Creator<LineStop> {
	@Override
	public LineStop createFromParcel(Parcel parcel) {
		LineStop ls = new LineStop();
		ls.setLineId(parcel.readInt());
		ls.setSequence(parcel.readInt());
		// Going through setCityCode leaves bdCityCode null, so it is derived lazily later.
		ls.setCityCode(parcel.readString());
		ls.setDistrict(parcel.readString());
		ls.setAddress(parcel.readString());
		ls.setBdPOIKey(parcel.readString());
		ls.setBdLatitude(parcel.readDouble());
		ls.setBdLongitude(parcel.readDouble());
		return ls;
	}

	@Override
	public LineStop[] newArray(int size) {
		return new LineStop[size];
	}
}

/*
 * Holds a location as two city codes, a city name, district, address and coordinates, and
 * round-trips through JSON. ServerDB lookups keep the two codes in step: each code setter clears
 * the other code and recomputes it, and each getter fills a missing code from the other on first
 * use. Plain reads can therefore open a database. getCityCode falls back to LocalPrefs.cityCode
 * when no match is found.
 */
package com.briverel.api.model;

import com.briverel.App;
import com.briverel.utils.LocalPrefs;
import com.briverel.utils.MyLog;
import com.briverel.utils.ServerDB;

import org.json.JSONObject;

public class UserLocation {
	public String cityCode;
	//百度地图城市代码
	public String bdCityCode;
	public String cityName;
	private String district;
	public String address;
	public double latitude;
	public double longitude;


	/**
	 * Only keys present in the JSON overwrite fields; absent keys keep earlier values. Returns
	 * true once parsing succeeds. Returns false on null, empty or malformed input, and any fields
	 * read before an error stay changed.
	 */
	public boolean fromJson(String json) {
		boolean rtn = false;
		try {
			if (json != null && json.length() != 0) {
				JSONObject obj = new JSONObject(json);
				if (obj.has("cityCode")) {
					cityCode = obj.getString("cityCode");
				}
				if (obj.has("bdCityCode")) {
					bdCityCode = obj.getString("bdCityCode");
				}
				if (obj.has("cityName")) {
					cityName = obj.getString("cityName");
				}
				if (obj.has("district")) {
					district = obj.getString("district");
				}
				if (obj.has("address")) {
					address = obj.getString("address");
				}
				if (obj.has("latitude")) {
					latitude = obj.getDouble("latitude");
				}
				if (obj.has("longitude")) {
					longitude = obj.getDouble("longitude");
				}
				rtn = true;
			}
		} catch (Exception e) {
		}
		return rtn;
	}
	
	public String toJson() {
		JSONObject obj = new JSONObject();
		try {
			// Goes through the getters, so serializing can run ServerDB lookups and fill the
			// cached codes and name as a side effect.
			obj.put("cityCode", getCityCode());
			obj.put("bdCityCode", getBdCityCode());
			obj.put("cityName", getCityName());
			obj.put("district", district);
			obj.put("address", address);
			obj.put("latitude", latitude);
			obj.put("longitude", longitude);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	public String getCityCode() {
		if (cityCode == null && bdCityCode != null) {
			ServerDB db = new ServerDB(App.getContext());
			db.open();
			cityCode = db.getIdByCode(bdCityCode);
			db.close();
			if (cityCode == null) {
				cityCode = LocalPrefs.cityCode; 
			}
		}
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
		bdCityCode = null;
		getBdCityCode();
	}
	
	public String getBdCityCode() {
		// Unlike getCityCode, a database failure here is logged and leaves bdCityCode null, so the
		// lookup runs again on the next call.
		if(bdCityCode == null && cityCode != null){
			try {
				ServerDB db = new ServerDB(App.getContext());
				db.open();
				bdCityCode = db.getCodeById(cityCode);
				db.close();
			} catch (Exception e) {
				MyLog.logException("getBdCityCode",e);
			}
		}
		return bdCityCode;
	}

	public void setBdCityCode(String bdCityCode) {
		this.bdCityCode = bdCityCode;
		cityCode = null;
		getCityCode();
	}

	public String getCityName() {
		if (cityName == null) {
			ServerDB db = new ServerDB(App.getContext());
			db.open();
			// Resolves through getCityCode, so this can run two lookups. A null name is looked up
			// again on each call.
			cityName = db.getNameById(getCityCode());
			db.close();
		}
		return cityName;
	}

	public void setCityName(String cityName) {
		// Drops a single trailing 市, so a name passed with or without it is stored the same.
		if (cityName != null && cityName.endsWith("市")) {
			cityName = cityName.substring(0, cityName.length() - 1);
		}
		this.cityName = cityName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }
}

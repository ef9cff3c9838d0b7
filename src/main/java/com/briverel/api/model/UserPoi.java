/*
 * Holds one saved place for a user, whose type is current, home, company, school or favourite, and
 * converts it between several forms. It can be built from a Baidu location fix, from a server map
 * or from JSON. It can be written as JSON to local preferences under a per-type key, sent to the
 * server on a background thread, or turned into a map GeoPoint. toJson and fromJson use the same
 * keys, so saveToLocal and getPoiFromLocal round-trip a record. Most converters catch their
 * exceptions and return null, false or a partly filled object instead of throwing.
 */
package com.briverel.api.model;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.App;
import com.briverel.hessian.UserLineApi;
import com.briverel.utils.PrefsWrapper;
import com.briverel.utils.ServerDB;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public class UserPoi implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These values go into type and into the local preference key; for example, TYPE_HOME is
	 * stored under "poi_1".
	 */
	public static final int TYPE_CURRENT = 0;
	public static final int TYPE_HOME = 1;
	public static final int TYPE_COMP = 2;
	public static final int TYPE_SCHOOL = 3;
	public static final int TYPE_FAV = 10;

	/**
	 * 主键
	 */
	private Integer id;

	/**
	 * 用户名
	 */
	private String username;

	/**
	 * 城市编号
	 */
	private String cityCode;

	/**
	 * 区
	 */
	private String district;

	/**
	 * 具体地址
	 */
	private String address;

	/**
	 * 百度POI key
	 */
	private String bdPOIKey;

	/**
	 * 地图坐标
	 */
	private double bdLatitude;

	/**
	 * 地图坐标
	 */
	private double bdLongitude;

	/**
	 * 地点类型
	 */
	private Integer type;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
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

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * The POI key is the POI name when the fix has one and the street otherwise. Any exception
	 * stops the filling, and the partly filled object is still returned; for example, a failed
	 * city lookup leaves district, type and username unset.
	 */
	public static UserPoi fromBDLocatioin(BDLocation bdLocation, int type) {
		UserPoi userPoi = new UserPoi();
		try {
			userPoi.setAddress(bdLocation.getAddrStr());
			userPoi.setBdLatitude(bdLocation.getLatitude());
			userPoi.setBdLongitude(bdLocation.getLongitude());
			userPoi.setBdPOIKey(bdLocation.hasPoi() ? bdLocation.getPoi()
					: bdLocation.getStreet());
			if (bdLocation.getCityCode() != null) {
				ServerDB serverDB = new ServerDB(App.getInstance());
				serverDB.open();
				// The city code reported by the location is replaced by the value
				// ServerDB.getIdByCode returns for it.
				userPoi.setCityCode(serverDB.getIdByCode(bdLocation
						.getCityCode()));
				serverDB.close();
			}
			userPoi.setDistrict(bdLocation.getDistrict());
			userPoi.setType(type);
			userPoi.setUsername(App.getUser().getUsername());
		} catch (Exception e) {
		}
		return userPoi;
	}

	/**
	 * Each type has a single slot, so saving a second home overwrites the first. A null type gives
	 * the key "poi_null".
	 */
	public void saveToLocal(Context context) {
		PrefsWrapper wrapper = new PrefsWrapper(context);
		wrapper.putString("poi_" + type, toJson(), false);
		wrapper.close();
	}

	/**
	 * Returns null when nothing is stored, the stored value is empty, or reading preferences
	 * throws. The result of fromJson is not checked, so bad JSON still yields an object, holding
	 * only the fields read before the failure.
	 */
	public static UserPoi getPoiFromLocal(Context context, int type) {
		UserPoi userPoi = null;
		try {
			PrefsWrapper wrapper = new PrefsWrapper(context);
			String poi = wrapper.getString("poi_" + type, false);
			wrapper.close();
			if (poi != null && poi.length() > 0) {
				userPoi = new UserPoi();
				userPoi.fromJson(poi);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userPoi;
	}

	/**
	 * 保存poi到服务
	 */
	public void saveToServer() {
		// The network call runs on a new thread, and its RequestResult is discarded. The user name
		// sent is the current app user's, not this object's username field.
		new Thread(new Runnable() {

			@Override
			public void run() {
				UserLineApi api = new UserLineApi();
				api.addUserPoi(App.getUser().getUsername(), UserPoi.this);
			}
		}).start();
	}

	/**
	 * The five string fields are read with toString, so a missing one throws NullPointerException
	 * and the method returns false, with the earlier fields already set. The coordinates must
	 * arrive as Double objects. type is parsed from its string form; for example, "1" becomes 1.
	 */
	public boolean fromMap(Map<String, Object> poi) {
		try {
			setUsername(poi.get("username").toString());
			setCityCode(poi.get("cityCode").toString());
			setDistrict(poi.get("district").toString());
			setAddress(poi.get("address").toString());
			setBdPOIKey(poi.get("bdPOIKey").toString());
			if (poi.get("bdLatitude") != null) {
				setBdLatitude((Double) poi.get("bdLatitude"));
			}
			if (poi.get("bdLongitude") != null) {
				setBdLongitude((Double) poi.get("bdLongitude"));
			}
			if (poi.get("type") != null) {
				setType(Integer.parseInt(poi.get("type").toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Only keys present in the JSON are copied; the other fields keep their current values.
	 * Returns false for null or empty input and for any parse or type error.
	 */
	public boolean fromJson(String json) {
		try {
			if (json != null && json.length() != 0) {
				JSONObject data = new JSONObject(json);

				if (data.has("id")) {
					this.id = data.getInt("id");
				}

				if (data.has("username")) {
					this.username = data.getString("username");
				}

				if (data.has("cityCode")) {
					this.cityCode = data.getString("cityCode");
				}

				if (data.has("district")) {
					this.district = data.getString("district");
				}

				if (data.has("bdPOIKey")) {
					this.bdPOIKey = data.getString("bdPOIKey");
				}

				if (data.has("bdLatitude")) {
					this.bdLatitude = data.getDouble("bdLatitude");
				}

				if (data.has("bdLongitude")) {
					this.bdLongitude = data.getDouble("bdLongitude");
				}

				if (data.has("type")) {
					this.type = data.getInt("type");
				}

				if (data.has("address")) {
					this.address = data.getString("address");
				}

				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * For a null value, org.json's put removes the key, so a null id or type is left out of the
	 * output, and fromJson then leaves that field untouched.
	 */
	public String toJson() {
		JSONObject data = new JSONObject();

		try {
			data.put("id", this.id);
			data.put("username", this.username);
			data.put("cityCode", this.cityCode);
			data.put("district", this.district);
			data.put("address", this.address);
			data.put("bdPOIKey", this.bdPOIKey);
			data.put("bdLatitude", this.bdLatitude);
			data.put("bdLongitude", this.bdLongitude);
			data.put("type", this.type);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data.toString();
	}

	/**
	 * 获取地图中心位置
	 * 
	 * @return
	 */
	public GeoPoint getGeoPoint() {
		// GeoPoint takes microdegrees, and the int cast truncates; for example, latitude 31.2304
		// becomes 31230400.
		return new GeoPoint((int) (getBdLatitude() * 1E6),
				(int) (getBdLongitude() * 1E6));
	}
}

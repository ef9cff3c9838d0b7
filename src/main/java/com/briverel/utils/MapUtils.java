package com.briverel.utils;

import com.baidu.mapapi.search.MKAddrInfo;
import com.briverel.App;
import com.briverel.api.model.RequestResult;
import com.briverel.model.AutoCompeliteSearchData;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Address text, city codes, place search and distances for the map screens.
 */
public class MapUtils {

	/**
	 * A leading province (…省 or …自治区) and city (…市). Their names hold none of the characters
	 * that end a district, road or number, so "朝阳区大屯市场" keeps its "市".
	 */
	private static final Pattern PROVINCE_CITY = Pattern
			.compile("^(?:[^区县路街道号市省]{2,7}?(?:省|自治区))?(?:([^区县路街道号市省]{2,5}?)市)?");

	private static final int CODE_OK = 1000;
	private static final int CODE_FAILED = 4000;

	/**
	 * "广东省深圳市南山区科技园" gives "南山区科技园". An address that is only a province or city is
	 * kept as it is; null gives "".
	 */
	public static String stripProvinceAndCity(String address) {
		if (address == null) {
			return "";
		}
		String rest = PROVINCE_CITY.matcher(address).replaceFirst("");
		return rest.length() > 0 ? rest : address;
	}

	/** The name of the city with this id, from the city database. */
	public static String getCityName2(String cityId) {
		ServerDB db = new ServerDB(App.getContext());
		db.open();
		String name = db.isOpen() ? db.getNameById(cityId) : null;
		if (db.isOpen()) {
			db.close();
		}
		return name;
	}

	/** The Baidu city code of the city with this id, from the city database. */
	public static String getBdCityCode2(String cityId) {
		ServerDB db = new ServerDB(App.getContext());
		db.open();
		String code = db.isOpen() ? db.getCodeById(cityId) : null;
		if (db.isOpen()) {
			db.close();
		}
		return code;
	}

	/**
	 * The city id of a geocoding result, found by the city named in its address; null when the
	 * address names no known city.
	 */
	public static String getCityCodeByAddress(MKAddrInfo addrInfo) {
		if (addrInfo == null || addrInfo.strAddr == null) {
			return null;
		}
		Matcher m = PROVINCE_CITY.matcher(addrInfo.strAddr);
		if (!m.find() || m.group(1) == null) {
			return null;
		}
		ServerDB db = new ServerDB(App.getContext());
		db.open();
		String id = db.isOpen() ? db.getIdByName(m.group(1)) : null;
		if (db.isOpen()) {
			db.close();
		}
		return id;
	}

	/**
	 * Looks the keyword up in the city (a Baidu city code) with the web geocoder. A correct result
	 * holds "results": the keyword as a place when the geocoder knows it, else an empty list (the
	 * geocoder gives no district). Blocks, so call it off the UI thread.
	 */
	public static RequestResult bdPoiSearch(String keyword, String bdCityCode) {
		RequestResult result = new RequestResult(false);
		try {
			String url = String.format(LocalPrefs.geocoderUrl, URLEncoder.encode(keyword, "UTF-8"),
					URLEncoder.encode(bdCityCode == null ? "" : bdCityCode, "UTF-8"));
			String body = WebUtils.httpGet(url, 10000);
			if (body == null) {
				result.setCode(CODE_FAILED);
				result.setMsg("网络连接失败，请检查您的网络是否正常");
				return result;
			}
			List<AutoCompeliteSearchData> results = new ArrayList<AutoCompeliteSearchData>();
			if (new JSONObject(body).optInt("status", -1) == 0) {
				results.add(new AutoCompeliteSearchData(keyword, ""));
			}
			result.setCode(CODE_OK);
			result.getMap().put("results", results);
		} catch (Exception e) {
			MyLog.logException("bdPoiSearch", e);
			result.setCode(CODE_FAILED);
			result.setMsg("服务异常");
		}
		return result;
	}

	/**
	 * The distance between the two points (Baidu coordinates) as "distance", a Double in metres:
	 * the great-circle distance.
	 */
	public static RequestResult getPathDistance(double sLat, double sLng, double eLat, double eLng) {
		double dLat = Math.toRadians(eLat - sLat);
		double dLng = Math.toRadians(eLng - sLng);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(sLat))
				* Math.cos(Math.toRadians(eLat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double distance = 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		RequestResult result = new RequestResult(false);
		result.setCode(CODE_OK);
		result.getMap().put("distance", Double.valueOf(distance));
		return result;
	}
}

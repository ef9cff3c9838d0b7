// Part of the stand-in for the Baidu map, search and location SDK, written for this project: the
// small list of real places (Baidu bd09ll coordinates, Baidu city codes) that the stand-in search
// and location answer from.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PlaceList {

	public static final class Place {
		public final String name, address, city, cityCode, district, street;
		public final double lat, lng;

		Place(String name, String address, String city, String cityCode, String district, String street, double lat, double lng) {
			this.name = name;
			this.address = address;
			this.city = city;
			this.cityCode = cityCode;
			this.district = district;
			this.street = street;
			this.lat = lat;
			this.lng = lng;
		}

		public GeoPoint getPoint() {
			return new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
		}
	}

	public static final List<Place> PLACES = Arrays.asList(
			new Place("望京SOHO", "北京市朝阳区阜通东大街6号", "北京市", "131", "朝阳区", "阜通东大街", 40.002340, 116.487150),
			new Place("天安门", "北京市东城区东长安街", "北京市", "131", "东城区", "东长安街", 39.915119, 116.403963),
			new Place("国贸商城", "北京市朝阳区建国门外大街1号", "北京市", "131", "朝阳区", "建国门外大街", 39.914900, 116.466300),
			new Place("中关村广场", "北京市海淀区中关村大街", "北京市", "131", "海淀区", "中关村大街", 39.989600, 116.322600),
			new Place("北京西站", "北京市丰台区莲花池东路118号", "北京市", "131", "丰台区", "莲花池东路", 39.901200, 116.328500),
			new Place("北京南站", "北京市丰台区车站路12号", "北京市", "131", "丰台区", "车站路", 39.871200, 116.385000),
			new Place("首都国际机场", "北京市顺义区首都机场路", "北京市", "131", "顺义区", "首都机场路", 40.058600, 116.617800),
			new Place("人民广场", "上海市黄浦区人民大道", "上海市", "289", "黄浦区", "人民大道", 31.236300, 121.480300),
			new Place("东方明珠", "上海市浦东新区世纪大道1号", "上海市", "289", "浦东新区", "世纪大道", 31.245600, 121.506400),
			new Place("上海虹桥站", "上海市闵行区申贵路1500号", "上海市", "289", "闵行区", "申贵路", 31.200300, 121.327400),
			new Place("徐家汇", "上海市徐汇区漕溪北路", "上海市", "289", "徐汇区", "漕溪北路", 31.201000, 121.443700),
			new Place("广州塔", "广州市海珠区阅江西路222号", "广州市", "257", "海珠区", "阅江西路", 23.112500, 113.331100),
			new Place("广州南站", "广州市番禺区南站北路", "广州市", "257", "番禺区", "南站北路", 22.995000, 113.276200),
			new Place("天河体育中心", "广州市天河区天河路299号", "广州市", "257", "天河区", "天河路", 23.143400, 113.330500),
			new Place("深圳北站", "深圳市龙华区致远中路28号", "深圳市", "340", "龙华区", "致远中路", 22.615300, 114.035800),
			new Place("华强北", "深圳市福田区华强北路", "深圳市", "340", "福田区", "华强北路", 22.549400, 114.091700),
			new Place("断桥残雪", "杭州市西湖区北山街", "杭州市", "179", "西湖区", "北山街", 30.265600, 120.157900),
			new Place("杭州东站", "杭州市江干区天城路1号", "杭州市", "179", "江干区", "天城路", 30.296600, 120.219400));

	private PlaceList() {
	}

	/** Great-circle (haversine) distance in metres. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static Place nearest(double lat, double lng) {
		Place best = null;
		for (Place p : PLACES) {
			if (best == null || distance(lat, lng, p.lat, p.lng) < distance(lat, lng, best.lat, best.lng)) {
				best = p;
			}
		}
		return best;
	}

	/**
	 * Places whose name or address contains the keyword, or whose name the keyword contains, in
	 * the given city (a Baidu city code or a city name, with or without 市; null or empty: any).
	 */
	public static List<Place> find(String keyword, String city) {
		List<Place> found = new ArrayList<Place>();
		if (keyword == null || keyword.trim().length() == 0) {
			return found;
		}
		String key = keyword.trim();
		for (Place p : PLACES) {
			if (inCity(p, city) && (p.name.contains(key) || p.address.contains(key) || key.contains(p.name))) {
				found.add(p);
			}
		}
		return found;
	}

	static boolean inCity(Place p, String city) {
		if (city == null || city.length() == 0) {
			return true;
		}
		String c = city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
		return p.cityCode.equals(c) || p.city.startsWith(c);
	}
}

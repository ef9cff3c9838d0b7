// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.error;
import static com.briverel.server.BackendServer.ok;

import com.baidu.mapapi.search.PlaceList;
import com.briverel.api.model.BusinessLoc;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserPoi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's home map calls (paths "userline" and "user"), written for this
 * project: the lines near a user (lists and search by distance and time, from Store.lines), the
 * users' places (current position type 0, kept in Store.positions, home 1, company 2, ...) and the
 * markers made from the current positions,
 * the partner businesses near a point, and the call/SMS click records.
 */
public class GroundService {
	/** how far a user or business marker may lie from the map centre, in metres */
	public static final double MARKER_METRES = 10000;

	final Store store;
	/** each user's places by type but the current position (Store.positions), and the time each was saved */
	private final Map<String, Map<Integer, UserPoi>> places = new HashMap<String, Map<Integer, UserPoi>>();
	private final Map<UserPoi, Date> savedAt = new HashMap<UserPoi, Date>();
	/** addClickRecord: user, toUser, type (1 SMS, 2 call), oldest first */
	public final List<Map<String, Object>> clicks = new ArrayList<Map<String, Object>>();

	GroundService(Store store) {
		this.store = store;
	}

	/** the role whose lines a user of the role looks for: a passenger car owners', a car owner passengers' */
	static int wanted(int role) {
		return role == Lines.CAR_OWNER ? Lines.PASSENGER : Lines.CAR_OWNER;
	}

	public RequestResult getCarLineList(String username, String cityCode) {
		return lineList(username, cityCode, Lines.CAR_OWNER, "carLineList");
	}

	public RequestResult getPassengerLineList(String username, String cityCode) {
		return lineList(username, cityCode, Lines.PASSENGER, "pLineList");
	}

	/**
	 * The open lines of the role in the city, the user's own left out: nearest start first from the
	 * user's current place when the server has one, else newest first.
	 */
	private RequestResult lineList(String username, String cityCode, int role, String key) {
		if (store.find(username) == null)
			return error(4108, "用户不存在");
		final UserPoi here = place(username, UserPoi.TYPE_CURRENT);
		List<Lines.Line> found = new ArrayList<Lines.Line>();
		for (Lines.Line l : store.lines.of(null, role))
			if (l.lineState == 0 && !l.username.equals(username) && cityCode != null && cityCode.equals(l.cityCode))
				found.add(0, l);
		if (here != null)
			found.sort((a, b) -> Double.compare(
					PlaceList.distance(here.getBdLatitude(), here.getBdLongitude(), a.startLatitude, a.startLongitude),
					PlaceList.distance(here.getBdLatitude(), here.getBdLongitude(), b.startLatitude, b.startLongitude)));
		RequestResult r = ok("");
		r.getMap().put(key, rows(found));
		return r;
	}

	private ArrayList<HashMap<String, Object>> rows(List<Lines.Line> lines) {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (Lines.Line l : lines)
			rows.add(Lines.row(l, store.find(l.username)));
		return rows;
	}

	/**
	 * How many open car lines (carLine) and passenger requests (passengerLine) run near the start
	 * and end (sLat, sLng, eLat, eLng) at about startTime; data is empty without both points.
	 */
	public RequestResult getPossibleLineType(Map<String, Object> pars) {
		HashMap<String, Long> data = new HashMap<String, Long>();
		if (pars.get("sLat") != null && pars.get("eLat") != null) {
			double[] p = points(pars);
			String time = pars.get("startTime") == null ? null : pars.get("startTime").toString();
			data.put("carLine", (long) store.lines.near(Lines.CAR_OWNER, p[0], p[1], p[2], p[3], time, null).size());
			data.put("passengerLine", (long) store.lines.near(Lines.PASSENGER, p[0], p[1], p[2], p[3], time, null).size());
		}
		RequestResult r = ok("");
		r.getMap().put("data", data);
		return r;
	}

	private static double[] points(Map<String, Object> pars) {
		return new double[] { num(pars.get("sLat")), num(pars.get("sLng")), num(pars.get("eLat")), num(pars.get("eLng")) };
	}

	private static double num(Object o) {
		return Double.parseDouble(o.toString());
	}

	/**
	 * The searcher's third argument is the role the app sends (SearchLineActivity), not a page:
	 * the open lines of the other role whose start and end lie near the wanted ones at about the
	 * wanted time (Lines.near), the searcher's own left out. A start or end without a point (the
	 * app could not geocode it) is refused.
	 */
	public RequestResult searchLine(String userName, Map<String, Object> searchLine, int role) {
		if (searchLine.get("sLat") == null || searchLine.get("sLng") == null)
			return error(4301, "找不到起点：" + searchLine.get("startKey"));
		if (searchLine.get("eLat") == null || searchLine.get("eLng") == null)
			return error(4302, "找不到终点：" + searchLine.get("endKey"));
		double[] p = points(searchLine);
		String time = searchLine.get("startTime") == null ? null : searchLine.get("startTime").toString();
		RequestResult r = ok("");
		r.getMap().put("list", rows(store.lines.near(wanted(role), p[0], p[1], p[2], p[3], time, userName)));
		return r;
	}

	/** the user's place of the type, or none (ok without "poi") */
	public RequestResult getUserPoi(String userName, int type) {
		if (store.find(userName) == null)
			return error(4108, "用户不存在");
		RequestResult r = ok("");
		UserPoi poi = place(userName, type);
		if (poi != null)
			r.getMap().put("poi", poi);
		return r;
	}

	/** Keeps the place as the user's place of its type, replacing the one before. */
	public RequestResult addUserPoi(String userName, UserPoi poi) {
		Store.Account a = store.find(userName);
		if (a == null)
			return error(4108, "用户不存在");
		if (poi == null || poi.getType() == null)
			return error(4303, "地点不完整");
		poi.setUsername(a.username);
		synchronized (this) {
			Map<Integer, UserPoi> mine = places.get(a.username);
			if (mine == null)
				places.put(a.username, mine = new HashMap<Integer, UserPoi>());
			savedAt.remove(poi.getType() == UserPoi.TYPE_CURRENT ? store.positions.put(a.username, poi)
					: mine.put(poi.getType(), poi));
			savedAt.put(poi, new Date());
		}
		return ok("保存成功");
	}

	synchronized UserPoi place(String username, int type) {
		Store.Account a = store.find(username);
		if (a != null && type == UserPoi.TYPE_CURRENT)
			return store.positions.get(a.username);
		Map<Integer, UserPoi> mine = a == null ? null : places.get(a.username);
		return mine == null ? null : mine.get(type);
	}

	/**
	 * The map markers: the current places (type 0) of the users of the other role than the asker's
	 * (role) within MARKER_METRES of the map centre (mLat, mLng), saved since lastTime
	 * ("yyyy-MM-dd HH:mm:ss"; a position another service put there without a time counts), nearest first.
	 */
	public synchronized List<UserPoi> getPoiList(Map<String, Object> pars) {
		final double lat = num(pars.get("mLat")), lng = num(pars.get("mLng"));
		int role = wanted((int) num(pars.get("role")));
		Date since = new Date(0);
		try {
			if (pars.get("lastTime") != null)
				since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(pars.get("lastTime").toString());
		} catch (ParseException e) {
		}
		List<UserPoi> r = new ArrayList<UserPoi>();
		for (Map.Entry<String, UserPoi> e : store.positions.entrySet()) {
			Store.Account a = store.find(e.getKey());
			UserPoi p = e.getValue();
			if (a != null && a.role == role && (savedAt.get(p) == null || !savedAt.get(p).before(since))
					&& PlaceList.distance(lat, lng, p.getBdLatitude(), p.getBdLongitude()) <= MARKER_METRES)
				r.add(p);
		}
		r.sort((a, b) -> Double.compare(PlaceList.distance(lat, lng, a.getBdLatitude(), a.getBdLongitude()),
				PlaceList.distance(lat, lng, b.getBdLatitude(), b.getBdLongitude())));
		return r;
	}

	/** the partner businesses within MARKER_METRES of the point (mLat, mLng), nearest first, as "locs" */
	public RequestResult getNearBusinessLoc(String userName, Map<String, Object> location) {
		final double lat = num(location.get("mLat")), lng = num(location.get("mLng"));
		List<BusinessLoc> near = new ArrayList<BusinessLoc>();
		synchronized (store) {
			for (BusinessLoc b : store.businesses)
				if (PlaceList.distance(lat, lng, b.getBdLatitude(), b.getBdLongitude()) <= MARKER_METRES)
					near.add(b);
		}
		near.sort((a, b) -> Double.compare(PlaceList.distance(lat, lng, a.getBdLatitude(), a.getBdLongitude()),
				PlaceList.distance(lat, lng, b.getBdLatitude(), b.getBdLongitude())));
		RequestResult r = ok("");
		r.getMap().put("locs", new ArrayList<BusinessLoc>(near));
		return r;
	}

	/** A click on a call (type 2) or SMS (type 1) button: user, toUser, type. */
	public RequestResult addClickRecord(Map<String, Object> recordInfo) {
		if (recordInfo.get("user") == null || store.find(recordInfo.get("user").toString()) == null)
			return error(4108, "用户不存在");
		synchronized (clicks) {
			clicks.add(new HashMap<String, Object>(recordInfo));
		}
		return ok("");
	}
}

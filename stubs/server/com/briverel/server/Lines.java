// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import com.baidu.mapapi.search.PlaceList;
import com.briverel.api.model.LineStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's line data, written for this project: the published lines (a car
 * owner's line or a passenger's request) and the orders on them, shared by the services of
 * {@link BackendServer} through {@link Store#lines}. The services hold the rules; this class holds
 * the records and the map shapes the app reads.
 */
public class Lines {
	/** the line's owner role: a passenger's request, a car owner's line (as User.getRole) */
	public static final int PASSENGER = 1, CAR_OWNER = 2;

	public static class Line {
		public int id;
		/** PASSENGER or CAR_OWNER */
		public int role;
		public String username, cityCode, lineName, startKey, endKey, startDate, startTime, cost, remark;
		/** 0 one-off (startDate), else the period bits the publisher sends */
		public int weekPeriod, vacantSeat, payForm, insurance;
		/** 0 open, 1 closed, 4 deleted, 100 full / arrived (as updateCarline sends) */
		public int lineState;
		public double startLatitude, startLongitude, endLatitude, endLongitude;
		/** start, pass stations, end (a car line's listMap) */
		public final List<LineStop> stops = new ArrayList<LineStop>();
		public Date addTime = new Date();

		/** the pass stations' names, joined as the detail screens show them */
		public String passKey() {
			StringBuilder b = new StringBuilder();
			for (int i = 1; i < stops.size() - 1; i++)
				b.append(b.length() == 0 ? "" : ",").append(stops.get(i).getAddress());
			return b.toString();
		}
	}

	public static class Order {
		public int id, lineId, count, payForm;
		/** volatile: a test thread that sees the new state sees the log entry, coins and notice written before it */
		public volatile int state;
		public String passenger, remark;
		/** the price of the order in 拼币 */
		public int cost;
		public boolean evaluated;
		/** state changes, oldest first: state, operateTime (Date), remark, status */
		public final List<HashMap<String, Object>> log = new ArrayList<HashMap<String, Object>>();
	}

	final Map<Integer, Line> lines = new LinkedHashMap<Integer, Line>();
	final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
	private int nextLineId = 1, nextOrderId = 1;

	/** Stores the line under a new id. */
	public synchronized Line add(Line l) {
		l.id = nextLineId++;
		lines.put(l.id, l);
		return l;
	}

	public synchronized Line line(int id) {
		return lines.get(id);
	}

	/** the lines of the role, in the order they were published; owner null for everyone's */
	public synchronized List<Line> of(String owner, int role) {
		List<Line> r = new ArrayList<Line>();
		for (Line l : lines.values())
			if (l.role == role && (owner == null || owner.equals(l.username)))
				r.add(l);
		return r;
	}

	/** how far a line's start and end may each lie from the wanted ones, in metres */
	public static final double NEAR_METRES = 5000;
	/** how far a line's start time may lie from the wanted one, in minutes */
	public static final int NEAR_MINUTES = 60;

	/**
	 * The open lines of the role whose start and end each lie within NEAR_METRES of the wanted
	 * points and whose start time ("HH:mm", none: any) lies within NEAR_MINUTES of the wanted one,
	 * nearest first (start distance plus end distance); the lines of the user except is left out.
	 */
	public synchronized List<Line> near(int role, double sLat, double sLng, double eLat, double eLng, String startTime,
			String except) {
		final Map<Line, Double> dist = new HashMap<Line, Double>();
		for (Line l : lines.values()) {
			if (l.role != role || l.lineState != 0 || l.username.equals(except))
				continue;
			double ds = PlaceList.distance(sLat, sLng, l.startLatitude, l.startLongitude);
			double de = PlaceList.distance(eLat, eLng, l.endLatitude, l.endLongitude);
			if (ds > NEAR_METRES || de > NEAR_METRES)
				continue;
			if (startTime != null && l.startTime != null && Math.abs(minutes(startTime) - minutes(l.startTime)) > NEAR_MINUTES)
				continue;
			dist.put(l, ds + de);
		}
		List<Line> r = new ArrayList<Line>(dist.keySet());
		r.sort((a, b) -> Double.compare(dist.get(a), dist.get(b)));
		return r;
	}

	/** "HH:mm" as minutes of the day */
	static int minutes(String hhmm) {
		String[] p = hhmm.trim().split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	/** Stores the order under a new id with its first log entry (its state). */
	public synchronized Order add(Order o) {
		o.id = nextOrderId++;
		orders.put(o.id, o);
		log(o, o.state, o.remark);
		return o;
	}

	public synchronized Order order(int id) {
		return orders.get(id);
	}

	/** the orders on the line, or (lineId 0) the passenger's */
	public synchronized List<Order> orders(int lineId, String passenger) {
		List<Order> r = new ArrayList<Order>();
		for (Order o : orders.values())
			if ((lineId == 0 || o.lineId == lineId) && (passenger == null || passenger.equals(o.passenger)))
				r.add(o);
		return r;
	}

	/** Moves the order to the state, adding a log entry first (a reader that sees the state sees its entry). */
	public synchronized void log(Order o, int state, String remark) {
		HashMap<String, Object> e = new HashMap<String, Object>();
		e.put("state", state);
		e.put("operateTime", new Date());
		e.put("remark", remark == null ? "" : remark);
		e.put("status", "0");
		if (o.log.isEmpty())
			e.put("passenger", o.passenger);
		o.log.add(e);
		o.state = state;
	}

	/**
	 * The keys every list and detail screen reads of a line: id, username, nickname, sex, lineName,
	 * lineState, weekPeriod, startDate, startTime, startKey, endKey, passKey, cost, payForm,
	 * vacantSeat, remark. Screens that read more add to the copy.
	 */
	public static HashMap<String, Object> row(Line l, Store.Account owner) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("id", l.id);
		m.put("username", l.username);
		m.put("nickname", owner == null ? l.username : owner.nickname);
		m.put("sex", owner == null ? 1 : owner.sex);
		m.put("lineName", l.lineName);
		m.put("lineState", l.lineState);
		m.put("weekPeriod", l.weekPeriod);
		m.put("startDate", l.startDate);
		m.put("startTime", l.startTime);
		m.put("startKey", l.startKey);
		m.put("endKey", l.endKey);
		m.put("passKey", l.passKey());
		m.put("cost", l.cost);
		m.put("payForm", l.payForm);
		m.put("vacantSeat", l.vacantSeat);
		m.put("remark", l.remark == null ? "" : l.remark);
		return m;
	}
}

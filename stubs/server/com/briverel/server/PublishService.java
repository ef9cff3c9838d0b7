// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import com.briverel.api.model.LineStop;
import com.briverel.api.model.RequestResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's publishing (path userline), written for this project: addCarLine and
 * addPassengerLine check the form, store the line in {@link Store#lines} for its owner and answer
 * its id ("lineId") and the matching open lines of the other role ("lineList", rows of
 * {@link Lines#row}). A form carrying a giftEventId takes that gift for the owner.
 */
public class PublishService {
	/** the code of a form the server turns down; msg tells why */
	static final int BAD_FORM = 4101;

	private final Store store;

	public PublishService(Store store) {
		this.store = store;
	}

	/** A car owner's line: listMap holds the stations, start first and end last. */
	public RequestResult addCarLine(HashMap<String, Object> form) {
		Lines.Line l = new Lines.Line();
		l.role = Lines.CAR_OWNER;
		Object stops = form.get("listMap");
		if (stops instanceof List)
			for (Object o : (List<?>) stops)
				if (o instanceof LineStop)
					l.stops.add(copy((LineStop) o));
		l.insurance = toInt(form.get("insurance"), 0);
		return publish(l, form, Lines.PASSENGER);
	}

	/** A passenger's request: its start and end come as startKey/endKey with their coordinates. */
	public RequestResult addPassengerLine(HashMap<String, Object> form) {
		Lines.Line l = new Lines.Line();
		l.role = Lines.PASSENGER;
		l.stops.add(stop(form.get("startKey"), form.get("startLatitude"), form.get("startLongitude"),
				form.get("startDistrict"), form.get("cityCode")));
		l.stops.add(stop(form.get("endKey"), form.get("endLatitude"), form.get("endLongitude"),
				form.get("endDistrict"), form.get("cityCode")));
		return publish(l, form, Lines.CAR_OWNER);
	}

	private RequestResult publish(Lines.Line l, Map<String, Object> form, int otherRole) {
		Store.Account owner = store.find(str(form.get("username")));
		if (owner == null)
			return BackendServer.error(4001, "用户不存在");
		l.username = owner.username;
		String why = fill(l, form);
		if (why != null)
			return BackendServer.error(BAD_FORM, why);
		store.lines.add(l);
		for (LineStop s : l.stops)
			s.setLineId(l.id);
		if (form.get("giftEventId") != null) {
			synchronized (store.takenGiftEvents) {
				store.takenGiftEvents.computeIfAbsent(owner.username, k -> new HashSet<Integer>())
						.add(toInt(form.get("giftEventId"), 0));
			}
		}
		LineStop s = l.stops.get(0), e = l.stops.get(l.stops.size() - 1);
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (Lines.Line m : store.lines.near(otherRole, s.getBdLatitude(), s.getBdLongitude(), e.getBdLatitude(),
				e.getBdLongitude(), l.startTime, owner.username))
			rows.add(Lines.row(m, store.find(m.username)));
		RequestResult r = BackendServer.ok("发布成功");
		r.put("lineId", String.valueOf(l.id));
		r.getMap().put("lineList", rows);
		return r;
	}

	/**
	 * Checks the form and fills the line from it; answers why the form is turned down, or null.
	 * weekPeriod 0 is a single trip on startDate ("yyyy-M-d", not past), else the weekday bits
	 * (0x01 Monday to 0x40 Sunday). startTime "H:mm" is kept as "HH:mm:ss"; cost as whole 元
	 * ("¥3.25" gives "3"; -1 stays: 电议).
	 */
	static String fill(Lines.Line l, Map<String, Object> form) {
		if (l.stops.size() < 2)
			return "请填写起点和终点";
		for (LineStop s : l.stops)
			if (s.getBdPOIKey() == null || s.getBdPOIKey().trim().length() == 0 || s.getBdLatitude() == 0
					|| s.getBdLongitude() == 0)
				return "无法确定站点位置，请重新选择";
		l.startKey = l.stops.get(0).getBdPOIKey();
		l.endKey = l.stops.get(l.stops.size() - 1).getBdPOIKey();
		l.startLatitude = l.stops.get(0).getBdLatitude();
		l.startLongitude = l.stops.get(0).getBdLongitude();
		l.endLatitude = l.stops.get(l.stops.size() - 1).getBdLatitude();
		l.endLongitude = l.stops.get(l.stops.size() - 1).getBdLongitude();

		String time = str(form.get("startTime"));
		if (time == null || !time.trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?"))
			return "请选择出发时间";
		String[] hm = time.trim().split(":");
		int h = Integer.parseInt(hm[0]), m = Integer.parseInt(hm[1]);
		if (h > 23 || m > 59)
			return "请选择出发时间";
		l.startTime = String.format("%02d:%02d:00", h, m);

		l.weekPeriod = toInt(form.get("weekPeriod"), -1);
		if (l.weekPeriod == 0) {
			Date day = parse(str(form.get("startDate")), "yyyy-M-d");
			if (day == null)
				return "请选择出发日期";
			l.startDate = new SimpleDateFormat("yyyy-MM-dd").format(day);
			Date start = parse(l.startDate + " " + l.startTime, "yyyy-MM-dd HH:mm:ss");
			if (start.before(new Date()))
				return "出发时间已过期";
		} else if (l.weekPeriod < 0 || l.weekPeriod > 0x7F)
			return "请选择出发的星期";

		l.vacantSeat = toInt(form.get("vacantSeat"), 0);
		if (l.vacantSeat < 1)
			return "请选择人数";
		l.payForm = toInt(form.get("payForm"), 0);
		if (l.payForm < 1 || l.payForm > 3)
			return "请选择支付方式";
		String cost = str(form.get("cost"));
		cost = cost == null ? "" : cost.replaceAll("[¥￥元\\s]", "");
		try {
			l.cost = String.valueOf(Math.round(Double.parseDouble(cost)));
		} catch (NumberFormatException ex) {
			return "请填写费用";
		}
		if (Integer.parseInt(l.cost) < -1)
			return "请填写费用";

		l.lineName = str(form.get("lineName"));
		l.cityCode = str(form.get("cityCode"));
		l.remark = str(form.get("remark"));
		for (int i = 0; i < l.stops.size(); i++)
			l.stops.get(i).setSequence(i);
		return null;
	}

	/** the station as the line keeps it: its name doubles as its address when it has none */
	private static LineStop copy(LineStop s) {
		LineStop c = new LineStop();
		c.setBdPOIKey(s.getBdPOIKey());
		c.setAddress(s.getAddress() == null || s.getAddress().length() == 0 ? s.getBdPOIKey() : s.getAddress());
		c.setCityCode(s.getCityCode());
		c.setDistrict(s.getDistrict());
		c.setBdLatitude(s.getBdLatitude());
		c.setBdLongitude(s.getBdLongitude());
		return c;
	}

	private static LineStop stop(Object key, Object lat, Object lng, Object district, Object cityCode) {
		LineStop s = new LineStop();
		s.setBdPOIKey(str(key));
		s.setAddress(str(key));
		s.setDistrict(str(district));
		s.setCityCode(str(cityCode));
		s.setBdLatitude(lat instanceof Number ? ((Number) lat).doubleValue() : 0);
		s.setBdLongitude(lng instanceof Number ? ((Number) lng).doubleValue() : 0);
		return s;
	}

	private static Date parse(String text, String pattern) {
		if (text == null)
			return null;
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		try {
			return f.parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}

	private static int toInt(Object o, int none) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		try {
			return Integer.parseInt(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return none;
		}
	}
}

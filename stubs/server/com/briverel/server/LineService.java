// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.error;
import static com.briverel.server.BackendServer.ok;

import com.briverel.api.model.CarbonCardLog;
import com.briverel.api.model.LineStop;
import com.briverel.api.model.PassengerLine;
import com.briverel.api.model.RequestResult;
import com.briverel.model.State;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's line details, "my lines" and orders (IUserLineAPI, path "userline"),
 * written for this project: the detail of one line, a user's own lines and bookings, closing,
 * arriving and reopening a line, invitations, the applicants of a line, and the order state
 * machine. Each order change that concerns the other side makes a notice for that user (type 3,
 * an invitation type 2). An order paid in 拼币 (payForm 1) takes its price from the passenger when
 * it is booked; the coins go to the car owner when the passenger pays and back to the passenger when
 * the order ends unpaid (refused, cancelled, refunded).
 */
public class LineService {
	/** order states that hold seats on the line */
	static final List<Integer> HOLDS_SEAT = Arrays.asList(State.C_PASS, State.P_ON_CAR, State.C_ARRIVE,
			State.P_FINISH, State.P_NOT_ARRIVE, State.C_DISAGREE, State.S_FREEZE, State.S_HAND_DELIVER);
	/** accepted orders not yet taken to the destination: what "confirm arrival" moves to C_ARRIVE */
	static final List<Integer> RIDING = Arrays.asList(State.C_PASS, State.P_ON_CAR);
	/** a passenger's orders still running (the Line tab); the others are kept as history */
	static final List<Integer> RUNNING = Arrays.asList(State.P_APPLY, State.C_PASS, State.P_ON_CAR, State.C_ARRIVE,
			State.P_NOT_ARRIVE, State.C_DISAGREE, State.S_FREEZE, State.S_HAND_DELIVER);
	/** the order changes each side may send, as {from states..., to}: the buttons of the screens */
	static final int[][] PASSENGER_MOVES = { { 4, 8, 400, State.P_CANCEL }, { 8, State.P_ON_CAR },
			{ 16, 18, State.P_NOT_ARRIVE }, { 16, 18, State.P_FINISH } };
	static final int[][] OWNER_MOVES = { { 4, State.C_PASS }, { 4, State.C_REFUSE }, { 8, 400, State.C_CANCEL },
			{ 110, State.C_REFUND }, { 110, State.C_DISAGREE } };

	final Store store;

	LineService(Store store) {
		this.store = store;
	}

	// ---- one line ----

	public synchronized RequestResult getCarLineDetail(String userName, int lineNo) {
		Lines.Line l = line(lineNo, Lines.CAR_OWNER);
		if (l == null)
			return error(4101, "线路不存在");
		HashMap<String, Object> m = detail(l);
		// a line whose seats are all taken reads as full
		if (l.lineState == 0 && seats(l, State.C_PASS) >= l.vacantSeat)
			m.put("lineState", 100);
		RequestResult r = ok("");
		r.getMap().put("carLineDetail", m);
		return r;
	}

	public synchronized RequestResult getPassengerLineDetail(String userName, int lineNo) {
		Lines.Line l = line(lineNo, Lines.PASSENGER);
		if (l == null)
			return error(4101, "线路不存在");
		RequestResult r = ok("");
		r.getMap().put("pLineDetail", detail(l));
		return r;
	}

	/** success: the seats taken by the line's orders in the state (8: accepted, and on from there) */
	public synchronized RequestResult getOrderStatistic(int lineId, int page) {
		Lines.Line l = store.lines.line(lineId);
		if (l == null)
			return error(4101, "线路不存在");
		RequestResult r = ok("");
		r.getMap().put("success", seats(l, page));
		return r;
	}

	public synchronized RequestResult getCarLineStop(String username, int lineNo) {
		Lines.Line l = line(lineNo, Lines.CAR_OWNER);
		if (l == null)
			return error(4101, "线路不存在");
		List<LineStop> stops = new ArrayList<LineStop>(l.stops);
		if (stops.isEmpty()) {
			stops.add(new LineStop(0, l.id, 0, l.cityCode, "", l.startKey, l.startKey, l.startLatitude, l.startLongitude));
			stops.add(new LineStop(0, l.id, 1, l.cityCode, "", l.endKey, l.endKey, l.endLatitude, l.endLongitude));
		}
		RequestResult r = ok("");
		r.getMap().put("lineStop", stops);
		return r;
	}

	public synchronized RequestResult getPassengerLineStop(String username, int lineNo) {
		Lines.Line l = line(lineNo, Lines.PASSENGER);
		if (l == null)
			return error(4101, "线路不存在");
		PassengerLine p = new PassengerLine();
		p.setStartLatitude(l.startLatitude);
		p.setStartLongitude(l.startLongitude);
		p.setEndLatitude(l.endLatitude);
		p.setEndLongitude(l.endLongitude);
		RequestResult r = ok("");
		r.getMap().put("plineStop", p);
		return r;
	}

	// ---- my lines ----

	public synchronized RequestResult getMyCarLine(String userName) {
		return myLines(userName, Lines.CAR_OWNER, "myCarLine");
	}

	public synchronized RequestResult getMyPassengerLine(String userName) {
		return myLines(userName, Lines.PASSENGER, "myLineList");
	}

	/** the car owner's open and arrived lines with their counts */
	public synchronized RequestResult getCarActivatLine(String userName) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (Lines.Line l : store.lines.of(userName, Lines.CAR_OWNER)) {
			if (l.lineState != 0 && l.lineState != 100)
				continue;
			HashMap<String, Object> m = row(l);
			m.put("applyCount", count(l, Arrays.asList(State.P_APPLY)));
			m.put("confirmCount", count(l, RIDING));
			m.put("orderCount", seats(l, State.C_PASS));
			list.add(m);
		}
		return list(list, "carActivatList");
	}

	/** the passenger's running orders, with the car line's keys */
	public synchronized RequestResult getOrderList(String userName) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (Lines.Order o : store.lines.orders(0, userName)) {
			if (RUNNING.contains(o.state))
				list.add(orderRow(o));
		}
		return list(list, "orderList");
	}

	/** the passenger's ended orders (PsgLog) */
	public synchronized RequestResult getOrderkeep(String username) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (Lines.Order o : store.lines.orders(0, username)) {
			if (RUNNING.contains(o.state))
				continue;
			HashMap<String, Object> m = row(store.lines.line(o.lineId));
			m.put("operateTime", time((Date) o.log.get(o.log.size() - 1).get("operateTime")));
			m.put("payForm", o.payForm);
			m.put("state", o.state);
			m.put("status", "0");
			list.add(m);
		}
		return list(list, "orderKeepLsit");
	}

	/** rideType: 0 open again (startDate, startTime from the map), 1 close, 4 delete, 100 arrived */
	public synchronized RequestResult updateCarline(String userName, int lineNo, int rideType, Map<String, Object> carLine) {
		Lines.Line l = own(userName, lineNo, Lines.CAR_OWNER);
		if (l == null)
			return error(4102, "不是您的线路");
		if (rideType == 100) {
			if (l.lineState != 0 || count(l, RIDING) == 0)
				return error(4103, "没有待到达的乘客");
			for (Lines.Order o : store.lines.orders(l.id, null)) {
				if (RIDING.contains(o.state)) {
					notice(o, o.passenger, 1, "车主已确认到达");
					store.lines.log(o, State.C_ARRIVE, "");
				}
			}
			l.lineState = 100;
			return ok("已确认到达");
		}
		return setLineState(l, rideType, carLine);
	}

	public synchronized RequestResult updatePassengerline(String userName, int lineNo, int rideType, Map<String, Object> psgLine) {
		Lines.Line l = own(userName, lineNo, Lines.PASSENGER);
		if (l == null)
			return error(4102, "不是您的线路");
		return setLineState(l, rideType, psgLine);
	}

	public synchronized RequestResult searchPsgLineByCarLine(int lineId) {
		return match(store.lines.line(lineId), Lines.PASSENGER, "psgLines");
	}

	public synchronized RequestResult searchCarLineByPsgLine(int lineId) {
		return match(store.lines.line(lineId), Lines.CAR_OWNER, "carLines");
	}

	// ---- invitations ----

	/** a new car line of the owner made from the passenger's request at the price typed, offered to the passenger */
	public synchronized RequestResult invitePsgNew(String username, Map<String, Object> orderObj) {
		Lines.Line p = line(Integer.parseInt(String.valueOf(orderObj.get("lineId"))), Lines.PASSENGER);
		int cost;
		try {
			cost = Integer.parseInt(String.valueOf(orderObj.get("cost")).trim());
		} catch (NumberFormatException e) {
			return error(4104, "请输入正确的价格");
		}
		return inviteNew(username, p, cost);
	}

	/** lineId: the owner's car line, or with isNew the passenger's request (a new line at its price) */
	public synchronized RequestResult invitePassenger(String username, Map<String, Object> orderObj) {
		int lineId = Integer.parseInt(String.valueOf(orderObj.get("lineId")));
		if (Boolean.TRUE.equals(orderObj.get("isNew"))) {
			Lines.Line p = line(lineId, Lines.PASSENGER);
			return inviteNew(username, p, p == null ? 0 : Integer.parseInt(p.cost));
		}
		Lines.Line l = own(username, lineId, Lines.CAR_OWNER);
		String passenger = String.valueOf(orderObj.get("passenger"));
		if (l == null || l.lineState != 0)
			return error(4102, "请选择您的有效线路");
		if (store.find(passenger) == null)
			return error(4108, "用户不存在");
		invite(l, passenger);
		return ok("邀请已发送");
	}

	// ---- orders ----

	/** an application (state 4) for count seats; payForm 1 needs the coins in the balance */
	public synchronized RequestResult addOrder(String userName, Map<String, Object> carLine) {
		Lines.Line l = line(Integer.parseInt(String.valueOf(carLine.get("lineId"))), Lines.CAR_OWNER);
		int count = Integer.parseInt(String.valueOf(carLine.get("count")));
		int payForm = Integer.parseInt(String.valueOf(carLine.get("payForm")));
		Store.Account a = store.find(userName);
		if (l == null || l.lineState != 0)
			return error(4105, "线路已关闭");
		if (a == null || userName.equals(l.username))
			return error(4106, "不能预约自己的线路");
		if (count < 1)
			return error(4107, "请选择人数");
		if (payForm != 1 && payForm != 2 || l.payForm != 3 && l.payForm != payForm)
			return error(4109, "请选择车主接受的支付方式");
		for (Lines.Order o : store.lines.orders(l.id, userName))
			if (RUNNING.contains(o.state))
				return error(4110, "您已预约过该线路");
		if (l.vacantSeat - seats(l, State.C_PASS) < count)
			return error(4111, "剩余座位不足");
		int cost = Math.max(0, Integer.parseInt(l.cost)) * count;
		if (payForm == 1 && a.carbonCard < cost)
			return error(4117, "拼币余额不足");
		Lines.Order o = new Lines.Order();
		o.lineId = l.id;
		o.passenger = a.username;
		o.count = count;
		o.payForm = payForm;
		o.cost = cost;
		o.state = State.P_APPLY;
		o.remark = carLine.get("remark") == null ? "" : carLine.get("remark").toString();
		store.lines.add(o);
		if (payForm == 1)
			store.moveCoins(a.username, null, cost, CarbonCardLog.ACTION_ORDER_PAY, 0, String.valueOf(o.id));
		notice(o, l.username, 2, a.nickname + "申请了您的线路");
		return ok("预约成功，等待车主确认");
	}

	/** pending applications of the line (page: the state, 4) */
	public synchronized RequestResult getApplyList(int lineId, int page) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (Lines.Order o : store.lines.orders(lineId, null))
			if (o.state == page)
				list.add(applicant(o));
		return list(list, "applyList");
	}

	/** the accepted passengers of the line; confirmCount: those not yet taken to the destination */
	public synchronized RequestResult getPassList(int lineId) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int riding = 0;
		for (Lines.Order o : store.lines.orders(lineId, null)) {
			if (HOLDS_SEAT.contains(o.state))
				list.add(applicant(o));
			if (RIDING.contains(o.state))
				riding++;
		}
		RequestResult r = list(list, "applyList");
		r.getMap().put("confirmCount", riding);
		return r;
	}

	/** moves the order as a screen's button asks, when the user is its passenger or car owner */
	public synchronized RequestResult updOrder(int orderId, String username, int lineStatus, String remark) {
		Lines.Order o = store.lines.order(orderId);
		if (o == null)
			return error(4112, "订单不存在");
		Lines.Line l = store.lines.line(o.lineId);
		boolean owner = l.username.equals(username);
		if (!owner && !o.passenger.equals(username))
			return error(4113, "不是您的订单");
		if (!allowed(owner ? OWNER_MOVES : PASSENGER_MOVES, o.state, lineStatus))
			return error(4114, "订单状态已改变，请刷新");
		if (lineStatus == State.C_PASS && l.vacantSeat - seats(l, State.C_PASS) < o.count)
			return error(4111, "剩余座位不足");
		// the coins and the notice come first: the new state is the last thing a reader sees change
		if (o.payForm == 1 && lineStatus == State.P_FINISH)
			store.moveCoins(null, l.username, o.cost, 0, CarbonCardLog.ACTION_ORDER_ADD, String.valueOf(o.id));
		else if (o.payForm == 1 && Arrays.asList(State.C_REFUSE, State.C_CANCEL, State.P_CANCEL, State.C_REFUND).contains(lineStatus))
			store.moveCoins(null, o.passenger, o.cost, 0, CarbonCardLog.ACTION_ORDER_BACK, String.valueOf(o.id));
		String other = owner ? o.passenger : l.username;
		notice(o, other, owner ? 1 : 2, State.getCurrentState(lineStatus, owner ? 1 : 2));
		store.lines.log(o, lineStatus, remark);
		return ok("操作成功");
	}

	// ---- rules and shapes ----

	static boolean allowed(int[][] moves, int from, int to) {
		for (int[] m : moves) {
			if (m[m.length - 1] != to)
				continue;
			for (int i = 0; i < m.length - 1; i++)
				if (m[i] == from)
					return true;
		}
		return false;
	}

	private RequestResult setLineState(Lines.Line l, int state, Map<String, Object> values) {
		if (state == 0) {
			if (l.lineState == 0)
				return error(4115, "线路已是打开状态");
			if (values != null && values.get("startDate") != null) {
				l.startDate = values.get("startDate").toString();
				String t = values.get("startTime").toString();
				l.startTime = t.length() == 5 ? t + ":00" : t;
			}
			l.lineState = 0;
			return ok("线路已激活");
		} else if (state == 1) {
			if (l.lineState != 0)
				return error(4116, "线路未打开");
			l.lineState = 1;
			return ok("线路已关闭");
		} else if (state == 4) {
			l.lineState = 4;
			return ok("线路已删除");
		}
		return error(4114, "不支持的操作");
	}

	private RequestResult inviteNew(String owner, Lines.Line p, int cost) {
		if (p == null || p.lineState == 4 || p.lineState == 1)
			return error(4101, "线路已过期");
		if (p.lineState == 100)
			return error(4118, "乘客不接受在线邀请");
		if (p.username.equals(owner))
			return error(4106, "不能邀请自己");
		Lines.Line l = new Lines.Line();
		l.role = Lines.CAR_OWNER;
		l.username = owner;
		l.cityCode = p.cityCode;
		l.lineName = p.lineName;
		l.startKey = p.startKey;
		l.endKey = p.endKey;
		l.startDate = p.startDate;
		l.startTime = p.startTime;
		l.weekPeriod = p.weekPeriod;
		l.cost = String.valueOf(cost);
		l.payForm = p.payForm == 0 ? 3 : p.payForm;
		l.vacantSeat = Math.max(1, p.vacantSeat);
		l.startLatitude = p.startLatitude;
		l.startLongitude = p.startLongitude;
		l.endLatitude = p.endLatitude;
		l.endLongitude = p.endLongitude;
		l.remark = "";
		store.lines.add(l);
		invite(l, p.username);
		return ok("邀请已发送");
	}

	private void invite(Lines.Line l, String passenger) {
		Store.Account owner = store.find(l.username);
		store.addNotify(passenger, 2, "拼车邀请",
				(owner == null ? l.username : owner.nickname) + "邀请您乘坐：" + l.startKey + "--" + l.endKey,
				"{\"lineId\":" + l.id + "}");
	}

	/** a notice of the order to the user, who handles it in the role */
	private void notice(Lines.Order o, String toUser, int role, String content) {
		store.addNotify(toUser, 3, "订单消息", content,
				"{\"lineId\":" + o.lineId + ",\"orderId\":" + o.id + ",\"role\":" + role + "}");
	}

	private RequestResult myLines(String user, int role, String key) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (Lines.Line l : store.lines.of(user, role))
			if (l.lineState != 4)
				list.add(row(l));
		return list(list, key);
	}

	private RequestResult match(Lines.Line l, int role, String key) {
		if (l == null)
			return error(4101, "线路不存在");
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (Lines.Line m : store.lines.near(role, l.startLatitude, l.startLongitude, l.endLatitude, l.endLongitude,
				l.startTime, l.username))
			list.add(row(m));
		if (list.isEmpty())
			return error(4100, "暂无匹配的线路");
		RequestResult r = ok("");
		r.getMap().put(key, list);
		return r;
	}

	private static RequestResult list(List<HashMap<String, Object>> list, String key) {
		if (list.isEmpty())
			return error(4100, "暂无记录");
		RequestResult r = ok("");
		r.getMap().put(key, list);
		return r;
	}

	/** the line, unless it is missing, deleted or of the other role */
	private Lines.Line line(int id, int role) {
		Lines.Line l = store.lines.line(id);
		return l == null || l.role != role || l.lineState == 4 ? null : l;
	}

	private Lines.Line own(String user, int id, int role) {
		Lines.Line l = line(id, role);
		return l == null || !l.username.equals(user) ? null : l;
	}

	private HashMap<String, Object> row(Lines.Line l) {
		return Lines.row(l, store.find(l.username));
	}

	private HashMap<String, Object> detail(Lines.Line l) {
		HashMap<String, Object> m = row(l);
		Store.Account a = store.find(l.username);
		if (a != null)
			m.put("phone", a.phone);
		return m;
	}

	private HashMap<String, Object> orderRow(Lines.Order o) {
		HashMap<String, Object> m = row(store.lines.line(o.lineId));
		m.put("lineId", o.lineId);
		m.put("orderId", o.id);
		m.put("state", o.state);
		m.put("count", o.count);
		return m;
	}

	private HashMap<String, Object> applicant(Lines.Order o) {
		Store.Account a = store.find(o.passenger);
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("orderId", o.id);
		m.put("lineId", o.lineId);
		m.put("username", o.passenger);
		m.put("passenger", o.passenger);
		m.put("nickname", a == null ? o.passenger : a.nickname);
		m.put("sex", a == null ? 1 : a.sex);
		m.put("applyNumber", o.count);
		m.put("orderTime", time((Date) o.log.get(0).get("operateTime")));
		m.put("payForm", o.payForm);
		m.put("remark", o.remark == null ? "" : o.remark);
		m.put("state", o.state);
		return m;
	}

	/** "yyyy-MM-dd HH:mm:ss.S", as the lists cut it */
	private static String time(Date d) {
		return new Timestamp(d.getTime() / 1000 * 1000).toString();
	}

	/** seats of the line's orders in the state; from 8 on, every state that holds a seat */
	private int seats(Lines.Line l, int state) {
		int n = 0;
		for (Lines.Order o : store.lines.orders(l.id, null))
			if (state == State.C_PASS ? HOLDS_SEAT.contains(o.state) : o.state == state)
				n += o.count;
		return n;
	}

	private int count(Lines.Line l, List<Integer> states) {
		int n = 0;
		for (Lines.Order o : store.lines.orders(l.id, null))
			if (states.contains(o.state))
				n++;
		return n;
	}
}

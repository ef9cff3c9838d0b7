// Part of the stand-in for the backend's orders (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.error;
import static com.briverel.server.BackendServer.ok;

import com.briverel.api.model.CarRating;
import com.briverel.api.model.Order;
import com.briverel.api.model.RequestResult;
import com.briverel.model.State;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the backend's order records and ratings (IUserLineAPI on path "userline",
 * IRatingAPI on path "rating"), written for this project: one order, its log, a user's order
 * records in either role, booking a line again, and the ratings each side gives the other after a
 * trip, kept in {@link Store#ratings}. The order states and the coins move in {@link LineService}.
 */
public class OrderService {
	/** the states of an order whose trip is over: the car owner may rate the passenger */
	static final List<Integer> TRIP_OVER = Arrays.asList(State.C_ARRIVE, State.P_FINISH, State.P_NOT_ARRIVE,
			State.C_REFUND, State.C_DISAGREE, State.S_FREEZE);

	final Store store;
	final LineService lines;

	OrderService(Store store, LineService lines) {
		this.store = store;
		this.lines = lines;
	}

	/** order: its price and line */
	public RequestResult getOrder(int orderId) {
		Lines.Order o = store.lines.order(orderId);
		if (o == null)
			return error(4112, "订单不存在");
		Order m = new Order();
		m.setCost(o.cost);
		m.setLineId(o.lineId);
		RequestResult r = ok("");
		r.getMap().put("order", m);
		return r;
	}

	/** orderLog: the order's state changes, oldest first (the first names the passenger) */
	public RequestResult getOrderLog(int orderid) {
		Lines.Order o = store.lines.order(orderid);
		if (o == null)
			return error(4112, "订单不存在");
		ArrayList<HashMap<String, Object>> log = new ArrayList<HashMap<String, Object>>();
		synchronized (store.lines) {
			for (HashMap<String, Object> e : o.log)
				log.add(new HashMap<String, Object>(e));
		}
		RequestResult r = ok("");
		r.getMap().put("orderLog", log);
		return r;
	}

	/** list: the user's orders in the role the app sends as page (1 passenger, 2 car owner), last changed first */
	public RequestResult getAllOrder(String userName, int page) {
		List<Lines.Order> mine = new ArrayList<Lines.Order>();
		if (page == Lines.CAR_OWNER) {
			for (Lines.Line l : store.lines.of(userName, Lines.CAR_OWNER))
				mine.addAll(store.lines.orders(l.id, null));
		} else {
			mine.addAll(store.lines.orders(0, userName));
		}
		if (mine.isEmpty())
			return error(4100, "暂无记录");
		mine.sort((a, b) -> changed(b).equals(changed(a)) ? b.id - a.id : changed(b).compareTo(changed(a)));
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (Lines.Order o : mine) {
			Lines.Line l = store.lines.line(o.lineId);
			HashMap<String, Object> m = Lines.row(l, store.find(l.username));
			m.put("lineId", l.id);
			m.put("orderId", o.id);
			m.put("passenger", o.passenger);
			m.put("state", o.state);
			m.put("cost", o.cost);
			m.put("payForm", o.payForm);
			m.put("operateTime", new Timestamp(changed(o).getTime() / 1000 * 1000).toString());
			m.put("status", "0");
			// 1 rated, 0 the owner may rate the passenger, -1 not yet
			m.put("isEvaluate", rating(o.id, true) != null ? "1" : TRIP_OVER.contains(o.state) ? "0" : "-1");
			list.add(m);
		}
		RequestResult r = ok("");
		r.getMap().put("list", list);
		return r;
	}

	/** a new application on the line with the seats, pay form and remark of the user's last order on it */
	public RequestResult addOrderAgain(String username, int lineId) {
		List<Lines.Order> before = store.lines.orders(lineId, username);
		if (before.isEmpty())
			return error(4112, "没有可再次预约的订单");
		Lines.Order last = before.get(before.size() - 1);
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("lineId", lineId);
		m.put("count", last.count);
		m.put("payForm", last.payForm);
		m.put("remark", last.remark);
		return lines.addOrder(username, m);
	}

	/** the passenger rates the car owner of an order paid (20) */
	public RequestResult addCarRating(CarRating rating) {
		return rate(rating, false, Arrays.asList(State.P_FINISH));
	}

	/** the car owner rates the passenger of an order whose trip is over */
	public RequestResult addPsgEvaluate(CarRating rating) {
		return rate(rating, true, TRIP_OVER);
	}

	private synchronized RequestResult rate(CarRating g, boolean ofPassenger, List<Integer> states) {
		Lines.Order o = store.lines.order(g.getOrderId());
		Lines.Line l = o == null ? null : store.lines.line(o.lineId);
		if (l == null || !o.passenger.equals(g.getPassenger()) || !l.username.equals(g.getCarowner()))
			return error(4113, "不是您的订单");
		if (!states.contains(o.state))
			return error(4119, "行程结束后才能评价");
		if (g.getRate() < 1 || g.getRate() > 5)
			return error(4120, "请选择评价");
		if (rating(o.id, ofPassenger) != null)
			return error(4121, "您已评价过该订单");
		Store.Rating r = new Store.Rating();
		g.setLineId(o.lineId);
		r.rating = g;
		r.ofPassenger = ofPassenger;
		synchronized (store) {
			store.ratings.add(r);
		}
		return ok("评价成功");
	}

	/** the rating of the order given to the passenger (ofPassenger) or to the car owner, or null */
	private Store.Rating rating(int orderId, boolean ofPassenger) {
		synchronized (store) {
			for (Store.Rating r : store.ratings)
				if (r.rating.getOrderId() == orderId && r.ofPassenger == ofPassenger)
					return r;
		}
		return null;
	}

	private static Date changed(Lines.Order o) {
		return (Date) o.log.get(o.log.size() - 1).get("operateTime");
	}
}

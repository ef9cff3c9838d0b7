// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.error;
import static com.briverel.server.BackendServer.ok;

import com.baidu.mapapi.search.PlaceList;
import com.briverel.api.model.Contact;
import com.briverel.api.model.NearUser;
import com.briverel.api.model.Notify;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserMessage;
import com.briverel.api.model.UserPoi;
import com.briverel.utils.DES;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the backend's friend, chat, notice and call-back calls (paths "user", "message",
 * "userline"), written for this project: chat messages and friend lists kept per user, the notices
 * the other services' events leave in the store, people found by position, fields, past orders or
 * phone numbers, and a call-back line that calls both parties or hands back the number to dial.
 * The calls that read or change the caller's own messages, notices or friends answer 4006 until
 * that account has logged in since the server started.
 */
public class FriendService {
	final Store store;
	/** every chat message, oldest first */
	final List<UserMessage> messages = new ArrayList<UserMessage>();
	/** each user's friends, by username, in the order they were added */
	final Map<String, Map<String, Contact>> contacts = new HashMap<String, Map<String, Contact>>();
	/** whether the call-back line is on: the app then shows the call-back screen (getCallServer "1") */
	public volatile boolean callBackLine = true;
	/** the call-backs placed: caller's phone, callee's phone */
	public final List<String[]> callBacks = new ArrayList<String[]>();
	private long lastSendTime = 0;

	FriendService(Store store) {
		this.store = store;
	}

	/** an order on which the two rode together: accepted by the car owner (8) up to completed (20) */
	static boolean rode(int orderState) {
		return orderState >= 8 && orderState <= 20;
	}

	private NearUser nearUser(Store.Account a) {
		NearUser u = new NearUser();
		u.setUsername(a.username);
		u.setNickname(a.nickname);
		u.setSex(a.sex);
		u.setRole(a.role);
		UserPoi p = store.positions.get(a.username);
		if (p != null) {
			u.setLatitude(p.getBdLatitude());
			u.setLongitude(p.getBdLongitude());
		}
		return u;
	}

	// ---- user ----

	/** info: username, nickname, sex, role, cityCode */
	public RequestResult getUserInfoAll(String phone) {
		Store.Account a = store.find(phone);
		if (a == null)
			return error(4108, "用户不存在");
		HashMap<String, Object> info = new HashMap<String, Object>();
		synchronized (store) {
			info.put("username", a.username);
			info.put("nickname", a.nickname);
			info.put("sex", a.sex);
			info.put("role", a.role);
			info.put("cityCode", a.cityCode);
		}
		RequestResult r = ok("");
		r.getMap().put("info", info);
		return r;
	}

	/** user: the others whose last position lies in the box (left, right, top, bottom in degrees), nearest its centre first */
	public RequestResult getNearUser(String userName, Map<String, Object> location) {
		RequestResult no = store.refusal(userName);
		if (no != null)
			return no;
		double left = num(location.get("left")), right = num(location.get("right"));
		double top = num(location.get("top")), bottom = num(location.get("bottom"));
		final double lat = (top + bottom) / 2, lng = (left + right) / 2;
		List<NearUser> found = new ArrayList<NearUser>();
		synchronized (store) {
			for (Store.Account a : store.accounts.values()) {
				UserPoi p = store.positions.get(a.username);
				if (p != null && !a.username.equals(userName) && p.getBdLongitude() >= left && p.getBdLongitude() <= right
						&& p.getBdLatitude() >= bottom && p.getBdLatitude() <= top)
					found.add(nearUser(a));
			}
		}
		found.sort((x, y) -> Double.compare(PlaceList.distance(lat, lng, x.getLatitude(), x.getLongitude()),
				PlaceList.distance(lat, lng, y.getLatitude(), y.getLongitude())));
		RequestResult r = ok("");
		r.getMap().put("user", found);
		return r;
	}

	/** user: those whose fields match all the fields sent (nickname: contains; username, phone: equal) */
	public RequestResult searchUser(Map<String, Object> searchUser) {
		List<NearUser> found = new ArrayList<NearUser>();
		synchronized (store) {
			for (Store.Account a : store.accounts.values()) {
				boolean match = !searchUser.isEmpty();
				for (Map.Entry<String, Object> e : searchUser.entrySet()) {
					String v = String.valueOf(e.getValue());
					if ("nickname".equals(e.getKey()))
						match &= a.nickname != null && a.nickname.contains(v);
					else if ("username".equals(e.getKey()))
						match &= v.equals(a.username);
					else if ("phone".equals(e.getKey()))
						match &= v.equals(a.phone);
				}
				if (match)
					found.add(nearUser(a));
			}
		}
		if (found.isEmpty())
			return error(4108, "没有找到该用户");
		RequestResult r = ok("");
		r.getMap().put("user", found);
		return r;
	}

	/** onceFriend: the users the user rode with: the owners of the lines of his orders and the passengers on his lines */
	public RequestResult getOnceFriend(String userName) {
		RequestResult no = store.refusal(userName);
		if (no != null)
			return no;
		Set<String> names = new LinkedHashSet<String>();
		for (Lines.Order o : store.lines.orders(0, null)) {
			Lines.Line l = store.lines.line(o.lineId);
			if (l == null || !rode(o.state))
				continue;
			if (userName.equals(o.passenger))
				names.add(l.username);
			else if (userName.equals(l.username))
				names.add(o.passenger);
		}
		names.remove(userName);
		List<NearUser> found = new ArrayList<NearUser>();
		for (String n : names)
			if (store.find(n) != null)
				found.add(nearUser(store.find(n)));
		RequestResult r = ok("");
		r.getMap().put("onceFriend", found);
		return r;
	}

	/**
	 * notifies: the user's notices dated at or after lastTime (ms; the app sends the newest date it
	 * holds, to the second, and drops a notice it already has by its id), oldest first; each begins
	 * when it was made.
	 */
	public RequestResult getNotify(String adminName, long lastTime) {
		RequestResult no = store.refusal(adminName);
		if (no != null)
			return no;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<Notify> found = new ArrayList<Notify>();
		synchronized (store) {
			for (Notify n : store.notifies) {
				try {
					if (adminName.equals(n.getToUser()) && f.parse(n.getAddDate()).getTime() >= lastTime / 1000 * 1000) {
						if (n.getBeginDate() == null)
							n.setBeginDate(n.getAddDate());
						found.add(n);
					}
				} catch (ParseException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		RequestResult r = ok("");
		r.getMap().put("notifies", found);
		return r;
	}

	/** status: DES("1") while the call-back line is on, else DES("0") */
	public RequestResult getCallServer() {
		RequestResult r = ok("");
		r.put("status", DES.encrypt(callBackLine ? "1" : "0"));
		return r;
	}

	/**
	 * A call-back from the caller (orderId, phone: his username) to the user amt: while the line is
	 * on, both phones are called and the call is recorded; otherwise it fails with toPhone, the
	 * callee's number DES-encrypted, for the app to dial.
	 */
	public RequestResult doubleCallback(String orderId, String phone, String amt, int fen) {
		Store.Account from = store.find(orderId), to = store.find(amt);
		if (from == null || to == null)
			return error(4108, "用户不存在");
		if (!callBackLine) {
			RequestResult r = error(4130, "回拨线路忙");
			r.put("toPhone", DES.encrypt(to.phone));
			return r;
		}
		synchronized (callBacks) {
			callBacks.add(new String[] { from.phone, to.phone });
		}
		return ok("正在回拨");
	}

	// ---- message ----

	/** send_time: the message's time, later than any message before it */
	public RequestResult send(String sender, String receiver, String message) {
		RequestResult no = store.refusal(sender);
		if (no != null)
			return no;
		if (store.find(receiver) == null)
			return error(4108, "用户不存在");
		if (message == null || message.length() == 0)
			return error(4001, "内容不能为空");
		UserMessage m = new UserMessage();
		synchronized (messages) {
			lastSendTime = Math.max(lastSendTime + 1, System.currentTimeMillis());
			m.setId(messages.size() + 1);
			m.setUsername(store.find(sender).username);
			m.setToUsername(store.find(receiver).username);
			m.setContent(message);
			m.setTime(lastSendTime);
			messages.add(m);
		}
		RequestResult r = ok("发送成功");
		r.getMap().put("send_time", m.getTime());
		return r;
	}

	/** messages: those the user sent or received after lastTime, oldest first */
	public RequestResult getMessage(String username, long lastTime) {
		RequestResult no = store.refusal(username);
		if (no != null)
			return no;
		List<UserMessage> found = new ArrayList<UserMessage>();
		synchronized (messages) {
			for (UserMessage m : messages)
				if (m.getTime() > lastTime && (username.equals(m.getUsername()) || username.equals(m.getToUsername())))
					found.add(m);
		}
		RequestResult r = ok("");
		r.getMap().put("messages", found);
		return r;
	}

	/** contacts: the user's friends added after lastTime (ms), with their nicknames */
	public RequestResult getContact(String username, long lastTime) {
		RequestResult no = store.refusal(username);
		if (no != null)
			return no;
		List<Contact> found = new ArrayList<Contact>();
		synchronized (contacts) {
			Map<String, Contact> mine = contacts.get(username);
			if (mine != null)
				for (Contact c : mine.values())
					if (c.getAddDate().getTime() > lastTime) {
						c.setNickname(store.find(c.getFriend()).nickname);
						found.add(c);
					}
		}
		RequestResult r = ok("");
		r.getMap().put("contacts", found);
		return r;
	}

	/** Makes contact.friend a friend of contact.username; an account is no friend of itself, nor twice. */
	public RequestResult addContact(Contact contact) {
		RequestResult no = store.refusal(contact.getUsername());
		if (no != null)
			return no;
		Store.Account friend = store.find(contact.getFriend());
		if (friend == null)
			return error(4108, "用户不存在");
		if (friend.username.equals(contact.getUsername()))
			return error(4120, "不能添加自己为好友");
		synchronized (contacts) {
			Map<String, Contact> mine = contacts.computeIfAbsent(contact.getUsername(), k -> new LinkedHashMap<String, Contact>());
			if (mine.containsKey(friend.username))
				return error(4121, "已经是好友");
			Contact c = new Contact();
			c.setUsername(contact.getUsername());
			c.setFriend(friend.username);
			c.setGroup(contact.getGroup());
			c.setMemoName(contact.getMemoName());
			c.setAddDate(new Date());
			mine.put(friend.username, c);
		}
		return ok("添加好友成功");
	}

	public RequestResult delContact(Contact contact) {
		RequestResult no = store.refusal(contact.getUsername());
		if (no != null)
			return no;
		synchronized (contacts) {
			Map<String, Contact> mine = contacts.get(contact.getUsername());
			if (mine == null || mine.remove(contact.getFriend()) == null)
				return error(4122, "不是好友");
		}
		return ok("删除好友成功");
	}

	/**
	 * newFriend: the users registered with the numbers (spaces, dashes and a +86 or 86 prefix
	 * ignored), neither the user himself nor his friends yet, each once.
	 */
	public RequestResult findContactByPhone(String username, List<String> phoneList) {
		RequestResult no = store.refusal(username);
		if (no != null)
			return no;
		Set<String> names = new LinkedHashSet<String>();
		for (String p : phoneList) {
			String digits = p.replaceAll("[^0-9]", "");
			if (digits.length() == 13 && digits.startsWith("86"))
				digits = digits.substring(2);
			Store.Account a = store.find(digits);
			if (a != null && digits.equals(a.phone))
				names.add(a.username);
		}
		names.remove(username);
		synchronized (contacts) {
			if (contacts.containsKey(username))
				names.removeAll(contacts.get(username).keySet());
		}
		List<NearUser> found = new ArrayList<NearUser>();
		for (String n : names)
			found.add(nearUser(store.find(n)));
		RequestResult r = ok("");
		r.getMap().put("newFriend", found);
		return r;
	}

	// ---- userline ----

	/**
	 * users: the line's owner (isCar on a car owner's line) and the passengers riding on it (state),
	 * each with username, nickname and last position (bdLatitude, bdLongitude; 0 when none).
	 */
	public RequestResult getUserbyLine(String username, int id) {
		Lines.Line l = store.lines.line(id);
		if (l == null)
			return error(4110, "线路不存在");
		List<HashMap<String, Object>> users = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> owner = userOnLine(l.username);
		if (l.role == Lines.CAR_OWNER)
			owner.put("isCar", true);
		users.add(owner);
		for (Lines.Order o : store.lines.orders(id, null))
			if (rode(o.state)) {
				HashMap<String, Object> u = userOnLine(o.passenger);
				u.put("state", o.state);
				users.add(u);
			}
		RequestResult r = ok("");
		r.getMap().put("users", users);
		return r;
	}

	private HashMap<String, Object> userOnLine(String name) {
		Store.Account a = store.find(name);
		UserPoi p = store.positions.get(name);
		HashMap<String, Object> u = new HashMap<String, Object>();
		u.put("username", name);
		u.put("nickname", a == null ? name : a.nickname);
		u.put("bdLatitude", p == null ? 0.0 : p.getBdLatitude());
		u.put("bdLongitude", p == null ? 0.0 : p.getBdLongitude());
		return u;
	}

	private static double num(Object o) {
		return Double.parseDouble(String.valueOf(o));
	}
}

// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import com.briverel.api.model.BusinessLoc;
import com.briverel.api.model.CarRating;
import com.briverel.api.model.CarbonCardLog;
import com.briverel.api.model.InsurancePeople;
import com.briverel.api.model.Notify;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserPoi;
import com.briverel.utils.LocalPrefs;

import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the backend's data, written for this project: the in-memory store shared by the
 * services of {@link BackendServer}. Passwords are kept in plain text, as the protocol hands them
 * back (checkImsi, getAutoRegResult).
 */
public class Store {
	/** The number the app sends the one-tap registration SMS to (getRegPhone). */
	public static final String SERVER_PHONE = "1069012345";

	public static class Account {
		public String phone, password, username, nickname, cityCode = LocalPrefs.cityCode;
		public int sex = 1, role = 1, points;
		/** the bound device id, or null */
		public String imsi;
		/** 拼币 balance (pay/getCarbonCard) */
		public double carbonCard;
		/** verification states: phone, idCard, carPlate, driving; 0 none, 1 reviewing, 2 ok, 4 failed */
		public final HashMap<String, Object> authState = new HashMap<String, Object>();
		/** rating counts: carGood, carNormal, carPoor, psgGood, psgNormal, psgPoor */
		public final HashMap<String, Integer> statistic = new HashMap<String, Integer>();

		Account() {
			for (String k : new String[] { "phone", "idCard", "carPlate", "driving" })
				authState.put(k, 0);
			for (String k : new String[] { "carGood", "carNormal", "carPoor", "psgGood", "psgNormal", "psgPoor" })
				statistic.put(k, 0);
		}
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, String> verifyCodes = new HashMap<String, String>();
	final Set<String> verifiedPhones = new HashSet<String>();
	/** usernames logged in (loginImsi) since the server started: the live sessions */
	final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
	/** addClientError reports: username, text, type, status */
	public final List<String[]> clientErrors = new ArrayList<String[]>();
	final Random random = new Random();
	/** the published lines and their orders */
	public final Lines lines = new Lines();
	/** the notices made by the services' events, for getNotify: newest last */
	public final List<Notify> notifies = new ArrayList<Notify>();
	/** ratings given, oldest first: a car owner rated by a passenger or a passenger by a car owner */
	public final List<Rating> ratings = new ArrayList<Rating>();
	/** the partner businesses (car services), with their positions */
	public final List<BusinessLoc> businesses = new ArrayList<BusinessLoc>();
	/** gift event ids taken, by username (a line published with a giftEventId takes that gift) */
	public final Map<String, Set<Integer>> takenGiftEvents = new HashMap<String, Set<Integer>>();

	public static class Rating {
		/** what the app sent: orderId, lineId, passenger, carowner, rate 5/3/1, comment */
		public CarRating rating;
		/** true when the car owner rated the passenger (addPsgEvaluate) */
		public boolean ofPassenger;
		public Date date = new Date();
	}

	/** Adds an account whose username is its phone number; the phone counts as verified. */
	public synchronized Account addUser(String phone, String password, String nickname, int sex, int role) {
		Account a = new Account();
		a.phone = phone;
		a.username = phone;
		a.password = password;
		a.nickname = nickname;
		a.sex = sex;
		a.role = role;
		a.authState.put("phone", 2);
		accounts.put(a.username, a);
		notifyAll();
		return a;
	}

	/** Binds the device to the account, taking it from any other account. */
	public synchronized void bindDevice(String username, String imsi) {
		for (Account a : accounts.values())
			if (imsi.equals(a.imsi))
				a.imsi = null;
		accounts.get(username).imsi = imsi;
		notifyAll();
	}

	/**
	 * null when the user (username or phone) may act on their own account, else the answer to give:
	 * 4108 for an unknown user, 4006 until the account has logged in since the server started.
	 */
	public RequestResult refusal(String username) {
		Account a = find(username);
		if (a == null)
			return BackendServer.error(4108, "用户不存在");
		return loggedIn.contains(a.username) ? null : BackendServer.error(4006, "未登录");
	}

	/** The account by username or phone, or null. */
	public synchronized Account find(String name) {
		if (name == null)
			return null;
		Account a = accounts.get(name);
		if (a != null)
			return a;
		for (Account b : accounts.values())
			if (name.equals(b.phone))
				return b;
		return null;
	}

	public synchronized Account findByImsi(String imsi) {
		if (imsi == null)
			return null;
		for (Account a : accounts.values())
			if (imsi.equals(a.imsi))
				return a;
		return null;
	}

	/** The last SMS code issued to the phone (what the user would read in the SMS), or null. */
	public synchronized String verifyCode(String phone) {
		return verifyCodes.get(phone);
	}

	synchronized String newVerifyCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		verifyCodes.put(phone, code);
		return code;
	}

	/**
	 * An SMS reaching {@link #SERVER_PHONE}: the one-tap registration. The text carries the device
	 * id as its last run of letters and digits. The sender's phone gets an account (username = phone,
	 * a 6-digit password) unless it has one, and that account is bound to the device.
	 */
	public synchronized Account receiveSms(String fromPhone, String text) {
		String[] parts = text.trim().split("[^A-Za-z0-9]+");
		String imsi = parts[parts.length - 1];
		Account a = find(fromPhone);
		if (a == null)
			a = addUser(fromPhone, String.format("%06d", random.nextInt(1000000)),
					"用户" + fromPhone.substring(Math.max(0, fromPhone.length() - 4)), 1, 1);
		bindDevice(a.username, imsi);
		return a;
	}

	/** Waits up to millis for an account bound to the device; null when none came. */
	synchronized Account awaitImsi(String imsi, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		Account a;
		while ((a = findByImsi(imsi)) == null && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		return a;
	}

	/** A notice to the user (type 1-4 as NotifyAssistAdapter reads it), dated now; jsonData may be null. */
	public synchronized Notify addNotify(String toUser, int type, String title, String content, String jsonData) {
		Notify n = new Notify();
		n.setId(notifies.size() + 1);
		n.setToUser(toUser);
		n.setType(type);
		n.setTitle(title);
		n.setContent(content);
		n.setJsonData(jsonData);
		n.setAddDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		n.setBeginDate(n.getAddDate());
		notifies.add(n);
		return n;
	}

	/** the 拼币 movements, oldest first, for the bill (getConsumeDetail) */
	public final List<CarbonCardLog> coinLogs = new ArrayList<CarbonCardLog>();
	/** the insured people each user has entered for their orders (getInsured), by username */
	public final Map<String, List<InsurancePeople>> insured = new HashMap<String, List<InsurancePeople>>();

	/**
	 * Moves amount 拼币 from one account's balance to another's and records it for the bill: the
	 * payer's entry with -amount and fromAction, the payee's with +amount and toAction
	 * (CarbonCardLog.ACTION_*), both with relateId (the order, top-up or withdrawal number). from or
	 * to is null for money from or to outside (an Alipay top-up, a withdrawal). Moves nothing and
	 * returns false when an account is unknown, the amount is not positive or the payer has too few.
	 */
	public synchronized boolean moveCoins(String from, String to, double amount, int fromAction, int toAction,
			String relateId) {
		Account payer = find(from), payee = find(to);
		if (amount <= 0 || (from != null && payer == null) || (to != null && payee == null)
				|| (payer != null && payer.carbonCard < amount))
			return false;
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0").format(new Date());
		if (payer != null) {
			payer.carbonCard -= amount;
			coinLogs.add(coinLog(payer.username, -amount, fromAction, relateId, now));
		}
		if (payee != null) {
			payee.carbonCard += amount;
			coinLogs.add(coinLog(payee.username, amount, toAction, relateId, now));
		}
		return true;
	}

	private CarbonCardLog coinLog(String username, double card, int action, String relateId, String date) {
		CarbonCardLog l = new CarbonCardLog();
		l.setId(coinLogs.size() + 1);
		l.setUsername(username);
		l.setCard(card);
		l.setAction(action);
		l.setRelateId(relateId);
		l.setDate(date);
		return l;
	}

	/** each user's last reported position (a UserPoi of type 0, UserPoi.TYPE_CURRENT), by username */
	public final Map<String, UserPoi> positions = new ConcurrentHashMap<String, UserPoi>();

	/** what users set in their profile (CentreService), by username: sign, birthday, profession, email, secrecy (1 open, 0 secret) */
	public final Map<String, HashMap<String, Object>> profiles = new HashMap<String, HashMap<String, Object>>();

	/** The partner businesses the stand-in starts with, each a few hundred metres from a place of the map stand-in. */
	{
		String[][] shops = {
				{ "望京汽车美容养护中心", "北京市朝阳区阜通东大街8号", "010-64781236", "40.003100", "116.489200", "洗车 打蜡 内饰清洗", "会员洗车八折" },
				{ "国贸快修汽车服务站", "北京市朝阳区建国门外大街3号地下二层", "010-65052218", "39.915600", "116.468900", "保养 换胎 快修", "保养工时费五折" },
				{ "中关村车联加油站", "北京市海淀区中关村大街27号", "010-62566012", "39.988200", "116.324100", "加油 便利店", "加油满200减20元" },
				{ "人民广场汽车保养中心", "上海市黄浦区西藏中路268号", "021-63512870", "31.234500", "121.478900", "保养 钣金 喷漆", "" },
				{ "广州塔车管家", "广州市海珠区阅江西路218号", "020-89338821", "23.113300", "113.329600", "洗车 保养 代驾", "" } };
		for (String[] b : shops) {
			BusinessLoc loc = new BusinessLoc();
			loc.setName(b[0]);
			loc.setAddr(b[1]);
			loc.setPhone(b[2]);
			loc.setBdLatitude(Double.parseDouble(b[3]));
			loc.setBdLongitude(Double.parseDouble(b[4]));
			loc.setBusinessLine(b[5]);
			loc.setNews(b[6]);
			businesses.add(loc);
		}
	}
}

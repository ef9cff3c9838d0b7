// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import com.briverel.api.model.BusinessLoc;
import com.briverel.api.model.CarRating;
import com.briverel.api.model.Notify;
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
		notifies.add(n);
		return n;
	}
}

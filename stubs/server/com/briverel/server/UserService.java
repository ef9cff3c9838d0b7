// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.error;
import static com.briverel.server.BackendServer.ok;

import com.briverel.api.model.RequestResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the backend's user module (IUserAPI, path "user"), written for this project:
 * points, profile updates, verification states and rating counts of the accounts in the store.
 * The calls about the caller's own account answer 4006 until that account has logged in since the
 * server started (a server restart ends the sessions; the app then logs in again and replays).
 */
public class UserService {
	final Store store;

	UserService(Store store) {
		this.store = store;
	}

	public RequestResult getUserPoint(String phone) {
		RequestResult refused = store.refusal(phone);
		if (refused != null)
			return refused;
		RequestResult r = ok("");
		r.put("user_point", store.find(phone).points);
		return r;
	}

	/** keys kept: role, cityCode, password, nickname */
	public RequestResult updUser(String username, Map<String, Object> updContext) {
		RequestResult refused = store.refusal(username);
		if (refused != null)
			return refused;
		Store.Account a = store.find(username);
		synchronized (store) {
			if (updContext.get("role") != null)
				a.role = Integer.parseInt(updContext.get("role").toString());
			if (updContext.get("cityCode") != null)
				a.cityCode = updContext.get("cityCode").toString();
			if (updContext.get("password") != null)
				a.password = updContext.get("password").toString();
			if (updContext.get("nickname") != null)
				a.nickname = updContext.get("nickname").toString();
		}
		return ok("修改成功");
	}

	public RequestResult getUserAuthState(String phone) {
		Store.Account a = store.find(phone);
		if (a == null)
			return error(4152, "没有认证记录");
		if (!store.loggedIn.contains(a.username))
			return error(4006, "未登录");
		RequestResult r = ok("");
		synchronized (store) {
			r.getMap().put("authState", new HashMap<String, Object>(a.authState));
		}
		return r;
	}

	/** counts the ratings given to the user: rate 4-5 good, 3 normal, 1-2 poor; car* as car owner, psg* as passenger */
	public RequestResult getUserStatistic(String username) {
		Store.Account a = store.find(username);
		if (a == null)
			return error(4108, "用户不存在");
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for (String k : new String[] { "carGood", "carNormal", "carPoor", "psgGood", "psgNormal", "psgPoor" })
			counts.put(k, 0);
		synchronized (store) {
			for (Store.Rating g : store.ratings) {
				if (!a.username.equals(g.ofPassenger ? g.rating.getPassenger() : g.rating.getCarowner()))
					continue;
				int rate = g.rating.getRate();
				String k = (g.ofPassenger ? "psg" : "car") + (rate >= 4 ? "Good" : rate == 3 ? "Normal" : "Poor");
				counts.put(k, counts.get(k) + 1);
			}
		}
		RequestResult r = ok("");
		r.getMap().put("userStatistic", counts);
		return r;
	}
}

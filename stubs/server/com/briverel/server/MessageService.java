// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.error;
import static com.briverel.server.BackendServer.ok;

import com.briverel.api.model.RequestResult;

import java.util.HashMap;

/**
 * Stand-in for the backend's message module (IMessageAPI, path "message"), written for this
 * project: the public profile and phone number of the accounts in the store.
 */
public class MessageService {
	final Store store;

	MessageService(Store store) {
		this.store = store;
	}

	/** user: username, nickname, sex, and mark "sc666666" for an account no device is bound to */
	public RequestResult getUerinfo(String username) {
		Store.Account a = store.find(username);
		if (a == null)
			return error(4108, "用户不存在");
		HashMap<String, Object> user = new HashMap<String, Object>();
		synchronized (store) {
			user.put("username", a.username);
			user.put("nickname", a.nickname);
			user.put("sex", a.sex);
			// no device bound to the account: it cannot receive messages, the app offers an SMS
			if (a.imsi == null)
				user.put("mark", "sc666666");
		}
		RequestResult r = ok("");
		r.getMap().put("user", user);
		return r;
	}

	public RequestResult getPhone(String username) {
		Store.Account a = store.find(username);
		if (a == null)
			return error(4108, "用户不存在");
		RequestResult r = ok("");
		r.put("phone", a.phone);
		return r;
	}
}

// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.ok;

import com.briverel.api.model.PayInfo;
import com.briverel.api.model.RequestResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the backend's pay module (IPayAPI, path "pay"), written for this project: the
 * 拼币 balance of the accounts in the store and their withdrawal settings. Nothing here takes a payment.
 */
public class PayService {
	final Store store;
	/** withdrawal settings by username: pay password, account, security questions */
	final Map<String, PayInfo> payInfos = new HashMap<String, PayInfo>();

	PayService(Store store) {
		this.store = store;
	}

	/** -1 for an unknown account, as the More screen reads a failure */
	public Double getCarbonCard(String username) {
		Store.Account a = store.find(username);
		return a == null ? -1.0 : a.carbonCard;
	}

	/** payMap {payName, issue1, issue2}, or none when the user has set nothing */
	public synchronized RequestResult isPayInfo(String username) {
		RequestResult r = ok("");
		PayInfo p = payInfos.get(username);
		if (p != null) {
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("payName", p.getPayName());
			m.put("issue1", p.getIssue1());
			m.put("issue2", p.getIssue2());
			r.getMap().put("payMap", m);
		}
		return r;
	}

	/** flag: whether the user has set a pay password */
	public synchronized RequestResult isPayPsw(String username) {
		PayInfo p = payInfos.get(username);
		RequestResult r = ok("");
		r.put("flag", p != null && p.getPayPass() != null);
		return r;
	}
}

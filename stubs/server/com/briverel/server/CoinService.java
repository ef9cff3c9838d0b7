// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.error;
import static com.briverel.server.BackendServer.ok;

import com.briverel.api.model.CarbonCardLog;
import com.briverel.api.model.InsurancePeople;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.Withdrawal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the backend's user module (IUserAPI, path "user"), written for this project: the
 * coin calls of the user module. An Alipay top-up is announced here and credited when the payment
 * service notifies {@link PayService}; the withdrawal log and the bill read what PayService and
 * {@link Store#moveCoins} recorded; the insured people saved for orders.
 */
public class CoinService {
	final Store store;
	final PayService pay;

	CoinService(Store store, PayService pay) {
		this.store = store;
		this.pay = pay;
	}

	/** Announces a top-up of money yuan (as many 拼币) under the order number the app made up. */
	public RequestResult aliPay(String phone, String alipayCount, String alipayName) {
		RequestResult no = store.refusal(phone);
		if (no != null)
			return no;
		double money;
		try {
			money = Double.parseDouble(alipayName);
		} catch (RuntimeException e) {
			return error(4001, "金额不正确");
		}
		synchronized (pay) {
			if (money <= 0 || PayService.blank(alipayCount) || pay.topUps.containsKey(alipayCount))
				return error(4001, "订单不正确");
			pay.topUps.put(alipayCount, new Object[] { store.find(phone).username, money, false });
		}
		return ok("");
	}

	/** withdrawal: the user's withdrawals and phone top-ups, newest first */
	public RequestResult getWithdrawalDetail(String phone) {
		Store.Account a = store.find(phone);
		if (a == null)
			return error(4108, "用户不存在");
		ArrayList<Withdrawal> list = new ArrayList<Withdrawal>();
		synchronized (pay) {
			if (pay.withdrawals.get(a.username) != null)
				list.addAll(pay.withdrawals.get(a.username));
		}
		Collections.reverse(list);
		RequestResult r = ok("");
		r.getMap().put("withdrawal", list);
		return r;
	}

	/** consumeDetail: the user's coin movements, newest first (the app asks for all: no dates, no state) */
	public RequestResult getConsumeDetail(String userName, String start, String end, Integer state) {
		Store.Account a = store.find(userName);
		if (a == null)
			return error(4108, "用户不存在");
		ArrayList<CarbonCardLog> list = new ArrayList<CarbonCardLog>();
		synchronized (store) {
			for (CarbonCardLog l : store.coinLogs)
				if (a.username.equals(l.getUsername()))
					list.add(0, l);
		}
		RequestResult r = ok("");
		r.getMap().put("consumeDetail", list);
		return r;
	}

	/** insurance_people: the people the user has insured before */
	public RequestResult getInsured(String phone) {
		Store.Account a = store.find(phone);
		if (a == null)
			return error(4108, "用户不存在");
		RequestResult r = ok("");
		synchronized (store) {
			List<InsurancePeople> l = store.insured.get(a.username);
			r.getMap().put("insurance_people", l == null ? new ArrayList<InsurancePeople>() : new ArrayList<InsurancePeople>(l));
		}
		return r;
	}

	/** Removes the person with this ID card number (the app sends only that) from the saved lists. */
	public RequestResult delInsured(String phone) {
		boolean found = false;
		synchronized (store) {
			for (List<InsurancePeople> l : store.insured.values())
				for (int i = l.size() - 1; i >= 0; i--)
					if (l.get(i).getiDCardNo().equals(phone)) {
						l.remove(i);
						found = true;
					}
		}
		return found ? ok("删除成功") : error(4001, "没有该乘客信息");
	}
}

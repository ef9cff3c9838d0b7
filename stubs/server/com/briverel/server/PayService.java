// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.error;
import static com.briverel.server.BackendServer.ok;

import com.briverel.api.model.CarbonCardLog;
import com.briverel.api.model.PayInfo;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.Withdrawal;
import com.briverel.utils.DES;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the backend's pay module (IPayAPI, path "pay"), written for this project: the
 * 拼币 balance of the accounts in the store, their withdrawal settings (pay password with two
 * security questions, withdrawal account) and withdrawals, and the merchant side of Alipay top-ups:
 * getAliPayInfo hands out the merchant's signing key and notify address; a top-up announced by
 * UserApi.aliPay is credited when the payment service notifies it, signed with that key.
 */
public class PayService {
	final Store store;
	/** withdrawal settings by username: pay password, account, security questions */
	final Map<String, PayInfo> payInfos = new HashMap<String, PayInfo>();

	/** top-ups announced by aliPay, by out_trade_no: {username, money, whether credited} */
	final Map<String, Object[]> topUps = new HashMap<String, Object[]>();
	/** withdrawals and phone top-ups by username, oldest first */
	final Map<String, List<Withdrawal>> withdrawals = new HashMap<String, List<Withdrawal>>();
	/** the address the payment service notifies (getAliPayInfo's ALIPAY_ACTION) */
	final String notifyUrl;
	static final String PARTNER = "2088000000000001", SELLER = "pay@briverel.example";
	/** the merchant's key pair: the app signs orders with the private key, notices are checked with the public */
	static final KeyPair KEYS = newKeys();

	PayService(Store store, String notifyUrl) {
		this.store = store;
		this.notifyUrl = notifyUrl;
	}

	private static KeyPair newKeys() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			return g.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** payInfo {PARTNER, SELLER, RSA_PRIVATE (base64 PKCS#8), ALIPAY_ACTION (notify address)} */
	public RequestResult getAliPayInfo() {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("PARTNER", PARTNER);
		m.put("SELLER", SELLER);
		m.put("RSA_PRIVATE", Base64.getEncoder().encodeToString(KEYS.getPrivate().getEncoded()));
		m.put("ALIPAY_ACTION", notifyUrl);
		RequestResult r = ok("");
		r.getMap().put("payInfo", m);
		return r;
	}

	/**
	 * The payment service's notice that an order was paid: the signed order string
	 * (key="value"&...&sign="url-encoded base64"&sign_type="RSA"). A correctly signed notice for an
	 * announced top-up of this partner and amount credits the coins once. Answers "success" or "fail".
	 */
	public synchronized String alipayNotify(String order) {
		int i = order.indexOf("&sign=");
		String sign = field(order, "sign"), no = field(order, "out_trade_no"), fee = field(order, "total_fee");
		Object[] t = no == null ? null : topUps.get(no);
		try {
			Signature v = Signature.getInstance("SHA1withRSA");
			v.initVerify(KEYS.getPublic());
			v.update(order.substring(0, Math.max(i, 0)).getBytes(StandardCharsets.UTF_8));
			if (i < 0 || sign == null || t == null || (Boolean) t[2] || !PARTNER.equals(field(order, "partner"))
					|| Double.parseDouble(fee) != (Double) t[1]
					|| !v.verify(Base64.getDecoder().decode(URLDecoder.decode(sign, StandardCharsets.UTF_8))))
				return "fail";
		} catch (Exception e) {
			return "fail";
		}
		t[2] = true;
		store.moveCoins(null, (String) t[0], (Double) t[1], 0, CarbonCardLog.ACTION_TOP_UP, no);
		return "success";
	}

	private static String field(String order, String key) {
		Matcher m = Pattern.compile("(?:^|&)" + key + "=\"([^\"]*)\"").matcher(order);
		return m.find() ? m.group(1) : null;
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

	/**
	 * Either the first pay password with its two security questions and answers (a set password is
	 * changed only with updPayPsw), or, once a pay password exists, the first withdrawal account (a
	 * set account is changed only with updAlipay).
	 */
	public synchronized RequestResult updPayInfo(PayInfo info) {
		RequestResult no = store.refusal(info.getUsername());
		if (no != null)
			return no;
		String user = store.find(info.getUsername()).username;
		PayInfo p = payInfos.get(user);
		if (blank(info.getPayPass()) && blank(info.getPayName()))
			return error(4001, "请输入完整信息");
		if (!blank(info.getPayPass())) {
			if (p != null && p.getPayPass() != null)
				return error(4120, "兑现密码已设置");
			if (blank(info.getIssue1()) || blank(info.getAnswer1()) || blank(info.getIssue2()) || blank(info.getAnswer2()))
				return error(4121, "请设置两个密保问题和答案");
			if (p == null)
				payInfos.put(user, p = new PayInfo());
			p.setUsername(user);
			p.setPayPass(info.getPayPass());
			p.setIssue1(info.getIssue1());
			p.setAnswer1(info.getAnswer1());
			p.setIssue2(info.getIssue2());
			p.setAnswer2(info.getAnswer2());
			return ok("兑现密码设置成功");
		}
		if (p == null || p.getPayPass() == null)
			return error(4122, "请先设置兑现密码");
		if (p.getPayName() != null)
			return error(4120, "提现账号已设置");
		p.setPayName(info.getPayName());
		return ok("提现账号设置成功");
	}

	/** A new pay password, given both security answers. */
	public synchronized RequestResult updPayPsw(PayInfo info) {
		RequestResult no = store.refusal(info.getUsername());
		if (no != null)
			return no;
		PayInfo p = payInfos.get(store.find(info.getUsername()).username);
		if (p == null || p.getPayPass() == null)
			return error(4122, "请先设置兑现密码");
		if (!p.getAnswer1().equals(info.getAnswer1()) || !p.getAnswer2().equals(info.getAnswer2()))
			return error(4123, "密保答案不正确");
		if (blank(info.getPayPass()))
			return error(4001, "请输入新密码");
		p.setPayPass(info.getPayPass());
		return ok("兑现密码修改成功");
	}

	/** A new withdrawal account (DES-encoded, as the pay password), given the pay password. */
	public synchronized RequestResult updAlipay(String username, String alipay, String name) {
		RequestResult no = store.refusal(username);
		if (no != null)
			return no;
		PayInfo p = payInfos.get(store.find(username).username);
		if (p == null || p.getPayPass() == null)
			return error(4122, "请先设置兑现密码");
		if (!p.getPayPass().equals(DES.decrypt(name)))
			return error(4124, "兑现密码错误");
		if (blank(DES.decrypt(alipay)))
			return error(4001, "请输入提现账号");
		p.setPayName(DES.decrypt(alipay));
		return ok("提现账号修改成功");
	}

	/**
	 * {username, money, password, type}: type 0 withdraws to the withdrawal account, type 1 tops up
	 * a phone (and names it). Both take the coins at once with the pay password; the request then
	 * waits (state 0) for the staff who pay it out.
	 */
	public synchronized RequestResult addWithdrawal(Map<String, Object> w) {
		String username = (String) w.get("username");
		RequestResult no = store.refusal(username);
		if (no != null)
			return no;
		Store.Account a = store.find(username);
		PayInfo p = payInfos.get(a.username);
		int type = w.get("type") == null ? 0 : ((Number) w.get("type")).intValue();
		double money;
		try {
			money = Double.parseDouble(String.valueOf(w.get("money")));
		} catch (NumberFormatException e) {
			return error(4001, "请输入金额");
		}
		if (p == null || p.getPayPass() == null)
			return error(4122, "请先设置兑现密码");
		if (type == 0 ? p.getPayName() == null : blank((String) w.get("phone")))
			return error(4125, type == 0 ? "请先设置提现账号" : "请输入手机号码");
		if (!p.getPayPass().equals(w.get("password")))
			return error(4124, "兑现密码错误");
		if (money <= 0 || (type == 0 && money < 50))
			return error(4001, "金额不能小于50！");
		List<Withdrawal> list = withdrawals.get(a.username);
		if (list == null)
			withdrawals.put(a.username, list = new ArrayList<Withdrawal>());
		String id = "W" + a.username + "-" + (list.size() + 1);
		if (!store.moveCoins(a.username, null, money,
				type == 0 ? CarbonCardLog.ACTION_ALIPAY_OUT : CarbonCardLog.ACTION_PREPAIDCARD_OUT, 0, id))
			return error(4117, "拼币余额不足");
		Withdrawal d = new Withdrawal();
		d.setOperateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0").format(new Date()));
		d.setMoney(money);
		d.setType(type);
		list.add(d);
		return ok(type == 0 ? "提现申请已提交" : "充值申请已提交");
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}
}

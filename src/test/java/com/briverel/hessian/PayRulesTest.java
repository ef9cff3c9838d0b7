/*
 * Each test starts a fresh BackendServer, adds two users and logs the first in through PublicApi,
 * then drives PayApi and UserApi. Balances are read back with getCarbonCard and bills with
 * getConsumeDetail. The Store is also used directly, to set balances and to move coins without
 * going through the app.
 */
package com.briverel.hessian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.android.app.sdk.AliPay;
import com.briverel.api.model.CarbonCardLog;
import com.briverel.api.model.PayInfo;
import com.briverel.api.model.RequestResult;
import com.briverel.common.RsaSigner;
import com.briverel.server.BackendServer;
import com.briverel.server.Store;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of coins, the pay password and Alipay top-ups, through the app's own PayApi and UserApi. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
	static final String ME = "13800000001", PEER = "13800000002";
	private BackendServer server;
	private Store store;
	private PayApi pay;

	@Before
	public void startServer() throws Exception {
		server = BackendServer.start().useInApp();
		store = server.store();
		pay = new PayApi();
		store.addUser(ME, "secret1", "小王", 1, 1);
		store.addUser(PEER, "secret2", "小李", 0, 2);
		assertTrue(new PublicApi().loginImsi(ME, "secret1", "dev-1").isCorrect());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Reads -1 when the balance can't be fetched, as the last test shows.
	 */
	private double balance() {
		return pay.getCarbonCard(ME);
	}

	/**
	 * A null password or answer lets one call carry only the account, and a null account lets it
	 * carry only the password; both questions and the second answer are fixed.
	 */
	private static PayInfo info(String password, String answer1, String account) {
		PayInfo p = new PayInfo();
		p.setUsername(ME);
		p.setPayPass(password);
		p.setIssue1("母亲的名字");
		p.setAnswer1(answer1);
		p.setIssue2("小学校名");
		p.setAnswer2("实验小学");
		p.setPayName(account);
		return p;
	}

	private RequestResult withdraw(Object money, String password) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("username", ME);
		m.put("money", String.valueOf(money));
		m.put("password", password);
		m.put("type", 0);
		return pay.addWithdrawal(m);
	}

	/** the order string CenterAliPay hands the payment SDK, signed with the key given */
	private String order(String no, String fee, String key) {
		// Partner, seller and notify address come from the server's payInfo map. A null key signs
		// with the server's own RSA_PRIVATE; any other key gives a signature the server must
		// reject.
		Map<String, Object> p = (Map<String, Object>) pay.getAliPayInfo().getObj("payInfo");
		String info = "partner=\"" + p.get("PARTNER") + "\"&seller=\"" + p.get("SELLER") + "\"&out_trade_no=\"" + no
				+ "\"&subject=\"充值" + fee + "元," + ME + "\"&body=\"" + fee + "元\"&total_fee=\"" + fee
				+ "\"&notify_url=\"" + p.get("ALIPAY_ACTION") + "\"";
		String sign = RsaSigner.sign(info, key == null ? (String) p.get("RSA_PRIVATE") : key);
		return info + "&sign=\"" + java.net.URLEncoder.encode(sign) + "\"&sign_type=\"RSA\"";
	}

	private static String paid(String order) {
		// Without this status the payment returns 6001 and nothing is credited (see the first
		// test).
		AliPay.setNextResultStatus("9000");
		return new AliPay().pay(order);
	}

	@Test
	public void onlyAPaidCorrectlySignedAnnouncedTopUpIsCreditedAndOnlyOnce() throws Exception {
		UserApi user = new UserApi();
		// A top-up is credited only after aliPay has announced its order number and amount.
		assertTrue(user.aliPay(ME, "T1", "20").isCorrect());
		String t1 = order("T1", "20", null);
		assertTrue(new AliPay().pay(t1).startsWith("resultStatus={6001}"));
		assertEquals(0, balance(), 0);
		assertTrue(paid(t1).startsWith("resultStatus={9000}"));
		assertEquals(20, balance(), 0);
		// A repeated notice for T1 credits nothing more, and T1 can't be announced again.
		paid(t1);
		assertEquals("the same notice twice", 20, balance(), 0);
		assertFalse(user.aliPay(ME, "T1", "20").isCorrect());

		assertTrue(user.aliPay(ME, "T2", "20").isCorrect());
		// T2 is announced for 20 but paid as 200, then signed with a fresh 1024-bit key; T3 was
		// never announced. None of the three moves the balance off 20.
		paid(order("T2", "200", null));
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		paid(order("T2", "20", Base64.getEncoder().encodeToString(g.generateKeyPair().getPrivate().getEncoded())));
		paid(order("T3", "20", null));
		assertEquals("another amount, a foreign key, an order never announced", 20, balance(), 0);

		List<CarbonCardLog> bill = (List<CarbonCardLog>) user.getConsumeDetail(ME, null, null, null).getObj("consumeDetail");
		assertEquals(1, bill.size());
		assertEquals(CarbonCardLog.ACTION_TOP_UP, (int) bill.get(0).getAction());
		assertEquals("T1", bill.get(0).getRelateId());
	}

	@Test
	public void thePayPasswordIsSetOnceAndChangedOnlyWithBothAnswersAndGuardsAccountAndWithdrawals() {
		store.find(ME).carbonCard = 100;
		// An account set before any pay password is refused with 4122.
		assertEquals(4122, pay.updPayInfo(info(null, null, "wang@example.com")).getCode());
		assertTrue(pay.updPayInfo(info("8888", "李梅", null)).isCorrect());
		// A second pay password through updPayInfo is refused with 4120, and so is a change of the
		// account at 745.
		assertEquals(4120, pay.updPayInfo(info("1234", "李梅", null)).getCode());
		assertTrue(pay.updPayInfo(info(null, null, "wang@example.com")).isCorrect());
		assertEquals(4120, pay.updPayInfo(info(null, null, "other@example.com")).getCode());

		// A wrong first answer is refused with 4123. The withdrawal at 748 uses the password not
		// yet set and gets 4124.
		assertEquals(4123, pay.updPayPsw(info("6666", "王梅", null)).getCode());
		assertEquals(4124, withdraw(50, "6666").getCode());
		assertTrue(pay.updPayPsw(info("6666", "李梅", null)).isCorrect());
		// After the change, the old password no longer works for withdrawals or for updAlipay.
		assertEquals(4124, withdraw(50, "8888").getCode());
		assertEquals(4124, pay.updAlipay(ME, "other@example.com", "8888").getCode());
		assertTrue(pay.updAlipay(ME, "other@example.com", "6666").isCorrect());
		assertEquals("other@example.com", ((Map<?, ?>) pay.isPayInfo(ME).getObj("payMap")).get("payName"));
		// The refused withdrawals left the 100 coins untouched.
		assertEquals(100, balance(), 0);
		assertTrue(withdraw(50, "6666").isCorrect());
		assertEquals(50, balance(), 0);
	}

	@Test
	public void coinsNeverGoBelowZeroAndEachMovementIsBilledToBothSides() {
		store.find(ME).carbonCard = 60;
		assertTrue(pay.updPayInfo(info("8888", "李梅", null)).isCorrect());
		// Code 4125 with a pay password but no account yet.
		assertEquals("no account yet", 4125, withdraw(50, "8888").getCode());
		assertTrue(pay.updPayInfo(info(null, null, "wang@example.com")).isCorrect());
		// 61 of 60 coins gets 4117. 49 is refused too, although the 50 at 771 passes.
		assertEquals(4117, withdraw(61, "8888").getCode());
		assertFalse(withdraw(49, "8888").isCorrect());
		// A move larger than the balance and a move to an unknown user both return false and leave
		// the 60 coins as they were.
		assertFalse(store.moveCoins(ME, PEER, 61, CarbonCardLog.ACTION_ORDER_PAY, CarbonCardLog.ACTION_ORDER_ADD, "9"));
		assertFalse(store.moveCoins(ME, "13899999999", 1, CarbonCardLog.ACTION_ORDER_PAY, CarbonCardLog.ACTION_ORDER_ADD, "9"));
		assertEquals(60, balance(), 0);
		assertTrue(store.moveCoins(ME, PEER, 10, CarbonCardLog.ACTION_ORDER_PAY, CarbonCardLog.ACTION_ORDER_ADD, "9"));
		assertTrue(withdraw(50, "8888").isCorrect());
		assertEquals(0, balance(), 0);
		assertEquals(10, pay.getCarbonCard(PEER), 0);

		UserApi user = new UserApi();
		List<CarbonCardLog> mine = (List<CarbonCardLog>) user.getConsumeDetail(ME, null, null, null).getObj("consumeDetail");
		List<CarbonCardLog> peer = (List<CarbonCardLog>) user.getConsumeDetail(PEER, null, null, null).getObj("consumeDetail");
		// The newest entry comes first, and outgoing amounts are negative on the payer's side.
		assertEquals("提现 -50.0, 拼车消费 -10.0", mine.get(0).getActionString() + " " + mine.get(0).getCard() + ", "
				+ mine.get(1).getActionString() + " " + mine.get(1).getCard());
		assertEquals(1, peer.size());
		assertEquals("拼车收入 10.0", peer.get(0).getActionString() + " " + peer.get(0).getCard());
		assertEquals("提现 50.0 处理中", ((List<com.briverel.api.model.Withdrawal>) user.getWithdrawalDetail(ME)
				.getObj("withdrawal")).stream().map(w -> w.getTypeString() + " " + w.getMoney() + " " + w.getStateString())
				.reduce("", String::concat));
		// a balance that can't be fetched reads -1, which the screens take as a failure, not as 0
		server.stop();
		assertEquals(-1, balance(), 0);
	}
}

/*
 * Drives the coin screens the way a user does. Each test clears App's user, gives the telephony
 * shadow a SIM serial and starts BackendServer with one user. more() logs in through the welcome
 * screen and opens the More tab, next() launches each screen the app starts, and
 * RegisterTest.waitFor waits for the background results. The outcomes are checked against the
 * server's Store.
 */
package com.briverel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.CarbonCardLog;
import com.briverel.api.model.InsurancePeople;
import com.briverel.api.model.PayInfo;
import com.briverel.hessian.PayApi;
import com.briverel.server.BackendServer;
import com.briverel.server.Store;
import com.briverel.ui.widgets.MsgDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J26-J28 and the insured people: coins from the More tab against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoinTest {
	static final String ME = "13800000001";
	private BackendServer server;
	private ActivityController<MoreActivity> more;

	@Before
	public void setUp() throws Exception {
		// Clears the previous test's login before this test logs in again.
		App.setUser(null);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		server = BackendServer.start().useInApp();
		server.store().addUser(ME, "secret1", "小王", 1, 1);
	}

	@After
	public void tearDown() {
		// Closes the screens and waits for their polling loops before the server stops, so no loop
		// carries on into the next test.
		AppRunner.closeAll();
		server.stop();
	}

	/** logs in at launch, goes home and opens the More tab (its activity run on its own, as Robolectric runs no tab content) */
	private MoreActivity more() {
		// Stores the account so the welcome screen logs in by itself. The More controller is kept
		// in a field so a test can pause and resume it to make it show new data.
		LaunchAndLoginTest.storeAccount(ME, "secret1");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, LaunchAndLoginTest.launchWelcome()).setup().get();
		((RadioButton) home.findViewById(R.id.home_btn_more)).performClick();
		more = Robolectric.buildActivity(MoreActivity.class).setup();
		return more.get();
	}

	@Test
	public void anUnpaidTopUpFailsAndLeavesTheBalanceAPaidOneRaisesIt() {
		MoreActivity tab = more();
		tab.findViewById(R.id.center_top_up_text).performClick();
		CenterAliPay ali = next();
		// Waits until the screen has loaded the pay data from the server before any button is
		// used.
		RegisterTest.waitFor(() -> ali.payInfo != null);
		ali.findViewById(R.id.alipay_recharge_choose_button).performClick();
		// The third amount in the list; 30 coins once paid.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ali.findViewById(R.id.alipay_recharge_client_btn).performClick();
		// No success status has been set yet, so the payment fails and the balance stays 0.
		RegisterTest.waitFor(() -> "支付失败。".equals(dialogMessage()));
		assertEquals(0, server.store().find(ME).carbonCard, 0);

		AliPay.setNextResultStatus("9000");
		ali.findViewById(R.id.alipay_recharge_client_btn).performClick();
		RegisterTest.waitFor(() -> "支付成功。".equals(dialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RegisterTest.waitFor(ali::isFinishing);
		// Pausing and resuming the More screen makes it show the new balance of 30.
		more.pause().resume();
		TextView balance = tab.findViewById(R.id.center_user_carbon_card);
		RegisterTest.waitFor(() -> balance.getText().toString().equals("拼币余额：30.0"));
	}

	/**
	 * Null until an alert has been shown, so the equality checks in waitFor simply stay false.
	 */
	static String dialogMessage() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** the next screen the app starts */
	static <T extends Activity> T next() {
		// Waits up to 3 s for the app to start a screen, then creates, starts and resumes it.
		return AppRunner.launch(AppRunner.nextStarted(3000));
	}

	static void typeAll(Activity a, Object... idsAndTexts) {
		// Takes pairs of view id and text and types them in order; the array must have an even
		// length.
		for (int i = 0; i < idsAndTexts.length; i += 2)
			RegisterTest.type(a, (Integer) idsAndTexts[i], (String) idsAndTexts[i + 1]);
	}

	@Test
	public void setThePayPasswordAndAccountWithdrawAndSeeTheLog() {
		// 120 coins, so the withdrawal of 50 leaves 70.
		server.store().find(ME).carbonCard = 120;
		MoreActivity tab = more();
		tab.findViewById(R.id.center_hot_recommend_layout).performClick();
		ActivityController<CenterExchangeActivity> ex = Robolectric.buildActivity(CenterExchangeActivity.class,
				AppRunner.nextStarted(3000)).setup();
		TextView hint = ex.get().findViewById(R.id.button_text);
		// The exchange screen asks for the pay password first (970), then the account (979).
		RegisterTest.waitFor(() -> hint.getText().toString().equals("请设置兑现密码!"));
		ex.get().findViewById(R.id.center_withdraw_account_set).performClick();
		CenterWithDrawPswSetActivity psw = next();
		typeAll(psw, R.id.withdraw_account_psw_edit, "8888", R.id.withdraw_account_psw_again_edit, "8888",
				R.id.withdraw_account_question_one_edit, "母亲的名字", R.id.withdraw_account_answer_one_edit, "李梅",
				R.id.withdraw_account_question_two_edit, "小学校名", R.id.withdraw_account_answer_two_edit, "实验小学");
		psw.findViewById(R.id.withdraw_account_upload_button).performClick();
		RegisterTest.waitFor(psw::isFinishing);
		ex.pause().resume();
		RegisterTest.waitFor(() -> hint.getText().toString().equals("请设置提现账号!"));
		ex.get().findViewById(R.id.center_withdraw_account_set).performClick();
		CenterWithDrawAccountSetActivity account = next();
		RegisterTest.type(account, R.id.withdraw_account_edit, "wang@example.com");
		account.findViewById(R.id.withdraw_account_upload_button).performClick();
		// Saving the account shows a MsgDialog, and its positive button closes the screen.
		RegisterTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MsgDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(account.isFinishing());
		ex.pause().resume();
		TextView current = ex.get().findViewById(R.id.current_account);
		RegisterTest.waitFor(() -> current.getText().toString().equals("wang@example.com"));

		ex.get().findViewById(R.id.operate_button).performClick();
		CenterExchangeOperate operate = next();
		assertEquals("当前余额:120.0", ((TextView) operate.findViewById(R.id.current_balance)).getText().toString());
		// 49.5 is refused on the screen with a toast; the balance of 70 at 1001 shows that only
		// the 50 reached the server.
		typeAll(operate, R.id.money_edit, "49.5", R.id.psw_edit, "8888");
		operate.findViewById(R.id.operate_button).performClick();
		assertEquals("金额不能小于50！", ShadowToast.getTextOfLatestToast());
		typeAll(operate, R.id.money_edit, "50", R.id.psw_edit, "8888");
		operate.findViewById(R.id.operate_button).performClick();
		RegisterTest.waitFor(operate::isFinishing);
		assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());
		assertEquals(70, server.store().find(ME).carbonCard, 0);

		ex.get().findViewById(R.id.log_layout).performClick();
		CenterExchangeLog log = next();
		ListView list = log.findViewById(R.id.bill_Listview_list);
		RegisterTest.waitFor(() -> list.getAdapter() != null);
		// Builds the first row straight from the adapter to read its texts.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("提现 50.0拼币 处理中", text(row, R.id.item_type) + " " + text(row, R.id.item_money) + " "
				+ text(row, R.id.item_progress));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** sets the pay password (answers 李梅, 实验小学) and the withdrawal account as the set-up screens do */
	static void setPayInfo(String password, String account) {
		// Sets the password in one call and the account in a second; an account sent before any
		// password is refused (4122 in PayRulesTest).
		PayInfo p = new PayInfo();
		p.setUsername(ME);
		p.setPayPass(password);
		p.setIssue1("母亲的名字");
		p.setAnswer1("李梅");
		p.setIssue2("小学校名");
		p.setAnswer2("实验小学");
		assertTrue(new PayApi().updPayInfo(p).isCorrect());
		p = new PayInfo();
		p.setUsername(ME);
		p.setPayName(account);
		assertTrue(new PayApi().updPayInfo(p).isCorrect());
	}

	@Test
	public void changeTheAccountAndThePayPasswordThenTopUpAPhone() {
		// 30 coins: the 20-coin phone top-up at the end leaves 10.
		server.store().find(ME).carbonCard = 30;
		MoreActivity tab = more();
		setPayInfo("8888", "wang@example.com");
		tab.findViewById(R.id.center_hot_recommend_layout).performClick();
		ActivityController<CenterExchangeActivity> ex = Robolectric.buildActivity(CenterExchangeActivity.class,
				AppRunner.nextStarted(3000)).setup();
		TextView current = ex.get().findViewById(R.id.current_account);
		RegisterTest.waitFor(() -> current.getText().toString().equals("wang@example.com"));
		ex.get().findViewById(R.id.modify_account).performClick();
		CenterWithDrawAccountModify modify = next();
		// Changing the account needs the current pay password, 8888.
		typeAll(modify, R.id.account_edit, "13800000001@example.com", R.id.psw_edit, "8888");
		modify.findViewById(R.id.upload_button).performClick();
		RegisterTest.waitFor(modify::isFinishing);
		ex.pause().resume();
		RegisterTest.waitFor(() -> current.getText().toString().equals("13800000001@example.com"));

		// the new pay password, from the account manager, with the security answers
		tab.findViewById(R.id.center_account_manager_layout).performClick();
		CenterAccountManagerActivity manager = next();
		manager.findViewById(R.id.center_account_manager_withdraw_psw).performClick();
		CenterWithDrawPswActivity pswMenu = next();
		View modifyRow = pswMenu.findViewById(R.id.center_withdraw_psw_modify);
		RegisterTest.waitFor(() -> modifyRow.getVisibility() == View.VISIBLE);
		modifyRow.performClick();
		CenterWithDrawPswModify psw = next();
		TextView question = psw.findViewById(R.id.question_one);
		// Waits for the security question loaded from the server before the answers are typed.
		RegisterTest.waitFor(() -> question.getText().toString().equals("母亲的名字"));
		typeAll(psw, R.id.answer_one_edit, "李梅", R.id.answer_two_edit, "实验小学", R.id.psw_edit, "6666",
				R.id.psw_again_edit, "6666");
		psw.findViewById(R.id.upload_button).performClick();
		RegisterTest.waitFor(psw::isFinishing);

		ex.get().findViewById(R.id.phone_top_up).performClick();
		CenterExchangeTopUp topUp = next();
		topUp.findViewById(R.id.rb_money_20).performClick();
		// The phone top-up must use the new password, 6666, set just before.
		typeAll(topUp, R.id.phone_edit, "13900000009", R.id.psw_edit, "6666");
		topUp.findViewById(R.id.operate_button).performClick();
		RegisterTest.waitFor(topUp::isFinishing);
		assertEquals(10, server.store().find(ME).carbonCard, 0);
	}

	@Test
	public void theBillListsEachMovement() {
		Store st = server.store();
		st.addUser("13800000002", "secret2", "小李", 0, 2);
		// A null payer puts 30 coins in from outside as a top-up; the 12 paid to the second user
		// is the newer entry.
		st.moveCoins(null, ME, 30, 0, CarbonCardLog.ACTION_TOP_UP, "1216100000123");
		st.moveCoins(ME, "13800000002", 12, CarbonCardLog.ACTION_ORDER_PAY, CarbonCardLog.ACTION_ORDER_ADD, "7");
		MoreActivity tab = more();
		tab.findViewById(R.id.center_account_manager_layout).performClick();
		CenterAccountManagerActivity manager = next();
		manager.findViewById(R.id.center_account_manager_detail).performClick();
		BillDetail bill = next();
		ListView list = bill.findViewById(R.id.bill_Listview_list);
		RegisterTest.waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		String[] rows = new String[2];
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows[i] = text(row, R.id.item_identify) + " " + text(row, R.id.item_type) + " " + text(row, R.id.item_money);
			assertTrue(text(row, R.id.item_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		}
		// Newest first: the payment of 12 shown as spending, then the top-up of 30 shown as
		// income.
		assertEquals("拼车消费 支出 -12.0拼币|充值 收入 30.0拼币", rows[0] + "|" + rows[1]);
	}

	@Test
	public void insuredPeopleSavedBeforeAreOfferedAndCanBeDeleted() {
		// Two saved people; the booking screen shows the first one by default.
		server.store().insured.put(ME, new ArrayList<InsurancePeople>(List.of(
				person("王小明", "110101199003071234"), person("李华", "110101198805052345"))));
		LaunchAndLoginTest.storeAccount(ME, "secret1");
		LaunchAndLoginTest.launchWelcome();
		// the booking screen as a car owner's line detail opens it
		Intent order = new Intent(RuntimeEnvironment.getApplication(), OldPassengerAddOrderActivity.class)
				.putExtra("payForm", 1).putExtra("vacantSeat", 3).putExtra("cost", 10).putExtra("lineId", 1);
		OldPassengerAddOrderActivity add = AppRunner.launch(order);
		TextView people = add.findViewById(R.id.btn_insurance_people);
		RegisterTest.waitFor(() -> people.getText().toString().equals("王小明"));
		add.findViewById(R.id.passenger_add_order_add_button).performClick();
		people.performClick();
		InsurancePeopleActivity ins = next();
		ListView history = ins.findViewById(R.id.listview_history);
		assertEquals(2, history.getAdapter().getCount());
		// A long press on the second person asks for confirmation; confirming removes that person
		// on the server and from the list, leaving only the first.
		history.getOnItemLongClickListener().onItemLongClick(history, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		RegisterTest.waitFor(() -> server.store().insured.get(ME).size() == 1);
		assertEquals(1, history.getAdapter().getCount());
		assertEquals("王小明", server.store().insured.get(ME).get(0).getName());
	}

	static InsurancePeople person(String name, String idCard) {
		// Builds a person belonging to ME with a fixed phone number and email address.
		InsurancePeople p = new InsurancePeople();
		p.setName(name);
		p.setiDCardNo(idCard);
		p.setPhone("13900000001");
		p.setEmail("a@example.com");
		p.setUsername(ME);
		return p;
	}
}

package com.briverel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.briverel.server.BackendServer;
import com.briverel.ui.widgets.MsgDialog;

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
		App.setUser(null);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		server = BackendServer.start().useInApp();
		server.store().addUser(ME, "secret1", "小王", 1, 1);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** logs in at launch, goes home and opens the More tab (its activity run on its own, as Robolectric runs no tab content) */
	private MoreActivity more() {
		LaunchAndLoginTest.storeAccount(ME, "secret1");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, LaunchAndLoginTest.launchWelcome()).setup().get();
		((RadioButton) home.findViewById(R.id.home_btn_more)).performClick();
		more = Robolectric.buildActivity(MoreActivity.class).setup();
		return more.get();
	}

	@Test
	public void j26_topUp() {
		MoreActivity tab = more();
		tab.findViewById(R.id.center_top_up_text).performClick();
		CenterAliPay ali = AppRunner.launch(AppRunner.nextStarted(2000));
		RegisterTest.waitFor(() -> ali.payInfo != null);
		ali.findViewById(R.id.alipay_recharge_choose_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ali.findViewById(R.id.alipay_recharge_client_btn).performClick();
		RegisterTest.waitFor(() -> "支付失败。".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		System.out.println("BAL " + server.store().find(ME).carbonCard);
		AliPay.setNextResultStatus("9000");
		ali.findViewById(R.id.alipay_recharge_client_btn).performClick();
		RegisterTest.waitFor(() -> "支付成功。".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		System.out.println("BAL " + server.store().find(ME).carbonCard);
		more.pause().resume();
		TextView t = tab.findViewById(R.id.center_user_carbon_card);
		RegisterTest.waitFor(() -> t.getText().toString().equals("拼币余额：30.0"));
	}

	/** the next screen the app starts */
	static <T extends Activity> T next() {
		return AppRunner.launch(AppRunner.nextStarted(3000));
	}

	static void typeAll(Activity a, Object... idsAndTexts) {
		for (int i = 0; i < idsAndTexts.length; i += 2)
			RegisterTest.type(a, (Integer) idsAndTexts[i], (String) idsAndTexts[i + 1]);
	}

	@Test
	public void j27_setThePayPasswordAndAccountWithdrawAndSeeTheLog() {
		server.store().find(ME).carbonCard = 120;
		MoreActivity tab = more();
		tab.findViewById(R.id.center_hot_recommend_layout).performClick();
		ActivityController<CenterExchangeActivity> ex = Robolectric.buildActivity(CenterExchangeActivity.class,
				AppRunner.nextStarted(3000)).setup();
		TextView hint = ex.get().findViewById(R.id.button_text);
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
		RegisterTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MsgDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(account.isFinishing());
		ex.pause().resume();
		TextView current = ex.get().findViewById(R.id.current_account);
		RegisterTest.waitFor(() -> current.getText().toString().equals("wang@example.com"));

		ex.get().findViewById(R.id.operate_button).performClick();
		CenterExchangeOperate operate = next();
		assertEquals("当前余额:120.0", ((TextView) operate.findViewById(R.id.current_balance)).getText().toString());
		typeAll(operate, R.id.money_edit, "50", R.id.psw_edit, "8888");
		operate.findViewById(R.id.operate_button).performClick();
		RegisterTest.waitFor(operate::isFinishing);
		assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());
		assertEquals(70, server.store().find(ME).carbonCard, 0);

		ex.get().findViewById(R.id.log_layout).performClick();
		CenterExchangeLog log = next();
		ListView list = log.findViewById(R.id.bill_Listview_list);
		RegisterTest.waitFor(() -> list.getAdapter() != null);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("提现 50.0拼币 处理中", text(row, R.id.item_type) + " " + text(row, R.id.item_money) + " "
				+ text(row, R.id.item_progress));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}

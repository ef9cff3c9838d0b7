package com.briverel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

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
}

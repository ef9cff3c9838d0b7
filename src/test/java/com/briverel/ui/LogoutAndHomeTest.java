/*
 * Covers logging out from the More tab, the home tab bar with its back key, and the renewal of a
 * session the server does not know. Each test runs against a fresh BackendServer holding one
 * account, and setUp clears the user held in App. Home is reached either by typing into
 * LoginActivity or through loginAtLaunch, which saves the account to prefs and lets WelcomActivity
 * start home. AppRunner.nextStarted hands back the intent a screen started, which the test builds
 * into a live controller itself.
 */
package com.briverel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.model.User;
import com.briverel.server.BackendServer;
import com.briverel.ui.widgets.UserVerifyBar;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.PrefsWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J7 log out from the More tab, the home tab bar and its back key, and the silent re-login of a lost session. */
@RunWith(RobolectricTestRunner.class)
public class LogoutAndHomeTest {
	/**
	 * Username and password owner of the one account; the device check and the session test both
	 * look up this account in the store.
	 */
	static final String PHONE = "13800000001";
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// Clears a user an earlier test may have left in App, so each test starts with none.
		App.setUser(null);
		// a phone with a SIM: the app's device id is its serial number
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		server = BackendServer.start().useInApp();
		server.store().addUser(PHONE, "secret1", "小王", 1, 2);
	}

	@After
	public void tearDown() {
		AppRunner.closeAll();
		server.stop();
	}

	/** logs in as the launch does: the stored account, WelcomActivity, home */
	private ActivityController<HomeActivity> loginAtLaunch() {
		// Saving the account to prefs and then clearing App's user leaves WelcomActivity only the
		// stored account to log in with.
		User u = new User();
		u.setUsername(PHONE);
		u.setPassword("secret1");
		u.saveToPrefs(RuntimeEnvironment.getApplication());
		App.setUser(null);
		AppRunner.launch(WelcomActivity.class);
		// WelcomActivity starts home itself; the started intent is turned into a running
		// HomeActivity.
		Intent home = AppRunner.nextStarted(8000);
		return Robolectric.buildActivity(HomeActivity.class, home).setup();
	}

	@Test
	public void logoutFromTheMoreTabClosesTheScreensAndTheNextLaunchChecksTheDevice() {
		// logged in by hand: the login entry screen stays behind home
		ActivityController<LoginWelcomActivity> entry = Robolectric.buildActivity(LoginWelcomActivity.class).setup();
		// The entry screen is paused and stopped as LoginActivity covers it, so it can be brought
		// back later to see whether logout finished it.
		entry.get().findViewById(R.id.btn_login).performClick();
		entry.pause().stop();
		LoginActivity login = AppRunner.launch(AppRunner.nextStarted(0));
		((EditText) login.findViewById(R.id.login_account_edit)).setText(PHONE);
		((EditText) login.findViewById(R.id.login_password_edit)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		// The home that login starts is built from the started intent, after up to the given wait
		// for it.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, AppRunner.nextStarted(8000)).setup();

		MoreActivity more = AppRunner.launch(MoreActivity.class);
		more.findViewById(R.id.btn_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(more.isFinishing());
		PrefsWrapper pw = new PrefsWrapper(more);
		// Logout leaves the exitAccount flag set in prefs and an empty password in the stored
		// user.
		assertTrue(pw.getBoolean("exitAccount"));
		pw.close();
		assertEquals("", User.fromPrefs(more).getPassword());
		// The screens behind More are checked only after each is brought back to the front; that
		// is when they see the logout and finish.
		home.pause().resume();
		assertTrue(home.get().isFinishing());
		entry.restart().start().resume();
		assertTrue(entry.get().isFinishing());

		// the device stays bound, yet the next launch goes to the device check and on to the login entry
		assertEquals(CommonUtils.getDeviceUniqueId(more), server.store().find(PHONE).imsi);
		App.setUser(null);
		// With no user in App the launch goes to LoginWelcomActivity rather than home, even though
		// the account is still stored and still bound to this device. App.isExit reads false
		// afterwards.
		AppRunner.launch(WelcomActivity.class);
		Intent next = AppRunner.nextStarted(8000);
		assertEquals(LoginWelcomActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(App.isExit);
	}

	@Test
	public void theTabBarSwitchesTabsAndBackFromATabAsksTwiceBeforeLeaving() {
		HomeActivity home = loginAtLaunch().get();
		// Buttons and tab tags are paired by index; each click must switch to the tag at the same
		// position.
		int[] buttons = { R.id.home_btn_line, R.id.home_btn_friend, R.id.home_btn_more, R.id.home_btn_ground };
		String[] tags = { "myline", "friend", "more", "ground" };
		for (int i = 0; i < buttons.length; i++) {
			((RadioButton) home.findViewById(buttons[i])).performClick();
			assertEquals(tags[i], home.getTabHost().getCurrentTabTag());
		}

		MoreActivity more = AppRunner.launch(MoreActivity.class);
		// The first back from the More screen only shows the toast and leaves home open; the
		// second back finishes home.
		more.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		more.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void aSessionTheServerNoLongerKnowsIsRenewedAndTheCallReplayed() {
		// an account stored by an earlier run; this server has seen no login since it started
		User u = new User();
		u.setUsername(PHONE);
		u.setPassword("secret1");
		u.saveToPrefs(RuntimeEnvironment.getApplication());
		App.setUser(null);
		// Only MoreActivity is opened, with the account in prefs; its UserVerifyBar reaches phone
		// status 2 only if the app logs in again and replays the call.
		MoreActivity more = AppRunner.launch(MoreActivity.class);
		UserVerifyBar bar = (UserVerifyBar) more.findViewById(R.id.user_verify_bar);
		// Polls for up to 8 seconds, letting the app's pending work run in 50 ms steps, until the
		// bar's phone status reads 2.
		long end = System.currentTimeMillis() + 8000;
		while (bar.getPhoneStatus() != 2 && System.currentTimeMillis() < end)
			AppRunner.run(50);
		assertEquals(2, bar.getPhoneStatus());
		// The renewed login binds this device's id to the account in the store.
		assertEquals(CommonUtils.getDeviceUniqueId(more), server.store().find(PHONE).imsi);
	}
}

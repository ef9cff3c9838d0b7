/*
 * Robolectric tests drive the launch screen and the login screens against a BackendServer started
 * for each test, with a fixed SIM serial so the app's device id stays the same. setUp seeds one
 * account in the server's store and clears App's static user, and tearDown closes every screen
 * AppRunner opened before it stops the server. Each test acts through views and reads the result
 * from the next intent AppRunner reports, from the latest toast, from App's user or from the
 * server's store. storeAccount and launchWelcome are the shared steps that put an account in the
 * preferences and start the launch flow.
 */
package com.briverel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.model.User;
import com.briverel.server.BackendServer;
import com.briverel.server.Store;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.PrefsWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** J1 the launch (stored account, bound device, neither) and J2 the login screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndLoginTest {
	static final String PHONE = "13800000001";
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// App's user is static, so a login left over from an earlier test would otherwise skip the
		// launch's own login.
		App.setUser(null);
		// a phone with a SIM: the app's device id is its serial number
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		// Started fresh for each test, so every test begins with only the account seeded next.
		server = BackendServer.start().useInApp();
		// The nickname given here is what the stored-account test expects App's user to carry
		// after login.
		server.store().addUser(PHONE, "secret1", "小王", 1, 2);
	}

	@After
	public void tearDown() {
		// Screens are closed first, while the server they may still be calling is up.
		AppRunner.closeAll();
		server.stop();
	}

	/**
	 * Saves the account to the preferences, then drops the in-memory user so the next launch has
	 * to read the account back from those preferences.
	 */
	static void storeAccount(String username, String password) {
		User u = new User();
		u.setUsername(username);
		u.setPassword(password);
		u.saveToPrefs(RuntimeEnvironment.getApplication());
		App.setUser(null);
	}

	/**
	 * The 8000 passed to nextStarted leaves time for the launch's round trips to the server before
	 * the first started screen is returned.
	 */
	static Intent launchWelcome() {
		AppRunner.launch(WelcomActivity.class);
		return AppRunner.nextStarted(8000);
	}

	@Test
	public void aStoredAccountLogsInAndGoesHome() {
		storeAccount(PHONE, "secret1");
		// The lock must be released before nextStarted waits below; the login the server holds can
		// only finish once this block has exited.
		synchronized (server.store()) {
			// the server holds the login: back only asks to wait
			WelcomActivity welcome = AppRunner.launch(WelcomActivity.class);
			welcome.onBackPressed();
			assertEquals("首次登录加载数据较多，请您耐心等候...", ShadowToast.getTextOfLatestToast());
			assertFalse(welcome.isFinishing());
		}
		Intent next = AppRunner.nextStarted(8000);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("小王", App.getUser().getNickname());
		// The launch login must send the device id, which the store records in the account's imsi
		// field.
		assertEquals(CommonUtils.getDeviceUniqueId(RuntimeEnvironment.getApplication()),
				server.store().find(PHONE).imsi);
	}

	/**
	 * The three launches run in order on one server: the unbound case needs an empty store of
	 * bindings, and the bound case needs the stored account emptied first.
	 */
	@Test
	public void launchWithoutAccountOrWithARefusedPasswordOrABoundDevice() {
		// nothing stored, device unbound: the device check hands the registration number on
		Intent next = launchWelcome();
		assertEquals(LoginWelcomActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Store.SERVER_PHONE, next.getStringExtra("reg_phone"));
		LoginWelcomActivity lw = AppRunner.launch(next);
		lw.findViewById(R.id.btn_login).performClick();
		// Passing 0 works because the button click starts its screen before returning, so the
		// intent is already queued.
		assertEquals(Store.SERVER_PHONE, AppRunner.nextStarted(0).getStringExtra("reg_phone"));
		lw.findViewById(R.id.btn_signup).performClick();
		SignActivity sign = AppRunner.launch(AppRunner.nextStarted(0));
		assertEquals(Store.SERVER_PHONE, sign.regPhone);

		// a stored account whose password the server refuses: the login entry screen
		storeAccount(PHONE, "old-password");
		next = launchWelcome();
		assertEquals(LoginWelcomActivity.class.getName(), next.getComponent().getClassName());

		// a device bound to an account: device check, login with what the server returned, home
		storeAccount("", "");
		server.store().bindDevice(PHONE, CommonUtils.getDeviceUniqueId(RuntimeEnvironment.getApplication()));
		next = launchWelcome();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(PHONE, App.getUser().getUsername());
		assertEquals("secret1", App.getUser().getPassword());
	}

	@Test
	public void loginWithPhoneAndPasswordOpensTheFourTabs() {
		LoginWelcomActivity lw = AppRunner.launch(LoginWelcomActivity.class);
		lw.findViewById(R.id.btn_login).performClick();
		LoginActivity login = AppRunner.launch(AppRunner.nextStarted(0));
		((EditText) login.findViewById(R.id.login_account_edit)).setText(PHONE);
		((EditText) login.findViewById(R.id.login_password_edit)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		Intent next = AppRunner.nextStarted(8000);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("is_login", false));
		assertTrue(login.isFinishing());
		assertEquals(PHONE, App.getUser().getUsername());
		PrefsWrapper pw = new PrefsWrapper(login);
		// Both parts are needed: the key must have been written by the login, and its value must
		// be false.
		assertTrue(pw.hasKey("exitAccount") && !pw.getBoolean("exitAccount"));
		pw.close();

		HomeActivity home = AppRunner.launch(next);
		// The tab contents are read from each spec's intent, so the four screens are checked
		// without being started.
		ShadowTabHost tabs = Shadow.extract(home.getTabHost());
		String[] tags = { "ground", "myline", "friend", "more" };
		Class<?>[] screens = { GroundActivity.class, LineActivity.class, FriendActivity.class, MoreActivity.class };
		for (int i = 0; i < 4; i++) {
			Intent content = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getSpecByTag(tags[i]))).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
		}
		assertEquals("ground", home.getTabHost().getCurrentTabTag());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndAnEmptyFieldTheScreens() {
		LoginActivity login = AppRunner.launch(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_account_edit)).setText(PHONE);
		((EditText) login.findViewById(R.id.login_password_edit)).setText("wrong");
		login.findViewById(R.id.login_btn).performClick();
		// The wrong-password answer arrives from the server, so the test pumps the app in steps of
		// 20 until a toast appears or 8000 ms pass.
		for (long end = System.currentTimeMillis() + 8000; ShadowToast.getTextOfLatestToast() == null
				&& System.currentTimeMillis() < end;)
			AppRunner.run(20);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(AppRunner.nextStarted(0));

		((EditText) login.findViewById(R.id.login_password_edit)).setText("");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
		assertNull(AppRunner.nextStarted(0));
	}
}

/*
 * Registers new accounts through the sign-up screens reached from the launcher, against a
 * BackendServer whose store the tests read and prime. One path asks for an SMS code and types it
 * back. The other sends an SMS carrying the device's id, which the test hands to the server. Each
 * test starts a fresh server with an SMS binder registered, and closes all screens and the server
 * afterwards. type and waitFor are also used by PublishLineTest.
 */
package com.briverel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.server.BackendServer;
import com.briverel.server.Store;
import com.briverel.utils.CommonUtils;
import com.android.internal.telephony.ISms;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** J3 registration with an SMS code and J4 one-tap registration, from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	/**
	 * The number the successful SMS-code registration uses.
	 */
	static final String PHONE = "13812345678";
	BackendServer server;

	@Before
	public void startServer() throws Exception {
		server = BackendServer.start().useInApp();
		// Robolectric's device has no SMS service (SmsManager.divideMessage asks it); a phone has one
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
	}

	@After
	public void stopServer() {
		AppRunner.closeAll();
		server.stop();
	}

	@Test
	public void registerWithSmsCode() {
		SignActivity sign = openSignUpFromStart();
		fillForm(sign, PHONE);
		sign.findViewById(R.id.verify_code_button).performClick();
		// The issued code is read from the server's store, as the user would read it from the SMS.
		waitFor(() -> server.store().verifyCode(PHONE) != null);
		type(sign, R.id.verify_code_edit, server.store().verifyCode(PHONE));
		sign.findViewById(R.id.sign_button_ok).performClick();

		assertHome(AppRunner.nextStarted(5000), PHONE);
		// The account keeps the form's password and nickname, and sex 1 from the male radio.
		Store.Account a = server.store().find(PHONE);
		assertEquals("secret1", a.password);
		assertEquals("小明", a.nickname);
		assertEquals(1, a.sex);
	}

	@Test
	public void registeredPhoneAndWrongCodeAreRefused() {
		server.store().addUser("13900000001", "pw", "老王", 1, 1);
		SignActivity sign = openSignUpFromStart();
		fillForm(sign, "13900000001");
		sign.findViewById(R.id.verify_code_button).performClick();
		// A number that is already registered is refused when the code is asked for, and no code
		// is issued.
		waitFor(() -> "此号码已经被注册！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertNull(server.store().verifyCode("13900000001"));

		// a wrong code: the server refuses, no account, the screen stays
		type(sign, R.id.sign_edittext_phone, PHONE);
		sign.findViewById(R.id.verify_code_button).performClick();
		waitFor(() -> server.store().verifyCode(PHONE) != null);
		// A code sure to differ from the issued one: 111111 if the issued code is 000000,
		// otherwise 000000.
		type(sign, R.id.verify_code_edit, server.store().verifyCode(PHONE).equals("000000") ? "111111" : "000000");
		sign.findViewById(R.id.sign_button_ok).performClick();
		// The refusal is only a toast: 1.5 s later no account exists and no screen has been
		// started.
		AppRunner.run(1500);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertNull(server.store().find(PHONE));
		assertNull(AppRunner.nextStarted(0));

		// the number was registered by someone else after its code was sent: the server refuses it once more
		type(sign, R.id.verify_code_edit, server.store().verifyCode(PHONE));
		// The code is right, but the number is taken in between. Registration is refused, and the
		// other account's password stays.
		server.store().addUser(PHONE, "other", "别人", 1, 1);
		sign.findViewById(R.id.sign_button_ok).performClick();
		AppRunner.run(1500);
		assertEquals("此号码已经被注册", ShadowToast.getTextOfLatestToast());
		assertEquals("other", server.store().find(PHONE).password);
		assertNull(AppRunner.nextStarted(0));
	}

	@Test
	public void oneTapRegistration() {
		SignActivity sign = openSignUpFromStart();
		confirmOneTap(sign);
		// One-tap sends a multipart SMS to the server's number, with the device's unique id in its
		// text.
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
		ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
		String deviceId = CommonUtils.getDeviceUniqueId(RuntimeEnvironment.getApplication());
		assertEquals(Store.SERVER_PHONE, sent.getDestinationAddress());
		String text = String.join("", sent.getParts());
		assertTrue(text, text.contains(deviceId));

		// The server is handed that text as if it came from 13712345678. The account it creates is
		// bound to the device id and starts with 10 points.
		server.store().receiveSms("13712345678", text);
		assertHome(AppRunner.nextStarted(5000), "13712345678");
		Store.Account a = server.store().find("13712345678");
		assertEquals(deviceId, a.imsi);
		assertEquals(10, a.points);
	}

	@Test
	public void oneTapRegistrationWithoutSmsReachingServer() {
		// The server's wait for the SMS is cut to 300 ms so the failure toast comes soon; the SMS
		// is never handed to it.
		server.publicService().autoRegWaitMillis = 300;
		// Reached through the login screen's register button instead of the welcome screen's
		// sign-up.
		Activity login = openFromStart(R.id.btn_login);
		login.findViewById(R.id.register_btn).performClick();
		SignActivity sign = AppRunner.launch(AppRunner.nextStarted(1000));
		confirmOneTap(sign);
		waitFor(() -> "没有收到注册短信，请稍后再试".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// no reg_phone came with this path: the number is the server's (getRegPhone)
		assertEquals(Store.SERVER_PHONE,
				shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertNull(server.store().findByImsi(CommonUtils.getDeviceUniqueId(sign)));
		assertNull(AppRunner.nextStarted(0));
	}

	/** the launcher, then the welcome screen's button (the device is bound to no account) */
	static Activity openFromStart(int buttonId) {
		// The launcher starts the welcome screen by itself within 5 s; the clicked button then
		// starts the screen that is returned.
		AppRunner.launch(WelcomActivity.class);
		Activity welcome = AppRunner.launch(AppRunner.nextStarted(5000));
		welcome.findViewById(buttonId).performClick();
		return AppRunner.launch(AppRunner.nextStarted(1000));
	}

	static SignActivity openSignUpFromStart() {
		return (SignActivity) openFromStart(R.id.btn_signup);
	}

	static void fillForm(SignActivity sign, String phone) {
		type(sign, R.id.sign_edittext_phone, phone);
		type(sign, R.id.sign_edittext_password, "secret1");
		type(sign, R.id.sign_edittext_nickname, "小明");
		sign.findViewById(R.id.radio_male).performClick();
		sign.findViewById(R.id.agreement_checkbox).performClick();
	}

	static void confirmOneTap(SignActivity sign) {
		sign.findViewById(R.id.btn_signup_quick).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
	}

	static void assertHome(Intent started, String username) {
		// The home screen must be started with is_login true, and the app's user must be the new
		// account.
		assertNotNull(started);
		assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("is_login", false));
		assertEquals(username, App.getUser().getUsername());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void waitFor(BooleanSupplier done) {
		// Polls in 50 ms steps of AppRunner.run for up to 8 s of wall time, then checks once more,
		// so a timeout fails the test instead of returning quietly.
		long end = System.currentTimeMillis() + 8000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			AppRunner.run(50);
		assertTrue(done.getAsBoolean());
	}
}

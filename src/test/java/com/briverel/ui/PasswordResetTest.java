/*
 * Drives the forgotten-password flow in Robolectric against an in-process backend server.
 * openReset seeds a user with the password oldpw1, goes from the login screen to the reset screen,
 * requests a code, and waits until the server's store holds it, so each test can read the real
 * code straight from the store. The first test walks the whole path and then checks that login
 * refuses the old password and accepts the new one. The second test checks that a wrong code or
 * two unequal passwords leave the stored password unchanged.
 */
package com.briverel.ui;

import static com.briverel.ui.RegisterTest.assertHome;
import static com.briverel.ui.RegisterTest.openFromStart;
import static com.briverel.ui.RegisterTest.type;
import static com.briverel.ui.RegisterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J5 forgotten password: from the login screen, an SMS code, a new password; against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {
	static final String PHONE = "13812345678";
	BackendServer server;
	Activity login;
	PasswordModifyActivity reset;

	@Before
	public void openReset() throws Exception {
		// The server is started and wired in before any screen opens, and stopServer stops it
		// after every test.
		server = BackendServer.start().useInApp();
		server.store().addUser(PHONE, "oldpw1", "小明", 1, 1);
		login = openFromStart(R.id.btn_login);
		login.findViewById(R.id.modify_password).performClick();
		// nextStarted waits up to a second for the intent the click started, and launch turns that
		// intent into the reset activity.
		reset = AppRunner.launch(AppRunner.nextStarted(1000));
		type(reset, R.id.phone_edit, PHONE);
		reset.findViewById(R.id.get_verify_code_button).performClick();
		// The code reaches the store asynchronously, so verifyCode is read only after this wait.
		waitFor(() -> server.store().verifyCode(PHONE) != null);
	}

	@After
	public void stopServer() {
		AppRunner.closeAll();
		server.stop();
	}

	@Test
	public void newPasswordLogsInOldOneNoLonger() {
		type(reset, R.id.verify_code_edit, server.store().verifyCode(PHONE));
		reset.findViewById(R.id.next_button).performClick();
		waitFor(() -> reset.findViewById(R.id.submit_layout).getVisibility() == View.VISIBLE);
		type(reset, R.id.password_edit, "newpw2");
		type(reset, R.id.again_password_edit, "newpw2");
		reset.findViewById(R.id.submit_button).performClick();
		waitFor(() -> reset.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
		reset.findViewById(R.id.login_button).performClick();
		// The login button finishes the reset screen, and the later logIn calls go back to the
		// login activity kept in the field.
		assertTrue(reset.isFinishing());

		logIn("oldpw1");
		waitFor(() -> "用户名或密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// A refused login starts no screen, so nothing is queued.
		assertNull(AppRunner.nextStarted(0));
		logIn("newpw2");
		assertHome(AppRunner.nextStarted(5000), PHONE);
	}

	@Test
	public void wrongCodeAndUnequalPasswordsAreRefused() {
		String code = server.store().verifyCode(PHONE);
		// Any six digits other than the real code will do: 111111 if the real code is 000000,
		// otherwise 000000.
		type(reset, R.id.verify_code_edit, code.equals("000000") ? "111111" : "000000");
		reset.findViewById(R.id.next_button).performClick();
		waitFor(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, reset.findViewById(R.id.submit_layout).getVisibility());

		type(reset, R.id.verify_code_edit, code);
		reset.findViewById(R.id.next_button).performClick();
		waitFor(() -> reset.findViewById(R.id.submit_layout).getVisibility() == View.VISIBLE);
		type(reset, R.id.password_edit, "newpw2");
		type(reset, R.id.again_password_edit, "newpw3");
		reset.findViewById(R.id.submit_button).performClick();
		// No view changes on a mismatch, so the loop runs for 500 ms before the toast is read.
		AppRunner.run(500);
		assertEquals("两次输入不匹配，请重新输入", ShadowToast.getTextOfLatestToast());
		assertEquals("oldpw1", server.store().find(PHONE).password);
	}

	void logIn(String password) {
		type(login, R.id.login_account_edit, PHONE);
		type(login, R.id.login_password_edit, password);
		login.findViewById(R.id.login_btn).performClick();
	}
}

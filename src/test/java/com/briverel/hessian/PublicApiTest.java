/*
 * Each test gets a fresh BackendServer holding one user with role 2, then calls PublicApi. It
 * checks the user data on a good login, the server's message on a wrong password, and how
 * checkImsi answers before and after a device is bound.
 */
package com.briverel.hessian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briverel.api.model.RequestResult;
import com.briverel.api.model.User;
import com.briverel.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own PublicApi over Hessian against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublicApiTest {
	private BackendServer server;

	@Before
	public void startServer() throws Exception {
		server = BackendServer.start().useInApp();
		server.store().addUser("13800000001", "secret1", "小王", 1, 2);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void loginWithTheRightPasswordAnswersTheUser() {
		RequestResult rr = new PublicApi().loginImsi("13800000001", "secret1", "dev-1");
		assertTrue(rr.getMsg(), rr.isCorrect());
		User user = (User) rr.getObj("user");
		assertEquals("13800000001", user.getUsername());
		assertEquals("小王", user.getNickname());
		// Role 2 is the last argument given to addUser in startServer.
		assertEquals(2, user.getRole());
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheServersMessage() {
		RequestResult rr = new PublicApi().loginImsi("13800000001", "wrong", "dev-1");
		assertFalse(rr.isCorrect());
		assertEquals("用户名或密码错误", rr.getMsg());
	}

	@Test
	public void aDeviceIdIsAnsweredAsUnboundUntilBound() {
		PublicApi api = new PublicApi();
		// Before binding, the device is refused.
		assertFalse(api.checkImsi("dev-2").isCorrect());
		server.store().bindDevice("13800000001", "dev-2");
		RequestResult bound = api.checkImsi("dev-2");
		assertTrue(bound.isCorrect());
		assertEquals("13800000001", bound.getString("username"));
		// Once the device is bound, the answer carries the stored username and password.
		assertEquals("secret1", bound.getString("password"));
	}
}

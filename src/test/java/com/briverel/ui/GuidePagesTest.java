/*
 * Checks the two guide screens under Robolectric. HomeGuidePage is reached from the Ground tab's
 * new-line button and from HomeActivity's first-login extra. NavigationActivity's start button
 * either starts HomeActivity or finishes with a result naming LoginActivity, depending on the
 * is_login extra.
 */
package com.briverel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J6 the guide pages: HomeGuidePage from the ground tab and the first login, and NavigationActivity's start button. */
@RunWith(RobolectricTestRunner.class)
public class GuidePagesTest {
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		App.setUser(null);
		// A fresh server with no users; these screens need none.
		server = BackendServer.start().useInApp();
	}

	@After
	public void tearDown() {
		AppRunner.closeAll();
		server.stop();
	}

	@Test
	public void theGroundTabsNewLineButtonOpensTheGuideWhoseLastPageCloses() {
		GroundActivity ground = AppRunner.launch(GroundActivity.class);
		// Discards the first intent the Ground tab starts on launch, so the next one read is the
		// button's.
		AppRunner.nextStarted(0);
		ground.findViewById(R.id.ground_new_line).performClick();
		Intent next = AppRunner.nextStarted(0);
		assertEquals(HomeGuidePage.class.getName(), next.getComponent().getClassName());

		HomeGuidePage guide = AppRunner.launch(next);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.definedview);
		// The guide has three pages; finishing happens only through the last page's start button,
		// not by reaching that page.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		AppRunner.run(100);
		assertFalse(guide.isFinishing());
		pager.findViewById(R.id.start_button).performClick();
		assertTrue(guide.isFinishing());

		// HomeActivity opens the same guide when told it is the first login
		AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("first_login", true));
		assertEquals(HomeGuidePage.class.getName(), AppRunner.nextStarted(0).getComponent().getClassName());
	}

	@Test
	public void navigationStartsHomeWhenLoggedInElseReturnsTheLoginScreen() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class);
		// With is_login true, the start button starts HomeActivity and finishes the navigation
		// screen.
		NavigationActivity nav = AppRunner.launch(new Intent(in).putExtra("is_login", true));
		nav.findViewById(R.id.startBtn).performClick();
		assertEquals(HomeActivity.class.getName(), AppRunner.nextStarted(0).getComponent().getClassName());
		assertTrue(nav.isFinishing());

		// Without the extra, the screen finishes with RESULT_OK and a result intent whose
		// component is LoginActivity.
		nav = AppRunner.launch(in);
		nav.findViewById(R.id.startBtn).performClick();
		assertTrue(nav.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(nav).getResultCode());
		assertEquals(LoginActivity.class.getName(), shadowOf(nav).getResultIntent().getComponent().getClassName());
	}
}

/*
 * Starts BackendServer for the app, launches WelcomActivity and follows each screen it opens by
 * itself. It then prints the backend address and the screen reached, and saves that screen as a
 * PNG. The server is stopped even when a step throws.
 */
package com.briverel;

import android.app.Activity;

import com.briverel.server.BackendServer;
import com.briverel.ui.WelcomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the backend stand-in, then the launcher as Android starts it. Run: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start().useInApp();
		try {
			Activity reached = AppRunner.follow(AppRunner.launch(WelcomActivity.class), 5000);
			// Gives the last screen's background tasks half a second to post their results before
			// it is drawn.
			AppRunner.run(500);
			System.out.println("backend stand-in at " + server.url());
			System.out.println("reached " + reached.getClass().getName());
			AppRunner.screenshot(reached, "target/start.png");
			System.out.println("screen saved as target/start.png");
		} finally {
			server.stop();
		}
	}
}

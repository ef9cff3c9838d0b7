package com.briverel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app's screens as Android would: the main looper, the AsyncTasks' threads, the started activities. */
public final class AppRunner {
	/** the activities launched since the last closeAll */
	private static final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();

	private AppRunner() {
	}

	/** Runs the main looper for a while, letting background tasks post their results. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app starts, waiting up to timeout for background tasks; null if none. */
	public static Intent nextStarted(long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null || System.currentTimeMillis() > end)
				return i;
			sleep(20);
		}
	}

	/** Creates, starts and resumes the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(c, intent);
			launched.add(controller);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T extends Activity> T launch(Class<T> c) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), c));
	}

	/** Follows the activities the app starts by itself until it stays on one; returns that one. */
	public static Activity follow(Activity from, long timeoutMillis) {
		Activity current = from;
		Intent next;
		while ((next = nextStarted(timeoutMillis)) != null)
			current = launch(next);
		return current;
	}

	/**
	 * Destroys the activities launched since the last call, and waits (up to 6 s) until no thread
	 * runs the app's polling loops any more (the chat's, the background service's): a loop left
	 * running would call the next test's server as the next test's user and log it in again.
	 */
	public static void closeAll() {
		for (ActivityController<?> c : launched) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished or destroyed by the test
			}
		}
		launched.clear();
		long end = System.currentTimeMillis() + 6000;
		while (polling() && System.currentTimeMillis() < end)
			run(100);
	}

	/** true while a thread runs the chat's or the background service's polling loop */
	public static boolean polling() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			if (Arrays.stream(stack).anyMatch(e -> e.getClassName().startsWith("com.briverel.ui.FriendChatActivity")
					|| e.getClassName().startsWith("com.briverel.service.ShareCarService")))
				return true;
		return false;
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity a, String path) throws Exception {
		View root = a.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream o = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

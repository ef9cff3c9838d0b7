// Stand-in for the analytics SDK's obfuscated session class com.umeng.a.b, written for this project.
// The app reports activity lifecycle points to it; the stand-in collects and sends nothing.
package com.umeng.a;

import android.content.Context;

public class b {
	/** Activity paused. */
	public static void a(Context context) {
	}

	/** Activity resumed. */
	public static void b(Context context) {
	}

	/** Activity created. */
	public static void c(Context context) {
	}
}

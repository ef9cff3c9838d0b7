// Stand-in for the Baidu map SDK's BMapManager, written for this project. The stand-in map needs no
// engine, so the manager only marks the SDK's lifetime.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public void destroy() {
	}
}

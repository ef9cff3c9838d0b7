/*
 * Keeps process-wide static state that screens share without passing references: the Application
 * that Host registers, the login user loaded on first use, shared maps, a map manager built on
 * first use, the home activity, and flags for exit and publishing. Host.onCreate has to run before
 * getContext, getMapManager or logout can do useful work, because they all rely on the stored
 * Application. pickPoi and pickFinished are two halves of one exchange through static fields.
 * pickPoi either answers at once from a saved point, or opens the map screen and stores the key,
 * Looper and listener. pickFinished later takes those, saves the point and answers on that Looper.
 */
package com.briverel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.briverel.api.model.LineStop;
import com.briverel.api.model.RefreshTag;
import com.briverel.api.model.UserPoi;
import com.briverel.hessian.MyHessianFactory;
import com.briverel.model.User;
import com.briverel.service.ShareCarService;
import com.briverel.ui.BaseActivity;
import com.briverel.ui.GetMapPointActivity;
import com.briverel.utils.PrefsWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用全局状态：登录用户、页面间共享的数据和地图管理器。所有成员都是静态的。
 * App 本身不能继承 Application：Context 已有实例方法 getUser()，静态的 getUser() 无法与之共存；
 * 清单中的 Application 是 App.Host，它在 onCreate 中登记自己，getContext()/getInstance() 返回它。
 */
public class App {
	/** 退出标记：置位后 BaseActivity 的子类回到前台时自行关闭 */
	public static boolean isExit = false;

	/**
	 * Only Host.onCreate sets this, so getContext and getInstance return null until the
	 * Application has been created.
	 */
	private static Application instance;
	/**
	 * Cached login user. Null means it has not been loaded yet, and Host.onCreate resets it so the
	 * next getUser reads the stored values.
	 */
	private static User user;
	/** 页面间传递数据的共享表（getGlobalMap 及其别名都返回它） */
	private static final Map<String, Object> globalMap = new HashMap<String, Object>();
	/**
	 * Shared map from String keys to Long values; getLineTypeMap hands out this same map, and
	 * nothing in this class fills it.
	 */
	private static final Map<String, Long> lineTypeMap = new HashMap<String, Long>();
	/**
	 * Created once with the class and never replaced, so every caller of getAppState sees and
	 * changes the same object.
	 */
	private static final RefreshTag appState = new RefreshTag();
	/**
	 * One shared instance, so a publishing flag set on one screen is visible to every other caller
	 * of getPublishState.
	 */
	private static final PublishState publishState = new PublishState();
	private static BMapManager mapManager;
	private static Activity homeActivity;
	private static long lastSearchTime = 0;

	/** 清单中声明的 Application */
	public static class Host extends Application {
		@Override
		public void onCreate() {
			super.onCreate();
			instance = this;
			// 用户在首次 getUser() 时从本地配置读取
			user = null;
		}
	}

	public static Context getContext() {
		return instance;
	}

	public static Application getInstance() {
		return instance;
	}

	/**
	 * 当前登录用户，首次使用时从本地配置读取；从不返回 null（未登录时各字段为空）。
	 */
	public static User getUser() {
		if (user == null) {
			// Before the Application exists, a blank User is returned without being cached, so a
			// call made after Host.onCreate still loads the stored user.
			if (instance == null) {
				return new User();
			}
			// Loaded once; later calls return this same object until setUser or Host.onCreate
			// replaces it.
			user = User.fromPrefs(instance);
		}
		return user;
	}

	public static User getCurrentUser() {
		return getUser();
	}

	public static User getLoginUser() {
		return getUser();
	}

	public static void setUser(User newUser) {
		user = newUser;
	}

	public static Map<String, Object> getGlobalMap() {
		return globalMap;
	}

	public static Map<String, Object> getGlobalData() {
		return globalMap;
	}

	public static Map<String, Object> getSharedData() {
		return globalMap;
	}

	public static Map<String, Object> getDataMap() {
		return globalMap;
	}

	public static Map<String, Object> getCache() {
		return globalMap;
	}

	public static Map<String, Long> getLineTypeMap() {
		return lineTypeMap;
	}

	public static BMapManager getMapManager() {
		if (mapManager == null) {
			// Built on first use with the Application context; a call made before Host.onCreate
			// passes a null context.
			mapManager = new BMapManager(getContext());
		}
		return mapManager;
	}

	public static void releaseMapManager() {
		if (mapManager != null) {
			mapManager.destroy();
			// Clearing the field after destroy makes the next getMapManager build a fresh manager
			// instead of returning the destroyed one.
			mapManager = null;
		}
	}

	public static Activity getHomeActivity() {
		return homeActivity;
	}

	public static Activity getMainActivity() {
		return homeActivity;
	}

	public static void setHomeActivity(Activity activity) {
		homeActivity = activity;
	}

	public static RefreshTag getAppState() {
		return appState;
	}

	public static PublishState getPublishState() {
		return publishState;
	}

	/** 上次搜索地图点的时间（毫秒），0 表示不限 */
	public static long getLastSearchTime() {
		return lastSearchTime;
	}

	/**
	 * 取一个地点：本地已保存在 prefsKey 下的地点直接返回；否则打开 GetMapPointActivity，让用户在地图上
	 * 移动 color 颜色的标记取点，确认的地点保存到 prefsKey 后交给 listener，退出则交 RESULT_CANCELED、
	 * 不保存。listener 在调用线程的 Looper 上收到结果，之后该 Looper 结束。
	 */
	public static void pickPoi(Activity activity, final String prefsKey, int color,
			final BaseActivity.PickPoiListener listener) {
		// Captured before the branch because both the immediate answer and the later pickFinished
		// quit this Looper; on a thread with no Looper it is null and nothing is quit.
		final Looper looper = Looper.myLooper();
		String json = PrefsWrapper.Prefs.getString(prefsKey, false);
		// A saved non-empty JSON point skips the map screen entirely, and the listener is called
		// synchronously with RESULT_OK.
		if (json != null && json.length() > 0) {
			UserPoi poi = new UserPoi();
			poi.fromJson(json);
			listener.pickFinished(Activity.RESULT_OK, poi);
			quitLooper(looper);
			return;
		}
		// Only one pending pick is held. A second pickPoi before pickFinished replaces the key,
		// Looper and listener, and the first listener is never called.
		pickKey = prefsKey;
		pickLooper = looper;
		pickListener = listener;
		activity.startActivity(new Intent(activity, GetMapPointActivity.class).putExtra("color", color));
	}

	private static String pickKey;
	private static Looper pickLooper;
	private static BaseActivity.PickPoiListener pickListener;

	/** pickPoi 打开的取点页的结果：确认的地点，退出时为 null。只交第一次。 */
	public static void pickFinished(LineStop stop) {
		// Reading and then clearing pickListener turns every later result into a no-op. pickKey
		// and pickLooper keep their old values, but they are only used once a listener is found.
		final BaseActivity.PickPoiListener listener = pickListener;
		if (listener == null) {
			return;
		}
		pickListener = null;
		// A null stop means the user left the map screen: no UserPoi is built, nothing is saved,
		// and the listener gets RESULT_CANCELED with null.
		final UserPoi poi = stop == null ? null : new UserPoi();
		if (poi != null) {
			poi.setAddress(stop.getAddress());
			poi.setBdPOIKey(stop.getBdPOIKey());
			poi.setBdLatitude(stop.getBdLatitude());
			poi.setBdLongitude(stop.getBdLongitude());
			poi.setCityCode(stop.getCityCode());
			// Saved under the key given to pickPoi, so the next pickPoi with the same key answers
			// from storage without opening the map.
			PrefsWrapper.Prefs.putString(pickKey, poi.toJson(), false);
		}
		final Looper looper = pickLooper;
		Runnable answer = new Runnable() {
			@Override
			public void run() {
				listener.pickFinished(poi == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, poi);
				quitLooper(looper);
			}
		};
		// With no captured Looper the answer runs on the current thread; otherwise it is posted,
		// so the listener runs on the thread that called pickPoi.
		if (looper == null) {
			answer.run();
		} else {
			new Handler(looper).post(answer);
		}
	}

	private static void quitLooper(Looper looper) {
		// The main Looper is never quit, because that would stop the UI thread; only a worker
		// thread's Looper is ended after the answer.
		if (looper != null && looper != Looper.getMainLooper()) {
			looper.quit();
		}
	}

	/**
	 * 注销：清除保存的密码和会话 cookie，停止后台轮询服务。用户名保留，登录其他账号时据此清理本地数据。
	 */
	public static void logout() {
		User current = getUser();
		// The password is blanked rather than nulled and then written back with saveToPrefs, so
		// the stored user keeps its username.
		current.setPassword("");
		current.saveToPrefs(getContext());
		MyHessianFactory.clearCookieCache();
		getContext().stopService(new Intent(getContext(), ShareCarService.class));
	}

	/** 退出应用：各页面回到前台时关闭 */
	public static void exit() {
		// Nothing is closed here. The flag is only read by screens, and nothing in this class sets
		// it back to false.
		isExit = true;
	}

	/** 发布状态 */
	public static class PublishState {
		/**
		 * False until setPublishing is called. The single instance from getPublishState is shared
		 * by all callers.
		 */
		private boolean publishing = false;

		public boolean isPublishing() {
			return publishing;
		}

		public void setPublishing(boolean publishing) {
			this.publishing = publishing;
		}
	}
}

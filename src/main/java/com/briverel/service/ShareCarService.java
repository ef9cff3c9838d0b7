/*
 * Runs a background thread that, every 30 seconds while the service exists, fetches notifications
 * and then chat messages newer than those stored locally for the logged-in user, saves them
 * through DBAdapter and raises status-bar notices. onCreate starts the thread; onDestroy sets the
 * stop flag and interrupts the sleep so the loop ends. Each fetch opens its own DBAdapter and
 * closes it in finally. An exception is logged and the loop waits for the next round; a failure in
 * the notification fetch also skips that round's message fetch.
 */
package com.briverel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.briverel.App;
import com.briverel.api.model.Notify;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserMessage;
import com.briverel.hessian.MessageApi;
import com.briverel.hessian.UserApi;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.DBAdapter;
import com.briverel.utils.MyLog;

import java.util.List;

/**
 * 后台轮询服务：定时为登录用户取新的通知（UserApi.getNotify，结果键 "notifies"）和聊天消息
 * （MessageApi.getMessage，结果键 "messages"），存入本地库并在通知栏提示。
 */
public class ShareCarService extends Service {
	/** 轮询间隔 */
	private static final long POLL_INTERVAL = 30 * 1000;

	/**
	 * Static, so it is shared by every instance and read without a running instance; the context
	 * argument of isServiceRunning is not used.
	 */
	private static boolean running = false;

	private Thread pollThread;
	/**
	 * Written on the main thread in onDestroy and read by the poll thread, so volatile makes the
	 * change visible to the loop.
	 */
	private volatile boolean stopped = false;
	private ShareCarNotifications notifications;

	/** 服务实例存在期间为 true */
	public static boolean isServiceRunning(Context context) {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		notifications = new ShareCarNotifications(this);
		pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A poll runs right away on start, then once after each sleep, until stopped is
				// set.
				while (!stopped) {
					poll();
					try {
						// An interrupt from onDestroy cuts the sleep short, and the loop then sees
						// stopped and exits.
						Thread.sleep(POLL_INTERVAL);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		pollThread.start();
	}

	@Override
	public void onDestroy() {
		stopped = true;
		running = false;
		pollThread.interrupt();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void poll() {
		String username = App.getUser().getUsername();
		// An empty username skips the whole round, so nothing is fetched before login.
		if (username.length() == 0) {
			return;
		}
		try {
			pollNotifies(username);
			pollMessages(username);
		} catch (Exception e) {
			MyLog.logException(this, e);
		}
	}

	/** 取最新通知之后的通知，新存入的逐条提示 */
	private void pollNotifies(String username) {
		DBAdapter db = new DBAdapter(this);
		db.open();
		try {
			Notify latest = db.getLatestNotify();
			// With no stored notification the server is asked from time 0, that is, for
			// everything.
			long lastTime = (latest == null) ? 0 : CommonUtils.parseDateTime(latest.getBeginDate()).getTime();
			RequestResult result = new UserApi().getNotify(username, lastTime);
			if (result.isCorrect() && result.getObj("notifies") != null) {
				for (Notify notify : (List<Notify>) result.getObj("notifies")) {
					// Only notifications the database reports as saved (result above -1) get a
					// status-bar notice.
					if (db.saveNotify(notify) > -1) {
						notifications.showNotification(notify);
					}
				}
			}
		} finally {
			db.close();
		}
	}

	/** 取本地最新消息之后的消息；首次同步的消息记为已读且不提示 */
	private void pollMessages(String username) {
		DBAdapter db = new DBAdapter(this);
		db.open();
		try {
			long lastTime = db.getLastMessageTime();
			RequestResult result = new MessageApi().getMessage(username, lastTime);
			if (result.isCorrect() && result.getObj("messages") != null) {
				List<UserMessage> messages = (List<UserMessage>) result.getObj("messages");
				// With lastTime 0 the insert gets true and the lastTime > 0 test fails, so nothing
				// is shown; with lastTime 5000 it gets false and a notice may follow.
				if (db.insertNewMessages(messages, lastTime == 0) > -1 && lastTime > 0) {
					UserMessage newest = null;
					for (UserMessage message : messages) {
						// The last message in list order whose recipient is the user becomes the
						// one shown.
						if (username.equals(message.getToUsername())) {
							newest = message;
						}
					}
					notifications.showMessageNotification(newest);
				}
			}
		} finally {
			db.close();
		}
	}
}

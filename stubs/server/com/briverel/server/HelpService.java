// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.error;
import static com.briverel.server.BackendServer.ok;

import com.briverel.api.model.RequestResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the backend's feedback desk (IUserAPI, path "user"), written for this project: the
 * users' feedback, kept with its time, and the staff's reply, which may award points.
 */
public class HelpService {
	final Store store;
	/** every feedback, oldest first: username, context, contact, time, status (1 answered), reply, replyTime, point */
	private final List<HashMap<String, Object>> feedbacks = new ArrayList<HashMap<String, Object>>();

	HelpService(Store store) {
		this.store = store;
	}

	/** contact: what the app sends there (the device model) */
	public RequestResult userFeedbacks(String userName, String feedback, String contact) {
		Store.Account a = store.find(userName);
		if (a == null)
			return error(4108, "用户不存在");
		HashMap<String, Object> f = new HashMap<String, Object>();
		f.put("username", a.username);
		f.put("context", feedback);
		f.put("contact", contact);
		f.put("time", now());
		f.put("status", 0);
		synchronized (feedbacks) {
			feedbacks.add(f);
		}
		return ok("反馈已收到");
	}

	/** my_feedback: the user's feedback, newest first */
	public RequestResult getMyFeedbacks(String userName) {
		Store.Account a = store.find(userName);
		if (a == null)
			return error(4108, "用户不存在");
		ArrayList<HashMap<String, Object>> mine = new ArrayList<HashMap<String, Object>>();
		synchronized (feedbacks) {
			for (HashMap<String, Object> f : feedbacks)
				if (a.username.equals(f.get("username")))
					mine.add(0, new HashMap<String, Object>(f));
		}
		RequestResult r = ok("");
		r.getMap().put("my_feedback", mine);
		return r;
	}

	/**
	 * The staff's side: answers the user's feedback that reads text (the newest such one) and
	 * awards it points; false when there is none unanswered.
	 */
	public boolean answer(String userName, String text, String reply, int point) {
		synchronized (feedbacks) {
			for (int i = feedbacks.size() - 1; i >= 0; i--) {
				HashMap<String, Object> f = feedbacks.get(i);
				if (userName.equals(f.get("username")) && text.equals(f.get("context")) && f.get("reply") == null) {
					f.put("status", 1);
					f.put("reply", reply);
					f.put("replyTime", now());
					f.put("point", point);
					synchronized (store) {
						store.find(userName).points += point;
					}
					return true;
				}
			}
		}
		return false;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}

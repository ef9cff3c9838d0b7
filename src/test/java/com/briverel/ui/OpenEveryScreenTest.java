/*
 * Opens each activity the package declares, with the extras from screens() and the shared-map
 * entries from prepareShared(). Failures are collected rather than stopping at the first one. A
 * logged-in user is put both in App and in prefs before any screen opens, and the server holds the
 * two users named in the extras. Each screen is set up, the main looper is run past its delayed
 * first loads, and then it is paused, stopped and destroyed. An exception thrown there, or one
 * left uncaught on any thread, is recorded under the screen's name, and the test fails once at the
 * end with the whole list.
 */
package com.briverel.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.GiftEvent;
import com.briverel.api.model.InsurancePeople;
import com.briverel.api.model.LineStop;
import com.briverel.api.model.NearUser;
import com.briverel.model.User;
import com.briverel.server.BackendServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Every activity of the manifest opens, as its callers open it (their extras, the shared-map entries
 * they leave), for a logged-in user against the backend stand-in, without an exception.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenEveryScreenTest {
	/**
	 * ME is the logged-in user; PEER is the other party the extras name, and it must exist in the
	 * server for screens that look it up.
	 */
	static final String ME = "13800000001", PEER = "13800000002";

	@Test
	public void everyScreenOpens() throws Exception {
		BackendServer server = BackendServer.start().useInApp();
		// Synchronized because the uncaught-exception handler can add from other threads while the
		// loop adds from the test thread.
		List<String> failures = Collections.synchronizedList(new ArrayList<String>());
		// One-element array so the handler lambda can read the name of the screen being opened; it
		// is set before each screen.
		String[] current = { "" };
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// The old default handler is restored in finally, so the handler installed here does not
		// outlive this test even when it fails.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(current[0] + " (thread " + t.getName() + "): " + e));
		try {
			server.store().addUser(ME, "123456", "小明", 1, 1);
			server.store().addUser(PEER, "654321", "小红", 0, 2);
			User user = new User();
			user.setUsername(ME);
			user.setPassword("123456");
			user.setPhone(ME);
			user.setNickname("小明");
			user.setRole(1);
			user.setSex(1);
			// The same user is set in App and saved to prefs, so screens that read either one
			// agree on who is logged in.
			App.setUser(user);
			user.saveToPrefs(RuntimeEnvironment.getApplication());

			Map<Class<? extends Activity>, Bundle> screens = screens();
			PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
			// Fails at once when the package declares an activity with no entry in screens(), so a
			// new screen must be added there before this test passes.
			for (ActivityInfo a : pm.getPackageInfo("com.briverel", PackageManager.GET_ACTIVITIES).activities)
				assertTrue("not covered: " + a.name, screens.keySet().stream().anyMatch(c -> c.getName().equals(a.name)));

			// screens() returns a LinkedHashMap, so screens open in the order they were put,
			// WelcomActivity first.
			for (Map.Entry<Class<? extends Activity>, Bundle> s : screens.entrySet()) {
				current[0] = s.getKey().getSimpleName();
				// Entries are put before the intent is built and never removed, so later screens
				// still find those left for earlier ones.
				prepareShared(s.getKey());
				Intent intent = new Intent(RuntimeEnvironment.getApplication(), s.getKey()).putExtras(s.getValue());
				try {
					// setup takes the activity through create, start and resume before the app's
					// work is run.
					ActivityController<? extends Activity> c = Robolectric.buildActivity(s.getKey(), intent).setup();
					// Work posted by the screen gets 200 ms around the one-second idle of the main
					// looper that releases its delayed refresh.
					AppRunner.run(200);
					// the lists' first load is a pull-to-refresh posted 800 ms after opening
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
					AppRunner.run(200);
					// Each screen is torn down before the next is built, so its lifecycle end is
					// covered too.
					c.pause().stop().destroy();
				} catch (Throwable e) {
					failures.add(current[0] + ": " + e);
					e.printStackTrace();
				}
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
			server.stop();
		}
		// The message gives the count, then each failure on its own line.
		assertTrue(failures.size() + " screens failed:\n" + String.join("\n", failures), failures.isEmpty());
	}

	/** activity -> the extras one of its callers sends */
	static Map<Class<? extends Activity>, Bundle> screens() {
		// The last two arguments are latitude and longitude in degrees; LineMapActivity below gets
		// the same points times one million as ints, e.g. 40.002340 becomes 40002340.
		LineStop start = new LineStop(0, 0, 0, "131", "朝阳区", "北京市朝阳区阜通东大街6号", "望京SOHO", 40.002340, 116.487150);
		LineStop end = new LineStop(0, 0, 1, "131", "东城区", "北京市东城区东长安街", "天安门", 39.915119, 116.403963);
		Map<Class<? extends Activity>, Bundle> m = new LinkedHashMap<Class<? extends Activity>, Bundle>();
		// Screens opened with an empty Bundle; each screen that needs extras gets its own entry
		// below.
		for (Class<? extends Activity> c : List.of(WelcomActivity.class, ActivateApplyActivity.class, BillDetail.class,
				BusinessActivity.class, CarPhotoActivity.class, CarownerSampleActivity.class,
				CenterAccountManagerActivity.class, CenterAddressActivity.class, CenterAliPay.class,
				CenterCarVerify.class, CenterCarownerInfoActivity.class, CenterContactStaff.class,
				CenterExchangeActivity.class, CenterExchangeLog.class, CenterExchangeOperate.class,
				CenterExchangeTopUp.class, CenterFeedBack.class, CenterHelpSupport.class, CenterIdentityVerify.class,
				CenterLuckyDraw.class, CenterLuckyDrawRecord.class, CenterPhoneVerify.class, CenterPswModify.class,
				CenterUserVerify.class, CenterWithDrawAccountActivity.class, CenterWithDrawAccountModify.class,
				CenterWithDrawAccountSetActivity.class, CenterWithDrawPswActivity.class,
				CenterWithDrawPswModify.class, CenterWithDrawPswSetActivity.class, CityListActivity.class,
				DriverLicencePhotoActivity.class, FristReleaseLineActivity.class, GroundActivity.class,
				GroundPublisherActivity.class, GroundSearchActivity.class, HomeActivity.class, HomeGuidePage.class,
				InviteContacter.class, LineActivity.class, LineCarownerMyLineActivity.class,
				LineCarownerRecordActivity.class, LinePassengerMyLineActivity.class,
				LinePassengerRecordActivity.class, LoginActivity.class, LoginWelcomActivity.class,
				MoreActivity.class, MyFeedBackActivity.class, MyGiftEventActivity.class, NavigationActivity.class,
				NearPositionActivity.class, NotifyAssistActivity.class, PasswordModifyActivity.class,
				ProfileEditActivity.class, SignActivity.class, UserEditActivity.class))
			m.put(c, new Bundle());
		m.put(CallBack.class, extras("toUserName", PEER, "toUserSex", 0, "toNickName", "小红"));
		m.put(CarownerDetailActivity.class, extras("id", 1, "is_self", false));
		m.put(CenterCarownerVerify.class, extras("carPlateState", 0, "drivingState", 0));
		m.put(CenterDailyTask.class, extras("type", 1));
		m.put(CenterFAQActivity.class, extras("title", "FAQ", "content_id", R.string.faq));
		m.put(CenterIntegralTask.class, extras("isInteraction", "isInteraction"));
		m.put(CenterProtocolActivity.class, extras("insurance", "insurance"));
		m.put(DrivingMapManagerActivity.class, extras("lineName", "上班", "date", "2024-05-06 08:00", "station",
				"望京SOHO--天安门", "id", 1, "state", 0, "lineId", 1, "line_id", 1));
		m.put(EvaluateActivity.class, extras("username", PEER));
		m.put(EvaluateOneselfActivity.class, extras("username", ME, "moreActiviy", "moreActiviy"));
		m.put(FriendActivity.class, extras("isInteraction", "isInteraction"));
		m.put(FriendChatActivity.class, extras("to_username", PEER, "to_nickname", "小红"));
		m.put(GetMapPointActivity.class, extras("index", 0, "stop", start));
		m.put(GiftEventDetailActivity.class, extras("event", giftEvent()));
		m.put(GiftEventUseActivity.class, extras("event", giftEvent()));
		m.put(InsurancePeopleActivity.class, extras("insurance_people", new ArrayList<InsurancePeople>(),
				"insurance_history", new ArrayList<InsurancePeople>(), "place", 1));
		m.put(InviteShareCarActivity.class, extras("lineId", "1"));
		// LineCarownerManagerActivity gets lineId as a String and id as an int, as its caller in
		// LineStateRulesTest sends them.
		m.put(LineCarownerManagerActivity.class, extras("lineName", "上班", "date", "2024-05-06 08:00", "station",
				"望京SOHO--天安门", "id", 1, "state", 0, "lineId", "1", "select", 1));
		m.put(LineMapActivity.class, extras("startLatitude", 40002340, "startLongitude", 116487150, "startKey", "望京SOHO",
				"endLatitude", 39915119, "endLongitude", 116403963, "endKey", "天安门"));
		m.put(LuckyDrawPrizeRules.class, extras("rules", "每天一次"));
		m.put(LuckyDrawRecordDetail.class, extras("time", "2024-05-06", "content", "积分10"));
		m.put(MovieTicketDetailActivity.class, extras("prizeId", 1, "content", "电影票", "type", 3));
		m.put(OldPassengerAddOrderActivity.class, extras("payForm", 1, "vacantSeat", 3, "cost", 10, "lineId", 1));
		m.put(OrderDetailActivity.class, extras("order_id", 1, "line_id", 1));
		m.put(PassengerDetailActivity.class, extras("id", 1, "is_self", true));
		m.put(PassengerPaymentActivity.class, extras("orderId", 1, "carowner", PEER, "state", 20));
		m.put(PrizeEventUseActivity.class, extras("rules", "凭码兑换", "title", "电影票"));
		// The immutable List.of is copied into an ArrayList so that extras stores it with
		// putParcelableArrayList.
		m.put(PublishAddPassListActivity.class, extras("stopList", new ArrayList<LineStop>(List.of(start, end))));
		m.put(PublishSucceedActivity.class, extras("lineId", "1"));
		m.put(SearchLineActivity.class, extras("search_type", 1));
		m.put(SetHomeAddressActivity.class, extras("type", 1));
		m.put(UserInfoActivity.class, extras("username", PEER, "nickname", "小红"));
		m.put(UserLineActivity.class, extras("role", 2, "username", PEER));
		// No extras here; this screen's users come from the shared map that prepareShared fills.
		m.put(UserListActivity.class, new Bundle());
		return m;
	}

	/** what callers leave in the shared map before opening these screens */
	static void prepareShared(Class<?> c) {
		if (c == SearchLineActivity.class) {
			Map<String, Object> search = new HashMap<String, Object>();
			search.put("startKey", "望京SOHO");
			search.put("endKey", "天安门");
			search.put("startTime", "08:00");
			search.put("startDate", "2024-05-06");
			// The search screen's query: start and end keys, start time and start date, all as
			// strings under searchMap.
			App.getGlobalMap().put("searchMap", search);
		} else if (c == PublishSucceedActivity.class) {
			// An empty publish list is put under publishListMap for the publish result screen.
			App.getGlobalMap().put("publishListMap", new ArrayList<Map<String, Object>>());
		} else if (c == UserListActivity.class) {
			NearUser u = new NearUser();
			u.setUsername(PEER);
			u.setNickname("小红");
			u.setRole(2);
			// One near user, PEER with role 2, is put under friend_search_users.
			App.getGlobalMap().put("friend_search_users", new ArrayList<NearUser>(List.of(u)));
		}
	}

	/**
	 * The event both gift screens get under the event extra. A 4 by 4 PNG serves as logo and
	 * banner, and the end date is 604,800,000 ms (seven days) after now.
	 */
	static GiftEvent giftEvent() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect on the bytes.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		GiftEvent e = new GiftEvent();
		e.setId(1);
		e.setTitle("免费洗车");
		e.setEndDate(new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000));
		// toByteArray returns a new array on each call, so logo and banner hold separate copies of
		// the same bytes.
		e.setLogo(png.toByteArray());
		e.setDetailBanner(png.toByteArray());
		e.setDetail("<p>发布线路即可领取</p>");
		e.setContactInfo("<p>客服电话 4000000000</p>");
		e.setTakeType("code");
		e.setUseInfo("到店出示兑换码");
		e.setInviteText("一起拼车");
		return e;
	}

	/**
	 * Reads kv as alternating keys and values; an odd length throws ArrayIndexOutOfBoundsException
	 * at the last key, and a non-String key throws ClassCastException. Types are tried in order
	 * Integer, Boolean, String, ArrayList, Parcelable, then Serializable. So any ArrayList goes in
	 * as a parcelable list, and a null value falls through to putSerializable.
	 */
	static Bundle extras(Object... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof Integer)
				b.putInt(k, (Integer) v);
			else if (v instanceof Boolean)
				b.putBoolean(k, (Boolean) v);
			else if (v instanceof String)
				b.putString(k, (String) v);
			else if (v instanceof ArrayList)
				b.putParcelableArrayList(k, (ArrayList) v);
			else if (v instanceof android.os.Parcelable)
				b.putParcelable(k, (android.os.Parcelable) v);
			else
				b.putSerializable(k, (java.io.Serializable) v);
		}
		return b;
	}
}

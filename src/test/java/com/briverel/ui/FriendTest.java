package com.briverel.ui;

import static com.briverel.ui.RegisterTest.type;
import static com.briverel.ui.RegisterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.RadioButton;

import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.UserMessage;
import com.briverel.model.User;
import com.briverel.server.BackendServer;
import com.briverel.server.FriendService;
import com.briverel.service.ShareCarNotifications;
import com.briverel.service.ShareCarService;
import com.briverel.utils.DBAdapter;
import com.briverel.utils.DES;
import com.android.internal.telephony.ISms;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/** J33-J38 the Friend tab, chat, calls, notices, people and friends, and the background service, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {
	static final String ME = "13800000001", LI = "13800000002", WANG = "13800000003";
	BackendServer server;
	FriendService friends;

	@Before
	public void setUp() throws Exception {
		App.setUser(null);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		server = BackendServer.start().useInApp();
		friends = server.friendService();
		server.store().addUser(ME, "secret1", "小王", 1, 1);
		server.store().addUser(LI, "secret2", "小李", 0, 2);
		loginElsewhere(LI, "secret2");
		// 老王 has no phone with the app: no device is bound to his account
		server.store().addUser(WANG, "secret3", "老王", 1, 1);
		// Robolectric's device has no SMS service (SmsManager.divideMessage asks it); a phone has one
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** the account logs in on its own phone (a device is bound to it) */
	void loginElsewhere(String phone, String password) {
		server.publicService().loginImsi(DES.encrypt(phone), DES.encrypt(password), "imsi-" + phone, null);
	}

	/** the stored account logs in at launch; home's Friend tab */
	static FriendActivity openFriendTab() {
		User u = new User();
		u.setUsername(ME);
		u.setPassword("secret1");
		u.saveToPrefs(RuntimeEnvironment.getApplication());
		App.setUser(null);
		AppRunner.launch(WelcomActivity.class);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppRunner.nextStarted(8000)).setup().get();
		((RadioButton) home.findViewById(R.id.home_btn_friend)).performClick();
		assertEquals("friend", home.getTabHost().getCurrentTabTag());
		// the tab's content, as its intent names it (Robolectric's tab host starts no activities)
		return AppRunner.launch(FriendActivity.class);
	}

	static List<UserMessage> stored(String sessionKey) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		List<UserMessage> l = db.getMessagesBySessionKey(sessionKey);
		db.close();
		return l;
	}

	@Test
	public void j33_aMessageArrivesInTheListAndTheChatAndTheReplyReachesThePeer() {
		friends.send(LI, ME, "明早一起走吗");
		FriendActivity friend = openFriendTab();
		ListView list = (ListView) friend.findViewById(R.id.friend_msg_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.performItemClick(null, 1, 1);
		FriendChatActivity chat = AppRunner.launch(AppRunner.nextStarted(1000));
		assertEquals(LI, chat.getIntent().getStringExtra("session_key"));
		ListView msgs = (ListView) chat.findViewById(R.id.listview);
		assertEquals(1, msgs.getAdapter().getCount());
		assertEquals("明早一起走吗", ((UserMessage) msgs.getAdapter().getItem(0)).getContent());

		type(chat, R.id.et_sendmessage, "好的，七点见");
		chat.findViewById(R.id.btn_send).performClick();
		waitFor(() -> stored(LI).size() == 2);
		UserMessage sent = stored(LI).get(1);
		assertEquals(ME, sent.getUsername());
		List<UserMessage> got = (List<UserMessage>) friends.getMessage(LI, stored(LI).get(0).getTime()).getObj("messages");
		assertEquals(1, got.size());
		assertEquals("好的，七点见", got.get(0).getContent());
		assertEquals(sent.getTime(), got.get(0).getTime());
	}

	@Test
	public void j33_aPeerWithoutTheAppGetsTheMessageBySms() {
		openFriendTab();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), FriendChatActivity.class);
		open.putExtra("to_username", WANG);
		FriendChatActivity chat = AppRunner.launch(open);
		waitFor(() -> "sc666666".equals(chat.peerInfo.getMark()));
		type(chat, R.id.et_sendmessage, "我到楼下了");
		chat.findViewById(R.id.btn_send).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
		assertEquals(WANG, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertTrue(String.join("", sms.getLastSentMultipartTextMessageParams().getParts()).startsWith("我到楼下了"));
		// the message is kept on the server too, for when he installs the app
		assertEquals(1, ((List<?>) friends.getMessage(ME, 0).getObj("messages")).size());
	}

	@Test
	public void j34_theCallButtonOpensTheCallBackScreenOrDialsWhenTheLineIsBusy() {
		openFriendTab();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), FriendChatActivity.class);
		open.putExtra("to_username", LI);
		FriendChatActivity chat = AppRunner.launch(open);
		chat.findViewById(R.id.chat_call).performClick();
		Intent callBack = AppRunner.nextStarted(5000);
		assertEquals(CallBack.class.getName(), callBack.getComponent().getClassName());
		assertEquals(LI, callBack.getStringExtra("toUserName"));
		AppRunner.launch(callBack);
		waitFor(() -> friends.callBacks.size() == 1);
		assertEquals(ME, friends.callBacks.get(0)[0]);
		assertEquals(LI, friends.callBacks.get(0)[1]);

		friends.callBackLine = false;
		chat.findViewById(R.id.chat_call).performClick();
		Intent dial = AppRunner.nextStarted(5000);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + LI, dial.getDataString());
		assertEquals(1, friends.callBacks.size());
	}

	/** runs the background service until the database holds the notices, and the messages with 小李, asked for */
	static void runService(int notices, int messages) {
		ServiceController<ShareCarService> service = Robolectric.buildService(ShareCarService.class).create();
		assertTrue(ShareCarService.isServiceRunning(service.get()));
		try {
			waitFor(() -> {
				DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
				db.open();
				boolean done = db.getAllNotifies().size() == notices && db.getMessagesBySessionKey(LI).size() == messages;
				db.close();
				return done;
			});
		} finally {
			service.destroy();
		}
		assertFalse(ShareCarService.isServiceRunning(service.get()));
	}

	/** the screen the notification's action opens, as the manifest resolves it */
	static String opens(Notification n) {
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.name;
	}

	@Test
	public void theServiceStartsAtHomePollsStoresAndNotifiesAndStopsAtLogout() {
		openFriendTab();
		assertEquals(ShareCarService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// an earlier chat is stored, so what comes now is new
		UserMessage old = new UserMessage();
		old.setUsername(LI);
		old.setToUsername(ME);
		old.setContent("你好");
		old.setTime(1000);
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.saveMessage(old);
		db.close();
		server.store().addNotify(ME, 1, "系统通知", "春节期间照常拼车", null);
		friends.send(LI, ME, "明早一起走吗");

		runService(1, 2);
		assertEquals(2, stored(LI).size());
		assertEquals(0, stored(LI).get(1).getIsRead());
		ShadowNotificationManager shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(2, shown.size());
		assertEquals(NotifyAssistActivity.class.getName(), opens(shown.getNotification(ShareCarNotifications.SYSTEM_NOTIF_ID)));
		Notification message = shown.getNotification(ShareCarNotifications.MESSAGE_NOTIF_ID);
		assertEquals(FriendChatActivity.class.getName(), opens(message));
		assertEquals(LI, shadowOf(message.contentIntent).getSavedIntent().getStringExtra("to_username"));

		MoreActivity more = AppRunner.launch(MoreActivity.class);
		more.findViewById(R.id.btn_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(ShareCarService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void j35_theAssistantListsTheNoticesAndEachTypeOpensItsScreen() {
		server.store().addNotify(ME, 2, "拼车邀请", "小李邀请您拼车", "{\"lineId\":5}");
		server.store().addNotify(ME, 3, "订单更新", "车主已同意", "{\"orderId\":9,\"role\":1}");
		server.store().addNotify(ME, 4, "礼品", "发布行程领礼品", "{\"takeType\":\"line\",\"takeState\":\"untake\",\"eventId\":7}");
		server.store().addNotify(ME, 4, "礼品", "电影票一张", "{\"takeType\":\"code\",\"eventId\":8}");
		FriendActivity friend = openFriendTab();
		runService(4, 0);
		ListView list = (ListView) friend.findViewById(R.id.friend_msg_listview);
		list.performItemClick(null, 0, 0);
		NotifyAssistActivity assist = AppRunner.launch(AppRunner.nextStarted(1000));
		ListView notices = (ListView) assist.findViewById(R.id.listview);
		assertEquals(4, notices.getAdapter().getCount());
		String[][] expected = { { CarownerDetailActivity.class.getName(), "json_data", "{\"lineId\":5}" },
				{ OrderDetailActivity.class.getName(), "json_data", "{\"orderId\":9,\"role\":1}" },
				{ GroundPublisherActivity.class.getName(), "giftEventId", "7" },
				{ GiftEventDetailActivity.class.getName(), "json_data", "{\"takeType\":\"code\",\"eventId\":8}" } };
		for (int i = 0; i < 4; i++) {
			notices.getAdapter().getView(i, null, notices).findViewById(R.id.tv_chatcontent).performClick();
			Intent next = AppRunner.nextStarted(0);
			assertEquals(expected[i][0], next.getComponent().getClassName());
			assertEquals(expected[i][2], String.valueOf(next.getExtras().get(expected[i][1])));
		}
	}
}

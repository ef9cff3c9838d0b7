/*
 * Robolectric tests drive the Friend tab and its screens (message list, chat, call-back, notice
 * assistant, discover and friend pages, profiles) and the background ShareCarService against a
 * BackendServer that each test seeds through its store and FriendService. setUp registers three
 * accounts and binds a device only to LI, and tearDown closes every screen through AppRunner
 * before stopping the server. Data goes in by server calls such as friends.send and reaches the
 * app by the page's sync or the service's polling. Tests then check the local DBAdapter tables,
 * shown notifications, toasts and the intents each click starts. Static helpers share the home
 * controller and lastList, so loginHome must run before unread, and found before lastList is read.
 */
package com.briverel.ui;

import static com.briverel.ui.RegisterTest.type;
import static com.briverel.ui.RegisterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.Contact;
import com.briverel.api.model.NearUser;
import com.briverel.api.model.UserMessage;
import com.briverel.api.model.UserPoi;
import com.briverel.model.User;
import com.briverel.server.BackendServer;
import com.briverel.server.FriendService;
import com.briverel.server.Lines;
import com.briverel.service.ShareCarNotifications;
import com.briverel.service.ShareCarService;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.DBAdapter;
import com.briverel.utils.DES;
import com.briverel.utils.PrefsWrapper;
import com.android.internal.telephony.ISms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** J33-J38 the Friend tab, chat, calls, notices, people and friends, and the background service, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {
	/**
	 * Account usernames: ME is the one the app logs in as, LI has a bound device after setUp, and
	 * WANG never gets one.
	 */
	static final String ME = "13800000001", LI = "13800000002", WANG = "13800000003";
	/**
	 * A new server per test, started in setUp and stopped in tearDown, so no store data leaks
	 * between tests.
	 */
	BackendServer server;
	/**
	 * Sends messages as other users, reads back what the app sent, and exposes the callBacks log
	 * and the callBackLine switch used by the call test.
	 */
	FriendService friends;

	@Before
	public void setUp() throws Exception {
		// Clears any user left by a previous test, so each test logs in through the app's own
		// flow.
		App.setUser(null);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		// useInApp wires this server into the app before any screen is launched.
		server = BackendServer.start().useInApp();
		friends = server.friendService();
		server.store().addUser(ME, "secret1", "小王", 1, 1);
		server.store().addUser(LI, "secret2", "小李", 0, 2);
		// Only LI logs in through loginImsi, which binds a device; the SMS test relies on WANG
		// staying unbound.
		loginElsewhere(LI, "secret2");
		// 老王 has no phone with the app: no device is bound to his account
		server.store().addUser(WANG, "secret3", "老王", 1, 1);
		// Robolectric's device has no SMS service (SmsManager.divideMessage asks it); a phone has one
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			// Only asBinder is overridden; every other ISms call keeps the Default behaviour.
			@Override
			public IBinder asBinder() {
				// A fresh Binder gives the service manager something to hand to SmsManager.
				return new Binder();
			}
		});
	}

	@After
	public void tearDown() {
		// Screens are closed first, so none is still running when the server stops.
		AppRunner.closeAll();
		server.stop();
		// a log out here leaves the exit mark, which the next launch would clear
		App.isExit = false;
	}

	/** the account logs in on its own phone (a device is bound to it) */
	void loginElsewhere(String phone, String password) {
		// Phone and password go DES-encrypted, and the device id is "imsi-" plus the phone, so
		// each account gets a distinct one.
		server.publicService().loginImsi(DES.encrypt(phone), DES.encrypt(password), "imsi-" + phone, null);
	}

	/**
	 * Shared by loginHome, openFriendTab and unread; each loginHome replaces it.
	 */
	static ActivityController<HomeActivity> home;

	/** the stored account logs in at launch and goes home */
	static void loginHome() {
		User u = new User();
		u.setUsername(ME);
		u.setPassword("secret1");
		// WelcomActivity reads these saved credentials at launch and logs in with them.
		u.saveToPrefs(RuntimeEnvironment.getApplication());
		// Cleared again so the login comes from the saved prefs, not from a user already in
		// memory.
		App.setUser(null);
		AppRunner.launch(WelcomActivity.class);
		// Waits up to 8000 for the intent the welcome screen starts, then builds home from it and
		// runs setup (create, start, resume).
		home = Robolectric.buildActivity(HomeActivity.class, AppRunner.nextStarted(8000)).setup();
	}

	/** home's Friend tab, after logging in at launch */
	static FriendActivity openFriendTab() {
		loginHome();
		((RadioButton) home.get().findViewById(R.id.home_btn_friend)).performClick();
		// Confirms the radio click switched the tab host to the friend tab before its content is
		// launched.
		assertEquals("friend", home.get().getTabHost().getCurrentTabTag());
		// the tab's content, as its intent names it (Robolectric's tab host starts no activities)
		return AppRunner.launch(FriendActivity.class);
	}

	static List<UserMessage> stored(String sessionKey) {
		// Each call opens and closes its own adapter, so nothing stays open between reads.
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		List<UserMessage> l = db.getMessagesBySessionKey(sessionKey);
		db.close();
		return l;
	}

	/** the chat with 小李, opened from his conversation on the Friend tab */
	static FriendChatActivity chatFromList(FriendActivity friend) {
		ListView list = (ListView) friend.findViewById(R.id.friend_msg_listview);
		// Two rows: the notice assistant at position 0 and LI's conversation at position 1.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.performItemClick(null, 1, 1);
		// The intent the row click started, waited for up to 1000.
		FriendChatActivity chat = AppRunner.launch(AppRunner.nextStarted(1000));
		// The session key of a one-to-one chat is the peer's username.
		assertEquals(LI, chat.getIntent().getStringExtra("session_key"));
		return chat;
	}

	@Test
	public void aMessageArrivesInTheListAndTheChatAndTheReplyReachesThePeer() {
		// Sent before the tab opens, so the first sync of the message page brings it in.
		friends.send(LI, ME, "明早一起走吗");
		FriendChatActivity chat = chatFromList(openFriendTab());
		ListView msgs = (ListView) chat.findViewById(R.id.listview);
		// The chat shows exactly the one received message.
		assertEquals(1, msgs.getAdapter().getCount());
		assertEquals("明早一起走吗", ((UserMessage) msgs.getAdapter().getItem(0)).getContent());

		type(chat, R.id.et_sendmessage, "好的，七点见");
		chat.findViewById(R.id.btn_send).performClick();
		// Local storage holds the received message and then the reply.
		waitFor(() -> stored(LI).size() == 2);
		UserMessage sent = stored(LI).get(1);
		assertEquals(ME, sent.getUsername());
		// LI asks for messages newer than the one he sent, so only the reply returns, and its time
		// must equal the stored one.
		List<UserMessage> got = (List<UserMessage>) friends.getMessage(LI, stored(LI).get(0).getTime()).getObj("messages");
		assertEquals(1, got.size());
		assertEquals("好的，七点见", got.get(0).getContent());
		assertEquals(sent.getTime(), got.get(0).getTime());
	}

	@Test
	public void aPeerWithoutTheAppGetsTheMessageBySms() {
		// WANG is found through the discover search; his account has no bound device.
		UserInfoActivity info = openProfile("老王", WANG);
		// The message button only shows once the profile has loaded.
		waitFor(() -> info.findViewById(R.id.center_info_message_button).getVisibility() == View.VISIBLE);
		info.findViewById(R.id.center_info_message_button).performClick();
		FriendChatActivity chat = AppRunner.launch(AppRunner.nextStarted(0));
		// Sending waits until the chat has loaded the peer's info, checked by the mark it carries.
		waitFor(() -> "sc666666".equals(chat.peerInfo.getMark()));
		type(chat, R.id.et_sendmessage, "我到楼下了");
		chat.findViewById(R.id.btn_send).performClick();
		// Confirms the dialog the send raises for this peer; only then does the SMS go out.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// The shadow records the last multipart send; it stays null until the app sends.
		waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
		assertEquals(WANG, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		// The parts are joined and only the start is checked, so the SMS may add text after the
		// typed message.
		assertTrue(String.join("", sms.getLastSentMultipartTextMessageParams().getParts()).startsWith("我到楼下了"));
		// the message is kept on the server too, for when he installs the app
		assertEquals(1, ((List<?>) friends.getMessage(ME, 0).getObj("messages")).size());
	}

	@Test
	public void theCallButtonOpensTheCallBackScreenOrDialsWhenTheLineIsBusy() {
		// A message from LI makes his conversation appear in the list for chatFromList.
		friends.send(LI, ME, "到了打我电话");
		FriendChatActivity chat = chatFromList(openFriendTab());
		chat.findViewById(R.id.chat_call).performClick();
		// With callBackLine not yet cleared, the call button starts the CallBack screen, waited
		// for up to 5000.
		Intent callBack = AppRunner.nextStarted(5000);
		assertEquals(CallBack.class.getName(), callBack.getComponent().getClassName());
		assertEquals(LI, callBack.getStringExtra("toUserName"));
		AppRunner.launch(callBack);
		// Launching CallBack makes the app request a call-back, which the service logs as [caller,
		// callee].
		waitFor(() -> friends.callBacks.size() == 1);
		assertEquals(ME, friends.callBacks.get(0)[0]);
		assertEquals(LI, friends.callBacks.get(0)[1]);

		// With the line off, the next click must dial the peer directly.
		friends.callBackLine = false;
		chat.findViewById(R.id.chat_call).performClick();
		Intent dial = AppRunner.nextStarted(5000);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + LI, dial.getDataString());
		// Still one entry: the direct dial made no second call-back request.
		assertEquals(1, friends.callBacks.size());
	}

	/** runs the background service until the database holds the notices, and the messages with 小李, asked for */
	static void runService(int notices, int messages) {
		// Only create is run; that starts the polling loop, as the next assertion checks.
		ServiceController<ShareCarService> service = Robolectric.buildService(ShareCarService.class).create();
		assertTrue(ShareCarService.isServiceRunning(service.get()));
		try {
			// Waits for exact counts, so a poll storing more than asked keeps the wait going until
			// waitFor gives up.
			waitFor(() -> {
				DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
				db.open();
				boolean done = db.getAllNotifies().size() == notices && db.getMessagesBySessionKey(LI).size() == messages;
				db.close();
				return done;
			});
		} finally {
			// In finally, so a failed wait still destroys the service.
			service.destroy();
		}
		// the loop stores a poll's notices and messages before it shows their notifications: let its last poll end
		waitFor(() -> !AppRunner.polling());
		// Once destroyed, the service no longer reports itself running.
		assertFalse(ShareCarService.isServiceRunning(service.get()));
	}

	/** the screen the notification's action opens, as the manifest resolves it */
	static String opens(Notification n) {
		// The intent saved inside the notification's PendingIntent.
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		// Resolving through the package manager names the activity the manifest maps the intent
		// to.
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.name;
	}

	@Test
	public void theServiceStartsAtHomePollsStoresAndNotifiesAndStopsAtLogout() {
		loginHome();
		// Reaching home queued a start of ShareCarService.
		assertEquals(ShareCarService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// an earlier chat is stored, so what comes now is new
		UserMessage old = new UserMessage();
		// Stored with time 1000, so the message sent next is newer than it.
		old.setUsername(LI);
		old.setToUsername(ME);
		old.setContent("你好");
		old.setTime(1000);
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.saveMessage(old);
		db.close();
		// One notice of type 1, which runService(1, 2) waits for.
		server.store().addNotify(ME, 1, "系统通知", "春节期间照常拼车", null);
		friends.send(LI, ME, "明早一起走吗");

		// Two messages with LI: the old one stored above and the one just sent.
		runService(1, 2);
		assertEquals(2, stored(LI).size());
		// The polled message is stored unread (isRead 0).
		assertEquals(0, stored(LI).get(1).getIsRead());
		ShadowNotificationManager shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		// One notification for the notice and one for the message.
		assertEquals(2, shown.size());
		assertEquals(NotifyAssistActivity.class.getName(), opens(shown.getNotification(ShareCarNotifications.SYSTEM_NOTIF_ID)));
		Notification message = shown.getNotification(ShareCarNotifications.MESSAGE_NOTIF_ID);
		assertEquals(FriendChatActivity.class.getName(), opens(message));
		// The message notification opens the chat with LI as to_username.
		assertEquals(LI, shadowOf(message.contentIntent).getSavedIntent().getStringExtra("to_username"));

		MoreActivity more = AppRunner.launch(MoreActivity.class);
		// Exit asks for confirmation; the positive button logs out and stops the service.
		more.findViewById(R.id.btn_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(ShareCarService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void theAssistantListsTheNoticesAndEachTypeOpensItsScreen() {
		// Notices of types 2, 3 and two of 4, each with its JSON payload; runService(4, 0) waits
		// for all four.
		server.store().addNotify(ME, 2, "拼车邀请", "小李邀请您拼车", "{\"lineId\":5}");
		server.store().addNotify(ME, 3, "订单更新", "车主已同意", "{\"orderId\":9,\"role\":1}");
		server.store().addNotify(ME, 4, "礼品", "发布行程领礼品", "{\"takeType\":\"line\",\"takeState\":\"untake\",\"eventId\":7}");
		server.store().addNotify(ME, 4, "礼品", "电影票一张", "{\"takeType\":\"code\",\"eventId\":8}");
		FriendActivity friend = openFriendTab();
		runService(4, 0);
		ListView list = (ListView) friend.findViewById(R.id.friend_msg_listview);
		// Row 0 is the notice assistant.
		list.performItemClick(null, 0, 0);
		NotifyAssistActivity assist = AppRunner.launch(AppRunner.nextStarted(1000));
		ListView notices = (ListView) assist.findViewById(R.id.listview);
		assertEquals(4, notices.getAdapter().getCount());
		// Each row is {screen, extra key, expected value}; the two type 4 notices differ by
		// takeType: "line" opens GroundPublisherActivity with its eventId as giftEventId, "code"
		// opens GiftEventDetailActivity with the whole JSON.
		String[][] expected = { { CarownerDetailActivity.class.getName(), "json_data", "{\"lineId\":5}" },
				{ OrderDetailActivity.class.getName(), "json_data", "{\"orderId\":9,\"role\":1}" },
				{ GroundPublisherActivity.class.getName(), "giftEventId", "7" },
				{ GiftEventDetailActivity.class.getName(), "json_data", "{\"takeType\":\"code\",\"eventId\":8}" } };
		for (int i = 0; i < 4; i++) {
			// getView with no recycled view builds a fresh row for each notice, and its content
			// view takes the click.
			notices.getAdapter().getView(i, null, notices).findViewById(R.id.tv_chatcontent).performClick();
			Intent next = AppRunner.nextStarted(0);
			assertEquals(expected[i][0], next.getComponent().getClassName());
			// String.valueOf lets a number extra such as eventId 7 compare with "7".
			assertEquals(expected[i][2], String.valueOf(next.getExtras().get(expected[i][1])));
		}
	}

	/** the phone's address book: the numbers a test puts in it */
	public static class AddressBook extends ContentProvider {
		/**
		 * Static and shared by all tests; discoverReady clears and refills it.
		 */
		static final List<String> numbers = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor takes the caller's projection, which must have exactly one column, since
			// MatrixCursor.addRow rejects a row of a different length.
			MatrixCursor c = new MatrixCursor(projection);
			// Only the phone data uri gets rows; any other uri gives an empty cursor.
			if (uri.equals(Phone.CONTENT_URI))
				for (String n : numbers)
					c.addRow(new Object[] { n });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Nothing but query does anything: insert returns null, delete and update report 0
			// rows.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static UserPoi poi(double lat, double lng) {
		UserPoi p = new UserPoi();
		// A current-position point, the type the nearby search reads.
		p.setType(UserPoi.TYPE_CURRENT);
		p.setBdLatitude(lat);
		p.setBdLongitude(lng);
		return p;
	}

	/** the page of the Friend tab, shown by its header button */
	static View page(FriendActivity friend, int index, int button) {
		friend.findViewById(button).performClick();
		// Lets the page switch run before its fragment's view is read.
		AppRunner.run(100);
		// The view of the fragment at index in the tab's page adapter.
		return friend.pageAdapter.getItem(index).getView();
	}

	/** the people the discover page's action found, in the user list it opens */
	static List<String> found(View discover, int action) {
		discover.findViewById(action).performClick();
		// Waits up to 5000 for the user list the action starts.
		UserListActivity list = AppRunner.launch(AppRunner.nextStarted(5000));
		// Kept so openProfile can click a row of this list afterwards.
		lastList = list;
		ListView lv = (ListView) list.findViewById(R.id.listview);
		List<String> names = new ArrayList<String>();
		// Usernames in list order, so tests also check ordering.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(((NearUser) lv.getAdapter().getItem(i)).getUsername());
		return names;
	}

	static UserListActivity lastList;

	/** the Friend tab's discover page, with 老王 and 小李 in the address book */
	FriendActivity discoverReady() {
		// Registered under the contacts authority, so the app's phone-number queries reach
		// AddressBook.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		AddressBook.numbers.clear();
		// WANG and LI in different formats, ME's own number, and a landline with no account.
		AddressBook.numbers.addAll(Arrays.asList("+86 138-0000-0003", "138 0000 0002", "13800000001", "010-12345678"));
		return openFriendTab();
	}

	/** the user's profile, found by his nickname on the discover page */
	UserInfoActivity openProfile(String nickname, String username) {
		FriendActivity friend = discoverReady();
		// Index 2 is the discover page, shown by the third header button.
		View discover = page(friend, 2, R.id.line_radiobutton_3);
		type(friend, R.id.et_search, nickname);
		// The nickname search must find exactly this user.
		assertEquals(Arrays.asList(username), found(discover, R.id.imgBtn_search));
		((ListView) lastList.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		UserInfoActivity info = AppRunner.launch(AppRunner.nextStarted(1000));
		// The profile was opened for the clicked user.
		assertEquals(username, info.username);
		return info;
	}

	@Test
	public void searchNearbyPastPartnersAndContactsListPeopleWhoseProfilesOpen() {
		openProfile("小李", LI);
		// A fresh Friend tab whose discover page has no location saved yet.
		FriendActivity friend = AppRunner.launch(FriendActivity.class);
		View discover = page(friend, 2, R.id.line_radiobutton_3);
		// not located yet: the page says so and opens nothing
		discover.findViewById(R.id.near_friend_layout).performClick();
		// Without a saved location the nearby action only shows this toast.
		assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
		assertNull(AppRunner.nextStarted(0));
		// I was located here (the ground page keeps it); 小李 is 600 m away, 老王 10 km
		poi(39.90, 116.40).saveToLocal(friend);
		// Only the saved location of ME and these store positions decide who is near.
		server.store().positions.put(LI, poi(39.905, 116.404));
		server.store().positions.put(WANG, poi(39.99, 116.40));
		assertEquals(Arrays.asList(LI), found(discover, R.id.near_friend_layout));

		// I rode on 小李's line; 老王 only applied to it
		Lines.Line line = new Lines.Line();
		// LI owns a car-owner line; ME's order on it has state 20 and WANG's state 4.
		line.role = Lines.CAR_OWNER;
		line.username = LI;
		server.store().lines.add(line);
		Lines.Order mine = new Lines.Order(), his = new Lines.Order();
		// line.id is read after the line is added to the store.
		mine.lineId = his.lineId = line.id;
		mine.passenger = ME;
		mine.state = 20;
		his.passenger = WANG;
		his.state = 4;
		server.store().lines.add(mine);
		server.store().lines.add(his);
		// Only LI is listed as a past partner; WANG's order with state 4 does not count.
		assertEquals(Arrays.asList(LI), found(discover, R.id.once_friend_layout));

		// Address book order, with ME's own number and the landline left out.
		assertEquals(Arrays.asList(WANG, LI), found(discover, R.id.new_friend_layout));
	}

	@Test
	public void aProfileAddsAndRemovesTheFriendAndOpensChatAndLines() {
		UserInfoActivity info = openProfile("小李", LI);
		waitFor(() -> info.findViewById(R.id.center_info_message_button).getVisibility() == View.VISIBLE);
		// The same button adds and removes, and its text shows which it will do.
		Button add = (Button) info.findViewById(R.id.center_info_add_friend_button);
		assertEquals("添加好友", add.getText().toString());
		add.performClick();
		waitFor(() -> "删除好友".equals(add.getText().toString()));
		// The friend is stored on the server and in the local contacts table.
		assertEquals(LI, ((List<Contact>) friends.getContact(ME, 0).getObj("contacts")).get(0).getFriend());
		assertEquals(1, localFriends().size());
		assertEquals("小李", localFriends().get(0).getNickname());
		// The add also raises the flag FriendContacterFragMent reads.
		assertTrue(FriendContacterFragMent.needRefresh);

		// A second click removes him on both sides.
		add.performClick();
		waitFor(() -> "添加好友".equals(add.getText().toString()));
		assertEquals(0, ((List<?>) friends.getContact(ME, 0).getObj("contacts")).size());
		assertEquals(0, localFriends().size());

		info.findViewById(R.id.center_info_message_button).performClick();
		Intent chat = AppRunner.nextStarted(0);
		assertEquals(FriendChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent carries both the username and the nickname.
		assertEquals(LI, chat.getStringExtra("to_username"));
		assertEquals("小李", chat.getStringExtra("to_nickname"));
		info.findViewById(R.id.btn_line).performClick();
		Intent lines = AppRunner.nextStarted(0);
		assertEquals(UserLineActivity.class.getName(), lines.getComponent().getClassName());
		assertEquals(LI, lines.getStringExtra("username"));
		// The lines screen opens with LI's username and the car-owner role.
		assertEquals(Lines.CAR_OWNER, lines.getIntExtra("role", 0));
		// his car line (LineService.getMyCarLine: a passenger's screen asks for car lines)
		Lines.Line his = new Lines.Line();
		// Added after the intent is taken but before the screen launches, so its fetch finds this
		// line.
		his.role = Lines.CAR_OWNER;
		his.username = LI;
		his.startKey = "望京";
		his.endKey = "国贸";
		his.startDate = "2026-12-17";
		his.startTime = "08:00:00";
		server.store().lines.add(his);
		UserLineActivity shown = AppRunner.launch(lines);
		ListView list = (ListView) shown.findViewById(R.id.search_line_listview);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// The row's map id matches the stored line.
		assertEquals(his.id, ((Map<?, ?>) list.getAdapter().getItem(0)).get("id"));
		// With a line shown, the empty hint stays hidden.
		assertEquals(View.GONE, shown.findViewById(R.id.tv_empty_hint).getVisibility());
	}

	static List<Contact> localFriends() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		List<Contact> l = db.getAllContacts();
		db.close();
		return l;
	}

	@Test
	public void myFriendsComeFromTheServerAreSearchedAndOpen() {
		FriendActivity friend = openFriendTab();
		// added on my other phone
		for (String f : new String[] { LI, WANG }) {
			Contact c = new Contact();
			c.setUsername(ME);
			c.setFriend(f);
			friends.addContact(c);
		}
		// A new Friend tab, so its friend page syncs the server contacts.
		friend = AppRunner.launch(FriendActivity.class);
		// Index 1 is the friend page.
		View page = page(friend, 1, R.id.line_radiobutton_2);
		ListView list = (ListView) page.findViewById(R.id.friend_contacter_listview);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The sync also stored both friends locally.
		assertEquals(2, localFriends().size());
		((EditText) page.findViewById(R.id.ground_search)).setText("李");
		// Filtering by a character of LI's nickname leaves his row alone, without waiting.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent open = AppRunner.nextStarted(0);
		assertEquals(UserInfoActivity.class.getName(), open.getComponent().getClassName());
		// A friend row opens the profile of that friend.
		assertEquals(LI, open.getStringExtra("username"));
	}

	@Test
	public void theContactMatchFindsRegisteredNumbersInAnyFormatButNeitherMeNorMyFriends() {
		FriendActivity friend = discoverReady();
		Contact c = new Contact();
		c.setUsername(ME);
		c.setFriend(LI);
		// LI is a friend before the discover page opens, so the contact match must skip him.
		friends.addContact(c);
		View discover = page(friend, 2, R.id.line_radiobutton_3);
		// LI is left out as a friend, ME as self, and the landline has no account.
		assertEquals(Arrays.asList(WANG), found(discover, R.id.new_friend_layout));

		// nobody new: the page says so and opens nothing
		AddressBook.numbers.remove(0);
		// With WANG's number removed, the address book holds only LI, ME and the landline.
		discover.findViewById(R.id.new_friend_layout).performClick();
		// String.valueOf turns a missing toast into "null", so the wait keeps going instead of
		// throwing.
		waitFor(() -> "没有发现新的拼友，您可以邀请朋友使用多多拼车哦".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertNull(AppRunner.nextStarted(0));
	}

	/** the unread count on home's Friend tab, once home comes back to the front */
	static String unread() {
		// Pausing and resuming home makes it refresh the badge.
		home.pause().resume();
		View badge = home.get().findViewById(R.id.home_unread_count_layout);
		// An empty string stands for a hidden badge.
		return badge.getVisibility() == View.VISIBLE ? ((TextView) home.get().findViewById(R.id.home_unread_count)).getText().toString() : "";
	}

	@Test
	public void readState_theFirstSyncIsReadNewMessagesCountUntilTheirChatOpensTheAssistantKeepsItsTime() {
		friends.send(LI, ME, "你好");
		FriendActivity friend = openFriendTab();
		// the message page's first sync
		ListView list = (ListView) friend.findViewById(R.id.friend_msg_listview);
		// The message page's first sync has run once both rows show.
		waitFor(() -> list.getAdapter().getCount() == 2);
		// What the first sync brings is stored as read, so no badge shows.
		runService(0, 1);
		assertEquals("", unread());
		friends.send(LI, ME, "明早一起走吗");
		friends.send(LI, ME, "七点楼下");
		// Two new messages from LI, stored unread, make the badge show 2.
		runService(0, 3);
		assertEquals("2", unread());

		friend = AppRunner.launch(FriendActivity.class);
		ListView conversations = (ListView) friend.findViewById(R.id.friend_msg_listview);
		// Opening LI's chat marks his messages read and clears the badge.
		conversations.performItemClick(null, 1, 1);
		AppRunner.launch(AppRunner.nextStarted(1000));
		assertEquals("", unread());

		// Opening the assistant saves the time its notices were read.
		conversations.performItemClick(null, 0, 0);
		AppRunner.launch(AppRunner.nextStarted(1000));
		PrefsWrapper pw = new PrefsWrapper(friend);
		String readTime = pw.getString("notify_read_timeline", false);
		pw.close();
		// Only the first 16 characters of the two formatted times are compared, so a difference
		// after them passes.
		assertEquals(CommonUtils.formatDateTime(new Date()).substring(0, 16), readTime.substring(0, 16));
	}

	@Test
	public void aSearchOfTheMessagesOpensItsChatsAndClearingItBringsTheAssistantBack() {
		friends.send(LI, ME, "明早一起走吗");
		FriendActivity friend = openFriendTab();
		ListView list = (ListView) friend.findViewById(R.id.friend_msg_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		EditText search = (EditText) friend.pageAdapter.getItem(0).getView().findViewById(R.id.ground_search);
		// Typing and then clearing the search must bring the assistant row back to position 0.
		search.setText("明早");
		search.setText("");
		list.performItemClick(null, 0, 0);
		assertEquals(NotifyAssistActivity.class.getName(), AppRunner.nextStarted(0).getComponent().getClassName());
		// each tap on the one result opens its chat, the second too
		search.setText("明早");
		// The search leaves one row, LI's conversation.
		assertEquals(1, list.getAdapter().getCount());
		// Tapped twice, to check a repeated tap on the same result still opens the chat.
		for (int i = 0; i < 2; i++) {
			list.performItemClick(null, 0, 0);
			Intent chat = AppRunner.nextStarted(0);
			assertEquals(FriendChatActivity.class.getName(), chat.getComponent().getClassName());
			assertEquals(LI, chat.getStringExtra("session_key"));
		}
	}

	@Test
	public void leavingTheMessagesBeforeTheirFetchEndsStoresThemWithoutACrash() {
		friends.send(LI, ME, "明早一起走吗");
		loginHome();
		// Copy-on-write because the handler can be called from threads other than the test's.
		List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions are collected instead of ending the run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			// the server holds the fetch until the page is left
			synchronized (server.store()) {
				// The whole lifecycle up to destroy runs while the fetch is held.
				Robolectric.buildActivity(FriendActivity.class).setup().pause().stop().destroy();
			}
			// After the lock is released, the late fetch still stores the message.
			waitFor(() -> stored(LI).size() == 1);
			// Lets queued callbacks run, where a crash after destroy would show.
			AppRunner.run(300);
		} finally {
			// The previous handler is restored even when a wait fails.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		// The empty list prints as "[]", so no uncaught exception was collected.
		assertEquals("[]", crashes.toString());
	}
}

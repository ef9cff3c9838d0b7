/*
 * Tests SMS invitations of phone contacts and in-app invitations to a published line under
 * Robolectric. PhoneContacts, registered under ContactsContract's authority, serves three contacts
 * from an in-memory SQLite table, while setUp seeds three app users and one car-owner line. Tests
 * reach InviteContacter through the More tab, or InviteShareCarActivity from a line screen, then
 * pick rows and confirm. reportSent fires the sent intent of the last SMS batch, after which
 * recorded lists the server's SMSInvite records and kept lists the app's inserts into the SMS
 * provider. Notices for friends are read from the server store.
 */
package com.briverel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.internal.telephony.ISms;
import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.Contact;
import com.briverel.api.model.Notify;
import com.briverel.api.model.SMSInvite;
import com.briverel.api.model.UserTask;
import com.briverel.model.User;
import com.briverel.server.BackendServer;
import com.briverel.server.Lines;
import com.briverel.utils.DBAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** J44 inviting phone contacts to the app (More tab), J20 inviting friends and contacts to a published line, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
	/**
	 * OWNER logs in and owns the line; FRIEND and OTHER are app users saved as his friends before
	 * the line's invite screen opens.
	 */
	static final String OWNER = "13800000001", FRIEND = "13900000002", OTHER = "13700000003";
	/**
	 * The contacts' numbers in digits only; setUp stores the first two with spaces or dashes, and
	 * the tests expect these plain forms.
	 */
	static final String ZHANG = "13800138000", LI = "13900139000", WANG = "13700137000";
	private BackendServer server;
	/**
	 * Added to the store in setUp; the store gives it the id passed on as lineId.
	 */
	private Lines.Line line;

	/** The phone's contacts, as Android's contacts provider answers for phone numbers. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * One in-memory database for each provider instance, created in onCreate.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// The column names follow the Phone constants used in setUp, since Phone.NUMBER is
			// "data1".
			db.execSQL("create table phones (_id integer primary key, display_name text, data1 text, contact_id text)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Answers only queries whose path is the phone-numbers URI's path; any other URI gets
			// null.
			return uri.getPath().equals(Phone.CONTENT_URI.getPath())
					? db.query("phones", projection, selection, args, null, null, sortOrder) : null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the given URI.
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("phones", null, values)));
		}

		@Override
		public String getType(Uri uri) {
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

	@Before
	public void setUp() throws Exception {
		App.setUser(null);
		// Clears the shadow's last SMS, so lastSmsTo stays null until the app sends one.
		sms().clearLastSentMultipartTextMessageParams();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		// Registers a default ISms implementation under "isms", whose asBinder returns a plain
		// Binder.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
		// Registering under ContactsContract.AUTHORITY makes the contact queries through the
		// content resolver reach this provider.
		PhoneContacts contacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		// Numbers in three formats, with spaces, with dashes and plain; the contact ids are "1" to
		// "3".
		String[][] people = { { "张三", "138 0013 8000", "1" }, { "李四", "139-0013-9000", "2" }, { "王五", WANG, "3" } };
		for (String[] p : people) {
			ContentValues v = new ContentValues();
			v.put(Phone.DISPLAY_NAME, p[0]);
			v.put(Phone.NUMBER, p[1]);
			v.put(Phone.CONTACT_ID, p[2]);
			contacts.insert(Phone.CONTENT_URI, v);
		}
		server = BackendServer.start().useInApp();
		server.store().addUser(OWNER, "secret1", "小王", 1, 2);
		server.store().addUser(FRIEND, "secret2", "小李", 0, 1);
		server.store().addUser(OTHER, "secret3", "小赵", 1, 1);
		// A car-owner line with just the names, start time and seats that the notice and SMS texts
		// use.
		line = new Lines.Line();
		line.role = Lines.CAR_OWNER;
		line.username = OWNER;
		line.lineName = "望京-国贸";
		line.startKey = "望京";
		line.endKey = "国贸";
		line.startTime = "08:00";
		line.vacantSeat = 3;
		server.store().lines.add(line);
	}

	@After
	public void tearDown() {
		AppRunner.closeAll();
		server.stop();
	}

	/** the launcher with the stored account, up to the home screen */
	private void startApp() {
		User u = new User();
		u.setUsername(OWNER);
		u.setPassword("secret1");
		u.saveToPrefs(RuntimeEnvironment.getApplication());
		// Clears the static user after saving, so login goes through the saved account.
		App.setUser(null);
		AppRunner.launch(WelcomActivity.class);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppRunner.nextStarted(8000)).setup().get();
		home.findViewById(R.id.home_btn_more).performClick();
		assertEquals("more", home.getTabHost().getCurrentTabTag());
	}

	/** home -> More tab -> 邀请通讯录好友 */
	private InviteContacter openInviteContacter() {
		startApp();
		// the tab's own activity: Robolectric does not embed a TabHost's activities
		return (InviteContacter) open(AppRunner.launch(MoreActivity.class), R.id.center_invite_contacter_layout);
	}

	/** the invite screen of the line, from the screen shown after publishing it (or from its passenger management) */
	private InviteShareCarActivity openInviteShareCar(Class<? extends Activity> from) {
		startApp();
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// OWNER's two friends are saved in the local database before the screen opens; the friends
		// page is expected to list exactly these two.
		db.saveContacts(Arrays.asList(friend(FRIEND, "小李"), friend(OTHER, "小赵")));
		db.close();
		Activity a = AppRunner.launch(new android.content.Intent(RuntimeEnvironment.getApplication(), from)
				.putExtra("lineId", String.valueOf(line.id)));
		InviteShareCarActivity invite = (InviteShareCarActivity) open(a, R.id.invite_button);
		// The invite screen must receive the same lineId it was started with.
		assertEquals(String.valueOf(line.id), invite.getIntent().getStringExtra("lineId"));
		return invite;
	}

	private static Contact friend(String name, String nickname) {
		Contact c = new Contact();
		c.setUsername(OWNER);
		c.setFriend(name);
		c.setNickname(nickname);
		c.setAddDate(new java.util.Date());
		return c;
	}

	private static Activity open(Activity from, int id) {
		// Drains pending started intents so the intent read after the click is the click's.
		while (AppRunner.nextStarted(0) != null)
			;
		from.findViewById(id).performClick();
		return AppRunner.launch(AppRunner.nextStarted(2000));
	}

	/** the invite button, then 确定 in the code's confirmation */
	private static void invite(View page) {
		// Keeping the earlier dialog proves that the tap opened a new one, which must be showing
		// before its positive button confirms.
		Dialog before = ShadowDialog.getLatestDialog();
		page.findViewById(R.id.invite_contacer_btn_invite).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm != before && confirm.isShowing());
		confirm.findViewById(R.id.positiveButton).performClick();
	}

	/** the phone's SMS (Robolectric keeps the last one sent) */
	private static ShadowSmsManager sms() {
		// The shadow keeps only the last multipart message, so after a batch lastSmsTo is the last
		// number sent.
		return shadowOf(SmsManager.getDefault());
	}

	private static String lastSmsTo() {
		ShadowSmsManager.TextMultipartParams p = sms().getLastSentMultipartTextMessageParams();
		return p == null ? null : p.getDestinationAddress();
	}

	private static String lastSmsText() {
		// The parts are joined back into the full message text.
		return String.join("", sms().getLastSentMultipartTextMessageParams().getParts());
	}

	/** the phone's radio reports each SMS sent: the batch's sent intent fires as often as SMS went out */
	private static void reportSent(int times) throws Exception {
		// Each call sends the last message's first sent intent with RESULT_OK; the count stands
		// for the number of SMS that went out.
		for (int i = 0; i < times; i++)
			sms().getLastSentMultipartTextMessageParams().getSentIntents().get(0)
					.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
		AppRunner.run(100);
	}

	/** the numbers of the sent SMS the app keeps in the phone's SMS store, each once, in the order kept */
	private static List<String> kept(String body) {
		List<String> kept = new ArrayList<String>();
		for (org.robolectric.shadows.ShadowContentResolver.InsertStatement s
				: shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements()) {
			assertEquals("content://sms", s.getUri().toString());
			assertEquals(body, s.getContentValues().getAsString("body"));
			if (!kept.contains(s.getContentValues().getAsString("address")))
				kept.add(s.getContentValues().getAsString("address"));
		}
		return kept;
	}

	private List<String> recorded(int type) {
		List<String> r = new ArrayList<String>();
		// Every record must belong to OWNER; type 0 gives the phone alone and type 1 gives
		// "phone@lineId".
		for (SMSInvite s : server.inviteService().smsInvites()) {
			assertEquals(OWNER, s.getUsername());
			if (s.getType() == type)
				r.add(s.getInvitePhone() + (type == 1 ? "@" + s.getLineId() : ""));
		}
		// Sorting removes any dependence on upload order; numbers starting 137 come before 138 and
		// 139, so the three contacts sort as WANG, ZHANG, LI.
		r.sort(null);
		return r;
	}

	private static ListView list(View page) {
		return (ListView) page.findViewById(R.id.contacter_invite_listview);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void allContactsInvitedBySmsFromTheMoreTab() throws Exception {
		InviteContacter invite = openInviteContacter();
		assertEquals(3, list(invite.getWindow().getDecorView()).getCount());
		CheckBox all = (CheckBox) invite.findViewById(R.id.invite_contacer_select_all_cb);
		// Select-all checks every row and changes the checkbox's text to its cancel label.
		all.performClick();
		assertEquals("取消选择", all.getText().toString());
		invite(invite.getWindow().getDecorView());

		// The last of the three messages went to the third contact, WANG.
		assertEquals(WANG, lastSmsTo());
		assertEquals(invite.inviteText, lastSmsText());
		// Three sent reports give the success toast and three type-0 records; sorting puts them as
		// WANG, ZHANG, LI, while kept stays in contact order.
		reportSent(3);
		assertEquals("邀请短信发送成功", ShadowToast.getTextOfLatestToast());
		RegisterTest.waitFor(() -> server.inviteService().smsInvites().size() == 3);
		assertEquals(Arrays.asList(WANG, ZHANG, LI), recorded(0));
		assertEquals(Arrays.asList(ZHANG, LI, WANG), kept(invite.inviteText));
		// the wonderful task that opens this screen (34) is done
		for (UserTask t : (List<UserTask>) server.pointsService().getUserTask(OWNER, 3, 0).getObj("user_task"))
			assertEquals(t.getTaskId() == 34 ? 1 : 0, t.getTaskStaet());
	}

	@Test
	public void friendsGetANoticeAndContactsAnSmsOfThePublishedLine() throws Exception {
		InviteShareCarActivity invite = openInviteShareCar(PublishSucceedActivity.class);
		// Page 0 is the friends page; its two rows come from the local database saved by
		// openInviteShareCar.
		View friends = invite.pagerAdapter.getItem(0).getView();
		RegisterTest.waitFor(() -> list(friends).getCount() == 2);
		// Row 0 is FRIEND; inviting him creates one type-2 notice whose JSON names the line id,
		// with the content built from the nickname, stations and start time.
		list(friends).performItemClick(null, 0, 0); // 小李
		friends.findViewById(R.id.invite_contacer_btn_invite).performClick();
		RegisterTest.waitFor(() -> "邀请已发送".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, server.store().notifies.size());
		Notify n = server.store().notifies.get(0);
		assertEquals(FRIEND, n.getToUser());
		assertEquals(2, n.getType());
		assertEquals("{\"lineId\":" + line.id + "}", n.getJsonData());
		assertEquals("小王邀请你拼车：望京→国贸 08:00", n.getContent());

		// The second radio button switches to the contacts page, which lists all three phone
		// contacts.
		invite.findViewById(R.id.line_radiobutton_2).performClick();
		InviteShareCarContacter contacts = (InviteShareCarContacter) invite.pagerAdapter.getItem(1);
		ListView people = list(contacts.getView());
		assertEquals(3, people.getCount());
		// Rows 0 and 2 pick ZHANG and WANG.
		people.performItemClick(null, 0, 0); // 张三
		people.performItemClick(null, 2, 2); // 王五
		invite(contacts.getView());
		String text = "我在蓝途出行发布了一条拼车线路，来和我拼车吧。下载地址 http://www.carpool.example/apk";
		assertEquals(WANG, lastSmsTo());
		assertEquals(text, lastSmsText());
		// the batch is uploaded and kept once, however many results come in: one record a phone and line;
		// a new pick and tap on invite while it uploads leaves its numbers as they were
		synchronized (server.store()) {
			reportSent(2);
			people.performItemClick(null, 1, 1);
			contacts.getView().findViewById(R.id.invite_contacer_btn_invite).performClick();
		}
		RegisterTest.waitFor(() -> server.inviteService().smsInvites().size() == 2);
		AppRunner.run(300);
		// Sorting by number gives WANG's record before ZHANG's, each tagged with this line's id.
		assertEquals(Arrays.asList(WANG + "@" + line.id, ZHANG + "@" + line.id), recorded(1));
		assertEquals(Arrays.asList(ZHANG, WANG), kept(text));
		// Exactly two inserts in the SMS provider, so neither the reports nor the second tap wrote
		// any number twice.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().size());
	}

	@Test
	public void selectionBySearchRowsAndTypedNumberAndNothingSelected() throws Exception {
		InviteContacter invite = openInviteContacter();
		View page = invite.getWindow().getDecorView();
		// With nothing selected the tap shows a toast; a confirmation may still follow, and
		// confirming it must send nothing.
		invite.findViewById(R.id.invite_contacer_btn_invite).performClick();
		assertEquals("你没有选中想邀请的联系人", ShadowToast.getTextOfLatestToast());
		// this screen still asks to confirm; confirming sends nothing
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
			ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertNull(lastSmsTo());

		// a search keeps its picks; clearing it shows them checked
		RegisterTest.type(invite, R.id.invite_contacter_edittext_search, "李");
		assertEquals(1, list(page).getCount());
		list(page).performItemClick(null, 0, 0);
		invite.findViewById(R.id.invite_contacter_clear_button).performClick();
		assertEquals(3, list(page).getCount());
		ListView l = list(page);
		assertTrue(((CheckBox) l.getAdapter().getView(1, null, l).findViewById(R.id.contacter_item_imageview_check)).isChecked());
		assertFalse(((CheckBox) l.getAdapter().getView(0, null, l).findViewById(R.id.contacter_item_imageview_check)).isChecked());
		invite(page);
		assertEquals(LI, lastSmsTo());

		// a number found in no contact is invited as typed
		sms().clearLastSentMultipartTextMessageParams();
		// A number that matches no contact leaves the list empty, and the invite goes to the typed
		// number as it stands.
		RegisterTest.type(invite, R.id.invite_contacter_edittext_search, "13600136000");
		assertEquals(0, list(page).getCount());
		invite(page);
		assertEquals("13600136000", lastSmsTo());

		// the line's invite screen, from its passenger management: nothing chosen, nothing sent
		sms().clearLastSentMultipartTextMessageParams();
		// Opened from the line's passenger management this time; both pages refuse an empty
		// selection with their own toast.
		InviteShareCarActivity share = openInviteShareCar(LineCarownerManagerActivity.class);
		View friends = share.pagerAdapter.getItem(0).getView();
		friends.findViewById(R.id.invite_contacer_btn_invite).performClick();
		assertEquals("你没有选中想邀请的拼友", ShadowToast.getTextOfLatestToast());
		Dialog before = ShadowDialog.getLatestDialog();
		share.pagerAdapter.getItem(1).getView().findViewById(R.id.invite_contacer_btn_invite).performClick();
		assertEquals("你没有选中想邀请的联系人", ShadowToast.getTextOfLatestToast());
		// The contacts page opens no confirmation when nothing is chosen, so the latest dialog is
		// unchanged.
		assertEquals(before, ShadowDialog.getLatestDialog());
		AppRunner.run(300);
		assertNull(lastSmsTo());
		assertTrue(server.store().notifies.isEmpty());
	}

	@Test
	public void aPhoneIsRecordedOnceAndAFriendNoticedOnceALine() throws Exception {
		InviteContacter invite = openInviteContacter();
		View page = invite.getWindow().getDecorView();
		// Inviting LI twice sends two SMS, each reported as sent, yet the server must keep one
		// type-0 record.
		for (int i = 0; i < 2; i++) {
			sms().clearLastSentMultipartTextMessageParams();
			list(page).performItemClick(null, 1, 1); // 李四
			invite(page);
			assertEquals(LI, lastSmsTo());
			reportSent(1);
			RegisterTest.waitFor(() -> server.inviteService().smsInvites().size() == 1);
		}
		// Gives a late second upload time to land before checking there is still one record.
		AppRunner.run(300);
		assertEquals(Arrays.asList(LI), recorded(0));

		InviteShareCarActivity share = openInviteShareCar(PublishSucceedActivity.class);
		View friends = share.pagerAdapter.getItem(0).getView();
		RegisterTest.waitFor(() -> list(friends).getCount() == 2);
		((CheckBox) friends.findViewById(R.id.invite_contacer_select_all_cb)).performClick();
		for (int i = 0; i < 2; i++) {
			friends.findViewById(R.id.invite_contacer_btn_invite).performClick();
			RegisterTest.waitFor(() -> "邀请已发送".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
			// Resetting the toasts lets the second round wait for a fresh one; select-all is
			// clicked again before the second tap.
			ShadowToast.reset();
			((CheckBox) friends.findViewById(R.id.invite_contacer_select_all_cb)).performClick();
		}
		List<String> noticed = new ArrayList<String>();
		for (Notify n : server.store().notifies)
			noticed.add(n.getToUser());
		noticed.sort(null);
		// Two rounds still leave one notice for each friend; sorted by number, OTHER comes before
		// FRIEND.
		assertEquals(Arrays.asList(OTHER, FRIEND), noticed);
	}
}

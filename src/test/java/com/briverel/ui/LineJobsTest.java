/*
 * Robolectric tests cover line details, the Line tab and the my-lines screens. Each one seeds the
 * server's store with lines and orders through carLine, psgLine and order, logs in through home,
 * and then clicks through the screens. Results are read from views, from intents found by next,
 * and from the store's lines, orders and notices. The tests poll fields of the very objects the
 * store's add methods returned, such as lineState and state, so they rely on the store changing
 * those same objects when the app calls it. Waiting is done by waitFor from RegisterTest, by list,
 * which waits for an exact row count, and by next, which drops other started intents for up to
 * 8000 ms.
 */
package com.briverel.ui;

import static com.briverel.ui.RegisterTest.type;
import static com.briverel.ui.RegisterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.LineStop;
import com.briverel.api.model.Notify;
import com.briverel.model.User;
import com.briverel.server.BackendServer;
import com.briverel.server.Lines;
import com.briverel.utils.DES;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J15-J19 line details and my lines, from the launch (stored account -> WelcomActivity -> home and
 * its Line tab) against the backend stand-in, whose lines and orders are seeded in its store.
 */
@RunWith(RobolectricTestRunner.class)
public class LineJobsTest {
	/**
	 * OWNER owns the car lines; PSG and PSG2 are the passengers who book or request rides.
	 */
	static final String OWNER = "13800000002", PSG = "13800000003", PSG2 = "13800000004";
	BackendServer server;

	@Before
	public void setUp() throws Exception {
		// A fixed SIM serial gives the app a fixed device id for the launch login.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		server = BackendServer.start().useInApp();
		server.store().addUser(OWNER, "secret1", "王师傅", 1, 2);
		server.store().addUser(PSG, "secret1", "小李", 0, 1);
		server.store().addUser(PSG2, "secret1", "小张", 1, 1);
	}

	@After
	public void tearDown() {
		AppRunner.closeAll();
		server.stop();
	}

	@Test
	public void aPassengerOpensACarLineMapsChatsRatesAndBooksSeats() throws Exception {
		// Three vacant seats and pay form 2: the detail screen is expected to show 3人, and the
		// booking made below is expected to carry pay form 2.
		Lines.Line l = carLine(server, 3, 2);
		server.publicService().loginImsi(DES.encrypt(OWNER), DES.encrypt("secret1"), null, null);
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// An 8 by 6 blank image, PNG-encoded, is the car photo uploaded to slot 0, which the
		// detail screen shows in its first photo view.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", photo);
		assertTrue(server.centreService().uploadCarPic(OWNER, photo.toByteArray(), 0).isCorrect());
		// The Contacts provider below answers contact lookups, so the owner's number resolves to
		// the saved name shown in the friend label.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		home(PSG);
		// the ground list opens the line by its id
		CarownerDetailActivity detail = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(),
				CarownerDetailActivity.class).putExtra("id", l.id));
		// The seat count appearing is the sign that the line's details have loaded from the
		// server.
		waitFor(() -> text(detail, R.id.ground_detail_surpluse_place).equals("3人"));
		// the owner's car photo (uploaded from his car photo screen, CentreService) in the first slot
		waitFor(() -> ((ImageView) detail.findViewById(R.id.car_photo_one)).getDrawable() != null);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.car_photo_layout).getVisibility());
		assertEquals("昵称：王师傅", text(detail, R.id.ground_detail_nicknaem));
		assertEquals("国贸", text(detail, R.id.ground_detail_pass_station));
		assertEquals("(好友:老王)", text(detail, R.id.is_friend));

		detail.findViewById(R.id.ground_detail_show_map).performClick();
		Activity map = AppRunner.launch(next(LineMapActivity.class.getName()));
		// The latitude is passed as an int of degrees times a million: carLine's 39.915 becomes
		// 39915000.
		assertEquals(39915000, map.getIntent().getIntExtra("startLatitude", 0));
		assertEquals(1, ((MapView) map.findViewById(R.id.traffic_mapview)).getOverlays().size());
		detail.findViewById(R.id.ground_detail_connect_car_button).performClick();
		assertEquals(OWNER, next(FriendChatActivity.class.getName()).getStringExtra("to_username"));
		detail.findViewById(R.id.carowner_detail_rating).performClick();
		assertEquals(OWNER, next(EvaluateActivity.class.getName()).getStringExtra("username"));

		detail.findViewById(R.id.ground_detail_order_car_button).performClick();
		Activity book = AppRunner.launch(next(OldPassengerAddOrderActivity.class.getName()));
		// Books 2 of the 3 seats; the order the app creates is then checked for count 2 and for
		// the car line's pay form 2.
		type(book, R.id.passenger_add_order_count_edit, "2");
		book.findViewById(R.id.passenger_add_order_button).performClick();
		waitFor(book::isFinishing);
		Lines.Order o = server.store().lines.orders(l.id, PSG).get(0);
		assertEquals(4, o.state);
		assertEquals(2, o.count);
		assertEquals(2, o.payForm);
		// The owner's notice points at the line and the new order, with role 2.
		assertEquals("{\"lineId\":" + l.id + ",\"orderId\":" + o.id + ",\"role\":2}", lastNotice(server, OWNER).getJsonData());
	}

	@Test
	public void aCarOwnerInvitesAPassengerAtHisOwnPriceOrDialsOne() throws Exception {
		Lines.Line p = psgLine(server, 0);
		home(OWNER);
		PassengerDetailActivity detail = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(),
				PassengerDetailActivity.class).putExtra("id", p.id));
		// Waiting for the nickname shows that the passenger's request has loaded.
		waitFor(() -> text(detail, R.id.ground_detail_nicknaem).equals("昵称：小李"));
		assertEquals("2人", text(detail, R.id.ground_detail_surpluse_place));

		detail.findViewById(R.id.ground_detail_invite_passenger_button).performClick();
		Dialog invite = ShadowDialog.getLatestDialog();
		// The invite dialog is preset with the request's cost, "8" from psgLine, and the owner
		// then overrides it with 12.
		assertEquals("8", ((TextView) invite.findViewById(R.id.share_price)).getText().toString());
		((TextView) invite.findViewById(R.id.share_price)).setText("12");
		invite.findViewById(R.id.positiveButton).performClick();
		waitFor(() -> "邀请已发送".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The invite is stored as a new car-owner line for OWNER that carries the owner's price
		// and the request's start date.
		Lines.Line offer = server.store().lines.of(OWNER, Lines.CAR_OWNER).get(0);
		assertEquals("12", offer.cost);
		assertEquals(p.startDate, offer.startDate);
		assertEquals(2, lastNotice(server, PSG).getType());

		detail.findViewById(R.id.ground_detail_show_map).performClick();
		// 39916000 is psgLine's start latitude 39.916 times a million.
		assertEquals(39916000, next(LineMapActivity.class.getName()).getIntExtra("startLatitude", 0));
		detail.findViewById(R.id.ground_detail_connect_passenger_button).performClick();
		assertEquals(PSG, next(FriendChatActivity.class.getName()).getStringExtra("to_username"));

		// a request that takes no online invites: the invite button offers the passenger's phone
		p.lineState = 100;
		PassengerDetailActivity again = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(),
				PassengerDetailActivity.class).putExtra("id", p.id));
		waitFor(() -> again.rejectsOnlineInvite);
		again.findViewById(R.id.ground_detail_invite_passenger_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		// The ACTION_DIAL intent is matched by its action, since it names no component.
		assertEquals("tel:" + PSG, next(Intent.ACTION_DIAL).getDataString());

		// the invitation reaches the passenger, whose notice opens the offered line
		home(PSG);
		CarownerDetailActivity offered = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(),
				CarownerDetailActivity.class).putExtra("json_data", lastNotice(server, PSG).getJsonData()));
		waitFor(() -> text(offered, R.id.ground_detail_cost).equals("12拼币（或 元）"));
		assertEquals("{\"lineId\":" + offer.id + "}", lastNotice(server, PSG).getJsonData());
	}

	@Test
	public void aCarOwnersLineTabClosesArrivesReopensAndFindsPassengers() throws Exception {
		// Both lines belong to OWNER; only riding gets orders, so the two rows differ in what
		// their action button offers.
		Lines.Line riding = carLine(server, 3, 2), empty = carLine(server, 3, 2);
		order(server, riding, PSG, 8);
		order(server, riding, PSG2, 4);
		Lines.Line wanted = psgLine(server, 0);
		LineActivity tab = lineTab(home(OWNER));
		ListView list = list(tab, R.id.line_apply_list, 2);
		View first = row(list, 0), second = row(list, 1);
		// The counts come from riding's two orders, one at state 8 and one at state 4.
		assertEquals("乘客管理( 1 | 1 )", text(first, R.id.item_order_count));
		assertEquals("确认到达", text(first, R.id.line_carowner_activate_item_cancle));
		assertEquals("关闭", text(second, R.id.line_carowner_activate_item_cancle));

		// Closing asks for confirmation in a dialog, while confirming arrival below completes on a
		// single click.
		second.findViewById(R.id.line_carowner_activate_item_cancle).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		waitFor(() -> empty.lineState == 1);
		first.findViewById(R.id.line_carowner_activate_item_cancle).performClick();
		waitFor(() -> riding.lineState == 100);
		// Arriving also moves the PSG order that was at state 8 on to state 18.
		assertEquals(18, server.store().lines.orders(riding.id, PSG).get(0).state);
		// Rows are built again by row each time, because the views taken before the reload still
		// show the old data.
		waitFor(() -> list.getAdapter().getCount() == 1
				&& "已到达目的地".equals(text(row(list, 0), R.id.line_carowner_activate_item_cancle)));

		// the line's map, and from it the line's passengers
		row(list, 0).findViewById(R.id.item_map_button).performClick();
		Activity map = AppRunner.launch(next(DrivingMapManagerActivity.class.getName()));
		waitFor(() -> ((MapView) map.findViewById(R.id.traffic_mapview)).getOverlays().size() > 0);
		map.findViewById(R.id.btn_passed).performClick();
		// The line id reaches the passenger manager as a String extra.
		assertEquals(String.valueOf(riding.id), next(LineCarownerManagerActivity.class.getName()).getStringExtra("lineId"));

		// my lines: reopen the closed one-off line on a new date, then find passengers for it
		LineCarownerMyLineActivity mine = AppRunner.launch(pick(tab, 0, LineCarownerMyLineActivity.class));
		ListView lines = list(mine, R.id.line_myline_listview, 2);
		View closed = row(lines, 1);
		// Row 1 is the line closed above, which now offers to be activated.
		assertEquals("激活", text(closed, R.id.line_carowner_myline_item_checkbox));
		closed.findViewById(R.id.line_carowner_myline_item_delete).performClick();
		// The search screen's results are left in App's global map under searchListMap, where this
		// test reads them.
		next(SearchLineActivity.class.getName());
		List<?> found = (List<?>) App.getGlobalMap().get("searchListMap");
		assertEquals(1, found.size());
		assertEquals(wanted.id, ((Map<?, ?>) found.get(0)).get("id"));
		closed.findViewById(R.id.line_carowner_myline_item_checkbox).performClick();
		Dialog when = ShadowDialog.getLatestDialog();
		// The date preset in the dialog is read before confirming, so the reopened line's start
		// date can be compared with it.
		String date = text(when.findViewById(R.id.operat_dialog_date_button));
		when.findViewById(R.id.positiveButton).performClick();
		waitFor(() -> empty.lineState == 0);
		assertEquals(date, empty.startDate);
	}

	@Test
	public void aPassengersLineTabMovesBookingsAndManagesRequests() throws Exception {
		Lines.Line car = carLine(server, 3, 2);
		// An order at state 8 is shown to the passenger as an approved booking that waits for
		// boarding.
		Lines.Order o = order(server, car, PSG, 8);
		Lines.Line request = psgLine(server, 0);
		LineActivity tab = lineTab(home(PSG));
		ListView list = list(tab, R.id.line_apply_list, 1);
		View booking = row(list, 0);
		assertEquals("您的申请已通过，上车后请进行确认", text(booking, R.id.line_passenger_apply_item_state));
		assertEquals("车主：王师傅", text(booking, R.id.line_passenger_apply_item_nickname));
		Button first = (Button) booking.findViewById(R.id.item_button1);
		assertEquals("确认上车", first.getText().toString());
		first.performClick();
		// Confirming boarding moves the order to state 16 and notifies the owner with the same
		// JSON shape a new booking produces.
		waitFor(() -> o.state == 16);
		assertEquals("{\"lineId\":" + car.id + ",\"orderId\":" + o.id + ",\"role\":2}", lastNotice(server, OWNER).getJsonData());
		// The row's first button turns into the payment step once the list has reloaded.
		waitFor(() -> "确认付款".equals(text(row(list, 0), R.id.item_button1)));
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(o.id, next(OrderDetailActivity.class.getName()).getIntExtra("order_id", 0));
		row(list, 0).findViewById(R.id.item_button3).performClick();
		assertEquals(OWNER, next(FriendChatActivity.class.getName()).getStringExtra("to_username"));
		row(list, 0).findViewById(R.id.item_button4).performClick();
		assertEquals(car.id, next(DrivingMapManagerActivity.class.getName()).getIntExtra("line_id", 0));

		// my requests: find cars, close, reopen on a new date
		LinePassengerMyLineActivity mine = AppRunner.launch(pick(tab, 0, LinePassengerMyLineActivity.class));
		ListView lines = list(mine, R.id.line_myline_listview, 1);
		row(lines, 0).findViewById(R.id.line_carowner_myline_item_delete).performClick();
		next(SearchLineActivity.class.getName());
		assertEquals(car.id, ((Map<?, ?>) ((List<?>) App.getGlobalMap().get("searchListMap")).get(0)).get("id"));
		// The second click must wait for the row to show the activate label, or it would close the
		// request again and not reopen it.
		row(lines, 0).findViewById(R.id.line_carowner_myline_item_checkbox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		waitFor(() -> request.lineState == 1);
		waitFor(() -> "激活".equals(text(row(lines, 0), R.id.line_carowner_myline_item_checkbox)));
		row(lines, 0).findViewById(R.id.line_carowner_myline_item_checkbox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		waitFor(() -> request.lineState == 0);
	}

	@Test
	public void aCarOwnerAcceptsRefusesAndTakesHisApplicantsToTheEnd() throws Exception {
		Lines.Line l = carLine(server, 3, 2);
		// 0x1A sets bits 1, 3 and 4, which the manager's time label is expected to render as three
		// weekdays followed by the 08:00 start time.
		l.weekPeriod = 0x1A; // Tuesday, Thursday and Friday
		Lines.Order a = order(server, l, PSG, 4), b = order(server, l, PSG2, 4);
		LineActivity tab = lineTab(home(OWNER));
		row(list(tab, R.id.line_apply_list, 1), 0).findViewById(R.id.item_order_count).performClick();
		Intent opened = next(LineCarownerManagerActivity.class.getName());
		// Opening the manager from the order count passes select 1.
		assertEquals(1, opened.getIntExtra("select", 0));
		LineCarownerManagerActivity manager = AppRunner.launch(opened);
		assertEquals("周二、四、五 08:00", text(manager, R.id.line_apply_line_time));

		ListView applicants = list(manager, R.id.line_apply_listview, 2);
		row(applicants, 0).findViewById(R.id.line_carowner_apply_item_agree_button).performClick();
		// An accepted applicant moves to state 8 and leaves the applicant list, so only b remains
		// in row 0.
		waitFor(() -> a.state == 8 && applicants.getAdapter().getCount() == 1);
		row(applicants, 0).findViewById(R.id.line_carowner_apply_item_disagree_button).performClick();
		Dialog refuse = ShadowDialog.getLatestDialog();
		typeIn(refuse, R.id.order_dialog_mark_edit, "车满了");
		refuse.findViewById(R.id.positiveButton).performClick();
		waitFor(() -> b.state == 104);
		// The refusal's remark is stored as the second entry of the order's log.
		assertEquals("车满了", b.log.get(1).get("remark"));
		assertEquals(PSG2, lastNotice(server, PSG2).getToUser());

		manager.findViewById(R.id.line_radiobutton_1).performClick();
		ListView passed = list(manager, R.id.line_signer_listview, 1);
		View row = row(passed, 0);
		row.findViewById(R.id.line_carowner_signer_item_connect_button).performClick();
		assertEquals(PSG, next(FriendChatActivity.class.getName()).getStringExtra("to_username"));
		// the call goes through the server's call-back line (FriendService.doubleCallback)
		row.findViewById(R.id.call_button).performClick();
		// The call is checked on the server, where each call-back records the caller first and the
		// callee second.
		waitFor(() -> server.friendService().callBacks.size() == 1);
		assertEquals(OWNER, server.friendService().callBacks.get(0)[0]);
		assertEquals(PSG, server.friendService().callBacks.get(0)[1]);
		passed.performItemClick(row, 0, 0);
		assertEquals(a.id, next(OrderDetailActivity.class.getName()).getIntExtra("order_id", 0));

		// a new applicant shows after a pull to refresh
		manager.findViewById(R.id.line_radiobutton_2).performClick();
		// The order is added after the switch to the applicant list, so it can only show up
		// through the pull to refresh.
		order(server, l, PSG2, 4);
		((PullToRefreshListView) manager.findViewById(R.id.line_apply_listview)).doPullRefreshing(true, 0);
		list(manager, R.id.line_apply_listview, 1);

		manager.findViewById(R.id.line_radiobutton_1).performClick();
		View operate = manager.findViewById(R.id.operate_button);
		waitFor(() -> operate.getVisibility() == View.VISIBLE);
		operate.performClick();
		// Operating the line takes the remaining passenger to state 18, sets the line to 100, and
		// hides the button.
		waitFor(() -> a.state == 18 && operate.getVisibility() == View.GONE);
		assertEquals(100, l.lineState);
	}

	// ---- helpers ----

	/** the phone's contacts (no device here): the car owner's number is saved as 老王, id 7 */
	public static class Contacts extends ContentProvider {
		/**
		 * Returning true lets Robolectric register the provider.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Two kinds of query are answered: a phone_lookup URI yields a contact id, and any
			// other URI is treated as a lookup of a name by the id given in args[0].
			boolean lookup = uri.getPath().startsWith("/phone_lookup/");
			MatrixCursor c = new MatrixCursor(new String[] { lookup ? PhoneLookup._ID : PhoneLookup.DISPLAY_NAME });
			// Only OWNER's number matches, giving id 7, and only id 7 gives the name; any other
			// query returns an empty cursor with the expected column.
			if (lookup ? OWNER.equals(uri.getLastPathSegment()) : "7".equals(args[0]))
				c.addRow(new Object[] { lookup ? 7 : "老王" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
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

	/**
	 * The dialog's view is found by id and cast to TextView, so the id must name a text view
	 * inside that dialog.
	 */
	static void typeIn(Dialog d, int id, String s) {
		((TextView) d.findViewById(id)).setText(s);
	}

	/** a car owner's line from 国贸 to 中关村 at 08:00, passing 国贸 */
	static Lines.Line carLine(BackendServer server, int seats, int payForm) {
		// The line starts at the first stop's coordinates, which the map test reads back.
		Lines.Line l = line(Lines.CAR_OWNER, OWNER, 39.915, 116.404);
		l.vacantSeat = seats;
		l.payForm = payForm;
		// The stops are numbered 0 to 2 in riding order, all in city code 131 like the line.
		l.stops.add(new LineStop(0, 0, 0, "131", "", "建国门", "建国门", 39.915, 116.404));
		l.stops.add(new LineStop(0, 0, 1, "131", "", "国贸", "国贸", 39.909, 116.461));
		l.stops.add(new LineStop(0, 0, 2, "131", "", "中关村", "中关村", 39.983, 116.316));
		// The store assigns the id and returns the line it holds, so later changes made by the app
		// show up in this object.
		return server.store().lines.add(l);
	}

	/** the passenger's one-off request for 2 near the car line */
	static Lines.Line psgLine(BackendServer server, int state) {
		Lines.Line l = line(Lines.PASSENGER, PSG, 39.916, 116.405);
		l.vacantSeat = 2;
		l.payForm = 3;
		// This cost is the price the owner's invite dialog starts from.
		l.cost = "8";
		l.lineState = state;
		return server.store().lines.add(l);
	}

	/**
	 * Shared defaults: both roles start on the same date and time and end at the same point, which
	 * is why searches for each role find the line of the other role.
	 */
	private static Lines.Line line(int role, String user, double lat, double lng) {
		Lines.Line l = new Lines.Line();
		l.role = role;
		l.username = user;
		l.cityCode = "131";
		l.lineName = "上班";
		l.startKey = "建国门";
		l.endKey = "中关村";
		// The reopen tests compare against this date after picking a new one in the dialog.
		l.startDate = "2026-12-20";
		l.startTime = "08:00:00";
		l.cost = "10";
		l.remark = "";
		l.startLatitude = lat;
		l.startLongitude = lng;
		l.endLatitude = 39.983;
		l.endLongitude = 116.316;
		return l;
	}

	static Lines.Order order(BackendServer server, Lines.Line l, String passenger, int state) {
		Lines.Order o = new Lines.Order();
		o.lineId = l.id;
		o.passenger = passenger;
		// Each seeded order books one seat with pay form 2; tests set the state to the stage they
		// need.
		o.count = 1;
		o.payForm = 2;
		o.state = state;
		return server.store().lines.add(o);
	}

	/** the user's newest notice (the store keeps them for getNotify) */
	static Notify lastNotice(BackendServer server, String user) {
		// Every notice is scanned and the last match is kept, so the newest notice is the one
		// stored latest for that user; the test fails if there is none.
		Notify last = null;
		for (Notify n : server.store().notifies)
			if (n.getToUser().equals(user))
				last = n;
		assertNotNull(last);
		return last;
	}

	/** logs in at launch as the stored account and opens home */
	static HomeActivity home(String phone) {
		User u = new User();
		u.setUsername(phone);
		u.setPassword("secret1");
		u.saveToPrefs(RuntimeEnvironment.getApplication());
		App.setUser(null);
		// The launch logs in from the preferences saved above, because the in-memory user was
		// cleared.
		AppRunner.launch(WelcomActivity.class);
		Intent home = next(HomeActivity.class.getName());
		// The home screen is built from the intent the launch started, so it receives the same
		// extras.
		return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
	}

	static LineActivity lineTab(HomeActivity home) {
		// The Line button has to select the myline tab before the tab's activity is started by
		// hand.
		home.findViewById(R.id.home_btn_line).performClick();
		assertEquals("myline", home.getTabHost().getCurrentTabTag());
		// Robolectric hosts no tab content: the tab's activity is started as the tab starts it
		return AppRunner.launch(new Intent(home, LineActivity.class));
	}

	/** the Line tab's drop-down entry, and the screen it opens */
	static Intent pick(LineActivity tab, int position, Class<?> opens) {
		tab.dropDownIcon.performClick();
		// The latest popup window is taken to be the drop-down just opened.
		SpinerPopWindow pop = (SpinerPopWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The click passes no view, only the entry's position as both position and id.
		pop.listView.performItemClick(null, position, position);
		return next(opens.getName());
	}

	/** the refreshable list of the screen, once it holds count rows */
	static ListView list(Activity a, int id, int count) {
		// The pull-to-refresh widget wraps the ListView that holds the adapter.
		ListView lv = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		// The adapter may still be missing or empty while the server answers, so the wait needs
		// both the adapter and the exact row count.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
		return lv;
	}

	static View row(ListView lv, int position) {
		// With no view to reuse, each call builds a fresh row from the adapter's current data.
		return lv.getAdapter().getView(position, null, lv);
	}

	static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	static String text(View row, int id) {
		return text(row.findViewById(id));
	}

	static String text(View v) {
		// Throws a ClassCastException if the view is not a TextView.
		return ((TextView) v).getText().toString();
	}

	/** the next started activity of the class (or with the action), skipping others the app started */
	static Intent next(String classOrAction) {
		// Polls in slices of 200 for up to 8000 ms; intents that do not match are consumed, so a
		// later call cannot find them.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			Intent i = AppRunner.nextStarted(200);
			// A match is either the intent's action or its component's class name; action intents
			// such as ACTION_DIAL have no component.
			if (i != null && (classOrAction.equals(i.getAction())
					|| i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName())))
				return i;
		}
		throw new AssertionError("not started: " + classOrAction);
	}
}

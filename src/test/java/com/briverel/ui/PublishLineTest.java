/*
 * Drives the publish form from start to finish on a Robolectric device, against the BackendServer
 * that setUp starts. Each test logs a passenger or a car owner in, either through the launcher or
 * by writing the user and saved places straight into preferences. It then fills
 * GroundPublisherActivity, publishes, and checks both the result screen and the line the server
 * store recorded. Every test gets a fresh server with the same two accounts, and tearDown closes
 * all screens before stopping it. Most helpers are static and shared; seed needs the instance's
 * server and so works only after setUp.
 */
package com.briverel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.LineStop;
import com.briverel.api.model.Notify;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserPoi;
import com.briverel.hessian.UserLineApi;
import com.briverel.model.User;
import com.briverel.server.BackendServer;
import com.briverel.server.Lines;
import com.briverel.ui.adapter.NotifyAssistAdapter;
import com.briverel.utils.PrefsWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J14: a passenger publishes a request, a car owner a line, and the rules the publish form rests on. */
@RunWith(RobolectricTestRunner.class)
public class PublishLineTest {
	/**
	 * Phone numbers that double as usernames: PSG logs in as role 1 and publishes passenger
	 * requests, OWNER as role 2 and publishes car lines, matching the password logIn picks for
	 * each role.
	 */
	static final String PSG = "13800000001", OWNER = "13800000002";
	/**
	 * City code given to every user, saved place, seeded line and API form; the Ground tab checks
	 * also set it on the account, since that tab lists the lines of the user's city.
	 */
	static final String BEIJING = "110100";
	/**
	 * Each place is {name, district, latitude, longitude}; seed, savePoi and form read it by these
	 * indexes and cast the last two to Double, so the order and the types must stay.
	 */
	static final Object[] WANGJING = { "望京SOHO", "朝阳区", 40.002340, 116.487150 },
			GUOMAO = { "国贸商城", "朝阳区", 39.914900, 116.466300 },
			TIANANMEN = { "天安门", "东城区", 39.915119, 116.403963 },
			AIRPORT = { "首都国际机场", "顺义区", 40.058600, 116.617800 },
			WEST_STATION = { "北京西站", "丰台区", 39.901200, 116.328500 };
	/**
	 * Started fresh in setUp and stopped in tearDown; seed and the assertions read and write its
	 * store.
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start().useInApp();
		// The last argument is 1 for the passenger and 2 for the car owner, the same numbers logIn
		// passes as the role.
		server.store().addUser(PSG, "123456", "小明", 1, 1);
		server.store().addUser(OWNER, "654321", "老王", 1, 2);
	}

	@After
	public void tearDown() {
		// Screens are closed before the server stops.
		AppRunner.closeAll();
		server.stop();
	}

	@Test
	public void aPassengerPublishesARequestFromTheGroundTabAndSeesTheCarLinesThatFit() {
		// Two car lines leave 望京SOHO at 08:00, one to 国贸商城 and one to 天安门. The request made below
		// ends at 国贸, so only the first line may appear on the result screen.
		Lines.Line car = seed(OWNER, Lines.CAR_OWNER, WANGJING, GUOMAO, "08:00:00");
		seed(OWNER, Lines.CAR_OWNER, WANGJING, TIANANMEN, "08:00:00");
		// from the launcher with the stored account to the home screen's Ground tab
		server.store().find(PSG).cityCode = BEIJING;
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		LaunchAndLoginTest.storeAccount(PSG, "123456");
		// the start is where the device is: the Ground tab's first fix (the location stand-in's
		// default, 望京SOHO on 阜通东大街) is stored as poi_0, keyed by its street
		HomeActivity home = AppRunner.launch(LaunchAndLoginTest.launchWelcome());
		// The stored account reaches the home screen with the Ground tab selected.
		assertEquals("ground", home.getTabHost().getCurrentTabTag());
		// the tab's own screen, as the tab host starts it
		GroundActivity ground = AppRunner.launch(GroundActivity.class);
		// The latest dialog is the identity choice the Ground tab shows; the car owner path later
		// switches it off with not_show_identity_dialog. Here the passenger side is picked.
		ShadowDialog.getLatestDialog().findViewById(R.id.passenger_button).performClick();
		// no home yet: the near button opens the map picker with a black marker; backing out saves nothing
		ground.findViewById(R.id.near_button).performClick();
		// The near button shows a progress dialog while it opens the picker; it is kept so the
		// test can wait for it to close after backing out.
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		// The picker is built from the intent the tap started. Backing out and tearing it down
		// must start nothing and leave no home place saved.
		ActivityController<GetMapPointActivity> back = Robolectric
				.buildActivity(GetMapPointActivity.class, AppRunner.nextStarted(3000)).setup();
		back.get().onBackPressed();
		back.pause().stop().destroy();
		// A null from nextStarted within 500 ms is the proof that backing out opened no publisher.
		assertNull(AppRunner.nextStarted(500));
		assertNull(UserPoi.getPoiFromLocal(ground, UserPoi.TYPE_HOME));
		RegisterTest.waitFor(() -> !spinner.isShowing());
		// again: the map moved to 国贸 and confirmed is his home, and the publisher opens with it
		ground.findViewById(R.id.near_button).performClick();
		Dialog spinnerAgain = ShadowDialog.getLatestDialog();
		GetMapPointActivity picker = AppRunner.launch(AppRunner.nextStarted(3000));
		// The marker is black because no home place is saved yet.
		assertEquals(Color.BLACK, ((ColorDrawable) picker
				.findViewById(R.id.get_map_point_marker).getBackground()).getColor());
		((MapView) picker.findViewById(R.id.ground_mapview)).getController()
				.animateTo(new GeoPoint(39914900, 116466300));
		// GeoPoint takes microdegrees, so 39914900, 116466300 is GUOMAO's 39.9149, 116.4663. Its
		// resolved street address is awaited before confirming.
		RegisterTest.waitFor(() -> "朝阳区建国门外大街1号".equals(text(picker, R.id.position_text)));
		picker.findViewById(R.id.get_map_point_poisition).performClick();
		// Confirming both saves the point as the home place and starts the publisher.
		Intent open = AppRunner.nextStarted(3000);
		assertEquals(39.9149, UserPoi.getPoiFromLocal(ground, UserPoi.TYPE_HOME).getBdLatitude(), 1e-6);
		// publish_type 1 opens the passenger form, the same extra the other passenger tests pass.
		assertEquals(1, open.getIntExtra("publish_type", -1));
		RegisterTest.waitFor(() -> !spinnerAgain.isShowing());
		GroundPublisherActivity pub = AppRunner.launch(open);
		EditText fare = (EditText) pub.findViewById(R.id.ground_publish_avg_money_edit);
		// The fare shows only once the route distance is back.
		RegisterTest.waitFor(() -> fare.getText().length() > 0);
		// 9 km makes no full 30 km block, so the fare is 100 + 9 * 5 = 145, shown as ¥1.45: the
		// same rule the price test traces.
		assertEquals("9公里", text(pub, R.id.ground_publish_distance));
		assertEquals("¥1.45", fare.getText().toString());
		// Tomorrow, returned in yyyy-MM-dd so it can be compared with the stored startDate.
		String day = pickDate(pub, 1);
		pickTime(pub, 8, 30);
		pub.findViewById(R.id.ground_publish_cash_checkbox).performClick();
		RegisterTest.type(pub, R.id.ground_publish_remark_edit, "带一个箱子");
		pub.findViewById(R.id.publish_button).performClick();

		// Publishing waits on the server, so up to 8 s are allowed for the success screen to
		// start.
		Intent done = AppRunner.nextStarted(8000);
		assertEquals(PublishSucceedActivity.class.getName(), done.getComponent().getClassName());
		PublishSucceedActivity ok = AppRunner.launch(done);
		ListView list = (ListView) ok.findViewById(R.id.search_line_listview);
		assertEquals(1, list.getAdapter().getCount());
		// The result lists the car lines that fit: only the one ending at 国贸商城, not the one to
		// 天安门.
		assertEquals(car.id, Integer.parseInt(((Map<?, ?>) list.getAdapter().getItem(0)).get("id").toString()));

		// The passenger's own line is read back from the store to check each field the form sent.
		List<Lines.Line> mine = server.store().lines.of(PSG, Lines.PASSENGER);
		assertEquals(1, mine.size());
		Lines.Line l = mine.get(0);
		assertEquals(done.getStringExtra("lineId"), String.valueOf(l.id));
		// startKey is the street of the device's first fix, and endKey is the address the picker
		// resolved.
		assertEquals("阜通东大街", l.startKey);
		assertEquals("朝阳区建国门外大街1号", l.endKey);
		// weekPeriod 0 marks a one-off trip, which carries the picked startDate.
		assertEquals(0, l.weekPeriod);
		assertEquals(day, l.startDate);
		assertEquals("08:30:00", l.startTime);
		assertEquals(1, l.vacantSeat);
		// The cash box clicked alone leaves payForm 2, and the ¥1.45 fare is stored as "1".
		assertEquals(2, l.payForm);
		assertEquals("1", l.cost);
		assertEquals("带一个箱子", l.remark);
		assertEquals(BEIJING, l.cityCode);
		// the car owner's side finds the request
		assertEquals(List.of(l), server.store().lines.near(Lines.PASSENGER, car.startLatitude, car.startLongitude,
				car.endLatitude, car.endLongitude, car.startTime, OWNER));
		// No gift event is taken, since this publisher was opened without a giftEventId.
		assertTrue(server.store().takenGiftEvents.isEmpty());

		// the request in her "my requests" (LineService.getMyPassengerLine)
		LineActivity lineTab = AppRunner.launch(LineActivity.class);
		// Entry 0 of the Line tab opens the passenger's own requests, which must hold just this
		// one.
		LinePassengerMyLineActivity requests = AppRunner.launch(LineJobsTest.pick(lineTab, 0, LinePassengerMyLineActivity.class));
		ListView myLines = LineJobsTest.list(requests, R.id.line_myline_listview, 1);
		assertEquals(l.id, Integer.parseInt(((Map<?, ?>) myLines.getAdapter().getItem(0)).get("id").toString()));
		// and in the car owner's Ground tab, which asks GroundService for the requests of his city
		server.store().find(OWNER).cityCode = BEIJING;
		// The app user is cleared and the owner's account stored, so the next launch logs him in.
		// The identity dialog is switched off by its preference.
		App.setUser(null);
		LaunchAndLoginTest.storeAccount(OWNER, "654321");
		PrefsWrapper.Prefs.putBoolean("not_show_identity_dialog", true);
		AppRunner.launch(LaunchAndLoginTest.launchWelcome());
		// waitShown passes once the owner's Ground tab lists the request's id.
		GroundTest.waitShown(AppRunner.launch(GroundActivity.class), String.valueOf(l.id));
	}

	@Test
	public void aCarOwnerPublishesAWeeklyLineWithAPassStationFromTheLineTabAndInvites() {
		// The passenger's request runs from 望京SOHO to 天安门 at 08:15. The owner's line below leaves
		// the same area at 08:00 for the same end, and the result screen must match the two.
		Lines.Line request = seed(PSG, Lines.PASSENGER, WANGJING, TIANANMEN, "08:15:00");
		// The owner is logged in by writing the user and a saved start (poi_0) into preferences,
		// without going through the launcher.
		logIn(OWNER, 2);
		savePoi(0, WANGJING);
		LineActivity lineTab = AppRunner.launch(LineActivity.class);
		lineTab.findViewById(R.id.btn_publish_line).performClick();
		GroundPublisherActivity pub = AppRunner.launch(AppRunner.nextStarted(3000));
		// Opened from the Line tab, the form is the car owner's: its title and seat label differ
		// from the passenger's.
		assertEquals("发布拼车线路", text(pub, R.id.common_header_tv_title));
		assertEquals("剩余座位", text(pub, R.id.ground_publish_tv_seatCount));

		// the start picked on the map, where it opens (the saved start); the end typed: a place
		// suggestion, the positions and the route's price
		pub.findViewById(R.id.ground_publish_start_station_map_button).performClick();
		Intent mapIntent = AppRunner.nextStarted(1000);
		// The map picker opens on the saved start and resolves its address after a short run. Its
		// result must be handed to the publisher by hand, because the two activities are driven
		// separately.
		GetMapPointActivity map = Robolectric.buildActivity(GetMapPointActivity.class, mapIntent).setup().get();
		AppRunner.run(100);
		map.findViewById(R.id.get_map_point_poisition).performClick();
		shadowOf(pub).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		assertEquals("朝阳区阜通东大街6号", text(pub, R.id.ground_publish_start_station_edit));
		// its suggestion first: the screen's place search hands its answer to the edit last typed in
		AutoCompleteTextView start = (AutoCompleteTextView) pub.findViewById(R.id.ground_publish_start_station_edit);
		// The same address must also be the first entry in the start edit's drop-down.
		RegisterTest.waitFor(() -> start.getAdapter() != null && start.getAdapter().getCount() > 0
				&& "朝阳区阜通东大街6号".equals(start.getAdapter().getItem(0).toString()));
		AutoCompleteTextView end = (AutoCompleteTextView) pub.findViewById(R.id.ground_publish_end_station_edit);
		end.setText("天安门");
		// Typing the end triggers a place search and a new route: 12 km gives 100 + 12 * 5 = 160,
		// shown as ¥1.60.
		RegisterTest.waitFor(() -> end.getAdapter() != null && "12公里".equals(text(pub, R.id.ground_publish_distance)));
		assertEquals("天安门", end.getAdapter().getItem(0).toString());
		assertEquals("¥1.60", text(pub, R.id.ground_publish_avg_money_edit));

		// a pass station added on its own screen
		passStations(pub, "国贸商城");
		// Start, end and the added pass station make three stops. The wait ends once the third one
		// has a location (non-zero latitude).
		RegisterTest.waitFor(() -> pub.lineStops.size() == 3 && pub.lineStops.get(2).getBdLatitude() != 0);

		// weekly on Monday to Thursday
		pub.findViewById(R.id.ground_publish_one_week_button).performClick();
		pub.findViewById(R.id.ground_publish_week_button).performClick();
		Dialog days = ShadowDialog.getLatestDialog();
		((CheckBox) days.findViewById(R.id.msg_dialog_check_5)).setChecked(false);
		days.findViewById(R.id.positiveButton).performClick();
		assertEquals("周一至周四", text(pub, R.id.ground_publish_week_button));
		pickTime(pub, 8, 0);
		// Both pay boxes clicked end in payForm 3.
		pub.findViewById(R.id.ground_publish_tanka_pay_checkbox).performClick();
		pub.findViewById(R.id.ground_publish_cash_checkbox).performClick();
		pub.findViewById(R.id.publish_button).performClick();

		Intent done = AppRunner.nextStarted(8000);
		PublishSucceedActivity ok = AppRunner.launch(done);
		ListView list = (ListView) ok.findViewById(R.id.search_line_listview);
		assertEquals(1, list.getAdapter().getCount());
		// The result lists the passenger request this line fits.
		assertEquals(request.id, Integer.parseInt(((Map<?, ?>) list.getAdapter().getItem(0)).get("id").toString()));

		Lines.Line l = server.store().lines.of(OWNER, Lines.CAR_OWNER).get(0);
		assertEquals("朝阳区阜通东大街6号", l.startKey);
		assertEquals("天安门", l.endKey);
		// passKey names the pass station, and the stored stops put it at index 1, between start
		// and end, with 国贸's latitude.
		assertEquals("国贸商城", l.passKey());
		assertEquals(39.914900, l.stops.get(1).getBdLatitude(), 1e-6);
		// A weekly line keeps a weekday mask and no startDate. It has 3 free seats, and its ¥1.60
		// fare is stored as "2".
		assertEquals(0x0F, l.weekPeriod);
		assertNull(l.startDate);
		assertEquals("08:00:00", l.startTime);
		assertEquals(3, l.vacantSeat);
		assertEquals(3, l.payForm);
		assertEquals("2", l.cost);
		// the passenger's side finds the line
		assertEquals(List.of(l), server.store().lines.near(Lines.CAR_OWNER, request.startLatitude,
				request.startLongitude, request.endLatitude, request.endLongitude, request.startTime, PSG));

		// Invite carries the new line's id to the invite screen.
		ok.findViewById(R.id.invite_button).performClick();
		Intent invite = AppRunner.nextStarted(1000);
		assertEquals(InviteShareCarActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals(String.valueOf(l.id), invite.getStringExtra("lineId"));

		// the line in his "my lines" (LineService.getMyCarLine)
		LineCarownerMyLineActivity mine = AppRunner.launch(LineJobsTest.pick(lineTab, 0, LineCarownerMyLineActivity.class));
		ListView myLines = LineJobsTest.list(mine, R.id.line_myline_listview, 1);
		assertEquals(l.id, Integer.parseInt(((Map<?, ?>) myLines.getAdapter().getItem(0)).get("id").toString()));
		// and in the passenger's Ground tab, which asks GroundService for the car lines of her city
		server.store().find(PSG).cityCode = BEIJING;
		// The same account swap as in the first test, this time to the passenger.
		App.setUser(null);
		LaunchAndLoginTest.storeAccount(PSG, "123456");
		PrefsWrapper.Prefs.putBoolean("not_show_identity_dialog", true);
		AppRunner.launch(LaunchAndLoginTest.launchWelcome());
		GroundTest.waitShown(AppRunner.launch(GroundActivity.class), String.valueOf(l.id));
	}

	@Test
	public void aRefusedLineLeavesTheFormAsItWasToMendAndSendAgain() {
		logIn(OWNER, 2);
		savePoi(0, WANGJING);
		GroundPublisherActivity pub = openPublisher(new Intent());
		RegisterTest.type(pub, R.id.ground_publish_start_station_edit, "望京SOHO");
		RegisterTest.type(pub, R.id.ground_publish_end_station_edit, "天安门");
		// No place search can locate "火星". Publishing is then refused with a toast and stores no
		// line, while the form keeps what was typed.
		passStations(pub, "火星");
		RegisterTest.waitFor(() -> text(pub, R.id.ground_publish_avg_money_edit).length() > 0);
		pub.findViewById(R.id.publish_button).performClick();
		RegisterTest.waitFor(() -> "无法确定站点位置，请重新选择".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.store().lines.of(OWNER, Lines.CAR_OWNER).isEmpty());

		// the end changed, the unknown pass station taken out, sent again
		RegisterTest.type(pub, R.id.ground_publish_end_station_edit, "国贸商城");
		// The form is mended in place: the end is changed to 国贸商城 and the pass station taken out,
		// with no new screen.
		passStations(pub, null);
		// Two stops are left, and the end is located at GUOMAO's exact latitude before the form is
		// sent.
		RegisterTest.waitFor(() -> pub.lineStops.size() == 2 && pub.lineStops.get(1).getBdLatitude() == (Double) GUOMAO[2]);
		pub.findViewById(R.id.publish_button).performClick();
		assertNotNull(AppRunner.nextStarted(8000));
		Lines.Line l = server.store().lines.of(OWNER, Lines.CAR_OWNER).get(0);
		assertEquals("国贸商城", l.endKey);
		// With no pass station, passKey is empty rather than null.
		assertEquals("", l.passKey());
	}

	@Test
	public void thePriceFollowsTheRouteDistanceWithEachFull30KmAsABlock() {
		logIn(PSG, 1);
		// Saved start (poi_0) and home (poi_1) fill the passenger form's start and end on their
		// own.
		savePoi(0, AIRPORT);
		savePoi(1, WEST_STATION);
		GroundPublisherActivity pub = openPublisher(new Intent().putExtra("publish_type", 1));
		RegisterTest.waitFor(() -> text(pub, R.id.ground_publish_avg_money_edit).length() > 0);
		assertEquals("30公里", text(pub, R.id.ground_publish_distance));
		// one 30 km block: 150 + 100, no km left over
		assertEquals("¥2.50", text(pub, R.id.ground_publish_avg_money_edit));

		// another end city picked: the city stands for the end station
		pub.findViewById(R.id.btn_city_end).performClick();
		Intent open = AppRunner.nextStarted(1000);
		// The city list is built from the tap's intent. Item 2 is 上海, and its result is handed
		// back to the form by hand.
		CityListActivity cities = Robolectric.buildActivity(CityListActivity.class, open).setup().get();
		ListView list = (ListView) cities.findViewById(R.id.city_listview);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		shadowOf(pub).receiveResult(open, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals("上海", text(pub, R.id.btn_city_end));
		// The route now runs to another city, so the new distance is awaited before the price is
		// read.
		RegisterTest.waitFor(() -> "1074公里".equals(text(pub, R.id.ground_publish_distance)));
		// 35 blocks and 24 km: 35 * 150 + 100 + 24 * 5
		assertEquals("¥54.70", text(pub, R.id.ground_publish_avg_money_edit));
	}

	@Test
	public void mistakesInTheFormPublishNothing() {
		logIn(PSG, 1);
		savePoi(0, WANGJING);
		savePoi(1, GUOMAO);
		GroundPublisherActivity pub = openPublisher(new Intent().putExtra("publish_type", 1));
		// The saved places fill the form, so only its fare needs waiting for.
		RegisterTest.waitFor(() -> text(pub, R.id.ground_publish_avg_money_edit).length() > 0);
		View publish = pub.findViewById(R.id.publish_button);

		// a start time already past today
		Calendar past = Calendar.getInstance();
		// Two minutes ago, written straight into the date and time buttons in the formats the form
		// reads (yyyy-M-d and H:mm), so the start time is already past.
		past.add(Calendar.MINUTE, -2);
		pub.weekButton.setText(new SimpleDateFormat("yyyy-M-d").format(past.getTime()));
		pub.startTimeButton.setText(new SimpleDateFormat("H:mm").format(past.getTime()));
		publish.performClick();
		assertEquals("出发时间已过期", ShadowToast.getTextOfLatestToast());

		// a periodic line with no weekday
		pickTime(pub, 8, 0);
		// A periodic choice with every weekday box cleared leaves the week button blank, and
		// publishing that must be refused.
		pub.findViewById(R.id.ground_publish_two_week_button).performClick();
		pub.findViewById(R.id.ground_publish_week_button).performClick();
		Dialog days = ShadowDialog.getLatestDialog();
		for (int id : new int[] { R.id.msg_dialog_check_1, R.id.msg_dialog_check_2, R.id.msg_dialog_check_3,
				R.id.msg_dialog_check_4, R.id.msg_dialog_check_5 })
			((CheckBox) days.findViewById(id)).setChecked(false);
		days.findViewById(R.id.positiveButton).performClick();
		assertEquals("", text(pub, R.id.ground_publish_week_button));
		publish.performClick();

		// no end station, no start time
		pub.findViewById(R.id.ground_publish_only_button).performClick();
		((TextView) pub.findViewById(R.id.ground_publish_end_station_edit)).setText("");
		// Next comes a one-off trip with no end station, then one with no start time. Only the
		// first mistake's toast is asserted; the rest are judged by the final check.
		publish.performClick();
		((TextView) pub.findViewById(R.id.ground_publish_end_station_edit)).setText("国贸商城");
		pub.startTimeButton.setText("");
		publish.performClick();

		// After 1.5 s nothing has been started and the store holds no passenger line, so none of
		// the four clicks published.
		AppRunner.run(1500);
		assertNull(AppRunner.nextStarted(0));
		assertTrue(server.store().lines.of(PSG, Lines.PASSENGER).isEmpty());
	}

	@Test
	public void aMonthlyLineKeepsItsWeekdaysAndTheServerChecksDatesAndWeekdays() {
		logIn(PSG, 1);
		savePoi(0, WANGJING);
		savePoi(1, GUOMAO);
		GroundPublisherActivity pub = openPublisher(new Intent().putExtra("publish_type", 1));
		RegisterTest.waitFor(() -> text(pub, R.id.ground_publish_avg_money_edit).length() > 0);
		// The monthly choice needs no weekday picking: it is stored as all five weekdays (0x1F)
		// with no startDate.
		pub.findViewById(R.id.ground_publish_month_button).performClick();
		pickTime(pub, 7, 45);
		pub.findViewById(R.id.publish_button).performClick();
		assertNotNull(AppRunner.nextStarted(8000));
		Lines.Line monthly = server.store().lines.of(PSG, Lines.PASSENGER).get(0);
		assertEquals(0x1F, monthly.weekPeriod);
		assertNull(monthly.startDate);

		// From here the API is called directly with form() maps, so the server's own checks are
		// seen without the screen's checks.
		UserLineApi api = new UserLineApi();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		// Calendar months count from 0, hence + 1; the date is built unpadded, like the form's
		// buttons.
		String yesterday = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
		RequestResult r = api.addPassengerLine(form(0, yesterday));
		// Yesterday is refused with code 4101 and the expired-time message.
		assertEquals(4101, r.getCode());
		assertEquals("出发时间已过期", r.getMsg());
		// A startDate that is not a date, and a weekPeriod of 0x80 with no date, are each refused
		// with their own message. The store still holds only the monthly line.
		assertEquals("请选择出发日期", api.addPassengerLine(form(0, "每月 31")).getMsg());
		assertEquals("请选择出发的星期", api.addPassengerLine(form(0x80, null)).getMsg());
		assertEquals(1, server.store().lines.of(PSG, Lines.PASSENGER).size());
		// Adding two days to yesterday gives tomorrow.
		c.add(Calendar.DAY_OF_MONTH, 2);
		String tomorrow = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
		assertTrue(api.addPassengerLine(form(0, tomorrow)).isCorrect());
		// The unpadded date that was sent is stored zero-padded as yyyy-MM-dd.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()),
				server.store().lines.of(PSG, Lines.PASSENGER).get(1).startDate);
	}

	@Test
	public void aLineGiftNoticeOpensThePublisherAndPublishingTakesThatGift() {
		logIn(PSG, 1);
		savePoi(0, WANGJING);
		savePoi(1, GUOMAO);
		// A type 4 notice whose JSON names event 7 as an untaken line gift. Tapping its content
		// opens the publisher with giftEventId 7.
		Notify gift = new Notify();
		gift.setType(4);
		gift.setTitle("发布路线送积分");
		gift.setContent("发布一条路线即可领取");
		gift.setBeginDate("2026-12-01 10:00:00.0");
		gift.setJsonData("{\"eventId\":7,\"takeType\":\"line\",\"takeState\":\"untake\"}");
		NotifyAssistActivity notices = Robolectric.buildActivity(NotifyAssistActivity.class).setup().get();
		// The adapter gets the notice directly and its row is built by hand, so the row's click
		// handling is what is exercised.
		NotifyAssistAdapter adapter = new NotifyAssistAdapter(notices, Collections.singletonList(gift));
		View row = adapter.getView(0, null, new ListView(notices));
		row.findViewById(R.id.tv_chatcontent).performClick();
		Intent open = AppRunner.nextStarted(1000);
		assertEquals(7, open.getIntExtra("giftEventId", -1));
		GroundPublisherActivity pub = AppRunner.launch(open);
		RegisterTest.type(pub, R.id.ground_publish_start_station_edit, "望京SOHO");
		RegisterTest.type(pub, R.id.ground_publish_end_station_edit, "国贸商城");
		RegisterTest.waitFor(() -> text(pub, R.id.ground_publish_avg_money_edit).length() > 0);
		pickDate(pub, 1);
		pub.findViewById(R.id.publish_button).performClick();
		assertNotNull(AppRunner.nextStarted(8000));
		// Publishing from that publisher records event 7 as taken by the passenger.
		assertEquals(Collections.singleton(7), server.store().takenGiftEvents.get(PSG));
	}

	/** a request the stand-in's API gets from the publisher, from 望京SOHO to 国贸商城 at 09:00 */
	static HashMap<String, Object> form(int weekPeriod, String startDate) {
		// Holds the keys the publisher sends. Only weekPeriod and startDate vary, and a null
		// startDate leaves that key out.
		HashMap<String, Object> f = new HashMap<String, Object>();
		f.put("cityCode", BEIJING);
		f.put("username", PSG);
		f.put("lineName", "上班");
		f.put("weekPeriod", weekPeriod);
		if (startDate != null)
			f.put("startDate", startDate);
		f.put("startTime", "9:00");
		f.put("vacantSeat", 1);
		f.put("startKey", WANGJING[0]);
		f.put("startLatitude", WANGJING[2]);
		f.put("startLongitude", WANGJING[3]);
		f.put("endKey", GUOMAO[0]);
		f.put("endLatitude", GUOMAO[2]);
		f.put("endLongitude", GUOMAO[3]);
		f.put("payForm", 1);
		// cost is sent with the yuan sign, as the fare edit shows it.
		f.put("cost", "¥1.45");
		f.put("remark", "");
		return f;
	}

	/** on the pass stations' screen opened from the form: adds the station, or (null) takes the first out; then 确定 */
	static void passStations(GroundPublisherActivity pub, String add) {
		// The pass station screen is driven by view position: under the content view's first
		// child, child 1 adds a station and child 2 confirms. A layout change there breaks this
		// helper.
		pub.findViewById(R.id.ground_publish_add_pass_button).performClick();
		Intent open = AppRunner.nextStarted(1000);
		PublishAddPassListActivity pass = Robolectric.buildActivity(PublishAddPassListActivity.class, open).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) ((ViewGroup) pass.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		if (add == null) {
			pass.findViewById(R.id.publish_pass_station_delete).performClick();
		} else {
			root.getChildAt(1).performClick();
			RegisterTest.type(pass, R.id.publish_pass_station_edit, add);
		}
		root.getChildAt(2).performClick();
		// The pass screen's result is delivered to the form by hand; the callers then wait on
		// pub.lineStops.
		shadowOf(pub).receiveResult(open, shadowOf(pass).getResultCode(), shadowOf(pass).getResultIntent());
	}

	static GroundPublisherActivity openPublisher(Intent extras) {
		// Extras are copied onto an explicit intent. The tests pass an empty Intent with the owner
		// logged in, and publish_type 1 for the passenger.
		return AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), GroundPublisherActivity.class).putExtras(extras));
	}

	static void logIn(String phone, int role) {
		// Marks the user as logged in, both in App and in preferences, without asking the server.
		// Role 1 gets the passenger's password, any other role the owner's.
		User user = new User();
		user.setUsername(phone);
		user.setPassword(role == 1 ? "123456" : "654321");
		user.setPhone(phone);
		user.setRole(role);
		user.getCity().setCityCode(BEIJING);
		App.setUser(user);
		user.saveToPrefs(RuntimeEnvironment.getApplication());
	}

	/** a saved place (0 start, 1 home, 2 work) as the Ground tab keeps it */
	static void savePoi(int type, Object[] place) {
		UserPoi p = new UserPoi();
		// The place name fills both the POI key and the address. The JSON goes under poi_<type>,
		// the key the first test finds the home under.
		p.setBdPOIKey((String) place[0]);
		p.setAddress((String) place[0]);
		p.setDistrict((String) place[1]);
		p.setCityCode(BEIJING);
		p.setBdLatitude((Double) place[2]);
		p.setBdLongitude((Double) place[3]);
		PrefsWrapper w = new PrefsWrapper(RuntimeEnvironment.getApplication());
		w.putString("poi_" + type, p.toJson(), false);
		w.close();
	}

	/** an open line in the store, Monday to Friday */
	Lines.Line seed(String owner, int role, Object[] from, Object[] to, String time) {
		// Each seeded line has three seats, payForm 3 and cost "20". Its two stops and its
		// separate start and end fields are filled from the same two places.
		Lines.Line l = new Lines.Line();
		l.role = role;
		l.username = owner;
		l.cityCode = BEIJING;
		l.lineName = "上班";
		l.weekPeriod = 0x1F;
		l.startTime = time;
		l.vacantSeat = 3;
		l.payForm = 3;
		l.cost = "20";
		for (Object[] p : new Object[][] { from, to }) {
			LineStop s = new LineStop(0, 0, 0, BEIJING, (String) p[1], (String) p[0], (String) p[0], (Double) p[2], (Double) p[3]);
			l.stops.add(s);
		}
		l.startKey = (String) from[0];
		l.endKey = (String) to[0];
		l.startLatitude = (Double) from[2];
		l.startLongitude = (Double) from[3];
		l.endLatitude = (Double) to[2];
		l.endLongitude = (Double) to[3];
		// The store's add returns the line with its id, which the tests compare with the ids on
		// the result screens.
		return server.store().lines.add(l);
	}

	/** picks the date days from today in the one-off date picker; answers it as the server keeps it */
	static String pickDate(GroundPublisherActivity pub, int days) {
		// On a one-off form the week button opens a date picker. The date is set and confirmed,
		// and the main looper is idled so the form shows it before returning.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		pub.findViewById(R.id.ground_publish_week_button).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// yyyy-MM-dd, the form the store keeps in startDate.
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	static void pickTime(GroundPublisherActivity pub, int hour, int minute) {
		// Opens the time picker, sets and confirms it, then idles the main looper so the start
		// time button is updated when this returns.
		pub.findViewById(R.id.ground_publish_start_time_button).performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

/*
 * Drives the home screen's Ground tab under Robolectric against a BackendServer started fresh for
 * each test. Each test seeds users and lines in the server's store, then logs in through
 * WelcomActivity via openGround. It then clicks views and waits until both the app's state and the
 * server's records match. The helpers line, shownIds and waitShown build store lines and read back
 * the ids the list adapter holds, while drag and tapMarker synthesise touch sequences on the
 * MapView. setUp fixes the device location through a system property, and tearDown clears it,
 * closes the activities and stops the server, so no state carries from one test to the next.
 */
package com.briverel.ui;

import static com.briverel.ui.RegisterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.BusinessLoc;
import com.briverel.api.model.UserPoi;
import com.briverel.server.BackendServer;
import com.briverel.server.Lines;
import com.briverel.utils.PrefsWrapper;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J8 identity, J9 lines near me, J10 map markers: the home map tab against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroundTest {
	/**
	 * PHONE is the account most tests log in as; its password differs from the other two, and
	 * openGround picks the password by checking for PHONE.
	 */
	static final String PHONE = "13800000001", OWNER = "13800000002", PASSENGER = "13800000003";
	/** 华强北 and 深圳北站 (Shenzhen, the accounts' default city 440300) */
	static final double[] HUAQIANG = { 22.5494, 114.0917 }, SZ_NORTH = { 22.6153, 114.0358 };
	/**
	 * Replaced in every setUp, so each test sees an empty store apart from what it adds itself.
	 */
	BackendServer server;

	@Before
	public void setUp() throws Exception {
		// Drops any user left in the static App by an earlier test, so login has to come from the
		// stored account.
		App.setUser(null);
		// The location is given as "lat,lon" built from HUAQIANG; the map test later expects the
		// map centre at HUAQIANG's latitude, and the nearest-first order is measured from this
		// point.
		System.setProperty("briverel.location", HUAQIANG[0] + "," + HUAQIANG[1]);
		// The store behind this server is what the tests seed and inspect; every assertion on
		// server roles, POIs and clicks reads it.
		server = BackendServer.start().useInApp();
		// The passwords here must match the ones openGround stores: "secret1" for PHONE and "pw"
		// for the others.
		server.store().addUser(PHONE, "secret1", "小王", 1, 1);
		server.store().addUser(OWNER, "pw", "李师傅", 1, 2);
		server.store().addUser(PASSENGER, "pw", "小张", 0, 1);
	}

	@After
	public void tearDown() {
		AppRunner.closeAll();
		// Clearing the property keeps this location from reaching tests in other classes.
		System.clearProperty("briverel.location");
		server.stop();
	}

	/** A line stored as the publisher would store it. */
	static Lines.Line line(BackendServer server, int role, String owner, String city, double[] from, double[] to,
			String startKey, String endKey, String startTime) {
		// Fills only the fields the Ground list and popups read; the date, cost and seat count are
		// the same for every line.
		Lines.Line l = new Lines.Line();
		l.role = role;
		l.username = owner;
		l.cityCode = city;
		l.startKey = startKey;
		l.endKey = endKey;
		l.startLatitude = from[0];
		l.startLongitude = from[1];
		l.endLatitude = to[0];
		l.endLongitude = to[1];
		l.startTime = startTime;
		l.startDate = "2026-12-17";
		l.cost = "10";
		l.vacantSeat = 3;
		// The store hands back the added line; tests read its id to compare with what the list
		// shows.
		return server.store().lines.add(l);
	}

	/** Logs in at launch (the stored account), opens home and its Ground tab. */
	static ActivityController<GroundActivity> openGround(String username, boolean identityChosen) {
		// Uses the same password rule as setUp, so any other username gets "pw".
		LaunchAndLoginTest.storeAccount(username, username.equals(PHONE) ? "secret1" : "pw");
		// When set, this preference stops the first-run identity dialog; tests that pass false
		// expect that dialog to be the latest one shown.
		if (identityChosen)
			PrefsWrapper.Prefs.putBoolean("not_show_identity_dialog", true);
		AppRunner.launch(WelcomActivity.class);
		// Waits up to 8 s for WelcomActivity to finish logging in and start the next screen, which
		// must be HomeActivity.
		Intent home = AppRunner.nextStarted(8000);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		HomeActivity h = AppRunner.launch(home);
		// The Ground tab is built through its own controller so that tests can pause and resume it
		// like a tab switch.
		return Robolectric.buildActivity(GroundActivity.class, new Intent(h, GroundActivity.class)).setup();
	}

	static ListView list(GroundActivity g) {
		// The pull-to-refresh widget wraps the real ListView; its adapter is the one holding the
		// row maps with an "id" key.
		return ((PullToRefreshListView) g.findViewById(R.id.ground_listview)).getRefreshableView();
	}

	/** Waits until the Ground list shows the lines of these ids, in this order ("3,1"). */
	static void waitShown(GroundActivity g, String ids) {
		// Polls until the comma-joined ids equal the wanted string; any other order or extra row
		// keeps it waiting.
		waitFor(() -> ids.equals(shownIds(g)));
	}

	static String shownIds(GroundActivity g) {
		// A null adapter yields "" so waiting goes on; items with ids 3 and 1 yield "3,1".
		Adapter a = list(g).getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; a != null && i < a.getCount(); i++)
			b.append(i == 0 ? "" : ",").append(((Map<?, ?>) a.getItem(i)).get("id"));
		return b.toString();
	}

	@Test
	public void theFirstRunDialogTheGroundSwitchAndTheMoreRowSetTheRoleHereAndOnTheServer() {
		// A car-owner line and a passenger line on the same route, so the shown id tells which
		// role the list is serving.
		int car = line(server, 2, OWNER, "440300", SZ_NORTH, HUAQIANG, "深圳北站", "华强北", "08:00:00").id;
		int psg = line(server, 1, PASSENGER, "440300", SZ_NORTH, HUAQIANG, "深圳北站", "华强北", "08:00:00").id;
		ActivityController<GroundActivity> tab = openGround(PHONE, false);
		GroundActivity g = tab.get();
		// identityChosen is false, so the first-run dialog is showing; its car-owner button sets
		// role 2.
		ShadowDialog.getLatestDialog().findViewById(R.id.carowner_button).performClick();
		// The local user changes at once, while the server's copy is updated asynchronously and
		// has to be waited for.
		assertEquals(2, App.getUser().getRole());
		waitFor(() -> server.store().find(PHONE).role == 2);
		// As a car owner (role 2) the list shows only the passenger line.
		waitShown(g, String.valueOf(psg));
		assertEquals("顺路乘客", HomeActivity.groundButton.getText().toString());

		g.findViewById(R.id.ground_role_switch_layout).performClick();
		// Item 0 of the role-switch dialog picks passenger (role 1), after which only the car line
		// is listed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> server.store().find(PHONE).role == 1);
		waitShown(g, String.valueOf(car));
		assertEquals("我是乘客", ((TextView) g.findViewById(R.id.ground_role_switch)).getText().toString());

		// the More tab's row; back on the Ground tab its list follows the new role
		MoreActivity more = AppRunner.launch(MoreActivity.class);
		more.findViewById(R.id.center_identity_layout).performClick();
		// Item 1 of the More tab's identity dialog picks car owner (role 2) again.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> server.store().find(PHONE).role == 2);
		// Pausing and resuming the tab stands for coming back to it; the list is then expected to
		// follow the role chosen on the More tab.
		tab.pause().resume();
		waitShown(g, String.valueOf(psg));
		// The role is also expected in the user saved in preferences, not only in App's user.
		assertEquals(2, com.briverel.model.User.fromPrefs(g).getRole());
	}

	@Test
	public void theFirstRunDialogsPassengerButtonMakesAPassengerAndNotShowKeepsItAway() {
		// The server starts with PHONE as a car owner, so picking passenger in the dialog is a
		// real change.
		server.store().find(PHONE).role = 2;
		int car = line(server, 2, OWNER, "440300", SZ_NORTH, HUAQIANG, "深圳北站", "华强北", "08:00:00").id;
		line(server, 1, PASSENGER, "440300", SZ_NORTH, HUAQIANG, "深圳北站", "华强北", "08:00:00");
		GroundActivity g = openGround(PHONE, false).get();
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog's checkbox is ticked before choosing, so the dialog should not come back.
		d.findViewById(R.id.checkbox).performClick();
		d.findViewById(R.id.passenger_button).performClick();
		assertEquals(1, App.getUser().getRole());
		assertEquals("顺路车辆", HomeActivity.groundButton.getText().toString());
		waitFor(() -> server.store().find(PHONE).role == 1);
		waitShown(g, String.valueOf(car));

		// A second Ground screen starts no new dialog: the latest dialog is still the first one,
		// and it is closed.
		AppRunner.launch(new Intent(g, GroundActivity.class));
		assertSame(d, ShadowDialog.getLatestDialog());
		assertFalse(d.isShowing());
	}

	@Test
	public void aPassengerSeesTheCarLinesNearHimOpensOneAndSwitchesToTheMap() {
		// "far" starts at SZ_NORTH and "near" starts at the user's location; both belong to other
		// car owners in his city.
		int far = line(server, 2, OWNER, "440300", SZ_NORTH, HUAQIANG, "深圳北站", "华强北", "08:00:00").id;
		int near = line(server, 2, OWNER, "440300", HUAQIANG, SZ_NORTH, "华强北", "深圳北站", "18:00:00").id;
		line(server, 2, OWNER, "440100", HUAQIANG, SZ_NORTH, "广州塔", "广州南站", "08:00:00"); // another city
		line(server, 1, PASSENGER, "440300", HUAQIANG, SZ_NORTH, "华强北", "深圳北站", "08:00:00"); // a request
		line(server, 2, PHONE, "440300", HUAQIANG, SZ_NORTH, "华强北", "深圳北站", "08:00:00"); // his own
		GroundActivity g = openGround(PHONE, true).get();
		// the location fix reached the server; choosing the role again reloads: the line starting nearest him first
		waitFor(() -> server.groundService().getUserPoi(PHONE, 0).getObj("poi") != null);
		g.findViewById(R.id.ground_role_switch_layout).performClick();
		// Picking passenger again reloads the list; only the two lines of other owners in city
		// 440300 appear, with near first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitShown(g, near + "," + far);

		// Clicking row 0 opens the car owner's detail screen, with the id of the near line as its
		// "id" extra.
		list(g).performItemClick(list(g).getAdapter().getView(0, null, list(g)), 0, 0);
		Intent detail = AppRunner.nextStarted(1000);
		assertEquals(CarownerDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(near, detail.getIntExtra("id", 0));

		// Toggling to the map changes the button's text to the list label; AppRunner.run gives the
		// map view time to appear.
		g.findViewById(R.id.ground_changed_mapview).performClick();
		AppRunner.run(500);
		assertEquals(View.VISIBLE, g.findViewById(R.id.ground_view_map).getVisibility());
		assertEquals("列表", ((TextView) g.findViewById(R.id.ground_changed_mapview)).getText().toString());
		MapView map = (MapView) g.findViewById(R.id.ground_mapview);
		// getLatitudeE6 counts millionths of a degree, so dividing by 1e6 gives degrees; 22549400
		// / 1e6 = 22.5494 matches HUAQIANG within 1e-5.
		assertEquals(HUAQIANG[0], map.getMapCenter().getLatitudeE6() / 1e6, 1e-5);
		assertEquals("深圳市福田区华强北路", ((TextView) g.findViewById(R.id.position_text)).getText().toString());
	}

	@Test
	public void markersOfUsersAndBusinessesOpenTheirPopupsAndTheCallButtonDials() {
		UserPoi there = new UserPoi();
		// A POI for OWNER at 22.5600, 114.0900; the later tap uses the same point in
		// micro-degrees.
		there.setType(0);
		there.setBdLatitude(22.5600);
		there.setBdLongitude(114.0900);
		server.groundService().addUserPoi(OWNER, there);
		// OWNER's one line is what the popup's line list should hold.
		line(server, 2, OWNER, "440300", HUAQIANG, SZ_NORTH, "华强北", "深圳北站", "08:00:00");
		BusinessLoc shop = new BusinessLoc();
		shop.setName("车之家养护");
		shop.setAddr("华强北路1号");
		shop.setPhone("075512345678");
		shop.setBdLatitude(22.5450);
		shop.setBdLongitude(114.0950);
		server.store().businesses.add(shop);
		GroundActivity g = openGround(PHONE, true).get();
		g.findViewById(R.id.ground_changed_mapview).performClick();
		MapView map = (MapView) g.findViewById(R.id.ground_mapview);
		// Touch coordinates come from the view's size, and g.mapReady must be true before the drag
		// means anything.
		waitFor(() -> map.getWidth() > 0 && g.mapReady);

		// Drags 40 pixels down from the centre; afterwards three overlays are expected on the map.
		drag(map, 0, 40);
		waitFor(() -> map.getOverlays().size() == 3);
		// 22560000 and 114090000 are the POI's 22.5600 and 114.0900 in micro-degrees; the car
		// marker's height places the tap on its picture.
		tapMarker(map, new GeoPoint(22560000, 114090000), g.getResources().getDrawable(R.drawable.map_marker_car).getIntrinsicHeight());
		// The user popup's title is the username followed by the car-owner suffix.
		assertEquals(OWNER + "(车主)", popupText(map, R.id.map_pop_list_view_title));
		// the popup lists the owner's lines (LineService.getMyCarLine)
		ListView lines = (ListView) map.findViewById(R.id.map_pop_list_view_listview);
		// The line list appears only once its data has loaded, so the count is read after it is
		// visible.
		waitFor(() -> lines.getVisibility() == View.VISIBLE);
		assertEquals(1, lines.getAdapter().getCount());
		assertEquals("华强北--深圳北站", ((TextView) lines.getAdapter().getView(0, null, lines)
				.findViewById(R.id.map_pop_list_item_station)).getText().toString());
		((View) map.findViewById(R.id.map_pop_list_view_title).getParent().getParent()).performClick();
		Intent info = AppRunner.nextStarted(1000);
		assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(OWNER, info.getStringExtra("username"));
		assertNull(map.findViewById(R.id.map_pop_list_view_title));

		// 22545000 and 114095000 are the shop's 22.5450 and 114.0950 in micro-degrees; the
		// business marker has its own drawable height.
		tapMarker(map, new GeoPoint(22545000, 114095000), g.getResources().getDrawable(R.drawable.map_marker_business).getIntrinsicHeight());
		assertEquals("车之家养护", popupText(map, R.id.map_pop_list_view_title));
		((View) map.findViewById(R.id.map_pop_txt_phone).getParent()).performClick();
		Intent dial = AppRunner.nextStarted(1000);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:075512345678", dial.getDataString());
		waitFor(() -> server.groundService().clicks.size() == 1);
		assertEquals("075512345678", server.groundService().clicks.get(0).get("toUser"));
		assertEquals(PHONE, server.groundService().clicks.get(0).get("user"));
	}

	static void drag(MapView map, int dx, int dy) {
		// All three events share a down time of t, with event times 50 ms apart, so the sequence
		// reads as one gesture starting at the view's centre.
		long t = SystemClock.uptimeMillis();
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** centres the map on the marker's point and taps the middle of its picture */
	static void tapMarker(MapView map, GeoPoint p, int markerHeight) {
		// After centring, the marker's point sits at the view's centre.
		map.getController().setCenter(p);
		long t = SystemClock.uptimeMillis();
		// The tap goes half a marker height above the centre, which is the middle of the picture
		// when its bottom edge sits on the point.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f - markerHeight / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Lets the popup open before the caller looks for it.
		AppRunner.run(200);
	}

	static String popupText(MapView map, int id) {
		View v = map.findViewById(id);
		// The view must exist and be shown, so a popup left in the tree but hidden fails here.
		assertNotNull(v);
		assertTrue(v.isShown());
		return ((TextView) v).getText().toString();
	}
}

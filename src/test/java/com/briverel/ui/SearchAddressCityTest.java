/*
 * Runs the app's Ground and More screens under Robolectric against an in-process BackendServer to
 * check line search with geocoding, home and company addresses, the home quick search and choosing
 * a city. setUp seeds three accounts and a fixed position in a system property; each test then
 * adds car lines through GroundTest.line and walks the screens in order. The helpers take each
 * intent the app starts next and launch it with AppRunner, because screens opened this way are not
 * linked to each other. For the same reason giveResult passes a finished screen's result back by
 * hand. tearDown closes the screens, clears the property and stops the server.
 */
package com.briverel.ui;

import static com.briverel.ui.GroundTest.HUAQIANG;
import static com.briverel.ui.GroundTest.OWNER;
import static com.briverel.ui.GroundTest.PASSENGER;
import static com.briverel.ui.GroundTest.PHONE;
import static com.briverel.ui.GroundTest.SZ_NORTH;
import static com.briverel.ui.GroundTest.line;
import static com.briverel.ui.GroundTest.openGround;
import static com.briverel.ui.GroundTest.waitShown;
import static com.briverel.ui.RegisterTest.type;
import static com.briverel.ui.RegisterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.UserPoi;
import com.briverel.server.BackendServer;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.PrefsWrapper;

import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J11 search, J12 home and company address, J13 city: from the Ground and More tabs against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchAddressCityTest {
	/**
	 * Index 0 is the latitude and index 1 the longitude, as with SZ_NORTH and HUAQIANG, whose [0]
	 * goes to setBdLatitude. Only lines filed under city code 440100 use these points.
	 */
	static final double[] GZ_SOUTH = { 22.9950, 113.2762 }, GZ_TOWER = { 23.1125, 113.3311 };
	BackendServer server;

	@Before
	public void setUp() throws Exception {
		// Clears any user kept in the static App by an earlier test, so that openGround has to log
		// in afresh.
		App.setUser(null);
		// The position is written as "lat,lng" before any screen opens; tearDown clears it so it
		// does not leak into later test classes.
		System.setProperty("briverel.location", HUAQIANG[0] + "," + HUAQIANG[1]);
		// The backend is started and hooked into the app before the first request is made.
		server = BackendServer.start().useInApp();
		// PHONE is the account the tests log in as. OWNER and PASSENGER only own seeded lines and
		// appear in results.
		server.store().addUser(PHONE, "secret1", "小王", 1, 1);
		server.store().addUser(OWNER, "pw", "李师傅", 1, 2);
		server.store().addUser(PASSENGER, "pw", "小张", 0, 1);
	}

	@After
	public void tearDown() {
		AppRunner.closeAll();
		System.clearProperty("briverel.location");
		server.stop();
	}

	/** the Ground tab after the location fix reached the app (city, poi_0) */
	GroundActivity ground() {
		// Searching and the map buttons need the map to be set up, so the screen is returned only
		// after waitFor has seen mapReady turn true.
		GroundActivity g = openGround(PHONE, true).get();
		waitFor(() -> g.mapReady);
		return g;
	}

	static <T extends Activity> T next() {
		// Waits up to 3000 ms for the next intent the app starts and launches it as a real screen.
		// The type parameter lets the caller assign it to the screen class it expects; a different
		// screen fails with a ClassCastException at that assignment.
		return AppRunner.launch(AppRunner.nextStarted(3000));
	}

	/** hands the finished screen's result to the screen that started it for a result */
	static void giveResult(Activity from, Activity to) {
		// getNextStartedActivityForResult also removes the start it returns, so each request is
		// answered only once. If `to` started nothing for a result, this line throws.
		Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
		// `from` must already have called setResult, because its result code and data are read
		// here and delivered to `to` as if `from` had just finished.
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/**
	 * Joins the "id" value of each adapter row with commas, in list order: rows with ids 3 and 7
	 * give "3,7". With no adapter or no rows it returns "", which no single id equals. Every row
	 * is expected to be a Map.
	 */
	static String ids(ListView list) {
		Adapter a = list.getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; a != null && i < a.getCount(); i++)
			b.append(i == 0 ? "" : ",").append(((Map<?, ?>) a.getItem(i)).get("id"));
		return b.toString();
	}

	SearchLineActivity search(GroundActivity g, String from, String to, String time) {
		g.findViewById(R.id.ground_go_search).performClick();
		GroundSearchActivity form = next();
		// The stations go in through type, like user input. The time is written straight into the
		// field because it is a TextView.
		type(form, R.id.ground_search_start_station, from);
		type(form, R.id.ground_search_end_station, to);
		((TextView) form.findViewById(R.id.ground_search_time)).setText(time);
		form.findViewById(R.id.ground_search_button).performClick();
		return next();
	}

	@Test
	public void theSearchFormFindsTheCarLinesNearInPlaceAndTimeAndNewLineFillsThePublisher() {
		// Of the five lines, only this one should be found: same city code, same stations, an
		// owner's line, and a time close to the searched 08:10.
		int onTime = line(server, 2, OWNER, "440300", SZ_NORTH, HUAQIANG, "深圳北站", "华强北", "08:00:00").id;
		line(server, 2, OWNER, "440300", SZ_NORTH, HUAQIANG, "深圳北站", "华强北", "10:30:00"); // too late
		line(server, 2, OWNER, "440100", GZ_SOUTH, GZ_TOWER, "广州南站", "广州塔", "08:00:00"); // too far
		line(server, 1, PASSENGER, "440300", SZ_NORTH, HUAQIANG, "深圳北站", "华强北", "08:00:00"); // a request
		line(server, 2, PHONE, "440300", SZ_NORTH, HUAQIANG, "深圳北站", "华强北", "08:00:00"); // his own

		// the stations are typed: the app geocodes them before it searches
		SearchLineActivity found = search(ground(), "深圳北站", "华强北", "08:10");
		ListView list = (ListView) found.findViewById(R.id.search_line_listview);
		// The search answers asynchronously, so this polls until the list holds exactly this one
		// id; any of the other four lines showing up would make the string differ.
		waitFor(() -> String.valueOf(onTime).equals(ids(list)));
		assertEquals("搜索车主线路", ((TextView) found.findViewById(R.id.btn_title)).getText().toString());
		assertEquals(View.GONE, found.findViewById(R.id.tv_empty_hint).getVisibility());

		// Clicking the first row must start the line's detail screen with the line id as an "id"
		// extra.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(onTime, AppRunner.nextStarted(1000).getIntExtra("id", 0));

		// The new-line button passes the geocoded coordinates. sLat matching SZ_NORTH shows the
		// typed names were turned into the same points the lines were stored with.
		found.findViewById(R.id.btn_new_line).performClick();
		Intent publish = AppRunner.nextStarted(1000);
		assertEquals(SZ_NORTH[0], publish.getDoubleExtra("sLat", 0), 1e-4);
		assertEquals(HUAQIANG[1], publish.getDoubleExtra("eLng", 0), 1e-4);
		GroundPublisherActivity publisher = AppRunner.launch(publish);
		assertEquals("深圳北站", ((TextView) publisher.findViewById(R.id.ground_publish_start_station_edit)).getText().toString());
		assertEquals("华强北", ((TextView) publisher.findViewById(R.id.ground_publish_end_station_edit)).getText().toString());
	}

	@Test
	public void aPlaceTheGeocoderCannotFindGivesNoResultsAndNoAddress() {
		line(server, 2, OWNER, "440300", SZ_NORTH, HUAQIANG, "深圳北站", "华强北", "08:00:00");
		GroundActivity g = ground();
		SearchLineActivity found = search(g, "火星基地", "华强北", "08:00");
		// The geocoder has no result for the start name, so the screen hides the list, and the
		// test waits for that.
		waitFor(() -> found.findViewById(R.id.search_line_listview).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, found.findViewById(R.id.tv_empty_hint).getVisibility());

		// The address screen is opened directly with the home type, the same way the address list
		// starts it.
		Intent set = new Intent(g, SetHomeAddressActivity.class).putExtra("type", UserPoi.TYPE_HOME);
		SetHomeAddressActivity home = AppRunner.launch(set);
		type(home, R.id.set_home_address_edit, "火星基地");
		home.findViewById(R.id.set_home_address_sure).performClick();
		waitFor(() -> "找不到该地址，请输入更详细的地址".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// A failed geocode keeps the screen open and saves nothing, either on the server or in
		// local storage.
		assertTrue(!home.isFinishing());
		assertNull(server.groundService().getUserPoi(PHONE, UserPoi.TYPE_HOME).getObj("poi"));
		assertNull(UserPoi.getPoiFromLocal(home, UserPoi.TYPE_HOME));
	}

	@Test
	public void homeAndCompanyAreSetTypedOrFromTheServerKeptOnBothAndShownAgain() {
		GroundActivity g = ground();
		MoreActivity more = AppRunner.launch(MoreActivity.class);
		more.findViewById(R.id.center_address_set).performClick();
		// This screen is built with Robolectric.buildActivity rather than AppRunner.launch so the
		// controller can later pause and resume it.
		ActivityController<CenterAddressActivity> addresses = org.robolectric.Robolectric
				.buildActivity(CenterAddressActivity.class, AppRunner.nextStarted(1000)).setup();
		TextView homeText = (TextView) addresses.get().findViewById(R.id.center_address_home_text);
		// Gives the screen's background load 500 ms before the unset text is checked.
		AppRunner.run(500);
		assertEquals("未设置", homeText.getText().toString());

		addresses.get().findViewById(R.id.center_address_home).performClick();
		SetHomeAddressActivity set = next();
		type(set, R.id.set_home_address_edit, "深圳北站");
		set.findViewById(R.id.set_home_address_sure).performClick();
		waitFor(set::isFinishing);
		UserPoi saved = (UserPoi) server.groundService().getUserPoi(PHONE, UserPoi.TYPE_HOME).getObj("poi");
		assertEquals(SZ_NORTH[0], saved.getBdLatitude(), 1e-4);
		assertEquals("深圳北站", UserPoi.getPoiFromLocal(set, UserPoi.TYPE_HOME).getAddress());
		// Pausing and resuming runs onResume again, which has to read the newly saved home back
		// into the text.
		addresses.pause().resume();
		assertEquals("深圳北站", homeText.getText().toString());

		// the company, saved on the server from another phone, reaches the map picker's button and prefs
		UserPoi company = new UserPoi();
		company.setType(UserPoi.TYPE_COMP);
		company.setAddress("华强北");
		company.setBdPOIKey("华强北");
		company.setBdLatitude(HUAQIANG[0]);
		company.setBdLongitude(HUAQIANG[1]);
		// The company goes onto the server directly, without the app's address screen, as if it
		// had been saved from another phone.
		server.groundService().addUserPoi(PHONE, company);
		g.findViewById(R.id.ground_go_search).performClick();
		GroundSearchActivity form = next();
		form.findViewById(R.id.ground_search_end_station_button).performClick();
		GetMapPointActivity picker = next();
		picker.findViewById(R.id.map_btn_home).performClick();
		MapView map = (MapView) picker.findViewById(R.id.ground_mapview);
		AppRunner.run(300);
		// getLatitudeE6 is in millionths of a degree, so dividing by 1e6 gives degrees: 22500000
		// becomes 22.5.
		assertEquals(SZ_NORTH[0], map.getMapCenter().getLatitudeE6() / 1e6, 1e-4);
		picker.findViewById(R.id.map_btn_comp).performClick();
		waitFor(() -> Math.abs(map.getMapCenter().getLatitudeE6() / 1e6 - HUAQIANG[0]) < 1e-4);
		assertEquals("华强北", UserPoi.getPoiFromLocal(picker, UserPoi.TYPE_COMP).getAddress());

		// a nearby place from the list goes back to the search form
		AppRunner.run(300);
		picker.findViewById(R.id.near_button).performClick();
		NearPositionActivity near = next();
		ListView places = (ListView) near.findViewById(R.id.line_signer_listview);
		// The second place in the nearby list is chosen; its name is what the search form should
		// receive.
		places.performItemClick(places.getAdapter().getView(1, null, places), 1, 1);
		// Results travel back one screen at a time: the picker gets the nearby screen's answer
		// first, and only then can it hand its own answer to the form.
		giveResult(near, picker);
		giveResult(picker, form);
		assertEquals("深圳北站", ((TextView) form.findViewById(R.id.ground_search_end_station)).getText().toString());
	}

	@Test
	public void theHomeQuickSearchLooksForRequestsFromHereToHome() {
		// The account's role is changed on the server before ground() logs in, so the login reads
		// the new role.
		server.store().find(PHONE).role = 2;
		// The lines get the current minute, so they fall within the search's time window. If
		// formatHourMinute gives "14:05", the line time is "14:05:00".
		String now = CommonUtils.formatHourMinute(new Date().getTime()) + ":00";
		int toHome = line(server, 1, PASSENGER, "440300", HUAQIANG, SZ_NORTH, "华强北", "深圳北站", now).id;
		line(server, 1, PASSENGER, "440300", SZ_NORTH, HUAQIANG, "深圳北站", "华强北", now); // the other way
		UserPoi home = new UserPoi();
		home.setType(UserPoi.TYPE_HOME);
		home.setAddress("深圳北站");
		home.setBdPOIKey("深圳北站");
		home.setBdLatitude(SZ_NORTH[0]);
		home.setBdLongitude(SZ_NORTH[1]);
		// The home exists only in local storage, not on the server, and it is saved before the
		// Ground tab opens.
		home.saveToLocal(App.getContext());
		GroundActivity g = ground();
		g.findViewById(R.id.ground_changed_mapview).performClick();
		g.findViewById(R.id.near_button).performClick();
		SearchLineActivity found = next();
		assertEquals("“回家”搜索结果", ((TextView) found.findViewById(R.id.btn_title)).getText().toString());
		ListView list = (ListView) found.findViewById(R.id.search_line_listview);
		waitFor(() -> String.valueOf(toHome).equals(ids(list)));
	}

	@Test
	public void aCityFromTheListIsSavedSentAndTheGroundTabListsItsLines() {
		int gz = line(server, 2, OWNER, "440100", GZ_SOUTH, GZ_TOWER, "广州南站", "广州塔", "08:00:00").id;
		int sz = line(server, 2, OWNER, "440300", SZ_NORTH, HUAQIANG, "深圳北站", "华强北", "08:00:00").id;
		// The tab is first shown with the line from the current city, then paused, the same as
		// moving to the More tab.
		ActivityController<GroundActivity> tab = openGround(PHONE, true);
		waitShown(tab.get(), String.valueOf(sz));
		tab.pause();

		MoreActivity more = AppRunner.launch(MoreActivity.class);
		more.findViewById(R.id.center_ll_city).performClick();
		// Peeking leaves the for-result start in place, so giveResult can take it later.
		CityListActivity cities = AppRunner.launch(shadowOf(more).peekNextStartedActivityForResult().intent);
		pick(cities, "广东");
		// back from a province shows the provinces again
		cities.onBackPressed();
		assertFalse(cities.isFinishing());
		pick(cities, "广东");
		pick(cities, "广州");
		assertTrue(cities.isFinishing());
		giveResult(cities, more);
		assertEquals("广州", ((TextView) more.findViewById(R.id.center_tv_city)).getText().toString());
		assertEquals("440100", App.getUser().getCity().getCityCode());
		// The city is saved locally at once but sent to the server asynchronously, hence the wait.
		waitFor(() -> "440100".equals(server.store().find(PHONE).cityCode));
		PrefsWrapper pw = new PrefsWrapper(more);
		assertTrue(pw.getBoolean("city_manual"));
		pw.close();

		// On resume the tab has to reload for the new city and list the line filed under 440100.
		tab.resume();
		waitShown(tab.get(), String.valueOf(gz));
	}

	/**
	 * Clicks the first row whose "name" equals the given name. If no row matches, it fails with an
	 * AssertionError that carries the name.
	 */
	static void pick(CityListActivity cities, String name) {
		ListView list = (ListView) cities.findViewById(R.id.city_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError(name);
	}
}

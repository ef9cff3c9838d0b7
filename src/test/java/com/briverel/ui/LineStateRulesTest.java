/*
 * Checks how an order's state drives both the screens and the server's rules. Each test seeds a
 * fresh BackendServer with an owner and two passengers, then builds lines and orders straight in
 * its store through the LineJobsTest helpers. It then either drives the app's screens or calls
 * UserLineApi directly, and checks result codes and the store's order objects. Screen actions
 * reach the server asynchronously, so the tests poll those same order objects with waitFor until
 * their state or log changes.
 */
package com.briverel.ui;

import static com.briverel.ui.LineJobsTest.OWNER;
import static com.briverel.ui.LineJobsTest.PSG;
import static com.briverel.ui.LineJobsTest.PSG2;
import static com.briverel.ui.LineJobsTest.carLine;
import static com.briverel.ui.LineJobsTest.home;
import static com.briverel.ui.LineJobsTest.lastNotice;
import static com.briverel.ui.LineJobsTest.lineTab;
import static com.briverel.ui.LineJobsTest.list;
import static com.briverel.ui.LineJobsTest.next;
import static com.briverel.ui.LineJobsTest.order;
import static com.briverel.ui.LineJobsTest.row;
import static com.briverel.ui.LineJobsTest.text;
import static com.briverel.ui.LineJobsTest.typeIn;
import static com.briverel.ui.RegisterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.server.BackendServer;
import com.briverel.server.Lines;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The order states of J15-J19: the buttons each state shows on both sides, the moves and seat and coin checks the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class LineStateRulesTest {
	/**
	 * Started anew for each test and put in use by the app; tearDown stops it after AppRunner has
	 * closed the screens.
	 */
	BackendServer server;

	@Before
	public void setUp() throws Exception {
		// Gives the shadowed telephony service a SIM serial before the server starts, so the app
		// has a device identity to send.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		server = BackendServer.start().useInApp();
		// OWNER, PSG and PSG2 are the constants the LineJobsTest helpers use, so the lines, orders
		// and home screens they build refer to these three accounts.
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
	public void aPassengersBookingShowsTheButtonsOfItsStateAndCancelsWithAReason() throws Exception {
		// One booking per state: shown[i] holds the expected texts of button1 and button2 for
		// states[i], with null for a hidden button. So state 4 shows only 取消拼车, 8 shows 确认上车 and
		// 取消拼车, and 18 shows 确认付款 and 申请退款.
		int[] states = { 4, 8, 18 };
		String[][] shown = { { null, "取消拼车" }, { "确认上车", "取消拼车" }, { "确认付款", "申请退款" } };
		Lines.Order[] orders = new Lines.Order[3];
		for (int i = 0; i < 3; i++)
			orders[i] = order(server, carLine(server, 3, 2), PSG, states[i]);
		// Waits until the passenger's Line tab list holds three rows; row i is then checked
		// against states[i], so the list must keep the order the bookings were made in.
		ListView list = list(lineTab(home(PSG)), R.id.line_apply_list, 3);
		for (int i = 0; i < 3; i++) {
			View r = row(list, i);
			assertButton(shown[i][0], r.findViewById(R.id.item_button1));
			assertButton(shown[i][1], r.findViewById(R.id.item_button2));
		}
		// Cancelling the state-4 booking first asks for a reason in a dialog; nothing reaches the
		// server until its positive button is clicked.
		row(list, 0).findViewById(R.id.item_button2).performClick();
		Dialog reason = ShadowDialog.getLatestDialog();
		typeIn(reason, R.id.order_dialog_mark_edit, "不去了");
		reason.findViewById(R.id.positiveButton).performClick();
		// The cancel reaches the server off the test thread, so the test polls the store's order
		// until it reads 108.
		waitFor(() -> orders[0].state == 108);
		// The second log entry is the cancel step and carries the text typed in the dialog as its
		// remark.
		assertEquals("不去了", orders[0].log.get(1).get("remark"));
		// The cancel also leaves a notice addressed to the owner.
		assertEquals(OWNER, lastNotice(server, OWNER).getToUser());
		// a cancelled booking leaves the Line tab
		list(lineTab(home(PSG)), R.id.line_apply_list, 2);
	}

	@Test
	public void anAcceptedPassengerShowsTheOwnersButtonsOfItsStateAndIsRemovedWithAReason() throws Exception {
		// One line with three orders, listed in this order on the manager screen: PSG in state 8,
		// and PSG2 once in 16 and once in 110.
		Lines.Line l = carLine(server, 3, 2);
		Lines.Order riding = order(server, l, PSG, 8);
		order(server, l, PSG2, 16);
		order(server, l, PSG2, 110);
		// Opens home as the owner first, so the manager screen launched next runs as the owner.
		home(OWNER);
		// The screen gets the line id twice, as int id and as String lineId, the same pair of
		// extras OpenEveryScreenTest sends it.
		LineCarownerManagerActivity manager = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(),
				LineCarownerManagerActivity.class).putExtra("lineName", "上班").putExtra("id", l.id)
						.putExtra("lineId", String.valueOf(l.id)));
		ListView passed = list(manager, R.id.line_signer_listview, 3);
		// Per row, the connect and remove buttons: state 8 shows 联系TA and 移除, state 16 hides both,
		// and state 110 shows 确认退款 and 拒绝退款 in their place.
		String[][] shown = { { "联系TA", "移除" }, { null, null }, { "确认退款", "拒绝退款" } };
		for (int i = 0; i < 3; i++) {
			assertButton(shown[i][0], row(passed, i).findViewById(R.id.line_carowner_signer_item_connect_button));
			assertButton(shown[i][1], row(passed, i).findViewById(R.id.line_carowner_signer_item_remove_button));
		}
		// Removing the riding passenger asks for a reason before the call goes out; the call moves
		// the order from 8 to 106.
		row(passed, 0).findViewById(R.id.line_carowner_signer_item_remove_button).performClick();
		Dialog reason = ShadowDialog.getLatestDialog();
		typeIn(reason, R.id.order_dialog_mark_edit, "临时有事");
		reason.findViewById(R.id.positiveButton).performClick();
		waitFor(() -> riding.state == 106);
		// The removed passenger's notice names the line and the order with role 1; in OrderTest a
		// passenger's refund request notifies the owner with role 2.
		assertEquals("{\"lineId\":" + l.id + ",\"orderId\":" + riding.id + ",\"role\":1}", lastNotice(server, PSG).getJsonData());
	}

	@Test
	public void theServerTakesOnlyTheMovesTheScreensSendFromTheirUser() {
		// Each updOrder call passes the order, the acting user, the target state and a remark; the
		// code says whether the move was taken, with 1000 for a taken move.
		Lines.Line l = carLine(server, 3, 2);
		Lines.Order o = order(server, l, PSG, 4);
		UserLineApi api = new UserLineApi();
		// From state 4 the passenger may not accept with 8, a user who is not on the order gets
		// 4113, and the owner may not skip to 16.
		assertEquals(4114, api.updOrder(o.id, PSG, 8, "").getCode());
		assertEquals(4113, api.updOrder(o.id, PSG2, 108, "").getCode());
		assertEquals(4114, api.updOrder(o.id, OWNER, 16, "").getCode());
		// Only the owner's 8 is taken from 4; once accepted, the owner's refusal 104 is turned
		// down.
		assertEquals(1000, api.updOrder(o.id, OWNER, 8, "").getCode());
		assertEquals(4114, api.updOrder(o.id, OWNER, 104, "").getCode());
		// From 8 the passenger's 16 is taken, and from 16 the owner can no longer remove the rider
		// with 106.
		assertEquals(1000, api.updOrder(o.id, PSG, 16, "").getCode());
		assertEquals(4114, api.updOrder(o.id, OWNER, 106, "").getCode());
		// arrival is the owner's, and moves the riders
		assertEquals(4102, api.updateCarline(PSG, l.id, 100, null).getCode());
		assertEquals(1000, api.updateCarline(OWNER, l.id, 100, null).getCode());
		assertEquals(18, o.state);
		assertEquals(4103, api.updateCarline(OWNER, l.id, 100, null).getCode());
		// The owner's 112 is turned down from 18 and taken only after the passenger's 110, which
		// leaves the order at 112.
		assertEquals(4114, api.updOrder(o.id, OWNER, 112, "").getCode());
		assertEquals(1000, api.updOrder(o.id, PSG, 110, "没到").getCode());
		assertEquals(1000, api.updOrder(o.id, OWNER, 112, "").getCode());
		assertEquals(112, o.state);
		// a closed line reopens only from closed
		assertEquals(4116, api.updateCarline(OWNER, l.id, 1, null).getCode());
		assertEquals(1000, api.updateCarline(OWNER, l.id, 0, null).getCode());
		assertEquals(4115, api.updateCarline(OWNER, l.id, 0, null).getCode());
	}

	@Test
	public void seatsAndCoinsBoundApplicationsAndAcceptance() {
		// Two seats. PSG starts without coins, so the first coin application of 2 seats gets 4117
		// and is taken once PSG holds 20.
		Lines.Line l = carLine(server, 2, 3);
		UserLineApi api = new UserLineApi();
		assertEquals(4117, api.addOrder(PSG, apply(l, 1, 2)).getCode());
		server.store().find(PSG).carbonCard = 20;
		RequestResult ok = api.addOrder(PSG, apply(l, 1, 2));
		assertEquals(ok.getMsg(), 1000, ok.getCode());
		// A second application by PSG on the same line gets 4110 while the first is open.
		assertEquals(4110, api.addOrder(PSG, apply(l, 2, 1)).getCode());
		// PSG2's 3 seats exceed the line's 2 and get 4111, yet 1 seat is taken although PSG's
		// pending application already asks for both. Applications are not bounded by other pending
		// ones.
		assertEquals(4111, api.addOrder(PSG2, apply(l, 2, 3)).getCode());
		assertEquals(1000, api.addOrder(PSG2, apply(l, 2, 1)).getCode());
		Lines.Order first = server.store().lines.orders(l.id, PSG).get(0), second = server.store().lines.orders(l.id, PSG2).get(0);
		// Accepting PSG's 2 seats fills the line, so accepting PSG2's 1 seat then gets 4111 and
		// the line's detail reports lineState 100.
		assertEquals(1000, api.updOrder(first.id, OWNER, 8, "").getCode());
		assertEquals(4111, api.updOrder(second.id, OWNER, 8, "").getCode());
		// The statistic for state 8 reports success 2 after the one accepted two-seat order.
		assertEquals(2, api.getOrderStatistic(l.id, 8).getInt("success").intValue());
		assertEquals(100, ((java.util.Map<?, ?>) api.getCarLineDetail(PSG2, l.id).getObj("carLineDetail")).get("lineState"));
		// the passenger leaves: the seats are free again
		assertEquals(1000, api.updOrder(first.id, PSG, 108, "").getCode());
		assertEquals(1000, api.updOrder(second.id, OWNER, 8, "").getCode());
		// closed sets lineState 1 on the store's own line object, so the server sees a closed line
		// and answers 4105 without any updateCarline call.
		assertEquals(4105, api.addOrder(PSG, apply(closed(l), 1, 1)).getCode());
	}

	@Test
	public void aFullLineOffersTheOwnersPhoneInsteadOfBooking() {
		// One seat, already taken by PSG2's accepted order, so the detail screen shows 已满员. The
		// booking button then opens a dialog whose positive button dials OWNER.
		Lines.Line l = carLine(server, 1, 2);
		order(server, l, PSG2, 8);
		home(PSG);
		CarownerDetailActivity detail = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(),
				CarownerDetailActivity.class).putExtra("id", l.id));
		waitFor(() -> text(detail, R.id.ground_detail_surpluse_place).equals("已满员"));
		detail.findViewById(R.id.ground_detail_order_car_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals("tel:" + OWNER, next(Intent.ACTION_DIAL).getDataString());
	}

	/**
	 * Mutates and returns the same line object the server holds, so the change is visible to the
	 * next server call.
	 */
	private static Lines.Line closed(Lines.Line l) {
		l.lineState = 1;
		return l;
	}

	/**
	 * Body of an addOrder call: line id, payForm (1 for coins and 2 for cash, as OrderTest uses
	 * them), the seat count and an empty remark.
	 */
	private static HashMap<String, Object> apply(Lines.Line l, int payForm, int count) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("lineId", l.id);
		m.put("payForm", payForm);
		m.put("count", count);
		m.put("remark", "");
		return m;
	}

	/** text null: the button is hidden */
	private static void assertButton(String text, View button) {
		if (text == null) {
			// A hidden button must be GONE; an INVISIBLE one fails this check.
			assertEquals(View.GONE, button.getVisibility());
		} else {
			assertEquals(View.VISIBLE, button.getVisibility());
			assertEquals(text, text(button));
		}
	}
}

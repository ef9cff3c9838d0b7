/*
 * Exercises booking, payment, refunds, coin holds and ratings of orders, partly through the
 * screens a user opens from home and partly through UserLineApi and RatingApi calls. Each test
 * runs against a fresh BackendServer with an owner and two passengers. The helpers build orders by
 * real API calls: booked applies for one coin seat, and ride also has the owner accept and the
 * passenger get on. The store therefore holds coins and writes coin logs just as it does for the
 * app. Tests read balances, orders, ratings and the coin log straight from the store.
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
import static com.briverel.ui.LineJobsTest.pick;
import static com.briverel.ui.LineJobsTest.row;
import static com.briverel.ui.LineJobsTest.text;
import static com.briverel.ui.LineJobsTest.typeIn;
import static com.briverel.ui.RegisterTest.type;
import static com.briverel.ui.RegisterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alipay.android.app.sdk.AliPay;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.CarRating;
import com.briverel.api.model.CarbonCardLog;
import com.briverel.hessian.RatingApi;
import com.briverel.hessian.UserLineApi;
import com.briverel.server.BackendServer;
import com.briverel.server.Lines;
import com.briverel.server.Store;
import com.briverel.utils.PrefsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J21-J25 orders and payment, from the launch (stored account -> WelcomActivity -> home and its
 * Line tab) against the backend stand-in; then the coin and rating rules of an order.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	BackendServer server;
	/**
	 * Shared by the tests and by the booked and ride helpers.
	 */
	UserLineApi api;

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		server = BackendServer.start().useInApp();
		api = new UserLineApi();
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
	public void tooFewCoinsTopUpTheRestUnpaidBooksNothingPaidBooksTheSeats() throws Exception {
		// Three seats; PSG holds 5 coins, so a two-seat booking at 20 leaves 15 to top up.
		Lines.Line l = carLine(server, 3, 1);
		Store.Account me = server.store().find(PSG);
		me.carbonCard = 5;
		home(PSG);
		CarownerDetailActivity detail = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(),
				CarownerDetailActivity.class).putExtra("id", l.id));
		waitFor(() -> text(detail, R.id.ground_detail_surpluse_place).equals("3人"));
		detail.findViewById(R.id.ground_detail_order_car_button).performClick();
		OldPassengerAddOrderActivity book = AppRunner.launch(next(OldPassengerAddOrderActivity.class.getName()));
		// Waits for the screen's pay info and for the balance it saved in prefs to read 5.
		waitFor(() -> book.payInfo != null && balanceShown(book) == 5);
		// − before any count: the screen says so (and works no cost out of the empty field)
		book.findViewById(R.id.passenger_add_order_decrease_button).performClick();
		assertEquals("您还没有添加人数", ShadowToast.getTextOfLatestToast());
		// Two taps on + give 2 seats, which this line prices at 20拼币.
		book.findViewById(R.id.passenger_add_order_add_button).performClick();
		book.findViewById(R.id.passenger_add_order_add_button).performClick();
		assertEquals("20拼币", text(book, R.id.passenger_add_order_cost));
		type(book, R.id.passenger_add_order_remark, "带一个箱子");

		// 15 coins short: the top-up of the rest is not paid
		book.findViewById(R.id.passenger_add_order_button).performClick();
		// With no payment result set, the top-up fails, and the order is never stored, so PSG's
		// balance stays at 5.
		waitFor(() -> "支付失败。".equals(CoinTest.dialogMessage()));
		assertTrue(server.store().lines.orders(l.id, PSG).isEmpty());
		assertEquals(5, me.carbonCard, 0);

		// Sets the result the next AliPay call returns, which lets the second top-up succeed.
		AliPay.setNextResultStatus("9000");
		book.findViewById(R.id.passenger_add_order_button).performClick();
		waitFor(() -> "支付成功。".equals(CoinTest.dialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the booking's answer: the order is stored before its coins and notice (LineService.addOrder)
		waitFor(() -> "预约成功，等待车主确认".equals(ShadowToast.getTextOfLatestToast()));
		// The order keeps the count, pay form and remark from the screen.
		Lines.Order o = server.store().lines.orders(l.id, PSG).get(0);
		assertEquals(2, o.count);
		assertEquals(1, o.payForm);
		assertEquals("带一个箱子", o.remark);
		// The 15 topped up and the 20 taken leave PSG at 0; the bill lists action 8 with +15, then
		// action 2 with -20.
		assertEquals(0, me.carbonCard, 0);
		assertEquals("[8:15.0, 2:-20.0]", bill(PSG).toString());
		// the seats are the car owner's to give
		assertEquals(1000, api.updOrder(o.id, OWNER, 8, "").getCode());
		CarownerDetailActivity after = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(),
				CarownerDetailActivity.class).putExtra("id", l.id));
		waitFor(() -> text(after, R.id.ground_detail_surpluse_place).equals("1人"));
	}

	@Test
	public void aPassengerFollowsAnOrderFromItsNoticeGetsOnAndAsksARefund() throws Exception {
		Lines.Line l = carLine(server, 3, 2);
		Lines.Order o = order(server, l, PSG, 4);
		// Acceptance leaves a notice for PSG, whose json_data opens the detail below.
		assertEquals(1000, api.updOrder(o.id, OWNER, 8, "").getCode());
		home(PSG);
		// Opened as a notice opens it: the order action with the notice's json_data and no
		// order_id extra.
		OrderDetailActivity detail = AppRunner.launch(new Intent("com.briverel.action.order")
				.setClassName(RuntimeEnvironment.getApplication(), OrderDetailActivity.class.getName())
				.putExtra("json_data", lastNotice(server, PSG).getJsonData()));
		ListView log = detail.findViewById(R.id.listview);
		// The log list grows from 4 rows after acceptance to 5 after getting on and 6 after the
		// refund request.
		waitFor(() -> log.getAdapter() != null && log.getAdapter().getCount() == 4);
		assertEquals("车主：王师傅", text(detail, R.id.txt_carowner));
		assertEquals("您的申请已通过，上车后请进行确认", text(row(log, 1), R.id.txt_state));
		assertEquals("确认上车", text(detail, R.id.btn_action1));

		detail.findViewById(R.id.btn_action1).performClick();
		waitFor(() -> o.state == 16 && log.getAdapter().getCount() == 5);
		assertEquals("申请退款", text(detail, R.id.btn_action2));
		detail.findViewById(R.id.btn_action2).performClick();
		Dialog reason = ShadowDialog.getLatestDialog();
		typeIn(reason, R.id.order_dialog_mark_edit, "司机绕路");
		reason.findViewById(R.id.positiveButton).performClick();
		waitFor(() -> o.state == 110 && log.getAdapter().getCount() == 6);
		assertEquals("留言：司机绕路", text(row(log, 3), R.id.txt_remark));
		assertEquals("{\"lineId\":" + l.id + ",\"orderId\":" + o.id + ",\"role\":2}", lastNotice(server, OWNER).getJsonData());

		// the car owner's notice of the same order sends a passenger home with a hint
		OrderDetailActivity wrong = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
				.putExtra("json_data", lastNotice(server, OWNER).getJsonData()));
		assertTrue(wrong.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("该订单需要以车主身份进行操作"));
		next(HomeActivity.class.getName());
	}

	@Test
	public void aPassengerPaysTheCarOwnerInCoinsAndRatesHim() throws Exception {
		Lines.Line l = carLine(server, 3, 1);
		// PSG's 30 coins lose 10 at booking, which ride does.
		server.store().find(PSG).carbonCard = 30;
		Lines.Order o = ride(l, PSG);
		ListView list = list(lineTab(home(PSG)), R.id.line_apply_list, 1);
		list.performItemClick(row(list, 0), 0, 0);
		OrderDetailActivity detail = AppRunner.launch(next(OrderDetailActivity.class.getName()));
		// Both the button text and the line detail must be loaded before the click.
		waitFor(() -> "确认付款".equals(text(detail, R.id.btn_action1)) && detail.lineDetail != null);
		detail.findViewById(R.id.btn_action1).performClick();
		PassengerPaymentActivity pay = AppRunner.launch(next(PassengerPaymentActivity.class.getName()));
		waitFor(() -> text(pay, R.id.passenger_payment_msg).endsWith("本次拼车共消费10元"));
		// The normal rating is stored as rate 3, as the check of the stored rating below shows.
		pay.findViewById(R.id.radio_rating_normal).performClick();
		type(pay, R.id.passenger_payment_remark, "准时");
		pay.findViewById(R.id.passenger_payment_button).performClick();
		waitFor(() -> pay.isFinishing() && !server.store().ratings.isEmpty());
		assertEquals(20, o.state);
		// Payment passes the 10 held at booking to the owner: PSG stays at 20, the owner gets 10
		// and one log entry with action 1.
		assertEquals(20, server.store().find(PSG).carbonCard, 0);
		assertEquals(10, server.store().find(OWNER).carbonCard, 0);
		assertEquals("[1:10.0]", bill(OWNER).toString());
		Store.Rating g = server.store().ratings.get(0);
		assertEquals(OWNER + " 3 准时 " + o.id, g.rating.getCarowner() + " " + g.rating.getRate() + " "
				+ g.rating.getComment() + " " + g.rating.getOrderId());
	}

	@Test
	public void aCarOwnersRecordsAgreeAndRefuseRefundsRateAPassengerAndCancelWithAReason() throws Exception {
		// Line a gets two riders who both ask for refunds; line b gets one accepted booking that
		// is removed at the end.
		Lines.Line a = carLine(server, 3, 1), b = carLine(server, 3, 1);
		server.store().find(PSG).carbonCard = 20;
		server.store().find(PSG2).carbonCard = 10;
		Lines.Order refunded = ride(a, PSG), refused = ride(a, PSG2);
		assertEquals(1000, api.updOrder(refunded.id, PSG, 110, "没到").getCode());
		assertEquals(1000, api.updOrder(refused.id, PSG2, 110, "太慢").getCode());
		Lines.Order cancelled = booked(b, PSG);
		assertEquals(1000, api.updOrder(cancelled.id, OWNER, 8, "").getCode());
		// All of PSG's 20 coins are held, 10 on a and 10 on b.
		assertEquals(0, server.store().find(PSG).carbonCard, 0);

		LineCarownerRecordActivity records = AppRunner.launch(pick(lineTab(home(OWNER)), 1, LineCarownerRecordActivity.class));
		ListView list = list(records, R.id.line_record_listview, 3);
		// Rows are found by order id, since their position in the records list is not relied on.
		View r = rowOf(list, refunded.id);
		assertEquals("同意退款", text(r, R.id.item_button1));
		r.findViewById(R.id.item_button1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		waitFor(() -> refunded.state == 112);
		// Agreeing to the refund returns the 10 held coins, taking PSG from 0 to 10 and the order
		// to 112.
		assertEquals(10, server.store().find(PSG).carbonCard, 0);
		rowOf(list, refused.id).findViewById(R.id.item_button2).performClick();
		// Refusing sets 113 and returns nothing, so PSG2 stays at 0.
		waitFor(() -> refused.state == 113);
		assertEquals(0, server.store().find(PSG2).carbonCard, 0);

		// rate the passenger of the refused refund, from the order
		View toRate = rowOf(list, refused.id);
		assertEquals(View.VISIBLE, toRate.findViewById(R.id.line_passenger_log_item_evaluation).getVisibility());
		list.performItemClick(toRate, 0, 0);
		OrderDetailActivity detail = AppRunner.launch(next(OrderDetailActivity.class.getName()));
		waitFor(() -> detail.adapter != null);
		detail.findViewById(R.id.submit_evaluation_button).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The bad rating is stored as rate 1 with the comment 差评!.
		pop.getContentView().findViewById(R.id.radio_rating_bad).performClick();
		pop.getContentView().findViewById(R.id.pop_submit_evaluation_button).performClick();
		// The owner's rating of a passenger is stored with ofPassenger set, and the detail hides
		// its evaluate button.
		waitFor(() -> !server.store().ratings.isEmpty() && detail.evaluationButton.getVisibility() == View.GONE);
		Store.Rating g = server.store().ratings.get(0);
		assertTrue(g.ofPassenger);
		assertEquals(PSG2 + " 1 差评!", g.rating.getPassenger() + " " + g.rating.getRate() + " " + g.rating.getComment());

		// cancel an accepted passenger with a reason: the coins go back
		list.performItemClick(rowOf(list, cancelled.id), 0, 0);
		OrderDetailActivity other = AppRunner.launch(next(OrderDetailActivity.class.getName()));
		waitFor(() -> "移除".equals(text(other, R.id.btn_action2)));
		other.findViewById(R.id.btn_action2).performClick();
		Dialog reason = ShadowDialog.getLatestDialog();
		typeIn(reason, R.id.order_dialog_mark_edit, "车坏了");
		reason.findViewById(R.id.positiveButton).performClick();
		waitFor(() -> cancelled.state == 106);
		// The third log entry, after booking and acceptance, holds the reason typed in the dialog.
		assertEquals("车坏了", cancelled.log.get(2).get("remark"));
		// The removal returns line b's 10 coins on top of the refunded 10, putting PSG back at 20.
		assertEquals(20, server.store().find(PSG).carbonCard, 0);
	}

	@Test
	public void aPassengersRecordsOpenAnOrderAndBookTheWeeklyLineAgain() throws Exception {
		Lines.Line l = carLine(server, 3, 1);
		// The line gets weekPeriod 31 before the ride; the records row then offers booking it
		// again.
		l.weekPeriod = 31;
		server.store().find(PSG).carbonCard = 30;
		Lines.Order paid = ride(l, PSG);
		// Paying leaves PSG at 20 of the 30, with the 10 gone to the owner.
		assertEquals(1000, api.updOrder(paid.id, PSG, 20, "").getCode());
		LineActivity tab = lineTab(home(PSG));
		LinePassengerRecordActivity records = AppRunner.launch(pick(tab, 1, LinePassengerRecordActivity.class));
		ListView list = list(records, R.id.line_record_listview, 1);
		View r = row(list, 0);
		assertEquals("消费：10拼币", text(r, R.id.line_passenger_log_item_cost));
		assertEquals("您已确认付款，拼车成功", text(r, R.id.line_passenger_log_item_state));
		list.performItemClick(r, 0, 0);
		// A row click starts the order detail with order_id set to the paid order.
		assertEquals(paid.id, next(OrderDetailActivity.class.getName()).getIntExtra("order_id", 0));

		// item_button1 on the row opens the booking screen for the same line id.
		r.findViewById(R.id.item_button1).performClick();
		OldPassengerAddOrderActivity book = AppRunner.launch(next(OldPassengerAddOrderActivity.class.getName()));
		assertEquals(l.id, book.lineId);
		book.findViewById(R.id.passenger_add_order_add_button).performClick();
		book.findViewById(R.id.passenger_add_order_button).performClick();
		waitFor(book::isFinishing);
		// The new one-seat coin booking is PSG's second order on the line, stored in state 4, and
		// takes PSG from 20 to 10.
		assertEquals(4, server.store().lines.orders(l.id, PSG).get(1).state);
		assertEquals(10, server.store().find(PSG).carbonCard, 0);
	}

	@Test
	public void aCoinOrdersPriceIsHeldFromBookingAndGoesToTheOwnerOrBackOnlyOnce() {
		Lines.Line l = carLine(server, 3, 3);
		Store.Account psg = server.store().find(PSG), owner = server.store().find(OWNER);
		psg.carbonCard = 10;
		// refused, cancelled by either side: the coins come back each time
		int[][] ends = { { 104, 0 }, { 108, 0 }, { 106, 1 } };
		for (int[] end : ends) {
			Lines.Order o = booked(l, PSG);
			assertEquals(0, psg.carbonCard, 0);
			if (end[1] == 1)
				assertEquals(1000, api.updOrder(o.id, OWNER, 8, "").getCode());
			assertEquals(1000, api.updOrder(o.id, end[0] == 108 ? PSG : OWNER, end[0], "").getCode());
			assertEquals(10, psg.carbonCard, 0);
		}
		// a cash order moves no coins
		HashMap<String, Object> cash = apply(l, 2);
		assertEquals(1000, api.addOrder(PSG, cash).getCode());
		assertEquals(10, psg.carbonCard, 0);
		// The cash order is cancelled so PSG has no open order on the line; otherwise the next
		// application there would be turned down.
		assertEquals(1000, api.updOrder(last(l, PSG).id, PSG, 108, "").getCode());

		// paid once; the refund of a refused refund waits for the service
		Lines.Order paid = ride(l, PSG);
		assertEquals(1000, api.updOrder(paid.id, PSG, 20, "").getCode());
		// After payment, paying again and asking a refund both get 4114, and the owner has
		// received the 10 only once.
		assertEquals(4114, api.updOrder(paid.id, PSG, 20, "").getCode());
		assertEquals(4114, api.updOrder(paid.id, PSG, 110, "").getCode());
		assertEquals(10, owner.carbonCard, 0);
		// The balance is reset directly in the store to fund the next ride.
		psg.carbonCard = 10;
		Lines.Order disputed = ride(l, PSG);
		assertEquals(1000, api.updOrder(disputed.id, PSG, 110, "").getCode());
		assertEquals(1000, api.updOrder(disputed.id, OWNER, 113, "").getCode());
		// Once the owner has refused (113), his later agreement (112) gets 4114. PSG stays at 0
		// and the owner at 10, so the disputed coins are held by neither.
		assertEquals(4114, api.updOrder(disputed.id, OWNER, 112, "").getCode());
		assertEquals(0, psg.carbonCard, 0);
		assertEquals(10, owner.carbonCard, 0);
		// Three hold-and-return pairs (action 2 at -10, action 3 at +10), then the holds of the
		// paid ride and the disputed ride; the cash order wrote nothing.
		assertEquals("[2:-10.0, 3:10.0, 2:-10.0, 3:10.0, 2:-10.0, 3:10.0, 2:-10.0, 2:-10.0]", bill(PSG).toString());
	}

	@Test
	public void eachSideRatesAnOrderOnceAfterItsTripAndRecordsAndRebookingFollowTheRole() {
		Lines.Line l = carLine(server, 3, 2);
		Lines.Order o = order(server, l, PSG, 4);
		RatingApi rating = new RatingApi();
		// The owner's rating of the passenger gets 4119 while the order is at 4, and so does the
		// passenger's rating of the car at 16, before payment.
		assertEquals(4119, rating.addPsgEvaluate(rate(o, 5)).getCode());
		assertEquals(1000, api.updOrder(o.id, OWNER, 8, "").getCode());
		assertEquals(1000, api.updOrder(o.id, PSG, 16, "").getCode());
		assertEquals(4119, rating.addCarRating(rate(o, 5)).getCode());
		assertEquals(1000, api.updOrder(o.id, PSG, 20, "").getCode());
		CarRating other = rate(o, 5);
		other.setPassenger(PSG2);
		// A rating naming a passenger who is not on the order gets 4113.
		assertEquals(4113, rating.addCarRating(other).getCode());
		assertEquals(1000, rating.addCarRating(rate(o, 5)).getCode());
		// A second rating of the car for the same order gets 4121, whatever its rate.
		assertEquals(4121, rating.addCarRating(rate(o, 1)).getCode());
		// The owner's records mark isEvaluate as the string 0 until the owner has rated the
		// passenger, then 1.
		assertEquals("0", records(OWNER, 2).get(0).get("isEvaluate"));
		assertEquals(1000, rating.addPsgEvaluate(rate(o, 3)).getCode());
		assertEquals("1", records(OWNER, 2).get(0).get("isEvaluate"));
		assertEquals(2, server.store().ratings.size());

		// each role sees its own side; booking again copies the last order of the line
		assertEquals(4100, api.getAllOrder(OWNER, 1).getCode());
		assertEquals(4100, api.getAllOrder(PSG, 2).getCode());
		assertEquals(o.id, records(PSG, 1).get(0).get("orderId"));
		// Rebooking copies the user's last order on the line. PSG2 has none there and gets 4112;
		// PSG's copy is taken, and a second copy while that one is open gets 4110.
		assertEquals(4112, api.addOrderAgain(PSG2, l.id).getCode());
		assertEquals(1000, api.addOrderAgain(PSG, l.id).getCode());
		assertEquals(4110, api.addOrderAgain(PSG, l.id).getCode());
		assertEquals(2, records(PSG, 1).size());
	}

	// ---- helpers ----

	/** the 拼币 balance the booking screen loaded */
	static double balanceShown(OldPassengerAddOrderActivity a) {
		// The booking screen stores the loaded balance in prefs under carbon_card; the wrapper is
		// closed after the one read.
		PrefsWrapper p = new PrefsWrapper(a);
		double d = p.getDouble("carbon_card");
		p.close();
		return d;
	}

	/** the user's coin movements, oldest first, as action:amount */
	List<String> bill(String user) {
		List<String> r = new ArrayList<String>();
		for (CarbonCardLog c : server.store().coinLogs)
			if (c.getUsername().equals(user))
				r.add(c.getAction() + ":" + c.getCard());
		return r;
	}

	/**
	 * One seat with an empty remark; payForm 1 books in coins and 2 in cash, as the tests use it.
	 */
	static HashMap<String, Object> apply(Lines.Line l, int payForm) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("lineId", l.id);
		m.put("payForm", payForm);
		m.put("count", 1);
		m.put("remark", "");
		return m;
	}

	/**
	 * The newest order of the passenger on the line; with no order, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	Lines.Order last(Lines.Line l, String passenger) {
		List<Lines.Order> all = server.store().lines.orders(l.id, passenger);
		return all.get(all.size() - 1);
	}

	/** a seat booked in coins through the server */
	Lines.Order booked(Lines.Line l, String passenger) {
		assertEquals(1000, api.addOrder(passenger, apply(l, 1)).getCode());
		return last(l, passenger);
	}

	/** a seat booked in coins, accepted, the passenger on the car */
	Lines.Order ride(Lines.Line l, String passenger) {
		Lines.Order o = booked(l, passenger);
		assertEquals(1000, api.updOrder(o.id, OWNER, 8, "").getCode());
		assertEquals(1000, api.updOrder(o.id, passenger, 16, "").getCode());
		return o;
	}

	/**
	 * The owner is always OWNER; which side is rated is chosen by the RatingApi method called with
	 * this object, not by its fields.
	 */
	static CarRating rate(Lines.Order o, int rate) {
		CarRating g = new CarRating();
		g.setOrderId(o.id);
		g.setLineId(o.lineId);
		g.setPassenger(o.passenger);
		g.setCarowner(OWNER);
		g.setRate(rate);
		g.setComment("");
		return g;
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> records(String user, int role) {
		return (List<Map<String, Object>>) api.getAllOrder(user, role).getObj("list");
	}

	/** the records row of the order */
	static View rowOf(ListView lv, int orderId) {
		// Compares the boxed id with each item's orderId through equals, so a map value of another
		// numeric type does not match; with no match the test fails.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (Integer.valueOf(orderId).equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("orderId")))
				return row(lv, i);
		throw new AssertionError("no row of order " + orderId);
	}
}

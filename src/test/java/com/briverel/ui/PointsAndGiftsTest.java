/*
 * Exercises the points features reached from the More tab through the UI, then checks the server's
 * points rules by calling the API classes directly. setUp clears the app user, gives the device a
 * SIM serial, seeds one account and keeps its Store.Account as me, and builds HomeActivity from
 * the welcome intent with stored credentials. Tests read and set me.points directly and see the
 * server's changes there. Screens are followed by clicking and then launching the next started
 * intent through open, the system chooser is answered by pick, and lucky draws are made repeatable
 * by handing the points service a rolls random. tearDown closes every activity and stops the
 * server.
 */
package com.briverel.ui;

import static com.briverel.ui.RegisterTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.CarOwner;
import com.briverel.api.model.Notify;
import com.briverel.api.model.Prize;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.BusinessApi;
import com.briverel.hessian.UserApi;
import com.briverel.server.BackendServer;
import com.briverel.server.PointsService;
import com.briverel.server.Store;
import com.briverel.ui.adapter.NotifyAssistAdapter;

import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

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
 * J39-J43 from the More tab (points, sign-in, tasks, lucky draw, gift events, partner businesses,
 * sharing) against the backend stand-in, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PointsAndGiftsTest {
	static final String PHONE = "13800000001";
	private BackendServer server;
	private Store.Account me;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		App.setUser(null);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		server = BackendServer.start().useInApp();
		me = server.store().addUser(PHONE, "secret1", "小王", 1, 1);
		LaunchAndLoginTest.storeAccount(PHONE, "secret1");
		home = Robolectric.buildActivity(HomeActivity.class, LaunchAndLoginTest.launchWelcome()).setup().get();
	}

	@After
	public void tearDown() {
		AppRunner.closeAll();
		server.stop();
	}

	/** the More tab, then its view: the screen it opens */
	private Activity fromMore(int viewId) {
		// MoreActivity is launched by hand after the tab click, and the clicked view's screen is
		// then taken from the started intents.
		home.findViewById(R.id.home_btn_more).performClick();
		AppRunner.launch(MoreActivity.class).findViewById(viewId).performClick();
		return open();
	}

	/** launches the next activity the app starts */
	private static Activity open() {
		// Waits up to 8 seconds, and the assertion makes a missing navigation fail here rather
		// than later as a null pointer.
		Intent next = AppRunner.nextStarted(8000);
		assertNotNull(next);
		return AppRunner.launch(next);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** the user picks the app in the system chooser: its callback reports the chosen component */
	private static Intent pick(String pkg) throws Exception {
		Intent chooser = AppRunner.nextStarted(2000);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// the chooser's result callback (its extra's name differs between Android versions)
		IntentSender sender = null;
		// The IntentSender is found by type rather than by key, and the last one found wins.
		for (String key : chooser.getExtras().keySet())
			if (chooser.getExtras().get(key) instanceof IntentSender)
				sender = (IntentSender) chooser.getExtras().get(key);
		// Sends result code 0 with EXTRA_CHOSEN_COMPONENT set to pkg plus ".ShareActivity", just
		// as the system does when the user chooses an app. The share intent wrapped in
		// EXTRA_INTENT is then returned for checking.
		sender.sendIntent(RuntimeEnvironment.getApplication(), 0,
				new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(pkg, pkg + ".ShareActivity")), null, null);
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void signInOnceADayFromTheIntegralScreen() {
		Activity task = fromMore(R.id.center_integral_gift_layout);
		assertTrue(task instanceof CenterIntegralTask);
		View sign = task.findViewById(R.id.sign_in_btn);
		// The points load asynchronously, and a fresh account starts at 0.
		waitFor(() -> "0".equals(text(task, R.id.current_integral_text)));
		// the screen sets the sign-in listener from its worker thread
		waitFor(sign::hasOnClickListeners);
		sign.performClick();
		waitFor(() -> "5".equals(text(task, R.id.current_integral_text)));
		assertEquals("签到成功，积分+5", ShadowToast.getTextOfLatestToast());
		assertEquals(5, me.points);

		// the same day the screen shows it signed and offers no sign-in
		CenterIntegralTask again = AppRunner.launch(CenterIntegralTask.class);
		ImageView sign2 = (ImageView) again.findViewById(R.id.sign_in_btn);
		waitFor(() -> sign2.getBackground() != null
				&& shadowOf(sign2.getBackground()).getCreatedFromResId() == R.drawable.already_sign_in);
		// performClick returns false when the view has no listener, which shows that no sign-in is
		// offered.
		assertFalse(sign2.performClick());
		assertEquals(5, me.points);
	}

	@Test
	public void theThreeTaskListsAndTheirButtons() {
		// the car's model and plate entered: two of the car information tasks (14-17) are done
		CarOwner car = new CarOwner();
		car.setUsername(PHONE);
		car.setCarName("大众朗逸");
		car.setCarNum("京A12345");
		server.centreService().updCarowner(car);
		Activity integral = fromMore(R.id.center_integral_gift_layout);
		integral.findViewById(R.id.novice_task_layout).performClick();
		CenterDailyTask tasks = (CenterDailyTask) open();
		// The wonderful list is awaited because the test takes it as the last of the three
		// adapters to be set.
		waitFor(() -> tasks.wonderfulTaskAdapter != null);
		assertEquals(View.VISIBLE, tasks.noviceTaskListView.getVisibility());
		assertEquals(2, tasks.dailyTaskAdapter.getCount());
		assertEquals(10, tasks.noviceTaskAdapter.getCount());
		assertEquals(4, tasks.wonderfulTaskAdapter.getCount());
		// the phone is verified: that novice task is done and has paid its points
		View phoneTask = tasks.noviceTaskAdapter.getView(2, null, tasks.noviceTaskListView);
		assertEquals("手机认证送20积分", ((TextView) phoneTask.findViewById(R.id.daily_task_text)).getText().toString());
		assertEquals("已完成", ((TextView) phoneTask.findViewById(R.id.daily_task_state_text)).getText().toString());
		assertEquals(Arrays.asList("已完成", "未完成", "未完成", "已完成", "未完成"), Arrays.asList(state(tasks, 5), state(tasks, 6),
				state(tasks, 7), state(tasks, 8), state(tasks, 9)));
		// The account started at 0, so these 30 points were paid by tasks already complete when
		// the lists loaded, including the 20 the phone task names.
		assertEquals(30, me.points);

		// Each do-task button starts its own screen, and nextStarted(0) reads the intent already
		// queued without waiting.
		tasks.noviceTaskAdapter.getView(0, null, tasks.noviceTaskListView).findViewById(R.id.daily_task_dotask).performClick();
		assertEquals(CenterLuckyDraw.class.getName(), AppRunner.nextStarted(0).getComponent().getClassName());
		tasks.noviceTaskAdapter.getView(6, null, tasks.noviceTaskListView).findViewById(R.id.daily_task_dotask).performClick();
		assertEquals(CenterCarownerInfoActivity.class.getName(), AppRunner.nextStarted(0).getComponent().getClassName());
		tasks.noviceTaskAdapter.getView(9, null, tasks.noviceTaskListView).findViewById(R.id.daily_task_dotask).performClick();
		assertEquals(CarPhotoActivity.class.getName(), AppRunner.nextStarted(0).getComponent().getClassName());
		tasks.wonderfulTaskAdapter.getView(2, null, tasks.wonderfulTaskListView).findViewById(R.id.daily_task_dotask).performClick();
		assertEquals(InviteContacter.class.getName(), AppRunner.nextStarted(0).getComponent().getClassName());
		tasks.wonderfulTaskAdapter.getView(3, null, tasks.wonderfulTaskListView).findViewById(R.id.daily_task_dotask).performClick();
		assertEquals(CenterFeedBack.class.getName(), AppRunner.nextStarted(0).getComponent().getClassName());
		tasks.dailyTaskAdapter.getView(0, null, tasks.dailyTaskListView).findViewById(R.id.daily_task_dotask).performClick();
		assertEquals(CenterIntegralTask.class.getName(), AppRunner.nextStarted(0).getComponent().getClassName());
	}

	private static String state(CenterDailyTask tasks, int novice) {
		View row = tasks.noviceTaskAdapter.getView(novice, null, tasks.noviceTaskListView);
		return ((TextView) row.findViewById(R.id.daily_task_state_text)).getText().toString();
	}

	@Test
	public void drawSpendsPointsShowsThePrizeAndItsRecords() {
		// Trace: 25 minus the 20 draw cost is 5, plus the 5积分 prize is 10, plus 15 from the draw
		// tasks is 25. The second draw then costs 20, leaving 5, and a third draw is refused.
		me.points = 25;
		// the stand-in's rolls: 0 is the first row of the table (5积分), 85 falls in 5元购物券
		server.pointsService().random = rolls(0, 85);
		Activity integral = fromMore(R.id.center_integral_gift_layout);
		integral.findViewById(R.id.lottery_draw_btn).performClick();
		CenterLuckyDraw draw = (CenterLuckyDraw) open();
		// the wheel the draw spins shows
		assertTrue(((ImageView) draw.findViewById(R.id.rotary_table_imview)).getDrawable().getIntrinsicWidth() > 0);
		// The rules must have loaded before the Lottery button opens them.
		waitFor(() -> draw.rules != null);
		draw.findViewById(R.id.Lottery).performClick();
		Activity rules = open();
		assertTrue(rules instanceof LuckyDrawPrizeRules);

		for (String prize : new String[] { "5积分", "5元购物券" }) {
			draw.findViewById(R.id.lottery_draw_go).performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& ShadowDialog.getLatestDialog().findViewById(R.id.content_text) != null);
			Dialog d = ShadowDialog.getLatestDialog();
			assertEquals(prize, ((TextView) d.findViewById(R.id.content_text)).getText().toString());
			// Only the first prize dialog is dismissed. The coupon dialog stays open so that its
			// to_view_btn can be pressed after the refused draw.
			if (prize.equals("5积分"))
				d.dismiss();
		}
		// the first draw also completes the draw tasks (10 + 5)
		assertEquals(25 - 20 + 5 + 15 - 20, me.points);
		draw.findViewById(R.id.lottery_draw_go).performClick();
		waitFor(() -> "积分不足，每次抽奖需要20积分".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, me.points);

		ShadowDialog.getLatestDialog().findViewById(R.id.to_view_btn).performClick();
		CenterLuckyDrawRecord records = (CenterLuckyDrawRecord) open();
		// Position 0 holds the coupon from the second draw and position 1 the points from the
		// first, so the newest record comes first.
		waitFor(() -> records.listView.getAdapter() != null && records.listView.getAdapter().getCount() == 2);
		records.listView.performItemClick(null, 1, 1);
		LuckyDrawRecordDetail detail = (LuckyDrawRecordDetail) open();
		assertTrue(text(detail, R.id.record_content).contains("获得5积分的奖品"));
		records.listView.performItemClick(null, 0, 0);
		MovieTicketDetailActivity coupon = (MovieTicketDetailActivity) open();
		// The coupon code loads asynchronously, and coupon codes start with Q.
		waitFor(() -> coupon.codeText.getText().toString().startsWith("Q"));
		coupon.findViewById(R.id.btn_use).performClick();
		Activity use = open();
		assertEquals("5元购物券 使用规则：", text(use, R.id.txt_use_title));
	}

	@Test
	public void giftEventsTheirCodesAndTheNoticeOfAShareGift() throws Exception {
		// Two gift events, types 3 and 1. Only the notice for type 1 is kept, for the share-gift
		// part.
		server.pointsService().giveGiftEvent(PHONE, 3);
		Notify notice = server.pointsService().giveGiftEvent(PHONE, 1);
		MyGiftEventActivity gifts = (MyGiftEventActivity) fromMore(R.id.my_gift_layout);
		ListView list = (ListView) gifts.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Position 1 is the type 3 event, whose code starts with G3.
		list.performItemClick(null, 1, 1);
		GiftEventDetailActivity detail = (GiftEventDetailActivity) open();
		waitFor(() -> detail.codeText.getText().toString().startsWith("G3"));
		detail.findViewById(R.id.btn_use).performClick();
		assertEquals("保养工时费五折 使用规则：", text(open(), R.id.txt_use_title));

		// the notice of the share gift: its code comes once the user has shared it
		NotifyAssistAdapter adapter = new NotifyAssistAdapter(gifts, Arrays.asList(notice));
		adapter.getView(0, null, list).findViewById(R.id.tv_chatcontent).performClick();
		Intent next = AppRunner.nextStarted(0);
		assertEquals(notice.getJsonData(), next.getStringExtra("json_data"));
		GiftEventDetailActivity shareGift = AppRunner.launch(next);
		waitFor(() -> "分享好友马上获取优惠码".equals(shareGift.codeText.getText().toString()));
		shareGift.codeText.performClick();
		Intent sent = pick("com.tencent.mm");
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("我在同路出行领到了爱车洗车八折券"));
		// the chooser's callback reaches the app; the screen's refresh queues after its share record
		AppRunner.run(50);
		// onResume is invoked directly to run the screen's refresh, which only then shows the G1
		// code.
		shareGift.onResume();
		waitFor(() -> shareGift.codeText.getText().toString().startsWith("G1"));
	}

	@Test
	public void partnerBusinessesAndATapDials() {
		BusinessActivity shops = (BusinessActivity) fromMore(R.id.center_car_service);
		ListView list = (ListView) shops.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == server.store().businesses.size());
		// Tapping a business both dials its phone and reports a click whose toUser is that phone.
		list.performItemClick(null, 1, 1);
		Intent dial = AppRunner.nextStarted(0);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + server.store().businesses.get(1).getPhone(), dial.getDataString());
		// The click reaches the ground service asynchronously.
		waitFor(() -> server.groundService().clicks.size() == 1);
		assertEquals(server.store().businesses.get(1).getPhone(), server.groundService().clicks.get(0).get("toUser"));
	}

	@Test
	public void sharingFromTheMoreTabIsRecordedAndCompletesTheShareTasks() throws Exception {
		home.findViewById(R.id.home_btn_more).performClick();
		AppRunner.launch(MoreActivity.class).findViewById(R.id.btn_imview).performClick();
		Intent sent = pick("com.tencent.mm");
		assertEquals("你还在挤公交车吗？ 快来与我一起拼车吧！低碳环保，拼车出行！ http://www.carpool.example/dl/share/task.jpg",
				sent.getStringExtra(Intent.EXTRA_TEXT));
		// first share (novice, 10) and the daily share (wonderful, 5)
		waitFor(() -> me.points == 15);
	}

	/** a stand-in random whose nextInt answers the given rolls in turn */
	static Random rolls(int... values) {
		// The counter i cycles through values by modulo, and each roll is reduced modulo bound so
		// it stays in range. For example, rolls(0, 85) with bound 100 answers 0, 85, 0, 85 and so
		// on.
		return new Random() {
			int i;

			@Override
			public int nextInt(int bound) {
				return values[i++ % values.length] % bound;
			}
		};
	}

	@Test
	public void oneSignInADay() {
		// Calls go straight to the API with no screen, and they are checked against the same me
		// account.
		UserApi api = new UserApi();
		assertTrue(api.signIn(PHONE).isCorrect());
		// A non-null is_sigin marks a sign-in already made today.
		assertNotNull(api.isSigIn(PHONE).getObj("is_sigin"));
		RequestResult again = api.signIn(PHONE);
		assertFalse(again.isCorrect());
		assertEquals("今天已经签到过了，明天再来吧", again.getMsg());
		assertEquals(5, me.points);
		PointsService points = server.pointsService();
		// Signing in is limited per day by the points service's clock, so moving it one day ahead
		// makes is_sigin null again and allows a second 5 points.
		points.clock = Clock.offset(points.clock, Duration.ofDays(1));
		assertEquals(null, api.isSigIn(PHONE).getObj("is_sigin"));
		assertTrue(api.signIn(PHONE).isCorrect());
		assertEquals(10, me.points);
	}

	@Test
	public void pointsNeverGoBelowZero() {
		BusinessApi api = new BusinessApi();
		// 19 is one short of the 20 a draw costs, so the draw is refused and nothing is taken.
		me.points = 19;
		assertFalse(api.luckyDraw(PHONE).isCorrect());
		assertEquals(19, me.points);
		me.points = 20;
		// A roll of 85 wins 5元购物券, which pays no points.
		server.pointsService().random = rolls(85);
		assertTrue(api.luckyDraw(PHONE).isCorrect());
		// all 20 spent, then the first draw's tasks pay 10 + 5
		assertEquals(15, me.points);
		// 15 is below the cost, so this draw is refused.
		assertFalse(api.luckyDraw(PHONE).isCorrect());
		assertEquals(15, me.points);
	}

	@Test
	public void prizesComeByTheTablesOdds() {
		BusinessApi api = new BusinessApi();
		// Rolls 0 to 99 come once each over 100 draws, so every prize must be won exactly as many
		// times as the third column of its PRIZES row.
		int[] all = new int[100];
		for (int i = 0; i < 100; i++)
			all[i] = i;
		server.pointsService().random = rolls(all);
		me.points = 2000;
		Map<String, Integer> won = new HashMap<String, Integer>();
		for (int i = 0; i < 100; i++)
			won.merge(((Prize) api.luckyDraw(PHONE).getObj("prize")).getContent(), 1, Integer::sum);
		for (Object[] row : PointsService.PRIZES)
			assertEquals(row[1].toString(), row[2], won.get(row[1]));
		// 40 x 5积分 and 25 x 20积分 come back as points (with 10 + 5 for the draw tasks), 15 x 1拼币 as coins
		assertEquals(2000 - 100 * 20 + 40 * 5 + 25 * 20 + 15, me.points);
		// The 15 拼币 wins land on carbonCard as 15.0 rather than on points.
		assertEquals(15.0, me.carbonCard, 0);
	}
}

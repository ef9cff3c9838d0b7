/*
 * Walks the More tab's help and feedback screens under Robolectric against a BackendServer.
 * openHelp saves an account to preferences, logs in through WelcomActivity, switches HomeActivity
 * to the More tab and then launches MoreActivity directly. From there open() follows each click to
 * the activity it starts. The tests configure the server's publicService version and read its
 * helpService feedback and groundService click log, so each visible result is checked against what
 * the server holds.
 */
package com.briverel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.InsurancePeople;
import com.briverel.model.User;
import com.briverel.server.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J45 help and support, J46 feedback and its replies, from the More tab against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackTest {
	/**
	 * The only account; its password "secret1" matches the one openHelp saves.
	 */
	static final String PHONE = "13800000001";
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		App.setUser(null);
		// Gives the shadow TelephonyManager a SIM serial number before any screen starts.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		server = BackendServer.start().useInApp();
		server.store().addUser(PHONE, "secret1", "小王", 1, 2);
	}

	@After
	public void tearDown() {
		AppRunner.closeAll();
		server.stop();
	}

	/** launch with the stored account -> home -> More tab -> 帮助与支持 */
	private CenterHelpSupport openHelp() {
		User u = new User();
		u.setUsername(PHONE);
		u.setPassword("secret1");
		u.saveToPrefs(RuntimeEnvironment.getApplication());
		// Clears the static user after saving, so WelcomActivity logs in from the saved account.
		App.setUser(null);
		AppRunner.launch(WelcomActivity.class);
		// Waits up to 8 s for the intent WelcomActivity starts, then builds the home screen from
		// it.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppRunner.nextStarted(8000)).setup().get();
		home.findViewById(R.id.home_btn_more).performClick();
		assertEquals("more", home.getTabHost().getCurrentTabTag());
		// the tab's own activity: Robolectric does not embed a TabHost's activities
		Activity more = AppRunner.launch(MoreActivity.class);
		return (CenterHelpSupport) open(more, R.id.center_help_support_layout);
	}

	private static Activity open(Activity from, int id) {
		// Drains every pending started intent, so the one read after the click is the click's own.
		while (AppRunner.nextStarted(0) != null)
			;
		from.findViewById(id).performClick();
		// The click must start an activity within 2 s; that activity is launched and returned for
		// further clicks.
		return AppRunner.launch(AppRunner.nextStarted(2000));
	}

	private static TextView checkUpdate(CenterHelpSupport help) {
		help.findViewById(R.id.check_update_layout).performClick();
		// The version check answers asynchronously, so the wait lasts until a showing dialog has
		// its message view.
		RegisterTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
		return (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
	}

	@Test
	public void faqAgreementInsuranceContactStaffAndANewerVersion() {
		CenterHelpSupport help = openHelp();
		Activity faq = open(help, R.id.help_layout);
		assertEquals("FAQ", ((Button) faq.findViewById(R.id.btn_title)).getText().toString());
		// Both sides go through the FAQ string resource rendered by Html.fromHtml, so the markup
		// is stripped the same way.
		assertEquals(Html.fromHtml(faq.getString(R.string.faq)).toString(),
				((TextView) faq.findViewById(R.id.txt_content)).getText().toString());

		Activity pact = open(help, R.id.Protocol_layout);
		assertEquals("拼车协议", ((Button) pact.findViewById(R.id.protocol_title)).getText().toString());
		assertEquals("http://m.service.example/pact.html",
				shadowOf((WebView) pact.findViewById(R.id.pact_webview)).getLastLoadedUrl());
		// InsurancePeopleActivity is given both parcelable list extras; empty lists are enough to
		// reach its info button.
		Intent people = new Intent(help, InsurancePeopleActivity.class)
				.putParcelableArrayListExtra("insurance_people", new ArrayList<InsurancePeople>())
				.putParcelableArrayListExtra("insurance_history", new ArrayList<InsurancePeople>());
		Activity insurance = open(AppRunner.launch(people), R.id.btn_insurance_info);
		assertEquals("保险说明", ((Button) insurance.findViewById(R.id.protocol_title)).getText().toString());
		assertEquals("http://m.service.example/insurance.html",
				shadowOf((WebView) insurance.findViewById(R.id.pact_webview)).getLastLoadedUrl());

		Activity staff = open(help, R.id.contact_staff_layout);
		staff.findViewById(R.id.call_layout).performClick();
		Intent dial = AppRunner.nextStarted(1000);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
		// The staff call is logged in the server's click list just like a map marker call, with
		// the dialled number as toUser.
		RegisterTest.waitFor(() -> server.groundService().clicks.size() == 1);
		assertEquals("4000000000", server.groundService().clicks.get(0).get("toUser"));
		ClipboardManager clip = staff.getSystemService(ClipboardManager.class);
		staff.findViewById(R.id.qq_layout).performClick();
		// The QQ row copies its number to the clipboard and shows a toast; the email row then
		// replaces the clip.
		assertEquals("10000", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("客服QQ已经复制到剪切板", ShadowToast.getTextOfLatestToast());
		staff.findViewById(R.id.email_layout).performClick();
		assertEquals("service@example.com", clip.getPrimaryClip().getItemAt(0).getText().toString());

		// Code 38 is newer than the installed version shown as 3.7, so the dialog offers an update
		// built from the name and the info text.
		server.publicService().latestVersion.setCode(38);
		server.publicService().latestVersion.setName("3.8");
		server.publicService().latestVersion.setInfo("更快的搜索");
		server.publicService().apkUrl = "http://127.0.0.1/apk/3.8";
		assertEquals("是否更新到最新版本!\r\n目前版本是:3.7\r\n最新版本:3.8\r\n\r\n新版描述:\r\n更快的搜索",
				checkUpdate(help).getText().toString());
		// In this dialog the negative button starts the download: an ACTION_VIEW intent for the
		// server's apkUrl.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		Intent download = AppRunner.nextStarted(1000);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1/apk/3.8", download.getDataString());
	}

	@Test
	public void theSameOrAnOlderServerVersionIsReportedAsUpToDate() {
		CenterHelpSupport help = openHelp();
		// Codes 37 and 36 both give the up-to-date message, and its positive button starts nothing
		// within 200 ms.
		for (int code : new int[] { 37, 36 }) {
			server.publicService().latestVersion.setCode(code);
			assertEquals("目前使用的版本是最新版本\r\n当前版本：3.7", checkUpdate(help).getText().toString());
			ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
			assertNull(AppRunner.nextStarted(200));
		}
	}

	@Test
	public void feedbackIsSentAndListedWithTheStaffReply() {
		CenterFeedBack feedback = (CenterFeedBack) open(openHelp(), R.id.feed_back_layout);
		RegisterTest.type(feedback, R.id.feedback_edittext_context, "希望增加夜间路线");
		feedback.findViewById(R.id.feedback_button_submit).performClick();
		RegisterTest.waitFor(() -> "提交成功，感谢您的支持".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// A successful submit also empties the input field.
		assertEquals("", ((TextView) feedback.findViewById(R.id.feedback_edittext_context)).getText().toString());

		View row = firstFeedback(open(feedback, R.id.my_feedback_btn));
		assertEquals("希望增加夜间路线", ((TextView) row.findViewById(R.id.my_feedback_content)).getText().toString());
		// With no staff reply yet, the reply section is GONE.
		assertEquals(View.GONE, row.findViewById(R.id.gm_feedback_layout).getVisibility());

		// Answering the stored feedback returns true and rewards 5 points; a freshly opened list
		// then shows the reply and the reward text.
		assertTrue(server.helpService().answer(PHONE, "希望增加夜间路线", "已安排，下月上线", 5));
		row = firstFeedback(open(feedback, R.id.my_feedback_btn));
		assertEquals(View.VISIBLE, row.findViewById(R.id.gm_feedback_layout).getVisibility());
		assertEquals("已安排，下月上线", ((TextView) row.findViewById(R.id.gm_feedback_content)).getText().toString());
		assertEquals("奖励5积分", ((TextView) row.findViewById(R.id.add_point)).getText().toString());
		assertEquals(5, server.store().find(PHONE).points);
	}

	@Test
	public void emptyFeedbackIsRefusedBeforeTheServer() {
		CenterFeedBack feedback = (CenterFeedBack) open(openHelp(), R.id.feed_back_layout);
		feedback.findViewById(R.id.feedback_button_submit).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		AppRunner.run(300);
		// The empty submit is refused by a toast alone; 300 ms later the server still has no
		// feedback for PHONE.
		assertTrue(((List<?>) server.helpService().getMyFeedbacks(PHONE).getObj("my_feedback")).isEmpty());
	}

	private static View firstFeedback(Activity mine) {
		ListView list = (ListView) mine.findViewById(R.id.my_feedback_listview);
		// Waits for exactly one row and returns the view the adapter builds for row 0.
		RegisterTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		return list.getAdapter().getView(0, null, list);
	}
}

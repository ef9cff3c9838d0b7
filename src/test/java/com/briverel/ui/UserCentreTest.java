package com.briverel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.CarRating;
import com.briverel.model.UserInfo;
import com.briverel.server.BackendServer;
import com.briverel.server.Store;
import com.briverel.ui.widgets.CreditBar;
import com.briverel.ui.widgets.EvaluateBar;
import com.briverel.ui.widgets.UserVerifyBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** J29-J32 the user centre from the More tab against the stand-in, and the rules under it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserCentreTest {
	static final String PHONE = "13800000001", OTHER = "13900000002";
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		App.setUser(null);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		server = BackendServer.start().useInApp();
		server.store().addUser(PHONE, "secret1", "小王", 1, 2);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** logs in at launch, opens the More tab and returns its screen */
	static MoreActivity openMore() {
		LaunchAndLoginTest.storeAccount(PHONE, "secret1");
		Intent home = LaunchAndLoginTest.launchWelcome();
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		((RadioButton) h.findViewById(R.id.home_btn_more)).performClick();
		assertEquals("more", h.getTabHost().getCurrentTabTag());
		// Robolectric runs no tab content: the tab's screen is started as the tab would start it
		return AppRunner.launch(MoreActivity.class);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** a rating given to the car owner (or, ofPassenger, to the passenger) */
	void rate(String carowner, String passenger, boolean ofPassenger, int rate, String comment) {
		Store.Rating g = new Store.Rating();
		g.rating = new CarRating();
		g.rating.setCarowner(carowner);
		g.rating.setPassenger(passenger);
		g.rating.setRate(rate);
		g.rating.setComment(comment);
		g.ofPassenger = ofPassenger;
		server.store().ratings.add(g);
	}

	@Test
	public void j29_theMoreTabShowsTheAccountAndEachRowOpensItsScreen() {
		server.store().find(PHONE).carbonCard = 12.5;
		server.store().find(PHONE).authState.put("idCard", 1);
		server.store().addUser(OTHER, "secret2", "小李", 0, 1);
		rate(PHONE, OTHER, false, 5, "准时");
		rate(PHONE, OTHER, false, 5, "好");
		rate(PHONE, OTHER, false, 1, "迟到");
		rate(PHONE, OTHER, true, 1, "车主给我的");
		MoreActivity more = openMore();
		EvaluateBar level = (EvaluateBar) more.findViewById(R.id.ground_list_item_rating);
		UserVerifyBar verify = (UserVerifyBar) more.findViewById(R.id.user_verify_bar);
		RegisterTest.waitFor(() -> level.getGoodCount() == 2 && verify.getIdentityStatus() == 1
				&& text(more, R.id.center_user_carbon_card).equals("拼币余额：12.5"));
		assertEquals(1, level.getBadCount());
		assertEquals(0, level.getNormalCount());
		assertEquals(1.0, ((CreditBar) more.findViewById(R.id.center_user_credit)).getCredit(), 0);
		assertEquals(2, verify.getPhoneStatus());
		assertEquals("我的昵称：小王", text(more, R.id.center_user_account));
		assertEquals("当前为车主", text(more, R.id.center_identity_textview));
		assertEquals("车主等级：", text(more, R.id.center_user_lv));
		assertEquals("深圳", text(more, R.id.center_tv_city));

		Object[][] rows = { { R.id.center_user_head, ProfileEditActivity.class },
				{ R.id.center_btn_profile, ProfileEditActivity.class },
				{ R.id.ground_list_item_rating, EvaluateOneselfActivity.class },
				{ R.id.user_verify_layout, CenterUserVerify.class },
				{ R.id.center_ll_city, CityListActivity.class },
				{ R.id.center_address_set, CenterAddressActivity.class },
				{ R.id.center_account_manager_layout, CenterAccountManagerActivity.class },
				{ R.id.center_top_up_text, CenterAliPay.class },
				{ R.id.center_hot_recommend_layout, CenterExchangeActivity.class },
				{ R.id.center_integral_gift_layout, CenterIntegralTask.class },
				{ R.id.my_gift_layout, MyGiftEventActivity.class },
				{ R.id.center_car_service, BusinessActivity.class },
				{ R.id.center_invite_contacter_layout, InviteContacter.class },
				{ R.id.center_help_support_layout, CenterHelpSupport.class } };
		for (Object[] row : rows) {
			more.findViewById((Integer) row[0]).performClick();
			assertEquals(((Class<?>) row[1]).getName(), AppRunner.nextStarted(0).getComponent().getClassName());
		}
		more.findViewById(R.id.center_identity_layout).performClick();
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	/** a picture as the camera or the gallery would give it: w x h of one colour, PNG */
	static byte[] picture(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		return o.toByteArray();
	}

	/** answers the intent the screen last sent for a result, the answer's picture readable at uri */
	static Intent answer(Activity a, Uri uri, byte[] picture, Intent data) {
		ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
		AppRunner.nextStarted(0); // the same start, from the application's list
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
		shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, data);
		return sent.intent;
	}

	/** taps a dialog's text field, types and confirms (TextEditDialog) */
	static void typeInDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.text_edit_content)).setText(text);
		d.findViewById(R.id.positiveButton).performClick();
	}

	static void waitToast(String text) {
		RegisterTest.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void j30_editTheProfileAndTheHeadThenChangeThePassword() throws Exception {
		MoreActivity more = openMore();
		more.findViewById(R.id.center_user_head).performClick();
		ProfileEditActivity edit = AppRunner.launch(AppRunner.nextStarted(0));
		// the head: the gallery hands back a picture
		edit.findViewById(R.id.profile_edit_head_layout).performClick();
		Uri chosen = Uri.parse("content://media/external/images/media/7");
		Intent sent = answer(edit, chosen, picture(400, 300, Color.RED), new Intent().setData(chosen));
		assertEquals(Intent.ACTION_GET_CONTENT, sent.getAction());
		waitToast("头像已更新");
		// each field, saved on the stand-in
		edit.findViewById(R.id.profile_edit_nickname_layout).performClick();
		typeInDialog("老王");
		waitToast("修改成功");
		edit.findViewById(R.id.profile_edit_email_layout).performClick();
		typeInDialog("wang@mail");
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		typeInDialog("wang@example.com");
		RegisterTest.waitFor(() -> text(edit, R.id.profile_edit_email).equals("wang@example.com"));
		edit.findViewById(R.id.profile_edit_signtrue_layout).performClick();
		typeInDialog("一路同行");
		RegisterTest.waitFor(() -> text(edit, R.id.profile_edit_signtrue).equals("一路同行"));
		edit.findViewById(R.id.profile_edit_profession_layout).performClick();
		typeInDialog("教师");
		RegisterTest.waitFor(() -> text(edit, R.id.profile_edit_profession).equals("教师"));
		edit.findViewById(R.id.profile_edit_sex_layout).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		RegisterTest.waitFor(() -> text(edit, R.id.profile_edit_sex).equals("女"));
		edit.findViewById(R.id.profile_edit_private_layout).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		RegisterTest.waitFor(() -> text(edit, R.id.profile_edit_private).equals("保密"));
		edit.findViewById(R.id.profile_edit_brithday_layout).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(1988, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RegisterTest.waitFor(() -> text(edit, R.id.profile_edit_brithday).equals("1988-05-20"));
		Store.Account a = server.store().find(PHONE);
		assertEquals("老王", a.nickname);
		assertEquals(0, a.sex);

		// shown again from the stand-in, the head fetched from its pic/ path on a device without it
		edit.finish();
		assertTrue(new File(UserInfo.getHeadFileName(PHONE)).delete());
		UserInfo.noHeadUser.clear();
		ProfileEditActivity again = AppRunner.launch(ProfileEditActivity.class);
		RegisterTest.waitFor(() -> text(again, R.id.profile_edit_email).equals("wang@example.com")
				&& new File(UserInfo.getHeadFileName(PHONE)).exists());
		assertEquals("老王", text(again, R.id.profile_edit_nickname));
		assertEquals("一路同行", text(again, R.id.profile_edit_signtrue));
		assertEquals("教师", text(again, R.id.profile_edit_profession));
		assertEquals("女", text(again, R.id.profile_edit_sex));
		assertEquals("保密", text(again, R.id.profile_edit_private));
		assertEquals("1988-05-20", text(again, R.id.profile_edit_brithday));
		assertEquals(200, javax.imageio.ImageIO.read(new File(UserInfo.getHeadFileName(PHONE))).getWidth());
		more = AppRunner.launch(MoreActivity.class);
		assertEquals("我的昵称：老王", text(more, R.id.center_user_account));

		// the login password, from the account manager
		more.findViewById(R.id.center_account_manager_layout).performClick();
		Activity manager = AppRunner.launch(AppRunner.nextStarted(0));
		manager.findViewById(R.id.center_account_manager_psw).performClick();
		CenterPswModify psw = AppRunner.launch(AppRunner.nextStarted(0));
		RegisterTest.type(psw, R.id.psw_edit, "newpass8");
		RegisterTest.type(psw, R.id.psw_again_edit, "newpass9");
		psw.findViewById(R.id.upload_button).performClick();
		assertEquals("两次输入不匹配，请重新输入", ShadowToast.getTextOfLatestToast());
		RegisterTest.type(psw, R.id.psw_again_edit, "newpass8");
		psw.findViewById(R.id.upload_button).performClick();
		waitToast("修改成功");
		assertEquals("newpass8", App.getUser().getPassword());
		LoginActivity login = AppRunner.launch(LoginActivity.class);
		RegisterTest.type(login, R.id.login_account_edit, PHONE);
		RegisterTest.type(login, R.id.login_password_edit, "secret1");
		login.findViewById(R.id.login_btn).performClick();
		waitToast("用户名或密码错误");
		RegisterTest.type(login, R.id.login_password_edit, "newpass8");
		login.findViewById(R.id.login_btn).performClick();
		RegisterTest.assertHome(AppRunner.nextStarted(8000), PHONE);
	}
}

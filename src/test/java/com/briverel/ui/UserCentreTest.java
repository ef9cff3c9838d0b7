/*
 * Tests the user centre reached from the More tab against an in-process BackendServer: the account
 * summary, profile and head editing, changing the password, verification uploads, car details, car
 * photos and ratings. It also checks IDCard.validate and the ImageUtils scaling and compression
 * directly. setUp seeds one account and a SIM serial. openMore logs that account in through the
 * launch path and opens the More screen, and from there tests mostly move on by launching each
 * intent the previous screen started. Pictures are simulated end to end: takePicture chooses the
 * camera or the gallery in the popup menu, supplies the picture's bytes, then answers the crop
 * request by copying its input to its output.
 */
package com.briverel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.briverel.utils.IDCard;
import com.briverel.utils.ImageUtils;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J29-J32 the user centre from the More tab against the stand-in, and the rules under it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserCentreTest {
	/**
	 * Only PHONE is created in setUp. The tests that need OTHER or THIRD add them.
	 */
	static final String PHONE = "13800000001", OTHER = "13900000002", THIRD = "13700000003";
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		App.setUser(null);
		// Gives the Robolectric TelephonyManager a SIM serial, set before any screen starts.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setSimSerialNumber("89860012345678901234");
		server = BackendServer.start().useInApp();
		// The password here must match the one openMore stores for the automatic login.
		server.store().addUser(PHONE, "secret1", "小王", 1, 2);
	}

	@After
	public void tearDown() {
		AppRunner.closeAll();
		server.stop();
	}

	/** logs in at launch, opens the More tab and returns its screen */
	static MoreActivity openMore() {
		LaunchAndLoginTest.storeAccount(PHONE, "secret1");
		Intent home = LaunchAndLoginTest.launchWelcome();
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		((RadioButton) h.findViewById(R.id.home_btn_more)).performClick();
		// Confirms the radio button really switched the tab host before the More screen is
		// launched by hand.
		assertEquals("more", h.getTabHost().getCurrentTabTag());
		// Robolectric runs no tab content: the tab's screen is started as the tab would start it
		return AppRunner.launch(MoreActivity.class);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** a rating given to the car owner (or, ofPassenger, to the passenger) */
	void rate(String carowner, String passenger, boolean ofPassenger, int rate, String comment) {
		// The rating goes straight into the server's store, so the app only sees it through its
		// own requests.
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
	public void theMoreTabShowsTheAccountAndEachRowOpensItsScreen() {
		server.store().find(PHONE).carbonCard = 12.5;
		server.store().find(PHONE).authState.put("idCard", 1);
		server.store().addUser(OTHER, "secret2", "小李", 0, 1);
		// Three ratings of PHONE as owner, 5, 5 and 1, give two good, one bad and no normal. The
		// fourth is about OTHER as a passenger and must not count toward PHONE's totals.
		rate(PHONE, OTHER, false, 5, "准时");
		rate(PHONE, OTHER, false, 5, "好");
		rate(PHONE, OTHER, false, 1, "迟到");
		rate(PHONE, OTHER, true, 1, "车主给我的");
		MoreActivity more = openMore();
		EvaluateBar level = (EvaluateBar) more.findViewById(R.id.ground_list_item_rating);
		UserVerifyBar verify = (UserVerifyBar) more.findViewById(R.id.user_verify_bar);
		CreditBar credit = (CreditBar) more.findViewById(R.id.center_user_credit);
		// the credit is posted after the counts, from the same answer (UserInfo.setRating): wait for it too
		RegisterTest.waitFor(() -> level.getGoodCount() == 2 && credit.getCredit() == 1.0 && verify.getIdentityStatus() == 1
				&& text(more, R.id.center_user_carbon_card).equals("拼币余额：12.5"));
		assertEquals(1, level.getBadCount());
		assertEquals(0, level.getNormalCount());
		assertEquals(1.0, credit.getCredit(), 0);
		assertEquals(2, verify.getPhoneStatus());
		assertEquals("我的昵称：小王", text(more, R.id.center_user_account));
		assertEquals("当前为车主", text(more, R.id.center_identity_textview));
		assertEquals("车主等级：", text(more, R.id.center_user_lv));
		assertEquals("深圳", text(more, R.id.center_tv_city));

		// Each row pairs a view on the More screen with the screen class its click should start.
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
			// nextStarted(0) takes the start without waiting and removes it, so each row is
			// compared with its own click.
			assertEquals(((Class<?>) row[1]).getName(), AppRunner.nextStarted(0).getComponent().getClassName());
		}
		// The identity row opens a dialog instead of a screen.
		more.findViewById(R.id.center_identity_layout).performClick();
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	/** a picture as the camera or the gallery would give it: w x h of one colour, PNG */
	static byte[] picture(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// PNG ignores the quality value, so the bytes hold the exact w x h picture.
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		return o.toByteArray();
	}

	/** the intent the screen last started for a result */
	static Intent sentForResult(Activity a) {
		// The start is recorded twice, once by the shadow and once in AppRunner's list. Both have
		// to be taken so that a later nextStarted does not return this old start.
		Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
		AppRunner.nextStarted(0); // the same start, from the application's list
		return sent;
	}

	/** answers the intent the screen last sent for a result, the answer's picture readable at uri */
	static Intent answer(Activity a, Uri uri, byte[] picture, Intent data) {
		Intent sent = sentForResult(a);
		// The supplier builds a new stream on each call, so the app can open the uri more than
		// once.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
		shadowOf(a).receiveResult(sent, Activity.RESULT_OK, data);
		return sent;
	}

	/**
	 * Taps the photo view, picks the camera or the gallery in its menu and answers with the
	 * picture: the camera writes it to the file it is given, the gallery hands back its address;
	 * then the crop copies the picture it is sent to the place it is told.
	 */
	static void takePicture(Activity a, int viewId, boolean camera, byte[] picture) throws Exception {
		a.findViewById(viewId).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) menu.getContentView().findViewById(R.id.popup_menu_listview);
		// In the menu, row 0 is the gallery and row 1 the camera.
		int pos = camera ? 1 : 0;
		items.performItemClick(items.getAdapter().getView(pos, null, items), pos, pos);
		if (camera) {
			Intent sent = sentForResult(a);
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.getAction());
			// The bytes are written to the file named in EXTRA_OUTPUT, where the camera would
			// write them, and the result carries no data.
			Files.write(new File(((Uri) sent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), picture);
			shadowOf(a).receiveResult(sent, Activity.RESULT_OK, null);
		} else {
			// The address includes the view id, so two photos on one screen get different uris and
			// do not replace each other's bytes.
			Uri chosen = Uri.parse("content://media/external/images/media/" + viewId);
			assertEquals(Intent.ACTION_GET_CONTENT, answer(a, chosen, picture, new Intent().setData(chosen)).getAction());
		}
		// Both sources end in a crop request, which is answered here.
		Intent crop = sentForResult(a);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri in = crop.getData(), out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The crop input can be a file uri or a content uri. The bytes are read from wherever it
		// points, so the output holds the same picture.
		byte[] got = in.getScheme().equals("file") ? Files.readAllBytes(new File(in.getPath()).toPath())
				: a.getContentResolver().openInputStream(in).readAllBytes();
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(out, () -> new ByteArrayInputStream(got));
		// The output uri is given both as the data and as EXTRA_OUTPUT, so either way of reading
		// the answer finds it.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(out).putExtra(MediaStore.EXTRA_OUTPUT, out));
	}

	/** taps a dialog's text field, types and confirms (TextEditDialog) */
	static void typeInDialog(String text) {
		// Assumes the latest dialog is the text dialog. Its field is filled directly and confirmed
		// with the positive button.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.text_edit_content)).setText(text);
		d.findViewById(R.id.positiveButton).performClick();
	}

	static void waitToast(String text) {
		// Polls until the latest toast equals the text. An earlier toast with the same text passes
		// at once, which is why some tests call ShadowToast.reset first.
		RegisterTest.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void editTheProfileAndTheHeadThenChangeThePassword() throws Exception {
		MoreActivity more = openMore();
		more.findViewById(R.id.center_user_head).performClick();
		ProfileEditActivity edit = AppRunner.launch(AppRunner.nextStarted(0));
		// the head: the gallery hands back a picture
		edit.findViewById(R.id.profile_edit_head_layout).performClick();
		Uri chosen = Uri.parse("content://media/external/images/media/7");
		// The head comes from the gallery: a 400 x 300 red PNG read through the chosen content
		// uri.
		Intent sent = answer(edit, chosen, picture(400, 300, Color.RED), new Intent().setData(chosen));
		assertEquals(Intent.ACTION_GET_CONTENT, sent.getAction());
		waitToast("头像已更新");
		// each field, saved on the stand-in
		edit.findViewById(R.id.profile_edit_nickname_layout).performClick();
		typeInDialog("老王");
		waitToast("修改成功");
		edit.findViewById(R.id.profile_edit_email_layout).performClick();
		typeInDialog("wang@mail");
		// A bad email is refused at once, with no wait, and the next typeInDialog fills the latest
		// dialog again.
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
		// DatePicker months start at 0, so month 4 is May, shown as "1988-05-20".
		date.updateDate(1988, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RegisterTest.waitFor(() -> text(edit, R.id.profile_edit_brithday).equals("1988-05-20"));
		Store.Account a = server.store().find(PHONE);
		assertEquals("老王", a.nickname);
		assertEquals(0, a.sex);

		// shown again from the stand-in, the head fetched from its pic/ path on a device without it
		edit.finish();
		// The cached head file is deleted and noHeadUser cleared, so the new screen starts with
		// neither the file nor that set.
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
		// The head fetched from the server is 200 px wide. ImageIO reads the file from disk,
		// independently of the Android bitmap classes.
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
		// Mismatched passwords are refused at once, before any request is made.
		assertEquals("两次输入不匹配，请重新输入", ShadowToast.getTextOfLatestToast());
		RegisterTest.type(psw, R.id.psw_again_edit, "newpass8");
		psw.findViewById(R.id.upload_button).performClick();
		waitToast("修改成功");
		assertEquals("newpass8", App.getUser().getPassword());
		// The server must now refuse the old password and accept the new one.
		LoginActivity login = AppRunner.launch(LoginActivity.class);
		RegisterTest.type(login, R.id.login_account_edit, PHONE);
		RegisterTest.type(login, R.id.login_password_edit, "secret1");
		login.findViewById(R.id.login_btn).performClick();
		waitToast("用户名或密码错误");
		RegisterTest.type(login, R.id.login_password_edit, "newpass8");
		login.findViewById(R.id.login_btn).performClick();
		RegisterTest.assertHome(AppRunner.nextStarted(8000), PHONE);
	}

	static int state(Store.Account a, String key) {
		// Unboxing fails with a NullPointerException if the key is missing from authState.
		return (Integer) a.authState.get(key);
	}

	static int width(ImageView v) {
		// Returns 0 while the view holds no BitmapDrawable, for example while a photo has not
		// loaded yet.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
	}

	@Test
	public void verifyPhoneIdentityCarOwnerAndLicenceThenTheCarInformationAndPhotos() throws Exception {
		Store.Account a = server.store().find(PHONE);
		// Phone state 0 makes the phone row show as unverified.
		a.authState.put("phone", 0);
		MoreActivity more = openMore();
		more.findViewById(R.id.user_verify_layout).performClick();
		CenterUserVerify verify = AppRunner.launch(AppRunner.nextStarted(0));
		RegisterTest.waitFor(() -> text(verify, R.id.verify_driver).equals("未认证"));
		assertEquals("未认证: " + PHONE, text(verify, R.id.verify_phone));
		assertEquals("未认证", text(verify, R.id.verify_identity));
		assertEquals("未认证", text(verify, R.id.verify_car));

		// the phone, with the code the stand-in sent
		verify.findViewById(R.id.phone_verify_layout).performClick();
		CenterPhoneVerify phone = AppRunner.launch(AppRunner.nextStarted(0));
		assertEquals(PHONE, text(phone, R.id.phone_edit));
		phone.findViewById(R.id.get_verify_code_button).performClick();
		waitToast("获取验证码成功,请注意查收！");
		String code = server.store().verifyCode(PHONE);
		// The wrong code is always different from the real one: if the server sent "000000",
		// "111111" is typed, otherwise "000000".
		RegisterTest.type(phone, R.id.verify_code_edit, code.equals("000000") ? "111111" : "000000");
		phone.findViewById(R.id.upload_button).performClick();
		waitToast("验证码错误");
		RegisterTest.type(phone, R.id.verify_code_edit, code);
		phone.findViewById(R.id.upload_button).performClick();
		waitToast("手机认证成功");
		assertTrue(phone.isFinishing());

		// the identity card: the front from the camera, the back from the gallery
		verify.findViewById(R.id.identity_verify_layout).performClick();
		CenterIdentityVerify identity = AppRunner.launch(AppRunner.nextStarted(0));
		takePicture(identity, R.id.car_photo_one, true, picture(1600, 1000, Color.BLUE));
		// the card's capture is not left on shared storage
		assertFalse(new File(identity.getPhotoDir() + "tmp").exists());
		takePicture(identity, R.id.car_photo_two, false, picture(600, 400, Color.GREEN));
		// The 1600 x 1000 front is shown scaled into an 800 box, so it is 800 wide (800 x 500).
		assertEquals(800, width((ImageView) identity.findViewById(R.id.car_photo_one)));
		identity.findViewById(R.id.verify_button).performClick();
		waitToast("上传成功，等待审核");
		assertEquals(1, state(a, "idCard"));

		// the car owner: the sample, then the plate photo
		verify.findViewById(R.id.car_verify_layout).performClick();
		CenterCarownerVerify owner = AppRunner.launch(AppRunner.nextStarted(0));
		TextView explain = (TextView) owner.findViewById(R.id.verify_explain);
		((Spanned) explain.getText()).getSpans(0, explain.length(), ClickableSpan.class)[0].onClick(explain);
		Activity sample = AppRunner.launch(AppRunner.nextStarted(0));
		assertEquals(CarownerSampleActivity.class, sample.getClass());
		sample.findViewById(R.id.common_header_btn_back).performClick();
		assertTrue(sample.isFinishing());
		takePicture(owner, R.id.car_photo_one, false, picture(500, 300, Color.YELLOW));
		owner.findViewById(R.id.verify_button).performClick();
		RegisterTest.waitFor(() -> owner.isFinishing());
		assertEquals(1, state(a, "carPlate"));

		// the driving licence, both sides
		verify.findViewById(R.id.driver_licence_layout).performClick();
		DriverLicencePhotoActivity licence = AppRunner.launch(AppRunner.nextStarted(0));
		takePicture(licence, R.id.car_photo_one, true, picture(500, 300, Color.CYAN));
		takePicture(licence, R.id.car_photo_two, false, picture(500, 300, Color.MAGENTA));
		licence.findViewById(R.id.verify_button).performClick();
		RegisterTest.waitFor(() -> state(a, "driving") == 1);

		CenterUserVerify states = AppRunner.launch(CenterUserVerify.class);
		RegisterTest.waitFor(() -> text(states, R.id.verify_driver).equals("审核中"));
		assertEquals("已认证: " + PHONE, text(states, R.id.verify_phone));
		assertEquals("审核中", text(states, R.id.verify_identity));
		assertEquals("审核中", text(states, R.id.verify_car));
		states.findViewById(R.id.identity_verify_layout).performClick();
		assertEquals("正在审核中", ShadowToast.getTextOfLatestToast());
		// A row under review only shows a toast and starts no screen.
		assertNull(AppRunner.nextStarted(0));

		// the car information (its screen is opened from the daily tasks) and the car photos
		CenterCarownerInfoActivity info = AppRunner.launch(CenterCarownerInfoActivity.class);
		int[] rows = { R.id.center_carowner_info_model_layout, R.id.center_carowner_info_color_layout,
				R.id.center_carowner_info_seat_layout, R.id.center_carowner_info_number_layout };
		String[] values = { "大众朗逸", "白色", "4", "粤B12345" };
		for (int i = 0; i < rows.length; i++) {
			info.findViewById(rows[i]).performClick();
			typeInDialog(values[i]);
			waitToast("修改成功");
			// Clears the toast so the next field's wait cannot be satisfied by this field's
			// "修改成功".
			ShadowToast.reset();
		}
		// an empty seat count is ignored: the dialog closes and the seats stay
		info.findViewById(R.id.center_carowner_info_seat_layout).performClick();
		typeInDialog("");
		assertEquals("4", text(info, R.id.center_carowner_info_seat));
		// A fresh screen has to load all four values back from the server.
		CenterCarownerInfoActivity shown = AppRunner.launch(CenterCarownerInfoActivity.class);
		RegisterTest.waitFor(() -> text(shown, R.id.center_carowner_info_number).equals("粤B12345"));
		assertEquals("大众朗逸", text(shown, R.id.center_carowner_info_model));
		assertEquals("白色", text(shown, R.id.center_carowner_info_color));
		assertEquals("4", text(shown, R.id.center_carowner_info_seat));

		shown.findViewById(R.id.center_carowner_info_carphoto_layout).performClick();
		CarPhotoActivity photos = AppRunner.launch(AppRunner.nextStarted(0));
		// With no car photos on the server, the screen says so with a toast.
		waitToast("您还没上传车照！");
		takePicture(photos, R.id.car_photo_one, false, picture(1000, 600, Color.RED));
		takePicture(photos, R.id.car_photo_two, true, picture(400, 300, Color.GRAY));
		photos.findViewById(R.id.btn_ok).performClick();
		waitToast("车照已上传");
		CarPhotoActivity again = AppRunner.launch(CarPhotoActivity.class);
		// The 1000 x 600 photo comes back scaled to 800 wide. The 400 x 300 one fits the box and
		// stays 400.
		RegisterTest.waitFor(() -> width((ImageView) again.findViewById(R.id.car_photo_one)) == 800
				&& width((ImageView) again.findViewById(R.id.car_photo_two)) == 400);
	}

	/** waits for the rating list and returns its rows' nickname, rating and comment */
	static List<String> ratingRows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.listview);
		// Waits for either an adapter or the visible empty hint; with the hint the loop adds
		// nothing.
		RegisterTest.waitFor(() -> list.getAdapter() != null || a.findViewById(R.id.tv_empty_hint).getVisibility() == View.VISIBLE);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.txt_nickname) + " " + text(row, R.id.txt_evaluate) + " " + text(row, R.id.txt_content));
			// Every row's date must have the form yyyy-MM-dd HH:mm:ss.
			assertTrue(text(row, R.id.txt_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		}
		return rows;
	}

	/**
	 * The same as the Activity overload, but looks inside a single list row.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void myRatingsFromTheMoreTabAndAnotherUsersRatings() {
		server.store().addUser(OTHER, "secret2", "小李", 0, 1);
		server.store().addUser(THIRD, "secret3", "老张", 1, 2);
		rate(PHONE, OTHER, false, 5, "准时");
		rate(PHONE, OTHER, false, 1, "迟到");
		rate(THIRD, OTHER, true, 3, "还行");
		rate(PHONE, OTHER, true, 5, "守时的乘客");
		MoreActivity more = openMore();
		more.findViewById(R.id.ground_list_item_rating).performClick();
		EvaluateOneselfActivity mine = AppRunner.launch(AppRunner.nextStarted(0));
		assertEquals("乘客评价", text(mine, R.id.btn_title));
		// Only PHONE's ratings as owner appear, and they are shown in the reverse of the order
		// they were added.
		assertEquals(Arrays.asList("乘客：小李 差评 迟到", "乘客：小李 好评 准时"), ratingRows(mine));

		// another user's, from their card (a head tapped in a list opens it)
		UserInfoActivity card = AppRunner.launch(new Intent(more, UserInfoActivity.class).putExtra("username", OTHER));
		card.findViewById(R.id.layout_evaluate).performClick();
		EvaluateActivity theirs = AppRunner.launch(AppRunner.nextStarted(0));
		// OTHER's ratings as a passenger, from both owners, again shown in the reverse of the
		// order they were added.
		assertEquals(Arrays.asList("车主：小王 好评 守时的乘客", "车主：老张 中评 还行"), ratingRows(theirs));
		// one nobody rated: the hint instead of the list
		EvaluateActivity none = AppRunner.launch(new Intent(more, EvaluateActivity.class).putExtra("username", THIRD));
		assertEquals(Arrays.asList(), ratingRows(none));
		assertEquals(View.GONE, none.findViewById(R.id.listview).getVisibility());
	}

	@Test
	public void userEditActivityOpenedByHandSavesTheDetailsAndTheStandInRefusesABadIdNumber() {
		openMore();
		UserEditActivity edit = AppRunner.launch(UserEditActivity.class);
		RegisterTest.waitFor(() -> text(edit, R.id.user_edit_phone).equals(PHONE));
		RegisterTest.type(edit, R.id.user_edit_real_name, "王小明");
		RegisterTest.type(edit, R.id.user_edit_profession, "司机");
		RegisterTest.type(edit, R.id.user_edit_identity_number, "440304199003071249");
		edit.findViewById(R.id.user_edit_sex_button).performClick();
		// Item 1 of the sex dialog; the screen must show "女" afterwards, and the server stores sex
		// 0.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		edit.findViewById(R.id.user_edit_rb_secrecy).performClick();
		edit.findViewById(R.id.user_edit_save_button).performClick();
		// The first ID number is refused with the check-digit message before anything is saved.
		waitToast("身份证号码校验位错误，不是有效的身份证号码");
		RegisterTest.type(edit, R.id.user_edit_identity_number, "440304199003071248");
		edit.findViewById(R.id.user_edit_save_button).performClick();
		waitToast("保存成功");

		UserEditActivity again = AppRunner.launch(UserEditActivity.class);
		RegisterTest.waitFor(() -> text(again, R.id.user_edit_real_name).equals("王小明"));
		assertEquals("440304199003071248", text(again, R.id.user_edit_identity_number));
		assertEquals("司机", text(again, R.id.user_edit_profession));
		assertEquals("女", text(again, R.id.user_edit_sex_button));
		assertTrue(((RadioButton) again.findViewById(R.id.user_edit_rb_secrecy)).isChecked());
		assertEquals(0, server.store().find(PHONE).sex);
		// saved again without touching the sex, it stays as loaded
		RegisterTest.type(again, R.id.user_edit_profession, "教师");
		// Clears the earlier "保存成功" so the wait sees the new save's toast.
		ShadowToast.reset();
		again.findViewById(R.id.user_edit_save_button).performClick();
		waitToast("保存成功");
		assertEquals(0, server.store().find(PHONE).sex);
	}

	@Test
	public void theIdCardCheckNamesWhatIsWrong() {
		// An empty string means valid; every other result is the message naming the first failed
		// rule.
		assertEquals("", IDCard.validate("440304199003071248"));
		// A lowercase x is accepted as the last character.
		assertEquals("", IDCard.validate("11010519491231002x"));
		assertEquals("身份证号码长度应该为18位", IDCard.validate("44030419900307124"));
		// null gives the length message rather than an exception.
		assertEquals("身份证号码长度应该为18位", IDCard.validate(null));
		assertEquals("身份证号码前17位应该都为数字", IDCard.validate("4403041990030712A8"));
		assertEquals("身份证出生日期无效", IDCard.validate("440304199002301248"));
		assertEquals("身份证出生日期不在有效范围内", IDCard.validate("440304189003071248"));
		assertEquals("身份证出生日期不在有效范围内", IDCard.validate("440304299003071248"));
		assertEquals("身份证号码校验位错误，不是有效的身份证号码", IDCard.validate("11010519491231002Y"));
	}

	@Test
	public void picturesAreScaledIntoTheirBoxAndCompressedUnderTheLimitDownToTheLowestQuality() {
		Bitmap wide = Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888);
		// The scale is set by the longer side: 800/1600 = 0.5 turns 1600 x 1000 into 800 x 500.
		Bitmap zoomed = ImageUtils.zoomBitmap(wide, 800, 800);
		assertEquals(800, zoomed.getWidth());
		assertEquals(500, zoomed.getHeight());
		// For the tall picture 800/1200 applies to both sides, so 300 x 1200 becomes 200 x 800.
		Bitmap tall = ImageUtils.zoomBitmap(Bitmap.createBitmap(300, 1200, Bitmap.Config.ARGB_8888), 800, 800);
		assertEquals(200, tall.getWidth());
		assertEquals(800, tall.getHeight());
		Bitmap small = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// A picture already inside the box is returned as the same object.
		assertSame(small, ImageUtils.zoomBitmap(small, 800, 800));

		// noise compresses badly: the quality goes down until the bytes fit
		Bitmap noise = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
		// The fixed seed gives the same noise on every run, so the sizes below are reproducible.
		java.util.Random r = new java.util.Random(1);
		for (int y = 0; y < 800; y++)
			for (int x = 0; x < 800; x++)
				noise.setPixel(x, y, 0xFF000000 | r.nextInt(0xFFFFFF));
		ByteArrayOutputStream best = new ByteArrayOutputStream(), worst = new ByteArrayOutputStream();
		noise.compress(Bitmap.CompressFormat.JPEG, 100, best);
		noise.compress(Bitmap.CompressFormat.JPEG, 10, worst);
		// The limit is halfway between the sizes at quality 100 and quality 10, in whole KB. It
		// can only be met at a quality between the two, so the result must fit under it and be
		// larger than the quality-10 bytes.
		int limitKb = (best.size() + worst.size()) / 2 / 1024;
		byte[] fitted = ImageUtils.compressBitmapToLimit(noise, Bitmap.CompressFormat.JPEG, limitKb);
		assertTrue(fitted.length <= limitKb * 1024 && fitted.length > worst.size());
		// a limit no quality meets stops at the lowest, 10
		assertEquals(worst.size(), ImageUtils.compressBitmapToLimit(noise, Bitmap.CompressFormat.JPEG, 1).length);
		// PNG has no quality: compressed once, whatever the limit
		assertTrue(ImageUtils.compressBitmapToLimit(noise, Bitmap.CompressFormat.PNG, 1).length > 1024);
	}

	@Test
	public void verificationStatesGateTheScreensAndThePhotos() throws Exception {
		Store.Account a = server.store().find(PHONE);
		// idCard 2 and driving 2 show as verified and carPlate 4 as failed, as the assertions
		// below check.
		a.authState.put("idCard", 2);
		a.authState.put("carPlate", 4);
		a.authState.put("driving", 2);
		openMore();
		CenterUserVerify verify = AppRunner.launch(CenterUserVerify.class);
		RegisterTest.waitFor(() -> text(verify, R.id.verify_car).equals("审核失败"));
		assertEquals("已认证", text(verify, R.id.verify_identity));
		assertEquals("已认证", text(verify, R.id.verify_driver));
		// passed: no screen
		verify.findViewById(R.id.identity_verify_layout).performClick();
		assertEquals("已经审核通过", ShadowToast.getTextOfLatestToast());
		verify.findViewById(R.id.driver_licence_layout).performClick();
		// The licence row is also verified, so it starts no screen.
		assertNull(AppRunner.nextStarted(0));
		// a passed verification takes no more photos, whichever screen sends them
		CenterIdentityVerify identity = AppRunner.launch(CenterIdentityVerify.class);
		takePicture(identity, R.id.car_photo_one, false, picture(300, 200, Color.BLUE));
		identity.findViewById(R.id.verify_button).performClick();
		// The server refuses the upload and the identity state stays at 2.
		waitToast("上传失败");
		assertEquals(2, state(a, "idCard"));
		// failed: the car owner screen offers the upload again, and a new photo goes back to review
		verify.findViewById(R.id.car_verify_layout).performClick();
		Intent opened = AppRunner.nextStarted(0);
		// The car owner screen receives both states as extras.
		assertEquals(4, opened.getIntExtra("carPlateState", -1));
		assertEquals(2, opened.getIntExtra("drivingState", -1));
		CenterCarownerVerify owner = AppRunner.launch(opened);
		assertEquals(View.VISIBLE, owner.findViewById(R.id.vehicle_license_upload_btn).getVisibility());
		// With the licence already verified, the second photo cannot be tapped; only the plate
		// photo is taken again.
		assertFalse(owner.findViewById(R.id.car_photo_two).isClickable());
		takePicture(owner, R.id.car_photo_one, false, picture(300, 200, Color.YELLOW));
		owner.findViewById(R.id.verify_button).performClick();
		RegisterTest.waitFor(() -> owner.isFinishing());
		// The new plate photo puts carPlate back to 1, which shows as under review.
		assertEquals(1, state(a, "carPlate"));
		CenterUserVerify after = AppRunner.launch(CenterUserVerify.class);
		RegisterTest.waitFor(() -> text(after, R.id.verify_car).equals("审核中"));
	}
}

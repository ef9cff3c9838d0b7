package com.briverel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.AppRunner;
import com.briverel.R;
import com.briverel.api.model.CarRating;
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
import org.robolectric.shadows.ShadowDialog;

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
}

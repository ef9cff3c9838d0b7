/*
 * Shows the details of one won prize coupon. The activity reads a prize id and a prize type from
 * its launch extras, fetches that prize's coupon items for the current user on a background
 * thread, and then fills the code, detail, contact and title views on the UI thread. It keeps the
 * loaded use rules and title in fields so the use button can pass them to PrizeEventUseActivity.
 * The invite button, and in one view state the code text, share a message that depends on the
 * prize type.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.CouponItem;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.SNSShare;
import com.briverel.hessian.BusinessApi;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.WebUtils;

import java.util.List;

public class MovieTicketDetailActivity extends BaseActivity {

	// Controls
	private ImageButton backButton;
	private ImageView bannerImage;
	TextView codeText;
	WebView detailWebView;
	TextView contactText;
	private Button useButton;
	private Button inviteButton;
	private LinearLayout codeLayout;
	TextView titleCodeText;
	TextView titleText;
	LinearLayout giftEventLayout;

	// fields
	int prizeId;
	/**
	 * Prize type from the launch extras; shareCoupon picks its message only for the values 3, 4
	 * and 5.
	 */
	private int type;
	private boolean ready = true;
	/**
	 * Filled from the first coupon item only after loading succeeds; until then the use button
	 * forwards null rules and a null title.
	 */
	String rules;
	String shareContent;
	String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gift_event_detail_activity);
		// Both extras are read without a null check on the bundle, so the launching intent must
		// carry extras; a missing key yields 0.
		prizeId = getIntent().getExtras().getInt("prizeId");
		type = getIntent().getExtras().getInt("type");
		// Views are looked up before listeners are bound and before loading starts, because both
		// of those steps use these fields.
		initViews();
		bindListeners();
		loadCouponData();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.btn_back);
		bannerImage = (ImageView) findViewById(R.id.img_banner);
		codeText = (TextView) findViewById(R.id.txt_code);
		detailWebView = (WebView) findViewById(R.id.txt_detail);
		contactText = (TextView) findViewById(R.id.txt_contact);
		useButton = (Button) findViewById(R.id.btn_use);
		inviteButton = (Button) findViewById(R.id.btn_invite);
		titleCodeText = (TextView) findViewById(R.id.txt_title_code);
		codeLayout = (LinearLayout) findViewById(R.id.layout_code);
		titleText = (TextView) findViewById(R.id.title_textview);
		giftEventLayout = (LinearLayout) findViewById(R.id.gift_event_layout);
	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		codeText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps do nothing while no codes have been loaded.
				if (codeText.getText().toString().length() > 0) {
					// When the code title is gone, a tap shares the coupon; otherwise the
					// displayed codes are copied to the clipboard and a confirmation toast is
					// shown.
					if (titleCodeText.getVisibility() == View.GONE) {
						shareCoupon();
					} else {
						ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						cm.setText(codeText.getText().toString());
						Toast.makeText(MovieTicketDetailActivity.this, "优惠码已复制", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		useButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MovieTicketDetailActivity.this, PrizeEventUseActivity.class);
				intent.putExtra("rules", rules);
				intent.putExtra("title", title);
				startActivity(intent);
			}
		});
		inviteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareCoupon();
			}
		});
	}

	final void shareCoupon() {
		// For any other type, shareContent keeps its previous value, which is null if it was never
		// set.
		if (type == 4) {
			shareContent = "我在示例出行百万奖品大转盘抽奖获得双人电影券，你也快来领吧。大家快来下载注册示例出行吧。";
		} else if (type == 3) {
			shareContent = "我在示例出行百万奖品大转盘抽奖获得5元购物券，你也快来领吧。大家快来下载注册示例出行吧。";
		} else if(type == 5){
			shareContent = "我在示例出行百万奖品大转盘抽奖获得3元彩金，你也快来领吧。大家快来下载注册示例出行吧。";
		}
		SNSShare sns = new SNSShare();
		sns.setShareContent(shareContent);
		sns.setSharePurpose("prize");
		sns.setShareState("start");
		// The current user's name is attached to the share record, so a current user must be
		// present.
		sns.setUsername(App.getCurrentUser().getUsername());
		WebUtils.postListener(shareContent, "http://www.carpool.example/dl/share/share.jpg", sns, this);
	}

	private void loadCouponData() {
		// The dialog is shown before the request thread starts, and that thread dismisses it after
		// the request returns, whether or not the request succeeded.
		final ProgressDialogStyle progressdlg = ProgressDialogStyle.create(this);
		progressdlg.setMessage("正在获取数据...");
		progressdlg.show();
		new Thread(new Runnable() {
			public void run() {
				BusinessApi api = new BusinessApi();
				// Runs off the UI thread; the result is read again only inside the posted
				// Runnable, which is why it is final.
				final RequestResult result = api.getCouponItem(App.getCurrentUser().getUsername(), prizeId);
				// On a failed result nothing is posted, so the views keep their layout defaults
				// and no message is shown.
				if (result.isCorrect()) {
					runOnUiThread(new Runnable() {

						public void run() {
							@SuppressWarnings("unchecked")
							List<CouponItem> gifts = (List<CouponItem>) result.getObj("coupon_item");
							// Returning here skips every view update, and it also keeps the
							// trailing-separator cut below from running on an empty builder.
							if (gifts.isEmpty()) {
								return;
							}
							// Rules, title, detail and contact come from the first item only; the
							// other items contribute just their codes.
							rules = gifts.get(0).getUseInfo();
							title = gifts.get(0).getName();
							String detail = gifts.get(0).getDetail();
							String contact = gifts.get(0).getContactInfo();
							StringBuilder codes = new StringBuilder();
							for (int i = 0; i < gifts.size(); i++) {
								// Each code is followed by CRLF, so codes A and B build
								// "A\r\nB\r\n", and the substring below drops the last two
								// characters to leave "A\r\nB".
								codes.append(gifts.get(i).getCode() + "\r\n");
							}
							// strip the trailing "\r\n"
							codeText.setText(codes.substring(0, codes.length() - 2));
							// The web view is hidden while the HTML detail is loaded and reloaded,
							// then shown again.
							detailWebView.setVisibility(View.GONE);
							detailWebView.loadDataWithBaseURL("", detail, "text/html", "UTF-8", "");
							detailWebView.reload();
							detailWebView.setVisibility(View.VISIBLE);
							// Contact info is parsed as HTML, so its markup shows as styled text.
							contactText.setText(Html.fromHtml(contact));
							titleText.setText(title);
							titleText.setVisibility(View.VISIBLE);
							giftEventLayout.setVisibility(View.VISIBLE);
						}
					});
				}
				// Reached for both outcomes; the UI Runnable posted above may still run after this
				// call.
				progressdlg.dismiss();
			}
		}).start();
	}

}

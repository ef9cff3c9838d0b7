/*
 * Shows one gift event and the gift codes the current user holds for it. onCreate draws the banner
 * and contact info from the event passed in the "event" extra, and every onResume starts GetData
 * to fetch the codes in the background. If no event was passed, GetData first loads it from the
 * eventId inside the "json_data" extra and then draws its info on the UI thread. showResult then
 * sets the code area to one of three states: a code list, a prompt to share, or a "无" placeholder.
 * It also loads the matching part of the HTML detail and reveals the main layout.
 */
package com.briverel.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.briverel.api.model.GiftEvent;
import com.briverel.api.model.GiftItem;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.SNSShare;
import com.briverel.hessian.BusinessApi;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.WebUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftEventDetailActivity extends BaseActivity {

	// header
	private ImageButton backButton;

	private ImageView bannerView;

	private WebView detailWebView;
	
	private TextView contactText;

	private Button useButton;

	private Button inviteButton;

	private LinearLayout giftEventLayout;

	private LinearLayout codeLayout;

	/**
	 * Cleared in the first GetData's onPreExecute, so the progress dialog appears only on the
	 * first fetch of this activity instance.
	 */
	private boolean firstLoad = true;

	TextView codeTitleText;

	TextView codeText;

	/**
	 * Comes from the intent in onCreate or is assigned later by GetData on a background thread; it
	 * stays null if neither source yields an event.
	 */
	GiftEvent giftEvent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gift_event_detail_activity);

		bindViews();
		bindListeners();

		// Null when the activity was started with only json_data; GetData then loads the event and
		// calls showGiftInfo itself.
		giftEvent = (GiftEvent) getIntent().getSerializableExtra("event");
		showGiftInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so codes are fetched again after returning from the use screen or
		// from sharing.
		new GetData().execute();
	}

	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.btn_back);
		bannerView = (ImageView) findViewById(R.id.img_banner);
		codeText = (TextView) findViewById(R.id.txt_code);
		detailWebView = (WebView) findViewById(R.id.txt_detail);
		contactText = (TextView) findViewById(R.id.txt_contact);
		useButton = (Button) findViewById(R.id.btn_use);
		inviteButton = (Button) findViewById(R.id.btn_invite);
		codeTitleText = (TextView) findViewById(R.id.txt_title_code);
		codeLayout = (LinearLayout) findViewById(R.id.layout_code);
		giftEventLayout = (LinearLayout) findViewById(R.id.gift_event_layout);
	}

	private void bindListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		codeText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title is GONE only in showResult's share-prompt state, so a tap there starts
				// sharing; in the other states the shown text is copied.
				if (codeText.getText().toString().length() > 0) {
					if (codeTitleText.getVisibility() == View.GONE) {
						shareInvite();
					} else {
						ClipCode();
					}
				}
			}
		});

		useButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GiftEventDetailActivity.this,
						GiftEventUseActivity.class);
				intent.putExtra("event", giftEvent);
				startActivity(intent);
			}
		});

		inviteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareInvite();
			}
		});
	}

	@SuppressWarnings("deprecation")
	void ClipCode() {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// 将文本内容放到系统剪贴板里。
		cm.setText(codeText.getText().toString());
		Toast.makeText(this, "优惠码已复制", Toast.LENGTH_SHORT).show();
	}

	/**
	 * The detail may hold two HTML parts split by "|": false loads the first and true the second.
	 * Because the split uses limit -1, "A|" gives "" for true, and a detail without "|" is shown
	 * whole in both cases.
	 */
	private void loadDetail(boolean checkCode) {
		String detail = giftEvent.getDetail();
		if (detail.contains("|")) {
			String[] details = detail.split("[|]", -1);
			if (checkCode == false) {
				detailWebView.loadDataWithBaseURL("", details[0], "text/html",
						"UTF-8", "");
			} else {
				detailWebView.loadDataWithBaseURL("", details[1], "text/html",
						"UTF-8", "");
			}
		} else {
			detailWebView.loadDataWithBaseURL("", detail, "text/html", "UTF-8",
					"");
		}
	}

	/**
	 * An invite text "msg|title" is split into share text and title; without "|" both stay null
	 * and are still passed to postListener, and a null invite text does nothing.
	 */
	final void shareInvite() {
		String inviteText = giftEvent.getInviteText();
		if (inviteText != null)// 展示邀请内容
		{
			String text = null, title = null;
			if (inviteText.contains("|")) {
				String[] texts = inviteText.split("[|]", -1);
				text = texts[0];
				title = texts[1];
			}

			SNSShare snsShare = new SNSShare();
			snsShare.setShareContent(text);
			snsShare.setSharePurpose("gift");
			// The event id is sent as a string, and the state "start" marks the share as begun.
			snsShare.setRelateData(giftEvent.getId() + "");
			snsShare.setShareState("start");
			snsShare.setUsername(App.getCurrentUser().getUsername());

			WebUtils.postListener(text, title, snsShare, this);
		}
	}

	/**
	 * Called from onCreate and, after a background load, from the UI thread; it does nothing until
	 * an event is known.
	 */
	final void showGiftInfo() {
		if (giftEvent != null) {
			byte[] data = this.giftEvent.getDetailBanner();
			Bitmap myBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			bannerView.setImageBitmap(myBitmap);
			contactText.setText(Html.fromHtml(this.giftEvent.getContactInfo()));
		}
	}

	/**
	 * doInBackground makes the blocking API calls off the UI thread, and onPostExecute passes the
	 * result to showResult on the UI thread.
	 */
	class GetData extends AsyncTask<String, Object, RequestResult> {
		ProgressDialogStyle progressDialog = null;

		@Override
		protected void onPreExecute() {
			if (firstLoad) {
				progressDialog = ProgressDialogStyle
						.create(GiftEventDetailActivity.this);
				progressDialog.setMessage("正在获取数据...");
				progressDialog.show();
			}
			firstLoad = false;
		}

		@Override
		protected RequestResult doInBackground(String... params) {
			BusinessApi api = new BusinessApi();

			// no event passed: load it by the eventId in json_data
			if (giftEvent == null) {
				String jsonString = getIntent()
						.getStringExtra("json_data");
				if (jsonString != null) {
					try {
						JSONObject jsonObject = new JSONObject(jsonString);
						// A malformed json_data or a missing eventId throws JSONException, which
						// is printed and leaves giftEvent null.
						int giftId = jsonObject.getInt("eventId");
						RequestResult result = api.getGiftEventById(App.getCurrentUser()
								.getUsername(), giftId);
						if (result.isCorrect()) {
							giftEvent = (GiftEvent) result.getObj("event");
							if (giftEvent != null) {
								// showGiftInfo touches views, so it is posted to the UI thread
								// from this background method.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showGiftInfo();
									}
								});
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
			// When no event could be obtained, this empty RequestResult is returned without
			// calling getGiftItem.
			RequestResult codeResult = new RequestResult();
			if (giftEvent != null) {

				codeResult = api.getGiftItem(App.getCurrentUser().getUsername(),
						giftEvent.getId());
			}
			return codeResult;
		}

		protected void showResult(RequestResult result) {
			if (result != null && result.isCorrect()) {
				@SuppressWarnings("unchecked")
				List<GiftItem> giftlist = (List<GiftItem>) result
						.getObj("items");

				if (giftlist != null) {
					// Codes are joined one per line, e.g. codes A, B, C become "A\nB\nC".
					String codeList = giftlist.get(0).getCode();
					for (int i = 1; i < giftlist.size(); i++) {
						codeList += "\n" + giftlist.get(i).getCode();
					}
					codeText.setText(codeList);
					codeTitleText.setVisibility(View.VISIBLE);
					codeText.setBackgroundColor(Color.WHITE);
					codeText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					codeText.setTextColor(Color.BLACK);
					codeLayout.setBackgroundColor(Color.rgb(191, 141, 212));

					// Once codes are held, the second part of the detail is shown.
					loadDetail(true);

					giftEventLayout.setVisibility(View.VISIBLE);
				}
			}
			// 对分享领取优惠码的处理
			else if (result.getCode() == 4148
					&& giftEvent.getTakeType().equals("share")) {
				// For result code 4148 on a "share" event, the code text turns into a purple share
				// button, and the first part of the detail is shown.
				codeTitleText.setVisibility(View.GONE);
				codeText.setText("分享好友马上获取优惠码");
				codeText.setGravity(Gravity.CENTER);
				codeText.setTextColor(Color.WHITE);
				codeText.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.button_purple));
				codeLayout.setBackgroundColor(Color.TRANSPARENT);
				loadDetail(false);
				giftEventLayout.setVisibility(View.VISIBLE);
			} else {
				// In the fallback, "无" is shown and the server message is toasted; the detail
				// loads only if an event exists.
				codeText.setText("无");
				codeTitleText.setVisibility(View.VISIBLE);
				codeText.setBackgroundColor(Color.WHITE);
				codeText.setTextColor(Color.BLACK);
				codeText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				Toast.makeText(GiftEventDetailActivity.this,
						result.getMsg(), Toast.LENGTH_SHORT).show();
				codeLayout.setBackgroundColor(Color.TRANSPARENT);
				if (giftEvent != null) {
					loadDetail(true);
				}
				giftEventLayout.setVisibility(View.VISIBLE);
			}
			// Present only on the first load, and dismissed whichever branch ran.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			showResult(result);
		}
	}
}

/*
 * Shows the details of one driver-published carpool line and lets the viewer chat with the driver,
 * book a seat or open the route map. onCreate resolves the line id and GetDetailTask loads the
 * line and its booking count off the UI thread. bindDetail then fills the views, decides whether
 * the viewer is the driver, and starts GetUrl to fetch car photos, which loadPhotoInto downloads
 * one per thread. The fields filled by bindDetail (owner, stations, payForm, cost, vacantSeat,
 * lineFull, lineDetail) are what the button handlers and openAddOrder read later.
 */
package com.briverel.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.LineStop;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.HessianUtils;
import com.briverel.hessian.UserApi;
import com.briverel.hessian.UserLineApi;
import com.briverel.model.UserInfo;
import com.briverel.ui.widgets.EvaluateBar;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.ContactsUtils;
import com.briverel.utils.LocalPrefs;
import com.briverel.utils.PrefsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CarownerDetailActivity extends BaseActivity {

	/**
	 * True when the viewer is the line's own driver; while true the four action buttons stay
	 * hidden.
	 */
	private boolean isSelf = false;

	/**
	 * Set by bindDetail from lineState; chooses between opening the order screen and offering a
	 * phone call.
	 */
	boolean lineFull = false;

	private double rating = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carowner_detail_activity);

		// isSelf must be settled before initViews, which hides the action buttons based on it.
		isSelf = getIntent().getBooleanExtra("is_self", false);
		if (App.getCurrentUser().getRole() == 2) {
			isSelf = true;
		}
		initViews();
		bindListeners();

		// A missing or zero "id" extra falls back to the "lineId" field of the "json_data" JSON
		// extra; if that is absent or fails to parse, lineId stays 0 and is still sent to the
		// server.
		lineId = getIntent().getExtras().getInt("id");
		if (lineId == 0) {
			try {
				String json = getIntent().getStringExtra("json_data");
				if (json != null) {
					JSONObject obj = new JSONObject(json);
					lineId = obj.getInt("lineId");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		carownerButtonLayout.setVisibility(View.GONE);
		passengerButtonLayout.setVisibility(View.VISIBLE);
		bywayLayout.setVisibility(View.VISIBLE);
		identityText.setText("车主");
		// Everything below the static labels is filled asynchronously; the task shows a progress
		// dialog until the reply is bound.
		new GetDetailTask().execute(lineId);
	}

	private void initViews() {
		photoViews = new ArrayList<ImageView>();
		photoOne = (ImageView) findViewById(R.id.car_photo_one);
		photoViews.add(photoOne);
		photoTwo = (ImageView) findViewById(R.id.car_photo_two);
		photoViews.add(photoTwo);
		photoThree = (ImageView) findViewById(R.id.car_photo_three);
		photoViews.add(photoThree);
		photoFour = (ImageView) findViewById(R.id.car_photo_four);
		photoViews.add(photoFour);
		ratingBar = (EvaluateBar) findViewById(R.id.carowner_detail_rating);
		friendText = (TextView) findViewById(R.id.is_friend);
		costHintText = (TextView) findViewById(R.id.ground_detail_cost_text);
		remarkText = (TextView) findViewById(R.id.ground_detail_remark);
		nicknameText = (TextView) findViewById(R.id.ground_detail_nicknaem);
		tankaText = (TextView) findViewById(R.id.ground_detail_tanka);
		costText = (TextView) findViewById(R.id.ground_detail_cost);
		payModeText = (TextView) findViewById(R.id.ground_detail_pay_mode);
		lineModeText = (TextView) findViewById(R.id.ground_detail_line_mode);
		startStationText = (TextView) findViewById(R.id.ground_detail_start_station);
		passStationText = (TextView) findViewById(R.id.ground_detail_pass_station);
		endStationText = (TextView) findViewById(R.id.ground_detail_end_station);
		startTimeText = (TextView) findViewById(R.id.ground_detail_start_time);
		seatsLeftText = (TextView) findViewById(R.id.ground_detail_surpluse_place);
		showMapButton = (Button) findViewById(R.id.ground_detail_show_map);

		invitePassengerButton = (Button) findViewById(R.id.ground_detail_invite_passenger_button);
		connectPassengerButton = (Button) findViewById(R.id.ground_detail_connect_passenger_button);
		orderCarButton = (Button) findViewById(R.id.ground_detail_order_car_button);
		connectCarButton = (Button) findViewById(R.id.ground_detail_connect_car_button);
		headImage = (ImageView) findViewById(R.id.center_user_head);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		costLayout = (LinearLayout) findViewById(R.id.ground_detail_cost_layout);
		passengerButtonLayout = (LinearLayout) findViewById(R.id.ground_detail_passenger_button_layout);
		carownerButtonLayout = (LinearLayout) findViewById(R.id.ground_detail_carower_button_layout);
		bywayLayout = (LinearLayout) findViewById(R.id.ground_detail_byway_layout);
		photoLayout = (LinearLayout) findViewById(R.id.car_photo_layout);
		identityText = (TextView) findViewById(R.id.ground_detail_identity);
		// Hides the buttons early for the role-based and extra-based cases; bindDetail can hide
		// them later once the owner's username is known.
		if (isSelf) {
			setActionButtonsVisible(false);
		}
	}

	private void bindListeners() {
		ratingBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarownerDetailActivity.this,
						EvaluateActivity.class);
				intent.putExtra("username", ownerUsername);
				startActivity(intent);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		invitePassengerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		connectPassengerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ownerUsername != null && ownerUsername.length() > 0) {
					Intent intent = new Intent(CarownerDetailActivity.this,
							FriendChatActivity.class);
					intent.putExtra("to_username", ownerUsername);
					intent.putExtra("to_nickname", ownerNickname);
					startActivity(intent);
				}
			}
		});
		orderCarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until the detail has loaded lineFull is false, so a tap goes straight to the
				// order screen with the default field values.
				if (!lineFull) {
					openAddOrder();
				} else {
					MsgDialog.showCallDialog(CarownerDetailActivity.this,
							"提示", "乘客不接受在线邀请，请直接联系乘客。",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									// Reads the phone from the loaded lineDetail map, so this dial
									// path only works after GetDetailTask has bound a result.
									Uri uri_call = Uri.parse("tel:"
											+ lineDetail.get("phone"));
									Intent intent_call = new Intent(
											Intent.ACTION_DIAL, uri_call);
									startActivity(intent_call);

								}
							}, null);

				}
			}
		});
		connectCarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ownerUsername != null && ownerUsername.length() > 0) {
					Intent intent = new Intent(CarownerDetailActivity.this,
							FriendChatActivity.class);
					intent.putExtra("to_username", ownerUsername);
					intent.putExtra("to_nickname", ownerNickname);
					startActivity(intent);
				}
			}
		});
		showMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLineMap();
			}
		});
	}

	/**
	 * Toggles all four action buttons together; the surrounding layouts are left as set in
	 * onCreate.
	 */
	private void setActionButtonsVisible(boolean visible) {
		if (visible) {
			invitePassengerButton.setVisibility(View.VISIBLE);
			connectPassengerButton.setVisibility(View.VISIBLE);
			orderCarButton.setVisibility(View.VISIBLE);
			connectCarButton.setVisibility(View.VISIBLE);
		} else {
			invitePassengerButton.setVisibility(View.GONE);
			connectPassengerButton.setVisibility(View.GONE);
			orderCarButton.setVisibility(View.GONE);
			connectCarButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the server's line map into the views and fields; it assumes weekPeriod and lineState
	 * are Integers and that cost, payForm, vacantSeat, passKey, username, nickname, startKey,
	 * endKey and remark are present, since each is unboxed or toString'ed directly.
	 */
	private void bindDetail(HashMap<String, Object> map) {
		int weekPeriod = (Integer) map.get("weekPeriod");
		ownerUsername = (String) map.get("username");
		// Comparing the line owner with the signed-in user catches the case where neither the
		// extra nor the role marked the viewer as the driver.
		if (ownerUsername != null && ownerUsername.equals(App.getCurrentUser().getUsername())) {
			isSelf = true;
			setActionButtonsVisible(false);
		}
		// Only a lineState of exactly 100 counts as full; every other value re-enables online
		// ordering.
		if (((Integer) map.get("lineState")) == 100) {
			lineFull = true;
		} else {
			lineFull = false;
		}
		if (weekPeriod == 0) {
			lineModeText.setText("单次");
			// The last three characters of startTime are cut off, so "08:30:00" is shown as
			// "08:30"; a single-trip line prefixes the date, a periodic one the weekdays formatted
			// from weekPeriod.
			startTimeText.setText(map.get("startDate").toString() + " "
					+ map.get("startTime").toString().substring(0, map.get("startTime").toString().length() - 3));
		} else {
			String weeks = GroundPublisherActivity.formatWeekDays(weekPeriod);
			lineModeText.setText("周期");
			startTimeText.setText(weeks
					+ " "
					+ map.get("startTime").toString()
							.substring(0, map.get("startTime").toString().length() - 3));
		}
		String paymode = "";
		String costUnit = "元";
		// payForm "3" shows both payment labels and a combined unit, "1" and "2" their own label,
		// and any other value leaves the payment label empty with the default unit.
		cost = Integer.parseInt(map.get("cost").toString());
		if (map.get("payForm").toString().equals("3")) {
			paymode = "拼币支付、现金支付";
			costUnit = "拼币（或 元）";
		} else if (map.get("payForm").toString().equals("1")) {
			paymode = "拼币支付";
			costUnit = "拼币";
		} else if (map.get("payForm").toString().equals("2")) {
			paymode = "现金支付";
		}
		// A cost of -1 replaces the amount with a fixed text instead of a number plus unit.
		if (cost == -1) {
			costText.setText("电议");
		} else {
			costText.setText(map.get("cost").toString() + costUnit);
		}
		payModeText.setText(paymode);
		passStationText.setText(map.get("passKey").toString());
		ownerUsername = map.get("username").toString();
		ownerNickname = map.get("nickname").toString();
		startKey = map.get("startKey").toString();
		endKey = map.get("endKey").toString();
		// A missing or non-numeric sex leaves ownerSex at its previous value, 0 on first load,
		// which is what the head image lookup then receives.
		try {
			ownerSex = Integer.parseInt(map.get("sex").toString());
		} catch (Exception ex) {
		}
		startStationText.setText(startKey);
		endStationText.setText(endKey);
		payForm = Integer.parseInt(map.get("payForm").toString());
		vacantSeat = Integer.parseInt(map.get("vacantSeat").toString());

		String phone = (String) map.get("phone");
		// The contacts lookup is only tried for numbers longer than 7 characters; a match appends
		// the local contact name next to the nickname.
		if (phone != null && phone.length() > 7) {
			String contactId = ContactsUtils.findContactIdByNumber(this, phone);
			if (contactId != null) {
				friendText.setText("(好友:" + ContactsUtils.findContactNameById(this, contactId)
						+ ")");
			}
		}

		nicknameText.setText("昵称：" + map.get("nickname").toString());
		// successCount comes from the statistics call in GetDetailTask; with vacantSeat 4 and
		// successCount 1 the text is "3" plus the unit, and with successCount 4 or more the full
		// label is shown.
		if (successCount < vacantSeat) {
			seatsLeftText.setText((vacantSeat - successCount) + "人");
		} else {
			seatsLeftText.setText("已满员");
		}
		remarkText.setText(map.get("remark").toString());

		UserInfo.setUserHead(ownerUsername, headImage, ownerSex, true);
		refreshRating();
		// Started only after ownerUsername is set, because GetUrl requests the photos of that
		// user.
		new GetUrl().execute();
	}

	private List<ImageView> photoViews;
	HashMap<String, Object> lineDetail;
	ProgressDialogStyle progressDialog;

	/**
	 * Downloads on a fresh thread and posts the bitmap back to the view so setImageBitmap runs on
	 * the UI thread; a null bitmap leaves the view unchanged.
	 */
	private void loadPhotoInto(final String url, final View targetView) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = HessianUtils.getHttpBitmap(url);
				if (bitmap != null) {
					targetView.post(new Runnable() {
						@Override
						public void run() {
							((ImageView) targetView).setImageBitmap(bitmap);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Fetches the driver's car photo list; the Integer parameters are ignored and ownerUsername is
	 * read when the task runs.
	 */
	class GetUrl extends AsyncTask<Integer, Integer, RequestResult> {

		@Override
		protected RequestResult doInBackground(Integer... params) {
			UserApi lineApi = new UserApi();
			return lineApi.getCarPhoto(ownerUsername);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			showPhotos(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressWarnings("unchecked")
		protected void showPhotos(RequestResult result) {
			if (result != null && result.isCorrect()) {
				List<Map<String, Object>> photoList = (List<Map<String, Object>>) result.getObj("carPhoto");
				// Photo i goes into the i-th of the four slots, in list order, with its URL built
				// from the photo base URL plus "/car/" and the stored file name.
				for (int index = 0; index < photoList.size(); index++) {
					Map<String, Object> photo = photoList.get(index);
					String photoPath = LocalPrefs.photoBaseUrl + "/car/" + photo.get("photo");
					loadPhotoInto(photoPath, photoViews.get(index));
				}
			} else {
				// A failed or incorrect reply hides the whole photo row rather than showing empty
				// slots.
				photoLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Loads the line's stops on a worker thread and opens the map with the first stop as start and
	 * the last as end.
	 */
	final void openLineMap() {
		progressDialog = ProgressDialogStyle.create(this);
		progressDialog.setMessage("正在获取信息...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				UserLineApi userLineApi = new UserLineApi();
				RequestResult result = userLineApi.getCarLineStop(App.getCurrentUser().getUsername(), lineId);
				if (result.isCorrect()) {
					@SuppressWarnings("unchecked")
					List<LineStop> list = (List<LineStop>) result.getObj("lineStop");
					// Coordinates are passed as integer microdegrees: a latitude of 39.5 becomes
					// 39500000, and the cast truncates any remaining fraction.
					int startLatitude = (int) (list.get(0).getBdLatitude() * 1E6);
					int startLongitude = (int) (list.get(0).getBdLongitude() * 1E6);
					int endLatitude = (int) (list.get(list.size() - 1).getBdLatitude() * 1E6);
					int endLongitude = (int) (list.get(list.size() - 1).getBdLongitude() * 1E6);
					Intent intent = new Intent();
					intent.setClass(CarownerDetailActivity.this,
							LineMapActivity.class);
					intent.putExtra("startLatitude", startLatitude);
					intent.putExtra("startLongitude", startLongitude);
					intent.putExtra("startKey", startKey);
					intent.putExtra("endLatitude", endLatitude);
					intent.putExtra("endLongitude", endLongitude);
					intent.putExtra("endKey", endKey);
					startActivity(intent);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CarownerDetailActivity.this, "无法获取地图信息", Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
				progressDialog.dismiss();
			}
		}).start();
		// The dialog is shown after the thread starts; the worker dismisses it once either the map
		// has been started or the error toast has been queued.
		progressDialog.show();
	}

	private void refreshRating() {
		UserInfo.setRating(ratingBar, null, 2, ownerUsername);
	}

	/**
	 * The progress dialog is created when the task object is built and dismissed in applyResult on
	 * every path.
	 */
	class GetDetailTask extends AsyncTask<Integer, Integer, RequestResult> {
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(CarownerDetailActivity.this);

		@Override
		protected RequestResult doInBackground(Integer... params) {
			UserLineApi userLineApi = new UserLineApi();
			RequestResult result = userLineApi.getCarLineDetail(App.getCurrentUser().getUsername(), params[0]);
			// Statistics are only fetched for a successful detail reply; if that call fails,
			// successCount stays 0 and every vacant seat is shown as free.
			if (result.isCorrect()) {
				try {
					RequestResult statisRequestResult = userLineApi.getOrderStatistic(params[0], 8);
					successCount = statisRequestResult.getInt("success");
				} catch (Exception ex) {

				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			applyResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在获取信息...");
			progressDialog.show();
		}

		/**
		 * A successful reply without a "carLineDetail" object is treated like an error and shows
		 * the server message.
		 */
		@SuppressWarnings("unchecked")
		protected void applyResult(RequestResult result) {
			super.onPostExecute(result);
			if (result.isCorrect()) {
				lineDetail = (HashMap<String, Object>) result.getObj("carLineDetail");
				if (lineDetail != null) {
					bindDetail(lineDetail);
				} else {
					Toast.makeText(CarownerDetailActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(CarownerDetailActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}

	}

	int lineId;
	String ownerUsername;
	String ownerNickname;
	private ImageView headImage;
	private EvaluateBar ratingBar;
	private ImageView photoOne;
	private ImageView photoTwo;
	private ImageView photoThree;
	private ImageView photoFour;
	private Button showMapButton;
	private LinearLayout passengerButtonLayout;
	private LinearLayout carownerButtonLayout;
	private LinearLayout bywayLayout;
	private Button invitePassengerButton;
	private Button connectPassengerButton;
	private Button orderCarButton;
	private Button connectCarButton;
	private ImageButton backButton;
	private int payForm;
	private int vacantSeat;
	private int cost;
	String startKey;
	String endKey;

	private TextView tankaText;
	private TextView costText;
	private TextView payModeText;
	private TextView lineModeText;
	private TextView startStationText;
	private TextView passStationText;
	private TextView endStationText;
	private TextView startTimeText;
	private TextView seatsLeftText;
	private TextView identityText;
	private TextView nicknameText;
	private TextView remarkText;

	/**
	 * Written on the background thread in GetDetailTask before its result is returned, then read
	 * by bindDetail.
	 */
	private int successCount;

	/**
	 * Any RESULT_OK, such as one from the order screen started with request code 0, closes this
	 * screen too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * Passes the payment form, seat count, cost and line id read by bindDetail to the order screen
	 * and waits for its result.
	 */
	public void openAddOrder() {
		PrefsWrapper prefsWrapper = new PrefsWrapper(this);
		Intent intent = new Intent();
		intent.setClass(this, OldPassengerAddOrderActivity.class);
		intent.putExtra("payForm", payForm);
		intent.putExtra("vacantSeat", vacantSeat);
		intent.putExtra("cost", cost);
		intent.putExtra("lineId", lineId);
		startActivityForResult(intent, 0);
		prefsWrapper.close();
	}

	private LinearLayout costLayout;
	private TextView costHintText;

	private int ownerSex;
	private LinearLayout photoLayout;
	private TextView friendText;
}

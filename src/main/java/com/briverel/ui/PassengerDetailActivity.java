/*
 * Shows the details of one passenger's ride request, chosen by a line id passed in the intent, and
 * lets the viewer invite the passenger, chat, dial or open a route map. onCreate reads the id and
 * starts GetDetailTask, which loads the detail off the UI thread. fillDetail then fills the views
 * and stores the username, nickname and station names, and onPostExecute keeps the whole map in
 * lineDetail for the click handlers to read later. Each network call goes through UserLineApi on a
 * background thread and reports back through runOnUiThread or onPostExecute.
 */
package com.briverel.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.PassengerLine;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.model.UserInfo;
import com.briverel.ui.widgets.CreditBar;
import com.briverel.ui.widgets.EvaluateBar;
import com.briverel.ui.widgets.InvitePassengerDialog;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.ContactsUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Until a detail load succeeds, the click handlers see null or empty fields: lineDetail, username,
 * startKey and endKey stay unset.
 */
public class PassengerDetailActivity extends BaseActivity {

	private TextView identityText, nicknameText, tankaText, costText, payModeText, lineModeText, startStationText,
		passStationText, endStationText, startTimeText, surplusPlaceText, remarkText, friendText;
	private Button inviteButton, connectButton, showMapButton;
	private CreditBar creditBar;
	private ImageView userHeadView;
	private ImageButton backButton;
	private LinearLayout passengerButtonLayout, carowerButtonLayout;
	private EvaluateBar evaluateBar;

	/**
	 * The detail map from the server is assigned only after fillDetail has run without error, so
	 * the invite button finds it null until a load succeeds.
	 */
	HashMap<String, Object> lineDetail;
	/**
	 * Three things make this true: the is_self extra, a current user with role 1, or a loaded line
	 * whose username matches the current user. While true, the action button layouts are hidden.
	 */
	private boolean self=false;
	int lineId;
	/**
	 * username and nickname address the chat screen, the rating bar and the evaluation screen.
	 * startKey and endKey are station names passed to the map screen.
	 */
	String username, nickname, startKey, endKey;
	private int ratingStarsValue, ratingCountValue, cost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passenger_detail_activity);
		self = getIntent().getBooleanExtra("is_self", false);
		// This check runs before initViews, which reads self when it decides whether to hide the
		// button layouts.
		if(App.getCurrentUser().getRole() == 1) {
			self=true;
		}
		initViews();
		
		// The passenger button layout is hidden in every case; only the car-owner layout can stay
		// visible.
		passengerButtonLayout.setVisibility(View.GONE);
		identityText.setText("乘客");
		// getExtras() is read directly, so the activity expects to be started with an "id" extra.
		lineId = getIntent().getExtras().getInt("id");
		new GetDetailTask().execute(lineId);
	}

	private void initViews() {
		friendText = (TextView)findViewById(R.id.is_friend);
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
		surplusPlaceText = (TextView) findViewById(R.id.ground_detail_surpluse_place);
		inviteButton = (Button) findViewById(R.id.ground_detail_invite_passenger_button);
		connectButton = (Button) findViewById(R.id.ground_detail_connect_passenger_button);
		showMapButton = (Button) findViewById(R.id.ground_detail_show_map);
		userHeadView = (ImageView) findViewById(R.id.center_user_head);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		passengerButtonLayout = (LinearLayout) findViewById(R.id.ground_detail_passenger_button_layout);
		carowerButtonLayout = (LinearLayout) findViewById(R.id.ground_detail_carower_button_layout);
		identityText = (TextView) this.findViewById(R.id.ground_detail_identity);
		creditBar = (CreditBar) findViewById(R.id.center_user_credit);
		evaluateBar = (EvaluateBar) findViewById(R.id.passenger_detail_rating);
		// Opens the evaluation screen for the loaded username; before the load finishes, the extra
		// is null.
		evaluateBar.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PassengerDetailActivity.this,EvaluateActivity.class);
				intent.putExtra("username", username);
				startActivity(intent);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When the line state marks online invites as rejected, the handler offers a phone
				// call instead of the invite dialog.
				if(!rejectsOnlineInvite) {
					if(lineDetail != null){
						showInviteDialog(lineDetail);
					} else {
						Toast.makeText(PassengerDetailActivity.this, "无法邀请，线路过期", Toast.LENGTH_SHORT).show();
					}
				} else {
					MsgDialog.showCallDialog(PassengerDetailActivity.this, "提示", "乘客不接受在线邀请，请直接联系乘客。", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The dial intent only pre-fills the phone number from the loaded
							// detail in the dialer; it places no call.
							Uri uri = Uri.parse("tel:" + lineDetail.get("phone"));
							Intent it = new Intent(Intent.ACTION_DIAL, uri);
							startActivity(it);
						}
					}, null);
				}
			}
		});
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Chat opens only once a non-empty username has been loaded.
				if (username != null && username.length() > 0) {
					Intent intent = new Intent(PassengerDetailActivity.this, FriendChatActivity.class);
					intent.putExtra("to_username", username);
					intent.putExtra("to_nickname", nickname);
					startActivity(intent);
				}
			}
		});
		showMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLineMap();
			}
		});
		// This only covers the self cases known at creation; fillDetail repeats the hiding once
		// the loaded username matches the current user.
		if(self) {
			carowerButtonLayout.setVisibility(View.GONE);
			passengerButtonLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a custom invite dialog that is pre-filled with the line's cost, so the car owner can
	 * edit the price before sending it with invitePsgNew.
	 */
	final void showInviteDialog(final HashMap<String, Object> map) {
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.create();
		// The dialog is shown before its window content is set, so the custom layout replaces the
		// default AlertDialog content. Clearing FLAG_ALT_FOCUSABLE_IM lets the price EditText
		// bring up the soft keyboard.
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.invite_passen_dialog);
		final EditText text=(EditText)window.findViewById(R.id.share_price);
		// With a cost of 25 the field shows 25, and setSelection places the cursor after the last
		// character.
		text.setText(""+map.get("cost"));
		text.setSelection(text.getText().length());
		Button ok = (Button) window.findViewById(R.id.positiveButton);
		Button cancel = (Button) window.findViewById(R.id.negativeButton);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ProgressDialogStyle style = ProgressDialogStyle
						.create(PassengerDetailActivity.this);
				style.setMessage("正在邀请...");
				style.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The request sends the line id from the map's "id" key and the price as
						// the raw typed string. Nothing here checks that the price is a number.
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("lineId", map.get("id"));
						params.put("cost", text.getText().toString());
						final RequestResult result = new UserLineApi()
								.invitePsgNew(App.getCurrentUser().getUsername(), params);
						PassengerDetailActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (result.isCorrect()) {
									Toast.makeText(PassengerDetailActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(PassengerDetailActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
								}
								style.dismiss();
							}
						});
					}
				}).start();
				// The input dialog closes at once, while the progress dialog stays up until the
				// result toast is posted on the UI thread.
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * This flag is set on each load from lineState: 100 sets it, and any other value clears it.
	 */
	boolean rejectsOnlineInvite=false;
	private void fillDetail(HashMap<String, Object> map) {
		// The casts expect lineState and weekPeriod to arrive as Integer values in the map.
		if ((Integer) map.get("lineState") == 100) {
			rejectsOnlineInvite = true;
		} else {
			this.rejectsOnlineInvite = false;
		}
		int week = (Integer) map.get("weekPeriod");
		this.username = (String) map.get("username");
		// 如果是自己发布的搭车需求则隐藏聊天和邀请按钮
		if(username != null && username.equals(App.getCurrentUser().getUsername())) {
			self=true;
			carowerButtonLayout.setVisibility(View.GONE);
			passengerButtonLayout.setVisibility(View.GONE);
		}
		// A weekPeriod of 0 means a one-off trip shown with its start date. Any other value is
		// turned into day names by formatWeekDays. Both branches drop the last three characters of
		// startTime, so 08:30:00 would become 08:30.
		if (week == 0) {
			lineModeText.setText("单次");
			startTimeText.setText(map.get("startDate").toString() + " "
					+ map.get("startTime").toString().substring(0, map.get("startTime").toString().length() - 3));
		} else {
			String weekDay = GroundPublisherActivity.formatWeekDays(week);
			lineModeText.setText("周期");
			startTimeText.setText(weekDay + " "
					+ map.get("startTime").toString().substring(0, map.get("startTime").toString().length() - 3));
		}

		// The unit suffix defaults to the cash unit. The payForm text picks the label and the
		// unit, and an unmatched code leaves the pay label empty.
		String trueQuota = "元";
		String payType = "";
		cost = Integer.parseInt(map.get("cost").toString());
		/**
		 * 1 是拼币支付 2 是现金(元)支付 3 是拼币或现金
		 */
		if (map.get("payForm").toString().equals("3")) {
			payType = "拼币支付、现金支付";
			trueQuota = "拼币（或 元）";
		} else if (map.get("payForm").toString().equals("1")) {
			payType = "拼币支付";
			trueQuota = "拼币";
		} else if (map.get("payForm").toString().equals("2")) {
			payType = "现金支付";
		}
		// A cost of -1 shows a fixed text in place of an amount. Otherwise the number is followed
		// by the unit, so cost 15 with payForm 1 shows 15 and the coin unit.
		if(cost == -1) {
			costText.setText("电议");
		} else {
			costText.setText(map.get("cost").toString() + trueQuota);
		}
		payModeText.setText(payType);
		// username is read again with toString, so a missing username key fails here even though
		// the earlier check allowed null.
		username = map.get("username").toString();
		nickname = map.get("nickname").toString();
		startKey = map.get("startKey").toString();
		endKey = map.get("endKey").toString();
		// If sex is missing or not numeric, the exception is swallowed and sex stays 0 for the
		// head image.
		int sex = 0;
		try{
			sex = Integer.parseInt((String)map.get("sex").toString());
		}catch(Exception e){
		}
		startStationText.setText(startKey);
		endStationText.setText(endKey);
		surplusPlaceText.setText(map.get("vacantSeat").toString() + "人");
		if(map.get("remark") != null) {
			remarkText.setText(map.get("remark").toString());
		}
		String phone = (String)map.get("phone");
		// Only phone numbers longer than seven characters are looked up in the device contacts. On
		// a match, the contact name is shown as a friend note.
		if(phone != null && phone.length() > 7) {
			String contid = ContactsUtils.findContactIdByNumber(this, phone);
			if(contid != null) {
				friendText.setText("(好友:"+ContactsUtils.findContactNameById(this, contid)+")");
			}
		}
		nicknameText.setText("昵称：" + map.get("nickname").toString());
		// The head image and the rating both need the username set above, so they come last.
		UserInfo.setUserHead(username, userHeadView, sex, true);
		updateRating();
	}

	private void showRouteInviteDialog() {
		InvitePassengerDialog.Builder builder = new InvitePassengerDialog.Builder(this, lineId);
		InvitePassengerDialog ipd = builder.setTitle("请选择对应路线邀请TA！")
				.setPositiveButton("邀请", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						final Map<String, Object> map = InvitePassengerDialog.getSelectedLine();
						if(map != null) {
							new Thread(new Runnable() {	
								@Override
								public void run() {
									map.put("passenger", username);
									final RequestResult result = new UserLineApi().invitePassenger(App.getCurrentUser().getUsername(), map);
									PassengerDetailActivity.this.runOnUiThread(new Runnable() {		
										@Override
										public void run() {
											if(result.isCorrect()){
												dialog.dismiss();
												Toast.makeText(PassengerDetailActivity.this, "提交邀请成功", Toast.LENGTH_SHORT).show();
											} else {
												Toast.makeText(PassengerDetailActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
							}).start();
						} else {
							Toast.makeText(PassengerDetailActivity.this, "请选择线路", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		ipd.show();
	}

	/**
	 * Loads the passenger line detail for the given id. It shows a progress dialog in onPreExecute
	 * and closes it in onPostExecute on both the success path and the error path.
	 */
	class GetDetailTask extends AsyncTask<Integer, Void, RequestResult> {
		/**
		 * The dialog is created when the task is constructed in onCreate, so it is tied to this
		 * activity instance.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(PassengerDetailActivity.this);

		@Override
		protected RequestResult doInBackground(Integer... params) {
			final RequestResult result = new UserLineApi().getPassengerLineDetail(App.getCurrentUser().getUsername(), params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			super.onPostExecute(result);
			if (result.isCorrect()) {
				// A correct result with no pLineDetail object still shows the server message and
				// leaves lineDetail null.
				HashMap<String, Object> map = (HashMap<String, Object>) result.getObj("pLineDetail");
				if (map != null) {
					fillDetail(map);
					lineDetail = map;
				} else {
					Toast.makeText(PassengerDetailActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(PassengerDetailActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在获取信息...");
			progressDialog.show();
		}
	}
	
	/**
	 * This field holds the dialog created by the most recent showLineMap call; the worker thread
	 * dismisses that dialog when it finishes.
	 */
	ProgressDialogStyle pd;

	/**
	 * Fetches the line's start and end coordinates in the background, then opens LineMapActivity
	 * with them along with the station names loaded earlier.
	 */
	final void showLineMap() {
		pd = ProgressDialogStyle.create(this);
		pd.setMessage("正在获取信息...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final RequestResult result = new UserLineApi().getPassengerLineStop(App.getCurrentUser().getUsername(), lineId);
				if (result.isCorrect()) {
					PassengerLine pl = (PassengerLine)result.getObj("plineStop");
					// coordinates are passed on as microdegrees
					int startLatitude = (int) (pl.getStartLatitude() * 1E06);
					int startLongitude = (int) (pl.getStartLongitude() * 1E06);
					int stopLatitude = (int) (pl.getEndLatitude() * 1E06);
					int stopLongitude = (int) (pl.getEndLongitude() * 1E06);
					// Only the latitudes are tested, and a value of exactly 0 counts as missing,
					// which shows a short toast instead of the map.
					if ((startLatitude != 0 && stopLatitude != 0)) {
						Intent intent = new Intent();
						intent.setClass(PassengerDetailActivity.this, LineMapActivity.class);
						intent.putExtra("startLatitude", startLatitude);
						intent.putExtra("startLongitude", startLongitude);
						intent.putExtra("startKey", startKey);
						intent.putExtra("endLatitude", stopLatitude);
						intent.putExtra("endLongitude", stopLongitude);
						intent.putExtra("endKey", endKey);
						startActivity(intent);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PassengerDetailActivity.this, "位置信息不完整", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(PassengerDetailActivity.this, "无法获取地图信息", Toast.LENGTH_SHORT).show();
						}
					});
				}
				pd.dismiss();
			}
		}).start();
		// show() is called after the thread starts, on the calling UI thread.
		pd.show();
	}

	/**
	 * Fills the evaluate bar and the credit bar for the loaded username through
	 * UserInfo.setRating, passing a fixed mode value of 1.
	 */
	private void updateRating() {
		UserInfo.setRating(evaluateBar,creditBar, 1,username);
	}
}

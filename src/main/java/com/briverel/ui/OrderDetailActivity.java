/*
 * Shows one carpool order and lets the current user act on it. onCreate reads the line and order
 * IDs from extras or a JSON payload, and sends the user to the home screen if the payload's role
 * differs from theirs. loadOrderData fetches the order log and line detail on a worker thread and
 * fills the fields orderLog, orderState, passenger and lineDetail. It then calls bindData on the
 * UI thread to fill the header and give the two buttons action codes chosen from orderState. The
 * inner Popup reads those same fields plus rate to send a rating through RatingApi.
 */
package com.briverel.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.CarRating;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.RatingApi;
import com.briverel.hessian.UserLineApi;
import com.briverel.model.UserInfo;
import com.briverel.ui.adapter.OrderDetailAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {
	Popup popup;
	private TextView carownerView;
	private TextView lineView;
	private TextView timeView;
	private Button profileButton;
	
	ListView listView;
	private Button primaryButton;
	private Button secondaryButton;
	private ImageButton backButton;
	private LinearLayout headerLayout;
	Button evaluationButton;
	
	// - arguments
	int lineId = -1;
	/**
	 * -1 is kept when neither an extra nor the JSON payload supplies an ID; both IDs are passed
	 * unchanged to the API calls and to the rating.
	 */
	int orderId = -1;
	
	// - data
	ProgressDialogStyle progressDialog;
	/**
	 * Username from the first order log entry's "passenger" key; while it is null, bindData shows
	 * the owner's nickname instead of the passenger's.
	 */
	String passenger = null;
	OrderDetailAdapter adapter;
	HashMap<String, Object> lineDetail;
	List<Map<String, Object>> orderLog;
	/**
	 * State value of the last order log entry; it picks the button action codes and decides
	 * whether two empty rows are appended to the log.
	 */
	int orderState;
	/**
	 * Set to 5, 3 or 1 by the popup's radio buttons; it starts at 5, so submitting without picking
	 * one sends a rate of 5.
	 */
	int rate = 5;
	
	/**
	 * Only the string "0" makes the evaluation button visible, and only when the current role is
	 * 2.
	 */
	private String evaluateFlag = "-1";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_activity);
		// - 数据初始化
		lineId = getIntent().getIntExtra("line_id", -1);
		// When a JSON payload is present it overrides both IDs read here.
		orderId = getIntent().getIntExtra("order_id", -1);
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("isEvaluate")) {
				evaluateFlag = getIntent().getExtras().getString("isEvaluate");
			}
		}
		// JSON form of the arguments; it must hold lineId and orderId, and may hold a role to
		// check against the current user.
		String json = getIntent().getStringExtra("json_data");
		try {
			if (json != null && json.length() > 0) {
				JSONObject object = new JSONObject(json);
				lineId = object.getInt("lineId");
				orderId = object.getInt("orderId");
				if (object.has("role")) {
					int role = object.getInt("role");
					// The two hints match bindData's branches: role 2 is asked to switch to the
					// car owner identity, any other value to the passenger identity.
					if (role != App.getCurrentUser().getRole()) {
						// - 角色不一致
						String hint; // 提示语
						if (role == 2) {
							hint = "该订单需要以车主身份进行操作，请切换为车主身份再"
									+ "到“行程管理”中进行处理。";
						} else {
							hint = "该订单需要以乘客身份进行操作，请切换为乘客身份再"
									+ "到“行程管理”中进行处理。";
						}
						// Duration 1 is Android's Toast.LENGTH_LONG; the application context lets
						// the toast outlive this finishing activity.
						Toast.makeText(App.getContext(), hint, 1).show();
						// - 进入首页
						finish();
						// A launcher intent aimed at HomeActivity with REORDER_TO_FRONT brings an
						// existing home instance forward; the return then skips view setup and
						// loading.
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						ComponentName cn = new ComponentName(
								getApplicationContext().getPackageName(),
								HomeActivity.class.getName());
						intent.setComponent(cn);
						startActivity(intent);
						return;
					}
				}
			}
		} catch (Exception e) {
			// Any JSON or parse failure is logged only, and the screen goes on with the IDs taken
			// from the plain extras.
			MyLog.logException(this, e);
		}

		// - view初始化、事件响应
		initViews();
		// evaluateFlag must be read before initViews, and initViews must run before bindListeners,
		// because the listeners attach to the views it finds.
		bindListeners();
	
		// - 加载数据
		loadOrderData();
	}

	/**
	 * 刷新
	 */
	public void refresh() {
		// Runs the full load again, which creates a new progress dialog and a new adapter.
		loadOrderData();
	}

	/**
	 * View初始化
	 */
	private void initViews() {
		// - 信息展示区
		carownerView = (TextView) findViewById(R.id.txt_carowner);
		lineView = (TextView) findViewById(R.id.txt_line);
		timeView = (TextView) findViewById(R.id.txt_time);
		profileButton = (Button) findViewById(R.id.passenger_profile_button);

		listView = (ListView) findViewById(R.id.listview);
		primaryButton = (Button) findViewById(R.id.btn_action1);
		secondaryButton = (Button) findViewById(R.id.btn_action2);
		backButton = (ImageButton) findViewById(R.id.btn_back);
		headerLayout = (LinearLayout) findViewById(R.id.layout_header);
		
		// Role 2 is the branch bindData treats as the car owner, so only owners can open the
		// passenger's profile.
		if (App.getCurrentUser().getRole() == 2) {
			profileButton.setVisibility(View.VISIBLE);
		}
		
		evaluationButton = (Button) findViewById(R.id.submit_evaluation_button);
		if (evaluateFlag.equals("0") && App.getCurrentUser().getRole() == 2) {
			evaluationButton.setVisibility(View.VISIBLE);
		} else {
			evaluationButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 初始化事件
	 */
	private void bindListeners() {
		// 评价
		evaluationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap builds a new Popup; INPUT_METHOD_NEEDED lets the keyboard appear for
				// the remark field.
				Popup popup = new Popup(OrderDetailActivity.this);
				popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
				popup.showAtLocation((View) findViewById(R.id.order_detail_activity),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		
		// 车主信息
		headerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The line ID is passed under the key "id".
				intent.putExtra("id", lineId);
				intent.setClass(OrderDetailActivity.this, CarownerDetailActivity.class);
				startActivity(intent);
			}
		});

		// 功能按钮（主）
		primaryButton.setOnClickListener(new View.OnClickListener() {
			// Empty until bindData replaces this listener with a role-specific one after the data
			// loads.
			@Override
			public void onClick(View view) {
			}
		});

		// 功能按钮（次）
		secondaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		// 返回按钮
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		// 乘客信息
		profileButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// passenger is still null if tapped before the order log has loaded.
				intent.putExtra("username", passenger);
				intent.setClass(OrderDetailActivity.this, UserInfoActivity.class);
				startActivity(intent);
				
			}
		});
		
	}

	/**
	 * 绑定数据
	 */
	void bindData() {
		if (lineDetail != null) {
			if (orderLog != null) {
				// Defaults; the owner's fallback branch keeps primary action 8.
				int primaryAction = 8;
				int secondaryAction = 0;
				// Passenger branch example: log states 1, 4, 8 give orderState 8, so the primary
				// button gets action 16 and the secondary gets 108.
				if (App.getCurrentUser().getRole() == 1) {
					// - 乘客
					CommonUtils.updateCarpoolButtons(primaryButton,
							secondaryButton, orderState);
					if (orderState == 4) {
						secondaryAction = 108;
					} else if (orderState == 8) {
						primaryAction = 16;
						secondaryAction = 108;
					} else if (orderState == 16) {
						primaryAction = 20;
						secondaryAction = 110;
					} else if (orderState == 18) {
						primaryAction = 20;
						secondaryAction = 110;
					} else {
						// Any state not listed hides the primary button, though it still gets
						// action 4.
						primaryButton.setVisibility(View.GONE);
						primaryAction = 4;
						secondaryAction = 108;
					}
					PassengerButtonListen listener = new PassengerButtonListen(primaryButton,
							secondaryButton, this, primaryAction, orderId, App
									.getCurrentUser().getUsername(), (String) lineDetail.get("username"));
					primaryButton.setOnClickListener(listener);
					PassengerButtonListen listener2 = new PassengerButtonListen(primaryButton,
							secondaryButton, this, secondaryAction, orderId, 
							App.getCurrentUser().getUsername(), (String) lineDetail.get("username"));
					secondaryButton.setOnClickListener(listener2);
				} else {
					// - 车主					
					CommonUtils.updateOwnerButtons(primaryButton,
							secondaryButton, orderState);
					
					// Owner mapping: 110 gives 112 and 113; 8 or 400 gives 1001 and 106; anything
					// else keeps 8 and gets 104.
					if (orderState == 110) {
						primaryAction = 112;
						secondaryAction = 113;
					} else if (orderState == 8 || orderState == 400) {
						primaryAction = 1001;
						secondaryAction = 106;
					} else {
						secondaryAction = 104;
					}
					
					CarownerButtonListen listener = new CarownerButtonListen(
							primaryButton, secondaryButton, this, primaryAction,
							orderId, App.getCurrentUser().getUsername());
					// Only the owner's primary listener is given the passenger as chat user.
					listener.setChatUser(passenger);
					primaryButton.setOnClickListener(listener);
					CarownerButtonListen listener2 = new CarownerButtonListen(
							primaryButton, secondaryButton, this, secondaryAction,
							orderId, App.getCurrentUser().getUsername());
					secondaryButton.setOnClickListener(listener2);
				}
			}

			// - 上部信息
			String start = lineDetail.get("startKey").toString();
			String dest = lineDetail.get("endKey").toString();
			String weekDays = lineDetail.get("weekPeriod").toString();
			String time = lineDetail.get("startTime").toString();
			// Owners see the passenger's nickname once it is known; otherwise the header shows the
			// owner nickname from lineDetail.
			if (App.getCurrentUser().getRole() == 2
					&& passenger != null) {
				UserInfo.setUserNickname(passenger, carownerView, "乘客：%s");
				lineView.setText(start + "--" + dest);
			} else {
				carownerView.setText("车主："
						+ (String) lineDetail.get("nickname"));
				lineView.setText(start + "--" + dest);
			}
			String timeString = "";
			try {
				// A weekPeriod of "0" shows the line's startDate; any other number is formatted by
				// GroundPublisherActivity.formatWeekDays. Dropping the last three characters turns
				// a time such as "08:30:00" into "08:30".
				if (weekDays.equals("0")) {
					String startDate = lineDetail.get("startDate").toString();
					timeString = startDate + "  "
							+ time.substring(0, time.length() - 3);// 获取时和分
				} else {
					timeString = GroundPublisherActivity
							.formatWeekDays(Integer.parseInt(weekDays));
					timeString += "  " + time.substring(0, time.length() - 3);
				}
			} catch (Exception e) {
				// On a parse or substring failure, timeString keeps whatever had been built so
				// far, possibly "".
				MyLog.logException(this, e);
			}
			timeView.setText(timeString);
		}
	}

	/**
	 * 加载订单数据
	 */
	private void loadOrderData() {
		// A new dialog is made for each load, so refresh does not reuse the previous one.
		progressDialog = ProgressDialogStyle.create(this);
		progressDialog.setMessage("正在获取信息...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Network calls run here, off the UI thread; the fields written below are read
				// later by bindData on the UI thread.
				RequestResult result = new UserLineApi().getOrderLog(orderId);
				if (result.isCorrect()) {
					orderLog = (List<Map<String, Object>>) result.getObj("orderLog");
					if (orderLog != null && orderLog.size() > 0) {
						// The state is that of the newest, last entry; an empty log leaves the
						// previous orderState unchanged.
						orderState = Integer.parseInt(orderLog.get(orderLog.size() - 1).get("state").toString());
					}
					
					// States 106, 113, 108 and 20 get no extra rows. Any other state gets two
					// empty maps appended, which the code's own comment calls blank rows.
					if (!(orderState == 106 
							|| orderState == 113
							|| orderState == 108 
							|| orderState == 20)) {
						// - 追加两个空白行
						HashMap<String, Object> refund = new HashMap<String, Object>();
						HashMap<String, Object> report = new HashMap<String, Object>();
						orderLog.add(refund);
						orderLog.add(report);
					}
					
					// The passenger name is read only from the first log entry.
					if (orderLog != null && orderLog.size() > 0 &&
							orderLog.get(0).containsKey("passenger")) {
						// - 拿到乘客名称
						passenger = (String)orderLog.get(0).get("passenger");
					}
					adapter = new OrderDetailAdapter(OrderDetailActivity.this,
							orderLog);
				} else {
					// A failed request still yields an empty adapter, so the list is always given
					// one.
					adapter = new OrderDetailAdapter(OrderDetailActivity.this,
							new ArrayList<Map<String, Object>>());
				}
				// The line detail is fetched whatever the log result was; if it fails, lineDetail
				// keeps its earlier value (null on the first load) and bindData shows nothing.
				RequestResult detailResult = new UserLineApi().getCarLineDetail(
						App.getCurrentUser().getUsername(), lineId);
				if (detailResult.isCorrect()) {
					lineDetail = (HashMap<String, Object>) detailResult
							.getObj("carLineDetail");
				}
				// View updates must run on the UI thread, so dismissing, binding and setting the
				// adapter are posted there together.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						bindData();
						listView.setAdapter(adapter);
					}
				});
			}
		}).start();
		
		// show runs on the UI thread during this call, so it always comes before the posted
		// dismiss.
		progressDialog.show();
	}
	
	/**
	 * 车主评价PopupWindow类
	 */
	class Popup extends PopupWindow {
		// 评论是好评还是差评
		private RadioButton goodRadio;
		private RadioButton badRadio;
		private RadioButton normalRadio;
		// 评论内容
		EditText remarkEdit;
		// 提交按钮
		private Button submitButton;
		
		 // 该视图内容
		View contentView;
		
		/**
		 * Inflates the rating layout. The radios fill in a remark and set the outer rate field,
		 * and submit builds a CarRating from the activity's order fields and sends it on a worker
		 * thread.
		 */
		public Popup(final Activity activity) {
			super(activity);
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = inflater.inflate(
					R.layout.popupwindow_carowner_evaluation, null);
			goodRadio = (RadioButton) contentView.findViewById(R.id.radio_rating_good);
			normalRadio = (RadioButton) contentView.findViewById(R.id.radio_rating_normal);
			badRadio = (RadioButton) contentView.findViewById(R.id.radio_rating_bad);
			remarkEdit = (EditText) contentView.findViewById(R.id.carowner_remark);
			submitButton = (Button) contentView.findViewById(R.id.pop_submit_evaluation_button);
			
			// 好评
			goodRadio.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					remarkEdit.setText("好评!");
					// Writes the activity's field, so the choice carries over into any later
					// popup.
					rate = 5;
				}
			});
			// 中评
			normalRadio.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					remarkEdit.setText("中评!");
					rate = 3;
					
				}
			});
			// 差评
			badRadio.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					remarkEdit.setText("差评!");
					rate = 1;
				}
			});
			// 提交评论
			submitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The current user is sent as the owner and the loaded passenger as the one
					// rated; passenger may be null if the log had none.
					final CarRating rating = new CarRating();
					rating.setOrderId(orderId);
					rating.setLineId(lineId);
					rating.setPassenger(passenger);
					rating.setCarowner(App.getCurrentUser().getUsername());
					rating.setRate(rate);
					rating.setComment(remarkEdit.getText().toString());
					
					final ProgressDialogStyle dialogStyle = ProgressDialogStyle.create(activity);
					dialogStyle.setMessage("正在提交车主评价...");
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The request runs off the UI thread; the toast and the view changes
							// are posted back to the UI thread.
							final RequestResult result = new RatingApi().addPsgEvaluate(rating);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (result.isCorrect()) {
										Toast.makeText(activity, result.getMsg(), Toast.LENGTH_SHORT).show();
										
										// On success the popup closes and the evaluation button is
										// hidden, so the rating cannot be sent again from this
										// screen.
										dismiss();
										evaluationButton.setVisibility(View.GONE);
									} else {
										Toast.makeText(activity, result.getMsg(), Toast.LENGTH_SHORT).show();
									}
								}
							});
							// This is called right after the result handling is posted, not after
							// it has run.
							dialogStyle.dismiss();
							
						}
					}).start();
					// Shown after the thread starts; the request cannot finish before this line on
					// the UI thread.
					dialogStyle.show();
				}
			});
			
			setContentView(contentView);
			// 设置宽度
			setWidth(LayoutParams.MATCH_PARENT);
			// 设置高度
			setHeight(LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可获得焦点
			setFocusable(true);

			// ARGB color with alpha 0xbe (190 of 255), giving a semi-transparent gray behind the
			// content.
			setBackgroundDrawable(new ColorDrawable(0xbe6e6e6e));
			// 设置弹出窗体动画效果
			setAnimationStyle(R.style.AnimBottom);
			// 软键盘弹出时调整窗口大小
			setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			// 点击弹出内容上方区域时关闭
			contentView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Top edge of the inner popupwindow view within the content view; a release
					// above that edge counts as a tap outside.
					int height = contentView.findViewById(R.id.popupwindow).getTop();
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (y < height) {
							dismiss();
						}
					}
					// Returning true consumes every touch on the content view, including those
					// that do not close the popup.
					return true;
				}
			});
		}
	}
}

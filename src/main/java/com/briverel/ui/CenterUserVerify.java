/*
 * Shows the user's verification status for phone, identity card, car owner and driver licence, and
 * sends taps on each row to the matching verification screen. loadAuthState fetches a status map
 * from UserApi on a worker thread. On the UI thread it stores that map in authState and repaints
 * the rows through updateStatus and updateCarStatus. The click handlers read the same authState
 * map, so they act on whatever the last load stored. Each key ("phone", "idCard", "carPlate",
 * "driving") holds an Integer code: 0, 1, 2 or 4.
 */
package com.briverel.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserApi;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.HashMap;
import java.util.Map;

public class CenterUserVerify extends BaseActivity {
	private ImageButton backButton;
	private LinearLayout phoneVerifyLayout;
	private LinearLayout identityVerifyLayout;
	private LinearLayout carVerifyLayout;
	private LinearLayout driverLicenceLayout;
	private TextView phoneVerifyText;
	private TextView identityVerifyText;
	TextView carVerifyText;
	private TextView driverVerifyText;
	private ImageView phoneVerifyIcon;
	private ImageView idcardVerifyIcon;
	private ImageView carownerVerifyIcon;
	LinearLayout userVerifyLayout;
	/**
	 * Holds no keys until a load stores a map, so the row handlers depend on loadAuthState having
	 * finished first.
	 */
	Map<String, Object> authState = new HashMap<String, Object>();
	/**
	 * These codes only pick which row updateStatus repaints; the car row is painted by
	 * updateCarStatus instead.
	 */
	public static int phoneType = 1;
	public static int identityType = 2;
	public static int carType = 3;
	public static int driverType = 4;

	@Override
	protected void onCreate(Bundle arg0) {
		// initViews must run before bindListeners, because the listeners are attached to the views
		// it looks up.
		super.onCreate(arg0);
		setContentView(R.layout.center_user_verify_activity);
		initViews();
		bindListeners();

		loadAuthState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means that, after returning from a verification screen, the
		// rows show the code the server now holds.
		loadAuthState();
	}

	private void initViews() {
		backButton = (ImageButton) this.findViewById(R.id.common_header_btn_back);
		phoneVerifyLayout = (LinearLayout) findViewById(R.id.phone_verify_layout);
		identityVerifyLayout = (LinearLayout) findViewById(R.id.identity_verify_layout);
		carVerifyLayout = (LinearLayout) findViewById(R.id.car_verify_layout);
		driverLicenceLayout = (LinearLayout) findViewById(R.id.driver_licence_layout);
		phoneVerifyText = (TextView) findViewById(R.id.verify_phone);
		identityVerifyText = (TextView) findViewById(R.id.verify_identity);
		carVerifyText = (TextView) findViewById(R.id.verify_car);
		driverVerifyText = (TextView) findViewById(R.id.verify_driver);
		phoneVerifyIcon = (ImageView) findViewById(R.id.phone_verify_icon);
		idcardVerifyIcon = (ImageView) findViewById(R.id.idcard_verify_icon);
		carownerVerifyIcon = (ImageView) findViewById(R.id.carowner_verify_icon);
		userVerifyLayout = (LinearLayout) findViewById(R.id.user_verify_layout);
	}

	private void bindListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		phoneVerifyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Code 0 opens the phone verification screen, while 1 and 2 only show a toast. Any
				// other code, such as 4, does nothing on tap.
				int phoneState = (Integer) authState.get("phone");
				if (phoneState == 0) {
					Intent intent = new Intent();
					intent.setClass(CenterUserVerify.this, CenterPhoneVerify.class);
					startActivity(intent);
				} else if (phoneState == 1) {
					Toast.makeText(CenterUserVerify.this, "正在审核中", Toast.LENGTH_SHORT).show();
				} else if (phoneState == 2) {
					Toast.makeText(CenterUserVerify.this, "已经审核通过", Toast.LENGTH_SHORT).show();
				}
			}
		});
		identityVerifyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (authState == null) {
					Toast.makeText(CenterUserVerify.this, "状态获取失败", Toast.LENGTH_SHORT).show();
				} else {
					int idCardState = (Integer) authState.get("idCard");
					if (idCardState == 0) {
						Intent intent = new Intent();
						intent.setClass(CenterUserVerify.this, CenterIdentityVerify.class);
						startActivity(intent);
					} else if (idCardState == 1) {
						Toast.makeText(CenterUserVerify.this, "正在审核中", Toast.LENGTH_SHORT).show();
					} else if (idCardState == 2) {
						Toast.makeText(CenterUserVerify.this, "已经审核通过", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		carVerifyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (authState == null) {
					Toast.makeText(CenterUserVerify.this, "状态获取失败", Toast.LENGTH_SHORT).show();
				} else {
					// The car row is the only one driven by two codes, and only both being 2
					// blocks navigation. For example, carPlate 2 with driving 1 still opens
					// CenterCarownerVerify.
					int carPlateState = (Integer) authState.get("carPlate");
					int drivingState = (Integer) authState.get("driving");
					if (carPlateState == 2 && drivingState == 2) {
						Toast.makeText(CenterUserVerify.this, "已经审核通过", Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent();
						intent.setClass(CenterUserVerify.this, CenterCarownerVerify.class);
						// Both codes travel as extras, so the car owner screen can tell which of
						// the two parts still needs work.
						intent.putExtra("carPlateState", carPlateState);
						intent.putExtra("drivingState", drivingState);
						startActivity(intent);
					}
				}
			}
		});
		driverLicenceLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (authState == null) {
					Toast.makeText(CenterUserVerify.this, "状态获取失败", Toast.LENGTH_SHORT).show();
				} else {
					// Reads the same "driving" code that feeds the car row. A driving code of 4
					// matches no branch here, so the tap does nothing.
					int drivingState = (Integer) authState.get("driving");
					if (drivingState == 0) {
						Intent intent = new Intent();
						intent.setClass(CenterUserVerify.this, DriverLicencePhotoActivity.class);
						startActivity(intent);
					} else if (drivingState == 1) {
						Toast.makeText(CenterUserVerify.this, "正在审核中", Toast.LENGTH_SHORT).show();
					} else if (drivingState == 2) {
						Toast.makeText(CenterUserVerify.this, "已经审核通过", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	private void loadAuthState() {
		// The dialog is created and shown on the UI thread before the worker starts; the worker
		// dismisses it once a result branch has been posted.
		final ProgressDialogStyle progressDialog = ProgressDialogStyle.create(this);
		progressDialog.setMessage("正在拼命加载中...");
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				UserApi api = new UserApi();
				// The network call runs off the main thread, as Android requires. Only the UI
				// changes are posted back through runOnUiThread.
				final RequestResult result = api.getUserAuthState(App.getUser().getUsername());

				if (result.isCorrect()) {
					runOnUiThread(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							userVerifyLayout.setVisibility(View.VISIBLE);
							// Replacing the field's reference is what makes later taps use the
							// freshly loaded codes.
							authState = (Map<String, Object>) result.getObj("authState");

							int phoneState = (Integer) authState.get("phone");
							updateStatus(phoneType, phoneState);

							int drivingState = (Integer) authState.get("driving");
							int carPlateState = (Integer) authState.get("carPlate");
							// updateCarStatus sets the car row's colour and icon itself and only
							// returns the text, so its result goes straight into setText.
							carVerifyText.setText(updateCarStatus(carPlateState, drivingState));
							updateStatus(driverType, drivingState);

							int idCardState = (Integer) authState.get("idCard");
							updateStatus(identityType, idCardState);
						}
					});
				} else if (result.getCode() == 4152) {
					// no auth state on the server: show everything as not verified
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							userVerifyLayout.setVisibility(View.VISIBLE);
							// Filling all four keys with 0 means every later tap finds a code and
							// opens its verification screen.
							authState = new HashMap<String, Object>();
							authState.put("phone", 0);
							authState.put("driving", 0);
							authState.put("carPlate", 0);
							authState.put("idCard", 0);

							int phoneState = (Integer) authState.get("phone");
							updateStatus(phoneType, phoneState);

							int drivingState = (Integer) authState.get("driving");
							int carPlateState = (Integer) authState.get("carPlate");
							carVerifyText.setText(updateCarStatus(carPlateState, drivingState));
							updateStatus(driverType, drivingState);

							int idCardState = (Integer) authState.get("idCard");
							updateStatus(identityType, idCardState);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On any other failure the rows are hidden and the server message is
							// shown. authState keeps whatever map it held before.
							userVerifyLayout.setVisibility(View.GONE);
							Toast.makeText(CenterUserVerify.this, result.getMsg(), Toast.LENGTH_SHORT).show();
						}
					});
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	@SuppressLint("ResourceAsColor")
	final void updateStatus(int type, int state) {
		if (type == phoneType) {
			phoneVerifyText.setText(getStatusText(state) + ": " + App.getUser().getPhone());
			switch (state) {
			case 0:
				phoneVerifyText.setTextColor(getResources().getColor(R.color.not_audit));
				phoneVerifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.phone_verify_not));
				break;
			case 1:
				phoneVerifyText.setTextColor(getResources().getColor(R.color.in_the_review));
				phoneVerifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.phone_verify_not));
				break;
			case 2:
				phoneVerifyText.setTextColor(getResources().getColor(R.color.certified));
				phoneVerifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.phone_verify));
				break;
			}
		} else if (type == identityType) {
			identityVerifyText.setText(getStatusText(state));
			switch (state) {
			case 0:
				identityVerifyText.setTextColor(getResources().getColor(R.color.not_audit));
				idcardVerifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.idcard_verify_not));
				break;
			case 1:
				identityVerifyText.setTextColor(getResources().getColor(R.color.in_the_review));
				idcardVerifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.idcard_verify_not));
				break;
			case 2:
				identityVerifyText.setTextColor(getResources().getColor(R.color.certified));
				idcardVerifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.idcard_verify));
				break;
			}
		} else if (type == driverType) {
			driverVerifyText.setText(getStatusText(state));
		}
	}

	/**
	 * Checks run in a fixed order: any 4 wins, then both equal to 2, then any 1, then any 0. For
	 * example, carPlate 1 with driving 4 gives the failed text, and carPlate 2 with driving 0
	 * gives not-verified. A pair matching none of these, such as 2 and 3, returns an empty string
	 * and leaves the colour and icon unchanged.
	 */
	final String updateCarStatus(int carPlateState, int drivingState) {
		String resultStr = "";
		if (carPlateState == 4 || drivingState == 4) {
			carVerifyText.setTextColor(getResources().getColor(R.color.audit_error));
			carownerVerifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.carowner_verify_not));
			resultStr = "审核失败";
		} else {
			if (carPlateState == 2 && drivingState == 2) {
				carVerifyText.setTextColor(getResources().getColor(R.color.certified));
				carownerVerifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.carowner_verify));
				resultStr = "已认证";
			} else if (carPlateState == 1 || drivingState == 1) {
				carVerifyText.setTextColor(getResources().getColor(R.color.in_the_review));
				carownerVerifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.carowner_verify_not));
				resultStr = "审核中";
			} else if (carPlateState == 0 || drivingState == 0) {
				resultStr = "未认证";
				carVerifyText.setTextColor(getResources().getColor(R.color.not_audit));
				carownerVerifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.carowner_verify_not));
			}
		}
		return resultStr;
	}

	/**
	 * Maps codes 0, 1, 2 and 4 to text, and any other code, such as 3, to an empty string. A null
	 * authState takes precedence over the code.
	 */
	private String getStatusText(int status_num) {
		String text = "";
		if (authState == null) {
			text = "状态获取失败";
		} else if (status_num == 0) {
			text = "未认证";
		} else if (status_num == 1) {
			text = "审核中";
		} else if (status_num == 2) {
			text = "已认证";
		} else if (status_num == 4) {
			text = "审核失败";
		}
		return text;
	}
}

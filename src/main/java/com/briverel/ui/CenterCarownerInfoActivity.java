/*
 * Shows the signed-in user's car details (model, colour, seat count, plate number) and lets each
 * one be edited in place. onCreate binds the views, attaches the row listeners, then starts
 * GetInfo, which fetches the car owner record off the main thread behind a progress dialog and
 * fills the four text views. Tapping a row opens an edit dialog. On confirm, a new CarOwner
 * carrying only that one value is shown in the row at once and sent by UpDateInfo, which adds the
 * current username and toasts the server's message. initViews must run before initListeners,
 * because the listeners are attached to the fields it assigns.
 */
package com.briverel.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.CarOwner;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserApi;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.ui.widgets.TextEditDialog;

import java.util.HashMap;
import java.util.Map;

public class CenterCarownerInfoActivity extends BaseActivity {

	private ImageButton backButton;
	private LinearLayout modelLayout;
	private LinearLayout colorLayout;
	private LinearLayout seatLayout;
	private LinearLayout numberLayout;
	private LinearLayout carPhotoLayout;

	/**
	 * Package-private so the dialog callbacks and fillCarOwner can write them; they hold the
	 * values shown and are read back as the prefilled text of each edit dialog.
	 */
	TextView modelText;
	TextView colorText;
	TextView seatText;
	TextView numberText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_carowner_info_activity);
		initViews();
		initListeners();
		// Started after initViews so that fillCarOwner finds the text views already bound when the
		// fetch completes.
		new GetInfo().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void initViews() {
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		modelLayout = (LinearLayout) findViewById(R.id.center_carowner_info_model_layout);
		colorLayout = (LinearLayout) findViewById(R.id.center_carowner_info_color_layout);
		seatLayout = (LinearLayout) findViewById(R.id.center_carowner_info_seat_layout);
		numberLayout = (LinearLayout) findViewById(R.id.center_carowner_info_number_layout);
		carPhotoLayout = (LinearLayout) findViewById(R.id.center_carowner_info_carphoto_layout);
		modelText = (TextView) findViewById(R.id.center_carowner_info_model);
		colorText = (TextView) findViewById(R.id.center_carowner_info_color);
		seatText = (TextView) findViewById(R.id.center_carowner_info_seat);
		numberText = (TextView) findViewById(R.id.center_carowner_info_number);
	}

	public void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CenterCarownerInfoActivity.this.onBackPressed();
			}
		});
		
		// 车型
		modelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The key string picks which CarOwner setter and text view the confirm callback in
				// showEditDialog touches; the current text becomes the dialog's starting value.
				showEditDialog("车型", "model", modelText.getText().toString(), InputType.TYPE_CLASS_TEXT);
			}
		});
		
		// 颜色
		colorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog("颜色", "color", colorText.getText().toString(), InputType.TYPE_CLASS_TEXT);
			}
		});

		// 座位
		seatLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The numeric input type only limits the keyboard; the callback still parses the
				// text and drops anything that is not an int.
				showEditDialog("座位", "seat", seatText.getText().toString(), InputType.TYPE_CLASS_NUMBER);
			}
		});

		// 车牌号
		numberLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog("车牌号", "number", numberText.getText().toString(), InputType.TYPE_CLASS_TEXT);
			}
		});

		carPhotoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CenterCarownerInfoActivity.this, CarPhotoActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void fillCarOwner(CarOwner carOwner) {
		modelText.setText(carOwner.getCarName());
		colorText.setText(carOwner.getCarColour());
		// Appending "" turns the seat value into text, so a seat count of 5 is shown as "5".
		seatText.setText(carOwner.getSeat() + "");
		numberText.setText(carOwner.getCarNum());
	}

	final void showEditDialog(String title, final String key, String old, int inputType) {
		TextEditDialog.showInputDialog(this, title, old, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String str = ((TextEditDialog) dialog).getText();
				// A fresh object per confirmation holds only the edited field; uploadCarOwner adds
				// the username before it is sent.
				CarOwner carOwner = new CarOwner();
				// 修改车型
				if (key.equals("model")) {
					carOwner.setCarName(str);
					// The row is updated before the server answers, so it shows the new value
					// whatever the upload result.
					modelText.setText(str);
				}
				// 修改颜色
				else if (key.equals("color")) {
					carOwner.setCarColour(str);
					colorText.setText(str);
				}
				// 修改座位
				else if (key.equals("seat")) {
					// An empty or non-integer entry is ignored: the dialog closes, the seat text
					// stays as it was and no upload starts.
					try {
						carOwner.setSeat(Integer.parseInt(str));
					} catch (NumberFormatException e) {
						dialog.dismiss();
						return;
					}
					seatText.setText(str);
				}
				// 修改车牌号
				else if (key.equals("number")) {
					carOwner.setCarNum(str);
					numberText.setText(str);
				}
				// 更新车主基本信息
				new UpDateInfo().execute(carOwner);
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, inputType);
	}
	
	/**
	 * Builds a parameter map of the username plus either "sign" or "nickname", calls updUser on a
	 * plain thread, then posts back to the UI thread to toast the message when the result is
	 * correct.
	 */
	private void showUserFieldDialog(String title, final String key, String old) {
		TextEditDialog.showDialog(this, title, old, new DialogInterface.OnClickListener() {
			// Kept as a listener field so the worker thread can store the result and the posted UI
			// runnable can read it.
			private RequestResult result = null;

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Map params = new HashMap();
				params.put("username", App.getCurrentUser().getUsername());
				String str = ((TextEditDialog) dialog).getText();
				// 修改签名
				if (key.equals("sign")) {
					params.put("sign", str);
				}
				// 修改昵称
				else if (key.equals("nickname")) {
					params.put("nickname", str);
				}
				// 更新用户信息
				new Thread(new Runnable() { // 异步线程（子线程）
					
					@Override
					public void run() {
						UserApi api = new UserApi();
						result = api.updUser(App.getCurrentUser().getUsername(), params);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (result.isCorrect())
									Toast.makeText(CenterCarownerInfoActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
							}
						});
						
					}
				}).start();
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 获取车主信息任务
	 */
	class GetInfo extends AsyncTask<Integer, Void, RequestResult> {

		/**
		 * Created along with the task object, which onCreate builds on the UI thread, so the
		 * dialog belongs to this activity.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(CenterCarownerInfoActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在获取资料...");
			progressDialog.show();
		}

		@Override
		protected RequestResult doInBackground(Integer... type) {
			// The Integer arguments are not used; onCreate calls execute() with none.
			return loadCarOwner(type);
		}

		protected RequestResult loadCarOwner(Integer... type) {
			UserApi api = new UserApi();
			RequestResult result = api.getCarowner(App.getCurrentUser().getUsername());
			return result;
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			applyResult(result);
		}

		protected void applyResult(RequestResult result) {
			// On a null or failed result the rows keep their layout text, and the progress dialog
			// still closes below.
			if (result != null && result.isCorrect()) {
				CarOwner carOwner = (CarOwner) result.getObj("carOwner");
				fillCarOwner(carOwner);
			}
			progressDialog.dismiss();
		}

	}

	/**
	 * 更新车主信息任务
	 */
	class UpDateInfo extends AsyncTask<CarOwner, Void, RequestResult> {

		/**
		 * Each upload task builds and later dismisses its own dialog, so edits confirmed in quick
		 * succession do not share one dialog.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(CenterCarownerInfoActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在上传资料...");
			progressDialog.show();
		}

		@Override
		protected RequestResult doInBackground(CarOwner... carOwner) {
			return uploadCarOwner(carOwner);
		}

		protected RequestResult uploadCarOwner(CarOwner... carOwner) {
			UserApi api = new UserApi();
			// Only the first argument is used; showEditDialog always passes exactly one CarOwner.
			carOwner[0].setUsername(App.getCurrentUser().getUsername());
			RequestResult result = api.updCarowner(carOwner[0]);
			return result;
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			showUploadResult(result);
		}

		protected void showUploadResult(RequestResult result) {
			// Both branches show the server's message, so the user sees success and failure text
			// the same way.
			if (result.isCorrect()) {
				Toast.makeText(CenterCarownerInfoActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(CenterCarownerInfoActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
			}
			// Dismissed after the toast so that the dialog closes once the result has been
			// handled.
			progressDialog.dismiss();
		}

	}

}

/*
 * Profile editor that shows the user's head image and profile fields, fetches the current values
 * from the server, and uploads each field on its own when the user changes it. Every field has a
 * string key that is both the server's profile key and the key into fields, which maps it to the
 * TextView showing it. Text fields use an edit dialog, and sex and secrecy use a two-item list
 * whose index is the uploaded value. Birthday uses a date picker. Each edit starts an UploadTask
 * that updates the screen only after the server accepts it; a new head image is picked, shrunk and
 * sent by HeadTask.
 */
package com.briverel.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserApi;
import com.briverel.model.User;
import com.briverel.model.UserInfo;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.ui.widgets.TextEditDialog;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.ImageUtils;

import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 个人资料：头像、签名、昵称、资料公开、性别、生日、职业、邮箱。点一行修改该项，改完即上传。
 */
public class ProfileEditActivity extends BaseActivity {

	/**
	 * Request code for the image picker, checked in onActivityResult.
	 */
	static final int PICK_HEAD = 1;
	/** 下标即上传的值：sex 1 男 0 女，secrecy 1 公开 0 保密 */
	static final String[] SEX_NAMES = { "女", "男" };
	static final String[] SECRECY_NAMES = { "保密", "公开" };

	private ImageView headView;
	/** 资料项的键和显示它的 TextView */
	private final Map<String, TextView> fields = new HashMap<String, TextView>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_edit_activity);
		User user = App.getUser();
		headView = (ImageView) findViewById(R.id.profile_edit_head);
		UserInfo.setUserHead(user.getUsername(), headView, user.getSex(), false);
		fields.put("nickname", (TextView) findViewById(R.id.profile_edit_nickname));
		fields.put("sign", (TextView) findViewById(R.id.profile_edit_signtrue));
		fields.put("secrecy", (TextView) findViewById(R.id.profile_edit_private));
		fields.put("sex", (TextView) findViewById(R.id.profile_edit_sex));
		fields.put("birthday", (TextView) findViewById(R.id.profile_edit_brithday));
		fields.put("profession", (TextView) findViewById(R.id.profile_edit_profession));
		fields.put("email", (TextView) findViewById(R.id.profile_edit_email));
		// Only the nickname is shown at once from the locally stored user; the other fields keep
		// their layout text until GetProfileTask returns.
		fields.get("nickname").setText(user.getNickname());

		findViewById(R.id.common_header_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.profile_edit_head_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// Any app that answers ACTION_GET_CONTENT for images may supply the picture, which
				// comes back through onActivityResult.
				startActivityForResult(intent, PICK_HEAD);
			}
		});
		textRow(R.id.profile_edit_nickname_layout, "昵称", "nickname");
		textRow(R.id.profile_edit_signtrue_layout, "个性签名", "sign");
		textRow(R.id.profile_edit_profession_layout, "职业", "profession");
		textRow(R.id.profile_edit_email_layout, "邮箱", "email");
		choiceRow(R.id.profile_edit_sex_layout, "性别", "sex", SEX_NAMES);
		choiceRow(R.id.profile_edit_private_layout, "资料公开", "secrecy", SECRECY_NAMES);
		findViewById(R.id.profile_edit_brithday_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				Date old = CommonUtils.parseDate(fields.get("birthday").getText().toString());
				// The picker opens on the shown birthday if it parses, and otherwise on
				// 1990-01-01.
				c.setTime(old != null ? old : CommonUtils.parseDate("1990-01-01"));
				new DatePickerDialog(ProfileEditActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						Calendar picked = Calendar.getInstance();
						// Calendar months start at 0 like the picker's, so month is passed
						// straight through.
						picked.set(year, month, day);
						new UploadTask("birthday", CommonUtils.formatDate(picked.getTime())).execute();
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		new GetProfileTask().execute();
	}

	private void textRow(int layoutId, final String title, final String key) {
		findViewById(layoutId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditDialog.showDialog(ProfileEditActivity.this, title, fields.get(key).getText().toString(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String text = ((TextEditDialog) dialog).getText().trim();
								// Only email is validated. A bad address returns without
								// dismissing the dialog so it can be corrected, while other fields
								// accept any text, including an empty string.
								if (key.equals("email") && !CommonUtils.isEmail(text)) {
									Toast.makeText(ProfileEditActivity.this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
									return;
								}
								dialog.dismiss();
								new UploadTask(key, text).execute();
							}
						}, null);
			}
		});
	}

	private void choiceRow(int layoutId, final String title, final String key, final String[] names) {
		findViewById(layoutId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ProfileEditActivity.this).setTitle(title)
						.setItems(names, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the index of the tapped row, uploaded as an Integer;
								// for sex, tapping "男" at index 1 sends 1.
								new UploadTask(key, which).execute();
							}
						}).show();
			}
		});
	}

	/**
	 * Sex and secrecy are turned back into labels by index and accept either a number or a numeric
	 * string, so 0 or "0" for sex shows "女"; other keys show the value's toString.
	 */
	final void showValue(String key, Object value) {
		String text;
		if (key.equals("sex")) {
			text = SEX_NAMES[Integer.parseInt(value.toString())];
		} else if (key.equals("secrecy")) {
			text = SECRECY_NAMES[Integer.parseInt(value.toString())];
		} else {
			text = value.toString();
		}
		fields.get(key).setText(text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, other request codes and results without a URI are ignored.
		if (requestCode != PICK_HEAD || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			Bitmap photo = ImageUtils.decodeUri(getContentResolver(), data.getData());
			if (photo != null) {
				// The decoded picture goes through ImageUtils.zoomBitmap with 200 and 200 before
				// upload, and that shrunk bitmap is what is shown and saved on success.
				new HeadTask().execute(ImageUtils.zoomBitmap(photo, 200, 200));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	class GetProfileTask extends AsyncTask<Void, Void, RequestResult> {
		@Override
		protected RequestResult doInBackground(Void... params) {
			return new UserApi().getUserProfile(App.getUser().getUsername());
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			if (!result.isCorrect()) {
				Toast.makeText(ProfileEditActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
				return;
			}
			// The profile map is read by the same keys as fields; keys the server leaves out or
			// sets to null keep their current text.
			Map<String, Object> profile = (Map<String, Object>) result.getObj("profile");
			for (String key : fields.keySet()) {
				if (profile.get(key) != null) {
					showValue(key, profile.get(key));
				}
			}
		}
	}

	/** 上传一项资料；成功后显示新值，昵称和性别同时存到本地用户 */
	class UploadTask extends AsyncTask<Void, Void, RequestResult> {
		final String key;
		final Object value;
		ProgressDialogStyle dialog;

		UploadTask(String key, Object value) {
			this.key = key;
			this.value = value;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialogStyle.create(ProfileEditActivity.this);
			dialog.setMessage("正在上传资料");
			dialog.show();
		}

		@Override
		protected RequestResult doInBackground(Void... params) {
			HashMap<String, Object> profile = new HashMap<String, Object>();
			// Only the one changed key goes into the map, so each upload carries a single field.
			profile.put(key, value);
			return new UserApi().upLoadUserProfile(App.getUser().getUsername(), profile);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			dialog.dismiss();
			if (!result.isCorrect()) {
				Toast.makeText(ProfileEditActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
				return;
			}
			// The screen changes only after the server accepts the value, so a failed upload
			// leaves the old text shown.
			showValue(key, value);
			if (key.equals("nickname")) {
				// Nickname and sex are also stored on the local user and saved to preferences; sex
				// comes from choiceRow as an Integer, which this cast expects.
				App.getUser().setNickname((String) value);
				App.getUser().saveToPrefs(ProfileEditActivity.this);
			} else if (key.equals("sex")) {
				App.getUser().setSex((Integer) value);
				App.getUser().saveToPrefs(ProfileEditActivity.this);
			}
			Toast.makeText(ProfileEditActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
		}
	}

	class HeadTask extends AsyncTask<Bitmap, Void, RequestResult> {
		Bitmap head;
		ProgressDialogStyle dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialogStyle.create(ProfileEditActivity.this);
			dialog.setMessage("正在上传头像");
			dialog.show();
		}

		@Override
		protected RequestResult doInBackground(Bitmap... params) {
			// The bitmap is kept so onPostExecute can show and save exactly what was uploaded.
			head = params[0];
			return new UserApi().uploadHead(App.getUser().getUsername(), head);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			dialog.dismiss();
			if (!result.isCorrect()) {
				Toast.makeText(ProfileEditActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
				return;
			}
			headView.setImageBitmap(head);
			UserInfo.saveHeadToLocal(head, App.getUser().getUsername(), ProfileEditActivity.this);
			// 更多页回到前台时重读头像
			App.getAppState().centerHead = true;
			Toast.makeText(ProfileEditActivity.this, "头像已更新", Toast.LENGTH_SHORT).show();
		}
	}
}

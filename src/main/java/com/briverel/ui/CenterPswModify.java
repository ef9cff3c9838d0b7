/*
 * Lets the signed-in user set a new password that is typed twice. A click on the upload button
 * runs validateInput. Only when that returns null does it build a username/password map and pass
 * it to updatePassword. updatePassword calls updUser on a worker thread and reports the outcome on
 * the UI thread. On success the new password is also stored on the App user and saved to
 * preferences.
 */
package com.briverel.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserApi;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 重设密码界面 
 * 
 * 
 */
public class CenterPswModify extends BaseActivity {
	private Button uploadButton;
	private EditText pswEdit;
	EditText pswAgainEdit;
	ProgressDialogStyle progressDialog;
	/**
	 * Written by the worker thread in updatePassword and read back by the UI runnable that thread
	 * posts.
	 */
	RequestResult result = null;
	private ImageButton backButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_psw_modify);
		bindViews();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	final void updatePassword(final Map<String, Object> map) {
		this.progressDialog = ProgressDialogStyle.create(this);
		progressDialog.setMessage("正在上传资料");
		new Thread(new Runnable(){
			@Override
			public void run() {
				UserApi api = new UserApi();
				result = api.updUser(App.getUser().getUsername(), map);
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// A null result or a null message falls through to the generic failure
						// text below.
						if (result != null && result.isCorrect()) {
							Toast.makeText(CenterPswModify.this, result.getMsg(), Toast.LENGTH_SHORT).show();
							// Keeps the locally saved password in step with the server, so later
							// use of the stored user carries the new value.
							App.getUser().setPassword(map.get("password").toString());
							App.getUser().saveToPrefs(CenterPswModify.this);
						} else {
							String failMsg = (result != null && result.getMsg() != null) ? result.getMsg() : "密码修改失败，请稍后重试";
							Toast.makeText(CenterPswModify.this, failMsg, Toast.LENGTH_SHORT).show();
						}
						progressDialog.dismiss();
					}});
			}}).start();
		progressDialog.show();
	}

	public void bindViews() {
		uploadButton = (Button) findViewById(R.id.upload_button);
		pswEdit = (EditText) findViewById(R.id.psw_edit);
		pswAgainEdit = (EditText) findViewById(R.id.psw_again_edit);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
	}

	public void setListeners() {
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();	
			}});
		uploadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = validateInput();
				if (msg == null) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("username", App.getUser().getUsername());
					// Takes the password from the confirmation field; validateInput has already
					// required it to equal the first field.
					map.put("password", pswAgainEdit.getText().toString());
					updatePassword(map);
				} else {
					Toast.makeText(CenterPswModify.this, msg, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Returns null when the input is acceptable, or else the message to toast: the empty-field
	 * check comes first, then the mismatch check.
	 */
	final String validateInput() {
		String pswStr = pswEdit.getText().toString();
		String pswAgainStr = pswAgainEdit.getText().toString();
		if (pswStr.length() <= 0 || pswAgainStr.length() <= 0) {
			return "请输入完整信息";
		} else if (!pswStr.equals(pswAgainStr)) {
			return "两次输入不匹配，请重新输入";
		} else {
			return null;
		}
	}
}

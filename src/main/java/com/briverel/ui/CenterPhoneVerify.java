/*
 * Lets the user verify a phone number by requesting an SMS code and then submitting the number
 * with the code. Both buttons run VerifyTask, whose submit flag picks the server call, the
 * progress text and the success handling: a code request starts a countdown on the code button,
 * and a successful submit closes the screen.
 */
package com.briverel.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.PublicApi;
import com.briverel.hessian.UserApi;
import com.briverel.utils.CommonUtils;
import com.briverel.ui.widgets.ProgressDialogStyle;

/**
 * 手机认证：取短信验证码，提交手机号和验证码，通过后返回认证中心。
 */
public class CenterPhoneVerify extends BaseActivity {

	private EditText phoneEdit;
	private EditText codeEdit;
	private Button codeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_phone_verify_activity);
		phoneEdit = (EditText) findViewById(R.id.phone_edit);
		codeEdit = (EditText) findViewById(R.id.verify_code_edit);
		codeButton = (Button) findViewById(R.id.get_verify_code_button);
		// The field starts with the phone already on the user's record and can be edited.
		phoneEdit.setText(App.getUser().getPhone());

		findViewById(R.id.common_header_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		codeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = phoneEdit.getText().toString().trim();
				// Requesting a code needs a number CommonUtils accepts as mobile, while submitting
				// only checks both fields are non-empty.
				if (CommonUtils.isMobileNumber(phone)) {
					// One parameter, the phone, which doInBackground reads as params[0].
					new VerifyTask(false).execute(phone);
				} else {
					Toast.makeText(CenterPhoneVerify.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.upload_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = phoneEdit.getText().toString().trim();
				String code = codeEdit.getText().toString().trim();
				if (phone.length() > 0 && code.length() > 0) {
					// Order matters: doInBackground reads phone as params[0] and code as
					// params[1].
					new VerifyTask(true).execute(phone, code);
				} else {
					Toast.makeText(CenterPhoneVerify.this, "请输入手机号码和验证码", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** submit 为 false 时取验证码，为 true 时提交认证 */
	class VerifyTask extends AsyncTask<String, Void, RequestResult> {
		/**
		 * Fixed per task, so the same flag drives the message, the call and the result handling.
		 */
		final boolean submit;
		ProgressDialogStyle dialog;

		VerifyTask(boolean submit) {
			this.submit = submit;
		}

		@Override
		protected void onPreExecute() {
			// Created on the UI thread before the request and dismissed first thing in
			// onPostExecute, whatever the result.
			dialog = ProgressDialogStyle.create(CenterPhoneVerify.this);
			dialog.setMessage(submit ? "正在提交..." : "正在获取...");
			dialog.show();
		}

		@Override
		protected RequestResult doInBackground(String... params) {
			if (submit) {
				return new UserApi().phoneAuth(App.getUser().getUsername(), params[0], params[1]);
			}
			// Only the phone is sent here; the code field is not read for a code request.
			return new PublicApi().getVerifyCode(params[0]);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			dialog.dismiss();
			if (!result.isCorrect()) {
				Toast.makeText(CenterPhoneVerify.this, result.getMsg(), Toast.LENGTH_SHORT).show();
			} else if (submit) {
				Toast.makeText(CenterPhoneVerify.this, "手机认证成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(CenterPhoneVerify.this, "获取验证码成功,请注意查收！", Toast.LENGTH_SHORT).show();
				// The countdown starts only after the server confirms the code was sent.
				CommonUtils.startCodeCountdown(codeButton);
			}
		}
	}
}

/*
 * Password recovery in three server steps run by one task class: request a code for a phone
 * number, verify the phone and code, then set a new password. ServerTask picks the PublicApi call
 * by its step. On success it moves the screen forward by changing which layout is visible. The
 * phone that passed verification is kept in verifiedPhone, and the reset uses it rather than
 * whatever is in the phone field at that moment. Any failure shows the server's message and leaves
 * the screen as it was.
 */
package com.briverel.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.PublicApi;
import com.briverel.utils.CommonUtils;
import com.briverel.ui.widgets.ProgressDialogStyle;

/**
 * 找回密码（登录前）：手机号取验证码，验证通过后设新密码，完成后回到登录页。
 */
public class PasswordModifyActivity extends BaseActivity {

	static final int STEP_CODE = 0;
	static final int STEP_VERIFY = 1;
	static final int STEP_RESET = 2;

	private EditText phoneEdit;
	private EditText codeEdit;
	private EditText passwordEdit;
	private EditText againEdit;
	private Button codeButton;
	private View verifyLayout;
	private View submitLayout;
	private View loginLayout;
	/** 验证通过的手机号，重设密码用它 */
	String verifiedPhone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_modify_activity);
		phoneEdit = (EditText) findViewById(R.id.phone_edit);
		codeEdit = (EditText) findViewById(R.id.verify_code_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		againEdit = (EditText) findViewById(R.id.again_password_edit);
		codeButton = (Button) findViewById(R.id.get_verify_code_button);
		verifyLayout = findViewById(R.id.verify_layout);
		submitLayout = findViewById(R.id.submit_layout);
		loginLayout = findViewById(R.id.login_layout);

		// Both the header back arrow and the login button shown after a successful reset just
		// finish this activity.
		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.common_header_btn_back).setOnClickListener(back);
		findViewById(R.id.login_button).setOnClickListener(back);

		codeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = phoneEdit.getText().toString().trim();
				// A code is requested only for a number CommonUtils.isMobileNumber accepts; the
				// verify step only checks that both fields are non-empty.
				if (CommonUtils.isMobileNumber(phone)) {
					new ServerTask(STEP_CODE).execute(phone);
				} else {
					Toast.makeText(PasswordModifyActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = phoneEdit.getText().toString().trim();
				String code = codeEdit.getText().toString().trim();
				if (phone.length() > 0 && code.length() > 0) {
					new ServerTask(STEP_VERIFY).execute(phone, code);
				} else {
					Toast.makeText(PasswordModifyActivity.this, "请输入手机号码和验证码", Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String psw = passwordEdit.getText().toString();
				// The new password is not trimmed, so spaces count as characters and must match in
				// both fields.
				if (psw.length() <= 0) {
					Toast.makeText(PasswordModifyActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
				} else if (!psw.equals(againEdit.getText().toString())) {
					Toast.makeText(PasswordModifyActivity.this, "两次输入不匹配，请重新输入", Toast.LENGTH_SHORT).show();
				} else {
					// verifiedPhone is set only by a successful verify step.
					new ServerTask(STEP_RESET).execute(verifiedPhone, psw);
				}
			}
		});
	}

	class ServerTask extends AsyncTask<String, Void, RequestResult> {
		final int step;
		String phone;
		ProgressDialogStyle dialog;

		ServerTask(int step) {
			this.step = step;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialogStyle.create(PasswordModifyActivity.this);
			dialog.setMessage(step == STEP_RESET ? "正在提交..." : "正在获取...");
			dialog.show();
		}

		@Override
		protected RequestResult doInBackground(String... params) {
			// params[0] is the phone for every step, and it is kept so onPostExecute can record it
			// after verification.
			phone = params[0];
			PublicApi api = new PublicApi();
			if (step == STEP_CODE) {
				return api.getVerifyCode(params[0]);
			} else if (step == STEP_VERIFY) {
				return api.verifyCodeAuth(params[0], params[1]);
			}
			// Any step other than code or verify falls through to the reset call, with params[1]
			// as the new password.
			return api.resetPassword(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			dialog.dismiss();
			if (!result.isCorrect()) {
				Toast.makeText(PasswordModifyActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
			} else if (step == STEP_CODE) {
				Toast.makeText(PasswordModifyActivity.this, "获取验证码成功,请注意查收！", Toast.LENGTH_SHORT).show();
				// The countdown starts only after the server confirms the code was sent, not on
				// the tap itself.
				CommonUtils.startCodeCountdown(codeButton);
			} else if (step == STEP_VERIFY) {
				verifiedPhone = phone;
				verifyLayout.setVisibility(View.GONE);
				submitLayout.setVisibility(View.VISIBLE);
			} else {
				submitLayout.setVisibility(View.GONE);
				loginLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}

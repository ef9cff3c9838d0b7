/*
 * Form for changing the withdrawal account: the user types an account name and a password. The
 * upload button checks that both fields are non-empty, builds a PayInfo, and passes it to
 * uploadPayInfo. uploadPayInfo calls PayApi.updAlipay on a worker thread and reports the result on
 * the UI thread.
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
import com.briverel.api.model.PayInfo;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.PayApi;
import com.briverel.ui.widgets.ProgressDialogStyle;

public class CenterWithDrawAccountModify extends BaseActivity {
	ProgressDialogStyle progressDialog;
	private Button uploadButton;
	private EditText accountEdit;
	private EditText pswEdit;
	private ImageButton backButton;

	/**
	 * Written by the worker thread and read by the UI runnable it posts afterwards.
	 */
	RequestResult result = null;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.center_withdraw_account_modify);
		initViews();
		bindListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 上传支付信息
	 * 
	 * @param info
	 */
	final void uploadPayInfo(final PayInfo info) {
		progressDialog = ProgressDialogStyle.create(CenterWithDrawAccountModify.this);
		progressDialog.setMessage("正在上传资料");
		new Thread(new Runnable() {
			@Override
			public void run() {
				PayApi api = new PayApi();
				// Only the name and password are taken from info; the username comes from
				// App.getUser() at call time.
				result = api.updAlipay(App.getUser().getUsername(), info.getPayName(), info.getPayPass());

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The screen closes only when the server reports a correct result.
						// Otherwise the form stays filled so the user can resubmit. The server
						// message is toasted in either case.
						if (result != null) {
							if (result.isCorrect()) {
								finish();
							}
						}
						progressDialog.dismiss();
						if (result != null) {
							Toast.makeText(CenterWithDrawAccountModify.this, result.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();

		progressDialog.show();
	}

	/**
	 * init views
	 */
	public void initViews() {
		uploadButton = (Button) findViewById(R.id.upload_button);
		accountEdit = (EditText) findViewById(R.id.account_edit);
		pswEdit = (EditText) findViewById(R.id.psw_edit);
		backButton = (ImageButton) this.findViewById(R.id.common_header_btn_back);
	}

	/**
	 * bind listeners
	 */
	public void bindListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		uploadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInputValid()) {
					PayInfo info = buildPayInfo();
					uploadPayInfo(info);
				} else {
					Toast.makeText(CenterWithDrawAccountModify.this, "请输入完整信息后提交", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 判断用户提交的信息是否合法
	 */
	final boolean isInputValid() {
		String accountName = accountEdit.getText().toString();
		String psw = pswEdit.getText().toString();
		// Only the length is checked, so a single space in either field counts as filled in.
		return accountName.length() > 0 && psw.length() > 0;
	}

	final PayInfo buildPayInfo() {
		PayInfo info = new PayInfo();
		// The username is copied into PayInfo here, but uploadPayInfo reads only the name and
		// password from it.
		info.setUsername(App.getUser().getUsername());
		info.setPayName(accountEdit.getText().toString());
		info.setPayPass(pswEdit.getText().toString());
		return info;
	}
}

/*
 * Lets the user enter a withdrawal account name and upload it, together with the logged-in user's
 * name, through PayApi.updPayInfo. onCreate reads the skip_exchange extra and then binds views and
 * listeners. The submit listener checks the field with isInputValid, builds a PayInfo with
 * buildPayInfo and passes it to uploadPayInfo. uploadPayInfo calls the server on a worker thread
 * and handles the reply on the UI thread, sharing the result field between the two.
 */
package com.briverel.ui;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;

/**
 * 
 * @path com.briverel.ui.CenterWithDrawAccountSetActivity
 * @explain 提现设置帐号界面
 */
public class CenterWithDrawAccountSetActivity extends BaseActivity {

	/**
	 * 帐号号码输入框
	 */
	private EditText accountEdit;
	/**
	 * 提交按钮
	 */
	private Button uploadButton;

	private ImageButton backButton;

	ProgressDialogStyle progressDialog;
	RequestResult result = null;
	/**
	 * Set from the skip_exchange intent extra, defaulting to false; when true, a successful upload
	 * also opens CenterExchangeOperate before the success dialog appears.
	 */
	boolean skipExchange = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_withdraw_account_set);
		if(getIntent().getExtras() != null){
			skipExchange = getIntent().getBooleanExtra("skip_exchange", false);
		}
		initViews();
		bindListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	final void uploadPayInfo(final PayInfo pay) {
		progressDialog = ProgressDialogStyle.create(this);
		progressDialog.setMessage("正在上传资料");
		new Thread(new Runnable() {

			@Override
			public void run() {
				PayApi payApi = new PayApi();
				result = payApi.updPayInfo(pay);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A null or failed result gives no message: the progress dialog is still
						// dismissed below and the user stays on this screen to retry.
						if (result != null && result.isCorrect()) {
							if(skipExchange){
								Intent intent = new Intent();
								intent.setClass(CenterWithDrawAccountSetActivity.this, CenterExchangeOperate.class);
								startActivity(intent);
							}
							// The activity is not finished here but from the dialog's confirm
							// button, so the user must acknowledge success before leaving.
							MsgDialog dialog = new MsgDialog.Builder(CenterWithDrawAccountSetActivity.this)
									.setMessage("提现帐号设置成功").setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											finish();
										}
									}).create();
							dialog.show();
						}
						progressDialog.dismiss();
					}
				});
			}
		}).start();
		// Called after start(), yet the dismiss is posted from the worker through runOnUiThread,
		// so it queues behind this click handler and cannot run before show().
		progressDialog.show();
	}

	/**
	 * 绑定各个控件
	 */
	public void initViews() {
		uploadButton = (Button) findViewById(R.id.withdraw_account_upload_button);
		accountEdit = (EditText) findViewById(R.id.withdraw_account_edit);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
	}

	/**
	 * 给各个控件设置事件监听
	 */
	public void bindListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		uploadButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isInputValid()) {
					uploadPayInfo(buildPayInfo());
				} else {
					Toast.makeText(CenterWithDrawAccountSetActivity.this, "请输入完整信息后提交", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Any non-empty text passes, including a value of only spaces; nothing else about the account
	 * is checked.
	 */
	final boolean isInputValid() {
		return accountEdit.getText().toString().length() > 0;
	}

	final PayInfo buildPayInfo() {
		PayInfo p = new PayInfo();
		p.setUsername(App.getUser().getUsername());
		p.setPayName(accountEdit.getText().toString());
		return p;
	}

}

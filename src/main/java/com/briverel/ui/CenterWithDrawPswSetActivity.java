/*
 * Sets up a withdrawal password for the first time, together with two security questions and
 * answers the user writes. The submit listener checks that all six fields are filled and the two
 * passwords match, then builds a PayInfo from them. The PayInfo is uploaded through
 * PayApi.updPayInfo on a worker thread. On success the activity optionally opens
 * CenterExchangeOperate when launched with skip_exchange, then closes and shows the server's
 * message.
 */
package com.briverel.ui;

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
import com.briverel.ui.widgets.ProgressDialogStyle;

/**
 * Unlike the modify screen, questions are typed here rather than loaded, so both questions and
 * answers are sent.
 */
public class CenterWithDrawPswSetActivity extends BaseActivity {

	private EditText pswEdit;
	private EditText pswAgainEdit;
	private EditText questionOneEdit;
	private EditText answerOneEdit;
	private EditText questionTwoEdit;
	private EditText answerTwoEdit;
	private Button uploadButton;
	private ImageButton backButton;

	ProgressDialogStyle progressDialog;
	RequestResult result = null;
	/**
	 * Set from the skip_exchange intent extra; when true, success also starts
	 * CenterExchangeOperate.
	 */
	boolean skipExchange = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_withdraw_psw_set);
		if (getIntent().getExtras() != null) {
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
						// A null or failed result leaves the form filled and only dismisses the
						// progress dialog, so the user can resubmit.
						if (result != null && result.isCorrect()) {
							if(skipExchange){
								Intent intent = new Intent();
								intent.setClass(CenterWithDrawPswSetActivity.this, CenterExchangeOperate.class);
								startActivity(intent);
							}
							// Started before finish(), so the exchange screen opens while this one
							// closes; without the flag the user simply returns to the previous
							// screen.
							finish();
							Toast.makeText(CenterWithDrawPswSetActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
						}
						progressDialog.dismiss();
					}
				});
			}
		}).start();
		progressDialog.show();
	}

	/**
	 * 绑定各个控件
	 */
	public void initViews() {
		uploadButton = (Button) findViewById(R.id.withdraw_account_upload_button);
		pswEdit = (EditText) findViewById(R.id.withdraw_account_psw_edit);
		pswAgainEdit = (EditText) findViewById(R.id.withdraw_account_psw_again_edit);
		questionOneEdit = (EditText) findViewById(R.id.withdraw_account_question_one_edit);
		answerOneEdit = (EditText) findViewById(R.id.withdraw_account_answer_one_edit);
		questionTwoEdit = (EditText) findViewById(R.id.withdraw_account_question_two_edit);
		answerTwoEdit = (EditText) findViewById(R.id.withdraw_account_answer_two_edit);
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
					Toast.makeText(CenterWithDrawPswSetActivity.this, "请输入完整信息后提交", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Requires six non-empty fields plus an exact password match; a field holding only spaces
	 * counts as filled.
	 */
	final boolean isInputValid() {
		String psw = pswEdit.getText().toString();
		String pswAgain = pswAgainEdit.getText().toString();
		String questionOne = questionOneEdit.getText().toString();
		String answerOne = answerOneEdit.getText().toString();
		String questionTwo = questionTwoEdit.getText().toString();
		String answerTwo = answerTwoEdit.getText().toString();
		return psw.length() > 0 && pswAgain.length() > 0 && questionOne.length() > 0 && answerOne.length() > 0
				&& questionTwo.length() > 0 && answerTwo.length() > 0 && psw.equals(pswAgain);
	}

	/**
	 * Both questions and answers plus the password go into one PayInfo, which updPayInfo sends in
	 * a single request.
	 */
	final PayInfo buildPayInfo() {
		PayInfo p = new PayInfo();
		p.setUsername(App.getUser().getUsername());
		p.setIssue1(questionOneEdit.getText().toString());
		p.setIssue2(questionTwoEdit.getText().toString());
		p.setAnswer1(answerOneEdit.getText().toString());
		p.setAnswer2(answerTwoEdit.getText().toString());
		p.setPayPass(pswEdit.getText().toString());
		return p;
	}

}

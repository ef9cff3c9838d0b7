/*
 * Changes the withdrawal password after the user answers two security questions. On create,
 * loadData fetches the user's stored pay info on a worker thread and shows its issue1 and issue2
 * texts as the questions. The submit listener requires both password fields to be filled and equal
 * and both answers to be filled. It then sends the answers and new password through
 * PayApi.updPayPsw on another worker thread. On success the activity closes and shows the server's
 * message.
 */
package com.briverel.ui;

import java.util.Map;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.PayInfo;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.PayApi;
import com.briverel.ui.widgets.ProgressDialogStyle;

/**
 * 
 * @path com.briverel.ui.CenterWithDrawPswModify
 * @explain 修改提现密码界面
 */
public class CenterWithDrawPswModify extends BaseActivity {

	/**
	 * 密码输入框
	 */
	private EditText pswEdit;
	
	/**
	 * 第二个密码输入框
	 */
	private EditText pswAgainEdit;
	
	/**
	 * 第一个问题
	 */
	TextView questionOne;
	
	/**
	 * 第一个问题答案
	 */
	private EditText answerOneEdit;
	
	/**
	 * 第二个问题
	 */
	TextView questionTwo;
	
	/**
	 * 第二个问题答案
	 */
	private EditText answerTwoEdit;
	
	/**
	 * 提交按钮
	 */
	private Button uploadButton;
	
	private ImageButton backButton;
	
	ProgressDialogStyle progressDialog;
	/**
	 * Written by the upload worker thread and read by the runnable it posts to the UI thread.
	 */
	RequestResult result = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_withdraw_psw_modify);
		initViews();
		bindListeners();
		
		// Runs after initViews because the posted runnable writes into questionOne and
		// questionTwo.
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void loadData(){
		progressDialog = ProgressDialogStyle.create(this);
		progressDialog.setMessage("正在获取数据");
		new Thread(new Runnable() {

			@Override
			public void run() {
				final PayApi payApi = new PayApi();
				// getObj returns the payMap entry untyped; it is cast to a raw Map whose issue1
				// and issue2 values hold the stored question texts.
				final Map payMap = (Map) payApi.isPayInfo(App.getUser().getUsername()).getObj("payMap");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// If the map or either question is missing, both question views keep their
						// layout text and the dialog is still dismissed.
						if(payMap != null && payMap.get("issue1") != null && payMap.get("issue2") != null){
							questionOne.setText(payMap.get("issue1").toString());
							questionTwo.setText(payMap.get("issue2").toString());							
						}
						progressDialog.dismiss();
					}
				});
			}
		}).start();
		progressDialog.show();
	}

	final void uploadPayInfo(final PayInfo pay) {
		progressDialog = ProgressDialogStyle.create(this);
		progressDialog.setMessage("正在上传资料");
		new Thread(new Runnable() {

			@Override
			public void run() {
				PayApi payApi = new PayApi();
				//通过API请求网络,获得修改密码请求的返回结果
				result = payApi.updPayPsw(pay);
				//调用runOnUiThread即UI线程,开启新的线程请求网络时需这样操作变更数据
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(result != null && result.isCorrect()){
							// finish() only schedules the close, so the toast below still shows
							// the server message after the screen goes away.
							finish();
							Toast.makeText(CenterWithDrawPswModify.this, result.getMsg(), Toast.LENGTH_SHORT).show();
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
		uploadButton = (Button)findViewById(R.id.upload_button);
		pswEdit = (EditText)findViewById(R.id.psw_edit);
		pswAgainEdit = (EditText)findViewById(R.id.psw_again_edit);
		questionOne = (TextView)findViewById(R.id.question_one);
		answerOneEdit = (EditText)findViewById(R.id.answer_one_edit);
		questionTwo = (TextView)findViewById(R.id.question_two);
		answerTwoEdit = (EditText)findViewById(R.id.answer_two_edit);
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
				if(isInputValid()){
					uploadPayInfo(buildPayInfo());
				}else{
					Toast.makeText(CenterWithDrawPswModify.this, "请输入完整信息后提交", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * All four fields must be non-empty and the passwords must match exactly, e.g. "abc1" and
	 * "abc1" pass, while "abc1" and "Abc1" fail even with both answers filled.
	 */
	final boolean isInputValid()
    {
	 	String psw = pswEdit.getText().toString();
	 	String pswAgain = pswAgainEdit.getText().toString();
	 	String answerOne = answerOneEdit.getText().toString();
	 	String answerTwo = answerTwoEdit.getText().toString();
        return psw.length() > 0 && pswAgain.length() > 0 && answerOne.length() > 0 && answerTwo.length() > 0 && psw.equals(pswAgain);
    }
	
	/**
	 * The question texts are not sent; the server matches the two answers against the questions it
	 * already holds.
	 */
	final PayInfo buildPayInfo(){
		PayInfo p = new PayInfo();
		p.setUsername(App.getUser().getUsername());
		p.setAnswer1(answerOneEdit.getText().toString());
		p.setAnswer2(answerTwoEdit.getText().toString());
		p.setPayPass(pswEdit.getText().toString());
		return p;
	}
	
}

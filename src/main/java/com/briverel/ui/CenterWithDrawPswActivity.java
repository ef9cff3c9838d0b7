/*
 * Shows one of two panels depending on whether the server reports a withdrawal password for the
 * logged-in user, and opens the matching screen when the panel is tapped. The check runs on a
 * worker thread each time the activity resumes, so coming back from the set or modify screen
 * queries the server again and swaps the panels.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.briverel.App;
import com.briverel.R;
import com.briverel.hessian.PayApi;
import com.briverel.ui.widgets.ProgressDialogStyle;

/**
 * 
 * @path com.briverel.ui.CenterWithDrawPswActivity 
 * @explain 提现密码界面
 */
public class CenterWithDrawPswActivity extends BaseActivity {

	/**
	 * 显示已经设置密码信息
	 */
	LinearLayout modifyLayout;
	
	/**
	 * Panel shown when no password is reported; tapping it opens CenterWithDrawPswSetActivity.
	 */
	LinearLayout setLayout;

	private ImageButton backButton;

	ProgressDialogStyle progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_withdraw_psw_activity);
		initViews();
		bindListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Placed in onResume rather than onCreate so the panels reflect changes made on the
		// screens this activity launches.
		loadData();
	}
	
	private void loadData(){
		progressDialog = ProgressDialogStyle.create(this);
		progressDialog.setMessage("正在获取数据");
		new Thread(new Runnable() {

			@Override
			public void run() {
				final PayApi payApi = new PayApi();
				// Reads the boolean under key flag from the isPayPsw response; true selects the
				// modify panel, false the set panel.
				final boolean flag = payApi.isPayPsw(App.getUser().getUsername()).getBoolean("flag");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// After this block exactly one of the two panels is visible and the other
						// is GONE.
						if(flag){
							modifyLayout.setVisibility(View.VISIBLE);
							setLayout.setVisibility(View.GONE);
						}else{
							setLayout.setVisibility(View.VISIBLE);
							modifyLayout.setVisibility(View.GONE);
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
		
		modifyLayout = (LinearLayout)findViewById(R.id.center_withdraw_psw_modify);
		setLayout = (LinearLayout)findViewById(R.id.center_withdraw_psw_set);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
	}

	/**
	 * 给各个控件设置事件监听
	 */
	public void bindListeners() {
		setLayout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CenterWithDrawPswActivity.this, CenterWithDrawPswSetActivity.class);
				startActivity(intent);
			}
		});
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Panel shown when a password exists; tapping it opens CenterWithDrawPswModify.
		modifyLayout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CenterWithDrawPswActivity.this, CenterWithDrawPswModify.class);
				startActivity(intent);
			}
		});
	}
}

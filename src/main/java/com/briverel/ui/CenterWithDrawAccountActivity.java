/*
 * Withdrawal account screen, which shows either a prompt to set up an account or the current
 * account with a modify button. On every resume, loadPayInfo asks PayApi for "payMap" on a worker
 * thread and switches which of the two layouts is visible. Tapping the set-up prompt first asks
 * PayApi whether a pay password exists, then opens either the account setup screen or the password
 * setup screen. The modify button opens CenterWithDrawAccountModify.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.PayApi;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.Map;

public class CenterWithDrawAccountActivity extends BaseActivity {
	private Button modifyAccountButton;
	private ImageButton backButton;
	LinearLayout accountSetLayout;
	LinearLayout accountManagerLayout;

	TextView currentAccountText;
	/**
	 * Written from the worker thread with the server's "flag" value, then used there to choose the
	 * next screen.
	 */
	boolean payPswSet = false;
	/**
	 * Shared by loadPayInfo and the set-up tap; each of them replaces it with a new dialog before
	 * showing it.
	 */
	ProgressDialogStyle progressDialog;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.center_withdraw_account_activity);
		initViews();
		bindListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading in onResume rather than onCreate refreshes the account after returning from the
		// setup or modify screens.
		loadPayInfo();
	}

	private void loadPayInfo() {
		progressDialog = ProgressDialogStyle.create(this);
		progressDialog.setMessage("正在获取数据");
		new Thread(new Runnable() {
			@Override
			public void run() {
				PayApi api = new PayApi();
				RequestResult result = api.isPayInfo(App.getUser().getUsername());
				@SuppressWarnings("unchecked")
				final Map<String, Object> payMap = (Map<String, Object>) result.getObj("payMap");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A missing payMap and a map without "payName" both show the set-up
						// layout. Only a non-null payName shows the manager layout, with its
						// toString as the account text.
						if (payMap != null) {
							if (payMap.get("payName") != null) {
								accountSetLayout.setVisibility(View.GONE);
								accountManagerLayout.setVisibility(View.VISIBLE);
								currentAccountText.setText(payMap.get("payName").toString());
							} else {
								accountSetLayout.setVisibility(View.VISIBLE);
								accountManagerLayout.setVisibility(View.GONE);
							}
						} else {
							accountSetLayout.setVisibility(View.VISIBLE);
							accountManagerLayout.setVisibility(View.GONE);
						}
						progressDialog.dismiss();
					}
				});
			}
		}).start();
		// show is called after the thread starts, and the dismiss is queued from the worker
		// through runOnUiThread.
		progressDialog.show();
	}

	/**
	 * init views
	 */
	public void initViews() {
		accountSetLayout = (LinearLayout) findViewById(R.id.center_withdraw_account_set);
		accountManagerLayout = (LinearLayout) findViewById(R.id.center_withdraw_account_manager);
		backButton = (ImageButton) this.findViewById(R.id.common_header_btn_back);
		modifyAccountButton = (Button) findViewById(R.id.center_withdraw_account_modify_account);
		currentAccountText = (TextView) findViewById(R.id.center_withdraw_current_account);
	}

	public void bindListeners() {
		accountSetLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog = ProgressDialogStyle.create(CenterWithDrawAccountActivity.this);
				progressDialog.setMessage("正在获取数据");
				new Thread(new Runnable() {
					public void run() {
						PayApi api = new PayApi();
						RequestResult result = api.isPayPsw(App.getUser().getUsername());

						// true leads to the account setup screen, and false leads to the password
						// setup screen.
						payPswSet = result.getBoolean("flag");
						if (payPswSet) {
							Intent intent = new Intent();
							intent.setClass(CenterWithDrawAccountActivity.this, CenterWithDrawAccountSetActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setClass(CenterWithDrawAccountActivity.this, CenterWithDrawPswSetActivity.class);
							startActivity(intent);
						}
						progressDialog.dismiss();
					}
				}).start();

				progressDialog.show();
			}
		});
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Opens the modify screen directly, with no pay-password check.
		modifyAccountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CenterWithDrawAccountActivity.this, CenterWithDrawAccountModify.class);
				startActivity(intent);
			}
		});
	}
}

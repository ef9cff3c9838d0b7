/*
 * Shows support contact options. Tapping the call row dials a number through
 * CommonUtils.callPhone, and tapping the QQ or email row copies the text currently shown in qqText
 * or emailText to the clipboard and confirms with a toast. initViews binds the views before
 * initListeners attaches handlers, because the listeners use those fields.
 */
package com.briverel.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.R;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;

public class CenterContactStaff extends BaseActivity {

	private LinearLayout callLayout, qqLayout, emailLayout;
	private ImageButton backButton;
	TextView qqText, emailText;
	ProgressDialogStyle progressDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_contact_staff_activity);
		initViews();
		initListeners();
	}

	private void initViews() {
		callLayout = (LinearLayout) findViewById(R.id.call_layout);
		qqLayout = (LinearLayout) findViewById(R.id.qq_layout);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		emailLayout = (LinearLayout) findViewById(R.id.email_layout);

		qqText = (TextView) findViewById(R.id.qq_text);
		emailText = (TextView) findViewById(R.id.email_text);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check lets onResume run when no dialog has been assigned.
		if (progressDialog != null) {	
			progressDialog.dismiss();
		}
	}

	private void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		callLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.callPhone(CenterContactStaff.this, "4000000000");
			}
		});

		qqLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 得到剪贴板管理器
				ClipboardManager cmb = (ClipboardManager) CenterContactStaff.this
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies whatever the TextView displays, so the copied value follows the text in
				// the layout.
				cmb.setText(qqText.getText().toString());
				Toast.makeText(CenterContactStaff.this, "客服QQ已经复制到剪切板",
						Toast.LENGTH_SHORT).show();
			}
		});

		emailLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) CenterContactStaff.this
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// Same copy step as the QQ row, using the email text.
				cmb.setText(emailText.getText().toString());
				Toast.makeText(CenterContactStaff.this, "客服Email已经复制到剪切板",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

}

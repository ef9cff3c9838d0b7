/*
 * Acts as a help and support menu in which each row opens another screen, and the check-update row
 * asks the server for the latest version. UpdataTask shows a progress dialog, fetches the version
 * record off the UI thread, then compares its code with this build's code on the UI thread. An
 * equal or lower code tells the user they are current. A higher code offers a dialog whose update
 * button opens the returned APK address through an ACTION_VIEW intent. initViews must run before
 * setListeners, because the listeners are attached to the fields it fills.
 */
package com.briverel.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.Version;
import com.briverel.hessian.PublicApi;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;

public class CenterHelpSupport extends BaseActivity {
	private LinearLayout feedBackLayout;
	private LinearLayout protocolLayout;
	private LinearLayout helpLayout;
	private LinearLayout contactStaffLayout;
	private LinearLayout checkUpdateLayout;
	private ImageButton backButton;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_help_support_activity);
		initViews();
		setListeners();
	}

	private void initViews() {
		checkUpdateLayout = (LinearLayout) findViewById(R.id.check_update_layout);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		feedBackLayout = (LinearLayout) findViewById(R.id.feed_back_layout);
		protocolLayout = (LinearLayout) findViewById(R.id.Protocol_layout);
		helpLayout = (LinearLayout) findViewById(R.id.help_layout);
		contactStaffLayout = (LinearLayout) findViewById(R.id.contact_staff_layout);
	}

	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CenterHelpSupport.this.onBackPressed();
			}
		});
		
		checkUpdateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh task is made on each tap since an AsyncTask runs only once; the empty
				// array is passed through, but requestVersion never reads it.
				UpdataTask mUpdataTask = new UpdataTask();
				String[] params = {};
				mUpdataTask.execute(params);
			}
		});
		
		feedBackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CenterHelpSupport.this, CenterFeedBack.class);
				CenterHelpSupport.this.startActivity(intent);
			}
		});

		protocolLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CenterHelpSupport.this,
						CenterProtocolActivity.class);
				CenterHelpSupport.this.startActivity(intent);
			}
		});

		helpLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CenterHelpSupport.this,
						CenterFAQActivity.class);
				// The extras carry a title and the resource id R.string.faq under the keys "title"
				// and "content_id", so those keys must match what CenterFAQActivity reads.
				intent.putExtra("title", "FAQ");
				intent.putExtra("content_id", R.string.faq);
				CenterHelpSupport.this.startActivity(intent);
			}
		});

		contactStaffLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CenterHelpSupport.this,
						CenterContactStaff.class);
				CenterHelpSupport.this.startActivity(intent);
			}
		});
	}

	/**
	 * This is a raw AsyncTask, so parameters and the result travel as Object and are cast back;
	 * the suppressions cover those casts and the deprecated calls.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	class UpdataTask extends AsyncTask {
		private ProgressDialogStyle progressDialog = null;

		@Override
		protected Object doInBackground(Object... params) {
			// The varargs array is a String[] because execute was called with one; its contents
			// are ignored.
			return requestVersion((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleVersionResult((RequestResult) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialogStyle
					.create(CenterHelpSupport.this);
			progressDialog.setMessage("正在检测是否有新版本...");
			progressDialog.show();
		}

		protected RequestResult requestVersion(String... params) {
			PublicApi publicApi = new PublicApi();
			return publicApi.getVersion();
		}

		protected void handleVersionResult(RequestResult result) {
			// The dialog is dismissed first, so it also closes when the result is null or not
			// correct; in those cases no message is shown at all.
			progressDialog.dismiss();
			if (result != null && result.isCorrect()) {
				// The version record is read under the key "version", while the APK address is
				// read separately under "apk_url" only when an update is offered.
				Version version = (Version) result.getObj("version");
				// 37 is the version code of this build
				if (version.getCode().intValue() == 37) {
					new MsgDialog.Builder(CenterHelpSupport.this).setTitle("检查更新")
							.setMessage("目前使用的版本是最新版本\r\n当前版本："+CommonUtils.getAppVersionName(CenterHelpSupport.this))
							.setPositiveButton("确定", null).create().show();
				} else if (version.getCode().intValue() > 37) {
					// This branch is reached when the server code exceeds this build's, for
					// example 38 against 37; apkUrl is final so the click listener below can
					// capture it.
					final String apkUrl = result.getString("apk_url");
					new MsgDialog.Builder(CenterHelpSupport.this)
							.setTitle("检查更新")
							.setMessage(
									"是否更新到最新版本!\r\n目前版本是:"
											+ CommonUtils.getAppVersionName(CenterHelpSupport.this)
											+ "\r\n最新版本:"
											+ version.getName()
											+ "\r\n\r\n新版描述:\r\n"
											+ version.getInfo()
											)
							.setPositiveButton("暂不更新", null)
							.setNegativeButton("更新",
									new DialogInterface.OnClickListener() {
										// The update action sits on the negative button, and the
										// positive button, labelled to postpone, only closes the
										// dialog.
										public void onClick(
												DialogInterface dialog,
												int which) {
											Uri uri = Uri.parse(apkUrl);
											// 本地软件管理页面或下载URL
											Intent it = new Intent(
													Intent.ACTION_VIEW, uri);
											// The URL is handed to whatever app handles
											// ACTION_VIEW for it, using the enclosing activity's
											// startActivity.
											startActivity(it);
											dialog.dismiss();
										}
									}).create().show();

				} else {
					// A server code below 37 also reports up to date, with the same message as the
					// equal case.
					new MsgDialog.Builder(CenterHelpSupport.this).setTitle("检查更新")
							.setMessage("目前使用的版本是最新版本\r\n当前版本："+CommonUtils.getAppVersionName(CenterHelpSupport.this))
							.setPositiveButton("确定", null).create().show();
				}
			}
		}
	}
}

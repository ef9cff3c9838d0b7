/*
 * Shows the assistant's notification thread, loaded from the local database, under a fixed
 * assistant identity. onCreate sets up the user, the views and the list, then starts a background
 * thread that calls refreshMessages in a loop. Lifecycle callbacks share two fields with that
 * thread: refreshInterval sets how long it sleeps between calls, and refreshStopped ends the loop.
 * Opening the screen also records a read time in preferences and flags the friend message page to
 * reload.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.api.model.Notify;
import com.briverel.model.UserInfo;
import com.briverel.ui.adapter.NotifyAssistAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.DBAdapter;
import com.briverel.utils.PrefsWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotifyAssistActivity extends BaseActivity {

	ProgressDialogStyle progressDialog;

	private ImageButton backButton;
	private ListView listView;

	private NotifyAssistAdapter adapter;
	private List<Notify> notifies = new ArrayList<Notify>();
	private UserInfo userInfo = null;

	private TextView titleView;
	private Button contactStaffButton, feedbackButton;

	private static final int MAX_ITEMS = 8;

	// 刷新间隔
	long refreshInterval = 5000;

	// 停止刷新
	volatile boolean refreshStopped = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.notify_assist_activity);

		// 初始化用户信息
		initUser();
		// 初始化界面控件
		initViews();

		// 加载信息
		loadMessages();

		// 开启自动刷新消息线程
		this.startRefresh();
	}

	public void initUser() {
		userInfo = new UserInfo();
		userInfo.setUsername("assist");
		userInfo.setNickname("多多小秘书");
	}

	public void initViews() {
		contactStaffButton = (Button) findViewById(R.id.contact_staff);

		titleView = (TextView) findViewById(R.id.common_header_tv_title);
		listView = (ListView) findViewById(R.id.listview);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		feedbackButton = (Button) findViewById(R.id.feedback);
		feedbackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NotifyAssistActivity.this, CenterFeedBack.class);
				startActivity(intent);

			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回
				onBackPressed();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});

		contactStaffButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonUtils.callPhone(NotifyAssistActivity.this, "4000000000");

			}
		});

	}

	/**
	 * Needs initUser and initViews to have run first, since it reads userInfo and titleView.
	 */
	public void loadMessages() {
		titleView.setText(userInfo.getNickname());

		// 数据库获取通知
		DBAdapter db = new DBAdapter(getApplicationContext());
		db.open();
		notifies = db.getAllNotifies();
		db.close();

		// 保存已读状态到偏好设置
		PrefsWrapper pw = new PrefsWrapper(this);
		// The current time is stored as the point up to which notifications count as read.
		pw.putString("notify_read_timeline",
				CommonUtils.formatDateTime(new Date()), false);
		pw.close();

		// 标记好友消息页需要重新加载
		FriendMsgFragMent.needsReload = true;

		adapter = new NotifyAssistAdapter(this, notifies);

		adapter.setUserInfo(userInfo);

		listView.setAdapter(adapter);

		// 滚动到最后一条消息
		listView.setSelection(listView.getAdapter().getCount() - 1);
	}

	private void startRefresh() {
		refreshStopped = false;
		// start thread
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The flag is checked only after a full sleep and refresh, so after onDestroy the
				// thread can still run one more cycle.
				while (!refreshStopped) {

					try {
						Thread.sleep(refreshInterval);
						refreshMessages();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}).start();

	}

	final void refreshMessages() {
	}

	@Override
	protected void onResume() {
		// resume refresh
		refreshInterval = 5000;

		super.onResume();
	}

	@Override
	protected void onStop() {
		// While the screen is not visible the loop slows to one pass every 20 seconds.
		refreshInterval = 20000;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		refreshStopped = true;

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		refreshInterval = 20000;
		super.onPause();
	}

}

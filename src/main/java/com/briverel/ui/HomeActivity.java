/*
 * Hosts the app's four main screens as tabs in a TabHost, each tab running its own activity, and
 * switches between them from a bottom RadioGroup. onCreate registers this instance with App,
 * builds the tabs, starts the background ShareCarService and may open the guide page. The ground
 * tab gets a one-shot isInteraction flag read from preferences. onResume either finishes when
 * App.isExit is set or refreshes the unread badge from the local database. Back needs two presses
 * within two seconds to close, and onDestroy unregisters only if this is still the registered
 * instance.
 */
package com.briverel.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.service.ShareCarService;
import com.briverel.utils.DBAdapter;
import com.briverel.utils.PrefsWrapper;

/**
 * 首页：拼车圈、我的行程、拼友、更多四个标签。标签内容是各自的 Activity，底部的 RadioGroup 切换标签。
 * 标签页的返回键交给本页的 onBackPressed。
 */
public class HomeActivity extends TabActivity {

	/** 拼车圈标签的按钮，GroundActivity 把当前显示的模式写在它的文字上 */
	public static RadioButton groundButton;

	/**
	 * Time in milliseconds of the last back press that only showed the hint; starting at 0 makes
	 * the first press just warn.
	 */
	private TabHost tabHost;
	private View unreadLayout;
	private TextView unreadText;
	private long lastBackTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		App.setHomeActivity(this);

		groundButton = (RadioButton) findViewById(R.id.home_btn_ground);
		unreadLayout = findViewById(R.id.home_unread_count_layout);
		unreadText = (TextView) findViewById(R.id.home_unread_count);

		tabHost = getTabHost();
		Intent groundIntent = new Intent(this, GroundActivity.class);
		// CenterDailyTask 的任务按钮写下 isInteraction 后重开首页：拼车圈带上它，返回键直接关闭
		PrefsWrapper prefs = new PrefsWrapper(this);
		// The flag is cleared as soon as it is read, so only this one rebuild of the home screen
		// passes it on to the ground tab.
		if (prefs.getBoolean("isInteraction")) {
			prefs.putBoolean("isInteraction", false);
			groundIntent.putExtra("isInteraction", "isInteraction");
		}
		prefs.close();
		// The tags are the keys the radio listener passes to setCurrentTabByTag; the indicator
		// text is just the tag, since the visible tab bar is the RadioGroup.
		addTab("ground", groundIntent);
		addTab("myline", new Intent(this, LineActivity.class));
		addTab("friend", new Intent(this, FriendActivity.class));
		addTab("more", new Intent(this, MoreActivity.class));

		((RadioGroup) findViewById(R.id.home_radio_group_tab))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.home_btn_ground) {
							tabHost.setCurrentTabByTag("ground");
						} else if (checkedId == R.id.home_btn_line) {
							tabHost.setCurrentTabByTag("myline");
						} else if (checkedId == R.id.home_btn_friend) {
							tabHost.setCurrentTabByTag("friend");
						} else if (checkedId == R.id.home_btn_more) {
							tabHost.setCurrentTabByTag("more");
						}
					}
				});

		// 后台服务轮询通知和消息（注销时 App.logout 停止它）
		startService(new Intent(this, ShareCarService.class));

		// WelcomActivity 自动登录时带 first_login，首次登录先看引导页
		if (getIntent().getBooleanExtra("first_login", false)) {
			startActivity(new Intent(this, HomeGuidePage.class));
		}
	}

	private void addTab(String tag, Intent content) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag).setContent(content));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (App.isExit) {
			finish();
			return;
		}
		showUnreadCount();
	}

	/** 拼友标签上的未读数：未读聊天消息加未读通知 */
	private void showUnreadCount() {
		DBAdapter db = new DBAdapter(this);
		db.open();
		int count = db.getUnreadMessageCount() + db.getUnreadNotifyCount();
		db.close();
		unreadLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		// Counts of 100 or more show as two dots, so the badge holds at most two characters; 7
		// shows "7" and 120 shows "..".
		unreadText.setText(count < 100 ? String.valueOf(count) : "..");
	}

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// Presses at 10,000 ms and 11,500 ms are 1,500 apart, under 2,000, so the second finishes;
		// a press at 13,000 after one at 10,000 only moves the timer and shows the hint again.
		if (now - lastBackTime < 2000) {
			finish();
		} else {
			lastBackTime = now;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		// CLEAR_TOP 重建首页时，新实例可能先于旧实例的 onDestroy 注册
		if (App.getHomeActivity() == this) {
			App.setHomeActivity(null);
		}
		super.onDestroy();
	}
}

/*
 * Screen shown while a callback call is placed to another user. It reads the target's username,
 * sex and nickname from the intent extras, fills in both users' head images and labels, then
 * starts the call through CommonUtils.callViaProxy. A Timer ticks once a second and counts down
 * from ten on the UI thread, closing the screen at zero. Leaving the screen also closes it, and
 * onDestroy cancels the timer.
 */
package com.briverel.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.model.UserInfo;
import com.briverel.utils.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

public class CallBack extends BaseActivity{

	private TextView phoneView;
	private TextView nameView;
	private TextView locationView;
	private ImageView fromHeadView;
	private ImageView toHeadView;
	TextView resultMsgView;
	private ImageView animView;
	private AnimationDrawable animDrawable;
	
	/**
	 * Decremented before it is displayed, so the first tick, one second after initViews, shows 9,
	 * and the tenth tick reaches 0 and finishes the activity.
	 */
	int countdown = 10;
	
	Timer timer = new Timer();


	TimerTask timerTask = new TimerTask()
	{
		@Override
		public void run()
		{
			// The Timer runs on its own thread, so the view update and finish are posted to the UI
			// thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{		
					countdown--;
					resultMsgView.setText("正在回拨(" + countdown + ")...");
					if(countdown==0){
						timer.cancel();
						finish();
					}
				}
			});
		}
	};

	String toUserName;
	int toUserSex;
	String toNickName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_back_activity);
		toUserName = getIntent().getExtras().getString("toUserName");
		toUserSex = getIntent().getExtras().getInt("toUserSex");
		toNickName = getIntent().getExtras().getString("toNickName");
		initViews();
		initData();
	}
	
	private void initViews(){
		 phoneView = (TextView)findViewById(R.id.out_going_call_phone);
		 nameView = (TextView)findViewById(R.id.out_going_call_name);
		 resultMsgView = (TextView)findViewById(R.id.out_going_result_msg);//回拨结果消息
		 locationView = (TextView)findViewById(R.id.out_going_call_location);
		 fromHeadView = (ImageView)findViewById(R.id.call_back_from_head);
		 toHeadView = (ImageView)findViewById(R.id.call_back_to_head);
		 animView = (ImageView)findViewById(R.id.callback_anim);
		 animView.setImageResource(R.anim.callback_animation); 
		 animDrawable = (AnimationDrawable)animView.getDrawable();
		 timer.schedule(timerTask, 1000, 1000);
	}
	
	private void initData(){
		UserInfo.setUserHead(App.getUser().getUsername(), fromHeadView, App.getUser().getSex(), false);
		UserInfo.setUserHead(toUserName, toHeadView, toUserSex, false);
		phoneView.setText(toUserName);
		nameView.setText(toNickName);
		CommonUtils.callViaProxy(this, toUserName, null);
	}
	

   
	/**
	 * The frame animation starts here rather than in onCreate, because it needs the window
	 * attached before it can run.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		animDrawable.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
}

/*
 * Shows the user's current points and sign-in state, and opens the lucky-draw and task screens.
 * Points and sign-in status are each fetched on a new background thread through the shared
 * UserApi. Each result is then applied to the views with runOnUiThread. This happens on creation
 * and again on every resume. The sign-in image gets a click handler only when the server reports
 * no sign-in; tapping it posts the sign-in and then reloads the points.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserApi;
import com.briverel.ui.widgets.ProgressDialogStyle;

public class CenterIntegralTask extends  BaseActivity	{
	
	private Button luckyDrawButton;	
	private LinearLayout dailyTaskLayout;	
	private LinearLayout noviceTaskLayout;	
	private LinearLayout wonderfulTaskLayout;
	private ImageButton backButton;
	ImageView signInImage;//签到
	TextView integralText;//积分值
	ProgressDialogStyle progressDialog;
	UserApi userApi;
	RequestResult result = null;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here because the sign-in click path shows this shared dialog and later dismisses
		// it.
		progressDialog = ProgressDialogStyle.create(this);
		// One UserApi instance serves both background loaders and the sign-in call, so it must
		// exist before loadUserPoint and checkSignIn start their threads.
		userApi = new UserApi();
		setContentView(R.layout.center_integral_task);
		bindViews();
		loadUserPoint();
		setListeners();
		checkSignIn();
	}
	
	
	@Override
	protected void onResume()	{
		super.onResume();
		// Reloading here keeps points and sign-in state current after returning from another
		// screen; on first launch onResume follows onCreate, so both requests run twice.
		loadUserPoint();
		checkSignIn();
	}
	
	private void bindViews()	{
		luckyDrawButton = (Button)findViewById(R.id.lottery_draw_btn);
		backButton = (ImageButton)findViewById(R.id.back_btn);
		signInImage = (ImageView)findViewById(R.id.sign_in_btn);
		integralText = (TextView)findViewById(R.id.current_integral_text);
		dailyTaskLayout = (LinearLayout)findViewById(R.id.daily_task_layout);
		noviceTaskLayout = (LinearLayout)findViewById(R.id.novice_task_layout);
		wonderfulTaskLayout = (LinearLayout)findViewById(R.id.wonderful_task_layout);
		
	}
	
	private void setListeners()	{
		backButton.setOnClickListener(new OnClickListener()	{

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		
		luckyDrawButton.setOnClickListener(new OnClickListener()	{

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CenterIntegralTask.this,CenterLuckyDraw.class);
				startActivity(intent);
			}		
		});
		
		// All three task sections open the same CenterDailyTask screen and differ only in the
		// "type" extra: 1 for daily, 2 for novice, 3 for wonderful.
		dailyTaskLayout.setOnClickListener(new OnClickListener()	{

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CenterIntegralTask.this,CenterDailyTask.class);
				intent.putExtra("type", 1);
				startActivity(intent);
			}		
		});
		
		noviceTaskLayout.setOnClickListener(new OnClickListener()	{

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CenterIntegralTask.this,CenterDailyTask.class);
				intent.putExtra("type", 2);
				startActivity(intent);
			}		
		});
		
		wonderfulTaskLayout.setOnClickListener(new OnClickListener()	{

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CenterIntegralTask.this,CenterDailyTask.class);
				intent.putExtra("type", 3);
				startActivity(intent);
			}		
		});
	}
	
	//检查有没签到
	private void checkSignIn(){
		new Thread(new Runnable()	{	
			@Override
			public void run() {
				final RequestResult result = userApi.isSigIn(App.getUser().getUsername());
				// A null is_sigin value means not signed in, so the image becomes tappable; any
				// non-null value, whatever it holds, is treated as already signed in.
				Object sigInReault = result.getObj("is_sigin");
				if(sigInReault==null)	{
					runOnUiThread(new Runnable()	{
					@Override
					public void run() {
					// The listener is attached only in the not-signed-in case; in the other case
					// the image has no handler and is also made non-clickable.
					signInImage.setOnClickListener(new OnClickListener()	{
						@Override
						public void onClick(View v) {
							progressDialog.setMessage("正在签到中...");
							progressDialog.show();
							new Thread(new Runnable() {
								@Override
								public void run() {

									final RequestResult result = userApi.signIn(App.getUser().getUsername());
									
									if (result.isCorrect()) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													// Points are reloaded so the displayed total
													// reflects the sign-in, then the image switches to
													// the signed-in drawable and stops accepting clicks.
													loadUserPoint();
													signInImage.setBackgroundResource(R.drawable.already_sign_in);
													signInImage.setClickable(false);
													Toast.makeText(CenterIntegralTask.this, result.getMsg(), Toast.LENGTH_LONG).show();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
					
									} else {
										runOnUiThread(new Runnable(){

											@Override
											public void run() {
												// Only the exact network-failure message leaves the
												// image clickable so the user can try again; any
												// other failure message disables the image as if the
												// sign-in had already happened.
												if("网络连接失败，请检查您的网络是否正常".equals(result.getMsg()))	{
													Toast.makeText(CenterIntegralTask.this, "网络连接失败，请检查您的网络是否正常", Toast.LENGTH_SHORT).show();
												}else	{
													signInImage.setBackgroundResource(R.drawable.already_sign_in);
													signInImage.setClickable(false);
													Toast.makeText(CenterIntegralTask.this, result.getMsg(), Toast.LENGTH_SHORT).show();
												}
											}								
										});
									}
									progressDialog.dismiss();
				
								}
							}).start();
						}		
					});
					}
					});
				}else	{
					runOnUiThread(new Runnable()	{
						@Override
						public void run() {
							signInImage.setBackgroundResource(R.drawable.already_sign_in);
							signInImage.setClickable(false);
						}
					});
				}
			}}).start();
	}
	
	final void loadUserPoint() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread because the UserApi call blocks; a failed result or an
				// exception from getInt leaves the previously shown value unchanged.
				final RequestResult result = userApi.getUserPoint(App.getUser().getUsername());
				if(result.isCorrect())	{
					try {
						// The integer is turned into a String on the worker thread, so the posted
						// runnable only has to set the text.
						final String str = result.getInt("user_point")+"";
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								integralText.setText(str);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	
	}

}

/*
 * Screen shown when the user has no line published yet: the hint and title text depend on the
 * current user's role, the publish button opens GroundPublisherActivity and closes this screen,
 * and the cancel and back buttons leave without publishing.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;

public class FristReleaseLineActivity extends BaseActivity {
	private Button publishButton;
	private Button cancelButton;
	private TextView hintText;
	Button titleButton;
	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_release_line_activity);
		initViews();
		bindListeners();
	}

	private void initViews() {
		publishButton = (Button) findViewById(R.id.btn_publish_line);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		hintText = (TextView) findViewById(R.id.txt_hint);
		titleButton = (Button) findViewById(R.id.common_header_tv_title);
		// App.getUser() must return a user by the time this screen is built; every role value
		// other than 2 gets the passenger wording.
		int role = App.getUser().getRole();
		
		// role 2 is the car owner (driver)
		if(role==2){
			hintText.setText("尊敬的车主，您当前还没有发布线路，赶快发布一条线路拼车吧。");
			titleButton.setText("发布车主线路");
		}else{
			hintText.setText("亲，您当前还没有拼到车哦，快发布一条线路，让别人约你吧。");
			titleButton.setText("发布乘客线路");
		}
	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		publishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FristReleaseLineActivity.this,
						GroundPublisherActivity.class);
				startActivity(intent);
				// Finishing here means that going back from the publisher skips this prompt
				// instead of showing it again.
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

}

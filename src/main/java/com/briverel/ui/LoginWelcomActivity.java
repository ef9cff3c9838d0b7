/*
 * Entry screen with two buttons that open LoginActivity or SignActivity, each forwarding the
 * reg_phone extra this activity was started with.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.briverel.R;
import com.briverel.utils.SysApplication;

import java.util.HashMap;
import java.util.Map;

public class LoginWelcomActivity extends BaseActivity{

	private Button loginButton;
	private Button signupButton;
	private Map<String, Object> params = new HashMap<String, Object>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_welcom_activity);
		SysApplication.getInstance().addActivity(this);
		loginButton = (Button) findViewById(R.id.btn_login);
		signupButton = (Button) findViewById(R.id.btn_signup);
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginWelcomActivity.this,LoginActivity.class);
				// getStringExtra returns null when reg_phone is absent, and putExtra still stores
				// the key, so LoginActivity's containsKey check passes and reads null.
				intent.putExtra("reg_phone", getIntent().getStringExtra("reg_phone"));
				startActivity(intent);
			}
		});
		
		
		signupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginWelcomActivity.this,SignActivity.class);
				intent.putExtra("reg_phone", getIntent().getStringExtra("reg_phone"));
				startActivity(intent);
			}
		});
		
	}
	
}

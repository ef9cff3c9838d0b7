/*
 * Shows a static sample screen from its layout; the only wired control is the header back button,
 * which acts like the system back key.
 */
package com.briverel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.briverel.R;

public class CarownerSampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carowner_sample_activity);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private ImageButton backButton;
}

/*
 * Shows one FAQ entry whose title and HTML body come from the starting intent. The "title" extra
 * replaces the header text when present. The "content_id" extra names a string resource that is
 * rendered through Html.fromHtml.
 */
package com.briverel.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.briverel.R;

public class CenterFAQActivity extends BaseActivity {
	
	private ImageButton backButton;
	private Button titleButton;
	private TextView contentText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_faq_activity);
		
		backButton = (ImageButton)findViewById(R.id.common_header_btn_back);
		titleButton = (Button)findViewById(R.id.btn_title);
		contentText = (TextView) findViewById(R.id.txt_content);
		
		String title = getIntent().getStringExtra("title");
		// A missing id defaults to 0, which is treated as no content and leaves the layout's own
		// text in place.
		int content_id = getIntent().getIntExtra("content_id", 0);
		if (title != null)
			titleButton.setText(title);
		if (content_id != 0)
			contentText.setText(Html.fromHtml(getString(content_id)));
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}

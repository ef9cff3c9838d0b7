/*
 * Shows the usage rules of a prize event. The title and an HTML rules string come from the
 * launching intent. The title goes into a header text and the rules are rendered in a WebView, and
 * the back button returns to the previous screen.
 */
package com.briverel.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.briverel.R;

public class PrizeEventUseActivity extends BaseActivity {

	private WebView detailWebView;
	private TextView titleView;
	private ImageButton backButton;
	private String rules;
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gift_event_use_activity);
		rules = getIntent().getExtras().getString("rules");
		title = getIntent().getExtras().getString("title");
		initViews();
		bindListeners();
		showContent();
	}
	
	private void initViews() {
		detailWebView = (WebView) findViewById(R.id.txt_detail);
		titleView = (TextView) findViewById(R.id.txt_use_title);
		backButton = (ImageButton) findViewById(R.id.btn_back);
	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void showContent() {
		titleView.setText(title + " 使用规则：");
		// The rules string is rendered as UTF-8 HTML, with empty base and history URLs.
		detailWebView.loadDataWithBaseURL("", rules, "text/html", "UTF-8", "");
	}

}

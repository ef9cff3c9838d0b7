/*
 * Shows a rules page: the HTML passed in the "rules" extra is rendered in a WebView, and the back
 * button acts as the system Back.
 */
package com.briverel.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.briverel.R;

public class LuckyDrawPrizeRules extends BaseActivity{

	private TextView titleView;
	private WebView detailView;
	private ImageButton backButton;
	private String rules;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gift_event_use_activity);
		bindViews();
		setListeners();
		// getExtras must be non-null here, so the activity has to be started with extras; a
		// missing rules key yields null.
		rules = getIntent().getExtras().getString("rules");
		loadRules();
	}
	
	private void bindViews() {
		detailView = (WebView) findViewById(R.id.txt_detail);
		titleView = (TextView) findViewById(R.id.txt_use_title);
		backButton = (ImageButton) findViewById(R.id.btn_back);
	}
	
	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void loadRules() {
		// With null rules nothing is loaded and the WebView stays blank; otherwise the string is
		// rendered as UTF-8 HTML.
		if(rules != null){
			detailView.loadDataWithBaseURL("", rules, "text/html", "UTF-8", "");
		}
	}
}

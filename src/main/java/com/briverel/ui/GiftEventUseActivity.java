/*
 * Shows the usage rules of the gift event passed in the "event" extra. The title gets a rules
 * suffix, and the event's use-info HTML is loaded into a WebView. The back button closes the
 * screen, and the title and WebView are left empty when no event was passed.
 */
package com.briverel.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.api.model.GiftEvent;

public class GiftEventUseActivity extends BaseActivity {
	private WebView useWebView;

	private TextView titleText;

	private ImageButton backButton;

	private GiftEvent giftEvent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gift_event_use_activity);

		bindViews();
		bindListeners();

		giftEvent = (GiftEvent) getIntent().getSerializableExtra("event");
		showUseInfo();
	}

	private void bindViews() {
		useWebView = (WebView) findViewById(R.id.txt_detail);
		titleText = (TextView) findViewById(R.id.txt_use_title);
		backButton = (ImageButton) findViewById(R.id.btn_back);
	}

	private void bindListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void showUseInfo() {
		if (giftEvent != null) {
			titleText.setText(giftEvent.getTitle() + " 使用规则：");
			// The empty base URL loads the HTML string directly as UTF-8 text/html.
			useWebView.loadDataWithBaseURL("", giftEvent.getUseInfo(),
					"text/html", "UTF-8", "");
		}
	}
}

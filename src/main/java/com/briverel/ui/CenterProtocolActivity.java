/*
 * Shows either the insurance notes or the carpool agreement in a WebView, choosing by whether the
 * launching Intent carries an "insurance" string extra.
 */
package com.briverel.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.briverel.R;

/**
 * 
 *  拼车协议
 *  
 */
public class CenterProtocolActivity extends BaseActivity {

	private Button titleButton;
	private ImageButton backButton;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_protocol_activity);

		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		titleButton = (Button) findViewById(R.id.protocol_title);
		webView = (WebView) findViewById(R.id.pact_webview);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		String insuranceStatus = getIntent().getStringExtra("insurance");

		WebSettings webSettings = webView.getSettings();

		// JavaScript is enabled before either page loads, so the page's scripts can run.
		webSettings.setJavaScriptEnabled(true);

		// Any non-null "insurance" value selects the insurance title and page; without that extra
		// the carpool agreement is shown.
		if (insuranceStatus != null) {
			titleButton.setText("保险说明");

			webView.loadUrl("http://m.service.example/insurance.html");
		} else {
			titleButton.setText("拼车协议");
			
			webView.loadUrl("http://m.service.example/pact.html");
		}
	}

}

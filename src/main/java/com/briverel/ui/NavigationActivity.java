/*
 * Runs a swipeable intro screen whose page indicators follow the scroll layout's current page.
 * initViews pairs each page of the scroll layout with the image at the same index in the indicator
 * row, and registers this activity as the layout's page-change listener. Each page change flows
 * through onViewChange into setCurrentPage, which keeps exactly one indicator disabled to mark the
 * shown page. The start button either opens the home screen or hands a login target back to the
 * caller as a result.
 */
package com.briverel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.briverel.R;

public class NavigationActivity extends BaseActivity implements
		OnViewChangeListener {

	private RelativeLayout mainLayout;
	private MyScrollLayout scrollLayout;
	private LinearLayout indicatorLayout;

	private ImageView[] indicators;

	private Button startButton;
	private int pageCount;
	private int currentPage;
	boolean loginFlag = false;
	boolean exitFlag = false;

	/* 动画层 */
	private LinearLayout animLayout;

	/* 左半 */
	private LinearLayout leftLayout;

	/* 右半 */
	private LinearLayout rightLayout;

	Intent resultIntent = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation);

		initViews();
	}

	private void initViews() {

		scrollLayout = ((MyScrollLayout) findViewById(R.id.ScrollLayout));

		indicatorLayout = ((LinearLayout) findViewById(R.id.llayout));
		mainLayout = ((RelativeLayout) findViewById(R.id.mainRLayout));
		startButton = ((Button) findViewById(R.id.startBtn));
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// A caller that launched this screen with "is_login" true goes straight to
				// HomeActivity; otherwise the caller receives RESULT_OK with an intent aimed at
				// LoginActivity and decides what to start.
				if (getIntent().getBooleanExtra("is_login", false)) {
					intent.setClass(NavigationActivity.this, HomeActivity.class);
					startActivity(intent);
					finish();
				} else {
					resultIntent.setClass(NavigationActivity.this,
							LoginActivity.class);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();

				}

			}
		});

		animLayout = ((LinearLayout) findViewById(R.id.animLayout));
		leftLayout = ((LinearLayout) findViewById(R.id.leftLayout));
		rightLayout = ((LinearLayout) findViewById(R.id.rightLayout));

		// The indicator row is read by the same indexes as the pages, so it needs at least as many
		// children, each an ImageView, or the loop fails.
		pageCount = scrollLayout.getChildCount();
		indicators = new ImageView[pageCount];

		for (int i = 0; i < pageCount; i++) {
			indicators[i] = (ImageView) indicatorLayout.getChildAt(i);
			indicators[i].setEnabled(true);
			indicators[i].setTag(i);

		}

		// A disabled indicator marks the current page, so page 0 starts disabled and all others
		// enabled.
		currentPage = 0;
		indicators[currentPage].setEnabled(false);
		scrollLayout.setOnViewChangeListener(this);

	}

	@Override
	public void onViewChange(int position) {
		setCurrentPage(position);

	}

	private void setCurrentPage(int position) {
		// Out-of-range or unchanged positions are ignored; with 3 pages, a position of 3 or -1
		// returns with no indicator change.
		if (position < 0 || position > pageCount - 1 || currentPage == position) {
			return;
		}
		indicators[currentPage].setEnabled(true);
		indicators[position].setEnabled(false);
		currentPage = position;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();

	}

}

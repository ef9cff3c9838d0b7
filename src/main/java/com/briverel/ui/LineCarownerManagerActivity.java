/*
 * Hosts two fragment pages in a ViewPager with two radio-button tabs kept in step both ways: a tab
 * click moves the pager, and a page change checks the matching tab. setupViewPager runs on every
 * onResume; it removes the fragments it made last time, then creates new ones, a new FragAdapter,
 * and returns to page 0. setupTabs must run first, in onCreate, because setupViewPager writes to
 * tabs. An optional "lineId" extra goes on to InviteShareCarActivity, and a "select" extra of 1
 * switches to the second tab on each resume.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.briverel.R;
import com.briverel.ui.adapter.FragAdapter;

import java.util.ArrayList;
import java.util.List;

public class LineCarownerManagerActivity extends FragmentActivity {
	private ViewPager viewPager;
	private RadioButton firstTab,secondTab;
	private Button inviteButton;
	/**
	 * Stays null when the intent has no "lineId" extra; the invite button then sends none.
	 */
	String lineId;
	boolean flag;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.line_carowner_manager_activity);
		if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("lineId")){
			lineId = (String)getIntent().getExtras().getString("lineId");
		}
		setupTabs();
	}

	@Override
	protected void onResume() {
		// Rebuilds the pages, and resets to the first tab, each time the activity resumes.
		setupViewPager();
		super.onResume();
		// Checked after the rebuild has reset to page 0. The intent does not change, so a "select"
		// of 1 reopens the second tab on every resume.
		if (getIntent().getIntExtra("select", -1) == 1)
			secondTab.performClick();
	}

	/** The pages made by the last setupViewPager, removed before the next one makes new pages. */
	private List<Fragment> views;

	private void setupViewPager() {
		// The previous pages are removed first. executePendingTransactions completes the removal
		// now, before the new adapter is set.
		if (views != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			for (Fragment fragment : views)
				transaction.remove(fragment);
			transaction.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		viewPager = (ViewPager) this.findViewById(R.id.vPager);
		views = new ArrayList<Fragment>();
		// List order sets page indexes: 0 is the signer page, 1 the apply page, matching tabs[0]
		// and tabs[1].
		views.add(new LineCarownerSignerFrament());
		views.add(new LineCarownerApplyFragMent());
		FragAdapter fragapter = new FragAdapter(
				getSupportFragmentManager(), views);

		pagerAdapter = fragapter;
		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		viewPager.setCurrentItem(0);
		tabs[0].setChecked(true);
		viewPager.invalidate();
		tabs[0].setText("已通过申请");
		tabs[1].setText("待处理申请");
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// arg0 indexes tabs directly, which works because there are exactly two pages and
				// two tabs.
				tabs[arg0].setChecked(true);

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	RadioButton[]tabs;
	FragAdapter pagerAdapter;
	private void setupTabs() {
		inviteButton = (Button) findViewById(R.id.invite_button);
		firstTab = (RadioButton) findViewById(R.id.line_radiobutton_1);
		secondTab = (RadioButton) findViewById(R.id.line_radiobutton_2);
		firstTab.setOnClickListener(new MyOnClickListener(0));
		secondTab.setOnClickListener(new MyOnClickListener(1));
		inviteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				if(lineId!=null)
					intent.putExtra("lineId", lineId);
				intent.setClass(LineCarownerManagerActivity.this, InviteShareCarActivity.class);
				startActivity(intent);
			}
		});
		// Filled in page order, so tabs[i] is the tab for page i.
		tabs = new RadioButton[2];
		tabs[0] = firstTab;
		tabs[1] = secondTab;
	}

	/**
	 * Each button keeps its own page index and moves the pager there when clicked.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		private int page = 0;

		public MyOnClickListener(int i) {
			page = i;
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(page);

			if (page == 0)
				firstTab.setChecked(true);
			else if (page == 1)
				secondTab.setChecked(true);
		}

	}

	/**
	 * A View-based pager adapter. instantiateItem adds the view at child index 0 and returns the
	 * view itself as the page key, so isViewFromObject compares by identity.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> views;

		public MyViewPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view stored at that position, so the list must not change while pages
			// are shown.
			container.removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}
}

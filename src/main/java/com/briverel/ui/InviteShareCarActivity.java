/*
 * Hosts two invitation tabs in a ViewPager of fragments, with two radio buttons above it that stay
 * in step with the pager in both directions. An optional lineId extra goes to the first fragment
 * as a string and to the second as an int. Integer.parseInt throws for a value that is not a
 * decimal integer.
 */
package com.briverel.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.briverel.R;
import com.briverel.ui.adapter.FragAdapter;

import java.util.ArrayList;
import java.util.List;

public class InviteShareCarActivity extends FragmentActivity {
	
	private String lineId;
	private RadioButton firstRadioButton, secondRadioButton;
	private ViewPager viewPager;

	RadioButton[] radioButtons;
	FragAdapter pagerAdapter;
	boolean loaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_sharecar_activity);

		if (this.getIntent().getExtras()!=null&&this.getIntent().getExtras().containsKey("lineId"))
			lineId = this.getIntent().getExtras().getString("lineId");
		
		// Must run before setupPager, which reads radioButtons.
		bindRadioButtons();

		setupPager();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	//setup the pager
	private void setupPager() {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		List<Fragment> framents = new ArrayList<Fragment>();
				
		InviteShareCarFriend frag1 = new InviteShareCarFriend();
		frag1.setLineId(this.lineId);
		framents.add(frag1);
		
		InviteShareCarContacter frag2 = new InviteShareCarContacter();
		// The value is parsed only when present; the first fragment receives the raw string even
		// when it is null.
		if (this.lineId != null)
			frag2.setLineId(Integer.parseInt(this.lineId));
		framents.add(frag2);		
		pagerAdapter = new FragAdapter(getSupportFragmentManager(), framents);
		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		viewPager.setCurrentItem(0);
		// The first button is checked directly to match the initial page.
		radioButtons[0].setChecked(true);
		viewPager.invalidate();
        radioButtons[0].setText("邀请拼友拼车");
		radioButtons[1].setText("邀请熟人拼车");
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// The page index equals the radioButtons index: 0 is the first fragment and 1 the
				// second.
				radioButtons[arg0].setChecked(true);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	private void bindRadioButtons() {
		firstRadioButton = (RadioButton) findViewById(R.id.line_radiobutton_1);
		secondRadioButton = (RadioButton) findViewById(R.id.line_radiobutton_2);
		firstRadioButton.setOnClickListener(new MyOnClickListener(0));
		secondRadioButton.setOnClickListener(new MyOnClickListener(1));
		radioButtons = new RadioButton[2];
		radioButtons[0] = firstRadioButton;
		radioButtons[1] = secondRadioButton;
	}

	/**
	 * Adapter for plain views: instantiateItem adds the view at index 0 and returns the view
	 * itself as the page key, so isViewFromObject can compare by identity.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {

		private List<View> views;

		public MyViewPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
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

	private class MyOnClickListener implements View.OnClickListener {
		private int position = 0;

		public MyOnClickListener(int i) {
			position = i;
		}

		@Override
		public void onClick(View v) {
			
			viewPager.setCurrentItem(position);
			
			// Checks the matching button directly as well, rather than leaving this to
			// onPageSelected.
			if (this.position == 0) {
				firstRadioButton.setChecked(true);
			} else if (this.position == 1) {
				secondRadioButton.setChecked(true);
			}
		}
	}


}

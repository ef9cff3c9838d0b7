/*
 * Shows three friend-related fragments in a swipeable pager, with three radio buttons acting as
 * tab headers that stay in step both ways. A radio click moves the pager, and a page swipe checks
 * the radio at the same index. onCreate must call initTabs before initPager, because the page
 * listener indexes the tabRadios array that initTabs fills. The back key either closes this screen
 * or passes the press to the main activity held by App.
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

import com.briverel.App;
import com.briverel.R;
import com.briverel.ui.adapter.FragAdapter;

import java.util.ArrayList;
import java.util.List;

public class FriendActivity extends FragmentActivity {
	private ViewPager pager;

	/**
	 * Indexed by page position, so its order must match the order in which initPager adds the
	 * fragments.
	 */
	RadioButton[] tabRadios;

	private RadioButton tabRadio1, tabRadio2, tabRadio3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_activity);
		this.initTabs();
		this.initPager();
	}

	private void initPager() {
		pager = (ViewPager) this.findViewById(R.id.vPager);
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new FriendMsgFragMent());
		fragments.add(new FriendContacterFragMent());
		fragments.add(new FriendDiscoverFragMent());
		pageAdapter = new FragAdapter(getSupportFragmentManager(), fragments);
		pager.setAdapter(pageAdapter);
		pager.setCurrentItem(0);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				// position runs from 0 to 2 because the adapter holds three fragments, which
				// matches the three slots of tabRadios.
				tabRadios[position].setChecked(true);
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	FragAdapter pageAdapter;

	/**
	 * Pages plain views rather than fragments. instantiateItem returns the view itself as the page
	 * key, which is why isViewFromObject can compare by identity.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> views;

		public MyViewPagerAdapter(List<View> views) {
			this.views = views;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position), 0);
			return views.get(position);
		}

		public int getCount() {
			return views.size();
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

	/**
	 * 初始化头标
	 */
	private void initTabs() {

		tabRadio1 = (RadioButton) this.findViewById(R.id.line_radiobutton_1);
		tabRadio2 = (RadioButton) this.findViewById(R.id.line_radiobutton_2);
		tabRadio3 = (RadioButton) this.findViewById(R.id.line_radiobutton_3);

		tabRadio1.setOnClickListener(new MyOnClickListener(0));
		tabRadio2.setOnClickListener(new MyOnClickListener(1));
		tabRadio3.setOnClickListener(new MyOnClickListener(2));

		tabRadios = new RadioButton[3];
		tabRadios[0] = tabRadio1;
		tabRadios[1] = tabRadio2;
		tabRadios[2] = tabRadio3;

	}

	/**
	 * 头标点击监听
	 */
	private class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			// Checks the clicked radio directly as well as moving the pager; onPageSelected checks
			// it too once the page actually changes.
			pager.setCurrentItem(index);
			if (index == 0) {
				tabRadio1.setChecked(true);
			} else if (index == 1) {
				tabRadio2.setChecked(true);
			} else if (index == 2) {
				tabRadio3.setChecked(true);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// If the screen was opened with an isInteraction extra and the main activity exists, only
		// this screen closes. Otherwise the press goes to the main activity and this screen stays
		// open; with no main activity, this screen closes.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("isInteraction")
				&& App.getMainActivity() != null) {
			finish();
		} else {
			if (App.getMainActivity() != null) {
				App.getMainActivity().onBackPressed();
			} else {
				finish();
			}
		}
	};
}

/*
 * Shows three guide layouts as swipeable pages in a ViewPager; the button on the third page
 * finishes the activity, returning to whatever started it.
 */
package com.briverel.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.briverel.R;

/**
 * 使用引导：三页左右滑动，最后一页的按钮关闭引导，回到打开它的页面。
 */
public class HomeGuidePage extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_guide_page);
		// The three pages are inflated once, and the adapter adds and removes these same views
		// instead of inflating new ones.
		final View[] pages = { getLayoutInflater().inflate(R.layout.guide_one, null),
				getLayoutInflater().inflate(R.layout.guide_two, null),
				getLayoutInflater().inflate(R.layout.guide_three, null) };
		pages[2].findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ViewPager) findViewById(R.id.definedview)).setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so an identity check is
				// enough to match a view to its item.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(pages[position]);
			}
		});
	}
}

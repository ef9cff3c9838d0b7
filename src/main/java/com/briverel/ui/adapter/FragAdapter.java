/*
 * Serves pages to a FragmentPagerAdapter from a list of fragments, returning the fragment at each
 * page position and using the list size as the page count.
 */
package com.briverel.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	/**
	 * This constructor leaves the list unset, yet getItem and getCount both dereference it.
	 */
	public FragAdapter(FragmentManager fm) {
		super(fm);
	}

	public FragAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}

/*
 * Adapts PullToRefreshBase to a ListView it creates itself. The pull checks read the adapter and
 * the position of the first or last child, and the list reports its scroll state here, so with
 * scroll load on, stopping at the last row calls startLoading. setHasMoreData(false) blocks both
 * pull-up and scroll loading until it is set true again.
 */
package com.briverel.widgets.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Pull-to-refresh around a ListView of its own. With scroll load on, stopping the list at its
 * last row loads more, as long as the owner has not said there is no more data.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements
		AbsListView.OnScrollListener {

	/**
	 * False from the start, so loading is allowed until the owner passes false to setHasMoreData.
	 */
	private boolean noMoreData;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the current time as the header's last-updated text. */
	public static void setLastUpdateTime(PullToRefreshListView view) {
		view.setLastUpdatedLabel(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
	}

	public void setHasMoreData(boolean hasMoreData) {
		this.noMoreData = !hasMoreData;
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		// This class is the list's only scroll listener; setting another one on
		// getRefreshableView() stops scroll loading.
		listView.setOnScrollListener(this);
		return listView;
	}

	/**
	 * With no rows a pull down may start at once. Otherwise row 0 must be shown with its top not
	 * above the top padding; a list not laid out yet has no child 0 and refuses.
	 */
	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		View first = listView.getChildAt(0);
		return listView.getFirstVisiblePosition() == 0 && first != null
				&& first.getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		// Checked before the empty case, so even an empty list refuses a pull up once there is no
		// more data.
		if (noMoreData) {
			return false;
		}
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		// With no children, getChildAt(-1) gives null and this refuses. With 10 rows, row 9 must
		// show and end within the bottom padding.
		View last = listView.getChildAt(listView.getChildCount() - 1);
		return listView.getLastVisiblePosition() == adapter.getCount() - 1 && last != null
				&& last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Acts only when scrolling stops. An empty list never loads, and startLoading ignores the
		// call while a load is still running.
		if (scrollState == SCROLL_STATE_IDLE && isScrollLoadEnabled() && !noMoreData
				&& view.getCount() > 0 && view.getLastVisiblePosition() == view.getCount() - 1) {
			startLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}

package com.briverel.widgets.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briverel.R;

/**
 * A vertical layout of a header, the refreshable view and a footer. Pulling down at the top of
 * the view (when pull refresh is on) or up at its end (when pull load is on) uncovers the header
 * or footer; releasing past its full height calls the listener, and the owner ends the refresh or
 * load with the matching complete call.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Header and footer move half as far as the finger. */
	private static final float FRICTION = 2.0f;
	private static final int NONE = 0, DOWN = 1, UP = 2;

	private final T refreshableView;
	private final View header, footer;
	private final TextView headerHint, lastUpdatedText, footerHint;
	private final ProgressBar headerProgress, footerProgress;
	private final int barHeight, touchSlop;
	private OnRefreshListener<T> refreshListener;
	private boolean pullRefreshEnabled = true, pullLoadEnabled, scrollLoadEnabled;
	private boolean refreshing, loading;
	private int pullDirection = NONE;
	private float downY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		barHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		headerHint = (TextView) header.findViewById(R.id.pull_to_refresh_header_hint_textview);
		lastUpdatedText = (TextView) header.findViewById(R.id.pull_to_refresh_last_update_time_text);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_header_progressbar);
		footer = inflater.inflate(R.layout.pull_to_load_footer, this, false);
		footerHint = (TextView) footer.findViewById(R.id.pull_to_load_footer_hint_textview);
		footerProgress = (ProgressBar) footer.findViewById(R.id.pull_to_load_footer_progressbar);
		refreshableView = createRefreshableView(context, attrs);
		addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the view shows its first row at the top, so a pull down may start. */
	protected abstract boolean isReadyForPullDown();

	/** True when the view shows its last row at the bottom, so a pull up may start. */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.refreshListener = listener;
	}

	public void setPullRefreshEnabled(boolean enabled) {
		this.pullRefreshEnabled = enabled;
	}

	public void setPullLoadEnabled(boolean enabled) {
		this.pullLoadEnabled = enabled;
	}

	/** Loading more when the view is scrolled to its end; the subclass watches the scrolling. */
	public void setScrollLoadEnabled(boolean enabled) {
		this.scrollLoadEnabled = enabled;
	}

	protected boolean isScrollLoadEnabled() {
		return scrollLoadEnabled;
	}

	/**
	 * Starts a pull-down refresh from code (even with pulling disabled): after delayMillis the
	 * header shows "正在刷新..." and onPullDownToRefresh runs. The header is not animated.
	 */
	public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
		postDelayed(pendingRefresh, delayMillis);
	}

	private final Runnable pendingRefresh = new Runnable() {
		@Override
		public void run() {
			startRefreshing();
		}
	};

	/** A refresh still waiting when the screen closes is dropped: its listener needs the screen. */
	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(pendingRefresh);
		super.onDetachedFromWindow();
	}

	public void onPullDownRefreshComplete() {
		refreshing = false;
		setBarHeight(header, 0);
		headerProgress.setVisibility(View.GONE);
		headerHint.setText("下拉可以刷新");
	}

	public void onPullUpRefreshComplete() {
		loading = false;
		setBarHeight(footer, 0);
		footerProgress.setVisibility(View.GONE);
		footerHint.setText("上拉可以加载更多");
	}

	void setLastUpdatedLabel(CharSequence label) {
		lastUpdatedText.setText(label);
	}

	private void startRefreshing() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		setBarHeight(header, barHeight);
		headerProgress.setVisibility(View.VISIBLE);
		headerHint.setText("正在刷新...");
		if (refreshListener != null) {
			refreshListener.onPullDownToRefresh(this);
		}
	}

	protected void startLoading() {
		if (loading) {
			return;
		}
		loading = true;
		setBarHeight(footer, barHeight);
		footerProgress.setVisibility(View.VISIBLE);
		footerHint.setText("正在加载...");
		if (refreshListener != null) {
			refreshListener.onPullUpToRefresh(this);
		}
	}

	private static void setBarHeight(View bar, int height) {
		ViewGroup.LayoutParams params = bar.getLayoutParams();
		params.height = height;
		bar.setLayoutParams(params);
	}

	/** Decides from the finger's travel since touch-down whether a pull starts. */
	private void checkPullStart(float y) {
		float dy = y - downY;
		if (pullDirection != NONE || refreshing || loading || Math.abs(dy) <= touchSlop) {
			return;
		}
		if (dy > 0 && pullRefreshEnabled && isReadyForPullDown()) {
			pullDirection = DOWN;
		} else if (dy < 0 && pullLoadEnabled && isReadyForPullUp()) {
			pullDirection = UP;
		}
		if (pullDirection != NONE) {
			downY = y;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!pullRefreshEnabled && !pullLoadEnabled) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pullDirection = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			checkPullStart(ev.getY());
			break;
		}
		return pullDirection != NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pullRefreshEnabled && !pullLoadEnabled) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pullDirection = NONE;
			return true;
		case MotionEvent.ACTION_MOVE:
			checkPullStart(ev.getY());
			int offset = (int) ((ev.getY() - downY) / FRICTION);
			if (pullDirection == DOWN) {
				setBarHeight(header, Math.max(0, offset));
				headerHint.setText(offset >= barHeight ? "松开后刷新" : "下拉可以刷新");
			} else if (pullDirection == UP) {
				setBarHeight(footer, Math.max(0, -offset));
				footerHint.setText(-offset >= barHeight ? "松开后加载" : "上拉可以加载更多");
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pullDirection == DOWN) {
				if (header.getLayoutParams().height >= barHeight) {
					startRefreshing();
				} else {
					setBarHeight(header, 0);
				}
			} else if (pullDirection == UP) {
				if (footer.getLayoutParams().height >= barHeight) {
					startLoading();
				} else {
					setBarHeight(footer, 0);
				}
			}
			pullDirection = NONE;
			return true;
		}
		return false;
	}
}

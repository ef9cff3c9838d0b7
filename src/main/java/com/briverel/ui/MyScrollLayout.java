/*
 * Horizontal pager view: every child is measured with the layout's own measure specs and placed
 * one after another, and scrollX chooses which one shows. Touches are intercepted once the finger
 * moves past the touch slop, or while a snap is still animating. onTouchEvent drags with clamping;
 * on release it picks a page by fling speed or by the nearest page and animates there with the
 * Scroller. computeScroll steps that animation each frame. currentPage is the only record of the
 * page, and it is what the listener receives.
 */
package com.briverel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side as full-size pages. A horizontal swipe moves between them and
 * snaps to the nearest page (or the next one after a fast fling); the listener is told each new
 * page.
 */
public class MyScrollLayout extends ViewGroup {

	/**
	 * Fling threshold in pixels per second, since velocity below is computed per 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocityTracker;
	private int currentPage = 0;
	private float lastX, downX;
	private boolean dragging;
	private OnViewChangeListener onViewChangeListener;

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		this.onViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
		if (changed) {
			// After a size change the scroll is reset to the current page's offset, so the same
			// page stays in view at the new width.
			scrollTo(currentPage * getWidth(), 0);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			// A touch that lands while a snap is still running is taken at once, so the user can
			// catch the page in mid-animation.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal distance from the down point counts; a vertical move leaves the
			// touch to the children.
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = (int) (lastX - x);
			lastX = x;
			// Dragging is clamped between 0 and the last page's left edge, so no empty space shows
			// past either end.
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			int target = Math.max(0, Math.min(maxX, getScrollX() + dx));
			scrollTo(target, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = velocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, which goes back a page.
			if (velocityX > SNAP_VELOCITY && currentPage > 0) {
				snapToPage(currentPage - 1);
			} else if (velocityX < -SNAP_VELOCITY && currentPage < getChildCount() - 1) {
				snapToPage(currentPage + 1);
			} else {
				// Otherwise the nearest page wins: with width 480 and scrollX 700, (700 + 240) /
				// 480 = 1.
				int width = getWidth();
				snapToPage(width == 0 ? currentPage : (getScrollX() + width / 2) / width);
			}
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}

	/**
	 * Scrolls to the page (clamped to the pages there are) and reports it.
	 */
	private void snapToPage(int page) {
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		int dx = page * getWidth() - getScrollX();
		// The duration in milliseconds is twice the distance, so 240 px takes 480 ms; currentPage
		// changes at once, before the animation ends.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
		currentPage = page;
		invalidate();
		if (onViewChangeListener != null) {
			onViewChangeListener.onViewChange(currentPage);
		}
	}
}

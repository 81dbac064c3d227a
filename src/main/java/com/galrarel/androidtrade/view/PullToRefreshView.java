/*
 * A vertical LinearLayout whose first child is a 48 dp header, hidden by a negative top margin.
 * onInterceptTouchEvent takes a downward drag only when no part of the content can scroll up.
 * onTouchEvent then moves the header, and a release with the header fully shown starts the
 * refresh. The refresh lasts until onHeaderRefreshComplete hides the header again.
 */
package com.galrarel.androidtrade.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrarel.android.difeng.R;

/**
 * A vertical layout that is pulled down to refresh: a header row, hidden above the content, follows
 * the finger once the content is scrolled to its top; released past its height it stays shown
 * and the listener is told, until onHeaderRefreshComplete().
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	private OnHeaderRefreshListener listener;
	private TextView header;
	private int headerHeight;
	private int touchSlop;
	private float lastY;
	private boolean refreshing;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		headerHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText(R.string.core_pull_to_refresh);
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
		// The margin equal to minus the header's height pushes it fully above the view's top.
		setHeaderTop(-headerHeight);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		this.listener = listener;
	}

	/** Shows the header as refreshing and tells the listener. */
	public void startHeaderRefresh() {
		// The flag is set before the listener runs, so touches are ignored even if the listener
		// completes at once.
		refreshing = true;
		setHeaderTop(0);
		header.setText(R.string.loadding);
		if (listener != null) {
			listener.onHeaderRefresh(this);
		}
	}

	public void onHeaderRefreshComplete() {
		refreshing = false;
		setHeaderTop(-headerHeight);
		header.setText(R.string.core_pull_to_refresh);
	}

	private void setHeaderTop(int top) {
		((LayoutParams) header.getLayoutParams()).topMargin = top;
		header.requestLayout();
	}

	/**
	 * Recursive: true if this view or any descendant can scroll up. Any such child blocks the
	 * pull, for example a list scrolled part-way.
	 */
	private static boolean canScrollUp(View view) {
		if (view.canScrollVertically(-1)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (canScrollUp(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Raw screen Y is used, so moving the header does not change the coordinates the drag
			// is measured in.
			lastY = event.getRawY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Taken only for a downward move beyond the touch slop while not refreshing; later
			// moves then go to onTouchEvent.
			return !refreshing && event.getRawY() - lastY > touchSlop && !canScrollUp(this);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshing) {
			return false;
		}
		int top = ((LayoutParams) header.getLayoutParams()).topMargin;
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// the header moves at half the finger's speed
				top = Math.max(-headerHeight, top + (int) ((event.getRawY() - lastY) / 2));
				// lastY is updated on every move so each step adds only the new distance.
				lastY = event.getRawY();
				setHeaderTop(top);
				header.setText(top >= 0 ? R.string.core_release_to_refresh : R.string.core_pull_to_refresh);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Released with the header fully shown, the refresh starts; otherwise the header
				// snaps back to hidden.
				if (top >= 0) {
					startHeaderRefresh();
				} else {
					setHeaderTop(-headerHeight);
				}
				break;
		}
		// Consuming every event keeps the rest of the gesture coming here.
		return true;
	}
}

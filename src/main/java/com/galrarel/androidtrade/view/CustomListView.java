/*
 * A ListView with a blank header and a text footer. When scrolling stops with the footer in view,
 * it calls OnLoadListener.onLoad once. The owner must then call onLoadMoreComplete and, when no
 * more rows exist, setCanLoadMore(false).
 */
package com.galrarel.androidtrade.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrarel.android.difeng.R;

/**
 * A list that asks for more rows when a scroll stops with its footer in view. Rows start at
 * position 1: an empty header row sits at 0. The footer tells whether more can be loaded.
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadListener {
		void onLoad();
	}

	private OnLoadListener loadListener;
	private TextView footer;
	private boolean canLoadMore = true;
	private boolean loading;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Neither the header nor the footer is selectable, so taps on them do not count as row
		// clicks.
		addHeaderView(new View(context), null, false);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		// 12 dp in pixels: 36 px at density 3.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		footer.setPadding(0, padding, 0, padding);
		footer.setText(R.string.core_load_more);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		loadListener = listener;
	}

	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
		// Updates the footer text right away, even during a load.
		footer.setText(canLoadMore ? R.string.core_load_more : R.string.core_no_more);
	}

	public void onLoadMoreComplete() {
		// Clears the guard; without this call no further onLoad is made.
		loading = false;
		footer.setText(canLoadMore ? R.string.core_load_more : R.string.core_no_more);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a scroll of the user's asks for more: a layout of the still empty list would ask
		// again for the first page, which the owner requests itself.
		if (scrollState == SCROLL_STATE_IDLE && canLoadMore && !loading && loadListener != null
				&& getLastVisiblePosition() == getCount() - 1) {
			loading = true;
			footer.setText(R.string.pull_to_refresh_footer_refreshing_label);
			loadListener.onLoad();
		}
	}
}

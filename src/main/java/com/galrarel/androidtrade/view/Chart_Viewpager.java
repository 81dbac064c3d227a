/*
 * A ViewPager that treats any ChartView inside its pages as scrollable, so the pager does not take
 * drags that start on a chart.
 */
package com.galrarel.androidtrade.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import chart.ChartView;

/**
 * A ViewPager that leaves horizontal swipes over a chart to the chart (which pans with them);
 * swipes elsewhere still turn the page.
 */
public class Chart_Viewpager extends ViewPager {

	public Chart_Viewpager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// checkV is true when ViewPager asks about its child views; answering true for a ChartView
		// makes the pager leave that drag alone.
		return (checkV && v instanceof ChartView) || super.canScroll(v, checkV, dx, x, y);
	}
}

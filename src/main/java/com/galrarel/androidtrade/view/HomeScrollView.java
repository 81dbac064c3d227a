package com.galrarel.androidtrade.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view around the home price list. HomeFragment polls its scroll position to hold
 * back list refreshes while the user scrolls.
 */
public class HomeScrollView extends ScrollView {

	public HomeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * Builds its view in code instead of inflating a layout: a single centred TextView that shows the
 * string resource MyApplication01.
 */
package com.galrarel.androidtrade.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrarel.android.difeng.R;

/**
 * 无网络页面: shown in place of a tab while the device or the price link is offline.
 */
public class NoInternet extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		text.setText(R.string.MyApplication01);
		return text;
	}
}

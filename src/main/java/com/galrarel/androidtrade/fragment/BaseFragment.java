/*
 * Keeps the Context passed to onAttach in a protected field for subclasses; the field is null
 * until the fragment is attached.
 */
package com.galrarel.androidtrade.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * A fragment that keeps the context it is attached to, for use from onCreate on.
 */
public class BaseFragment extends Fragment {

	protected Context context;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}
}

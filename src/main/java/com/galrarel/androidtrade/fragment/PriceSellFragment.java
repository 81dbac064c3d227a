/*
 * Shows the static price_sell layout and has no behaviour of its own.
 */
package com.galrarel.androidtrade.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrarel.android.difeng.R;

/**
 * 卖点栏
 */
public class PriceSellFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so no container layout params apply.
        View rootView = inflater.inflate(R.layout.price_sell, null);

        return rootView;
    }

}

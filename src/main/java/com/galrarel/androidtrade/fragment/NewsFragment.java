/*
 * Shows one message panel filled with fixed sample values for order number, product, price,
 * direction and amount, plus a back button that returns to the limit order list.
 */
package com.galrarel.androidtrade.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrarel.android.difeng.R;

/**
 * 消息栏
 */
public class NewsFragment extends Fragment {

    private TextView newsNumberView;
    private TextView newsProductView;
    private TextView newsPriceView;
    private TextView newsDealView;
    private TextView newsAmountView;
    private Button backButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        // The layout is inflated with a null parent, so the layout params of its root are not
        // applied.
        View rootView = mInflater.inflate(
                R.layout.limited_news, null);

        backButton = (Button) rootView.findViewById(R.id.news_backButton);

        newsNumberView = (TextView) rootView.findViewById(R.id.news_number);
        newsProductView = (TextView) rootView.findViewById(R.id.news_product);
        newsPriceView = (TextView) rootView.findViewById(R.id.news_price);
        newsDealView = (TextView) rootView.findViewById(R.id.news_deal);
        newsAmountView = (TextView) rootView.findViewById(R.id.news_amount);

        // These values are constants, and nothing passed to the fragment changes them.
        newsNumberView.setText("201512120013");
        newsProductView.setText("美元日元");
        newsPriceView.setText("118.3");
        newsDealView.setText("买");
        newsAmountView.setText("1000000");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new LimitedPriceFragment replaces whatever is in the content container, so the
                // list loads again from scratch. The transaction is not added to the back stack.
                LimitedPriceFragment limitedPriceFragment = new LimitedPriceFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content, limitedPriceFragment);
                transaction.commit();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}

/*
 * Adds a fixed gap below every RecyclerView item and above the first one, so all items are evenly
 * spaced.
 */
package com.galrarel.androidtrade.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public ItemSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = spacing;
        int position = parent.getChildAdapterPosition(view);
        // Views whose adapter position is unknown (-1) get no top gap.
        if (position == 0) {
            outRect.top = spacing;
        }
    }

}

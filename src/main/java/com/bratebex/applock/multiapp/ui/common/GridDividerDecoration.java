package com.bratebex.applock.multiapp.ui.common;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the grid's cells by a dimension: each cell keeps that gap on its right and bottom.
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {

    private final int size;

    public GridDividerDecoration(Context context, int dimenRes) {
        size = context.getResources().getDimensionPixelSize(dimenRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, size, size);
    }
}

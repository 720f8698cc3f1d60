/*
 * GridView whose height is always measured against a huge AT_MOST limit, so it expands to fit
 * every row instead of scrolling internally.
 */
package com.bratebex.applock.main.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AtMostGridView extends GridView {

    public AtMostGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AtMostGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting right by two keeps the size within the MeasureSpec size field, because the top
        // two bits encode the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}

/*
 * ListView whose height is always measured against a huge AT_MOST limit, so it lays out every item
 * at full height instead of scrolling.
 */
package com.bratebex.applock.main.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AtMostListView extends ListView {

	public AtMostListView(Context context) {
		super(context);
	}
	
	public AtMostListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AtMostListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The value is shifted right by two so it fits the 30-bit size field of a MeasureSpec,
		// whose top two bits hold the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}

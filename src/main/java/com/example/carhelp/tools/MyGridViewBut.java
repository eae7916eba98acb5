/*
 * Measures the grid against a huge AT_MOST height, so a scrolling parent gets the grid's full
 * content height.
 */
package com.example.carhelp.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

// 不滚动的 GridView: 按全部内容的高度显示
public class MyGridViewBut extends GridView {

	public MyGridViewBut(Context context) {
		super(context);
	}

	public MyGridViewBut(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridViewBut(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps its mode in the top two bits, so the size is shifted down by two to
		// fit the remaining 30 bits. AT_MOST lets the grid stop at its content height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}

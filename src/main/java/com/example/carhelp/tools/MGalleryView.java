/*
 * A Gallery subclass that adds no behaviour: each constructor only passes its arguments on, so it
 * lays out and scrolls exactly as Gallery does.
 */
package com.example.carhelp.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

// 首页滚动图片
public class MGalleryView extends Gallery {

	public MGalleryView(Context context) {
		super(context);
	}

	public MGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MGalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

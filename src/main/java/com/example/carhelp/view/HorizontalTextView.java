/*
 * A TextView that scrolls its single line of text as an endlessly repeating marquee.
 */
package com.example.carhelp.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

// 横向滚动的公告文字(跑马灯), 不需要获得焦点也一直滚动
public class HorizontalTextView extends TextView {

	public HorizontalTextView(Context context) {
		super(context);
		init();
	}

	public HorizontalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HorizontalTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee forever.
		setMarqueeRepeatLimit(-1);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}

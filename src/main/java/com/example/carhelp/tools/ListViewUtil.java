/*
 * Decides, from measured row heights, whether a list's data rows fit within the list's visible
 * height, so the load-more footer can be hidden.
 */
package com.example.carhelp.tools;

import android.view.View;
import android.widget.ListAdapter;

public class ListViewUtil {

	// 列表的数据行在列表高度内放得下时, 不显示"查看更多"
	public static boolean isHideFooter(XListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int height = listView.getHeight();
		int total = 0;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int end = adapter.getCount() - listView.getFooterViewsCount();
		// The adapter's count includes the header and footer rows, so only the positions between
		// them are measured. The loop stops once the running total reaches the height. Example:
		// with a height of 800 and rows of 300, the total is 900 after three rows, so the result
		// is false.
		for (int i = listView.getHeaderViewsCount(); i < end && total < height; i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, heightSpec);
			total += item.getMeasuredHeight();
		}
		return total < height;
	}
}

/*
 * A ListView with one clickable header row for refreshing and one clickable footer row for loading
 * more, both reporting to an IXListViewListener. A click shows an in-progress text and calls the
 * listener. The caller restores the text with stopRefresh or stopLoadMore once its work ends. The
 * two enable setters hide a row's text and also block its clicks through the flags.
 */
package com.example.carhelp.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 带表头和"查看更多"表尾的列表: 点表头刷新, 点表尾加载下一页。适配器的行从位置 1 开始。
 */
public class XListView extends ListView {
	private TextView headerText;
	private TextView footerText;
	private IXListViewListener listener;
	private boolean refreshEnable = true;
	private boolean loadEnable = true;
	private String refreshTime;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LinearLayout header = new LinearLayout(context);
		headerText = newRow(context);
		headerText.setText("点击刷新");
		headerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (refreshEnable && listener != null) {
					headerText.setText("正在刷新...");
					listener.onRefresh();
				}
			}
		});
		header.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The header is added as non-selectable with no data, so it takes no list selection.
		// ListView then wraps the adapter, so the header and footer count as positions.
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footerText = newRow(context);
		footerText.setText("查看更多");
		footerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loadEnable && listener != null) {
					footerText.setText("正在加载...");
					listener.onLoadMore();
				}
			}
		});
		footer.addView(footerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
	}

	private TextView newRow(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		// 12 dp is converted to pixels with the screen density; for example, it gives 24 px at
		// density 2.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		tv.setTextColor(0xff666666);
		return tv;
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnable = enable;
		// Only the text is hidden; the wrapper row stays in the list, so the adapter positions
		// don't change.
		headerText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		loadEnable = enable;
		footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void stopRefresh() {
		// Restores the idle header text, adding the time last given to setRefreshTime if there is
		// one.
		headerText.setText(refreshTime == null ? "点击刷新" : "点击刷新  最近更新：" + refreshTime);
	}

	public void stopLoadMore() {
		footerText.setText("查看更多");
	}

	public void setRefreshTime(String time) {
		refreshTime = time;
		headerText.setText("点击刷新  最近更新：" + time);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}

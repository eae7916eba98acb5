/*
 * Shows comments for the shop whose id arrives in the launching intent's "shopId" extra, in a
 * pull-to-refresh XListView. accessDefaultList posts that shop id and a page number, and it
 * appends each entry of the reply's "comment" array to the shared list. onResume and onRefresh
 * restart at page 1, and onLoadMore requests the next page. The CommentAdapter is created only
 * inside the success callback, so it is null until the first reply.
 */
package com.example.carhelp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.carhelp.adapter.CommentAdapter;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.ListViewUtil;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends Activity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	private XListView xlistview;
	ImageView image_1;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = Options.getListOptions(R.drawable.shopzwf);
	/**
	 * Null until the first successful reply, which is why onResume and onRefresh check it before
	 * notifying.
	 */
	CommentAdapter adapter = null;
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	RelativeLayout loading;
	private int pageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		Destroy.addActivity(this);
		loading = (RelativeLayout) findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);

		image_1 = (ImageView) findViewById(R.id.image_1);
		image_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		xlistview = (XListView) findViewById(R.id.lstv);
		xlistview.setPullRefreshEnable(true);
		xlistview.setPullLoadEnable(true);
		xlistview.setXListViewListener(this);
		xlistview.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		pageIndex = 1;
		list.clear();
		// Clears and notifies before requesting page 1 again, so each resume starts from an empty
		// list.
		if (adapter != null) adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		super.onResume();
	}

	private void accessDefaultList(int pageNo) {
		RequestParams params = new RequestParams();
		params.put("currNo", pageNo + "");
		// The shop id is read from the intent on every request, so each page is for the same shop.
		params.put("shopid", getIntent().getStringExtra("shopId"));
		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/shopUserInfo.do?", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						JSONArray data = response.optJSONArray("comment");
						// A missing "comment" array counts as zero entries, and the success path
						// still runs: a new adapter is set, the overlay is hidden and the footer
						// is re-checked.
						int count = data == null ? 0 : data.length();
						for (int i = 0; i < count; i++) {
							JSONObject jsonObject = data.optJSONObject(i);
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("id", jsonObject.optString("id"));
							item.put("tv_comment2", jsonObject.optString("content"));
							item.put("tv_time", jsonObject.optString("createtime"));
							item.put("image_1", jsonObject.optString("icon"));
							item.put("state", jsonObject.optString("statu"));
							list.add(item);
						}
						// Each success builds a new adapter over the whole accumulated list and
						// rebinds it. For example, after page 2 the adapter holds the rows of
						// pages 1 and 2.
						adapter = new CommentAdapter(getApplicationContext(), list, CommentActivity.this);
						xlistview.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						loading.setVisibility(View.GONE);
						// When ListViewUtil.isHideFooter reports true, pull-to-load is turned off;
						// otherwise it is turned back on.
						if (ListViewUtil.isHideFooter(xlistview)) {
							xlistview.setPullLoadEnable(false);
						} else {
							xlistview.setPullLoadEnable(true);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						loading.setVisibility(View.GONE);
					}
				});
	}

	@Override
	public void onRefresh() {
		pageIndex = 1;
		list.clear();
		if (adapter != null) adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		// onLoad runs as soon as the request is sent, not when the reply arrives.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		// The page is raised before the request, and the new rows are appended after the current
		// ones.
		pageIndex++;
		accessDefaultList(pageIndex);
		onLoad();
	}

	private void onLoad() {
		xlistview.stopRefresh();
		xlistview.stopLoadMore();
		xlistview.setRefreshTime("刚刚");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

}

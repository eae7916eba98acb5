/*
 * Lists the user's collected shops page by page in a pull-to-refresh XListView. accessDefaultList
 * posts the user id, the page number and the stored coordinates, and it appends each returned
 * entry to the shared list. After each reply the footer state decides whether loading more stays
 * on. onResume and onRefresh restart at page 1, and onLoadMore asks for the next page. The nested
 * CollectionAdapter renders rows from that same list and opens the shop screen from a row image.
 * Its collect button removes the entry on the server and then reloads from page 1.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.ListViewUtil;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionActivity extends Activity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	ImageView image_1;
	private XListView xlistview;
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private CollectionAdapter adapter;
	RelativeLayout loading;
	/**
	 * The last requested page. It is advanced before a request and stepped back if that request
	 * fails.
	 */
	private int pageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);
		Destroy.addActivity(this);
		loading = (RelativeLayout) findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		adapter = new CollectionAdapter(getApplicationContext(), list, CollectionActivity.this);
		xlistview = (XListView) findViewById(R.id.lstv);
		image_1 = (ImageView) findViewById(R.id.image_1);
		xlistview.setAdapter(adapter);
		xlistview.setPullRefreshEnable(true);
		xlistview.setPullLoadEnable(true);
		xlistview.setXListViewListener(this);
		xlistview.setOnItemClickListener(this);
		image_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		// Every resume clears the rows and reloads from page 1, so returning to this screen never
		// shows stale entries. The notify before the request empties the view at once.
		pageIndex = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		super.onResume();
	}

	private void accessDefaultList(int pageNo) {
		SharedFileUtil user = new SharedFileUtil(this);
		RequestParams params = new RequestParams();
		params.put("userid", user.getData("userid", ""));
		params.put("currNo", pageNo + "");
		params.put("latitude", user.getData("latitude", ""));
		params.put("longitude", user.getData("longitude", ""));
		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbCollection/mycollect.do?", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						JSONArray data = response.optJSONArray("data");
						// A missing "data" array counts as zero entries, so nothing is appended,
						// but the overlay is still hidden and the footer is re-checked.
						int count = data == null ? 0 : data.length();
						for (int i = 0; i < count; i++) {
							JSONObject jsonObject = data.optJSONObject(i);
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("id", jsonObject.optString("id"));
							item.put("tv_name", jsonObject.optString("name"));
							// The distance is kept as the raw string, and getView parses it as a
							// number.
							item.put("tv_size", jsonObject.optString("distans"));
							item.put("image_1", jsonObject.optString("pic"));
							item.put("shopid", jsonObject.optString("shopid"));
							list.add(item);
						}
						adapter.notifyDataSetChanged();
						loading.setVisibility(View.GONE);
						// When ListViewUtil.isHideFooter reports true, pull-to-load is switched
						// off; otherwise it is switched back on.
						if (ListViewUtil.isHideFooter(xlistview)) {
							xlistview.setPullLoadEnable(false);
						} else {
							xlistview.setPullLoadEnable(true);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						loading.setVisibility(View.GONE);
						// Rolls back the page so the next load asks for it again. For example,
						// onLoadMore raises 2 to 3, the request fails, pageIndex returns to 2, and
						// the next pull requests 3 again. Both failure overloads do the same
						// because the handler calls one or the other depending on whether the
						// error body parsed as JSON.
						pageIndex = pageNo - 1;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						loading.setVisibility(View.GONE);
						pageIndex = pageNo - 1;
					}
				});
	}

	@Override
	public void onRefresh() {
		pageIndex = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		// onLoad runs right after the request is sent, so the pull indicators stop before the
		// reply arrives.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		// Loading more does not clear the list, so the next page's rows are appended after the
		// current ones.
		pageIndex++;
		accessDefaultList(pageIndex);
		onLoad();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(CollectionActivity.this, ShangJiaXinXiActivity.class);
		// Positions are treated as offset by one, so position 1 opens list index 0. The
		// "collection" extra is set to "1" only on this path, not on the image tap in the adapter.
		intent.putExtra("shopId", list.get(position - 1).get("shopid").toString());
		intent.putExtra("collection", "1");
		startActivity(intent);
	}

	private void onLoad() {
		xlistview.stopRefresh();
		xlistview.stopLoadMore();
		xlistview.setRefreshTime("刚刚");
	}

	/**
	 * Renders the activity's shared list, one collected shop per row, and handles the row image
	 * tap and the remove button.
	 */
	public class CollectionAdapter extends BaseAdapter {
		ArrayList<HashMap<String, Object>> list = null;
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private Context context;
		Activity activity;
		/**
		 * A single holder field is reassigned on each getView call and is used only within that
		 * call.
		 */
		private ViewHolder holder;
		DisplayImageOptions options;

		public CollectionAdapter(Context context, ArrayList<HashMap<String, Object>> list, Activity activity) {
			this.list = list;
			this.context = context;
			this.activity = activity;
			options = Options.getListOptions(R.drawable.tou);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item5, null);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
				holder.image_collect = (Button) convertView.findViewById(R.id.image_collect);
				holder.image_1 = (ImageView) convertView.findViewById(R.id.image_1);

				convertView.setTag(holder);

			} else
				holder = (ViewHolder) convertView.getTag();

			HashMap<String, Object> m = list.get(position);
			holder.tv_name.setText(m.get("tv_name").toString());
			// Distance rounding: "3.14159" becomes a BigDecimal of that double, then 3.14 after
			// setScale(2, HALF_UP), and the row shows "3.14km". "5" shows "5.0km" because a
			// double's text keeps one decimal. An empty or non-numeric distance makes parseDouble
			// throw NumberFormatException.
			Double double1 = Double.parseDouble(m.get("tv_size").toString());
			BigDecimal bd1 = new BigDecimal(double1);
			bd1 = bd1.setScale(2, BigDecimal.ROUND_HALF_UP);
			double size = bd1.doubleValue();
			holder.tv_size.setText(size + "km");
			// "pic" holds a path that is appended to the image host's base address.
			imageLoader.displayImage("http://203.0.113.10:2121" + m.get("image_1").toString(), holder.image_1, options);
			// The position is stored as a tag on each bind, and the click handler reads it back to
			// find its row.
			holder.image_1.setTag(position);
			holder.image_1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = Integer.parseInt(v.getTag().toString());
					Intent intent = new Intent(CollectionActivity.this, ShangJiaXinXiActivity.class);
					intent.putExtra("shopId", list.get(index).get("shopid").toString());
					startActivity(intent);
				}
			});

			holder.image_collect.setTag(position);
			holder.image_collect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = Integer.parseInt(v.getTag().toString());
					RequestParams params = new RequestParams();
					params.put("id", list.get(index).get("id").toString());
					AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbCollection/decollection.do?", params,
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									String successful = response.optString("errorCode");
									String msg = response.optString("msg");
									// errorCode "1" means the removal succeeded. The rows are then
									// cleared and page 1 is reloaded, as on refresh. The server's
									// msg is toasted in both branches, and no failure callback is
									// overridden, so a network error shows nothing.
									if ("1".equals(successful)) {
										list.clear();
										adapter.notifyDataSetChanged();
										pageIndex = 1;
										accessDefaultList(pageIndex);
										Toast.makeText(CollectionActivity.this, msg, Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(CollectionActivity.this, msg, Toast.LENGTH_SHORT).show();
									}
								}
							});
				}
			});
			return convertView;
		}

		class ViewHolder {

			TextView tv_name;
			TextView tv_size;
			Button image_collect;
			ImageView image_1;

		}
	}
}

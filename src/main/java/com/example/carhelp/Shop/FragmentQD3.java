/*
 * Shows a paged, pull-to-refresh list of the current user's orders fetched with type 3 from the
 * myorder endpoint. Tapping a row opens its demand details, and tapping the avatar opens that
 * user's profile. Each page is posted with the stored userid and a currNo page number. Response
 * rows that carry a distance are turned into maps and appended to the shared list behind
 * DaTingAdapter. pageIndex is the only paging state: onResume and onRefresh reset it to 1 and
 * clear the list, onLoadMore advances it, and a failed request steps it back.
 */
package com.example.carhelp.Shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.carhelp.R;
import com.example.carhelp.WoDeZiLiaoActivity;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.ListViewUtil;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.RoundImageView;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentQD3 extends Fragment implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener {
	private XListView xlistview;
	private DaTingAdapter adapter;
	/**
	 * Backing rows for the adapter, which holds this same object; each map carries id, tv_name,
	 * tv_time, tv_size, image_1, userid and demandId as strings.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	RelativeLayout loading;
	TextView tv_city;
	/**
	 * Page last requested, counted from 1 and sent as currNo.
	 */
	private int pageIndex = 1;
	String type = "";
	ImageView image_1;
	TextView tv_title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_s, null);
		Destroy.addActivity(getActivity());
		loading = (RelativeLayout) view.findViewById(R.id.loading);
		// The spinner stays visible until the first success or failure handler hides it.
		loading.setVisibility(View.VISIBLE);
		adapter = new DaTingAdapter(getActivity().getApplicationContext(),
				list, getActivity());
		xlistview = (XListView) view.findViewById(R.id.lstv);
		xlistview.setAdapter(adapter);
		xlistview.setPullRefreshEnable(true);
		xlistview.setPullLoadEnable(true);
		xlistview.setXListViewListener(this);
		xlistview.setOnItemClickListener(this);
		return view;

	}

	@Override
	public void onResume() {
		// Every resume, including a return from a detail screen, discards the loaded pages and
		// fetches page 1 again, so earlier rows are not appended twice.
		pageIndex = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		super.onResume();
	}

	/**
	 * Posts one page request and appends its rows on success; the result arrives later on the
	 * handler, so callers see the list change after they return.
	 */
	private void accessDefaultList(int index) {
		SharedFileUtil users;
		users = new SharedFileUtil(getActivity());
		String url = "http://203.0.113.10:8083/carmarket/interface/tbMessage/myorder.do?";
		RequestParams params = new RequestParams();
		params.put("userid", users.getData("userid", ""));
		params.put("type", "3");
		params.put("currNo", index + "");
		AsyncHttpHelper.getInstance().post(url, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						loading.setVisibility(View.GONE);
						List<HashMap<String, Object>> orders = new ArrayList<HashMap<String, Object>>();

						JSONArray data = response.optJSONArray("data");
						// A missing data array counts as an empty page and adds nothing.
						int lenth = data == null ? 0 : data.length();
						for (int i = 0; i < lenth; i++) {
							JSONObject jsonObj = data.optJSONObject(i);
							HashMap<String, Object> h = new HashMap<String, Object>();

							// Only rows with a non-empty diatans are kept, because getView parses
							// that value as a double; for example, a page of 10 with 2 blank
							// distances adds 8 rows.
							if (!"".equals(jsonObj.optString("diatans"))) {
								h.put("id", jsonObj.optString("id"));
								h.put("tv_name", jsonObj.optString("title"));
								h.put("tv_time",
										jsonObj.optString("createTime"));
								h.put("tv_size", jsonObj.optString("diatans"));
								h.put("image_1", jsonObj.optString("icon"));
								h.put("userid", jsonObj.optString("uid"));
								h.put("demandId",
										jsonObj.optString("demandId"));
								orders.add(h);
							}

						}
						// Appends rather than replaces, so load-more pages accumulate after
						// earlier ones.
						list.addAll(orders);
						adapter.notifyDataSetChanged();
						// Pull-up loading is switched off when ListViewUtil.isHideFooter reports
						// true, and back on otherwise.
						if (ListViewUtil.isHideFooter(xlistview)) {
							xlistview.setPullLoadEnable(false);
						} else {
							xlistview.setPullLoadEnable(true);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						loading.setVisibility(View.GONE);
						// 这一页没有取到，下次加载更多时重取
						pageIndex = index - 1;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						loading.setVisibility(View.GONE);
						// Example: if page 3 fails, pageIndex returns to 2 and the next load-more
						// asks for page 3 again; a failed first page leaves 0, so load-more
						// retries page 1.
						pageIndex = index - 1;
					}

				});
	}

	@Override
	public void onRefresh() {
		pageIndex = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		// The refresh and load-more indicators are stopped right after the request is sent, not
		// when its response arrives.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		// Advances before requesting; the failure handlers roll this back.
		pageIndex++;
		accessDefaultList(pageIndex);
		onLoad();
	}

	private void onLoad() {
		xlistview.stopRefresh();
		xlistview.stopLoadMore();
		xlistview.setRefreshTime("刚刚");
	}

	public class DaTingAdapter extends BaseAdapter {
		/**
		 * Same list instance as the fragment's, so clearing or appending there shows here after
		 * notifyDataSetChanged.
		 */
		ArrayList<HashMap<String, Object>> list = null;
		private Context context;
		Activity activity;
		private ViewHolder holder;

		protected ImageLoader imageLoader = ImageLoader.getInstance();

		public DaTingAdapter(Context ctx,
				ArrayList<HashMap<String, Object>> myList, Activity activitys) {
			this.list = myList;
			this.context = ctx;
			activity = activitys;
			options = Options.getListOptions(R.drawable.tou);

		}

		@Override
		public int getCount() {

			return list.size();
		}

		DisplayImageOptions options;

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Row views are recycled: a new one is inflated and its children cached in a
			// ViewHolder tag only when convertView is null.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item11, null);

				holder.tv_state = (TextView) convertView
						.findViewById(R.id.tv_state);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_size = (TextView) convertView
						.findViewById(R.id.tv_size);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.image_1 = (RoundImageView) convertView
						.findViewById(R.id.image_1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final HashMap<String, Object> hashMap = list.get(position);
			// Distance is rounded half-up to two decimals for display; for example, "3.14159"
			// gives 3.14 and "3.14km", while "5" gives 5.0 and "5.0km".
			double a = Double.parseDouble(hashMap.get("tv_size").toString());
			BigDecimal bd = new BigDecimal(a);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			double b = bd.doubleValue();
			holder.tv_name.setText(hashMap.get("tv_name").toString());
			holder.tv_size.setText(b + "km");
			holder.tv_time.setText(hashMap.get("tv_time").toString());
			// Every row in this list shows the same grey not-closed status label.
			holder.tv_state.setText("未成交");
			holder.tv_state.setTextColor(Color.parseColor("#b4b4b4"));
			// The position tag lets the click listener find its row at click time, since a
			// recycled image view is re-tagged on each bind.
			holder.image_1.setTag(position);
			holder.image_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(getActivity(),
							WoDeZiLiaoActivity.class);
					String userId = list
							.get(Integer.parseInt(v.getTag().toString()))
							.get("userid").toString();
					intent.putExtra("userid", userId);
					startActivity(intent);
				}
			});
			// Icon values are paths appended to the image host address.
			imageLoader.displayImage(
					"http://203.0.113.10:2121"
							+ hashMap.get("image_1").toString(),
					holder.image_1, options);
			return convertView;
		}

		class ViewHolder {
			TextView tv_state, tv_time, tv_size, tv_name;

			RoundImageView image_1;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With the header offset, tapping position 3 opens the demand of list entry 2, passing its
		// demandId and owner userid plus a fixed user flag of 1.
		Intent intent = new Intent(getActivity(), XuQiuXiangQingActivityS.class);
		// 减去列表头部所占的位置
		intent.putExtra("id", list.get(position - 1).get("demandId").toString());
		intent.putExtra("userid", list.get(position - 1).get("userid")
				.toString());
		intent.putExtra("user", "1");
		startActivity(intent);
	}

}

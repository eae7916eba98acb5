/*
 * Shows the signed-in user's orders requested with type 2 as a paged pull-to-refresh list, without
 * a confirm action. accessDefaultList posts userid, type and page number, then turns records with
 * a non-empty distance into HashMap rows for the list that DaTingAdapter shares. A page-1 response
 * replaces the list, and a failed request rolls pageIndex back so the next load-more asks for the
 * same page again. Tapping a row opens its demand details; tapping the avatar opens the poster's
 * profile.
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

public class FragmentQD2 extends Fragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	private XListView xlistview;
	private DaTingAdapter adapter;
	/**
	 * Rows shown by the adapter, which holds this same instance; each change here needs
	 * notifyDataSetChanged to reach the screen.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Last page requested, 1-based; reset to 1 on resume and refresh, incremented by onLoadMore
	 * and rolled back on failure.
	 */
	private int pageIndex = 1;
	TextView tv_city;
	TextView tv_title;
	ImageView image_1;
	String type = "";
	RelativeLayout loading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_s, null);
		Destroy.addActivity(getActivity());
		loading = (RelativeLayout) view.findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		// The adapter inflates rows with the application context and shares this fragment's list
		// by reference.
		adapter = new DaTingAdapter(getActivity().getApplicationContext(), list, getActivity());
		xlistview = (XListView) view.findViewById(R.id.lstv);
		xlistview.setAdapter(adapter);
		xlistview.setPullRefreshEnable(true);
		xlistview.setPullLoadEnable(true);
		xlistview.setXListViewListener(this);
		xlistview.setOnItemClickListener(this);
		return view;
	}

	/**
	 * Every return to the fragment reloads from page 1 and discards rows already fetched.
	 */
	public void onResume() {
		pageIndex = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		super.onResume();
	}

	private void accessDefaultList(final int pageNo) {
		SharedFileUtil sharedFileUtil = new SharedFileUtil(getActivity());
		RequestParams params = new RequestParams();
		params.put("userid", sharedFileUtil.getData("userid", ""));
		// Apart from type=2, the request matches the one FragmentQD sends to the same endpoint.
		params.put("type", "2");
		params.put("currNo", "" + pageNo);
		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbMessage/myorder.do?", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				loading.setVisibility(View.GONE);
				List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
				JSONArray mArray = response.optJSONArray("data");
				for (int i = 0, len = mArray == null ? 0 : mArray.length(); i < len; i++) {
					JSONObject obj = mArray.optJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					// Records whose distance is empty or absent are skipped; getView parses this
					// value as a double, so only numeric strings can be displayed.
					if (!"".equals(obj.optString("diatans"))) {
						map.put("id", obj.optString("id"));
						// The row title comes from the record's content field.
						map.put("tv_name", obj.optString("content"));
						map.put("tv_time", obj.optString("createTime"));
						map.put("tv_size", obj.optString("diatans"));
						map.put("image_1", obj.optString("icon"));
						map.put("userid", obj.optString("uid"));
						map.put("demandId", obj.optString("demandId"));
						data.add(map);
					}
				}
				if (pageNo == 1) {
					// 第一页换掉列表：先后两次刷新的回复不叠加
					list.clear();
				}
				list.addAll(data);
				adapter.notifyDataSetChanged();
				// Footer loading is turned off when ListViewUtil.isHideFooter reports true for the
				// list, and back on otherwise.
				if (ListViewUtil.isHideFooter(xlistview)) {
					xlistview.setPullLoadEnable(false);
				} else {
					xlistview.setPullLoadEnable(true);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				loading.setVisibility(View.GONE);
				// 这一页没有取到，下次加载更多时重取
				pageIndex = pageNo - 1;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				loading.setVisibility(View.GONE);
				// Example: a load-more from page 2 requests page 3; if that fails, pageIndex
				// returns to 2 and the next load-more asks for 3 again, while a failed page 1
				// leaves 0 so load-more then requests page 1.
				pageIndex = pageNo - 1;
			}
		});
	}

	public void onRefresh() {
		pageIndex = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		// onLoad runs right after the request is sent, so the pull indicators stop before the
		// response arrives.
		onLoad();
	}

	public void onLoadMore() {
		pageIndex++;
		accessDefaultList(pageIndex);
		onLoad();
	}

	/**
	 * position runs one ahead of the list index, so position 1 maps to list entry 0.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), XuQiuXiangQingActivityS.class);
		intent.putExtra("id", list.get(position - 1).get("demandId").toString());
		intent.putExtra("userid", list.get(position - 1).get("userid").toString());
		intent.putExtra("user", "1");
		startActivity(intent);
	}

	/**
	 * Ends both the refresh and load-more animations and sets the refresh time label to a fixed
	 * text.
	 */
	private void onLoad() {
		xlistview.stopRefresh();
		xlistview.stopLoadMore();
		xlistview.setRefreshTime("刚刚");

	}

	/**
	 * Binds each row map to list_item11 with name, distance, time, avatar and a fixed state label.
	 */
	public class DaTingAdapter extends BaseAdapter {
		ArrayList<HashMap<String, Object>> list = null;
		private Context context;
		Activity activity;
		/**
		 * Holder of the row currently being bound; reassigned on every getView call.
		 */
		private ViewHolder holder;
		DisplayImageOptions options;
		protected ImageLoader imageLoader = ImageLoader.getInstance();

		public DaTingAdapter(Context context, ArrayList<HashMap<String, Object>> list,
				Activity activity) {
			this.list = list;
			this.context = context;
			this.activity = activity;
			this.options = Options.getListOptions(R.drawable.tou);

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
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item11, null);
				holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.image_1 = (RoundImageView) convertView.findViewById(R.id.image_1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, Object> map = list.get(position);
			// Distance is rounded half-up to two decimals and then printed through a double, so
			// 12.3456 shows as 12.35km and 5 shows as 5.0km.
			double b = Double.parseDouble(map.get("tv_size").toString());
			BigDecimal bd = new BigDecimal(b);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			holder.tv_name.setText(map.get("tv_name").toString());
			holder.tv_size.setText(bd.doubleValue() + "km");
			holder.tv_time.setText(map.get("tv_time").toString());
			// Every row gets the same fixed state text, colored #ff6422.
			holder.tv_state.setText("已服务");
			holder.tv_state.setTextColor(Color.parseColor("#ff6422"));
			// The row position goes into the view tag so the click handler opens the profile of
			// that row's poster.
			holder.image_1.setTag(position);
			holder.image_1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), WoDeZiLiaoActivity.class);
					intent.putExtra("userid", list.get(Integer.parseInt(v.getTag().toString())).get("userid").toString());
					startActivity(intent);
				}
			});
			// The avatar path is appended to a fixed image host and loaded with the options built
			// from the tou drawable.
			imageLoader.displayImage("http://203.0.113.10:2121" + map.get("image_1").toString(), holder.image_1, options);
			return convertView;
		}

		class ViewHolder {
			TextView tv_state;
			RoundImageView image_1;
			TextView tv_name;
			TextView tv_size;
			TextView tv_time;
		}
	}
}

/*
 * Shows one paged list of posts for the category chosen by the caller's "type" extra ("7" to
 * "10"), which picks the screen title, the request address and a code for the publish screen. Each
 * page comes back as JSON; its rows become maps that are appended to one list shared with the
 * inner adapter, which draws them. Pages are reloaded from page 1 in onResume and on pull-down,
 * and the next page is fetched on pull-up. Tapping a row opens its detail screen, and tapping a
 * row's image opens the poster's shop screen.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.Shop.FaBuXinXiActivityS;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as both the XListView's refresh/load-more listener and its row click listener, so every
 * list event comes back to this activity.
 */
public class FaXianActivity extends Activity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * The same list object is handed to the adapter, so clearing or appending here changes what
	 * the adapter shows once notifyDataSetChanged is called.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private ListViewAdapter adapter;
	private XListView xlistview;
	/**
	 * Page number last requested; onResume and onRefresh reset it to 1, and onLoadMore adds 1
	 * before each request.
	 */
	private int pageIndex = 1;
	ImageView image_1;
	String type = "";
	/**
	 * Category code sent to the publish screen: type "7" gives "0", "8" gives "1", "9" gives "2"
	 * and "10" gives "3".
	 */
	String type2 = "";
	TextView tv_city;
	TextView tv_title;
	RelativeLayout loading;
	SharedFileUtil user;
	String role = "";
	/**
	 * Stays empty, and the title keeps its layout text, when the type extra matches none of the
	 * four branches.
	 */
	String url = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faxian);
		Destroy.addActivity(this);
		loading = (RelativeLayout) findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		user = new SharedFileUtil(this);
		role = user.getData("role", "");
		image_1 = (ImageView) findViewById(R.id.image_1);
		tv_city = (TextView) findViewById(R.id.tv_city);
		tv_title = (TextView) findViewById(R.id.tv_title);
		type = this.getIntent().getStringExtra("type");
		if ("7".equals(type)) {
			tv_title.setText("二手市场");
			url = "http://203.0.113.10:8083/carmarket/interface/user/supply.do?";
			type2 = "0";
		} else if ("8".equals(type)) {
			tv_title.setText("新品上市");
			url = "http://203.0.113.10:8083/carmarket/interface/user/listed.do?";
			type2 = "1";
		} else if ("9".equals(type)) {
			tv_title.setText("人才招聘");
			url = "http://203.0.113.10:8083/carmarket/interface/user/recruitment.do?";
			type2 = "2";
		} else if ("10".equals(type)) {
			tv_title.setText("特色活动");
			url = "http://203.0.113.10:8083/carmarket/interface/user/activity.do?";
			type2 = "3";
		}
		image_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter = new ListViewAdapter(this, list);
		xlistview = (XListView) findViewById(R.id.lstv);
		xlistview.setAdapter(adapter);
		xlistview.setPullRefreshEnable(true);
		xlistview.setPullLoadEnable(true);
		xlistview.setXListViewListener(this);
		xlistview.setOnItemClickListener(this);

		// Role "0" shows the stored city in tv_city, and role "1" turns it into a publish button;
		// for any other role the layout text is left as it is.
		if ("0".equals(role)) {
			tv_city.setText(user.getData("city", ""));
		} else if ("1".equals(role)) {
			tv_city.setText("发布");
		}
		tv_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only role "1" reacts to the tap, and only a non-empty stored "Level" opens the
				// publish screen; an empty one shows the VIP toast instead.
				if ("1".equals(role)) {
					if (!"".equals(new SharedFileUtil(FaXianActivity.this).getData("Level", ""))) {
						Intent intent = new Intent(FaXianActivity.this, FaBuXinXiActivityS.class);
						intent.putExtra("type", type2);
						startActivity(intent);
					} else {
						Toast.makeText(FaXianActivity.this, "对不起，您不是VIP客户，请到您的个人中心申请VIP", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		// Runs on first start and every time the screen comes back, so the list is rebuilt from
		// page 1, for example after returning from the publish screen.
		pageIndex = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		super.onResume();
	}

	/**
	 * The parameter shadows the pageIndex field, so the request uses the value passed in. The
	 * stored user id and role, the category type and the page number are posted as strings to the
	 * address picked in onCreate.
	 */
	private void accessDefaultList(int pageIndex) {
		SharedFileUtil user = new SharedFileUtil(this);
		RequestParams params = new RequestParams();
		params.put("userid", user.getData("userid", ""));
		params.put("role", user.getData("role", ""));
		params.put("cartype", type);
		params.put("pageIndex", pageIndex + "");
		AsyncHttpHelper.getInstance().post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				List datalist = new ArrayList();
				// Rows are read from the "supply" array whatever the category; a missing array
				// gives size 0, so no rows are added but the loading overlay is still hidden.
				JSONArray array = response.optJSONArray("supply");
				int size = array == null ? 0 : array.length();
				for (int j = 0; j < size; j++) {
					JSONObject object = array.optJSONObject(j);
					HashMap<String, Object> map = new HashMap<String, Object>();
					// Keys are renamed to the view names the adapter reads, for example title
					// becomes "tv_title" and pic becomes "image_1".
					map.put("id", object.optString("id"));
					map.put("MerchantID", object.optString("MerchantID"));
					map.put("tv_title", object.optString("title"));
					map.put("tv_time", object.optString("createtime"));
					map.put("tv_company", object.optString("name"));
					map.put("image_1", object.optString("pic"));
					map.put("userId", object.optString("userId"));
					datalist.add(map);
				}
				// Rows are appended, not replaced, so each further page grows the list; only
				// onResume and onRefresh clear it.
				list.addAll(datalist);
				adapter.notifyDataSetChanged();
				loading.setVisibility(View.GONE);
				// Load-more is turned off whenever ListViewUtil.isHideFooter reports true for the
				// current list view, and turned back on otherwise.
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
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		onLoad();
	}

	@Override
	public void onLoadMore() {
		// Moves on to the next page, for example from 1 to 2, and the rows that come back are
		// appended below the current ones.
		pageIndex++;
		accessDefaultList(pageIndex);
		onLoad();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(FaXianActivity.this, FaXianXiangQingActivity.class);
		// The list view's positions are one ahead of the data list, so position 1 maps to index 0.
		intent.putExtra("id", list.get(position - 1).get("id").toString());
		intent.putExtra("time", list.get(position - 1).get("tv_time").toString());
		startActivity(intent);
	}

	/**
	 * Ends the pull animations on both header and footer and sets the refresh time label.
	 */
	private void onLoad() {
		xlistview.stopRefresh();
		xlistview.stopLoadMore();
		xlistview.setRefreshTime("刚刚");
	}

	/**
	 * listview适配器
	 * 
	 */
	public class ListViewAdapter extends BaseAdapter {
		ArrayList<HashMap<String, Object>> list = null;
		private Context context;
		protected ImageLoader imageLoader = ImageLoader.getInstance();// 图片加载器
		DisplayImageOptions options;

		/**
		 * Keeps the list reference it is given rather than a copy, and builds image options that
		 * use R.drawable.tou.
		 */
		public ListViewAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
			this.list = list;
			this.context = context;
			options = Options.getListOptions(R.drawable.tou); // 设置图片显示相关参数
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated only when none is offered for reuse; a reused row gets
			// its views back from the holder in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item, null);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tv_company = (TextView) convertView.findViewById(R.id.tv_company);
				holder.image_1 = (RoundImageView) convertView.findViewById(R.id.image_1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, Object> map = list.get(position);
			holder.tv_title.setText(map.get("tv_title").toString());
			holder.tv_time.setText("发布时间：" + map.get("tv_time").toString());
			holder.tv_company.setText(map.get("tv_company").toString());

			String pic = map.get("image_1").toString();
			// An empty pic or the text "null" shows the built-in shop_1 image instead of loading
			// from the network.
			if (!TextUtils.isEmpty(pic) && !"null".equals(pic)) {
				imageLoader.displayImage(pic, holder.image_1, options);
			} else {
				holder.image_1.setImageResource(R.drawable.shop_1);
			}
			// The row position is stored on the image so that the shared click handler can find
			// which row's userId to send as "shopId".
			holder.image_1.setTag(position);
			holder.image_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FaXianActivity.this, ShangJiaXinXiActivity.class);
					intent.putExtra("shopId", list.get(Integer.parseInt(v.getTag().toString())).get("userId").toString());
					startActivity(intent);
				}
			});

			return convertView;
		}

		/**
		 * A single holder field is reassigned on every getView call, so it only holds the row
		 * being bound at that moment.
		 */
		private ViewHolder holder;

		class ViewHolder {
			TextView tv_title;
			TextView tv_time;
			TextView tv_company;
			RoundImageView image_1;
		}
	}
}

/*
 * Shows the merchants that have answered one demand, whose id arrives as the "id" extra, in a
 * pull-to-refresh list that is loaded page by page from the orderlist endpoint along with the
 * stored latitude and longitude. onCreate also fetches a detail record into TypeSerivces, which
 * each row's "see" button later reads to choose which reply screen to open. updateBtn can start a
 * Timer that polls page 1 on background threads and reports back through the main-thread handler.
 * The handler either stops the polling once any merchant appears, or gives up and returns to
 * MainActivity. The adapter and the activity share one list, so every change to it must be
 * followed by notifyDataSetChanged.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.ListViewUtil;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.UrlCommon;
import com.example.carhelp.tools.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class QiangDanXiangQing extends Activity implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener {
	private OrderAdapter adapter;
	private XListView xlistview;
	/**
	 * This same list instance is handed to OrderAdapter, so clearing or appending here changes
	 * what the rows show once the adapter is notified.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * 1-based page number sent as "currNo"; reset to 1 on resume and refresh, and incremented by
	 * load-more.
	 */
	private int pageIndex = 1;
	String type = "";
	/**
	 * Demand id taken from the launching intent and sent as "id" on every list request.
	 */
	String sid = "";
	ImageView image_1;
	ImageView image_over;
	/**
	 * Created only by updateBtn; cancelled either when rows arrive (handler case 1) or when the
	 * countdown runs out.
	 */
	public Timer mTimer;
	TextView tv_loading;
	RelativeLayout loading;
	/**
	 * Stays "" unless the detail request in onCreate succeeds; with "" every "see" click falls
	 * through to the default reply screen.
	 */
	String TypeSerivces = "";
	/**
	 * Remaining polls for updateBtn, decremented once per timer tick.
	 */
	int count = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qiangdanxiangqing);
		Destroy.addActivity(this);
		sid = getIntent().getStringExtra("id");
		tv_loading = (TextView) findViewById(R.id.tv_loading);
		tv_loading.setText("匹配成功，等待商家回复");
		loading = (RelativeLayout) findViewById(R.id.loading);
		image_1 = (ImageView) findViewById(R.id.image_1);
		image_over = (ImageView) findViewById(R.id.image_over);
		
		image_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		// The application context is used only for inflating rows, while the activity itself is
		// used to start screens from row clicks.
		adapter = new OrderAdapter(getApplicationContext(), list, this);
		xlistview = (XListView) findViewById(R.id.lstv);
		xlistview.setAdapter(adapter);
		xlistview.setPullRefreshEnable(true);
		xlistview.setPullLoadEnable(true);
		xlistview.setXListViewListener(this);
		xlistview.setOnItemClickListener(this);

		// The detail lookup only runs when the static UrlCommon.TypeSerivce has been set
		// elsewhere; otherwise TypeSerivces keeps its empty default.
		if (UrlCommon.TypeSerivce != null) {
			RequestParams params = new RequestParams();
			params.put("detaileID", UrlCommon.TypeSerivce);
			AsyncHttpHelper.getInstance().post(
					"http://203.0.113.1:8083/carmarket/interface/tbDemand/ReleaseDtail.do?",
					params, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (response != null) {
								JSONObject resultObj = response
										.optJSONObject("data");
								// Stores the car model name, which the row click later slices to
								// pick the service type.
								TypeSerivces = resultObj
										.optString("carmodelName");
							}
						}
					});
		}

	}

	@Override
	public void onResume() {
		// Reloading from page 1 on every resume means returning from a merchant or reply screen
		// shows fresh data rather than appending duplicates.
		pageIndex = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		super.onResume();
	}

	/**
	 * Asynchronous page fetch: on a flag of 0 it turns each element of "data" into a row map and
	 * appends it to the shared list, so page 2 and later add to what is already shown.
	 */
	private void accessDefaultList(int page) {
		try {
			SharedFileUtil sp = new SharedFileUtil(QiangDanXiangQing.this);
			RequestParams params = new RequestParams();
			params.put("id", sid);
			params.put("currNo", page + "");
			params.put("latitude", sp.getData("latitude", ""));
			params.put("longitude", sp.getData("longitude", ""));
			AsyncHttpHelper.getInstance().post(
					"http://203.0.113.1:8083/carmarket/interface/tbMessage/orderlist.do?", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {

							// Only flag 0 counts as success; any other value leaves the list and
							// footer untouched.
							int flag = Integer.parseInt(response
									.optString("flag"));
							if (flag == 0) {
								ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
								JSONArray resultArray = response
										.optJSONArray("data");
								int count = 0;
								if (resultArray != null) {
									count = resultArray.length();
								}
								for (int i = 0; i < count; i++) {
									JSONObject resultObj = resultArray
											.optJSONObject(i);
									HashMap<String, Object> map = new HashMap<String, Object>();
									// The map keys are the names getView reads ("tv_name",
									// "tv_size", "image_1", ...); the server fields "diatans" and
									// "pic" become the distance and the photo URL.
									map.put("id", resultObj.optString("id"));
									map.put("tv_name",
											resultObj.optString("name"));
									map.put("tv_size",
											resultObj.optString("diatans"));
									map.put("tv_number",
											resultObj.optString("number"));
									map.put("image_1",
											resultObj.optString("pic"));
									map.put("service",
											resultObj.optString("service"));
									map.put("shopid",
											resultObj.optString("shopid"));
									temp.add(map);
								}

								list.addAll(temp);
								adapter.notifyDataSetChanged();
								// ListViewUtil decides from the list view whether the "load more"
								// footer should be hidden, and pull-to-load is switched off when
								// it is.
								if (ListViewUtil.isHideFooter(xlistview)) {
									xlistview.setPullLoadEnable(false);
								} else {
									xlistview.setPullLoadEnable(true);
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String errorResponse, Throwable e) {
							// The success branch never hides the overlay; only this failure path,
							// the catch below and the handler do.
							loading.setVisibility(View.GONE);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
			loading.setVisibility(View.GONE);
		}
	}

	/**
	 * Polling trace: count starts at 20 and the task runs at 0 s, 10 s, 20 s and so on. Ticks with
	 * count 20 down to 1 each fetch page 1, which makes 20 fetches. At 200 s count is 0, so the
	 * timer is cancelled and message 2 ends the wait.
	 */
	public void updateBtn(){
		
		count = 20;
		mTimer = new Timer();//定时监测
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (count >= 1) {
							pageIndex = 1;
							list.clear();
							// Each tick clears the list and refetches page 1, so the list holds
							// only the latest snapshot.
							accessDefaultList2(pageIndex);
						} else {
							if (mTimer != null) {
								mTimer.cancel();
							}
							handler.obtainMessage(2).sendToTarget();
						}
						count--;
					}
				}, 0, 10000);
			
	}
	/**
	 * Blocking variant of accessDefaultList for the poller: HttpHelper.post runs on its own
	 * thread, and the UI is updated only by posting to the handler, because views may be touched
	 * only on the main thread.
	 */
	private void accessDefaultList2(final int pageIndex) {
		try {

			new Thread(new Runnable() {

				@Override
				public void run() {

					try {

						SharedFileUtil sp = new SharedFileUtil(
								QiangDanXiangQing.this);
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("id", sid);
						params.put("currNo", pageIndex + "");
						params.put("latitude", sp.getData("latitude", ""));
						params.put("longitude", sp.getData("longitude", ""));
						String result = HttpHelper.post(
								"http://203.0.113.1:8083/carmarket/interface/tbMessage/orderlist.do?", params);

						JSONObject js = new JSONObject(result);

						int flag = Integer.parseInt(js.optString("flag"));
						if (flag == 0) {
							ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
							JSONArray resultArray = js.optJSONArray("data");
							int count = 0;
							if (resultArray != null) {
								count = resultArray.length();
							}
							for (int i = 0; i < count; i++) {
								JSONObject resultObj = resultArray
										.optJSONObject(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								
								map.put("id", resultObj.optString("id"));
								map.put("tv_name", resultObj.optString("name"));
								map.put("tv_size",
										resultObj.optString("diatans"));
								map.put("tv_number",
										resultObj.optString("number"));
								map.put("image_1", resultObj.optString("pic"));
								map.put("service",
										resultObj.optString("service"));
								map.put("shopid",
										resultObj.optString("shopid"));

								temp.add(map);
							}
							list.addAll(temp);
							// An empty reply sends nothing, so the timer keeps polling until at
							// least one merchant answers.
							if (temp.size() > 0) {
								Message msg = handler.obtainMessage(1);
								msg.obj = list;
								msg.sendToTarget();
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The Handler is built when the activity is constructed on the main thread, so handleMessage
	 * runs there and may safely touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:	
				// Case 1 means merchants were found: show them, hide the waiting overlay and stop
				// the poller.
				adapter.notifyDataSetChanged();
				if (ListViewUtil.isHideFooter(xlistview)) {
					xlistview.setPullLoadEnable(false);
				} else {
					xlistview.setPullLoadEnable(true);
				}
				loading.setVisibility(View.GONE);
				if (mTimer != null) {
					mTimer.cancel();
				}
				break;
			case 2:
				// Case 2 means the countdown ended with no rows: it tells the user, opens
				// MainActivity and closes this screen.
				loading.setVisibility(View.GONE);
				Toast.makeText(QiangDanXiangQing.this, "匹配成功，等待商家接单", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(QiangDanXiangQing.this, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			
		}
	};
	
	@Override
	public void onRefresh() {
		// A full reload from page 1; clearing first prevents the new page from being appended
		// after the old rows.
		pageIndex = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		// onLoad runs right after the request is queued, not when it returns, so the pull
		// indicator closes before the data arrives.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		// The page number is advanced before the fetch, and accessDefaultList appends that page to
		// the existing rows.
		pageIndex++;
		accessDefaultList(pageIndex);
		onLoad();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(QiangDanXiangQing.this,
				ShangJiaXinXiActivity.class);
		// Position counts the XListView header row, so list row i sits at position i + 1; hence
		// the minus one.
		list.get(position - 1).get("shopid").toString();
		intent.putExtra("shopId", list.get(position - 1).get("shopid").toString());
		startActivity(intent);
	}

	private void onLoad() {
		xlistview.stopRefresh();
		xlistview.stopLoadMore();
		xlistview.setRefreshTime("刚刚");
	}

	public class OrderAdapter extends BaseAdapter {
		ArrayList<HashMap<String, Object>> list = null;
		private Context context = null;
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		Activity activity;
		DisplayImageOptions options;
		/**
		 * One holder is kept as a field and reassigned on each getView call; it is valid only for
		 * the row being bound.
		 */
		private ViewHolder holder = null;

		public OrderAdapter(Context context,
				ArrayList<HashMap<String, Object>> list, Activity ac) {
			super();
			this.list = list;
			this.context = context;
			this.activity = ac;
			// Options built with the tou drawable as the default image for rows whose photo is
			// still loading or cannot be fetched.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new view is inflated and its child views cached in a ViewHolder
			// tag only when no old view is passed in.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item3, null);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);

				holder.tv_huifu = (TextView) convertView
						.findViewById(R.id.tv_huifu);
				holder.tv_number = (TextView) convertView
						.findViewById(R.id.tv_number);
				holder.tv_size = (TextView) convertView
						.findViewById(R.id.tv_size);
				holder.image_see = (RelativeLayout) convertView
						.findViewById(R.id.tv_see);
				holder.image_1 = (ImageView) convertView
						.findViewById(R.id.image_1);

				convertView.setTag(holder);// 缓存
			} else {
				holder = (ViewHolder) convertView.getTag();// 取得缓存
			}
			HashMap<String, Object> map = list.get(position);
			holder.tv_name.setText(map.get("tv_name").toString());

			holder.tv_number.setText("成交数:\t" + map.get("tv_number").toString());
			String size = map.get("tv_size").toString();
			// optString yields "null" for a JSON null, so both that and an empty value show the
			// unknown label.
			if (size.equals("null") || TextUtils.isEmpty(size)) {
				holder.tv_size.setText("未知");
			} else {
				// Worked example: "3.14159" becomes 3.14 and displays as "3.14km". Because
				// BigDecimal is built from the double, 2.675 (stored as 2.67499…) rounds to 2.67,
				// not 2.68.
				double diatans = Double.parseDouble(size);
				BigDecimal bd = new BigDecimal(diatans);
				double aa = bd.setScale(2, BigDecimal.ROUND_HALF_UP)
						.doubleValue();
				holder.tv_size.setText(aa + "km");
			}

			// The position is stored on the view because recycled views keep their listener
			// targets; the click reads the tag to find the current row.
			holder.image_1.setTag(position);
			holder.image_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(QiangDanXiangQing.this,
							ShangJiaXinXiActivity.class);
					intent.putExtra(
							"shopId",
							list.get(Integer.parseInt(v.getTag().toString()))
									.get("shopid").toString());
					startActivity(intent);
				}
			});
			holder.image_see.setTag(position);
			holder.image_see.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// characters 5..7 of the car model name hold the service type
					String service = TypeSerivces != null && TypeSerivces.length() >= 7
							? TypeSerivces.substring(5,7) : "";
					// The two characters after the substring choose the target screen: two types
					// and the default go to HuiFuXinXi2Activity, while the other two open
					// HuiFuXinXiActivity and HuiFuXinXi3Activity. Every branch passes the same
					// three extras.
					if("维修".equals(service)){
						Intent intent = new Intent(QiangDanXiangQing.this,
								HuiFuXinXi2Activity.class);
						// getIntent() here is the activity's own intent, so the reply screen gets
						// the demand id as "id" and the clicked merchant row's id as "sid".
						intent.putExtra("id", getIntent().getStringExtra("id"));
						intent.putExtra("sid", list
								.get(Integer.parseInt(v.getTag().toString()))
								.get("id").toString());
						intent.putExtra(
								"image",
								list.get(Integer.parseInt(v.getTag().toString()))
										.get("image_1").toString());
						startActivity(intent);
					}else if("综合".equals(service)){
						Intent intent = new Intent(QiangDanXiangQing.this,
								HuiFuXinXi2Activity.class);
						intent.putExtra("id", getIntent().getStringExtra("id"));
						intent.putExtra("sid", list
								.get(Integer.parseInt(v.getTag().toString()))
								.get("id").toString());
						intent.putExtra(
								"image",
								list.get(Integer.parseInt(v.getTag().toString()))
										.get("image_1").toString());
						startActivity(intent);
					}else if("汽配".equals(service)){
						Intent intent = new Intent(QiangDanXiangQing.this,
								HuiFuXinXiActivity.class);
						intent.putExtra("id", getIntent().getStringExtra("id"));
						intent.putExtra("sid", list
								.get(Integer.parseInt(v.getTag().toString()))
								.get("id").toString());
						intent.putExtra(
								"image",
								list.get(Integer.parseInt(v.getTag().toString()))
										.get("image_1").toString());
						startActivity(intent);
					}else if("物流".equals(service)){
						Intent intent = new Intent(QiangDanXiangQing.this,
								HuiFuXinXi3Activity.class);
						intent.putExtra("id", getIntent().getStringExtra("id"));
						intent.putExtra("sid", list
								.get(Integer.parseInt(v.getTag().toString()))
								.get("id").toString());
						intent.putExtra(
								"image",
								list.get(Integer.parseInt(v.getTag().toString()))
										.get("image_1").toString());
						startActivity(intent);
					}else{
						Intent intent = new Intent(QiangDanXiangQing.this,
								HuiFuXinXi2Activity.class);
						intent.putExtra("id", getIntent().getStringExtra("id"));
						intent.putExtra("sid", list
								.get(Integer.parseInt(v.getTag().toString()))
								.get("id").toString());
						intent.putExtra(
								"image",
								list.get(Integer.parseInt(v.getTag().toString()))
										.get("image_1").toString());
						startActivity(intent);
					}
						
				}
			});
			// Remote photos are requested only when the row has a non-empty "pic" URL.
			if (!"".equals(map.get("image_1").toString())) {
				imageLoader.displayImage(map.get("image_1").toString(),
						holder.image_1, options);// 显示网络图片，设置默认图片
			}

			return convertView;
		}

		class ViewHolder {
			ImageView image_1;
			TextView tv_name;

			TextView tv_size;
			RelativeLayout image_see;
			TextView tv_huifu;
			TextView tv_number;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back simply closes this screen and consumes the key; any other key goes to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}

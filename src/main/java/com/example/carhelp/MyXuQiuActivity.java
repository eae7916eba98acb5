/*
 * Shows a paged list of records fetched for the user id stored through SharedFileUtil, and lets
 * the user open, delete or look further into each one. onResume and pull-to-refresh reset to page
 * 1, clear the shared list and call accessDefaultList; load-more asks for the next page and
 * appends to it. The refreshes counter ties each response to the reload that sent it, so pages
 * from an earlier reload are dropped. A long press records the row for the context-menu delete,
 * which removes the row at once and puts it back if the server refuses. Tapping a row's iv_1 view
 * runs checklogin, whose reply flag picks which detail screen opens.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.Shop.XuQiuXiangQingActivityS;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.DialogUtil;
import com.example.carhelp.tools.ListViewUtil;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.RoundImageView;
import com.example.carhelp.tools.ServerCon;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.UrlCommon;
import com.example.carhelp.tools.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyXuQiuActivity extends Activity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	private XListView xlistview;
	/**
	 * One list instance is shared with the adapter, which keeps the same reference, so edits here
	 * show after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private MyXuQiuAdapter adapter;
	/**
	 * One-based page number, sent as currNo; load-more raises it, and onResume and onRefresh set
	 * it back to 1.
	 */
	private int pageIndex = 1;
	private int refreshes; // 每次从第一页重新加载时加一
	RelativeLayout loading;
	SharedFileUtil user;
	String type = "";
	String TypeSerivce = "";
	ImageView image_1;
	/**
	 * Raw ListView position of the last long-pressed row, header included, read later by
	 * onContextItemSelected.
	 */
	int selected_p;
	String sid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myxuqiu);
		Destroy.addActivity(this);
		loading = (RelativeLayout) findViewById(R.id.loading);
		user = new SharedFileUtil(MyXuQiuActivity.this);
		image_1 = (ImageView) findViewById(R.id.image_1);
		image_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyXuQiuActivity.this.finish();
			}
		});

		adapter = new MyXuQiuAdapter(getApplicationContext(), list,
				MyXuQiuActivity.this);
		xlistview = (XListView) findViewById(R.id.lstv);
		xlistview.setAdapter(adapter);
		xlistview.setPullRefreshEnable(true);
		xlistview.setPullLoadEnable(true);

		xlistview.setXListViewListener(this);
		xlistview.setOnItemClickListener(this);

		xlistview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   int position, long id) {
                        // Returning false leaves the long press unconsumed, so the context menu
                        // registered below still opens for this row.
                        selected_p=position;
                        return false;
                    }
                });
		registerForContextMenu(xlistview);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("删除选项");
		getMenuInflater().inflate(R.menu.main,menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.item_detel:
				// list positions are shifted by one because of the list header
				String id = list.get(selected_p - 1).get("id").toString();
				final int at = selected_p - 1;
				// The row is removed before the request so it disappears at once; at and removed
				// are kept so a refused or failed delete can reinsert it at the same index.
				final HashMap<String, Object> removed = list.remove(at);
				xlistview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				RequestParams rp_detel=new RequestParams();
				rp_detel.put("id",id);
				AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbDemand/delete.do?", rp_detel, new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
						String code=response.optString("errorCode");
						String msg=response.optString("msg");
						// Only errorCode "1" keeps the removal; any other code shows the server
						// message and restores the row.
						if("1".equals(code)){
							Toast.makeText(MyXuQiuActivity.this,msg,Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(MyXuQiuActivity.this,msg,Toast.LENGTH_SHORT).show();
							list.add(at, removed);
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(MyXuQiuActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
						list.add(at, removed);
						adapter.notifyDataSetChanged();
					}
				});
				break;
		}
		return super.onContextItemSelected(item);
	}
	@Override
	public void onResume() {
		// Runs each time the activity returns to the foreground, for example after a detail screen
		// closes, so the list is always reloaded from page 1.
		pageIndex = 1;
		// Bumping the counter makes any response still pending from an earlier load fail the check
		// in onSuccess.
		refreshes++;
		list.clear();
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		super.onResume();
	}

	private void accessDefaultList(int pageIndex) {
		loading.setVisibility(View.VISIBLE);
		RequestParams rp = new RequestParams();
		// An empty string is sent when no userid has been saved.
		rp.put("userid", user.getData("userid", ""));
		rp.put("currNo", pageIndex + "");
		// The counter value when this request is sent. Load-more does not bump it, so its pages
		// still match and are appended, while a refresh in between makes them stale.
		final int refresh = refreshes;
		AsyncHttpHelper.getInstance().post(
				"http://203.0.113.10:8083/carmarket/interface/tbMessage/mememand.do?", rp,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						if (refresh != refreshes) {
							return; // 刷新之前请求的页
						}
						// Every row gets the same stored icon, not a value from the response.
						String icon = user.getData("icon", "");
						JSONArray jo1 = response.optJSONArray("data");
						int len = 0;
						// A reply without a data array leaves len at 0, so nothing is added but
						// the spinner is still hidden.
						if (jo1 != null) {
							len = jo1.length();
						}
						for (int i = 0; i < len; i++) {
							JSONObject js = jo1.optJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("id", js.optString("id"));//消息id
							map.put("tv_title", js.optString("title"));
							map.put("tv_state", js.optString("state"));
							map.put("tv_number", js.optString("number"));
							map.put("content", js.optString("content"));
							map.put("tv_time", js.optString("createtime"));
							map.put("image_1", icon);
							list.add(map);
						}
						adapter.notifyDataSetChanged();
						loading.setVisibility(View.GONE);
						// ListViewUtil.isHideFooter decides whether load-more stays available
						// after this page.
						if (ListViewUtil.isHideFooter(xlistview)) {
							xlistview.setPullLoadEnable(false);
						} else {
							xlistview.setPullLoadEnable(true);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						// Only the spinner is hidden on failure. The list and pageIndex stay as
						// they are, so a failed load-more page is skipped by the next one.
						loading.setVisibility(View.GONE);
					}

				});

	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		pageIndex = 1;
		refreshes++;
		list.clear();
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		// Stops the pull indicators right after the request is sent, without waiting for its
		// reply.
		onLoad();
	}

	// 加载更多
	@Override
	public void onLoadMore() {
		// Example: after the first page pageIndex is 1, so load-more requests currNo 2 and appends
		// its rows below.
		pageIndex += 1;
		accessDefaultList(pageIndex);
		onLoad();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(MyXuQiuActivity.this,
				XuQiuXiangQingActivityS.class);
		// Example: the first data row arrives as position 1 because of the header, which maps to
		// list index 0.
		i.putExtra("id", list.get(position - 1).get("id").toString());
		i.putExtra("user", "1");
		startActivity(i);
	}

	private void onLoad() {
		xlistview.stopRefresh();
		xlistview.stopLoadMore();
		xlistview.setRefreshTime("刚刚");
	}

	public class MyXuQiuAdapter extends BaseAdapter {
		ArrayList<HashMap<String, Object>> list = null;
		private Context context;
		Activity activity;
		private ViewHolder holder;
		protected ImageLoader imageLoader = ImageLoader.getInstance();

		DisplayImageOptions options;

		public MyXuQiuAdapter(Context context,
							  ArrayList<HashMap<String, Object>> list, Activity activity) {
			super();
			this.list = list;
			this.context = context;
			this.activity = activity;
			options = Options.getListOptions(R.drawable.tou);// 添加默认图片

		}

		@Override
		public int getCount() {
			// The count follows the shared list, so it is 0 right after a reload clears it.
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

		class ViewHolder {
			RoundImageView image_1;
			TextView tv_title, tv_state, tv_number, tv_time;
			ImageView iv_1;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item6, null);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.tv_state = (TextView) convertView
						.findViewById(R.id.tv_state);
				holder.tv_number = (TextView) convertView
						.findViewById(R.id.tv_number);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.image_1 = (RoundImageView) convertView
						.findViewById(R.id.image_1);
				holder.iv_1 = (ImageView) convertView.findViewById(R.id.iv_1);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			// position here is the adapter index, with no header offset, unlike the listener
			// positions in the activity.
			HashMap<String, Object> map = list.get(position);

			// The title view shows the record's content field.
			holder.tv_title.setText(map.get("content").toString());
			holder.tv_number.setText(map.get("tv_number").toString());
			holder.tv_time.setText(map.get("tv_time").toString());
			holder.tv_state.setText(map.get("tv_state").toString());
			// The avatar is read again from stored preferences on each bind rather than from the
			// row's image_1 entry.
			SharedFileUtil user = new SharedFileUtil(MyXuQiuActivity.this);
			imageLoader.displayImage(user.getData("icon", ""), holder.image_1,
					options);
			// The listener is replaced on each bind and reads its row index from this tag, so a
			// recycled view always acts on the row it now shows.
			holder.iv_1.setTag(position);
			holder.iv_1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// TypeSerivce and sid both get the row's id. sid is sent with the detail
					// intent, and TypeSerivce is copied to UrlCommon only when flag "0" comes
					// back.
					TypeSerivce = list.get(
							Integer.parseInt(v.getTag().toString())).get("id")
							.toString();
					sid = list.get(
							Integer.parseInt(v.getTag().toString())).get("id")
							.toString();
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", list.get(Integer.parseInt(v.getTag().toString())).get("id").toString());
					new checklogin().execute(map);

				}
			});
			return convertView;

		}

	}

	/**
	 * Posts the row id to the server on a background thread, with a progress dialog shown while it
	 * runs. The reply's flag chooses the next screen: "0" opens QiangDanXiangQing, "1" opens
	 * QiangDanXiangQing2, and any other flag only closes the dialog. A network error returns null
	 * after publishing "-2", and a reply that cannot be parsed as JSON shows an error dialog.
	 */
	class checklogin extends AsyncTask<Map<String, String>, String, String> {

		@Override
		protected String doInBackground(Map<String, String>... params) {
			try {
				String path = "http://203.0.113.10:8083/carmarket/interface/tbMessage/orderlist.do?";
				return ServerCon.sendMessage(path, "post", params[0]);
			} catch (Exception e) {
				// publishProgress hands "-2" to onProgressUpdate on the UI thread, and the null
				// return makes onPostExecute stop early.
				publishProgress("-2");
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			DialogUtil.showProgressDialog(MyXuQiuActivity.this, "请稍后...");
		}

		@Override
		protected void onPostExecute(String result) {
			// Cancelled here and also in onProgressUpdate, so on the error path cancel runs twice.
			DialogUtil.progressdialog.cancel();
			if (result == null) {
				return; // onProgressUpdate has shown the error
			}
			try {
				JSONObject obj = new JSONObject(result);
				if ("0".equals(obj.optString("flag"))) {
					// The id is stored in the shared UrlCommon field before QiangDanXiangQing
					// starts, so that screen can read it from there.
					UrlCommon.TypeSerivce = TypeSerivce;
					Intent intent = new Intent(MyXuQiuActivity.this,
							QiangDanXiangQing.class);
					intent.putExtra("id", sid);
					startActivity(intent);
				} else if ("1".equals(obj.optString("flag"))) {
					Intent intent = new Intent(MyXuQiuActivity.this,
							QiangDanXiangQing2.class);
					intent.putExtra("id", sid);
					startActivity(intent);

				}
			} catch (Exception e) {
				DialogUtil
						.showDialog(MyXuQiuActivity.this, "服务器交互错误！", false);
				e.printStackTrace();
			}

		}

		@Override
		protected void onProgressUpdate(String... values) {
			String flag = values[0];
			DialogUtil.progressdialog.cancel();
			// "-2" is the only value published in this class. Any other value would be shown to
			// the user as the dialog text.
			if ("-2".equals(flag)) {
				DialogUtil
						.showDialog(MyXuQiuActivity.this, "服务器交互错误！", false);
				loading.setVisibility(View.GONE);
			} else {
				DialogUtil.showDialog(MyXuQiuActivity.this, flag, false);
				loading.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always finishes this activity and returns true, so the default back
		// handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}

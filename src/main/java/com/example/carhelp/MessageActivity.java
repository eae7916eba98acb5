/*
 * Shows a paged list of the signed-in user's messages fetched from a server, and sends a tap on a
 * message to a follow-up screen chosen by the message state and the stored role. onResume and
 * pull-to-refresh reset pageIndex to 1, clear the shared list and request page 1. Load-more raises
 * pageIndex, and each response appends its parsed rows to the same list the adapter reads. A tap
 * on state 6 by role "0" first runs checklogin, whose JSON reply picks the detail screen. Back
 * must be pressed twice within three seconds to exit.
 */
package com.example.carhelp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.Shop.QDChengGongActivityS;
import com.example.carhelp.Shop.XuQiuXiangQingActivityS;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.DialogUtil;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.ListViewUtil;
import com.example.carhelp.tools.Options;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity implements XListView.IXListViewListener,AdapterView.OnItemClickListener{

	/**
	 * Row store shared with MessageAdapter. Each map holds id, tv_title, tv_title2, tv_time,
	 * state, recomid and orderid, all as strings.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	ImageView image_1;
	RelativeLayout loading;
	/**
	 * One-based page number sent as currNo. On a failed request it is rolled back by one.
	 */
	private int pageIndex = 1;
	private MessageAdapter adapter;
	private XListView xlistview;
	/**
	 * sid and TypeSerivce are set from the tapped row's recomid before checklogin runs, and its
	 * onPostExecute reads them. Mid holds the tapped message id.
	 */
	String type = "",TypeSerivce="",Mid="",sid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		// Registers this activity with Destroy, whose exit() the back-key handler calls.
		Destroy.addActivity(this);
		loading=(RelativeLayout) findViewById(R.id.loading);
		image_1=(ImageView) findViewById(R.id.image_1);
		image_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MessageActivity.this,MainActivity.class));
				
			}
		});
		// The adapter keeps this same list reference, so clearing or appending to list in place is
		// what the ListView shows.
		adapter = new MessageAdapter(getApplicationContext(), list,this);
		xlistview = (XListView) this.findViewById(R.id.lstv);
		xlistview.setAdapter(adapter);
		xlistview.setPullRefreshEnable(true);
		xlistview.setPullLoadEnable(true);
		xlistview.setXListViewListener(this);
		xlistview.setOnItemClickListener(this);
		
	}

	/**
	 * Reloads from page 1 every time the screen comes back, so rows from an earlier visit are
	 * dropped rather than duplicated.
	 */
	public void onResume() {
		this.pageIndex = 1;
		this.list.clear();
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		super.onResume();
	}
	
	private void accessDefaultList(int page) {
		loading.setVisibility(View.VISIBLE);
		SharedFileUtil sf = new SharedFileUtil(this);
		RequestParams params = new RequestParams();
		params.put("userid", sf.getData("userid", ""));
		params.put("role", sf.getData("role", ""));
		params.put("currNo", page + "");
		// Posts userid and role from SharedFileUtil, with "" as the default for each, plus the
		// page number as currNo.
		AsyncHttpHelper.getInstance().post(
				"http://203.0.113.10:8083/carmarket/interface/tbMessage/message.do?", params, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] hds, JSONObject obj) {
						// This local list shadows the field. Rows are collected here and then
						// appended through MessageActivity.this.list.
						List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
						JSONArray arr = obj.optJSONArray("data");
						// A missing or non-array data field counts as zero rows, so the page adds
						// nothing.
						int num = arr == null ? 0 : arr.length();
						for (int i = 0; i < num; i++) {
							JSONObject ob = arr.optJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("id", ob.optString("id"));
							map.put("tv_title", ob.optString("name"));
							map.put("tv_title2", ob.optString("com"));
							map.put("tv_time", ob.optString("ftime"));
							map.put("state", ob.optString("state"));
							map.put("recomid", ob.optString("recomid"));
							map.put("orderid", ob.optString("orderid"));
							list.add(map);
						}
						MessageActivity.this.list.addAll(list);
						adapter.notifyDataSetChanged();
						loading.setVisibility(View.GONE);
						// Load-more stays enabled only when ListViewUtil.isHideFooter returns
						// false.
						if (ListViewUtil.isHideFooter(xlistview)) {
							xlistview.setPullLoadEnable(false);
						} else {
							xlistview.setPullLoadEnable(true);
						}
					}

					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers, String responseString,
							Throwable throwable) {
						loading.setVisibility(View.GONE);
						// Undoes the increment from onLoadMore. For example, a load of page 3 that
						// fails sets pageIndex back to 2, so the next load-more asks for page 3
						// again.
						pageIndex = page - 1;
					}

					@Override
					public void onFailure(int statusCode, org.apache.http.Header[] hds, Throwable throwable, JSONObject errorResponse) {
						loading.setVisibility(View.GONE);
						pageIndex = page - 1;
					}
				});
	}

	@Override
	public void onRefresh() {
		pageIndex = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		accessDefaultList(pageIndex);
		// onLoad runs right after the request is queued, not when it finishes. The refresh header
		// stops at once, while the loading overlay stays until a callback hides it.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		pageIndex += 1;
		accessDefaultList(pageIndex);
		onLoad();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The code treats list position 0 as a header row, so position 1 maps to index 0 of list.
		int pos = position-1;
		// state is stored as text and parsed here. A non-numeric value throws
		// NumberFormatException.
		int state=Integer.parseInt(list.get(pos).get("state").toString());
		// Only states 5, 6 and 7 lead to navigation. Any other state shows a dialog with the
		// message name.
		if(state == 5 || state == 6 || state == 7){
			SharedFileUtil sf = new SharedFileUtil(this);
			String role = sf.getData("role", "");
			String reportNum = sf.getData("reportNum", "");
			// Any reportNum other than 0 blocks navigation and shows the reported toast.
			if(Integer.parseInt(reportNum) == 0){
				// Role "0" acts only on state 6. States 5 and 7 do nothing for that role, and
				// roles other than "0" and "1" also do nothing.
				if("0".equals(role)){
					if(state==6){
						sid=list.get(pos).get("recomid").toString();
						TypeSerivce = list.get(pos).get("recomid").toString();
						Map<String, String> params = new HashMap<String, String>();
						params.put("id", list.get(pos).get("recomid").toString());
						new checklogin().execute(params);
					}
				}else if("1".equals(role)){
					// For role "1", state 7 opens QDChengGongActivityS with the message id and
					// orderid. State 5 opens XuQiuXiangQingActivityS with recomid.
					if(state==7){
						Mid=list.get(pos).get("id").toString();
						Intent intent=new Intent(MessageActivity.this, QDChengGongActivityS.class);
						intent.putExtra("id", Mid);
						intent.putExtra("orderid", list.get(pos).get("orderid").toString());
						startActivity(intent);
					}else if(state==5){
						Intent intent=new Intent(MessageActivity.this, XuQiuXiangQingActivityS.class);
						intent.putExtra("id", list.get(pos).get("recomid").toString());
						startActivity(intent);
					}else{

						Toast.makeText(MessageActivity.this, "请等待用户确认交易", Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				Toast.makeText(MessageActivity.this, "对不起，您已被举报", Toast.LENGTH_SHORT).show();
			}
		}else{
			View view1 = this.getLayoutInflater().inflate(R.layout.selectdept_5,(ViewGroup) this.findViewById(R.id.selectLayout));
			final Dialog dialog = new Dialog(this,R.style.dialog);
			final Window window = dialog.getWindow();
			window.getDecorView().setPadding(0, 0, 0, 0);
			WindowManager.LayoutParams lp = window.getAttributes();
			// The dialog is 100 pixels narrower than the screen. For example, a 1080-pixel-wide
			// display gives a 980-pixel dialog.
			lp.width = getWindowsWidth(this) - 100;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(lp);
			dialog.setContentView(view1);
			dialog.show();
			TextView tv_message = (TextView) view1.findViewById(R.id.tv_message);
			tv_message.setText(list.get(pos).get("tv_title").toString());
		}
	}
	/**
	 * Stops both XListView spinners and sets the last-refresh label text.
	 */
	private void onLoad() {
		xlistview.stopRefresh();
		xlistview.stopLoadMore();
		xlistview.setRefreshTime("刚刚");
	}
	private long prev_ms;
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			long current_ms = System.currentTimeMillis();

			// prev_ms starts at 0, so the first press always shows the toast and records the time.
			// A second press within 3000 ms closes the Destroy-registered activities and finishes
			// this one. A press after 3000 ms starts the cycle again.
			if ((current_ms - prev_ms) > 3000) {
				Toast.makeText(MessageActivity.this, "再按一次回退键退出程序",
						Toast.LENGTH_SHORT).show();
				prev_ms = current_ms;
			} else {
				Destroy.exit();
				finish();
			}
			// Returning true consumes the key, so the first back press does not finish the
			// activity.
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * getItem returns null and getItemId returns 0, so callers read rows from list directly, as
	 * onItemClick does.
	 */
	public class MessageAdapter extends BaseAdapter{
		ArrayList<HashMap<String, Object>> list = null;
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private Context context;
		/**
		 * One holder field is overwritten on each getView call, so it is only meaningful inside
		 * that call.
		 */
		private ViewHolder holder;
		Activity activity;
		DisplayImageOptions options;
		public MessageAdapter(Context context,
				ArrayList<HashMap<String, Object>> list,Activity activity) {
			this.list = list;
			this.activity = activity;
			this.context = context;
			options = Options.getListOptions(R.drawable.shopzwf);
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
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item8, null);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_title2 = (TextView) convertView.findViewById(R.id.tv_title2);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, Object> map = list.get(position);
			String time = map.get("tv_time").toString();
			// Drops the first five characters of ftime before display. A value shorter than five
			// characters throws StringIndexOutOfBoundsException.
			time = time.substring(5);
			holder.tv_title.setText(map.get("tv_title").toString());
			holder.tv_title2.setText(map.get("tv_title2").toString());
			holder.tv_time.setText(time);
			return convertView;
		}
		 class ViewHolder {
			 TextView tv_title;
			 TextView tv_title2;
	    	 TextView tv_time;
		 }
	}
	/**
	 * Posts the recomid in params[0] to the orderlist endpoint off the UI thread. A progress
	 * dialog is shown from onPreExecute until the result or error is handled.
	 */
	class checklogin extends AsyncTask<Map<String, String>, String, String>{
		@Override
		protected String doInBackground(Map<String, String>... params) {
			String res;
			try {
				res = ServerCon.sendMessage(
						"http://203.0.113.10:8083/carmarket/interface/tbMessage/orderlist.do?", "post",
						params[0]);
			} catch (Exception e) {
				// A network exception is reported as "-2" through onProgressUpdate. onPostExecute
				// still runs with a null result, and its catch-all handles the failed parse.
				this.publishProgress("-2");
				return null;
			}
			return res;
		}
		@Override
		protected void onPreExecute() {

			DialogUtil.showProgressDialog(MessageActivity.this, "请稍后...");

		}

		@Override
		protected void onPostExecute(String result) {
			DialogUtil.progressdialog.cancel();
			try {
				JSONObject json = new JSONObject(result);
				String data =json.optString("data");
				// optString returns the text "null" when data is JSON null, and that case is
				// treated as a deleted request.
				if("null".equals(data)){
					Toast.makeText(MessageActivity.this, "用户需求已删除", Toast.LENGTH_SHORT).show();
				}else{
					// Flag "0" also copies TypeSerivce into the static UrlCommon.TypeSerivce
					// before opening QiangDanXiangQing. Flag "1" opens QiangDanXiangQing2 with
					// only the id. Any other flag opens nothing.
					if("0".equals(json.optString("flag"))){
						UrlCommon.TypeSerivce=TypeSerivce;
						Intent intent = new Intent(MessageActivity.this,QiangDanXiangQing.class);
						intent.putExtra("id", sid);
						intent.putExtra("TypeSerivce", TypeSerivce);
						startActivity(intent);
					}else if("1".equals(json.optString("flag"))){
						Intent intent = new Intent(MessageActivity.this,QiangDanXiangQing2.class);
						intent.putExtra("id", sid);
						startActivity(intent);
					}
				}
			} catch (Exception e) {
				DialogUtil.showDialog(MessageActivity.this, "服务器交互错误！",
						false);
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {

			String errMsg = values[0];
			DialogUtil.progressdialog.cancel();
			// "-2" shows a fixed server-error dialog. Any other value is shown as the dialog text
			// itself.
			if ("-2".equals(errMsg)) {
				DialogUtil.showDialog(MessageActivity.this, "服务器交互错误！",
						false);
				loading.setVisibility(View.GONE);
			} else {
				DialogUtil.showDialog(MessageActivity.this, errMsg, false);
				loading.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Posts an empty parameter map to the URL in params[0]. If the request throws, jsonStr stays
	 * "", and parsing that in onPostExecute raises a JSONException that is only printed.
	 */
	class HttpClientPost extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {

			String url = params[0];
			String jsonStr = "";
			HashMap<String, String> map = new HashMap<String, String>();
			try {
				jsonStr = HttpHelper.post(url, map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonStr;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject json = new JSONObject(result);
				String errorCode = json.optString("errorCode");
				String msg = json.optString("msg");
				// errorCode "1" shows msg and opens QDChengGongActivityS with Mid. Any other code
				// only shows msg.
				if ("1".equals(errorCode)) {
					Toast.makeText(MessageActivity.this, msg, Toast.LENGTH_SHORT).show(); 
					Intent intent=new Intent(MessageActivity.this, QDChengGongActivityS.class);
					intent.putExtra("id", Mid);
					startActivity(intent);
				}else{
					Toast.makeText(MessageActivity.this, msg, Toast.LENGTH_SHORT).show(); 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns the default display's width in pixels, which the message dialog uses to size itself.
	 */
	public int getWindowsWidth(Activity activity){
		DisplayMetrics metric = new DisplayMetrics();  
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric); 
		return metric.widthPixels;
	}
}

/*
 * Shows the details of one demand, chosen by the "id" intent extra, and lets a shop user open a
 * reply screen for it. onCreate binds the views and hides the reply button when the "user" extra
 * is "1". It then posts the id to the detail endpoint, and the success handler fills the title,
 * content, address and type views. That handler also stores optionId in service and carmodelName
 * in TypeService, and turns imagesList into rows for ImageAdapter. The reply button reads those
 * two fields, so it routes by category only after a successful response. HttpClientPost parses the
 * same response shape into the same views.
 */
package com.example.carhelp.Shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.ImageViewActivity;
import com.example.carhelp.R;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.NoScrollListView;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.UrlCommon;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XuQiuXiangQingActivityS extends Activity {
	NoScrollListView mListView;
	/**
	 * Each row is a one-key map from "image" to a URL string. The adapter and UrlCommon.list hold
	 * this same list by reference, so rows added here appear there too. Each successful load
	 * appends to it, and nothing in onCreate clears it first.
	 */
	ArrayList<HashMap<String, Object>> List = new ArrayList<HashMap<String, Object>>();
	ImageAdapter grabAdapter = null;
	TextView tv_title;
	TextView tv_comm;
	TextView tv_type;
	SharedFileUtil user;
	String id = "";
	/**
	 * Holds the response's optionId and stays 0 until a response arrives; it is forwarded to the
	 * reply screen as a string extra.
	 */
	int service;
	String userid = "";
	TextView tv_qiangdan;
	RelativeLayout loading;
	TextView tv_address;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = Options.getListOptions(R.drawable.tou);
	Button btn_1;
	ImageView image_back;
	LinearLayout  ll_xuqiu;
	String TypeService="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_s_xuqiuxiangqing);
		Destroy.addActivity(this);
		user=new SharedFileUtil(this);
		loading=(RelativeLayout)findViewById(R.id.loading);
		// The overlay stays up until one of the three response callbacks hides it.
		loading.setVisibility(View.VISIBLE);
		id = getIntent().getStringExtra("id");
		userid=getIntent().getStringExtra("userid");
		tv_qiangdan=(TextView)findViewById(R.id.tv_qiangdan);
		image_back = (ImageView) findViewById(R.id.image_back);
		mListView = (NoScrollListView) findViewById(R.id.pinglunlist);
		btn_1 = (Button) findViewById(R.id.btn_1);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_comm = (TextView) findViewById(R.id.tv_comm);
		tv_address = (TextView) findViewById(R.id.tv_address);
		ll_xuqiu=(LinearLayout)findViewById(R.id.ll_xuqiu);
		String typea = getIntent().getStringExtra("user");
		// Calling equals on the literal means a missing extra just leaves the button visible
		// instead of throwing.
		if ("1".equals(typea)) {
			btn_1.setVisibility(View.GONE);
		}
		// Shows the stored "city" value, or "" when none is saved.
		tv_qiangdan.setText(user.getData("city", ""));
		btn_1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// TypeService holds carmodelName from the detail response and stays "" until that
				// succeeds. substring(5, 7) takes the characters at indices 5 and 6; for example,
				// "abcde维修x" yields "维修". A shorter value takes the last branch (QDHuiFuActivityS2).
				String service_type = TypeService.length() < 7 ? "" : TypeService.substring(5, 7);// 界面显示服务类型
				// Every branch sends the same three extras and closes this screen; only the target
				// differs. "汽配" opens QDHuiFuActivityS3, "物流" opens QDHuiFuActivityS, and "维修",
				// "综合" and anything else open QDHuiFuActivityS2. Because id + "" is string
				// concatenation, a null id is sent as the text "null".
				if ("维修".equals(service_type)) {
					Intent intent = new Intent(XuQiuXiangQingActivityS.this, QDHuiFuActivityS2.class);
					intent.putExtra("service", service + "");
					intent.putExtra("id", id + "");
					intent.putExtra("userid", userid + "");
					startActivity(intent);
					finish();
				} else if ("综合".equals(service_type)) {
					Intent intent = new Intent(XuQiuXiangQingActivityS.this, QDHuiFuActivityS2.class);
					intent.putExtra("service", service + "");
					intent.putExtra("id", id + "");
					intent.putExtra("userid", userid + "");
					startActivity(intent);
					finish();
				} else if ("汽配".equals(service_type)) {
					Intent intent = new Intent(XuQiuXiangQingActivityS.this, QDHuiFuActivityS3.class);
					intent.putExtra("service", service + "");
					intent.putExtra("id", id + "");
					intent.putExtra("userid", userid + "");
					startActivity(intent);
					finish();
				}else if ("物流".equals(service_type)) {
					Intent intent = new Intent(XuQiuXiangQingActivityS.this, QDHuiFuActivityS.class);
					intent.putExtra("service", service + "");
					intent.putExtra("id", id + "");
					intent.putExtra("userid", userid + "");
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(XuQiuXiangQingActivityS.this, QDHuiFuActivityS2.class);
					intent.putExtra("service", service + "");
					intent.putExtra("id", id + "");
					intent.putExtra("userid", userid + "");
					startActivity(intent);
					finish();
				}
			}
		});
		RequestParams params = new RequestParams();
		// This reads the extra again instead of the id field; both hold the same value.
		params.put("detaileID", getIntent().getStringExtra("id"));
		AsyncHttpHelper.getInstance().post("http://203.0.113.1:8083/carmarket/interface/tbDemand/ReleaseDtail.do?", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						loading.setVisibility(View.GONE);
						// The server's success field is the string "false" when the demand is gone:
						// the screen then closes without filling any views.
						boolean deleted=response.optString("success").equals("false");
						if (deleted){
							finish();
							Toast.makeText(XuQiuXiangQingActivityS.this,"用户需求已删除", Toast.LENGTH_SHORT).show();
						}else {
							JSONObject data=response.optJSONObject("data");
							// Frames the title with star characters and spaces, e.g. "Oil" becomes
							// "☆☆      Oil   ☆☆".
							tv_title.setText("☆☆      " + data.optString("title")+"   ☆☆");
							tv_comm.setText(data.optString("content"));
							tv_address.setText(data.optString("address"));
							service = data.optInt("optionId");
							// Joins three fields with "/"; optString turns a missing key into "",
							// so a missing carmodelName gives "A//C".
							tv_type.setText(data.optString("demandTypeName") + "/"
									+ data.optString("carmodelName") + "/"
									+ data.optString("optionName"));
							TypeService=data.optString("carmodelName");
							JSONArray arr = data.optJSONArray("imagesList");
							// The length is read once, and a missing imagesList counts as zero
							// images, so the list stays empty.
							for (int i = 0, len = arr == null ? 0 : arr.length(); i < len; i++) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("image", arr.optString(i));
								List.add(map);
							}
							// The static field now shares this list. An image tap passes a
							// position in it as "index".
							UrlCommon.list = List;
							grabAdapter = new ImageAdapter(getApplicationContext(),
									List, XuQiuXiangQingActivityS.this);
							mListView.setAdapter(grabAdapter);
						}
					}

					// This failure path only hides the overlay. The views stay empty, and the
					// reply button then sees TypeService "" and opens QDHuiFuActivityS2.
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						loading.setVisibility(View.GONE);
					}

					// This is the same handling for failures whose body parsed as JSON.
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						loading.setVisibility(View.GONE);
					}
				});
		image_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * doInBackground posts to the given URL with an empty parameter map and returns the body, or
	 * "" if the call throws. onPostExecute fills the views on the UI thread. Unlike the success
	 * handler, it does not check the success flag, does not frame the title and leaves TypeService
	 * unset.
	 */
	class HttpClientPost extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			HashMap<String, String> hashMap = new HashMap<String, String>();
			String str = "";
			try {
				str = HttpHelper.post(url, hashMap);
			} catch (Exception e) {
				e.printStackTrace();
				loading.setVisibility(View.GONE);
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// An empty result makes this constructor throw JSONException, which the catch
				// below handles.
				JSONObject reader = new JSONObject(result);
				JSONObject data = reader.optJSONObject("data");
				tv_title.setText(data.optString("title"));
				tv_comm.setText(data.optString("content"));
				tv_address.setText(data.optString("address"));
				service = data.optInt("optionId");
				tv_type.setText(data.optString("demandTypeName") + "/"
						+ data.optString("carmodelName") + "/"
						+ data.optString("optionName"));
				JSONArray arr = data.optJSONArray("imagesList");
				for (int i = 0, len = arr == null ? 0 : arr.length(); i < len; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("image", arr.optString(i));
					List.add(map);
				}
				UrlCommon.list = List;
				grabAdapter = new ImageAdapter(getApplicationContext(), List,
						XuQiuXiangQingActivityS.this);
				mListView.setAdapter(grabAdapter);
			} catch (JSONException e) {
				e.printStackTrace();
				loading.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows one image per row of the given list. It keeps the list by reference, so addItem,
	 * addItemAll and removeAll change the activity's List as well. None of them calls
	 * notifyDataSetChanged, so the ListView redraws only after that is called.
	 */
	public class ImageAdapter extends BaseAdapter {
		ArrayList<HashMap<String, Object>> map = null;
		Activity pinglun;
		Context context;
		DisplayImageOptions options;
		protected ImageLoader imageLoader = ImageLoader.getInstance();

		public ImageAdapter(Context context,
				ArrayList<HashMap<String, Object>> map, Activity pinglun) {
			this.map = map;
			this.context = context;
			this.pinglun = pinglun;
			// Uses the shopzwf drawable for these images, separate from the activity's own
			// options, which use tou.
			this.options = Options.getListOptions(R.drawable.shopzwf);
		}

		class ViewHolder {
			ImageView imageView1;
		}

		@Override
		public int getCount() {
			return map.size();
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			return map.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so the view lookup runs
			// only when a row is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item7, null);
				holder = new ViewHolder();
				holder.imageView1 = (ImageView) convertView
						.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final HashMap<String, Object> hashMap = map.get(position);
			// Rows built in this class always have an "image" key; a row without one would throw
			// here.
			imageLoader.displayImage(hashMap.get("image").toString(),
					holder.imageView1, options);
			// The tag is reset on every bind, so after a row is recycled a tap reports the row's
			// current position rather than the one it was created for.
			holder.imageView1.setTag(position);
			holder.imageView1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(XuQiuXiangQingActivityS.this,
							ImageViewActivity.class);
					// The position is passed as a string, e.g. "2" for the third image.
					intent.putExtra("index", v.getTag().toString());
					startActivity(intent);
				}
			});
			return convertView;
		}
		public void addItem(HashMap<String, Object> listItem) {
			map.add(listItem);
		}

		/**
		 * Appends the given rows in order to the end of the shared list.
		 */
		public void addItemAll(List listItems) {
			map.addAll(listItems);
		}

		public void removeAll() {
			map.clear();
		}
	}
}

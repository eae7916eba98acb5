/*
 * Shows the detail page for one item whose id arrives as the intent extra "id". It posts that id,
 * with the stored userid and role, to the details endpoint. From the response's "data" object it
 * fills the title, details and address, while the time comes from the intent extra "time". Each
 * URL in "imgList" becomes a row of the inner ImageAdapter in a non-scrolling list. The same list
 * is also published through UrlCommon.list, and tapping a row opens ImageViewActivity with that
 * row's position as "index".
 */
package com.example.carhelp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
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
import org.json.JSONObject;

public class FaXianXiangQingActivity extends Activity implements View.OnClickListener {
	ImageView image_1;
	/**
	 * One map per image URL under the key "image"; rows are appended on each successful response
	 * and never cleared here. The same list object is handed to the adapter and to UrlCommon.list.
	 */
	ArrayList<HashMap<String, Object>> ListImage = new ArrayList<HashMap<String, Object>>();
	ImageAdapter grabAdapter = null;
	private ProgressDialog mDialog;
	NoScrollListView mListView;
	TextView tv_title,tv_time,tv_detils,tv_address;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faxianxiangqing);
		Destroy.addActivity(FaXianXiangQingActivity.this);
		// Stays up until the detail request answers; it is dismissed at the end of onSuccess
		// or on a failure.
		mDialog = ProgressDialog.show(this, "正在加载", "正在努力加载...");
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_time=(TextView)findViewById(R.id.tv_time);
		tv_detils=(TextView)findViewById(R.id.tv_detils);
		tv_address=(TextView)findViewById(R.id.tv_address);
		mListView = (NoScrollListView) findViewById(R.id.pinglunlist);
		image_1=(ImageView) findViewById(R.id.image_1);
		image_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		SharedFileUtil sharedFileUtil=new SharedFileUtil(FaXianXiangQingActivity.this);
		RequestParams params = new RequestParams();
		// The stored userid and role are sent, a missing one as an empty string.
		params.put("uerid",sharedFileUtil.getData("userid", ""));
		params.put("role", sharedFileUtil.getData("role", ""));
		// getStringExtra gives null when the caller passed no "id".
		params.put("id", getIntent().getStringExtra("id"));
		AsyncHttpHelper.getInstance().post(
				"http://203.0.113.10:8083/carmarket/interface/user/details.do?",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// optJSONObject yields null when "data" is absent or not an object, so the
						// server's "msg" is shown and nothing is filled in.
						JSONObject data=response.optJSONObject("data");
						if (data == null) {
							mDialog.dismiss();
							Toast.makeText(FaXianXiangQingActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
							return;
						}
						    tv_title.setText(data.optString("title"));
						    // The time is not read from the response; it is whatever the launching
						    // screen passed as "time".
						    tv_time.setText(getIntent().getStringExtra("time"));
						    tv_detils.setText(data.optString("details"));
						    tv_address.setText(data.optString("address"));
						    JSONArray jsonArray=data.optJSONArray("imgList");
						    // With a missing or empty imgList no adapter is set and UrlCommon.list
						    // keeps its previous value.
						    if (jsonArray != null && jsonArray.length()>0) {
						    	for (int i = 0; i < jsonArray.length(); i++) {
						    		HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("image", jsonArray.optString(i));
									ListImage.add(map);
								}
						    	// The adapter's click handler passes a position, and that position
						    	// indexes this same shared list.
						    	UrlCommon.list = ListImage;
						    	grabAdapter = new ImageAdapter(getApplicationContext(), ListImage,FaXianXiangQingActivity.this);
						    	mListView.setAdapter(grabAdapter);
							}
						    mDialog.dismiss();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						mDialog.dismiss();
						Toast.makeText(FaXianXiangQingActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						mDialog.dismiss();
						Toast.makeText(FaXianXiangQingActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
					}
				});
	
	}
	@Override
	public void onClick(View v) {
		
	}
	/**
	 * Inner, non-static adapter, so each row's click handler can start an activity from the
	 * enclosing screen. Rows are backed by the passed list of maps keyed "image", and the item id
	 * is simply the position.
	 */
	public class ImageAdapter extends BaseAdapter {
		ArrayList<HashMap<String, Object>> map = null;
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options;
		Activity pinglun;
		Context context;
		public ImageAdapter(Context context,
				ArrayList<HashMap<String, Object>> map, Activity pinglun) {
			this.map = map;
			this.context = context;
			this.pinglun = pinglun;
			// The shopzwf drawable is used by the display options while an image loads.
			options = Options.getListOptions(R.drawable.shopzwf);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewholder;
			// A fresh row is inflated only when no recycled view is offered; a recycled row reuses
			// the ViewHolder kept in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item7, null);
				viewholder = new ViewHolder();
				viewholder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, Object> map1 = map.get(position);
			// The image view's tag holds the URL it last displayed, so a recycled row already
			// showing the same URL is not reloaded. On a new row the tag is null, equals returns
			// false, and the load always runs.
			if (!map1.get("image").toString().equals(
					viewholder.imageView1.getTag())) {
				imageLoader.displayImage(map1.get("image").toString(),
						viewholder.imageView1, options);
			}

			viewholder.imageView1.setTag(map1.get("image").toString());

			viewholder.imageView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FaXianXiangQingActivity.this,
							ImageViewActivity.class);
					// The position is sent as a string, e.g. position 2 becomes "2".
					intent.putExtra("index", "" + position);
					startActivity(intent);
				}
			});
			return convertView;
		}

		/**
		 * These helpers change the list given to the constructor, which here is the same object
		 * stored in UrlCommon.list.
		 */
		public void addItem(HashMap<String, Object> map1) {
			map.add(map1);
		}

		public void addItemAll(List list) {
			map.addAll(list);
		}

		public void removeAll() {
			map.clear();
		}

		class ViewHolder {
			ImageView imageView1;
		}
	}
}

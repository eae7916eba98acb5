/*
 * Shows one product's details. onCreate posts the product id from the launching intent, together
 * with the stored user id and role. The JSON reply fills in the title, model, both prices and the
 * description, and it supplies the shop id. The reply's image URLs go into two parallel lists: one
 * feeds the header image and the nested ImageAdapter list, and the other is assigned to
 * UrlCommon.list. The header image and the button open the shop information screen, with the shop
 * chosen from the role read at creation, and tapping a thumbnail opens the image viewer with that
 * thumbnail's index.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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

public class ChanPinXiangQingActivity extends Activity implements View.OnClickListener {
	ImageView image_back;
	ImageView image_touxiang;
	TextView tv_title, tv_modl, tv_price, tv_price2, tv_detile;
	Button btn_1;
	SharedFileUtil user;
	NoScrollListView mListView;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = Options.getListOptions(R.drawable.tou);
	/**
	 * One map per image under key "url". The same list object is handed to ImageAdapter, so what
	 * the callback appends here is exactly what the adapter shows.
	 */
	ArrayList<HashMap<String, Object>> List = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds the same URLs in the same order, but under key "image", and is handed on through
	 * UrlCommon.list.
	 */
	ArrayList<HashMap<String, Object>> ListImage = new ArrayList<HashMap<String, Object>>();
	ImageAdapter grabAdapter = null;
	/**
	 * Stays "" until the reply arrives, so pressing btn_1 before then passes an empty shop id.
	 */
	String shopId = "";
	String role = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chanpinxiangqing);
		Destroy.addActivity(this);
		user = new SharedFileUtil(this);
		// Role is read once here, and onClick decides on this cached value.
		role = user.getData("role", "");
		
		mListView = (NoScrollListView) findViewById(R.id.pinglunlist);
		image_back = (ImageView) findViewById(R.id.image_back);
		image_touxiang = (ImageView) findViewById(R.id.image_touxiang);
		btn_1 = (Button) findViewById(R.id.btn_1);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_modl = (TextView) findViewById(R.id.tv_modl);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_price2 = (TextView) findViewById(R.id.tv_price2);
		tv_detile = (TextView) findViewById(R.id.tv_detile);

		image_back.setOnClickListener(this);
		image_touxiang.setOnClickListener(this);
		btn_1.setOnClickListener(this);

		SharedFileUtil user = new SharedFileUtil(this);
		RequestParams params = new RequestParams();
		params.put("userId", user.getData("userid", ""));
		params.put("role", user.getData("role", ""));
		// The product id comes from the "chanpinid" extra, and getStringExtra yields null when
		// that extra is absent.
		params.put("id", getIntent().getStringExtra("chanpinid"));
		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/user/productdeta.do?", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// optString returns "" for a missing key, so an absent field shows only its label
				// or currency sign.
				tv_title.setText("标题：" + response.optString("title"));
				tv_modl.setText("型号：" + response.optString("model"));
				tv_price.setText("￥" + response.optString("dis_price"));
				tv_price2.setText("￥" + response.optString("price"));
				tv_detile.setText(response.optString("com"));
				shopId = response.optString("userId");
				JSONArray imgList = response.optJSONArray("imgList");
				// Without an "imgList" array, neither list is filled and no adapter is ever set on
				// mListView.
				if (imgList != null) {
					for (int i = 0; i < imgList.length(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("url", imgList.optString(i));
						List.add(map);
					}
					// This repeats the first loop, so index i in ListImage matches row i in the
					// adapter, which is the index a thumbnail click passes on.
					for (int i = 0; i < imgList.length(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("image", imgList.optString(i));
						ListImage.add(map);
					}
					UrlCommon.list = ListImage;

					// Guard for an empty array, where get(0) would throw.
					if (!List.isEmpty()) {
						imageLoader.displayImage(List.get(0).get("url").toString(), image_touxiang, options);
					}

					// The adapter is built only after both lists are filled, inside the callback.
					grabAdapter = new ImageAdapter(getApplicationContext(), List, ChanPinXiangQingActivity.this);
					mListView.setAdapter(grabAdapter);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.image_touxiang:
			// Role "1" uses the signed-in user's own id as the shop, and role "0" uses the shop id
			// from the reply. Any other role, including "", opens nothing.
			if ("1".equals(role)) {
				Intent intent = new Intent(ChanPinXiangQingActivity.this, ShangJiaXinXiActivity.class);
				intent.putExtra("shopId", user.getData("userid", ""));
				startActivity(intent);
			} else if ("0".equals(role)) {
				Intent intent = new Intent(ChanPinXiangQingActivity.this, ShangJiaXinXiActivity.class);
				intent.putExtra("shopId", shopId);
				startActivity(intent);
			}
			break;
		// Unlike the header image, this always uses the reply's shopId whatever the role.
		case R.id.btn_1:
			Intent intent = new Intent(ChanPinXiangQingActivity.this, ShangJiaXinXiActivity.class);
			intent.putExtra("shopId", shopId);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * One row per product image, read from the "url" key of the shared list. Tapping an image
	 * opens ImageViewActivity with that row's position.
	 */
	public class ImageAdapter extends BaseAdapter {
		ArrayList<HashMap<String, Object>> map = null;
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		Context context;
		Activity pinglun;
		DisplayImageOptions options;

		public ImageAdapter(Context context, ArrayList<HashMap<String, Object>> map, Activity pinglun) {
			this.map = map;
			this.context = context;
			this.pinglun = pinglun;
			this.options = Options.getListOptions(R.drawable.shopzwf);
		}

		public int getCount() {
			return map.size();
		}

		public HashMap<String, Object> getItem(int position) {
			return map.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * These mutate the same list object the activity filled.
		 */
		public void addItem(HashMap<String, Object> item) {
			map.add(item);
		}

		public void addItemAll(List<HashMap<String, Object>> list) {
			map.addAll(list);
		}

		public void removeAll() {
			map.clear();
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item7, null);
				holder = new ViewHolder();
				holder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, Object> m = map.get(position);

			// The URL is kept as the view's tag so that a recycled row already showing this URL is
			// not loaded again. A fresh row's tag is null, equals is false, and the image loads.
			if (!m.get("url").toString().equals(holder.imageView1.getTag())) {
				imageLoader.displayImage(m.get("url").toString(), holder.imageView1, options);
			}
			holder.imageView1.setTag(m.get("url").toString());
			holder.imageView1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChanPinXiangQingActivity.this, ImageViewActivity.class);
					// The index is sent as a string, for example "2" for the third image.
					intent.putExtra("index", "" + position);
					startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView imageView1;
		}
	}
}

/*
 * Acts as the discovery hub: it shows a banner gallery with one dot per image and five entries
 * that open category lists, with a back key that asks for a second press before exit. On start it
 * posts the stored user id and role to the server; each item in the returned "imglist" becomes a
 * map added to both data lists, then the dots are built and the gallery adapter is set. Entries
 * ll_1 to ll_4 open FaXianActivity with types "7" to "10", and ll_5 opens FaXian2Activity, each
 * only while the stored report count is 0.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.carhelp.adapter.MGalleryAdapter;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.MGalleryView;
import com.example.carhelp.tools.SharedFileUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class FaXianMainActivity extends Activity implements View.OnClickListener {
	LinearLayout ll_1, ll_2, ll_3, ll_4, ll_5;
	ImageView image_1;
	RelativeLayout loading;
	LinearLayout viewgroup = null;
	MGalleryView mgallery;
	ImageView[] imageviews;
	/**
	 * Both lists receive the same map objects in the same order; only datalist is given to the
	 * gallery adapter.
	 */
	List datalist = new ArrayList();
	ArrayList<HashMap<String, Object>> datalist2 = new ArrayList<HashMap<String, Object>>();
	SharedFileUtil user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faxianmain);
		Destroy.addActivity(this);
		loading = (RelativeLayout) findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		user = new SharedFileUtil(this);
		image_1 = (ImageView) findViewById(R.id.image_1);
		ll_1 = (LinearLayout) findViewById(R.id.ll_1);
		ll_2 = (LinearLayout) findViewById(R.id.ll_2);
		ll_3 = (LinearLayout) findViewById(R.id.ll_3);
		ll_4 = (LinearLayout) findViewById(R.id.ll_4);
		ll_5 = (LinearLayout) findViewById(R.id.ll_5);
		ll_1.setOnClickListener(this);
		ll_2.setOnClickListener(this);
		ll_3.setOnClickListener(this);
		ll_4.setOnClickListener(this);
		ll_5.setOnClickListener(this);
		image_1.setOnClickListener(this);
		mgallery = (MGalleryView) findViewById(R.id.mg_gallery);
		viewgroup = (LinearLayout) findViewById(R.id.linearlayout_dianpushezhi);
		// Clears the dot container so that only the dots built from the response appear in it.
		viewgroup.removeAllViews();

		// Sets every dot to r3 and then the selected one to r1; this depends on imageviews, which
		// is only filled once the gallery adapter has been set.
		mgallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				for (int i = 0; i < imageviews.length; i++) {
					imageviews[i].setImageResource(R.drawable.r3);
				}
				imageviews[position].setImageResource(R.drawable.r1);
			}

			public void onNothingSelected(android.widget.AdapterView<?> parent) {
			}
		});

		mgallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				if (view.getTag() != null) {
					String url = view.getTag().toString();
					if ("".equals(url)) {

					} else {
					}
				}
			}
		});

		RequestParams params = new RequestParams();
		params.put("userid", user.getData("userid", ""));
		params.put("role", user.getData("role", ""));
		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/user/found.do?", params,new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						if (response != null) {
							JSONArray array = response.optJSONArray("imglist");
							// With a missing or empty image array no dots or adapter are set up,
							// but the loading overlay is still hidden.
							if (array != null && array.length() > 0) {
								int size = array == null ? 0 : array.length();
								for (int j = 0; j < size; j++) {
									JSONObject object = array.optJSONObject(j);
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("id", object.optString("id"));
									map.put("image", object.optString("image"));
									map.put("url", object.optString("url"));
									datalist.add(map);
									datalist2.add(map);
								}
								// Builds exactly one dot per banner map, so a gallery position can
								// index imageviews directly.
								imageviews = setGalleryIndex(viewgroup,
										datalist.size());
								mgallery.setAdapter(new MGalleryAdapter(
										FaXianMainActivity.this, datalist));
							}
							loading.setVisibility(View.GONE);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						loading.setVisibility(View.GONE);
					}
				});

		// Role "1" users do not get the image_1 button that opens MainActivity.
		if ("1".equals(user.getData("role", ""))) {
			image_1.setVisibility(View.GONE);
		}
	}

	/**
	 * Makes count dots of 20 by 10 with side padding, gives each its index as id, adds them to the
	 * given container in order and returns them; the first gets r3 and the rest r1.
	 */
	public ImageView[] setGalleryIndex(LinearLayout viewgroup, int count) {
		ImageView[] imageviews = new ImageView[count];
		for (int i = 0; i < imageviews.length; i++) {
			ImageView mImageView = new ImageView(this);
			mImageView.setId(i);
			mImageView.setLayoutParams(new Gallery.LayoutParams(20, 10));
			mImageView.setPadding(5, 0, 5, 0);
			imageviews[i] = mImageView;
			if (i == 0) {
				imageviews[i].setImageResource(R.drawable.r3);
			} else {
				imageviews[i].setImageResource(R.drawable.r1); 
			}
			viewgroup.addView(imageviews[i]);
		}
		return imageviews;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) { // 根据被点击控件的ID分发
		case R.id.image_1:
			startActivity(new Intent(this, MainActivity.class));
			break;
		case R.id.ll_1:
			// Each category entry opens only while the stored "reportNum" parses to 0; the type
			// extras "7" to "10" match the branches FaXianActivity checks.
			if (Integer.parseInt(user.getData("reportNum", "")) == 0) {
				intent = new Intent(this, FaXianActivity.class);
				intent.putExtra("type", "7");
				startActivity(intent);
			} else {
				Toast.makeText(FaXianMainActivity.this, "对不起，您已被举报", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ll_2:
			if (Integer.parseInt(user.getData("reportNum", "")) == 0) {
				intent = new Intent(this, FaXianActivity.class);
				intent.putExtra("type", "8");
				startActivity(intent);
			} else {
				Toast.makeText(FaXianMainActivity.this, "对不起，您已被举报", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ll_3:
			if (Integer.parseInt(user.getData("reportNum", "")) == 0) {
				intent = new Intent(this, FaXianActivity.class);
				intent.putExtra("type", "9");
				startActivity(intent);
			} else {
				Toast.makeText(FaXianMainActivity.this, "对不起，您已被举报", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ll_4:
			if (Integer.parseInt(user.getData("reportNum", "")) == 0) {
				intent = new Intent(this, FaXianActivity.class);
				intent.putExtra("type", "10");
				startActivity(intent);
			} else {
				Toast.makeText(FaXianMainActivity.this, "对不起，您已被举报", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ll_5:
			if (Integer.parseInt(user.getData("reportNum", "")) == 0) {
				startActivity(new Intent(FaXianMainActivity.this, FaXian2Activity.class));
			} else {
				Toast.makeText(FaXianMainActivity.this, "对不起，您已被举报", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Time of the last back press that showed the toast; it starts at 0, so the first press always
	 * shows the toast.
	 */
	private long prev_ms;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long curren_ms = System.currentTimeMillis();
			// A first press at 10000 ms shows the toast and stores 10000; a press at 11500 gives
			// 1500, which is not over 3000, so Destroy.exit runs and the screen finishes.
			// Returning true keeps the default back handling from also running.
			if ((curren_ms - prev_ms) > 3 * 1000) {
				Toast.makeText(FaXianMainActivity.this, "再按一次回退键退出程序", Toast.LENGTH_SHORT).show();
				prev_ms = curren_ms;
			} else {
				Destroy.exit();
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}

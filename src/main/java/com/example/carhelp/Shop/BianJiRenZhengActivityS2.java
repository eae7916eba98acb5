/*
 * Shows a seller's uploaded certification pictures in a twelve-slot grid and lets the user open
 * one full size or go on to edit them. onCreate posts the stored userid and role. The reply's data
 * object fills each slot whose picN string is non-empty, sets that slot's isHave flag and appends
 * its URL to List2 in slot order. The flags then drive both the click guards and index(), which
 * maps a slot to its position in List, the list published on UrlCommon.list. Tapping tv_bianji
 * snapshots each filled slot into Bimp.tempSelectBitmap, opens BianJiRenZhengActivityS and closes
 * this screen.
 */
package com.example.carhelp.Shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.ImageViewActivity;
import com.example.carhelp.R;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.UrlCommon;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

import updateimg.Bimp;
import updateimg.ImageItem;

public class BianJiRenZhengActivityS2 extends Activity implements View.OnClickListener {
	ImageView image_back;
	TextView tv_bianji;
	ImageView image_1;
	ImageView image_2;
	ImageView image_3;
	ImageView image_4;
	ImageView image_5;
	ImageView image_6;
	ImageView image_7;
	ImageView image_8;
	ImageView image_9;
	ImageView image_10;
	ImageView image_11;
	ImageView image_12;

	private int picnum;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = Options.getListOptions(R.drawable.shopzwf);
	/**
	 * List2 holds only the non-empty picture URLs, in slot order with empty slots skipped; List
	 * wraps each of them in a map under the key "image", so both lists keep the same positions.
	 */
	ArrayList<HashMap<String, Object>> List = new ArrayList<HashMap<String, Object>>();
	ArrayList<String> List2 = new ArrayList<String>();

	public ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();

	/**
	 * One flag per slot, set only when the server returned a non-empty URL for that slot and never
	 * reset; if the request fails they all stay false, so every slot then answers a tap with the
	 * toast.
	 */
	private boolean isHave1 = false;
	private boolean isHave2 = false;
	private boolean isHave3 = false;
	private boolean isHave4 = false;
	private boolean isHave5 = false;
	private boolean isHave6 = false;
	private boolean isHave7 = false;
	private boolean isHave8 = false;
	private boolean isHave9 = false;
	private boolean isHave10 = false;
	private boolean isHave11 = false;
	private boolean isHave12 = false;
	/**
	 * Overlay shown before the request starts and hidden on every outcome: success with a data
	 * object, success without one, and both failure callbacks.
	 */
	RelativeLayout loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_s_shangjiarenzheng2);
		Destroy.addActivity(this);
		loading = (RelativeLayout) findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		image_back = (ImageView) findViewById(R.id.image_back);
		image_1 = (ImageView) findViewById(R.id.image_1);
		image_2 = (ImageView) findViewById(R.id.image_2);
		image_3 = (ImageView) findViewById(R.id.image_3);
		image_4 = (ImageView) findViewById(R.id.image_4);
		image_5 = (ImageView) findViewById(R.id.image_5);
		image_6 = (ImageView) findViewById(R.id.image_6);
		image_7 = (ImageView) findViewById(R.id.image_7);
		image_8 = (ImageView) findViewById(R.id.image_8);
		image_9 = (ImageView) findViewById(R.id.image_9);
		image_10 = (ImageView) findViewById(R.id.image_10);
		image_11 = (ImageView) findViewById(R.id.image_11);
		image_12 = (ImageView) findViewById(R.id.image_12);

		tv_bianji = (TextView) findViewById(R.id.tv_bianji);
		image_back.setOnClickListener(this);
		tv_bianji.setOnClickListener(this);
		image_1.setOnClickListener(this);
		image_2.setOnClickListener(this);
		image_3.setOnClickListener(this);
		image_4.setOnClickListener(this);
		image_5.setOnClickListener(this);
		image_6.setOnClickListener(this);
		image_7.setOnClickListener(this);
		image_8.setOnClickListener(this);
		image_9.setOnClickListener(this);
		image_10.setOnClickListener(this);
		image_11.setOnClickListener(this);
		image_12.setOnClickListener(this);

		// The userid and role read through SharedFileUtil, with "" given as the default, are the
		// only parameters of the request.
		SharedFileUtil sharedFileUtil = new SharedFileUtil(this);
		RequestParams params = new RequestParams();
		params.put("userid", sharedFileUtil.getData("userid", ""));
		params.put("role", sharedFileUtil.getData("role", ""));

		// Load the already uploaded certification pictures (pic1..pic12)
		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/huoquren.do?", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// length() counts top-level keys, so an empty object, like a reply without a data
				// object, skips straight to hiding the overlay.
				if (response.length() > 0 && response.optJSONObject("data") != null) {
					JSONObject jsonData = response.optJSONObject("data");
					// optString yields "" for a missing key, so a missing or empty picN leaves its
					// slot unfilled and its flag false; the twelve blocks must stay in slot order
					// because index() relies on List2 following that order.
					if (jsonData.optString("pic1").length() > 0) {
						imageLoader.displayImage(jsonData.optString("pic1"), image_1, options);
						List2.add(jsonData.optString("pic1"));
						isHave1 = true;
					}
					if (jsonData.optString("pic2").length() > 0) {
						imageLoader.displayImage(jsonData.optString("pic2"), image_2, options);
						List2.add(jsonData.optString("pic2"));
						isHave2 = true;
					}
					if (jsonData.optString("pic3").length() > 0) {
						imageLoader.displayImage(jsonData.optString("pic3"), image_3, options);
						List2.add(jsonData.optString("pic3"));
						isHave3 = true;
					}
					if (jsonData.optString("pic4").length() > 0) {
						imageLoader.displayImage(jsonData.optString("pic4"), image_4, options);
						List2.add(jsonData.optString("pic4"));
						isHave4 = true;
					}
					if (jsonData.optString("pic5").length() > 0) {
						imageLoader.displayImage(jsonData.optString("pic5"), image_5, options);
						List2.add(jsonData.optString("pic5"));
						isHave5 = true;
					}
					if (jsonData.optString("pic6").length() > 0) {
						imageLoader.displayImage(jsonData.optString("pic6"), image_6, options);
						List2.add(jsonData.optString("pic6"));
						isHave6 = true;
					}
					if (jsonData.optString("pic7").length() > 0) {
						imageLoader.displayImage(jsonData.optString("pic7"), image_7, options);
						List2.add(jsonData.optString("pic7"));
						isHave7 = true;
					}
					if (jsonData.optString("pic8").length() > 0) {
						imageLoader.displayImage(jsonData.optString("pic8"), image_8, options);
						List2.add(jsonData.optString("pic8"));
						isHave8 = true;
					}
					if (jsonData.optString("pic9").length() > 0) {
						imageLoader.displayImage(jsonData.optString("pic9"), image_9, options);
						List2.add(jsonData.optString("pic9"));
						isHave9 = true;
					}
					if (jsonData.optString("pic10").length() > 0) {
						imageLoader.displayImage(jsonData.optString("pic10"), image_10, options);
						List2.add(jsonData.optString("pic10"));
						isHave10 = true;
					}
					if (jsonData.optString("pic11").length() > 0) {
						imageLoader.displayImage(jsonData.optString("pic11"), image_11, options);
						List2.add(jsonData.optString("pic11"));
						isHave11 = true;
					}
					if (jsonData.optString("pic12").length() > 0) {
						imageLoader.displayImage(jsonData.optString("pic12"), image_12, options);
						List2.add(jsonData.optString("pic12"));
						isHave12 = true;
					}
					// Wrapping runs after all twelve checks, so List ends with one entry per
					// filled slot; e.g. pic1 and pic3 present, pic2 empty gives List = [{image:
					// pic1}, {image: pic3}].
					for (int i = 0; i < List2.size(); i++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("image", List2.get(i));
						List.add(item);
					}
					// Assigned through the static UrlCommon.list, so the list stays reachable
					// after this activity is gone; it is only assigned when a data object arrived.
					UrlCommon.list = List;
					loading.setVisibility(View.GONE);
				} else {
					loading.setVisibility(View.GONE);
				}
			}

			// Neither failure overload retries or shows a message; the grid simply stays unfilled.
			@Override
			public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
				loading.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				loading.setVisibility(View.GONE);
			}
		});
	}

	/*** 設置Bitmap* */
	private void setBitmap(ImageView root) {
		// The drawing cache is switched on just long enough to copy what the view is drawing, so
		// the snapshot is the rendered picture at the moment of the tap, not the file behind the
		// URL.
		root.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(root.getDrawingCache());
		ImageItem item = new ImageItem();
		item.setBitmap(bitmap);
		// Appends to the static Bimp.tempSelectBitmap without clearing it first, so the order of
		// setBitmap calls becomes the order of that list.
		Bimp.tempSelectBitmap.add(item);
		// 回收Bitmap
		root.setDrawingCacheEnabled(false);
	}

	// 第 n 格的图片在 List 中的位置：它前面有图片的格子数
	private String index(int n) {
		// Example: slots 1 and 3 filled, slot 2 empty; index(3) checks have[0] (true, i becomes 1)
		// and have[1] (false) and returns "1", which is pic3's position in List. The loop stops
		// before have[n-1], so the tapped slot never counts itself.
		boolean[] have = { isHave1, isHave2, isHave3, isHave4, isHave5, isHave6, isHave7, isHave8, isHave9, isHave10,
				isHave11, isHave12 };
		int i = 0;
		for (int k = 0; k < n - 1; k++) {
			if (have[k]) {
				i++;
			}
		}
		return "" + i;
	}

	@Override
	public void onClick(View v) {
		// Built on every click but only started by the picture slots, each of which adds its own
		// index extra first.
		Intent intent = new Intent(this, ImageViewActivity.class);
		switch (v.getId()) {
		case R.id.tv_bianji:
			// Copy the shown pictures into Bimp and open the edit screen
			if (isHave1) {
				// Slots are captured in order 1 to 12, so Bimp.tempSelectBitmap receives the
				// pictures in the same order as List.
				setBitmap(image_1);
			}
			if (isHave2) {
				setBitmap(image_2);
			}
			if (isHave3) {
				setBitmap(image_3);
			}
			if (isHave4) {
				setBitmap(image_4);
			}
			if (isHave5) {
				setBitmap(image_5);
			}
			if (isHave6) {
				setBitmap(image_6);
			}
			if (isHave7) {
				setBitmap(image_7);
			}
			if (isHave8) {
				setBitmap(image_8);
			}
			if (isHave9) {
				setBitmap(image_9);
			}
			if (isHave10) {
				setBitmap(image_10);
			}
			if (isHave11) {
				setBitmap(image_11);
			}
			if (isHave12) {
				setBitmap(image_12);
			}
			// picnum goes out as the picNum extra, and finish() removes this screen from the back
			// stack, so leaving the edit screen does not return to this grid.
			Intent intent1 = new Intent();
			intent1.setClass(this, BianJiRenZhengActivityS.class);
			intent1.putExtra("picNum", picnum);
			startActivity(intent1);
			finish();
			break;
		case R.id.image_back:
			// Back only closes the screen; nothing is added to Bimp on this path.
			this.finish();
			break;
		case R.id.image_1:
			// A slot without a picture is rejected; otherwise the index extra is the picture's
			// position in List, sent as a String.
			if (!isHave1) {
				Toast.makeText(this, "暂无上传的图片", Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("index", index(1));
				startActivity(intent);
			}

			break;
		// Slots 2 to 12 repeat slot 1's guard, each with its own flag and slot number.
		case R.id.image_2:
			if (!isHave2) {
				Toast.makeText(this, "暂无上传的图片", Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("index", index(2));
				startActivity(intent);
			}
			break;
		case R.id.image_3:
			if (!isHave3) {
				Toast.makeText(this, "暂无上传的图片", Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("index", index(3));
				startActivity(intent);
			}
			break;
		case R.id.image_4:
			if (!isHave4) {
				Toast.makeText(this, "暂无上传的图片", Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("index", index(4));
				startActivity(intent);
			}
			break;
		case R.id.image_5:
			if (!isHave5) {
				Toast.makeText(this, "暂无上传的图片", Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("index", index(5));
				startActivity(intent);
			}
			break;
		case R.id.image_6:
			if (!isHave6) {
				Toast.makeText(this, "暂无上传的图片", Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("index", index(6));
				startActivity(intent);
			}
			break;
		case R.id.image_7:
			if (!isHave7) {
				Toast.makeText(this, "暂无上传的图片", Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("index", index(7));
				startActivity(intent);
			}
			break;
		case R.id.image_8:
			if (!isHave8) {
				Toast.makeText(this, "暂无上传的图片", Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("index", index(8));
				startActivity(intent);
			}
			break;
		case R.id.image_9:
			if (!isHave9) {
				Toast.makeText(this, "暂无上传的图片", Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("index", index(9));
				startActivity(intent);
			}
			break;
		case R.id.image_10:
			if (!isHave10) {
				Toast.makeText(this, "暂无上传的图片", Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("index", index(10));
				startActivity(intent);
			}
			break;
		case R.id.image_11:
			if (!isHave11) {
				Toast.makeText(this, "暂无上传的图片", Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("index", index(11));
				startActivity(intent);
			}
			break;
		case R.id.image_12:
			if (!isHave12) {
				Toast.makeText(this, "暂无上传的图片", Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("index", index(12));
				startActivity(intent);
			}
			break;
		// Every view given this listener in onCreate has its own case above.
		default:
			break;
		}
	}
}

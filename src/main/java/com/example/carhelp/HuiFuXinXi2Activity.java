/*
 * Shows one reply record for the id passed as the intent extra "sid", with the avatar URL taken
 * from the extra "image". On creation the checklogin2 task posts the id to Reply.do in the
 * background. It then fills name, VIP level, phone, service and price text and builds a horizontal
 * strip of thumbnails, each a third of the screen wide. Tapping a thumbnail opens
 * ImageViewActivity by index into UrlCommon.list. Button btn_1 posts the same id to shopReply.do
 * through checklogin, and on errorCode "1" it leaves for the tab host screen. Both tasks report a
 * network exception by publishing "-2" from the background thread.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.DialogUtil;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.ServerCon;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.UrlCommon;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuiFuXinXi2Activity extends Activity {
	private double longitude;
	private double latitude;
	ImageView image_1, image_touxiang;
	Button btn_1;
	//上面的imagescrolleview
	LinearLayout mRadioGroup_content;
	HorizontalScrollView hori;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = Options.getListOptions(R.drawable.tou);

	TextView tv_name, tv_level, tv_name2, tv_price, tv_service, tv_detalis;
	String imageUrl = "";
	/**
	 * Holds the image URLs under the key "url" and drives the thumbnail strip; it is never
	 * cleared, so a second load would append.
	 */
	ArrayList<HashMap<String, Object>> Imagelist = new ArrayList<HashMap<String, Object>>();
	RelativeLayout loading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huifuxinxi2);
		Destroy.addActivity(HuiFuXinXi2Activity.this);
		loading = (RelativeLayout) findViewById(R.id.loading);
		// The loading overlay stays up until checklogin2 finishes or reports an error.
		loading.setVisibility(View.VISIBLE);
		mRadioGroup_content = (LinearLayout) findViewById(R.id.mRadioGroup_content);
		hori = (HorizontalScrollView) findViewById(R.id.hori);
		imageUrl = getIntent().getStringExtra("image");
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_level = (TextView) findViewById(R.id.tv_level);
		tv_name2 = (TextView) findViewById(R.id.tv_name2);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_service = (TextView) findViewById(R.id.tv_service);
		tv_detalis = (TextView) findViewById(R.id.tv_detalis);
		image_touxiang = (ImageView) findViewById(R.id.image_touxiang);
		imageLoader.displayImage(imageUrl, image_touxiang, options);
		image_1 = (ImageView) findViewById(R.id.image_1);
		new SharedFileUtil(this);
		btn_1 = (Button) findViewById(R.id.btn_1);
		btn_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id",
						getIntent().getStringExtra("sid"));
				new checklogin().execute(map);
			}
		});
		image_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});
		Map<String, String> map = new HashMap<String, String>();
		map.put("id",
				getIntent().getStringExtra("sid"));
		// Details are requested once at startup, with the same "sid" value the button later sends.
		new checklogin2().execute(map);
	}

	/**
	 * Width in pixels of the default display; e.g. 1080 gives thumbnails 360 wide after the
	 * division by 3 below.
	 */
	public int getWindowsWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	/**
	 * Holds the same URLs as Imagelist, but under the key "image", and is the list published
	 * through UrlCommon.list.
	 */
	ArrayList<HashMap<String, Object>> List = new ArrayList<HashMap<String, Object>>();
	class checklogin2 extends AsyncTask<Map<String, String>, String, String> {
		@Override
		protected String doInBackground(Map<String, String>... params) {
			// str stays null if sendMessage throws. onPostExecute then receives null, the
			// JSONObject constructor throws, and control lands in its catch block.
			String str = null;
			String basePath = "http://203.0.113.10:8083/carmarket/interface/tbMessage/Reply.do?";
			try {
				str = ServerCon.sendMessage(basePath, "post", params[0]);
			} catch (Exception e) {
				publishProgress(new String[] { "-2" });
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			loading.setVisibility(View.GONE);
			try {
				JSONObject json = new JSONObject(result);
				JSONObject data=json.optJSONObject("data");
				// optString returns the text "null" for a JSON null, so such fields leave the
				// view's text unchanged. A missing key gives "" and blanks the view, and a missing
				// "data" object throws into the catch below.
				if (!"null".equals(data.optString("name"))) {
					tv_name.setText(data.optString("name"));
				}
				if (!"null".equals(data.optString("vip"))) {
					// E.g. vip "3" is shown as "VIP3", and price "120" below is shown as "120元".
					tv_level.setText("VIP"+data.optString("vip"));
				}
				if (!"null".equals(data.optString("phone"))) {
					tv_name2.setText("联系人 : "+data.optString("phone"));
				}
				if (!"null".equals(data.optString("serviceName"))) {
					tv_service.setText(data.optString("serviceName"));
				}
				if (!"null".equals(data.optString("price"))) {
					tv_price.setText(data.optString("price")+"元");
				}
				if (!"null".equals(data.optString("com"))) {
					tv_detalis.setText(data.optString("com"));
				}
				// optJSONArray gives null when "imagesList" is absent, and then no thumbnails are
				// built.
				JSONArray array=data.optJSONArray("imagesList");
				if (array!=null) {
					for (int i = 0; i < array.length(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("url", array.optString(i));
						Imagelist.add(map);
					}
					for (int i = 0; i < array.length(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("image", array.optString(i));
						List.add(map);
					}
					UrlCommon.list = List;
					// The strip is emptied before being rebuilt from Imagelist.
					mRadioGroup_content.removeAllViews();
					int itemWidth = getWindowsWidth(HuiFuXinXi2Activity.this) / 3;
					for (int i = 0; i < Imagelist.size(); i++) {
						HashMap<String, Object> map = Imagelist.get(i);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
						// Each thumbnail gets 10 pixels of margin on each side on top of its
						// itemWidth.
						params.leftMargin = 10;
						params.rightMargin = 10;
						final String url = map.get("url").toString();
						ImageView mImageView = new ImageView(
								HuiFuXinXi2Activity.this);
						// The tag is the thumbnail's position, read back in the click handler as
						// the index into UrlCommon.list.
						mImageView.setTag(i);
						mImageView.setClickable(true);
						mImageView.setFocusable(true);
						imageLoader.displayImage(url, mImageView, options);
						mRadioGroup_content.addView(mImageView, params);
						mImageView.setTag(i);
						mImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										HuiFuXinXi2Activity.this,
										ImageViewActivity.class);
								// E.g. the first thumbnail sends "0".
								intent.putExtra("index", v.getTag()
										.toString());
								startActivity(intent);
							}
						});
					}
				}
			} catch (Exception e) {
				DialogUtil.showDialog(HuiFuXinXi2Activity.this, "服务器交互错误！",
						false);
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			String msg = progress[0];
			if (DialogUtil.progressdialog != null) // 这个任务自己不显示进度框
				DialogUtil.progressdialog.cancel();
			// doInBackground only ever publishes "-2", so the else branch would show any other
			// value as the message text.
			if ("-2".equals(msg)) {
				DialogUtil.showDialog(HuiFuXinXi2Activity.this, "服务器交互错误！",
						false);
				loading.setVisibility(View.GONE);
			} else {
				DialogUtil.showDialog(HuiFuXinXi2Activity.this, msg, false);
				loading.setVisibility(View.GONE);
				
			}
		}
	}

	/**
	 * Submits the id to shopReply.do behind a progress dialog and, on success, resets the task
	 * stack to the tab host.
	 */
	class checklogin extends AsyncTask<Map<String, String>, String, String> {
		@Override
		protected String doInBackground(Map<String, String>... params) {
			String str = null;
			String basePath = "http://203.0.113.10:8083/carmarket/interface/tbMessage/shopReply.do?";
			try {
				str = ServerCon.sendMessage(basePath, "post", params[0]);
			} catch (Exception e) {
				publishProgress(new String[] { "-2" });
			}
			return str;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is held in the static DialogUtil.progressdialog, which onProgressUpdate
			// and onPostExecute cancel.
			DialogUtil.showProgressDialog(HuiFuXinXi2Activity.this, "请稍后...");
		}

		@Override
		protected void onPostExecute(String result) {
			DialogUtil.progressdialog.cancel();
			try {
				JSONObject json = new JSONObject(result);
				String errorCode = json.optString("errorCode");
				String msg = json.optString("msg");
				// Only errorCode "1" counts as success; any other code just shows the server's
				// "msg".
				if ("1".equals(errorCode)) {
					Toast.makeText(HuiFuXinXi2Activity.this, msg,
							Toast.LENGTH_SHORT).show();
					// Destroy.exit runs before the new TabHostActivity is started, and this screen
					// is finished last.
					Destroy.exit();
					Intent intent = new Intent(HuiFuXinXi2Activity.this,
							TabHostActivity.class);
					// "three" is passed under the key "tabhost" to the tab host screen.
					intent.putExtra("tabhost", "three");
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(HuiFuXinXi2Activity.this, msg,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				DialogUtil.showDialog(HuiFuXinXi2Activity.this, "服务器交互错误！",
						false);
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			String msg = progress[0];
			// On a network error the dialog is cancelled here, and onPostExecute still runs
			// afterwards with a null result.
			DialogUtil.progressdialog.cancel();
			if ("-2".equals(msg)) {
				DialogUtil.showDialog(HuiFuXinXi2Activity.this, "服务器交互错误！",
						false);
				loading.setVisibility(View.GONE);
			} else {
				DialogUtil.showDialog(HuiFuXinXi2Activity.this, msg, false);
				loading.setVisibility(View.GONE);
				
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows one record fetched by the "sid" intent extra: a header image from the "image" extra, text
 * fields for brand, model, price, address and description, and a horizontally scrolling strip of
 * thumbnails. onCreate binds the views and starts checklogin2, which posts the id to the Reply
 * endpoint, fills the text views and builds one ImageView per imagesList entry. Pressing btn_1
 * runs checklogin, which posts the same id to shopReply and, on errorCode "1", calls Destroy.exit
 * and opens TabHostActivity. Network exceptions in either task become a published "-2" that shows
 * an error dialog and hides the loading overlay.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.example.carhelp.tools.UrlCommon;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuiFuXinXiActivity extends Activity {
	TextView tv_name,tv_level,tv_name2,tv_modl,tv_pinpai,tv_price,tv_address,tv_detalis;
	ImageView image_touxiang,image_1;
	Button btn_1;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Placeholder options around R.drawable.tou, used for the header image and all thumbnails.
	 */
	DisplayImageOptions options = Options.getListOptions(R.drawable.tou);
    
    /**
     * Both lists are filled in the same order from imagesList: Imagelist (key "url") builds the
     * thumbnails and List (key "image") is published through UrlCommon.list, so an index means the
     * same image in both.
     */
    ArrayList<HashMap<String, Object>> Imagelist = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> List = new ArrayList<HashMap<String, Object>>();
    LinearLayout mRadioGroup_content;
	HorizontalScrollView hori;
	String imageUrl="";
	RelativeLayout loading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huifuxinxi);
		// Registers with Destroy; checklogin calls Destroy.exit before moving to the tab host.
		Destroy.addActivity(this);
		loading = (RelativeLayout) findViewById(R.id.loading);
		// The overlay remains visible until checklogin2 fails in the background or reaches
		// onPostExecute; each path hides it.
		loading.setVisibility(View.VISIBLE);
		mRadioGroup_content = (LinearLayout) findViewById(R.id.mRadioGroup_content);
		hori=(HorizontalScrollView) findViewById(R.id.hori);
		
		imageUrl=getIntent().getStringExtra("image");
		
		tv_name=(TextView) findViewById(R.id.tv_name);
		tv_level=(TextView) findViewById(R.id.tv_level);
		tv_name2=(TextView) findViewById(R.id.tv_name2);
		tv_modl=(TextView) findViewById(R.id.tv_modl);
		tv_pinpai=(TextView) findViewById(R.id.tv_pinpai);
		tv_price=(TextView) findViewById(R.id.tv_price);
		
		tv_address=(TextView) findViewById(R.id.tv_address);
		tv_detalis=(TextView) findViewById(R.id.tv_detalis);
		
		
		image_touxiang=(ImageView) findViewById(R.id.image_touxiang);
		imageLoader.displayImage(imageUrl,image_touxiang,options);
		image_1=(ImageView) findViewById(R.id.image_1);
		btn_1=(Button) findViewById(R.id.btn_1);
		btn_1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String, String> p = new HashMap<String, String>();
				// The same "sid" extra used for the initial load is sent again here.
				p.put("id", getIntent().getStringExtra("sid"));
				new checklogin().execute(p);
			}
		});
		image_1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HuiFuXinXiActivity.this.finish();
			}
		});
		Map<String, String> p = new HashMap<String, String>();
		p.put("id", getIntent().getStringExtra("sid"));
		// No progress dialog accompanies this load; the loading overlay is its busy indicator.
		new checklogin2().execute(p);
		
	}
	
	//获取屏幕宽度
	public int getWindowsWidth(Activity context) {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		return dm.widthPixels;
	}
	class checklogin extends AsyncTask<Map<String, String>, String, String> {
		// 执行解析任务
		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				result = ServerCon
						.sendMessage(
								"http://203.0.113.10:8083/carmarket/interface/tbMessage/shopReply.do?",
								"post", params[0]);
			} catch (Exception e) {
				// The "-2" reaches onProgressUpdate on the UI thread; result stays null and
				// onPostExecute still runs with it afterwards.
				publishProgress("-2");
			}
			return result;
		}

		// 执行之前
		@Override
		protected void onPreExecute() {
			// The dialog lives statically in DialogUtil.progressdialog and is cancelled by the
			// progress and post-execute callbacks.
			DialogUtil.showProgressDialog(HuiFuXinXiActivity.this, "请稍后...");
		}

		// 解析进行中
		@Override
		protected void onProgressUpdate(String... progress) {
			String dat = progress[0];
			DialogUtil.progressdialog.cancel();
			if ("-2".equals(dat)) {
				DialogUtil.showDialog(HuiFuXinXiActivity.this, "服务器交互错误！", false);// 显示错误信息
				loading.setVisibility(View.GONE);
			} else {
				// Only "-2" is published by this task, so this branch would show any other value
				// as the message itself.
				DialogUtil.showDialog(HuiFuXinXiActivity.this, dat, false);// 显示错误信息
				loading.setVisibility(View.GONE);
			}
		}

		// 结束解析后
		@Override
		protected void onPostExecute(String result) {
			DialogUtil.progressdialog.cancel();
			try {
				JSONObject jasonString = new JSONObject(result);
				// A missing errorCode gives "" from optString and lands in the else branch,
				// toasting msg.
				String code = jasonString.optString("errorCode");
				String msg =jasonString.optString("msg");
				if("1".equals(code)) {
					Toast.makeText(HuiFuXinXiActivity.this, msg, Toast.LENGTH_SHORT).show();
					// Destroy.exit runs first, then TabHostActivity starts with extra "tabhost"
					// set to "three".
					Destroy.exit();
					Intent intent=new Intent(HuiFuXinXiActivity.this,TabHostActivity.class);
					intent.putExtra("tabhost", "three");
					startActivity(intent);
					HuiFuXinXiActivity.this.finish();
				}else{
					Toast.makeText(HuiFuXinXiActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				DialogUtil.showDialog(HuiFuXinXiActivity.this, "服务器交互错误！", false);// 显示错误信息
				e.printStackTrace();
			}
		}
	}
	/**
	 * Loads the record for this screen without opening a progress dialog.
	 */
	class checklogin2 extends AsyncTask<Map<String, String>, String, String> {
		// 执行解析任务
		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				result = ServerCon
						.sendMessage(
								"http://203.0.113.10:8083/carmarket/interface/tbMessage/Reply.do?",
								"post", params[0]);
			} catch (Exception e) {
				publishProgress("-2");
			}
			return result;
		}

		// 执行之前
		@Override
		protected void onPreExecute() {
		}

		// 解析进行中
		@Override
		protected void onProgressUpdate(String... progress) {
			String dat = progress[0];
			if (DialogUtil.progressdialog != null) // 这个任务自己不显示进度框
				DialogUtil.progressdialog.cancel();
			if ("-2".equals(dat)) {
				DialogUtil.showDialog(HuiFuXinXiActivity.this, "服务器交互错误！", false);// 显示错误信息
				loading.setVisibility(View.GONE);
			} else {
				DialogUtil.showDialog(HuiFuXinXiActivity.this, dat, false);// 显示错误信息
				loading.setVisibility(View.GONE);
			}
		}

		// 结束解析后
		@Override
		protected void onPostExecute(String result) {
			// Hidden first so the overlay goes away even if the parsing below throws.
			loading.setVisibility(View.GONE);
			try {
				JSONObject jasonString = new JSONObject(result);
				JSONObject JSOB=jasonString.optJSONObject("data");
				// optString returns "null" for a JSON null, which these checks skip so the layout
				// text remains; an absent key returns "" and empties the view.
				if(!"null".equals(JSOB.optString("name")))
					tv_name.setText(JSOB.optString("name"));
				if(!"null".equals(JSOB.optString("vip")))
					tv_level.setText("VIP"+JSOB.optString("vip"));
				if(!"null".equals(JSOB.optString("phone")))
					tv_name2.setText("联系人 : "+JSOB.optString("phone"));
				if(!"null".equals(JSOB.optString("brand")))
					tv_pinpai.setText(JSOB.optString("brand"));
				if(!"null".equals(JSOB.optString("model")))
					tv_modl.setText(JSOB.optString("model"));
				if(!"null".equals(JSOB.optString("price")))
					tv_price.setText(JSOB.optString("price")+"元");
				if(!"null".equals(JSOB.optString("address")))
					tv_address.setText(JSOB.optString("address"));
				if(!"null".equals(JSOB.optString("com")))
					tv_detalis.setText(JSOB.optString("com"));
            	
            	//渲染ui视图数据
            	JSONArray jsona=JSOB.optJSONArray("imagesList");
            	// Without an imagesList array no thumbnails are built.
            	if(jsona!=null){
            		for (int i = 0; i < jsona.length(); i++) {
            			HashMap<String, Object> map=new HashMap<String, Object>();
            			map.put("url", jsona.optString(i));
        				Imagelist.add(map);
					}
            		for (int i = 0; i < jsona.length(); i++) {
            			HashMap<String, Object> map=new HashMap<String, Object>();
            			map.put("image", jsona.optString(i));
        				List.add(map);
					}
            		// Assigns a reference to List, so later changes to List are visible through
            		// UrlCommon.list.
            		UrlCommon.list=List;
            		mRadioGroup_content.removeAllViews();
                	// For a 720 px display each thumbnail is 240 px, 260 px with margins, so the
                	// strip scrolls once more than two images are present.
                	int MyWidth=getWindowsWidth(HuiFuXinXiActivity.this)/3;
                	for (int i = 0; i < Imagelist.size(); i++) {
                		final HashMap<String, Object> item = Imagelist.get(i);
                		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            					MyWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                		layoutParams.leftMargin=10;
                		layoutParams.rightMargin=10;
                		String sx=(String) item.get("url");
                		final ImageView image = new ImageView(HuiFuXinXiActivity.this);
                		// The Integer tag is the position; clicking sends it as a string, e.g. "0"
                		// for the first thumbnail.
                		image.setTag(i);
            			image.setClickable(true);
            			image.setFocusable(true);
            			imageLoader.displayImage(sx, image, options);
            			mRadioGroup_content.addView(image, layoutParams);
            			image.setTag(i);
            			image.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(HuiFuXinXiActivity.this,ImageViewActivity.class);
    	    					// The "index" extra is a String, pointing into UrlCommon.list,
    	    					// which is set before the views exist.
    	    					intent.putExtra("index", image.getTag().toString());
    	    					startActivity(intent);
							}
						});
					}
            	
            	}
            	//结束渲染
			} catch (Exception e) {
				DialogUtil.showDialog(HuiFuXinXiActivity.this, "服务器交互错误！", false);// 显示错误信息
				e.printStackTrace();
			}
		}
	}
	/**
	 * Back closes the activity and returns true; other keys fall through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 点击返回按钮的时候
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish(); 
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows one shop's details and lets the user call it, save it as a favorite, navigate to it, rate
 * it and comment on it. onCreate binds the views and wires the click handlers, then posts the shop
 * id and user id to the shop-info endpoint. The JSON reply fills in the name, VIP badge, masked
 * phone, address, description, coordinates, logo, image strip, comment list and service grid. The
 * fields phone, latitude, longitude and level are shared: the reply or the rating icons set them,
 * and the call, navigation and comment-submit handlers read them later. A tap made before the
 * reply arrives therefore uses an empty phone number or 0.0 coordinates. Comments are sent by the
 * HttpClientPost2 background task.
 */
package com.example.carhelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.CoordinateConverter.CoordType;
import com.amap.api.maps2d.model.LatLng;
import com.example.carhelp.adapter.CommentAdapter;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.MyGridViewBut;
import com.example.carhelp.tools.NoScrollListView;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.UrlCommon;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the three rating choice icons, which are registered on this
 * activity near the end of onCreate.
 */
public class ShangJiaXinXiActivity extends Activity implements OnClickListener{
	EditText ed_1;
	Button btn_1;
	//服务列表
	MyGridViewBut gride;
	//商家名称
	TextView tv_name;
	ImageView tv_level;

	//商家电话
	TextView tv_name2;
	
	TextView tv_address;
	//详情
	TextView tv_detalis,tv_renzheng;
	//收藏的图标。
	ImageView image_collection;
	
	//电话图标
	ImageView image_phone;
	ImageView image_touxiang;
//	导航。
	ImageView image_luxian;
	
	TextView tv_fuwu;
	ImageView ig_1,ig_2,ig_3,ig_4,ig_5,ig_6;

	/**
	 * myLatLng holds the shop coordinates as received, in Baidu coordinates; myLl holds the same
	 * point after conversion for the navigation intent.
	 */
	private LatLng myLatLng;
	private LatLng myLl;
	MyAdapter adapt;
	RelativeLayout re_comment,re_comment2,loading;
	LinearLayout mRadioGroup_content;	
	HorizontalScrollView hori;
	ImageView image_comment,image_xie,image_1;
	/**
	 * 获取Imageloader
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * 设置图片
	 */
	DisplayImageOptions options = Options.getListOptions(R.drawable.tou);
	//大图片组
	ArrayList<HashMap<String, Object> > Imagelist=new ArrayList<HashMap<String,Object>>();
	
//	第二个图片组
	ArrayList<HashMap<String, Object> > Imagelist2=new ArrayList<HashMap<String,Object>>();
	/***
	 * 存储商家电话，供拨打电话使用
	 */
	String phone="";
	/**
	 * Both stay 0.0 until the shop-info reply supplies non-null values, and the navigation handler
	 * reads them directly.
	 */
	private double latitude;
	private double longitude;
	/**
	 * 显示一级评论评论的列表内。
	 */
	NoScrollListView mListView;
	
	/**
	 * Reads the current display metrics and returns the screen width in pixels; the image-strip
	 * code divides it by 5.
	 */
	public int getWindowsWidth(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
	/**
	 * Comment rows built from the reply's "comment" array, with keys id, tv_comment2, tv_time,
	 * image_1 and state, and handed to CommentAdapter as they are.
	 */
	ArrayList<HashMap<String, Object>> list=new ArrayList<HashMap<String, Object>>();
	CommentAdapter apter=null;
	
	SharedFileUtil user;
	/**
	 * 评分图标的背景资源
	 */
	private int choiceOff = R.drawable.sj_kxy,choiceOn = R.drawable.sj_sxy,label1Off = R.drawable.sj_zh,
			label1On = R.drawable.sj_hp,label2Off = R.drawable.sj_qt,label2On = R.drawable.sj_ybl,
			label3Off = R.drawable.sj_s,label3On = R.drawable.sj_xl;
	
	/**
	 * 判断用户是否点过几颗星。
	 */
	int level=1;
	
	/**
	 * 判断用户是否收藏过
	 * 0表示默认没有
	 */
	int isCollection=0;
	//服务列表数据
	ArrayList<HashMap<String, Object>> listService=new ArrayList<HashMap<String, Object>>();
	/**
	 * Views must be bound and handlers set before the shop-info request is sent, because its
	 * asynchronous reply writes straight into these views and lists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shangjiaxinxi);
		Destroy. addActivity(this);
		user=new SharedFileUtil(ShangJiaXinXiActivity.this);
		loading=(RelativeLayout) findViewById(R.id.loading);
		// The loading overlay stays up until the shop-info request ends; the success and failure
		// callbacks both hide it.
		loading.setVisibility(View.VISIBLE);
		adapt=new MyAdapter(this);
		
		scro=(ScrollView) findViewById(R.id.scro);
		scro.smoothScrollTo(0, 0);
		image_phone=(ImageView) findViewById(R.id.image_phone);
		image_touxiang=(ImageView) findViewById(R.id.image_touxiang);
//		收藏
		image_collection=(ImageView) findViewById(R.id.image_collection);
		
		mRadioGroup_content=(LinearLayout) findViewById(R.id.mRadioGroup_content);
		hori=(HorizontalScrollView) findViewById(R.id.hori);
		ed_1=(EditText) findViewById(R.id.ed_1);
		btn_1=(Button) findViewById(R.id.btn_1);
		gride=(MyGridViewBut) findViewById(R.id.noScrollgridview);
		tv_name=(TextView) findViewById(R.id.tv_name);
		tv_level=(ImageView) findViewById(R.id.tv_level);
		tv_name2=(TextView) findViewById(R.id.tv_name2);
		tv_address=(TextView) findViewById(R.id.tv_address);
		tv_detalis=(TextView) findViewById(R.id.tv_detalis);
		tv_renzheng=(TextView) findViewById(R.id.tv_renzheng);
		image_luxian=(ImageView) findViewById(R.id.image_luxian);
		
		ig_1=(ImageView) findViewById(R.id.ig_1);
		ig_2=(ImageView) findViewById(R.id.ig_2);
		ig_3=(ImageView) findViewById(R.id.ig_3);
		ig_4=(ImageView) findViewById(R.id.ig_4);
		ig_5=(ImageView) findViewById(R.id.ig_5);
		ig_6=(ImageView) findViewById(R.id.ig_6);
		tv_fuwu=(TextView) findViewById(R.id.tv_fuwu);
		re_comment=(RelativeLayout) findViewById(R.id.re_comment);
		re_comment2=(RelativeLayout) findViewById(R.id.re_comment2);
		image_comment=(ImageView) findViewById(R.id.image_scomment);
		image_xie=(ImageView) findViewById(R.id.image_xie);
		mListView=(NoScrollListView) findViewById(R.id.nolist);
//		已收藏时隐藏收藏图标。
		collection=getIntent().getStringExtra("collection");
		// An incoming "collection" extra of "1" hides the favorite icon from the start; the reply
		// can also hide it, and nothing here shows it again.
		if ("1".equals(collection)) {
			image_collection.setVisibility(View.GONE);
		}
		image_1=(ImageView) findViewById(R.id.image_1);
		image_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					finish();
			}
		});

		//判断是不是为地图界面跳转过来的。
		isMapJoin=getIntent().getIntExtra("mapJoin", 0);
		//电话
		image_phone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//如果是地图过来的商家信息
				if (isMapJoin == 1) {
					// Role "1" gets the popup without the publish-demand button (second argument
					// 1), and role "0" gets it with the button. Any other role, including the
					// empty default, makes the tap do nothing.
					if ("1".equals(user.getData("role", ""))) {
						showPopupWindow("温馨提示：为保障您的权益，拨打电话时，提前说明是通过车必帮平台拨打的。", 1);
					}else if ("0".equals(user.getData("role", ""))) {
						showPopupWindow("温馨提示：为保障您的权益，请先【发布需求】或首选VIP认证商家交易，拨打电话时，提前说明是通过车必帮平台拨打的。", 0);
					}
				}else {
					// ACTION_CALL dials at once using the phone field, which is still "" if the
					// reply has not stored an 11-digit number.
					Intent phoneintent = new Intent("android.intent.action.CALL",
							Uri.parse("tel:" + phone));
					startActivity(phoneintent);
				}
			}
		});
		//点评价
		image_comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//对处理服务进行发表评论操作	
				String role = new SharedFileUtil(ShangJiaXinXiActivity.this).getData("role", "");
				String over = getIntent().getStringExtra("over");
				// The comment form opens only for role "0" when the launching intent carries over
				// = "1"; otherwise the tap is ignored.
				if ("0".equals(role)&&"1".equals(over)) {
					// The white tab background and the swapped panels mark the editing state; the
					// pencil handler and a successful submit restore the grey #f7f7f7 background
					// and the plain panel.
					tv_fuwu.setBackgroundColor(Color.parseColor("#ffffff"));
					re_comment.setVisibility(View.GONE);
					re_comment2.setVisibility(View.VISIBLE);
				}
			}
		});
		
		image_xie.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// Only role "0" can collapse the form; for other roles the tap has no effect.
					if ("0".equals(new SharedFileUtil(ShangJiaXinXiActivity.this).getData("role", ""))) {
						tv_fuwu.setBackgroundColor(Color.parseColor("#f7f7f7"));
						re_comment.setVisibility(View.VISIBLE);
						re_comment2.setVisibility(View.GONE);
					}
				
				
			}
		});
			//收藏的点击事件
		image_collection.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//总用户参数信息。
					final SharedFileUtil userFile=new SharedFileUtil(ShangJiaXinXiActivity.this);
				RequestParams params = new RequestParams();
				params.put("userid", userFile.getData("userid", ""));
				params.put("id", getIntent().getStringExtra("shopId"));
				AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbCollection/addcollection.do?", params, new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
							String errorCode = response.optString("errorCode");
							String msg = response.optString("msg");
							if ("1".equals(errorCode)) {
								Toast.makeText(ShangJiaXinXiActivity.this,"收藏成功", Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(ShangJiaXinXiActivity.this,msg, Toast.LENGTH_SHORT).show();
							}
					}
				});
			}
		});
		image_luxian.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks for the navigation app's package before building the intent, so the VIEW
				// intent is never sent to a missing app.
				boolean isMatch = isInstalled(ShangJiaXinXiActivity.this, "com.autonavi.minimap");
				if (isMatch == true) {
					// Built from the latitude and longitude fields, so tapping before the reply
					// arrives converts the point (0.0, 0.0).
					myLatLng=new LatLng(latitude, longitude);
					CoordinateConverter converter  = new CoordinateConverter();
					// The converter treats the stored point as Baidu coordinates and returns it in
					// the map SDK's own coordinate system, which the navigation app's URI expects.
					converter.from(CoordType.BAIDU);
					//而后调用其coord方法设置想要转换的坐标点。
					converter.coord(myLatLng);
					//目的地的坐标
					myLl = converter.convert();

					// These locals shadow the latitude field and hold the converted values as text
					// for the URI query.
					String latitude=String.valueOf(myLl.latitude);
					String lonitude=String.valueOf(myLl.longitude);
					//根据经纬度跳转到高德地图。
					String ur="androidamap://navi?sourceApplication="+"appname"+"&poiname="+"fangheng"+"&lat="+latitude+"&lon="+lonitude+"&dev=1&style=2";
					Intent it = new Intent("android.intent.action.VIEW", android.net.Uri.parse(ur));
					// setPackage restricts the intent to that one app, so no other handler of the
					// URI scheme can receive it.
					it.setPackage("com.autonavi.minimap");
					ShangJiaXinXiActivity.this.startActivity(it); 

				}
				else{
				//自定义对话框
				AlertDialog.Builder builder = new AlertDialog.Builder(ShangJiaXinXiActivity.this);
				builder.setTitle("提示");
				builder.setMessage("检测到没有安装高德地图，是否下载安装？");
				builder.setPositiveButton("前往下载", new DialogInterface.OnClickListener() {
			
				@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the download page in a browser and then closes this screen.
						Uri uri = Uri.parse("http://shouji.baidu.com/software/9720391.html");     
						Intent it = new Intent(Intent.ACTION_VIEW, uri);  
						startActivity(it);
						ShangJiaXinXiActivity.this.finish();
					}
				});
				builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int which) {
				}
				});
			// The dialog cannot be dismissed with back or an outside touch, so the user must pick
			// one of the two buttons.
			builder.setCancelable(false);
			builder.show();
		}
			}
		});
		// Only the choice icons get clicks; ig_2, ig_4 and ig_6 are label images that onClick
		// repaints alongside them.
		ig_1.setOnClickListener(this);
		ig_3.setOnClickListener(this);
		ig_5.setOnClickListener(this);
		
		//商家信息接口
		final SharedFileUtil userFile=new SharedFileUtil(ShangJiaXinXiActivity.this);
		RequestParams params = new RequestParams();
		params.put("currNo", "1");
		String shopId = getIntent().getStringExtra("shopId");
		params.put("shopid", getIntent().getStringExtra("shopId"));
//		总用户Id
		params.put("userId", userFile.getData("userid", ""));
		// Sent once per onCreate; the lists below only grow, so each reply adds to what was
		// already loaded.
		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/shopUserInfo.do?", params,
				 new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Hidden first so the overlay also disappears when the reply has no data
						// object and the handler returns early.
						loading.setVisibility(View.GONE);
						JSONObject object =response.optJSONObject("data");
						// Without a "data" object only the server message is shown; the shop
						// fields, images, comments and services all stay empty.
						if (object == null) {
							Toast.makeText(ShangJiaXinXiActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
							return;
						}
						// optString returns the text "null" for a JSON null, so these checks keep
						// the layout default in that case; a missing key gives "" and clears the
						// text.
						if (!"null".equals(object.optString("name"))) {
							tv_name.setText( object.optString("name"));
						}
						if (!"null".equals(object.optString("vip"))) {
							
							// VIP "1" and "2" select the matching badge; any other value leaves
							// the layout's default image.
							if (object.optString("vip").equals("1")) {
								tv_level.setImageResource(R.drawable.ico_v1);
							}else if (object.optString("vip").equals("2")) {
								tv_level.setImageResource(R.drawable.ico_v2);
							}
							
						}
						// Only 11-character numbers are stored and shown, masked as the first 3
						// and last 4 characters; for example "12345678901" is shown as
						// "123****8901".
						if (!"null".equals(object.optString("phone"))&&object.optString("phone").length()==11) {
							phone=object.optString("phone");
							String prefix=phone.substring(0, 3);
							String middle=phone.substring(3,7);
							String suffix=phone.substring(7, 11);
							tv_name2.setText(prefix+"****"+suffix);
						}
						
						if (!"null".equals(object.optString("address"))) {
							tv_address.setText(object.optString("address" ));
						}
						if (!"null".equals(object.optString("descript"))) {
							tv_detalis.setText(object.optString("descript"));
						}
						// isNull is true for a missing key or a JSON null, and in either case the
						// coordinate keeps its previous value.
						if (!object.isNull("latitude")) {
							latitude=object.optDouble("latitude");
						}
						if (!object.isNull("longitude")) {
							longitude= object.optDouble("longitude");
						}
						//店铺是否收藏
						isCollection=object.optInt("isCollection");
						if (isCollection>0) {
							image_collection.setVisibility(View.GONE);
						}
						// An empty or "null" logo path uses the bundled placeholder; otherwise the
						// path is appended to the image server's base URL.
						if (TextUtils.isEmpty(object.optString("logo"))||"null".equals(object.optString("logo"))) {
							image_touxiang.setImageResource(R.drawable.shop_1);
						}else {
							imageLoader.displayImage("http://203.0.113.10:2121"+object.optString("logo"), image_touxiang,options);
						}
						
						// A missing imgList is treated as empty, and an empty list shows the
						// tv_renzheng text.
						JSONArray array = object.optJSONArray("imgList");
						if (array == null) {
							array = new JSONArray();
						}
						if (array.length()==0) {
							tv_renzheng.setVisibility(View.VISIBLE);
						}
						// Both lists are filled from the same array in the same order, one keyed
						// "url" for the strip and one keyed "image", so index i names the same
						// picture in each.
						for (int i = 0; i < array.length(); i++) {
							HashMap<String, Object> map=new HashMap<String, Object>();
							map.put("url", array.optString(i));
							Imagelist.add(map);
						}
						for (int i = 0; i < array.length(); i++) {
							HashMap<String, Object> map=new HashMap<String, Object>();
							map.put("image", array.optString(i));
							Imagelist2.add(map);
						}
						// The "image" list is stored in the static UrlCommon.list, where other
						// screens can read it.
						UrlCommon.list=Imagelist2;
						// Cleared first so that only thumbnails built from the lists appear in the
						// strip.
						mRadioGroup_content.removeAllViews();
						int WidthPerTab =getWindowsWidth(ShangJiaXinXiActivity.this) / 5;
						for (int i = 0; i < Imagelist.size(); i++) {
							String url=Imagelist.get(i).get("url").toString();
							int size=Imagelist.size();
							 HashMap<String, Object> map= Imagelist.get(i);
							 // Each thumbnail is a fixed 300 by 300 pixels with 10-pixel side
							 // margins.
							 LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(300, 300);
							 params.leftMargin=10;
							 params.rightMargin=10;
							 final String imageUrl=map.get("url").toString();
							
							ImageView image=new ImageView(ShangJiaXinXiActivity.this);
							// The tag carries the list index, which the tap handler sends as a
							// string "index" extra to ImageViewActivity.
							image.setTag(i);
							image.setClickable(true);
							image.setFocusable(true);
							ImageLoader.getInstance().displayImage(imageUrl, image,options);
							
							mRadioGroup_content.addView(image,params);
							
							image.setTag(i);
						    image.setOnClickListener(new OnClickListener() {

						        @Override
						        public void onClick(View view) {
						        	Intent intent=new Intent(ShangJiaXinXiActivity.this,ImageViewActivity.class);
					        		intent.putExtra("index", view.getTag().toString());
					        		startActivity(intent);
						        }
						    });  
						}
						
						//评论的解析。
						//评论列表。
						JSONArray data2 = response.optJSONArray("comment");
						// An absent "comment" array gives zero rows, but the adapter is still
						// created and set, so the list shows empty.
						int length2 = data2 == null ? 0 : data2.length();

						for (int i = 0; i < length2; i++) {
							JSONObject json = data2.optJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("id", json.optString("id"));
							map.put("tv_comment2", json.optString("content"));
							map.put("tv_time", json.optString("createtime"));
							map.put("image_1", json.optString("icon"));
							map.put("state", json.optString("grade"));
							list.add(map);
						}
						
						apter = new CommentAdapter(getApplicationContext(), list,ShangJiaXinXiActivity.this);
						mListView.setAdapter(apter);
						//服务列表。
						JSONArray data = response.optJSONArray("service");
					
						// An absent "service" array gives zero entries, and the grid still gets
						// the adapter.
						int length = data == null ? 0 : data.length();
						for (int i = 0; i < length; i++) {
							JSONObject json = data.optJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("id", json.optString("id"));
							map.put("name", json.optString("name"));
							listService.add(map);
						}
						// setDatas must come before setAdapter, because MyAdapter.getCount reads
						// the list and would fail on a null list.
						adapt.setDatas(listService);
						gride.setAdapter(adapt);
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// A failed request only removes the overlay and shows no message; every
						// field keeps its layout default.
						loading.setVisibility(View.GONE);
					}
				 });
		
		btn_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh task is made on each click because an AsyncTask instance can be executed
				// only once.
				HttpClientPost2 post = new HttpClientPost2();
				String url = "http://203.0.113.10:8083/carmarket/interface/tbMessage/addcomment.do?";
				post.execute(url);
			}
		});
		// Any row opens the full comment screen for this shop; the tapped position is not passed
		// on.
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent(ShangJiaXinXiActivity.this,CommentActivity.class);
				//传递商家Id过去。
				intent.putExtra("shopId", getIntent().getStringExtra("shopId"));
				startActivity(intent);
			}
		});
	}
	/**
	 * 判断是否安装了高德地图
	 * @param context 上下文
	 * @param packagename 应用包名
	 * @return true 安装了高德地图
	 */
	private boolean isInstalled(Context context, String packagename) { 
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> pckList = pm.getInstalledPackages(0);
		boolean havePack = false; 
		for (PackageInfo info : pckList) {
			if(packagename != null && packagename.equals(info.packageName)){   
				havePack = true;  
				break;
			} 
		} 
		return havePack; 
		}
	
	/**
	 * Posts the comment off the main thread and handles the reply on it. Any exception in
	 * HttpHelper.post leaves the result as "", which then fails JSON parsing and shows the
	 * server-error toast.
	 */
	class HttpClientPost2 extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String urlStr = params[0];
			
			HashMap<String, File> files = new HashMap<String, File>();
			Map<String, String> KVFile = new HashMap<String, String>();
//			总用户信息
			SharedFileUtil userFile=new SharedFileUtil(ShangJiaXinXiActivity.this);
			String backMsg = "";
			KVFile.put("userid", userFile.getData("userid", ""));
			String shopId = getIntent().getStringExtra("shopId");
			KVFile.put("shopid", getIntent().getStringExtra("shopId"));
			// level is 1, 2 or 3 as set by the rating icons, and 1 if the user never tapped one.
			KVFile.put("level", level+"");
			
			KVFile.put("com", ed_1.getText().toString());
			try {
				// The file map is always empty here, so only the four text fields are posted.
				backMsg = HttpHelper.post(urlStr, KVFile, files);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return backMsg;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			JSONObject object;
			try {
				object = new JSONObject(result);
				String errorCode = object.optString("errorCode");
				String msg = object.optString("msg");
				// On success the form collapses back to the plain panel and the comment screen
				// opens for this shop; any other code only shows msg.
				if ("1".equals(errorCode)) {
					tv_fuwu.setBackgroundColor(Color.parseColor("#f7f7f7"));
					re_comment.setVisibility(View.VISIBLE);
					re_comment2.setVisibility(View.GONE);
					Toast.makeText(ShangJiaXinXiActivity.this, msg, Toast.LENGTH_SHORT).show();
					
					//评论界面。
					Intent intent=new Intent(ShangJiaXinXiActivity.this,CommentActivity.class);
					intent.putExtra("shopId", getIntent().getStringExtra("shopId"));
					startActivity(intent);
				}else {
					Toast.makeText(ShangJiaXinXiActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(ShangJiaXinXiActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}

		}
	}
	/**
	 * Shows one button per service name, using data handed in through setDatas.
	 */
	private  class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context ctx;
		private ArrayList<HashMap<String, Object>> list;
		public MyAdapter(Context ctx) {
			this.ctx = ctx;
			this.inflater = LayoutInflater.from(ctx);
		}
		/**
		 * Keeps the given list without copying it, so later changes to listService show up on the
		 * next redraw.
		 */
		public void setDatas(ArrayList<HashMap<String, Object>> list) {
			this.list = list;
		}
		@Override
		public int getCount() {
			return this.list.size();
		}
		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}
		@Override
		public long getItemId(int position) {

			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// The ViewHolder stored in the tag lets recycled rows skip the findViewById lookup.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item14, null);
				viewHolder = new ViewHolder();
				viewHolder.btn_1 = (Button) convertView.findViewById(R.id.btn_1);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, Object> map = this.list.get(position);
			
			// "name" is always present, because the reply loop stores optString's result, which is
			// never null.
			viewHolder.btn_1.setText(map.get("name").toString());
			return convertView;
		}
		private class ViewHolder {
			Button btn_1;
		}
	}
	
	/**
	 * The three choices are mutually exclusive. Each case sets level and lights its own choice and
	 * label pair while turning off the other two; for example, tapping ig_3 sets level 2 with ig_3
	 * on choiceOn and ig_4 on label2On.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ig_1:
			level=1;
			ig_1.setBackgroundResource(choiceOn);
			ig_2.setBackgroundResource(label1On);
			ig_3.setBackgroundResource(choiceOff);
			ig_4.setBackgroundResource(label2Off);
			ig_5.setBackgroundResource(choiceOff);
			ig_6.setBackgroundResource(label3Off);
			break;
		case R.id.ig_3:
			level=2;
			ig_1.setBackgroundResource(choiceOff);
			ig_2.setBackgroundResource(label1Off);
			ig_3.setBackgroundResource(choiceOn);
			ig_4.setBackgroundResource(label2On);
			ig_5.setBackgroundResource(choiceOff);
			ig_6.setBackgroundResource(label3Off);
			break;
		case R.id.ig_5:
			level=3;
			ig_1.setBackgroundResource(choiceOff);
			ig_2.setBackgroundResource(label1Off);
			ig_3.setBackgroundResource(choiceOff);
			ig_4.setBackgroundResource(label2Off);
			ig_5.setBackgroundResource(choiceOn);
			ig_6.setBackgroundResource(label3On);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Set from the "mapJoin" extra: 1 when opened from the map screen, 0 by default.
	 */
	private int isMapJoin;//判断是不是为地图界面跳转过来的。
	String collection;//判断是否收藏。
	ScrollView scro;
	//--------泛起窗口----------
	/**
	 * 用户拨打状态下的window
	 * @param string 提示文字
	 * @param i 为1时隐藏发布需求
	 */
	private void showPopupWindow(String string, int i) {
		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(ShangJiaXinXiActivity.this).inflate(
				R.layout.popupwindow_selete_help_model, null);
		final PopupWindow popupWindow = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		
		TextView popupwindow_pisition = (TextView) contentView.findViewById(R.id.popupwindow_pisition);
		TextView popupwindow_send=(TextView) contentView.findViewById(R.id.popupwindow_send);
		TextView popupwindow_tel=(TextView) contentView.findViewById(R.id.popupwindow_tel);

		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// 要为popWindow设置一个背景才有效
		popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置popupWindow显示的位置，参数依次是参照View，x轴的偏移量，y轴的偏移量
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        
        //设置背景半透明
		backgroundAlpha(0.5f);
        popupwindow_pisition.setText(string);
        // A value of 1 hides the publish-demand entry, leaving only the call action.
        if (i == 1) {
        	popupwindow_send.setVisibility(View.GONE);
		}
        //关闭事件
		popupWindow.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
		//发布需求
		popupwindow_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ShangJiaXinXiActivity.this, FaBuXuQiuActivity.class));
			}
		});
		//拨打电话
		popupwindow_tel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dials the same phone field as the direct path; the popup stays open after the
				// call starts.
				Intent phoneintent = new Intent("android.intent.action.CALL",
						Uri.parse("tel:" + phone));
				startActivity(phoneintent);
			}
		});
	}
	/**
	 * Sets the whole window's alpha: 0.5 dims it behind the popup and 1 restores it.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}
}

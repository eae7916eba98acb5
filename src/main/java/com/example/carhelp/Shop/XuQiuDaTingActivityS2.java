/*
 * Shows a map centred on the user's stored location, with an image banner, a scrolling
 * announcement line and a list of car service items for the chosen vehicle type. Tapping a service
 * row loads nearby shops and plots them as markers coloured by membership level. HttpClientPost
 * fills the banner and service list and then starts HttpclientPosts for announcements. A row tap
 * sets serviceID and runs HttpClientPost2, which fills locaData and markerOptionsListall in
 * matching order before handler message 0 draws them. A marker's info window finds its shop by
 * that shared index; the two vehicle type buttons reset all lists and the map before fetching
 * again.
 */
package com.example.carhelp.Shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMap.OnCameraChangeListener;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.CoordinateConverter.CoordType;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.example.carhelp.R;
import com.example.carhelp.ShangJiaXinXiActivity;
import com.example.carhelp.adapter.MGalleryAdapter;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.MGalleryView;
import com.example.carhelp.tools.Options2;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.view.HorizontalTextView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the map, the banner gallery, the service list and the network tasks that feed
 * them; all shared state lives in its fields.
 */
public class XuQiuDaTingActivityS2 extends Activity implements OnClickListener,OnCameraChangeListener,OnMarkerClickListener,
AMapLocationListener,InfoWindowAdapter {
	/**
	 * ll_type is the vehicle type panel, shown or hidden by the arrow images; loading is the
	 * full-screen indicator hidden when a fetch ends.
	 */
	RelativeLayout ll_type,loading;
	ImageView image_left,image_right;
	Button btn_1,btn_2;
	private LinearLayout twoBtn;
	SharedFileUtil user;
	private ProgressDialog mDialog;
	ListView mListView;
	private String noticeInfo = "";
	private HorizontalTextView horizontalTextView;
	/**
	 * One map per shop from the last shop fetch; index i always pairs with markerOptionsListall
	 * index i, which setInfoWindows relies on.
	 */
	ArrayList<HashMap<String,Object>> locaData = new ArrayList<HashMap<String,Object>>();
	Boolean first = true;
	String cartype = "1";//选择车型（1小客车，2大货车）
	MapView mMapView;
	LinearLayout viewgroup = null;
	MGalleryView mgallery;//图片滚动控件
	ImageView[] imageviews;//图片下面的小圆点
	//小车滚动图片数据list，内部为map数据
	List datalist = new ArrayList();
	/**
	 * Service items for the current vehicle type; each map holds id, name and cover, and
	 * ServiceAdapter shows this same list object.
	 */
	ArrayList<HashMap<String,Object>> listService = new ArrayList<HashMap<String,Object>>();//保修项目数据
	/**
	 * Sent as the service parameter of the shop query; set to the first service item's id by
	 * HttpClientPost and replaced when a row is tapped.
	 */
	String serviceID = "";//选择的保修ID
	ServiceAdapter adpterService = null;//保修项目适配器
	/**
	 * Background drawables swapped between btn_1 and btn_2 so that only the active vehicle type
	 * looks selected.
	 */
	private int btn1Selected = R.drawable.cbb_xz;
	private int btn1Normal = R.drawable.cbb_xz3;
	private int btn2Selected = R.drawable.cbb_xz4;
	private int btn2Normal = R.drawable.cbb_xz2;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = Options2.getListOptions();
	GeoCoder mSearch = null; // 搜索模块
	private LatLng ptCenter;
	private BitmapDescriptor myBitmapDescriptor;
	private MarkerOptions myMarkerOptions;
	private AMap map;
	/**
	 * Marker options for every shop, titled "newLL" plus the shop's index so a tapped marker can
	 * be traced back to its locaData entry.
	 */
	private ArrayList<MarkerOptions> markerOptionsListall = new ArrayList<MarkerOptions>();
	// 用于显示当前的位置
	private LatLng myLatLng,myLl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xuqiudating2);
		Destroy.addActivity(this);
		user = new SharedFileUtil(this);
		twoBtn = (LinearLayout) findViewById(R.id.two_btn);
		twoBtn.bringToFront();
		loading = (RelativeLayout) findViewById(R.id.loading);
		//加载框
		loading.setVisibility(View.VISIBLE);
		//汽车保养项目适配器
		adpterService = new ServiceAdapter(this);
		//小客车和大货车选择框
		ll_type = (RelativeLayout) findViewById(R.id.f_type);
		image_left = (ImageView) findViewById(R.id.image_left);
		image_right = (ImageView) findViewById(R.id.image_right);
		btn_1 = (Button) findViewById(R.id.btn_1);
		btn_2 = (Button) findViewById(R.id.btn_2);
		btn_1.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		image_left.setOnClickListener(this);
		image_right.setOnClickListener(this);
		//图片滚动控件
		mgallery = (MGalleryView) findViewById(R.id.mg_gallery);
		//管理小圆点的LinearLayout
		viewgroup = (LinearLayout) findViewById(R.id.linearlayout_1);
		viewgroup.removeAllViews();
		//公告滚动控件
		horizontalTextView = (HorizontalTextView) findViewById(R.id.textview_auto_roll);
		//图片滚动控件的事件监听，监听图片切换
		mgallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				 // Resets every dot, then highlights the one at the selected position; imageviews
				 // must already hold one dot per gallery item or the index goes out of range.
				 for (int i = 0; i < imageviews.length; i++) {
					 imageviews[i].setImageResource(R.drawable.r3);//未选中小圆点
				 }
				 imageviews[pos].setImageResource(R.drawable.r1);//选中小圆点
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		
		});
		//图片滚动控件的事件监听，监听图片点击
		mgallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only reads the tag of the tapped banner view; the click has no other effect.
				if(view.getTag()!=null){
					"".equals(view.getTag().toString());
				}
			}
			
		});

		mMapView = (MapView) findViewById(R.id.bmapViews);
		mMapView.onCreate(savedInstanceState);
		// mMapView.onCreate must run before getMap, and the later lifecycle overrides forward to
		// the MapView in the same way.
		if (map == null) {
			map = mMapView.getMap();
		}
		//初始化当前位置，移动当前位置为地图中心点
		double latitude = Double.parseDouble(user.getData("latitude", ""));
		double longitude = Double.parseDouble(user.getData("longitude", ""));	
		myLatLng = new LatLng(latitude, longitude);
		CoordinateConverter converter  = new CoordinateConverter();
		// The stored point is in Baidu coordinates and is converted to this map's system before it
		// is used for the camera or any marker.
		converter.from(CoordType.BAIDU);
		converter.coord(myLatLng);
		 myLl   = converter.convert(); 
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLl , 17));
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(myLl);
		markerOption.visible(true);
		BitmapDescriptor bd = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
		
		markerOption.icon(bd).draggable(true);	
		map.addMarker(markerOption);	
			
		map.setOnMarkerClickListener(this);
		map.setInfoWindowAdapter(this);
		//汽车保养listView
		mListView = (ListView) findViewById(R.id.nolist);
		// Choosing a service clears the previous shops and markers before loadShops, so the two
		// parallel lists start empty and their indices stay aligned.
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The dialog stays up until handler message 0 or the error branch of
				// HttpClientPost2 dismisses it.
				mDialog = ProgressDialog.show(XuQiuDaTingActivityS2.this, "正在加载", "正在努力加载,请稍后...");
				ll_type.setVisibility(View.GONE);
				image_left.setVisibility(View.VISIBLE);
				//加载商家数据
				locaData.clear();
				mMapView.clearAnimation();
				map.clear();
				markerOptionsListall.clear();
				serviceID = listService.get(pos).get("id").toString();
				loadShops();
			}
			
		});
		//加载map数据
		new HttpClientPost().execute("http://203.0.113.10:8083/carmarket/interface/user/homepage.do?");
				
	}
	/**加载map数据*/
	public void loadShops() {
		//加载map数据，根据车型，地点，维修类型查找商家
		new HttpClientPost2().execute("http://203.0.113.10:8083/carmarket/interface/user/homepageShhop.do?");
	    
	}
// 指示小圆点
	public ImageView[] setGalleryIndex(LinearLayout viewgroup, int len) {

		// 小圆点的图片
		ImageView[] imageviews = new ImageView[len];
		for (int i = 0; i < imageviews.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setId(i);
			// 图片的宽度和高度
			Gallery.LayoutParams mParam = new Gallery.LayoutParams(
					10, 10);
			// The 10 by 10 constructor size is overwritten here, so each dot is 20 wide and 10
			// high, with 5 pixels of padding on each side.
			mParam.width = 20;
			mParam.height = 10;
			imageView.setLayoutParams(mParam);
			// 图片之间的空隙
			imageView.setPadding(5, 0, 5, 0);
			imageviews[i] = imageView;
			// The first dot gets r3 and the rest r1 until the gallery's selection listener
			// repaints them.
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
		switch (v.getId()) {
		case R.id.btn_1:
			mDialog = ProgressDialog.show(XuQiuDaTingActivityS2.this, "正在加载", "正在努力加载,请稍后...");
			// Clears banners, services, shops and markers and wipes the map before the new fetch,
			// because HttpClientPost appends to datalist and listService rather than replacing
			// them.
			markerOptionsListall.clear();
			datalist.clear();
			listService.clear();
			// The adapter holds a reference to listService, so this redraw shows the now-empty
			// list until the new items arrive.
			adpterService.notifyDataSetChanged();
			locaData.clear();
			map.clear();
			cartype = "1";
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLl, 18));
			
			// map.clear also removed the own-position marker, so it is added again here at myLl.
			myMarkerOptions = new MarkerOptions();
			myMarkerOptions.position(myLl);
			myMarkerOptions.visible(true);
			
			BitmapDescriptor bd = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
			
			myMarkerOptions.icon(bd).draggable(true);
			map.addMarker(myMarkerOptions);	
			
			new HttpClientPost().execute("http://203.0.113.10:8083/carmarket/interface/user/homepage.do?");	
			
			btn_1.setBackgroundResource(btn1Selected);
			btn_2.setBackgroundResource(btn2Normal);
			btn_1.setTextColor(Color.parseColor("#ffffff"));
			btn_2.setTextColor(Color.parseColor("#ff6422"));
			break;
		case R.id.btn_2:
			// Same reset as btn_1, with cartype set to "2" and the button styles reversed.
			mDialog = ProgressDialog.show(XuQiuDaTingActivityS2.this, "正在加载", "正在努力加载,请稍后...");
			markerOptionsListall.clear();
			datalist.clear();
			listService.clear();
			adpterService.notifyDataSetChanged();
			locaData.clear();
			map.clear();
			cartype = "2";
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLl, 18));
			
			myMarkerOptions = new MarkerOptions();
			myMarkerOptions.position(myLl);
			myMarkerOptions.visible(true);
			
			BitmapDescriptor bd2 = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
			
			myMarkerOptions.icon(bd2).draggable(true);
			map.addMarker(myMarkerOptions);	
			
			new HttpClientPost().execute("http://203.0.113.10:8083/carmarket/interface/user/homepage.do?");
			
			btn_1.setBackgroundResource(btn1Normal);
			btn_2.setBackgroundResource(btn2Selected);
			btn_1.setTextColor(Color.parseColor("#ff6422"));
			btn_2.setTextColor(Color.parseColor("#ffffff"));
			break;
		case R.id.image_left:
			ll_type.setVisibility(View.VISIBLE);
			image_left.setVisibility(View.GONE);
			break;
		case R.id.image_right:
			ll_type.setVisibility(View.GONE);
			image_left.setVisibility(View.VISIBLE);
			break;
		}
	}
	private long prev_ms;//再按一次退出软件使用
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	 
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			final long now_ms = System.currentTimeMillis();
			if (now_ms - prev_ms > 3 * 1000) {
				//横幅提示
				Toast.makeText(this, "再按一次回退键退出程序", Toast.LENGTH_SHORT).show();
				prev_ms = now_ms;
			} else {
				//再按一次退出软件
				Destroy.exit();
				finish();
				
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		datalist.clear();
		listService.clear();
		locaData.clear();
		map.clear();
		markerOptionsListall.clear();
		mMapView.onDestroy();
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mMapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mMapView.onSaveInstanceState(outState);
	}
	/**加载map数据（post方式）*/
	class HttpClientPost2 extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			String url = urls[0];
			// 没有回复时为 "null"，同 HttpHelper
			String result = "null";
			@SuppressWarnings("rawtypes")
			HashMap<String, File> files = new HashMap<String, File>();
			Map<String, String> params = new HashMap<String, String>();
			SharedFileUtil user = new SharedFileUtil(XuQiuDaTingActivityS2.this);
			// The raw stored coordinates are sent, not the converted myLl; the server's results
			// are converted back marker by marker.
			params.put("latitude", user.getData("latitude", ""));//经纬度
			params.put("longitude", user.getData("longitude", ""));//经纬度
			params.put("cartype", cartype);//车型（1小客车，2大货车）
			params.put("service", serviceID);//选择的保修项目ID
			try {
				
				result = HttpHelper.post(url, params, files);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Parsing runs on a new thread, and the UI is only touched after handler message 0
			// arrives on the main thread.
			if(!"null".equals(result)){
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							JSONObject json = new JSONObject(result);
							JSONArray listdata = json.optJSONArray("data");
							if(listdata!=null){
								int len = listdata == null ? 0 : listdata.length();
								
								// locaData is rebuilt from scratch, but markerOptionsListall is
								// only appended to here; callers clear it before loadShops so
								// index i in both lists names the same shop.
								if (locaData != null) {
									locaData.clear();
								}
								for(int i=0;i<len;i++){
									JSONObject item = listdata.optJSONObject(i);
									HashMap<String,Object> map = new HashMap<String, Object>();
									map.put("id", item.optString("id"));
									map.put("name", item.optString("name"));
									map.put("latitude", item.optString("latitude"));
									map.put("longitude", item.optString("longitude"));
									map.put("service", item.optString("service"));
									// The server field is read as distans and stored under the key
									// distance, which setInfoWindows reads.
									map.put("distance", item.optString("distans"));//距离
									map.put("vip", item.optString("vip"));//会员等级（0普通，1认证，2护航）
									locaData.add(map);
								}
								//重置地图坐标
								for (int i = 0; i < locaData.size(); i++) {
									// Each shop's coordinates are converted from Baidu coordinates
									// the same way as the user's position, so the markers line up
									// on this map.
									Double latitude = Double.parseDouble(locaData.get(i).get("latitude").toString());
									Double longitude = Double.parseDouble(locaData.get(i).get("longitude").toString());
									LatLng latlng = new LatLng(latitude, longitude);
									CoordinateConverter converter  = new CoordinateConverter();
									converter.from(CoordType.BAIDU);
									converter.coord(latlng);
									LatLng newLl   = converter.convert(); 
									String vip = locaData.get(i).get("vip").toString();
									// vip "1" gives an orange marker, "2" a green one, and any
									// other value, including an empty one, a red one.
									if("1".equals(vip)){
										markerOptionsListall.add(new MarkerOptions().position(newLl).title("newLL"+i).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
									}else if("2".equals(vip)){
										markerOptionsListall.add(new MarkerOptions().position(newLl).title("newLL"+i).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
									}else{
										markerOptionsListall.add(new MarkerOptions().position(newLl).title("newLL"+i).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
									}
								}
								// Message 0 makes the handler hide the loading view, add the
								// markers and dismiss the dialog.
								Message msg = new Message();
								msg.what = 0;
								handler.sendMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Even after a parse error message 0 is sent, so loading ends and
							// whatever markers were built are drawn.
							handler.sendEmptyMessage(0);
						}
							
					}
				}).start();
			}else{
				// A failed request hides the loading view, dismisses any dialog and shows a server
				// error toast.
				loading.setVisibility(View.GONE);
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				Toast.makeText(XuQiuDaTingActivityS2.this, "服务器异常",Toast.LENGTH_SHORT).show();
			}
		}

	}
	/**加载汽车服务项目和广告条（post方式）*/
	class HttpClientPost extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			String url = urls[0];
			// 没有回复时为 "null"，同 HttpHelper
			String result = "null";
			@SuppressWarnings("rawtypes")
			HashMap<String, File> files = new HashMap<String, File>();
			//参数存储，要传递的（键，值）
			Map<String, String> params = new HashMap<String, String>();
			
			params.put("pId",cartype);
			try {
				
				result = HttpHelper.post(url, params, files);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if(!"null".equals(result)){
				JSONObject object = new JSONObject(result);
				//广告条
				JSONArray imglist = object.optJSONArray("imglist");
				// Banner entries are appended to datalist; the dots are rebuilt to match its size
				// before the gallery adapter is set, so the selection listener never reads past
				// the array.
				if(imglist!=null&&imglist.length()>0){
					int len = imglist == null ? 0 : imglist.length();
					for(int i=0;i<len;i++){
						JSONObject item = imglist.optJSONObject(i);
						HashMap<String,Object> map = new HashMap<String, Object>();
						map.put("id", item.optString("id"));
						map.put("image", item.optString("image"));
						datalist.add(map);
					}
				
					viewgroup.removeAllViews();
					imageviews = setGalleryIndex(viewgroup, datalist.size());
					mgallery.setAdapter(new MGalleryAdapter(XuQiuDaTingActivityS2.this, datalist));
				}
					//汽车保养项目
					JSONArray optionlist = object.optJSONArray("optionlist");
					// Service items are appended to listService, and the first one's id becomes
					// the default serviceID; shops are still not loaded until a row is tapped.
					if(optionlist!=null){
						int len = optionlist == null ? 0 : optionlist.length();
						for(int i=0;i<len;i++){
							JSONObject item = optionlist.optJSONObject(i);
							HashMap<String,Object> map = new HashMap<String, Object>();
							map.put("id", item.optString("id"));
							map.put("name", item.optString("name"));
							map.put("cover", item.optString("cover"));
							listService.add(map);
							if(i==0){
								serviceID = item.optString("id");
							}
						}
						adpterService.setDatas(listService);
						mListView.setAdapter(adpterService);
					}
					//公告信息
					new HttpclientPosts().execute("http://203.0.113.10:8083/carmarket/interface/user/announcementDetail.do?type=");
					loading.setVisibility(View.GONE);
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}	
				}else{
					loading.setVisibility(View.GONE);
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					Toast.makeText(XuQiuDaTingActivityS2.this, "服务器异常",Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	/**公告信息*/
	class HttpclientPosts extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			try {
				
				// Adding the int 1 to the URL string appends the character "1", so the request
				// ends in type=1.
				return HttpHelper.get(params[0]+1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "error";
		}

		protected void onPostExecute(String result) {
			if (!"error".equals(result)) {
				try {
					JSONObject json = new JSONObject(result);
					JSONArray jsonArray = json.getJSONArray("data");
					// An empty data array leaves the ticker text unchanged.
					if (jsonArray.length() == 0) {
						
					} else {
						noticeInfo = "";
						for (int i = 0; i < jsonArray.length(); i++) {
							// All announcements are joined into one string, each followed by seven
							// spaces, so the scrolling text keeps them apart.
							noticeInfo = noticeInfo + jsonArray.getJSONObject(i).getString("announcement") + "       ";
						}
						handler.sendEmptyMessage(199);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (result == null) {
				Toast.makeText(XuQiuDaTingActivityS2.this, "获取公告信息失败", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(XuQiuDaTingActivityS2.this, "获取公告信息失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * 显示公告信息，刷新标记点
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 199:
				horizontalTextView.setText(noticeInfo);
				break;
			case 0:
				loading.setVisibility(View.GONE);
				resetMarks();
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// 刷新地图标记点
		resetMarks();
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// 刷新地图标记点
		resetMarks();
	}
	/**刷新地图，标记点*/
	private void resetMarks() {
		map.getProjection();
		
		for (MarkerOptions markerOption : markerOptionsListall) {
			map.addMarker(markerOption);
		}
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(myLl);
		markerOption.visible(true);
		BitmapDescriptor bd = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
		
		markerOption.icon(bd).draggable(true);
		
		map.addMarker(markerOption);	
	}

	@Override
	public boolean onMarkerClick(Marker marker) {

		return false;
	}
	/**
	 * Shop id of the most recently built info window; the go button reads it when clicked, not
	 * when the window was built.
	 */
	private String shopId;
	@Override
	public void onLocationChanged(AMapLocation location) {
		
		
	}
	@Override
	public View getInfoContents(final Marker marker) {
		return setInfoWindows(marker);
	}
	@Override
	public View getInfoWindow(Marker marker) {
		return setInfoWindows(marker);
	}
	/**设置信息框*/
	private View setInfoWindows(Marker marker){
		String title = marker.getTitle();
		String services = "";
		String distance = "";
		String companyName = "";
		// The title "newLLi" leads to index i in both lists; the own-position marker has no title,
		// so nothing matches and the fields stay empty.
		for (int i = 0; i < markerOptionsListall.size(); i++) {
			String str = markerOptionsListall.get(i).getTitle();
			if (str.equals(title)) {
				companyName = locaData.get(i).get("name").toString();
				distance = locaData.get(i).get("distance").toString();
				services = locaData.get(i).get("service").toString();
				shopId = locaData.get(i).get("id").toString();
			}
		}
		StringBuffer serviceType = new StringBuffer();
		// services is a comma-separated list of service ids; for "3,5" it looks up the items with
		// id 3 and id 5 in listService and joins their names, each followed by a space. Ids not in
		// the current list are skipped.
		String[] service = services.split(",");
		for(int i=0;i<service.length;i++){
			for (int h=0;h<listService.size();h++){
				if(service[i].equals(listService.get(h).get("id").toString())){
					serviceType.append(listService.get(h).get("name").toString()+" ");
				}
			}
		}
		
		final View infoContent = getLayoutInflater().inflate(
				R.layout.selectdept_4, null);;
		final TextView tv_company = (TextView) infoContent.findViewById(R.id.tv_company);
		final TextView tv_distants = (TextView) infoContent.findViewById(R.id.tv_distants);
		final TextView tv_service = (TextView) infoContent.findViewById(R.id.tv_service);
		TextView tv_go = (TextView) infoContent.findViewById(R.id.tv_go);
		//设置点击事件
		infoContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (infoContent.getVisibility() == View.VISIBLE) {
					infoContent.setVisibility(View.GONE);
				}

			}
		});
		tv_go.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the shop details screen with the shop id and mapJoin set to 1.
				Intent intent = new Intent(XuQiuDaTingActivityS2.this,ShangJiaXinXiActivity.class);
				String shopId2 = shopId;
				intent.putExtra("shopId", shopId);
				intent.putExtra("mapJoin", 1);
				startActivity(intent);
			}
		});
		// A non-empty distance is parsed and rounded half up to two decimals, so "3.14159" is
		// shown as 3.14; an empty one, as for the own-position marker, shows the failure text
		// instead.
		if(!"".equals(distance)){
			Log.i("TAG", "distance -->" + distance);
			double f = Double.parseDouble(distance);
			Log.i("TAG", "f -->" + f);
			double f1=new BigDecimal(f).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
	
			tv_company.setText(companyName);
			tv_distants.setText(f1+"");
			tv_service.setText(serviceType.toString());
		}else{
			tv_company.setText("加载失败,请稍后再试!");
			tv_distants.setText("加载失败,请稍后再试!");
			tv_service.setText(serviceType.toString());
		}
		// Every time a window is built, the shop's user info is requested for page 1 with the
		// stored user id, and a toast reports the membership level.
		SharedFileUtil user = new SharedFileUtil(this);
		RequestParams params = new RequestParams();
		params.put("currNo", "1");
		params.put("shopid", shopId);
		params.put("userId", user.getData("userid", ""));
		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/shopUserInfo.do?", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					org.json.JSONObject response) {
				JSONObject object = response.optJSONObject("data");
				// Reads vip from the response's data object: "1" and "2" get their own toasts, and
				// any other value gets the ordinary member toast.
				String vip = object.optString("vip");
				if("1".equals(vip)){
					Toast.makeText(XuQiuDaTingActivityS2.this, "认证会员，放心交易", Toast.LENGTH_LONG).show();
				}else if("2".equals(vip)){
					Toast.makeText(XuQiuDaTingActivityS2.this, "护航会员，大胆交易", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(XuQiuDaTingActivityS2.this, "普通会员，谨慎交易", Toast.LENGTH_LONG).show();
				}
			}
		});
		return infoContent;
	}

	/**
	 * List adapter for the service items; setDatas must be called before the list is attached,
	 * since getCount reads list directly.
	 */
	private class ServiceAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, Object>> list;
		private Context ctx;
		private LayoutInflater inflater;
		private int selectedPosition = -1;

		public ServiceAdapter(Context context) {
			this.ctx = context;
			this.inflater = LayoutInflater.from(ctx);
		}

		public void setDatas(ArrayList<HashMap<String, Object>> data) {
			// Keeps the caller's list rather than a copy, so changes to listService show up after
			// notifyDataSetChanged.
			this.list = data;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setSelectedPosition(int pos) {
			selectedPosition = pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the view's tag, so findViewById runs
			// only when a row is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item18, null);
				holder = new ViewHolder();
				holder.image_1 = (ImageView) convertView.findViewById(R.id.image_1);
				holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
				holder.ll_main = (LinearLayout) convertView.findViewById(R.id.ll_main);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, Object> item = list.get(position);
			holder.tv_1.setText(item.get("name").toString());
			// cover is a path on the image server, prefixed with the server host; the image loader
			// loads it with the list display options.
			imageLoader.displayImage("http://203.0.113.10:2121" + item.get("cover").toString(), holder.image_1, options);
			return convertView;
		}

		private class ViewHolder {
			ImageView image_1;
			LinearLayout ll_main;
			TextView tv_1;
		}
	}
}

/*
 * Runs a home screen that combines an AMap map, an image carousel, a list of service types, a
 * scrolling notice line and four shortcut tiles. Three AsyncTasks feed it. HttpClientPost loads
 * carousel images and services for the current car type, then starts HttpclientPosts.
 * HttpClientPost2 loads nearby shops for the chosen service and turns them into colored map
 * markers. HttpclientPosts builds the notice text and hands it to a Handler. locaData and
 * markerOptionsListall are filled in the same order, so an info window can find a shop through its
 * marker's index; the MapView gets its lifecycle calls forwarded from the activity's own
 * callbacks.
 */
package com.example.carhelp;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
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
 * 首页界面
 */
public class MainActivity extends Activity implements View.OnClickListener,
		AMap.OnCameraChangeListener, AMap.OnMarkerClickListener, AMapLocationListener,
		AMap.InfoWindowAdapter {
	Button btn_1, btn_2;
	RelativeLayout ll_type;
	RelativeLayout loading;
	ImageView image_left, image_right;
	RelativeLayout re_1, re_2, re_3, re_4;
	MGalleryView mgallery;
	ListView mListView;
	private HorizontalTextView horizontalTextView;
	SharedFileUtil user;
	private LinearLayout main_two_btn;// 两个按钮
	/**
	 * Id of the shop whose info window was built most recently; the go link reads this field when
	 * it is clicked, not when the window was built.
	 */
	private String shopId;
	/**
	 * Announcement text that HttpclientPosts rebuilds and the handler copies into the scrolling
	 * text view when message 199 arrives.
	 */
	private String noticeInfo = "";
	private LatLng ptCenter;
	private AMap map;
	MapView mMapView;
	/**
	 * The user's stored position converted from Baidu to AMap coordinates; every blue center
	 * marker and every camera move uses it.
	 */
	private LatLng myLl;
	private MarkerOptions myMarkerOptions;
	private BitmapDescriptor myBitmapDescriptor;
	/**
	 * The stored position as read, before coordinate conversion.
	 */
	private LatLng myLatLng;
	/**
	 * Progress dialog opened by button and list taps; task callbacks dismiss it only when it
	 * exists and is showing, and it stays null during the first load started from onCreate.
	 */
	private ProgressDialog mDialog;
	Boolean first = true;
	/**
	 * Car type sent as pId to the homepage request and as cartype to the shop request; the two top
	 * buttons set it to "1" or "2".
	 */
	String cartype = "1";
	/**
	 * Carousel indicator dots, one per carousel image, rebuilt whenever a homepage response
	 * carries images.
	 */
	ImageView[] imageviews;
	LinearLayout viewgroup = null;
	List datalist = new ArrayList();// 轮播图地址列表

	/**
	 * Shop records with id, name, latitude, longitude, service, distance and vip; entry j belongs
	 * to the marker titled "newLL" + j.
	 */
	ArrayList<HashMap<String, Object>> locaData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Service records with id, name and cover; they fill the service list and also turn a shop's
	 * service ids into names in the info window.
	 */
	ArrayList<HashMap<String, Object>> listService = new ArrayList<HashMap<String, Object>>();
	/**
	 * Service filter for the shop request; set to the first service when services load, then
	 * replaced by the id of a tapped row.
	 */
	String serviceID = "";
	String level = "";

	ServiceAdapter adpterService = null;// 服务列表适配器

	/** 两个切换按钮选中与未选中时的背景 */
	private int btn1Selected = R.drawable.cbb_xz, btn1Normal = R.drawable.cbb_xz3,
			btn2Selected = R.drawable.cbb_xz4, btn2Normal = R.drawable.cbb_xz2;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = Options2.getListOptions();

	/**
	 * Shop marker options kept so resetMarks can redraw them after map.clear, and so an info
	 * window can map a marker title back to a locaData index.
	 */
	private ArrayList<MarkerOptions> markerOptionsListall = new ArrayList<MarkerOptions>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Hands the activity to Destroy.addActivity; the back-key exit path later calls
		// Destroy.exit.
		Destroy.addActivity(this);
		loading = (RelativeLayout) findViewById(R.id.loading);
		// The loading overlay stays up until a task callback hides it.
		loading.setVisibility(View.VISIBLE);
		main_two_btn = (LinearLayout) findViewById(R.id.main_two_btn);
		// Raises the two-button bar above its sibling views so the map does not cover it.
		main_two_btn.bringToFront();
		user = new SharedFileUtil(this);
		adpterService = new ServiceAdapter(this);// 服务适配器
		ll_type = (RelativeLayout) findViewById(R.id.f_type);
		image_left = (ImageView) findViewById(R.id.image_left);
		image_right = (ImageView) findViewById(R.id.image_right);
		btn_1 = (Button) findViewById(R.id.btn_1);
		btn_2 = (Button) findViewById(R.id.btn_2);

		re_1 = (RelativeLayout) findViewById(R.id.re_1);
		re_2 = (RelativeLayout) findViewById(R.id.re_2);
		re_3 = (RelativeLayout) findViewById(R.id.re_3);
		re_4 = (RelativeLayout) findViewById(R.id.re_4);

		re_1.setOnClickListener(this);
		re_2.setOnClickListener(this);
		re_3.setOnClickListener(this);
		re_4.setOnClickListener(this);
		btn_1.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		image_left.setOnClickListener(this);
		image_right.setOnClickListener(this);

		mgallery = (MGalleryView) findViewById(R.id.mg_gallery);
		viewgroup = (LinearLayout) findViewById(R.id.linearlayout_1);
		viewgroup.removeAllViews();
		horizontalTextView = (HorizontalTextView) findViewById(R.id.textview_auto_roll);
		mgallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(android.widget.AdapterView<?> parent,
					View view, int position, long id) {
				// Repaints every dot with r3 and the selected one with r1; imageviews must have
				// one entry per gallery item, which holds because both are sized from datalist.
				for (int i = 0; i < imageviews.length; i++) {
					imageviews[i].setImageResource(R.drawable.r3);
				}
				imageviews[position].setImageResource(R.drawable.r1);
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
			}
		});

		mgallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (view.getTag() != null) {
					"".equals(view.getTag().toString());
				}
			}
		});
		mListView = (ListView) findViewById(R.id.nolist);
		mMapView = (MapView) findViewById(R.id.bmapViews);
		// The MapView must get onCreate with the saved state before getMap is used.
		mMapView.onCreate(savedInstanceState);
		if (map == null) {
			map = mMapView.getMap();
		}

		// Requires numeric latitude and longitude to have been stored earlier, because parseDouble
		// throws on anything else.
		myLatLng = new LatLng(Double.parseDouble(user.getData("latitude", "")),
				Double.parseDouble(user.getData("longitude", "")));
		// The stored position uses Baidu coordinates; converting it makes the marker line up with
		// the AMap tiles.
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.BAIDU);
		converter.coord(myLatLng);
		myLl = converter.convert();

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLl, 17));
		MarkerOptions myMarkerOptions = new MarkerOptions();
		myMarkerOptions.position(myLl);// 中心点
		myMarkerOptions.visible(true);// 是否可见
		myMarkerOptions.icon(
				BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
				.draggable(true);
		// Blue, draggable marker at the user's position; map.clear removes it, so every path that
		// clears the map adds a new one.
		map.addMarker(myMarkerOptions);

		map.setOnMarkerClickListener(MainActivity.this);// 标记点的点击事件
		map.setInfoWindowAdapter(MainActivity.this);// 弹出窗口

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The dialog opened here is dismissed by HttpClientPost2.onPostExecute on both
				// success and failure.
				mDialog = ProgressDialog.show(MainActivity.this, "正在加载",
						"正在努力加载,请稍后...");
				ll_type.setVisibility(View.GONE);
				image_left.setVisibility(View.VISIBLE);
				// Clearing locaData and the marker list together lets the new shops and their
				// markers both start again from index 0.
				locaData.clear();
				mMapView.clearAnimation();
				map.clear();
				markerOptionsListall.clear();
				// The tapped service's id becomes the "service" filter that loadShops sends.
				serviceID = listService.get(position).get("id").toString();
				// loadShops is the only path that fetches shops, so the markers change only after
				// a service row is tapped.
				loadShops();
			}
		});
		// First homepage load, with cartype "1"; its callback fills the carousel and services and
		// then chains the notice request.
		HttpClientPost httpClientPost = new HttpClientPost();
		httpClientPost
				.execute(new String[] { "http://203.0.113.1:8083/carmarket/"
						+ "interface/user/homepage.do?" });
	}

	/***
	 * 获取附近商家
	 **/
	public void loadShops() {
		// The task reads cartype and serviceID when it runs in the background, so callers set
		// serviceID before calling this.
		HttpClientPost2 httpClientPost2 = new HttpClientPost2();
		httpClientPost2.execute(new String[] { "http://203.0.113.1:8083/carmarket/"
				+ "interface/user/homepageShhop.do?" });
	}

	/** 轮播图 */
	public ImageView[] setGalleryIndex(LinearLayout viewgroup, int length) {
		// Builds one 20x10 dot per carousel image and adds each one to viewgroup; the first gets
		// r3 and the rest r1 until a selection repaints them. A length of 0 gives an empty array
		// and adds nothing.
		ImageView[] imageViews = new ImageView[length];// 轮播图片数量
		for (int f = 0; f < imageViews.length; f++) {
			ImageView mImageView = new ImageView(this);
			// Each dot's view id equals its index.
			mImageView.setId(f);
			mImageView.setLayoutParams(new Gallery.LayoutParams(20, 10));
			mImageView.setPadding(5, 0, 5, 0);
			imageViews[f] = mImageView;
			if (f == 0) {
				imageViews[f].setImageResource(R.drawable.r3);
			} else {
				imageViews[f].setImageResource(R.drawable.r1);
			}
			viewgroup.addView(imageViews[f]);
		}
		return imageViews;
	}

	@Override
	public void onClick(View v) {
		MapStatusUpdateFactory.zoomTo(14);
		switch (v.getId()) {

		// Switches to car type "1". It clears carousel data, services, shops and markers,
		// recenters at zoom 18 with a new center marker, and reloads the homepage data; shops
		// reload only when a service row is tapped.
		case R.id.btn_1:
			mDialog = ProgressDialog.show(MainActivity.this, "正在切换",
					"正在努力切换，请稍后...");
			datalist.clear();
			listService.clear();
			// Tells the list its shared data is now empty, so no stale rows stay on screen while
			// the reload runs.
			adpterService.notifyDataSetChanged();
			locaData.clear();
			map.clear();
			markerOptionsListall.clear();
			cartype = "1";
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLl, 18));
			myMarkerOptions = new MarkerOptions();
			myMarkerOptions.position(myLl);// 中心点
			myMarkerOptions.visible(true);// 是否可见
			myMarkerOptions.icon(
					BitmapDescriptorFactory
							.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
					.draggable(true);
			map.addMarker(myMarkerOptions);
			HttpClientPost httpClientPost = new HttpClientPost();
			httpClientPost
					.execute(new String[] { "http://203.0.113.1:8083/carmarket/"
							+ "interface/user/homepage.do?" });
			// The selected button gets the filled background and white text, and the other gets
			// the plain background and orange text.
			btn_1.setBackgroundResource(btn1Selected);
			btn_2.setBackgroundResource(btn2Normal);
			btn_1.setTextColor(Color.parseColor("#ffffff"));
			btn_2.setTextColor(Color.parseColor("#ff6422"));
			break;
		// Same reset as btn_1, but for car type "2", with the button styles swapped.
		case R.id.btn_2:
			mDialog = ProgressDialog.show(MainActivity.this, "正在查找！",
					"正在努力查找，请稍后...");
			datalist.clear();
			listService.clear();
			adpterService.notifyDataSetChanged();
			locaData.clear();
			markerOptionsListall.clear();
			cartype = "2";
			map.clear();
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLl, 18));
			myMarkerOptions = new MarkerOptions();
			myMarkerOptions.position(myLl);// 中心点
			myMarkerOptions.visible(true);// 是否可见
			myMarkerOptions.icon(
					BitmapDescriptorFactory
							.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
					.draggable(true);
			map.addMarker(myMarkerOptions);
			HttpClientPost httpClientPost2 = new HttpClientPost();
			httpClientPost2
					.execute(new String[] { "http://203.0.113.1:8083/carmarket/"
							+ "interface/user/homepage.do?" });
			btn_1.setBackgroundResource(btn1Normal);
			btn_2.setBackgroundResource(btn2Selected);
			btn_1.setTextColor(Color.parseColor("#ff6422"));
			btn_2.setTextColor(Color.parseColor("#ffffff"));
			break;
		// image_left opens the type panel and hides itself; image_right closes the panel and shows
		// image_left again.
		case R.id.image_left:
			ll_type.setVisibility(View.VISIBLE);
			image_left.setVisibility(View.GONE);
			break;
		case R.id.image_right:
			ll_type.setVisibility(View.GONE);
			image_left.setVisibility(View.VISIBLE);
			break;

		// Each of the four tiles opens TabHostActivity, with a "tabhost" extra of "one" through
		// "four" that picks the tab.
		case R.id.re_1:
			Intent myIntent = new Intent(this, TabHostActivity.class);
			myIntent.putExtra("tabhost", "one");
			startActivity(myIntent);
			break;
		case R.id.re_2:
			Intent myIntent1 = new Intent(this, TabHostActivity.class);
			myIntent1.putExtra("tabhost", "two");
			startActivity(myIntent1);
			break;
		case R.id.re_3:
			Intent myIntent2 = new Intent(this, TabHostActivity.class);
			myIntent2.putExtra("tabhost", "three");
			startActivity(myIntent2);
			break;
		case R.id.re_4:
			Intent myIntent3 = new Intent(this, TabHostActivity.class);
			myIntent3.putExtra("tabhost", "four");
			startActivity(myIntent3);
			break;
		default:
			break;
		}
	}

	/**
	 * Time of the last back press that showed the hint; it starts at 0, so the first press always
	 * shows it.
	 */
	private long prev_ms;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long _ms = System.currentTimeMillis();
			// Example: a press at t=10000 shows the hint and stores 10000; a second press at
			// t=11500 is 1500 ms later, not over 3000, so the app exits.
			if (_ms - prev_ms > 3000) {
				Toast.makeText(this, "再按一次回退键退出程序", Toast.LENGTH_SHORT).show();
				prev_ms = _ms;
			} else {
				// 结束程序
				Destroy.exit();
				finish();
			}
			// Consuming the key stops the first press from finishing the activity.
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
		// Forwards destruction to the MapView after the map and the lists are cleared.
		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	/**
	 * 地图缩放监听事件
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Each camera change adds the stored shop markers and a new center marker to the map
		// again.
		resetMarks();
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		resetMarks();
	}

	/**
	 * 重新添加商家标记和中心点标记
	 */
	private void resetMarks() {
		map.getProjection();

		// Adds every stored shop marker first, then a new blue center marker at myLl.
		for (MarkerOptions marker : markerOptionsListall) {
			map.addMarker(marker);
		}
		// 最中点
		MarkerOptions myMarkerOptions = new MarkerOptions();
		myMarkerOptions.position(myLl);// 中心点
		myMarkerOptions.visible(true);// 是否可见
		myMarkerOptions.icon(
				BitmapDescriptorFactory
						.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
				.draggable(true);
		map.addMarker(myMarkerOptions);
	}

	/***
	 * 获取商家数据
	 **/
	class HttpClientPost2 extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Posts the stored latitude and longitude with cartype and serviceID. It returns
			// "success" only when the body parses and contains a data array; a literal "null"
			// body, a missing array or any exception gives "error".
			String url = params[0];
			String result = "";
			HashMap<String, File> files = new HashMap<String, File>();
			Map<String, String> text = new HashMap<String, String>();
			SharedFileUtil user = new SharedFileUtil(MainActivity.this);
			text.put("latitude", user.getData("latitude", ""));
			text.put("longitude", user.getData("longitude", ""));
			text.put("cartype", cartype);
			text.put("service", serviceID); // 服务id
			try {
				result = HttpHelper.post(url, text, files);
				JSONArray jsonArray = null;// json返回数据中的数据数组
				boolean isError = ("null".equals(result));

				if (!isError) {
					JSONObject jsonObject = new JSONObject(result);
					jsonArray = jsonObject.optJSONArray("data");
					if (jsonArray != null) {

						int length = jsonArray == null ? 0 : jsonArray.length();

						// Starts locaData from empty, so shop j's record and its marker titled
						// "newLL" + j share an index.
						if (locaData != null) {
							locaData.clear();
						}
						// 获取附近商家信息
						for (int i = 0; i < length; i++) {
							JSONObject obj = jsonArray.optJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("id", obj.optString("id"));
							map.put("name", obj.optString("name"));
							map.put("latitude", obj.optString("latitude"));
							map.put("longitude", obj.optString("longitude"));
							map.put("service", obj.optString("service"));// id
							map.put("distance", obj.optString("distans"));// 距离
							map.put("vip", obj.optString("vip"));// 用户级别
							locaData.add(map);
						}

						// 获取附近商家标记;
						// 给地图定标记

						for (int j = 0; j < locaData.size(); j++) {
							// A non-numeric coordinate throws here; the catch below then makes the
							// task return "error".
							Double lat1 = Double.parseDouble(locaData.get(j)
									.get("latitude").toString());
							Double lon1 = Double.parseDouble(locaData.get(j)
									.get("longitude").toString());

							LatLng wstLatlng = new LatLng(lat1, lon1);
							// Shop coordinates come in Baidu form and are converted to the AMap
							// system before the marker is placed.
							CoordinateConverter converter = new CoordinateConverter();
							converter.from(CoordinateConverter.CoordType.BAIDU);
							converter.coord(wstLatlng);
							LatLng ll2 = converter.convert();

							// vip "1" gives an orange marker and "2" a green one; any other value,
							// including empty, gives red. The title "newLL" + j is what
							// setInfoWindows matches on.
							String level = locaData.get(j).get("vip")
									.toString();
							if ("1".equals(level)) {
								MarkerOptions myMarkerOptions = new MarkerOptions()
										.position(ll2)// 中心点
										.title("newLL" + j)
										.icon(BitmapDescriptorFactory
												.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
								markerOptionsListall.add(myMarkerOptions);
							} else if ("2".equals(level)) {
								MarkerOptions myMarkerOptions = new MarkerOptions()
										.position(ll2)// 中心点
										.title("newLL" + j)
										.icon(BitmapDescriptorFactory
												.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
								markerOptionsListall.add(myMarkerOptions);
							} else {
								MarkerOptions myMarkerOptions = new MarkerOptions()
										.position(ll2)// 中心点
										.title("newLL" + j)
										.icon(BitmapDescriptorFactory
												.defaultMarker(BitmapDescriptorFactory.HUE_RED));
								markerOptionsListall.add(myMarkerOptions);
							}
						}
						return "success";
					}
				} else {
					return "error";
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return "error";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On success this hides the overlay, draws the new markers through resetMarks and
			// closes the dialog; otherwise it shows a server-error toast and closes the same UI.
			if ("success".equals(result)) {
				loading.setVisibility(View.GONE);
				resetMarks();
				if (mDialog != null) {
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}

			} else {
				Toast.makeText(MainActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
				loading.setVisibility(View.GONE);
				if (mDialog != null) {
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
			}

		}

	}

	/***
	 * 获取轮播图和服务
	 **/
	class HttpClientPost extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String result = "";
			HashMap<String, File> files = new HashMap<String, File>();
			Map<String, String> text = new HashMap<String, String>();
			// Only pId, set to cartype, is sent; if the request throws, result stays empty, and
			// onPostExecute treats that as an error.
			text.put("pId", cartype);
			try {
				result = HttpHelper.post(url, text, files);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Example: the body "null" or an empty string takes the error branch with a toast;
				// any other text is parsed as JSON.
				boolean isError = ("null".equals(result)) || result.length() == 0;
				if (!isError) {
					JSONObject json = new JSONObject(result);
					JSONArray imglist = json.optJSONArray("imglist");

					// 轮播图
					if (imglist != null && imglist.length() > 0) {
						int lengthI = imglist == null ? 0 : imglist.length();
						for (int i = 0; i < lengthI; i++) {
							JSONObject obj = imglist.optJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("id", obj.optString("id"));
							map.put("image", obj.optString("image"));
							datalist.add(map);
						}
						// Old dots are removed before new ones are built, so the dot count matches
						// the images.
						viewgroup.removeAllViews();
						imageviews = setGalleryIndex(viewgroup, datalist.size());
						mgallery.setAdapter(new MGalleryAdapter(
								MainActivity.this, datalist));// 轮播图
					}

					JSONArray optionlist = json.optJSONArray("optionlist");// 服务
					if (optionlist != null) {
						// Services are appended to listService, and the one at index 0 sets the
						// default serviceID.
						int lengthS = optionlist == null ? 0 : optionlist
								.length();

						for (int i = 0; i < lengthS; i++) {
							JSONObject obj2 = optionlist.optJSONObject(i);
							HashMap<String, Object> map2 = new HashMap<String, Object>();
							map2.put("id", obj2.optString("id"));
							map2.put("name", obj2.optString("name"));
							map2.put("cover", obj2.optString("cover"));
							listService.add(map2);

							// The first service becomes the default filter, so loadShops has a
							// service id even before the user taps a row.
							if (i == 0) {
								serviceID = obj2.optString("id");
							}
						}
						// setDatas keeps a reference to listService, so later clears of that list
						// also empty the adapter.
						adpterService.setDatas(listService);
						mListView.setAdapter(adpterService);
					}

					// The notice request starts after each homepage response that is not an error;
					// its doInBackground adds "0" to complete the type parameter.
					HttpclientPosts httpclientPosts = new HttpclientPosts();// 公告
					httpclientPosts
							.execute(new String[] { "http://203.0.113.1:8083/carmarket/"
									+ "interface/user/announcementDetail.do?type=" });
					loading.setVisibility(View.GONE);
					if (mDialog != null) {
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
					}
				} else {
					loading.setVisibility(View.GONE);
					if (mDialog != null) {
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
					}
					Toast.makeText(MainActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	// 得到公告消息
	class HttpclientPosts extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String responseString = "error";
			try {
				// GET with type=0; if it throws, the task returns "error".
				responseString = HttpHelper.get(url + "0");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			boolean isError = ("error".equals(result));
			try {
				if (!isError) {
					JSONObject jsonObject = new JSONObject(result);
					// getJSONArray throws when "data" is missing; the catch below then leaves the
					// notice text unchanged.
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					if (jsonArray.length() != 0) {
						noticeInfo = "";
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							// Announcements are joined with seven trailing spaces each; for
							// example, "A" and "B" give "A       B       ", which is then sent to
							// the handler as message 199.
							noticeInfo = noticeInfo
									+ obj.getString("announcement")
									+ "       ";
						}
						// 发送消息给主线程
						handler.sendEmptyMessage(199);

					}
				} else if (result == null) {
					Toast.makeText(MainActivity.this, "获取公告信息失败", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MainActivity.this, "获取公告信息失败", Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

	}

	// 更新公告
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Only message 199 is handled: it copies noticeInfo into the scrolling text view.
			if (msg.what == 199) {
				horizontalTextView.setText(noticeInfo);
			}

		};
	};

	/**
	 * Shows each service's name and cover image. getCount reads the list given to setDatas, so
	 * setDatas must run before the adapter is attached.
	 */
	private class ServiceAdapter extends BaseAdapter {
		/** 服务数据列表 */
		private ArrayList<HashMap<String, Object>> list;
		private LayoutInflater inflater;
		private int selectedPosition = -1;// 选中的位置
		private Context ctx;

		public ServiceAdapter(Context ctx) {
			this.ctx = ctx;
			inflater = LayoutInflater.from(ctx);
		}

		public void setDatas(ArrayList<HashMap<String, Object>> list) {
			this.list = list;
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

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates the row and caches its views in a ViewHolder only when no recycled view is
			// offered; recycled rows reuse the cached holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item18, null);
				holder = new ViewHolder();

				holder.image_1 = (ImageView) convertView
						.findViewById(R.id.image_1);
				holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);

				holder.ll_main = (LinearLayout) convertView
						.findViewById(R.id.ll_main);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, Object> map = list.get(position);
			holder.tv_1.setText(map.get("name").toString());
			// The cover value is a path appended to the image host, loaded with the shared list
			// display options.
			imageLoader.displayImage("http://203.0.113.1:2121"
					+ map.get("cover").toString(), holder.image_1, options);

			return convertView;

		}

		private class ViewHolder {
			ImageView image_1;// 图标
			TextView tv_1;// 名称
			LinearLayout ll_main;
		}
	}

	@Override
	public void onLocationChanged(AMapLocation location) {

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the default marker-click handling to the map.
		return false;
	}

	/***
	 * 弹出窗口
	 **/
	@Override
	public View getInfoContents(Marker marker) {
		// Both InfoWindowAdapter callbacks return the same custom view from setInfoWindows.
		return setInfoWindows(marker);
	}

	@Override
	public View getInfoWindow(final Marker marker) { // 自定义InfoWindow View
		return setInfoWindows(marker);
	}

	/***
	 * 弹出视图显示
	 ***/
	private View setInfoWindows(Marker marker) {
		// The shop is found by comparing the marker's title with the stored options, then reading
		// locaData at the same index. The blue center marker has no title, so nothing matches and
		// all fields stay empty.
		String title = marker.getTitle();

		marker.getIcons();
		String name = "";
		String distance = "";
		String services = "";
		for (int i = 0; i < markerOptionsListall.size(); i++) {

			if (markerOptionsListall.get(i).getTitle().equals(title)) {
				name = locaData.get(i).get("name").toString();
				distance = locaData.get(i).get("distance").toString();
				services = locaData.get(i).get("service").toString();
				shopId = locaData.get(i).get("id").toString();
			}
		}

		StringBuffer buffer = new StringBuffer();
		// The shop's comma-separated service ids become names. For example, "3,5", where id 3 is
		// named A and id 5 is named B, gives "A B ".
		String[] str_result = services.split(",");
		for (int j = 0; j < str_result.length; j++) {
			for (int m = 0; m < listService.size(); m++) {
				if (str_result[j].equals(listService.get(m).get("id")
						.toString())) {
					buffer.append(listService.get(m).get("name").toString()
							+ " ");
				}

			}
		}

		final View infoContent = getLayoutInflater().inflate(R.layout.selectdept_4, null);

		TextView tv_company = (TextView) infoContent
				.findViewById(R.id.tv_company);
		TextView tv_distants = (TextView) infoContent
				.findViewById(R.id.tv_distants);
		TextView tv_service = (TextView) infoContent
				.findViewById(R.id.tv_service);

		// tv_go跳转
		TextView mTvGo = (TextView) infoContent.findViewById(R.id.tv_go);
		// Opens the shop detail page with whatever shopId holds when the link is tapped, and a
		// mapJoin extra of 1.
		mTvGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this,
						ShangJiaXinXiActivity.class);
				intent.putExtra("shopId", shopId);
				intent.putExtra("mapJoin", 1);
				MainActivity.this.startActivity(intent);
			}
		});

		// 显示距离
		if ("".equals(distance)) {
			tv_company.setText("加载失败,请稍后再试!");
			tv_distants.setText("加载失败,请稍后再试!");
			tv_service.setText(buffer.toString());
		} else {
			// Distance is parsed as a double; the two-decimal rounding below only changes how it
			// is shown.
			double d = Double.parseDouble(distance);
			BigDecimal b = new BigDecimal(d);
			// Rounding is BigDecimal.ROUND_HALF_UP, so the distance keeps two decimals. For
			// example, 2.346 shows as 2.35 and 3.14159 as 3.14.
			double dis = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			tv_company.setText(name);
			tv_distants.setText("" + dis);
			tv_service.setText(buffer.toString());
		}

		/** 点击view消失 */
		infoContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the window hides it.
				if (infoContent.getVisibility() == View.VISIBLE) {
					infoContent.setVisibility(View.GONE);
				}
			}
		});

		// Each time a window is built, this posts currNo 1, the shop id and the stored user id;
		// the reply's vip value picks the toast.
		SharedFileUtil user = new SharedFileUtil(MainActivity.this);
		RequestParams params = new RequestParams();
		params.put("currNo", "1");
		params.put("shopid", shopId);
		params.put("userId", user.getData("userid", ""));
		AsyncHttpHelper.getInstance().post("http://203.0.113.1:8083/carmarket/"
				+ "interface/tbOrdinaryUser/shopUserInfo.do?", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						JSONObject json = response.optJSONObject("data");
						String vip = json.optString("vip");
						// vip "1" shows the certified-member toast and "2" the escort-member
						// toast; any other value shows the ordinary-member caution.
						if ("1".equals(vip)) {
							Toast.makeText(MainActivity.this, "认证会员，放心交易", Toast.LENGTH_LONG)
									.show();
						} else if ("2".equals(vip)) {
							Toast.makeText(MainActivity.this, "护航会员，大胆交易", Toast.LENGTH_LONG)
									.show();
						} else {
							Toast.makeText(MainActivity.this, "普通会员，谨慎交易", Toast.LENGTH_LONG)
									.show();
						}

					}

				});
		return infoContent;

	}

}

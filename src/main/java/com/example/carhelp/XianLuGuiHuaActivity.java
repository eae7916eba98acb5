/*
 * Plans a driving route from the user's stored position to a destination passed in the intent
 * extras and draws it on a 2D map. Both points are converted from the BAIDU coordinate type, then
 * a route search runs asynchronously. Its listener draws the first returned path or shows a toast
 * for the error code. A progress dialog covers the whole search, and the MapView receives each
 * activity lifecycle call it needs.
 */
package com.example.carhelp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.overlay.DrivingRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.example.carhelp.tools.SharedFileUtil;

/**
 * 驾车路线规划页面
 * 
 */
public class XianLuGuiHuaActivity extends Activity implements View.OnClickListener {
	private ImageView image_1;
	private AMap aMap;
	private MapView mMapView;
	private DriveRouteResult driveRouteResult;
	private double longitude;
	private LatLng myLatLng;
	private RouteSearch routeSearch;
	/**
	 * myLl and endLl hold the converted start and destination, while myLatLng keeps the raw stored
	 * position from before conversion.
	 */
	private LatLng myLl;
	private LatLng endLl;
	private double latitude;
	private ProgressDialog dialog;
	private SharedFileUtil user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xianluguihua);
		// The dialog is shown first and dismissed on the missing-location exit, on every route
		// outcome and in onDestroy.
		dialog = ProgressDialog.show(this, "提示", "正在规划前往商家的路线...");
		setViews();
		// The destination comes from the intent, and a missing extra defaults to 0.
		latitude = getIntent().getDoubleExtra("latitude", 0);
		longitude = getIntent().getDoubleExtra("longitude", 0);
		// 在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
		mMapView.onCreate(savedInstanceState);

		user = new SharedFileUtil(this);
		// The stored position is kept as strings. An empty latitude ends the screen before the map
		// is used, and Double.parseDouble below throws NumberFormatException on any non-numeric
		// stored value.
		if (user.getData("latitude", "").length() == 0) {
			Toast.makeText(this, "无法获取您的位置，请稍后重试", Toast.LENGTH_SHORT).show();
			dialog.dismiss();
			finish();
			return;
		}
		// 初始化地图
		if (aMap == null) {
			aMap = mMapView.getMap();
		}
		myLatLng = new LatLng(Double.parseDouble(user.getData("latitude", "")),
				Double.parseDouble(user.getData("longitude", "")));
		// Both points are converted from the BAIDU coordinate type, so the stored values and the
		// intent extras are read as being in that system.
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.BAIDU);
		converter.coord(myLatLng);
		myLl = converter.convert();
		
		CoordinateConverter converter2 = new CoordinateConverter();
		converter2.from(CoordinateConverter.CoordType.BAIDU);
		converter2.coord(new LatLng(latitude,longitude));
		endLl = converter2.convert();
		
		LatLonPoint start = new LatLonPoint(myLl.latitude, myLl.longitude);
		LatLonPoint end = new LatLonPoint(endLl.latitude, endLl.longitude);
		RouteSearch.FromAndTo from = new RouteSearch.FromAndTo(start, end);
		routeSearch = new RouteSearch(this);
		// The query uses mode 0, with no waypoints, no avoided areas and an empty avoided road.
		// Its result arrives in onDriveRouteSearched.
		RouteSearch.DriveRouteQuery drive = new RouteSearch.DriveRouteQuery(from, 0, null, null, "");
		routeSearch.calculateDriveRouteAsyn(drive);
		routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
			
			@Override
			public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int errorCode) {
				
			}
			
			@Override
			public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
				// Only code 1000 with at least one path draws a route. Codes 1802, 1804 and 1806
				// share the network message, 1002 gets its own message, and any other code is
				// shown in the toast.
				if (errorCode == 1000) {
					if (result != null && result.getPaths() != null
							&& result.getPaths().size() > 0) {
						driveRouteResult = result;
						DrivePath drivePath = driveRouteResult.getPaths()
								.get(0);
						
						// clear() removes every overlay, including the blue start marker added in
						// onCreate. The route overlay then adds its own start and end points.
						aMap.clear();
						DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
								XianLuGuiHuaActivity.this, aMap, drivePath,
								driveRouteResult.getStartPos(),
								driveRouteResult.getTargetPos());
						drivingRouteOverlay.removeFromMap();
						drivingRouteOverlay.addToMap();
						// The camera is fitted to the whole route, replacing the zoom-15 view set
						// in onCreate.
						drivingRouteOverlay.zoomToSpan();
						dialog.dismiss();
					} else {
						Toast.makeText(XianLuGuiHuaActivity.this, "对不起，没有搜索到相关数据！", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				} else if (errorCode == 1802 || errorCode == 1804 || errorCode == 1806) {
					Toast.makeText(XianLuGuiHuaActivity.this, "搜索失败,请检查网络连接！", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				} else if (errorCode == 1002) {
					Toast.makeText(XianLuGuiHuaActivity.this, "key验证无效！", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				} else {
					Toast.makeText(
							XianLuGuiHuaActivity.this,
							"未知错误，请稍后重试!错误码为" + errorCode,
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
				dialog.dismiss();
			}
			
			@Override
			public void onBusRouteSearched(BusRouteResult busRouteResult, int errorCode) {
				
			}
		});
		// The first view is centred on the converted start at zoom 15 and lasts until a route is
		// drawn.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLl, 15));

		LatLng latLng = myLl;
		MarkerOptions otMarkerOptions = new MarkerOptions();
		otMarkerOptions.position(latLng);
		otMarkerOptions.visible(true);
		otMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)).draggable(true); 
		aMap.addMarker(otMarkerOptions);

		image_1.setOnClickListener(this);
	}

	private void setViews() {
		mMapView = (MapView) findViewById(R.id.mapView);
		image_1 = (ImageView) findViewById(R.id.image_1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_1:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The MapView needs each lifecycle call forwarded, and these overrides keep it in step
		// with the activity.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here covers the activity closing while the search is still running.
		dialog.dismiss();
		mMapView.onDestroy();
	}
}

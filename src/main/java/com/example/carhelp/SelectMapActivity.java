/*
 * Lets the user pick a point on an AMap 2D map and forwards it to FaBuXuQiu2Activity. The map
 * opens on the stored position, converted from Baidu to AMap coordinates and marked. Each tap
 * replaces the marker, records the tapped latitude and longitude, and starts an asynchronous
 * reverse geocode behind a progress dialog. onRegeocodeSearched closes that dialog after toasting
 * the address. The select button sends the recorded point together with the type, name, carid and
 * carType extras received at launch. Each activity lifecycle callback is passed on to the MapView.
 */
package com.example.carhelp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.SharedFileUtil;

public class SelectMapActivity extends Activity  implements GeocodeSearch.OnGeocodeSearchListener {
    private MapView mMapView = null;
    private AMap aMap;
    ImageView im_map_back ;
    TextView tv_select ;
    private LatLng myLatLng;
    private LatLng myLl;
    private BitmapDescriptor bitmap;
    /**
     * These hold tapped coordinates in AMap space. Both stay 0.0 until the first tap, so selecting
     * before tapping forwards 0.0, 0.0.
     */
    double latitude;
    double longitude;
    private GeocodeSearch geocoderSearch ;
    private SharedFileUtil user;
    private ProgressDialog mDialog ;
    private String address = "" ;
    String sid;
    String name;
    String carid;
    String carType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectmap);
        Destroy.addActivity(SelectMapActivity.this);
        user = new SharedFileUtil(SelectMapActivity.this);
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.onCreate(savedInstanceState); // 此方法必须调用
        if (aMap == null) {
            aMap = mMapView.getMap();
        }

        // The stored strings are parsed directly, so an empty or missing stored value makes
        // parseDouble throw NumberFormatException inside onCreate.
        myLatLng = new LatLng(Double.parseDouble(user.getData("latitude",""))
                ,Double.parseDouble(user.getData("longitude",""))); // 自己位置


        // 将保存的百度坐标转换为高德地图坐标
        CoordinateConverter converter = new CoordinateConverter();
        // 待转换坐标类型
        converter.from(CoordinateConverter.CoordType.BAIDU);
        converter.coord(myLatLng);
        // 执行转换操作 ,返回的结果赋值给myLl
        myLl = converter.convert();
        // 地图移动至具体经纬度位置
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLl, 17));
        // 设置缩放级别
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15.0f));


        // 在地图上添加Marker，并显示,包含位置，BitmapDescriptor，draggable(是否可拖)三部分
        MarkerOptions markerOptions = new MarkerOptions();
        // Only this first marker uses the converted point; later taps use the map's own
        // coordinates unchanged. The two camera moves above leave the map centred on myLl at zoom
        // 15.
        markerOptions.position(myLl);
        markerOptions.visible(true);
        BitmapDescriptorFactory bdf = new BitmapDescriptorFactory();
        markerOptions
                .icon(bdf.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                .draggable(true);
        aMap.addMarker(markerOptions);

        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        // 自定义Marker图标
        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.ico_area1);

        // 对地图添加一个点击事件
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The tap is stored in the fields read by the select button. aMap.clear then
                // removes every overlay, including the starting marker, before the new marker is
                // added.
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                // 清除以前的覆盖物
                aMap.clear();
                LatLng mlatLng = new LatLng(latitude,longitude);
                // 地图上添加一个marker
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(mlatLng);
                markerOptions.visible(true);
                BitmapDescriptorFactory bdf = new BitmapDescriptorFactory();
                markerOptions
                        .icon(bdf.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                        .draggable(true);
                aMap.addMarker(markerOptions);

                // A new dialog is shown for each tap and is closed in onRegeocodeSearched on both
                // the success and the failure path.
                mDialog = ProgressDialog.show(SelectMapActivity.this, "正在查询", "正在查询地址,请稍后...");
                // Reverse-geocodes within a 100-metre radius, giving the point in AMap
                // coordinates; the result arrives through onRegeocodeSearched.
                RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude,longitude), 100,
                        GeocodeSearch.AMAP);
                geocoderSearch.getFromLocationAsyn(query);
            }
        });
        // The type extra is kept as sid and forwarded again under type, alongside the other three
        // extras, so FaBuXuQiu2Activity receives them unchanged.
        sid = getIntent().getStringExtra("type");
        name = getIntent().getStringExtra("name");
        carid = getIntent().getStringExtra("carid");
        carType= getIntent().getStringExtra("carType");
        im_map_back = (ImageView) findViewById(R.id.im_map_back);
        tv_select = (TextView) findViewById(R.id.tv_select);
        im_map_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
        tv_select.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent it = new Intent(SelectMapActivity.this,FaBuXuQiu2Activity.class);
                it.putExtra("lat", latitude);
                it.putExtra("lng", longitude);
                it.putExtra("type", sid);
                it.putExtra("name", name);
                it.putExtra("carid", carid);
                it.putExtra("carType", carType);
                startActivity(it);
                // Finishing after the launch removes this picker from the back stack.
                finish();
            }
        });


    }

    /**
     * Only reverse queries are issued, so forward geocode results are ignored.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Both 1000 and 0 are accepted as success codes. The formatted address is only toasted and
        // kept in the address field.
        if (rCode == 1000 || rCode == 0) {
            address = result.getRegeocodeAddress().getFormatAddress();
            Toast.makeText(SelectMapActivity.this, address, Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(SelectMapActivity.this, "查询失败，请稍后尝试重新查询...", Toast.LENGTH_SHORT).show();
        }
        mDialog.dismiss();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs each lifecycle event forwarded. onCreate, onResume, onPause,
        // onSaveInstanceState and onDestroy all pass theirs on, each after calling super.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    /**
     * Back finishes the activity and consumes the key. The menu key is consumed with no action,
     * and all other keys go to the default handler.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        if(keyCode==KeyEvent.KEYCODE_MENU){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

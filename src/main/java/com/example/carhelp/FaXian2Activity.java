/*
 * Shows products in a grid, fetched page by page as JSON over HTTP and grouped by vehicle type and
 * category. onCreate wires the views and calls getTitles, which fetches the category list, builds
 * one scrollable tab per category and then calls initData. initData posts the current titleID,
 * cartype and page and appends the returned rows to the shared list, which a new GrideViewAdapter
 * shows in the grid. Tab clicks, the two type switches in onClick and the tv_all label each reset
 * or advance page and list before requesting again. The stored role decides what the top-left icon
 * and the city label do.
 */
package com.example.carhelp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.Shop.FaBuChanPinActivityS;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.MyGridViewBut;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.SharedFileUtil;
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

@SuppressLint("ResourceAsColor") 
public class FaXian2Activity extends Activity implements View.OnClickListener{

	ImageView image_1;
	ImageView image_2;
	ImageView iv_1;
	ImageView iv_2;
	TextView tv_a1;
	TextView tv_a2;
	LinearLayout ll_sy;
	LinearLayout ll_cy;
	ImageView image_left;
	ImageView image_right;
	HorizontalScrollView hro_1;
	LinearLayout mRadioGroup_content;
	GrideViewAdapter daptZuiXin;
	ImageView image_home;
	RelativeLayout loading;
	TextView tv_city;
	/**
	 * Off/on icon pairs for the two type switches; onClick puts the "On" icon on the selected type
	 * and the plain icon on the other.
	 */
	private int icon1 = R.drawable.classify1;
	private int icon1On = R.drawable.classify1_on;
	private int icon2 = R.drawable.classify2;
	private int icon2On = R.drawable.classify2_on;
    /**
     * Both widths are set in getTitles, where each tab is given a quarter of the screen width.
     */
    int mScreenWidth = 0;
    int mItemWidth = 0;
    /**
     * Index of the selected tab; it indexes both tabTitle and listTile, which are filled in the
     * same order.
     */
    int columnSelectIndex = 0;
    String[] tabTitle;
    MyGridViewBut gridview;
    SharedFileUtil user;
    String role = "";
    /**
     * Category id sent as "id" by initData; set from the first title on each getTitles response
     * and changed by tab clicks.
     */
    String titleID = "";
    TextView tv_all;
    /**
     * Rows accumulated across pages; the adapter holds this same object, so clearing it and
     * calling notifyDataSetChanged empties the grid at once.
     */
    private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * One map per category with keys "id" and "iname"; each entry's position equals its tab's tag.
     */
    private ArrayList<HashMap<String,Object>> listTile= new ArrayList<HashMap<String, Object>>();
    /**
     * 1-based page index sent as pageIndex; tv_all increments it and any tab or type change resets
     * it to 1.
     */
    int page = 1;
    /**
     * Horizontal scroll offset in pixels for the tab strip, changed only by the two arrow buttons.
     */
    int indexright = 0;
    private int backIcon = R.drawable.top_btn_back;
    /**
     * Vehicle type, "1" or "2", switched by ll_sy / ll_cy; it is sent as "type" and passed to the
     * publish screen.
     */
    String cartype = "1";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faxian2);
		Destroy.addActivity(this);
		loading = (RelativeLayout) findViewById(R.id.loading);
		// The overlay stays up until the first request chain ends: getTitles failing or returning
		// no titles, or an initData response.
		loading.setVisibility(View.VISIBLE);
		user = new SharedFileUtil(this);
		role = user.getData("role", "");
		image_left = (ImageView) findViewById(R.id.image_left);
		image_right = (ImageView) findViewById(R.id.image_right);
		mRadioGroup_content = (LinearLayout) findViewById(R.id.mRadioGroup_content2);
		hro_1 = (HorizontalScrollView) findViewById(R.id.hro_1);
		tv_city = (TextView) findViewById(R.id.tv_city);
		image_home = (ImageView) findViewById(R.id.image_home);
		// Only roles "1" and "0" change the icon or label; any other stored value keeps the layout
		// defaults, and the click handlers below then do nothing.
		if("1".equals(role)){
			image_home.setBackgroundResource(backIcon);
			tv_city.setText("发布");
		}else if("0".equals(role)){
			tv_city.setText(user.getData("city", ""));
		}
		image_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Role "1" closes this screen, while role "0" opens MainActivity on top without
				// finishing this one.
				if("1".equals(role)){
					finish();
				}else if("0".equals(role)){
					Intent intent = new Intent(FaXian2Activity.this,MainActivity.class);
					startActivity(intent);
				}
			}
		});
		tv_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The publish screen opens only for role "1" when the stored isManufactor is
				// exactly "1"; an empty or any other value shows the same long toast instead.
				if("1".equals(role)){
					SharedFileUtil util = new SharedFileUtil(FaXian2Activity.this);
					if(!"".equals(util.getData("isManufactor", ""))){
						if("1".equals(util.getData("isManufactor", ""))){
							Intent intent = new Intent(FaXian2Activity.this,FaBuChanPinActivityS.class);
							intent.putExtra("cartype", cartype);
							startActivity(intent);
						}else{
							Toast.makeText(FaXian2Activity.this, "对不起，您不是认证厂家，请联系QQ10000或拨打010-55501234开通认证", Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(FaXian2Activity.this, "对不起，您不是认证厂家，请联系QQ10000或拨打010-55501234开通认证", Toast.LENGTH_LONG).show();
					}
					
				}
			}
		});
		image_1 = (ImageView) findViewById(R.id.image_1);
		image_2 = (ImageView) findViewById(R.id.image_2);
		iv_1 = (ImageView) findViewById(R.id.iv_1 );
		iv_2 = (ImageView) findViewById(R.id.iv_2);
		tv_a1 = (TextView) findViewById(R.id.tv_a1);
		tv_a2 = (TextView) findViewById(R.id.tv_a2);
		ll_sy = (LinearLayout) findViewById(R.id.ll_sy);
		ll_cy = (LinearLayout) findViewById(R.id.ll_cy);
		ll_sy.setOnClickListener(this);
		ll_cy.setOnClickListener(this);
		image_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The offset is tracked here rather than read from the view. It starts at 0 and
				// moves 300 px per press, kept within the scroll view's range.
				indexright = Math.max(0, indexright - 300);
				hro_1.smoothScrollTo(indexright, 0);
			}
		});
		image_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The upper bound is content width minus viewport width. Example: a 1200 px strip
				// in a 720 px view gives a bound of 480, so from 300 a press lands on min(600,
				// 480) = 480; a strip narrower than the view gives a bound of 0.
				indexright = Math.min(indexright + 300, Math.max(0, mRadioGroup_content.getWidth() - hro_1.getWidth()));
				hro_1.smoothScrollTo(indexright, 0);
			}
		});
		
		tv_all = (TextView) findViewById(R.id.tv_all);
		gridview = (MyGridViewBut) findViewById(R.id.gridview);
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT)); //     设置点击listview或gridview时上下左右的颜色黄色会覆盖所设置的颜色。改成透明的。
		// Grid item clicks do nothing; a product opens only through the image click set in
		// GrideViewAdapter.getView.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		tv_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press requests the next page, and initData appends its rows to list rather
				// than replacing them; the loading overlay is not shown for these requests.
				page++;
				initData(page);
			}
		});
		getTitles();
	}
	public void getTitles(){
		RequestParams params = new RequestParams();
		// The title request sends an empty parameter set, so cartype is not part of it.
		AsyncHttpHelper.getInstance().post("http://203.0.113.1:8083/carmarket/interface/user/Preferentialist.do?", params, new JsonHttpResponseHandler (){
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				JSONArray typelist = response.optJSONArray("typelist");
				// A missing or empty typelist builds no tabs and requests no items; loading is
				// then hidden here.
				if(typelist != null && typelist.length() > 0){
					int size = 0;
					if(typelist == null){
						size = 0;
					}else{
						size = typelist.length();
					}
					// tabTitle is reallocated on every response, while listTile keeps growing
					// unless cleared first, as onClick does.
					tabTitle = new String[size];
					for(int i = 0 ; i < size;i++){
						JSONObject temp = typelist.optJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id",temp.optString("id"));
						map.put("iname",temp.optString("iname"));
						tabTitle[i] = temp.optString("iname");
						listTile.add(map);
						if(i == 0){
							// The first title's id becomes the default category, and its tab the
							// selected one, for the initData call after the tabs are built.
							titleID = temp.optString("id");
							columnSelectIndex = 0;
						}
					}
			        mScreenWidth = getWindowsWidth(FaXian2Activity.this);
			        // Example: a 1080 px screen gives 270 px tabs, and with 8 px margins on each
			        // side four tabs need 1144 px, so the strip scrolls.
			        mItemWidth = mScreenWidth / 4; // 一个Item宽度为屏幕的1/4
			        // Removing old tabs first lets a type switch replace the strip instead of
			        // adding to it.
			        mRadioGroup_content.removeAllViews();
			        for (int i = 0; i < tabTitle.length; i++) {
			            String title = tabTitle[i];
			            LinearLayout.LayoutParams menu_params = new LinearLayout.LayoutParams(mItemWidth,LinearLayout.LayoutParams.MATCH_PARENT);
			            menu_params.leftMargin = 8;
			            menu_params.rightMargin = 8;
			            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			            LinearLayout radio_button = new LinearLayout(FaXian2Activity.this);
			            radio_button.setOrientation(LinearLayout.VERTICAL);
			            radio_button.setBackgroundResource(R.drawable.radio_buttong_bg); // 设置背景选择器
			            // The tag stores the tab index, which the click handler parses back to
			            // look up listTile.
			            radio_button.setTag(i); // 设置子标签的索引值
			            radio_button.setClickable(true);
			            radio_button.setFocusable(true);
			            TextView text = new TextView(FaXian2Activity.this);
			            text.setTextColor(getResources().getColorStateList(R.drawable.radio_text_bg)); // 设置字体颜色
			            text.setGravity(Gravity.CENTER);
			            text.setText(title);
			            text.setDuplicateParentStateEnabled(true); // 需要设置该项，才能够更新字体的颜色
			            text.setGravity(Gravity.CENTER);
			            if (columnSelectIndex == i) { // 设置默认的字体颜色
			                radio_button.setSelected(true);
			            }
			            radio_button.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                    // Deselects every other tab and selects the clicked one. It then
			                    // switches to that tab's category id, resets page to 1 and empties
			                    // the grid before requesting, so rows from two categories never
			                    // mix.
			                    int len = mRadioGroup_content.getChildCount();
			                    for (int i = 0; i < len; i++) {
			                        View child = mRadioGroup_content.getChildAt(i);
			                        if (child != v){
			                            child.setSelected(false);
			                        }else {
			                            columnSelectIndex = Integer.parseInt(child.getTag().toString());
			                            child.setSelected(true);
			                            if(listTile.size()>0){
			                            	titleID = listTile.get(columnSelectIndex).get("id").toString();
			                            	page=1;
	                            			list.clear();
			                            	if(daptZuiXin!=null){
			                            		daptZuiXin.notifyDataSetChanged();
			                            	}
			                            	initData(page);
			                            }
			                        }
			                    }
			                }
			            });
			            radio_button.addView(text, param);
			            mRadioGroup_content.addView(radio_button, menu_params);
			        }
					// Loads the first page for the default category; page is 1 here unless tv_all
					// raised it earlier without a reset.
					initData(page);
				}else{
					loading.setVisibility(View.GONE);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				// On failure only the overlay is hidden; any tabs and rows already shown stay as
				// they were.
				loading.setVisibility(View.GONE);
			}
		});
	}
	private void initData(int page) {
		SharedFileUtil user = new SharedFileUtil(this);
		RequestParams params = new RequestParams();
		// userId defaults to an empty string when nothing is stored; role is always sent as "0",
		// whatever the stored role is.
		params.put("userId", user.getData("userid", ""));
		params.put("role", "0");
		params.put("id", titleID);
		params.put("type", cartype);
		params.put("pageIndex", ""+page);
		AsyncHttpHelper.getInstance().post("http://203.0.113.1:8083/carmarket/interface/user/Prelist.do?", params, new JsonHttpResponseHandler (){
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				List<HashMap<String, Object>> listtemp = new ArrayList<HashMap<String,Object>>();
				// A missing preflist gives zero rows, yet the adapter is still rebuilt and the
				// overlay hidden below.
				JSONArray typelist = response.optJSONArray("preflist");
				int size = 0;
				if(typelist == null){
					size = 0;
				}else{
					size = typelist.length();
				}
				for(int i = 0 ; i < size;i++){
					JSONObject temp = typelist.optJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					// optString yields an empty string for absent keys, so every value stored here
					// is non-null and the toString calls in getView cannot meet null.
					map.put("id",temp.optString("id"));
					map.put("MerchantID",temp.optString("MerchantID"));
					map.put("tv_title",temp.optString("com"));
					map.put("tv_modle",temp.optString("model"));
					map.put("tv_price",temp.optString("price"));
					map.put("tv_price2",temp.optString("dis_price"));
					map.put("image_1",temp.optString("url"));
					listtemp.add(map);
				}
				// Appending is what makes paging accumulate; a new adapter is built on each
				// response, wrapping this same list object.
				list.addAll(listtemp);
				daptZuiXin = new GrideViewAdapter(getApplicationContext(), list,FaXian2Activity.this);
				gridview.setAdapter(daptZuiXin);
				loading.setVisibility(View.GONE);
				
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				loading.setVisibility(View.GONE);
			}
		});
	}

    /**
     * Binds each row map to gridview_item: title, model, two prices and an image loaded through
     * the universal image loader with the list display options.
     */
    public class GrideViewAdapter extends BaseAdapter {
        /**
         * This is the activity's own list, so clears and appends made there show up here after
         * notifyDataSetChanged or a new adapter.
         */
        ArrayList<HashMap<String, Object>> list = null;
        protected ImageLoader imageLoader = ImageLoader.getInstance();
        private Context context;
        DisplayImageOptions options;
        Activity activity;
        /**
         * One holder field is reused for every getView call and is reloaded from the view's tag
         * when a view is recycled.
         */
        private ViewHolder holder;

        class ViewHolder {
            TextView tv_title;
            ImageView image_1;
            TextView tv_modle;
            TextView tv_price;
            TextView tv_price2;
        }

        public GrideViewAdapter(Context context, ArrayList<HashMap<String, Object>> list, Activity activity) {
            this.list = list;
            this.context = context;
            this.activity = activity;
            options = Options.getListOptions(R.drawable.shopzwf);
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public Object getItem(int position) {
        	return null;
        }

        @Override
        public long getItemId(int position) {
        	return 0;
        }

        @SuppressLint("InflateParams") @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New views are inflated once and their child lookups cached in the tag; recycled
            // views skip the inflation and lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item, null);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tv_modle = (TextView) convertView.findViewById(R.id.tv_modle);
                holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
                holder.tv_price2 = (TextView) convertView.findViewById(R.id.tv_price2);
                holder.image_1 = (ImageView) convertView.findViewById(R.id.image_1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap<String,Object> map = list.get(position);
            holder.tv_title.setText(map.get("tv_title").toString());
            holder.tv_modle.setText("型号:\t"+map.get("tv_modle").toString());
            // The keys are crossed: the tv_price view shows dis_price (stored as tv_price2), and
            // the tv_price2 view shows price.
            holder.tv_price.setText("￥"+map.get("tv_price2").toString());
            holder.tv_price2.setText("￥"+map.get("tv_price").toString());
            imageLoader.displayImage(map.get("image_1").toString(), holder.image_1, options);
            // The listener is set again on every bind and reads the position from the tag, so a
            // recycled view opens the row it now shows.
            holder.image_1.setTag(position);
            holder.image_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FaXian2Activity.this,ChanPinXiangQingActivity.class);
					// The product id of the tapped row is passed to the detail screen as
					// "chanpinid".
					intent.putExtra("chanpinid",list.get(Integer.parseInt(v.getTag().toString())).get("id").toString());
					startActivity(intent);
				}
			});
            return convertView;
        }
    }
	
	
	@Override
	public void onClick(View v) {
		// Both cases reset the same state: they clear the titles, set cartype, reset page, empty
		// the grid and refetch titles. Then they highlight the chosen type in orange and grey out
		// the other; the loading overlay is not shown again.
		switch (v.getId()) {
		case R.id.ll_sy:
			
			// listTile must be cleared before getTitles, since getTitles appends to it and tab
			// tags index it from 0.
			listTile.clear();
			cartype = "1";
			page = 1;
			list.clear();
			if(daptZuiXin!=null){
        		daptZuiXin.notifyDataSetChanged();
			}
			getTitles();
			tv_a1.setTextColor(Color.parseColor("#ff6422"));
			iv_1.setBackgroundResource(icon1On);
			image_1.setBackgroundColor(Color.parseColor("#ff6422"));
			tv_a2.setTextColor(Color.parseColor("#3c3c3c"));
			iv_2.setBackgroundResource(icon2);
			image_2.setBackgroundColor(Color.parseColor("#ffffff"));
			break;
		case R.id.ll_cy:
			listTile.clear();
			cartype = "2";
			page = 1;
			list.clear();
			if(daptZuiXin!=null){
        		daptZuiXin.notifyDataSetChanged();
			}
			getTitles();
			tv_a2.setTextColor(Color.parseColor("#ff6422"));
			iv_2.setBackgroundResource(icon2On);
			image_2.setBackgroundColor(Color.parseColor("#ff6422"));
			tv_a1.setTextColor(Color.parseColor("#3c3c3c"));
			iv_1.setBackgroundResource(icon1);
			image_1.setBackgroundColor(Color.parseColor("#ffffff"));
			break;

		default:
			break;
		}
	}
	/**
	 * Returns the default display's width in pixels, used to size each tab to a quarter of the
	 * screen.
	 */
	public static final int getWindowsWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
}

/*
 * Lets the user pick a vehicle category from two tabs, then a model from a spinner, then an option
 * from a grid, and opens FaBuXuQiu2Activity with those choices. onCreate shows the loading overlay
 * and calls getCarType, which posts carType and fills list, the spinner's data. Selecting a
 * spinner item stores its id in carid and calls getService, which posts carid and fills
 * listService, the grid's data. The overlay is hidden when either request fails, when getService
 * succeeds, or when the model list comes back empty. A tab click clears both lists and restarts
 * the chain from getCarType.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.entity.cartlist;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.MyGridViewBut;
import com.example.carhelp.tools.Options;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class FaBuXuQiuActivity extends Activity implements View.OnClickListener {


	/**
	 * Off and on drawables for the two tabs; onClick gives the selected tab its on icon and the
	 * other tab its off icon.
	 */
	private int icon1 = R.drawable.classify1;
	private int icon1On = R.drawable.classify1_on;
	private int icon2 = R.drawable.classify2;
	private int icon2On = R.drawable.classify2_on;

	private ArrayAdapter<cartlist> adapters;
	/**
	 * Category sent as "cartype": 1 for the ll_sy tab, 2 for the ll_cy tab. It starts at 1, so the
	 * first load uses the ll_sy category, and it is also passed on as an extra.
	 */
	int carType = 1;
	/**
	 * Models backing the spinner. getCarType only appends, so onClick clears it before refetching,
	 * or the models of both categories would pile up.
	 */
	private ArrayList<cartlist> list = new ArrayList<cartlist>();
	Spinner spr_1;
	MyGridViewBut gride;
	MyAdapter adapt;

	/**
	 * Options for the current model. MyAdapter holds this same list after setDatas, so clearing it
	 * here empties the grid once notifyDataSetChanged runs.
	 */
	ArrayList<HashMap<String, Object>> listService = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fabuxuqiu);
		Destroy.addActivity(this);

		loading = (RelativeLayout) findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);


		// Created here, but only attached to the grid after the first option response.
		adapt = new MyAdapter(FaBuXuQiuActivity.this);
		spr_1 = (Spinner) findViewById(R.id.spr_1);
		gride = (MyGridViewBut) findViewById(R.id.noScrollgridview);

		image_main = (ImageView) findViewById(R.id.image_main);
		image_1 = (ImageView) findViewById(R.id.image_1);
		image_2 = (ImageView) findViewById(R.id.image_2);
		iv_1 = (ImageView) findViewById(R.id.iv_1);
		iv_2 = (ImageView) findViewById(R.id.iv_2);
		tv_a1 = (TextView) findViewById(R.id.tv_a1);
		tv_a2 = (TextView) findViewById(R.id.tv_a2);
		ll_sy = (LinearLayout) findViewById(R.id.ll_sy);
		ll_cy = (LinearLayout) findViewById(R.id.ll_cy);
		ll_sy.setOnClickListener(this);
		ll_cy.setOnClickListener(this);
		image_main.setOnClickListener(this);
		spr_1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				// position indexes list, the spinner adapter's own data, so the id matches the
				// shown name.
				carid = list.get(position).getId();
				getService();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		getCarType();
	}

	public void getCarType() {

		RequestParams params = new RequestParams();
		params.put("cartype", carType);

		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbDemand/carList.do?", params,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						JSONArray jarr = response.optJSONArray("data");
						// A missing or non-array "data" field counts as an empty list instead of
						// failing.
						int len = jarr == null ? 0 : jarr.length();
						for (int i = 0; i < len; ++i) {
							JSONObject o = jarr.optJSONObject(i);
							cartlist info = new cartlist();
							info.setId(o.optInt("id"));
							info.setName(o.optString("name"));
							list.add(info);
						}
						// With an empty list the spinner has no selection and onItemSelected never
						// fires, so getService is not called and the loading view is hidden here.
						if (!list.isEmpty()) {
							// Presets carid to the first model, which is the item the spinner
							// shows first.
							carid = list.get(0).getId();
						} else {
							loading.setVisibility(View.GONE);
						}
						// Each response builds a new adapter over the same list object.
						adapters = new ArrayAdapter<cartlist>(FaBuXuQiuActivity.this,
								android.R.layout.simple_spinner_item, list);
						adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						spr_1.setAdapter(adapters);

					}

					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						loading.setVisibility(View.GONE);
					}
				});

	}

	public void getService() {

		// Clears the old options before the request so the grid does not show the previous model's
		// items while loading.
		listService.clear();
		adapt.notifyDataSetChanged();
		RequestParams params = new RequestParams();

		// The model id is sent as a string; carid is 0 if no model list has loaded yet.
		params.put("carmodelId", "" + carid);

		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbDemand/optionList.do?", params,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						JSONArray jarr = response.optJSONArray("data");
						int len = jarr == null ? 0 : jarr.length();
						for (int i = 0; i < len; ++i) {
							JSONObject o = jarr.optJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("id", o.optString("id"));
							map.put("name", o.optString("name"));
							map.put("cover", o.optString("cover"));
							listService.add(map);
						}
						// Rebinds the adapter on every response so the grid picks up the refilled
						// list.
						adapt.setDatas(listService);
						gride.setAdapter(adapt);

						loading.setVisibility(View.GONE);
					}

					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						loading.setVisibility(View.GONE);
					}
				});

	}


	TextView tv_a1,tv_a2;
	LinearLayout ll_sy, ll_cy;
	ImageView image_main,image_1,image_2,iv_1,iv_2;
	RelativeLayout loading;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.ll_sy:
				// list only gains items inside getCarType's success handler, just before adapters
				// is assigned, so a non-empty list means adapters is not null.
				if(list.size()>0) {
					list.clear();
					adapters.notifyDataSetChanged();
				}

				listService.clear();
				if (adapt != null) adapt.notifyDataSetChanged();
				carType = 1;
				getCarType();
				// Orange highlights the selected tab and grey or white marks the other; the ll_cy
				// branch mirrors this.
				tv_a1.setTextColor(Color.parseColor("#ff6422"));
				iv_1.setBackgroundResource(icon1On);
				image_1.setBackgroundColor(Color.parseColor("#ff6422"));
				tv_a2.setTextColor(Color.parseColor("#3c3c3c"));
				iv_2.setBackgroundResource(icon2);
				image_2.setBackgroundColor(Color.parseColor("#ffffff"));
				break;
			case R.id.ll_cy:

				if(list.size()>0) {
					list.clear();
					adapters.notifyDataSetChanged();
				}

				listService.clear();
				if (adapt != null) adapt.notifyDataSetChanged();
				carType = 2;
				getCarType();
				tv_a2.setTextColor(Color.parseColor("#ff6422"));
				iv_2.setBackgroundResource(icon2On);
				image_2.setBackgroundColor(Color.parseColor("#ff6422"));
				tv_a1.setTextColor(Color.parseColor("#3c3c3c"));
				iv_1.setBackgroundResource(icon1);
				image_1.setBackgroundColor(Color.parseColor("#ffffff"));
				break;

			case R.id.image_main:
				startActivity(new Intent(FaBuXuQiuActivity.this, MainActivity.class));
				break;

			default:
				break;
		}
	}
	/**
	 * Id of the selected model; it is read when the request is built and by the grid's click
	 * handler.
	 */
	int carid;




	/**
	 * Grid adapter that shows each option's name and cover image. setDatas must be called before
	 * getCount, because list starts out null.
	 */
	private class MyAdapter extends BaseAdapter {
		private Context ctx;

		private ArrayList<HashMap<String, Object>> list;

		public void setDatas(ArrayList<HashMap<String, Object>> list) {
			this.list = list;
		}

		public MyAdapter(Context context) {
			this.ctx = context;
			inflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int positon) {
			return list.get(positon);
		}

		public long getItemId(int positon) {
			return positon;
		}

		private LayoutInflater inflater;

		/**
		 * Reuses recycled cells through the ViewHolder stored in the tag, so findViewById runs
		 * only when a cell is first inflated.
		 */
		public View getView(int position, View conView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (conView == null) {
				conView = inflater.inflate(R.layout.list_item12, null);
				viewHolder = new ViewHolder();
				viewHolder.image_1 = (ImageView) conView
						.findViewById(R.id.image_1);
				viewHolder.tv_1 = (TextView) conView.findViewById(R.id.tv_1);
				viewHolder.ll_main = (LinearLayout) conView.findViewById(R.id.ll_main);
				conView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) conView.getTag();
			}
			HashMap<String, Object> map = list.get(position);
			viewHolder.tv_1.setText(map.get("name").toString());
			// cover holds a path that is appended to the image server base; the placeholder comes
			// from options.
			imageLoader.displayImage("http://203.0.113.10:2121" + map.get("cover").toString(), viewHolder.image_1,
					options);
			// The position is stored in the tag because recycled cells get a new listener each
			// bind, and the click reads the index back from the tag.
			viewHolder.ll_main.setTag(position);
			viewHolder.ll_main.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Open the next step of the demand form for the tapped option
					String cartext = list.get(Integer.parseInt(v.getTag().toString())).get("name").toString();
					// Both lookups parse the same tag, so name and id come from one entry.
					String caridText = list.get(Integer.parseInt(v.getTag().toString())).get("id").toString();
					Intent intent = new Intent(FaBuXuQiuActivity.this, FaBuXuQiu2Activity.class);
					intent.putExtra("type", caridText);
					intent.putExtra("name", cartext);
					// carid and carType are read at click time, so the extras reflect the current
					// tab and model.
					intent.putExtra("carid", carid+"");
					intent.putExtra("carType",carType+"");

					startActivity(intent);
				}
			});
			return conView;
		}

		private class ViewHolder {
			ImageView image_1;
			TextView tv_1;
			LinearLayout ll_main;
		}
	}

	/**
	 * Time of the last back press that showed the toast. It starts at 0, so the first press always
	 * shows the toast: for example, a press at time t and another at t+2000 gives a gap of 2000,
	 * which is not over 3000, so the app exits.
	 */
	private long prev_ms;

	// Pressing back twice within 3 seconds exits the app
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:

				long cur_ms = System.currentTimeMillis();
				// A gap of more than 3000 ms restarts the two-press window instead of exiting.
				if (cur_ms - prev_ms > 3000) {
					Toast.makeText(this, "再按一次回退键退出程序", Toast.LENGTH_SHORT)
							.show();
					prev_ms = cur_ms;
				} else {
					Destroy.exit();
					finish();
				}
				// Consumes the back key, so the default finish never runs on a single press.
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shared image loader; options supplies the shopzwf drawable to the list display options.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = Options.getListOptions(R.drawable.shopzwf);

}

/*
 * Runs the second step of shop registration. The user picks a vehicle class with two toggles, then
 * a car type from a spinner that a server call fills, then any number of services shown as
 * checkboxes in a grid, plus a province/city address from a wheel popup. Choosing a class posts
 * carType to load car types, and the spinner selection posts carid to load that type's services.
 * Ticking services builds the shared comma-terminated id string in service. The confirm button
 * posts everything, together with the phone, invitation and password, and opens the profile editor
 * when errorCode is "1" or the login screen otherwise.
 */
package com.example.carhelp.Shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.LoginActivity;
import com.example.carhelp.R;
import com.example.carhelp.city.adapter.ArrayWheelAdapter;
import com.example.carhelp.entity.cartlist;
import com.example.carhelp.tools.BaseCityActivity;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.MyGridViewBut;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.widget.OnWheelChangedListener;
import com.example.carhelp.widget.WheelView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegistActivityS2 extends BaseCityActivity implements OnClickListener,OnWheelChangedListener {
	Button btn_1;
	SharedFileUtil user;
	Spinner spr_1;
	TextView tv_address,tv_a1,tv_a2;
	ImageView iv_1,iv_2;
	/**
	 * Selected and unselected icon pairs for the two class toggles: ll_sy shows icon1On with
	 * icon2, and ll_cy shows icon1 with icon2On.
	 */
	private int icon1 = R.drawable.classify1;//未选
	private int icon1On = R.drawable.classify1_on;//选中
	private int icon2 = R.drawable.classify2;//未选
	private int icon2On = R.drawable.classify2_on;//选中
	int type1=0;
	int type2=0;
	int type3=0;
	int type4=0;
	int type5=0;
	int type6=0;
	LinearLayout ll_sy,ll_cy,ll_main;
	CheckBox check_s,check_c;
	/**
	 * Is "1" or "2", set by the class toggles; it is posted as id to the car type lookup and as
	 * cartype on submit, and starts at "1" so the first lookup in onCreate loads class 1.
	 */
	String carType="1";
	private ArrayAdapter<cartlist> adapters;
	private WheelView mViewProvince;
	private WheelView mViewCity;
	/**
	 * Id of the chosen car type: HttpClientPost sets it to the first returned type, the spinner
	 * selection overwrites it, and both the service lookup and the submit send it.
	 */
	int carid;
	/**
	 * Selected service ids, each followed by a comma, so ticking ids 3 then 7 gives "3,7,"; the
	 * grid adapter both reads it and edits it.
	 */
	StringBuffer service;
	private ArrayList<cartlist> list = new ArrayList<cartlist>();
	/**
	 * Backs the service grid; MyAdapter holds this same list object after setDatas, so clearing it
	 * here also empties the grid.
	 */
	ArrayList<HashMap<String, Object>> listService=new ArrayList<HashMap<String,Object>>();
	MyGridViewBut gride;
	MyAdapter adapt;
	RelativeLayout loading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_s_regis2);
		Destroy.addActivity(this);
		user = new SharedFileUtil(this);

		loading=(RelativeLayout)findViewById(R.id.loading);
		// The overlay is shown while the first lookups run and is hidden by HttpClientPost2, or by
		// HttpClientPost when its response cannot be parsed.
		loading.setVisibility(View.VISIBLE);
		service=new StringBuffer();
		gride=(MyGridViewBut)findViewById(R.id.noScrollgridview);
		adapt=new MyAdapter(this);
		btn_1=(Button)findViewById(R.id.btn_1);
		tv_address=(TextView)findViewById(R.id.tv_address);
		iv_1=(ImageView)findViewById(R.id.iv_1);
		iv_2=(ImageView)findViewById(R.id.iv_2);
		tv_a1=(TextView)findViewById(R.id.tv_a1);
		tv_a2=(TextView)findViewById(R.id.tv_a2);
		ll_sy=(LinearLayout)findViewById(R.id.ll_sy);
		ll_cy=(LinearLayout)findViewById(R.id.ll_cy);
		check_s=(CheckBox)findViewById(R.id.check_s);
		check_c=(CheckBox)findViewById(R.id.check_c);
		ll_main=(LinearLayout)findViewById(R.id.ll_main);

		ll_sy.setOnClickListener(this);
		ll_cy.setOnClickListener(this);
		tv_address.setOnClickListener(this);
		btn_1.setOnClickListener(this);

		// Prefills the address from the stored "Address" value, or leaves it empty when none is
		// stored.
		tv_address.setText(user.getData("Address", ""));

		spr_1= (Spinner) findViewById(R.id.spr_1);
		spr_1.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Selected service ids belong to the previous car type, so they and the grid are
				// cleared before the services for the new carid are fetched.
				service.delete(0, service.length());
				carid=list.get(position).getId();
				listService.clear();
				adapt.notifyDataSetChanged();
				new HttpClientPost2().execute("http://203.0.113.10:8083/carmarket/interface/user/carServices.do?");
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		new HttpClientPost().execute("http://203.0.113.10:8083/carmarket/interface/user/cartype.do?");
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_1://确定
			// The overlay stays up until HttpClientPost3 gets its response.
			loading.setVisibility(View.VISIBLE);
			new HttpClientPost3().execute("http://203.0.113.10:8083/carmarket/interface/user/shopregistercar.do?");
			break;
		case R.id.tv_address:
			new PopupWindows(this, tv_address);
			break;
		case R.id.ll_sy:
			// Marks class "1" as chosen, then clears the car types, the services and the selected
			// ids before reloading, so entries from the other class are neither shown nor
			// submitted.
			check_s.setChecked(true);
			check_c.setChecked(false);
			tv_a1.setTextColor(Color.parseColor("#ff6422"));
			tv_a2.setTextColor(Color.parseColor("#3c3c3c"));
			iv_1.setBackgroundResource(icon1On);
			iv_2.setBackgroundResource(icon2);
			list.clear();
			// adapters stays null until the first car type response arrives.
			if (adapters !=null) {
				adapters.notifyDataSetChanged();
			}
			
			listService.clear();
			if (adapt !=null) {
				adapt.notifyDataSetChanged();
			}
			
			carType="1";
			service.delete(0, service.length());
			new HttpClientPost().execute("http://203.0.113.10:8083/carmarket/interface/user/cartype.do?");
			break;
		case R.id.ll_cy:
			// Mirror of the ll_sy branch, this time for class "2".
			check_s.setChecked(false);
			check_c.setChecked(true);
			tv_a1.setTextColor(Color.parseColor("#3c3c3c"));
			tv_a2.setTextColor(Color.parseColor("#ff6422"));
			iv_1.setBackgroundResource(icon1);
			iv_2.setBackgroundResource(icon2On);

			list.clear();
			if (adapters !=null) {
				adapters.notifyDataSetChanged();
			}
			
			listService.clear();
			if (adapt !=null) {
				adapt.notifyDataSetChanged();
			}
			
			carType="2";
			service.delete(0, service.length());
			new HttpClientPost().execute("http://203.0.113.10:8083/carmarket/interface/user/cartype.do?");
			break;
		}
	}

	/**
	 * Posts the registration form and routes the user according to the server's errorCode.
	 */
	class HttpClientPost3 extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			// No files are attached; the empty map only selects HttpHelper.post's overload that
			// takes files.
			Map<String, File> file = new HashMap<String, File>();
			// strip the trailing comma; nothing selected gives an empty list
			String serves=service.length()>0 ? service.toString().substring(0,service.length()-1) : "";
			SharedFileUtil user = new SharedFileUtil(RegistActivityS2.this);
			Map<String, String> map = new HashMap<String, String>();
			map.put("tel", user.getData("tel", ""));
			// The invitation and the password come from the Intent that started this screen, while
			// the phone number comes from stored preferences.
			map.put("invitation", getIntent().getStringExtra("invitation"));
			map.put("pwd", getIntent().getStringExtra("pwd"));
			map.put("service", serves);
			map.put("cartype", carType);
			map.put("carid", ""+carid);
			// Sends either the stored address or the "province/city" text chosen in the popup.
			map.put("address", tv_address.getText().toString());
			map.put("lat", user.getData("latitude", ""));
			map.put("lon", user.getData("longitude", ""));

			try {
				return HttpHelper.post(url, map, file);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An empty result makes new JSONObject throw, so a failed request ends in the catch
			// block's toast.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.setVisibility(View.GONE);
			try {
				JSONObject obj = new JSONObject(result);
				String errorcode=obj.optString("errorCode");
				String msg=obj.optString("msg");
				// On success msg carries the new user id, which is passed to the profile editor;
				// unlike the other branch, this one does not finish the activity.
				if ("1".equals(errorcode)) {
					Toast.makeText(RegistActivityS2.this, "您已注册成功，赶紧去完善您的信息", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent(RegistActivityS2.this,BianJiZiLiaoActivityS.class);
					intent.putExtra("first", "first");
					intent.putExtra("userid",msg);
					intent.putExtra("tel",user.getData("tel",""));
					intent.putExtra("pwd", getIntent().getStringExtra("pwd"));
					startActivity(intent);
				}else{
					// On any other code msg is shown as text and the user is sent to login with
					// the same phone and password.
					Toast.makeText(RegistActivityS2.this, msg, Toast.LENGTH_SHORT).show();
					Intent intent=new Intent(RegistActivityS2.this,LoginActivity.class);
					intent.putExtra("tel",user.getData("tel",""));
					intent.putExtra("pwd", getIntent().getStringExtra("pwd"));
					startActivity(intent);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loading.setVisibility(View.GONE);
				Toast.makeText(RegistActivityS2.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Loads the services offered for the current carid into listService.
	 */
	class HttpClientPost2 extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", carid+"");
			try {
				return HttpHelper.post(url, map);
			} catch (Exception e) {
				e.printStackTrace();
				// valueOf turns a null message into "null"; neither that nor an exception message
				// is a JSON object, so onPostExecute lands in its catch block.
				return String.valueOf(e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.setVisibility(View.GONE);
			try {
				JSONObject o = new JSONObject(result);
				JSONArray a = o.optJSONArray("data");
				// A missing "data" array counts as zero services.
				int len = (a == null) ? 0 : a.length();
				for (int i = 0; i < len; i++) {
					JSONObject o1 = a.optJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", o1.optString("id"));
					map.put("name", o1.optString("name"));
					listService.add(map);
				}
				adapt.setDatas(listService);
				// The grid is rebound to the same adapter after each load.
				gride.setAdapter(adapt);
				loading.setVisibility(View.GONE);
			} catch (JSONException e) {
				e.printStackTrace();
				loading.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Loads the car types for the current carType into list and binds them to the spinner.
	 */
	class HttpClientPost extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", carType);
			try {
				return HttpHelper.post(url, map);
			} catch (Exception e) {
				e.printStackTrace();
				return String.valueOf(e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			int len;
			try {
				JSONObject o = new JSONObject(result);
				JSONArray a = o.optJSONArray("data");
				len = (a == null) ? 0 : a.length();
				for (int i = 0; i < len; i++) {
					JSONObject o1 = a.optJSONObject(i);
					cartlist cartlis = new cartlist();
					cartlis.setId(o1.optInt("id"));
					cartlis.setName(o1.optString("name"));
					list.add(cartlis);
					// Presets carid to the first type's id so the submit has a type id even before
					// any spinner selection arrives.
					if (i==0) {
						carid=o1.optInt("id");
					}
				}
				// Each response builds a new adapter over the same list object, so a later
				// list.clear() followed by notifying this adapter empties the spinner.
				adapters = new ArrayAdapter<cartlist>(RegistActivityS2.this,
						android.R.layout.simple_spinner_item, list);
				adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spr_1.setAdapter(adapters);
				// The car types have changed, so services from the previous type are dropped from
				// the grid.
				listService.clear();
				adapt.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
				loading.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Renders each service as a checkbox row and keeps the activity's service string in step with
	 * the ticks.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context ctx;
		private ArrayList<HashMap<String, Object>> list;

		public MyAdapter(Context context) {
			ctx = context;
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

		private class ViewHolder {
			CheckBox check_1;
			TextView tv_1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// Inflates a new row only when no recycled view is given and caches its checkbox
				// and label in a ViewHolder tag.
				convertView = inflater.inflate(R.layout.list_item16, null);
				holder = new ViewHolder();
				holder.check_1 = (CheckBox) convertView.findViewById(R.id.check_1);
				holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, Object> map = list.get(position);
			holder.tv_1.setText(map.get("name").toString());
			// 复用的格子按本项是否已选显示勾选
			holder.check_1.setOnCheckedChangeListener(null);
			// A comma is prepended so that only whole ids match: with service "13,7," id 3 looks
			// for ",3," in ",13,7," and stays unticked, while id 7 matches.
			holder.check_1.setChecked(("," + service).contains("," + map.get("id") + ","));
			// The tag stores the row position, so the listener can look up this row's id in
			// listService.
			holder.check_1.setTag(position);
			holder.check_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// Appends the ticked id with its trailing comma, keeping the format that
						// the matching relies on.
						service.append(listService.get(Integer.parseInt(buttonView.getTag().toString())).get("id").toString()+",");
					} else {
						String id = listService.get(Integer.parseInt(buttonView.getTag().toString())).get("id").toString() + ",";
						// The index found in the comma-prefixed copy equals the id's start in
						// service; for "3,7," removing 7 finds ",7," at 2 in ",3,7," and deletes
						// chars 2 to 4, leaving "3,".
						int i = ("," + service).indexOf("," + id);
						if (i >= 0) service.delete(i, i + id.length());
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Shows a full-screen, bottom-anchored popup with province and city wheels as soon as it is
	 * constructed.
	 */
	public class PopupWindows extends PopupWindow {
		public PopupWindows(Context mContext, View parent) {
			View view = View
					.inflate(mContext,R.layout.selectdept_2, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in_2));
			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.FILL_PARENT);
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();
			final TextView noButton = (TextView) view.findViewById(R.id.tv_no);
			final TextView okButton = (TextView) view.findViewById(R.id.tv_ok);
			mViewProvince = (WheelView) view.findViewById(R.id.id_province);
			mViewCity = (WheelView) view.findViewById(R.id.id_city);
			// The activity listens to both wheels, and onChanged tells them apart by reference.
			mViewProvince.addChangingListener(RegistActivityS2.this);
			mViewCity.addChangingListener(RegistActivityS2.this);
			// Must run after both wheel fields are assigned, because setUpData writes to them.
			setUpData();
			noButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					PopupWindows.this.dismiss();
				}
			});
			okButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// OK copies the selection into the address label before closing; the other
					// button closes without changes.
					showSelectedResult();
					PopupWindows.this.dismiss();
				}
			});
		}
	}

	/**
	 * Fills the province wheel from the inherited province data, then loads the cities and the
	 * current city for the province selected at the start.
	 */
	private void setUpData() {
		initProvinceDatas();
		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(RegistActivityS2.this, mProvinceDatas));
		mViewProvince.setVisibleItems(7);
		mViewCity.setVisibleItems(7);
		updateCities();
		updateAreas();
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// A province change reloads its cities, and a city change only recomputes the current city
		// name.
		if (wheel == mViewProvince) {
			updateCities();
		} else if (wheel == mViewCity) {
			updateAreas();
		}
	}

	private void updateAreas() {
		int pCurrent = mViewCity.getCurrentItem();
		// Looks up the city by its wheel index within the current province, so mCurrentProviceName
		// must already be set, which updateCities does first.
		mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
		String[] areas = mDistrictDatasMap.get(mCurrentCityName);
		if (areas == null) {
			areas = new String[] { "" };
		}
	}

	private void updateCities() {
		int pCurrent = mViewProvince.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		// A province with no city entry gets one blank entry, so the city wheel has an item at
		// index 0.
		if (cities == null) {
			cities = new String[] { "" };
		}
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(RegistActivityS2.this, cities));
		// Resets to the first city because the old index may lie beyond the new province's list.
		mViewCity.setCurrentItem(0);
		updateAreas();
	}

	private void showSelectedResult() {
		// Shows the chosen address as "Province/City", which the submit then sends as the address.
		tv_address.setText(mCurrentProviceName+ "/"+ mCurrentCityName);
	}
}

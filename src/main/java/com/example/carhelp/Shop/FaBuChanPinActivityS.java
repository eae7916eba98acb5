/*
 * Product-publishing form built on the picture-form base. On creation it reads the car type from
 * the intent, finds its inputs and asks the server for the product category list, which then fills
 * a spinner. The lists listType and names share indexes, so the spinner position the user picks
 * selects the category id that is sent as typeid. complete() blocks submission until categories
 * have arrived and all five text fields are non-blank. putParams then adds the fields next to the
 * userid that the base class has already put in the map.
 */
package com.example.carhelp.Shop;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.carhelp.R;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 认证厂家发布产品：cartype 为 "1" 或 "2"，分类取自 Preferentialist.do 的 typelist。
 */
public class FaBuChanPinActivityS extends PicFormActivityS {
	Spinner sp_type;
	EditText ed_title, ed_model, ed_price, ed_dis_price, ed_com;
	/**
	 * Set from the "cartype" intent extra in onCreate and sent unchanged.
	 */
	String cartype = "";
	// 产品分类 {id, iname}
	ArrayList<HashMap<String, Object>> listType = new ArrayList<HashMap<String, Object>>();
	/**
	 * Spinner labels, kept in the same order as listType, so position i in both lists refers to
	 * the same category.
	 */
	ArrayList<String> names = new ArrayList<String>();
	ArrayAdapter<String> typeAdapter;

	public FaBuChanPinActivityS() {
		// The base class uses this layout, this submit address and this waiting message.
		super(R.layout.activity_s_fabuchanpin, "http://203.0.113.10:8083/carmarket/interface/user/addproduct.do?", "正在发布,请稍后...");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate must run first because it sets the layout; the findViewById calls
		// below would return null before it.
		super.onCreate(savedInstanceState);
		cartype = getIntent().getStringExtra("cartype");
		sp_type = (Spinner) findViewById(R.id.sp_type);
		ed_title = (EditText) findViewById(R.id.ed_title);
		ed_model = (EditText) findViewById(R.id.ed_model);
		ed_price = (EditText) findViewById(R.id.ed_price);
		ed_dis_price = (EditText) findViewById(R.id.ed_dis_price);
		ed_com = (EditText) findViewById(R.id.ed_com);

		RequestParams params = new RequestParams();
		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/user/Preferentialist.do?", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A missing typelist is treated as zero entries, which leaves the spinner empty
				// and complete() false.
				JSONArray typelist = response.optJSONArray("typelist");
				int size = typelist == null ? 0 : typelist.length();
				for (int i = 0; i < size; i++) {
					JSONObject temp = typelist.optJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", temp.optString("id"));
					map.put("iname", temp.optString("iname"));
					listType.add(map);
					names.add(temp.optString("iname"));
				}
				// The adapter is built only after the response arrives, so until then the spinner
				// has no items.
				typeAdapter = new ArrayAdapter<String>(FaBuChanPinActivityS.this, android.R.layout.simple_spinner_item, names);
				typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp_type.setAdapter(typeAdapter);
			}
		});
	}

	@Override
	boolean complete() {
		// An empty listType means there is no category to choose, and this check also keeps
		// putParams from indexing into an empty list.
		return !listType.isEmpty() && filled(ed_title, ed_model, ed_price, ed_dis_price, ed_com);
	}

	@Override
	void putParams(Map<String, String> map) {
		map.put("cartype", cartype);
		// Looks up the id by the spinner's position in listType; for example, position 2 sends the
		// id of the third typelist entry.
		map.put("typeid", listType.get(sp_type.getSelectedItemPosition()).get("id").toString());
		map.put("title", ed_title.getText().toString().trim());
		map.put("model", ed_model.getText().toString().trim());
		map.put("price", ed_price.getText().toString().trim());
		map.put("dis_price", ed_dis_price.getText().toString().trim());
		map.put("com", ed_com.getText().toString().trim());
	}
}

/*
 * Information-publishing form on the picture-form base. The posting type comes from the "type"
 * intent extra, and the address field is prefilled from the saved "Address" value. Only title and
 * details must be filled before submitting.
 */
package com.example.carhelp.Shop;

import android.os.Bundle;
import android.widget.EditText;

import com.example.carhelp.R;
import com.example.carhelp.tools.SharedFileUtil;

import java.util.Map;

/**
 * VIP商家发布信息：二手市场、新品上市、人才招聘、特色活动（type 为 "0".."3"）。
 */
public class FaBuXinXiActivityS extends PicFormActivityS {
	EditText ed_title, ed_details, ed_address;
	String type = "";

	public FaBuXinXiActivityS() {
		super(R.layout.activity_s_fabuxinxi, "http://203.0.113.10:8083/carmarket/interface/user/addinfo.do?", "正在发布,请稍后...");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getStringExtra("type");
		ed_title = (EditText) findViewById(R.id.ed_title);
		ed_details = (EditText) findViewById(R.id.ed_details);
		ed_address = (EditText) findViewById(R.id.ed_address);
		ed_address.setText(new SharedFileUtil(this).getData("Address", ""));
	}

	@Override
	boolean complete() {
		// Address may be left blank; it is still sent, as an empty string if nothing was entered.
		return filled(ed_title, ed_details);
	}

	@Override
	void putParams(Map<String, String> map) {
		map.put("type", type);
		map.put("title", ed_title.getText().toString().trim());
		map.put("details", ed_details.getText().toString().trim());
		map.put("address", ed_address.getText().toString().trim());
	}
}

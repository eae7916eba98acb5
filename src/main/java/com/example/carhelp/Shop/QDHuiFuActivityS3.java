/*
 * Auto-parts reply form on the picture-form base. The demand id comes from the "id" intent extra,
 * and brand, model, price, address and note are sent. Only brand and price must be filled.
 */
package com.example.carhelp.Shop;

import android.os.Bundle;
import android.widget.EditText;

import com.example.carhelp.R;

import java.util.Map;

/**
 * 商家回复汽配需求（抢单）：品牌、型号、价格、地址、备注和图片。
 */
public class QDHuiFuActivityS3 extends PicFormActivityS {
	EditText ed_brand, ed_model, ed_price, ed_address, ed_com;
	// 需求id
	String id = "";

	public QDHuiFuActivityS3() {
		super(R.layout.activity_s_qdhuifu3, "http://203.0.113.10:8083/carmarket/interface/tbMessage/grab.do?", "正在提交,请稍后...");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getIntent().getStringExtra("id");
		ed_brand = (EditText) findViewById(R.id.ed_brand);
		ed_model = (EditText) findViewById(R.id.ed_model);
		ed_price = (EditText) findViewById(R.id.ed_price);
		ed_address = (EditText) findViewById(R.id.ed_address);
		ed_com = (EditText) findViewById(R.id.ed_com);
	}

	@Override
	boolean complete() {
		// Model, address and note may stay blank; putParams still sends them as trimmed strings,
		// which are empty if nothing was entered.
		return filled(ed_brand, ed_price);
	}

	@Override
	void putParams(Map<String, String> map) {
		map.put("id", id);
		map.put("brand", ed_brand.getText().toString().trim());
		map.put("model", ed_model.getText().toString().trim());
		map.put("price", ed_price.getText().toString().trim());
		map.put("address", ed_address.getText().toString().trim());
		map.put("com", ed_com.getText().toString().trim());
	}
}

/*
 * Logistics reply form on the picture-form base. It carries the demand id from the "id" intent
 * extra and requires start point, end point and price. Tonnage and note may be blank but are
 * always sent.
 */
package com.example.carhelp.Shop;

import android.os.Bundle;
import android.widget.EditText;

import com.example.carhelp.R;

import java.util.Map;

/**
 * 商家回复物流需求（抢单）：起点、终点、吨位、价格、备注和图片。
 */
public class QDHuiFuActivityS extends PicFormActivityS {
	EditText ed_tofrom, ed_termini, ed_tonnage, ed_price, ed_com;
	// 需求id
	String id = "";

	public QDHuiFuActivityS() {
		super(R.layout.activity_s_qdhuifu, "http://203.0.113.10:8083/carmarket/interface/tbMessage/grab.do?", "正在提交,请稍后...");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getIntent().getStringExtra("id");
		ed_tofrom = (EditText) findViewById(R.id.ed_tofrom);
		ed_termini = (EditText) findViewById(R.id.ed_termini);
		ed_tonnage = (EditText) findViewById(R.id.ed_tonnage);
		ed_price = (EditText) findViewById(R.id.ed_price);
		ed_com = (EditText) findViewById(R.id.ed_com);
	}

	@Override
	boolean complete() {
		// Tonnage and note are optional, so they are left out of the check.
		return filled(ed_tofrom, ed_termini, ed_price);
	}

	@Override
	void putParams(Map<String, String> map) {
		// The demand id ties this reply to the request; the same grab endpoint serves all three
		// reply forms, each with different field names.
		map.put("id", id);
		map.put("tofrom", ed_tofrom.getText().toString().trim());
		map.put("termini", ed_termini.getText().toString().trim());
		map.put("tonnage", ed_tonnage.getText().toString().trim());
		map.put("price", ed_price.getText().toString().trim());
		map.put("com", ed_com.getText().toString().trim());
	}
}

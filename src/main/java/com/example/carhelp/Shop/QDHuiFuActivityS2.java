/*
 * Repair and general reply form on the picture-form base. It sends the demand id from the intent
 * along with service name, price and note, and requires only service and price.
 */
package com.example.carhelp.Shop;

import android.os.Bundle;
import android.widget.EditText;

import com.example.carhelp.R;

import java.util.Map;

/**
 * 商家回复维修、综合及其他需求（抢单）：服务、价格、备注和图片。
 */
public class QDHuiFuActivityS2 extends PicFormActivityS {
	EditText ed_service, ed_price, ed_com;
	// 需求id
	String id = "";

	public QDHuiFuActivityS2() {
		super(R.layout.activity_s_qdhuifu2, "http://203.0.113.10:8083/carmarket/interface/tbMessage/grab.do?", "正在提交,请稍后...");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getIntent().getStringExtra("id");
		ed_service = (EditText) findViewById(R.id.ed_service);
		ed_price = (EditText) findViewById(R.id.ed_price);
		ed_com = (EditText) findViewById(R.id.ed_com);
	}

	@Override
	boolean complete() {
		return filled(ed_service, ed_price);
	}

	@Override
	void putParams(Map<String, String> map) {
		map.put("id", id);
		// The server receives the service text under the key serviceName, not service.
		map.put("serviceName", ed_service.getText().toString().trim());
		map.put("price", ed_price.getText().toString().trim());
		map.put("com", ed_com.getText().toString().trim());
	}
}

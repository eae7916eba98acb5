/*
 * Read-only detail page for a grabbed order. It posts the "orderid" intent extra and the saved
 * userid to the order-detail endpoint. On a JSON reply it copies fields of the response's data
 * object into the text views and loads the icon as the avatar. The only interaction is the image_1
 * view, which closes the page.
 */
package com.example.carhelp.Shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.carhelp.R;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.SharedFileUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 抢单成功：商家查看成交的订单（需求与车主）
 */
public class QDChengGongActivityS extends Activity {
	TextView tv_title, tv_type, tv_comm, tv_address, tv_time, tv_name, tv_phone;
	ImageView image_1, image_touxiang;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Avatar display options, built with the tou drawable.
	 */
	DisplayImageOptions options = Options.getListOptions(R.drawable.tou);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_s_qdchenggong);
		// Registered so that Destroy.exit() closes this page too.
		Destroy.addActivity(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_comm = (TextView) findViewById(R.id.tv_comm);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		image_touxiang = (ImageView) findViewById(R.id.image_touxiang);
		image_1 = (ImageView) findViewById(R.id.image_1);
		// image_1 serves as the back control on this page.
		image_1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		SharedFileUtil sf = new SharedFileUtil(this);
		RequestParams params = new RequestParams();
		params.put("orderid", getIntent().getStringExtra("orderid"));
		params.put("userid", sf.getData("userid", ""));
		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbMessage/orderdetail.do?", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						// All labels are filled from this nested object; optString gives "" for
						// absent keys, so a missing field shows as blank.
						JSONObject data = response.optJSONObject("data");
						tv_title.setText(data.optString("title"));
						// Shows the option and car model joined by a slash, such as "A/B"; if both
						// are absent, only "/" appears.
						tv_type.setText(data.optString("optionName") + "/"
								+ data.optString("carmodelName"));
						tv_comm.setText(data.optString("content"));
						tv_address.setText(data.optString("address"));
						tv_time.setText(data.optString("createtime"));
						tv_name.setText(data.optString("name"));
						tv_phone.setText(data.optString("phone"));
						// The shared image loader fetches the icon address into the avatar view
						// using the options above.
						imageLoader.displayImage(data.optString("icon"), image_touxiang, options);
					}
				});
	}
}

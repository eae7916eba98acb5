/*
 * Shows a profile screen. onCreate binds the views, shows the loading overlay, fills tv_username
 * from SharedFileUtil and then calls getJson. getJson posts the stored userid and fills the text
 * and image views from the "data" object of the JSON reply. Every reply path, including both
 * failure callbacks, hides the loading overlay, and the success path also writes the logo value
 * back to SharedFileUtil under "icon". Both image_back and the hardware back key finish the
 * activity.
 */
package com.example.carhelp.Shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.R;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.RoundImageView;
import com.example.carhelp.tools.SharedFileUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;
import org.json.JSONObject;

public class WoDeZiLiaoActivityS extends Activity {
	TextView tv_username, tv_name, tv_phone, tv_email, tv_service, tv_pople,
			tv_descript, tv_bianji;
	ImageView image_touxiang, image_back;
	RoundImageView image_1, image_wodeziliao;
	RelativeLayout loading;
	SharedFileUtil users;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Display options for imageLoader, built with R.drawable.tou as the argument; both logo views
	 * use them.
	 */
	DisplayImageOptions options = Options.getListOptions(R.drawable.tou);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_s_wodeziliao);
		Destroy.addActivity(this);

		loading = (RelativeLayout) findViewById(R.id.loading);
		// Made visible at the start so the overlay covers the screen until one of getJson's
		// callbacks hides it.
		loading.setVisibility(View.VISIBLE);
		users = new SharedFileUtil(this);
		image_touxiang = (ImageView) findViewById(R.id.image_touxiang);
		image_back = (ImageView) findViewById(R.id.image_back);

		image_1 = (RoundImageView) findViewById(R.id.image_1);

		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_name = (TextView) findViewById(R.id.tv_name);

		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_email = (TextView) findViewById(R.id.tv_email);
		tv_service = (TextView) findViewById(R.id.tv_service);
		tv_pople = (TextView) findViewById(R.id.tv_pople);
		tv_descript = (TextView) findViewById(R.id.tv_descript);
		tv_bianji = (TextView) findViewById(R.id.tv_bianji);
		tv_bianji.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads reportNum again on each click, so a value saved after this screen opened
				// still takes effect. Only a parsed value of 0 opens BianJiZiLiaoActivityS; any
				// other number shows the toast instead.
				if (Integer
						.parseInt(new SharedFileUtil(WoDeZiLiaoActivityS.this)
								.getData("reportNum", "")) == 0) {
					Intent intent = new Intent(WoDeZiLiaoActivityS.this,
							BianJiZiLiaoActivityS.class);
					startActivity(intent);
				} else {
					Toast.makeText(WoDeZiLiaoActivityS.this, "对不起，您已被举报",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		image_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		// 名字
		tv_username.setText(users.getData("username", ""));
		getJson();
	}

	// Loads the shop profile from the server and fills in the views
	private void getJson() {
		RequestParams params = new RequestParams();
		// The request carries only the userid kept in SharedFileUtil.
		params.put("userid", users.getData("userid", ""));
		AsyncHttpHelper
				.getInstance()
				.post("http://203.0.113.1:8083/carmarket/interface/tbOrdinaryUser/sme.do?", params,
						new JsonHttpResponseHandler() {

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseString,
									Throwable throwable) {
								loading.setVisibility(View.GONE);

							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								loading.setVisibility(View.GONE);

							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								// A reply without a "data" object takes the else branch, which
								// only hides the overlay and leaves every view as it was.
								if (response != null && response.optJSONObject("data") != null) {
									loading.setVisibility(View.GONE);
									JSONObject obj = response
											.optJSONObject("data");
									// optString returns the text "null" for a JSON null, so such
									// fields keep their current text. A missing key returns "" and
									// clears the view; for example, a reply with no "email" key
									// sets tv_email to empty.
									if (!"null".equals(obj.optString("name"))) {
										tv_name.setText(obj.optString("name"));
									}
									if (!"null".equals(obj.optString("people"))) {
										tv_pople.setText(obj
												.optString("people"));
									}
									if (!"null".equals(obj.optString("phone"))) {
										tv_phone.setText(obj
												.optString("phone"));
									}
									if (!"null".equals(obj.optString("email"))) {
										tv_email.setText(obj.optString("email"));
									}
									if (!"null".equals(obj.optString("address"))) {
										tv_service.setText(obj.optString("address"));
									}
									if (!"null".equals(obj.optString("descript"))) {
										tv_descript.setText(obj
												.optString("descript"));
									}
									// An empty logo skips both image loads, so image_1 and
									// image_touxiang keep what they already show.
									if (obj.optString("logo").length() > 0) {
										imageLoader
												.displayImage(obj
														.optString("logo"),
														image_1, options);
										imageLoader
										.displayImage(obj
												.optString("logo"),
												image_touxiang, options);
									}
									// Saved even when logo is empty, which replaces any stored
									// icon with "".
									new SharedFileUtil(
											WoDeZiLiaoActivityS.this).saveData(
											"icon", obj.optString("logo"));
								} else {

									loading.setVisibility(View.GONE);
								}
							}
						});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so super's default handling never runs for it; all other keys pass
		// through unchanged.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

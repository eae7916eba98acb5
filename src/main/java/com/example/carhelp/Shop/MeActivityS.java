/*
 * Shows the signed-in user's account page: a VIP label taken from stored preferences, a profile
 * request that refreshes the avatar and name, and menu rows that open related screens. The stored
 * userid is posted once in onCreate. On success, the logo and name are written back to
 * SharedFileUtil before the views show them. Four of the menu rows open only while the stored
 * reportNum is 0; otherwise a reported-user toast is shown. Back must be pressed twice within 3000
 * ms to exit.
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
import com.example.carhelp.SettingActivity;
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

public class MeActivityS extends Activity implements View.OnClickListener {
	ImageView image_touxiang;
	RoundImageView image_wodeziliao;

	TextView tv_username, tv_vip;
	RelativeLayout re_renzheng, re_vip, re_qd, re_fuwu, re_info, re_set;

	SharedFileUtil users;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Avatar loading options shared by both image views, built with the tou drawable.
	 */
	DisplayImageOptions options = Options.getListOptions(R.drawable.tou);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_s_me);
		Destroy.addActivity(this);
		users = new SharedFileUtil(this);
		image_wodeziliao = (RoundImageView) findViewById(R.id.image_wodeziliao);
		re_renzheng = (RelativeLayout) findViewById(R.id.re_renzheng);
		re_vip = (RelativeLayout) findViewById(R.id.re_vip);
		re_qd = (RelativeLayout) findViewById(R.id.re_qd);
		re_fuwu = (RelativeLayout) findViewById(R.id.re_fuwu);
		re_set = (RelativeLayout) findViewById(R.id.re_set);
		re_info = (RelativeLayout) findViewById(R.id.re_info);
		image_touxiang = (ImageView) findViewById(R.id.image_touxiang);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_vip = (TextView) findViewById(R.id.tv_vip);
		// Level "1" and "2" get VIP labels; any other or missing value shows the apply-for-VIP
		// prompt.
		if ("1".equals(users.getData("Level", ""))) {
			tv_vip.setText("VIP 1");
		} else if ("2".equals(users.getData("Level", ""))) {
			tv_vip.setText("VIP 2");
		} else {
			tv_vip.setText("请申请VIP");
		}
		image_wodeziliao.setOnClickListener(this);
		re_renzheng.setOnClickListener(this);
		re_vip.setOnClickListener(this);
		re_qd.setOnClickListener(this);
		re_set.setOnClickListener(this);
		re_fuwu.setOnClickListener(this);
		re_info.setOnClickListener(this);

		RequestParams params = new RequestParams();
		params.put("userid", users.getData("userid", ""));
		AsyncHttpHelper
				.getInstance()
				.post("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/sme.do?",
						params, new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {

								JSONObject obj = response.optJSONObject("data");
								// A response without a data object leaves the cached name and
								// avatar as they were.
								if (obj == null) {
									return;
								}
								SharedFileUtil share = new SharedFileUtil(
										MeActivityS.this);
								// An empty logo keeps whatever avatar is showing, and the stored
								// icon is not overwritten.
								if (obj.optString("logo").length() > 0) {
									users.saveData("icon", obj.optString("logo"));
									imageLoader
											.displayImage(obj.optString("logo"),
													image_wodeziliao, options);
									imageLoader
											.displayImage(obj.optString("logo"),
													image_touxiang, options);
								}

								// The name is saved first and then read back through a second
								// SharedFileUtil, so the label shows the value just stored.
								users.saveData("username", obj.optString("name"));
								tv_username.setText(share.getData("username",
										""));
							};
						});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The avatar and the info row both open the same profile screen.
		case R.id.image_wodeziliao:
			startActivity(new Intent(this, WoDeZiLiaoActivityS.class));
			break;
		case R.id.re_renzheng:
			// The gated rows read reportNum with Integer.parseInt, so it must be stored as a
			// numeric string; 0 means the user has not been reported.
			if (Integer.parseInt(users.getData("reportNum", "")) == 0) {
				startActivity(new Intent(this,BianJiRenZhengActivityS2.class));
			} else {
				Toast.makeText(this, "对不起，您已被举报", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.re_qd:
			if (Integer.parseInt(users.getData("reportNum", "")) == 0) {
				startActivity(new Intent(this, WoDeQiangDanActivityS.class));
			} else {
				Toast.makeText(this, "对不起，您已被举报", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.re_set:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.re_vip:
			if (Integer.parseInt(users.getData("reportNum", "")) == 0) {
				startActivity(new Intent(this, VipActivityS2.class));
			} else {
				Toast.makeText(this, "对不起，您已被举报", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.re_fuwu:
			if (Integer.parseInt(users.getData("reportNum", "")) == 0) {
				startActivity(new Intent(this, BianJiFuWuActivityS2.class));
			} else {
				Toast.makeText(this, "对不起，您已被举报", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.re_info:
			startActivity(new Intent(this, WoDeZiLiaoActivityS.class));
			break;
		}
	}

	/**
	 * Time of the last back press that showed the exit prompt; starting at 0 makes the first press
	 * always prompt.
	 */
	private long prev_ms;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == event.KEYCODE_BACK) {
			// 两次按回退键的间隔不超过3000ms时退出程序，否则只做提示
			long current_ms = System.currentTimeMillis();
			// Example: a prompt at time t followed by a second press at t+2000 exits, while a
			// second press at t+3500 prompts again and restarts the window.
			if (current_ms - prev_ms > 3000) {
				Toast.makeText(this, "再按一次回退键退出程序", Toast.LENGTH_SHORT)
						.show();
				prev_ms = current_ms;
			} else {
				Destroy.exit();
				this.finish();
			}
			// 截断KeyDown消息，防止其向外扩散
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}

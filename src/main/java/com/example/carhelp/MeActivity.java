/*
 * The signed-in user's home screen: it reads the saved user id, posts it to the profile endpoint,
 * and caches and shows the returned avatar and name. Each tapped row or image opens another
 * screen. Pressing Back once shows a hint; pressing it again within three seconds closes every
 * activity registered with Destroy.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class MeActivity extends Activity implements View.OnClickListener {
	RelativeLayout re_myxuqiu, re_mycollect, re_ruanjian, re_set, re_info;
	RoundImageView image_wodeziliao;
	ImageView image_1, image_touxiang;
	TextView tv_username;
	SharedFileUtil users;
	/**
	 * One shared image loader; the display options come from the R.drawable.tou resource and are
	 * used for both avatar views.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = Options.getListOptions(R.drawable.tou);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me);
		Destroy.addActivity(this);

		image_wodeziliao = (RoundImageView) findViewById(R.id.image_wodeziliao);
		image_1 = (ImageView) findViewById(R.id.image_1);
		image_touxiang = (ImageView) findViewById(R.id.image_touxiang);

		re_myxuqiu = (RelativeLayout) findViewById(R.id.re_myxuqiu);
		re_mycollect = (RelativeLayout) findViewById(R.id.re_mycollect);
		re_ruanjian = (RelativeLayout) findViewById(R.id.re_ruanjian);
		re_set = (RelativeLayout) findViewById(R.id.re_set);
		re_info = (RelativeLayout) findViewById(R.id.re_info);

		tv_username = (TextView) findViewById(R.id.tv_username);

		image_wodeziliao.setOnClickListener(this);
		re_myxuqiu.setOnClickListener(this);
		re_mycollect.setOnClickListener(this);
		re_ruanjian.setOnClickListener(this);
		re_set.setOnClickListener(this);
		image_1.setOnClickListener(this);
		re_info.setOnClickListener(this);

		users = new SharedFileUtil(this);

		RequestParams param = new RequestParams();
		// Falls back to an empty id when no user id has been saved, and that empty value is still
		// posted.
		param.put("userid", users.getData("userid", ""));
		AsyncHttpHelper.getInstance().post(
				"http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/me.do?",
				param, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						JSONObject resp = response.optJSONObject("data");
						if (resp != null) {
							// The icon is saved and shown only when non-empty, so a missing icon
							// leaves the previously cached value in storage.
							if (resp.optString("icon").length() > 0) {
								users.saveData("icon", resp.optString("icon"));

								imageLoader.displayImage(resp
										.optString("icon"),
										image_wodeziliao, options);
								imageLoader.displayImage(resp
										.optString("icon"),
										image_touxiang, options);
							}
							// The name is saved even when empty, and the label is then filled from
							// storage, so it always matches what was just stored.
							users.saveData("username", resp.optString("name"));
							tv_username.setText(users.getData("username", ""));
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.re_myxuqiu:
			intent = new Intent(MeActivity.this, MyXuQiuActivity.class);
			MeActivity.this.startActivity(intent);
			break;
		case R.id.re_mycollect:
			intent = new Intent(MeActivity.this, CollectionActivity.class);
			MeActivity.this.startActivity(intent);
			break;
		case R.id.re_ruanjian:
			intent = new Intent(MeActivity.this, TuiJianRuanJianActivity.class);
			MeActivity.this.startActivity(intent);
			break;
		case R.id.re_set:
			intent = new Intent(MeActivity.this, SettingActivity.class);
			MeActivity.this.startActivity(intent);
			break;
		case R.id.re_info:
			intent = new Intent(MeActivity.this, WoDeZiLiaoActivity.class);
			MeActivity.this.startActivity(intent);
			break;
		case R.id.image_wodeziliao:
			 intent=new Intent(MeActivity.this, WoDeZiLiaoActivity.class);
			 this.startActivity(intent);
			break;
		case R.id.image_1:
			intent = new Intent(MeActivity.this, MainActivity.class);
			MeActivity.this.startActivity(intent);
		default:
			break;
		}
	}
	/**
	 * Starts at 0, so the first Back press is always more than 3000 ms after it and shows the
	 * hint.
	 */
	private long prev_ms;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long curr_ms = System.currentTimeMillis();
			// For example, presses at 10 000 and 12 000 ms are 2000 ms apart and exit; a second
			// press at 14 000 ms instead shows the hint again and resets the timer.
			if (curr_ms - prev_ms > 3000) {
				Toast.makeText(this, "再按一次回退键退出程序", Toast.LENGTH_SHORT).show();
				prev_ms = curr_ms;
			} else {
				Destroy.exit();
				this.finish();
			}
			// Back is always consumed here, so the default handling never finishes this screen on
			// its own.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

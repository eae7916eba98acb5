/*
 * Shows a user's profile, either the one whose id arrives in the "userid" extra or the logged-in
 * user's stored id, by posting that id to the server and filling the text views and images from
 * the response's "data" object. The response callback stores the four picture URLs in fields, and
 * the tap listeners read those fields to open a picture full size in ImageActivity. A loading
 * overlay covers the screen from creation until the request succeeds or fails. The edit link is
 * shown only for a stored role of "0" and opens the editor. The back key and the back image both
 * just finish the activity.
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

import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.RoundImageView;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.welcome.ImageActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;
import org.json.JSONObject;

public class WoDeZiLiaoActivity extends Activity implements View.OnClickListener{
	ImageView image_back,image_jiashiben,image_zheng,image_fu,image_paizhao,image_user;
	RoundImageView image_user2;
	TextView tv_bianji,tv_name,tv_phone,tv_modle,tv_email,tv_address,tv_username,tv_sex,tv_2;
	SharedFileUtil users;
	RelativeLayout loading;
	/**
	 * URLs of the four document pictures, written by the profile response and read by the tap
	 * listeners. They stay empty until a non-null value arrives, so a tap before the response, or
	 * on a picture the server sent as null, opens nothing.
	 */
	String pic1 = "";
	String pic2 = "";
	String pic3 = "";
	String pic4 = "";
    protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * One options object is reused for every displayImage call below: the avatar and all four
	 * pictures.
	 */
	DisplayImageOptions options = Options.getListOptions(R.drawable.tou);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wodeziliao);
		Destroy.addActivity(this);
        loading = (RelativeLayout) findViewById(R.id.loading);
        // The overlay stays up until the request ends, and both onSuccess and onFailure hide it.
        loading.setVisibility(View.VISIBLE);
		tv_bianji = (TextView) findViewById(R.id.tv_bianji);
		users = new SharedFileUtil(this);
		// The edit link is shown only when the stored role is exactly "0". Any other or missing
		// role leaves it at the layout's visibility.
		if("0".equals(users.getData("role", ""))){
			 tv_bianji.setVisibility(View.VISIBLE);
		}
		image_back = (ImageView) findViewById(R.id.image_back);
		image_user2 = (RoundImageView) findViewById(R.id.image_user2);
		image_user = (ImageView) findViewById(R.id.image_user);
		image_paizhao = (ImageView) findViewById(R.id.image_paizhao);
		image_jiashiben = (ImageView) findViewById(R.id.image_jiashiben);
		image_zheng = (ImageView) findViewById(R.id.image_zheng);
		image_fu = (ImageView) findViewById(R.id.image_fu);
		tv_2 = (TextView) findViewById(R.id.tv_2);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_email = (TextView) findViewById(R.id.tv_email);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_modle = (TextView) findViewById(R.id.tv_modle);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_bianji.setOnClickListener(this);
		image_back.setOnClickListener(this);
		RequestParams params  =new RequestParams();
		// An explicit userid extra means another user's profile is being viewed, so the title text
		// changes. Otherwise the stored id is sent, which is "" if none is saved.
		if(getIntent().getStringExtra("userid")!=null){
			params.put("userid", getIntent().getStringExtra("userid"));
			tv_2.setText("用户资料");
		}else{
			params.put("userid", users.getData("userid", ""));
		}
		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/me.do?", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				loading.setVisibility(View.GONE);
	    		// Without a data object nothing is filled, and every field keeps its layout text.
	    		JSONObject jsonObject = response.optJSONObject("data");
				if(jsonObject != null){
					// optString gives the text "null" for a JSON null and "" for a missing key.
					// This check therefore skips explicit nulls, while a missing key still writes
					// an empty string.
					if(!"null".equals(jsonObject.optString("name"))){
						tv_name.setText(jsonObject.optString("name"));
	    			}
					if(!"null".equals(jsonObject.optString("phone"))){
						tv_phone.setText(jsonObject.optString("phone"));
	    			}
					if(!"null".equals(jsonObject.optString("email"))){
						tv_email.setText(jsonObject.optString("email"));
	    			}
					if(!"null".equals(jsonObject.optString("address"))){
						tv_address.setText(jsonObject.optString("address"));
	    			}
					// Only "0" and "1" map to a label, and any other value leaves the field
					// unchanged.
					if("0".equals(jsonObject.optString("sex"))){
						tv_sex.setText("男");
	    			}else if("1".equals(jsonObject.optString("sex"))){
	    				tv_sex.setText("女");
	    			}
                    // A non-empty icon is loaded into both the round and the plain avatar view.
                    if(jsonObject.optString("icon").length()>0){
						imageLoader.displayImage(jsonObject.optString("icon"),image_user2,options);
						imageLoader.displayImage(jsonObject.optString("icon"),image_user,options);
					}
					// Storing the URL is what enables the matching tap listener. For example, a
					// pic1 of "a.jpg" is shown in image_paizhao and later sent as the "pic" extra.
					if(!"null".equals(jsonObject.optString("pic1"))){
						pic1 = jsonObject.optString("pic1");
						imageLoader.displayImage(jsonObject.optString("pic1"),image_paizhao,options);
					}
					if(!"null".equals(jsonObject.optString("pic2"))){
						pic2 = jsonObject.optString("pic2");
						imageLoader.displayImage(jsonObject.optString("pic2"),image_jiashiben,options);
					}
					if(!"null".equals(jsonObject.optString("pic3"))){
						pic3 = jsonObject.optString("pic3");
						imageLoader.displayImage(jsonObject.optString("pic3"),image_zheng,options);
					}
					if(!"null".equals(jsonObject.optString("pic4"))){
						pic4 = jsonObject.optString("pic4");
						imageLoader.displayImage(jsonObject.optString("pic4"),image_fu,options);
					}

				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String errorResponse, Throwable e) {
						loading.setVisibility(View.GONE);
				
			}
		});
		
		image_paizhao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picture opens only once a URL has been stored. The three listeners below
				// follow the same pattern for pic2 to pic4.
				if(pic1.length()>0){
					Intent intent = new Intent(WoDeZiLiaoActivity.this, ImageActivity.class);
					intent.putExtra("pic", pic1);
					startActivity(intent);
				}
			}
		});
		
		image_jiashiben.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pic2.length()>0){
					Intent intent = new Intent(WoDeZiLiaoActivity.this, ImageActivity.class);
					intent.putExtra("pic", pic2);
					startActivity(intent);
				}
			}
		});
		
		image_zheng.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pic3.length()>0){
					Intent intent = new Intent(WoDeZiLiaoActivity.this, ImageActivity.class);
					intent.putExtra("pic", pic3);
					startActivity(intent);
				}
			}
		});
		
		image_fu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pic4.length()>0){
					Intent intent = new Intent(WoDeZiLiaoActivity.this, ImageActivity.class);
					intent.putExtra("pic", pic4);
					startActivity(intent);
				}
			}
		});
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_bianji:
			// Editing passes type "2" and finishes this screen, so it is no longer on the back
			// stack when the editor closes.
			Intent intent = new Intent(WoDeZiLiaoActivity.this,BianJiZiLiaoActivity.class);
			intent.putExtra("type", "2");
			startActivity(intent);
		    finish();
			break;
		case R.id.image_back:
			finish();
			break;
		default:
			break;
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and finishes the activity, and other keys fall through to the
		// default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Edits a merchant's profile: name, contact person, phone, email, address, description and a logo.
 * With first = "first" (right after registration) the userid comes from the Intent and no existing
 * data is fetched. Otherwise the stored userid is used and getJson prefills the fields. Save
 * builds the map p on the UI thread, and FileUploadTask posts it with the logo if one was picked.
 * On success the username is stored. The first-time flow then logs in through LoginTask; otherwise
 * WoDeZiLiaoActivityS is reopened.
 */
package com.example.carhelp.Shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.example.carhelp.LoginActivity;
import com.example.carhelp.R;
import com.example.carhelp.TabHostActivity;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.DialogUtil;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.ServerCon;
import com.example.carhelp.tools.SharedFileUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import updateimg.Bimp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家编辑资料（注册后首次完善信息时 first="first"）
 */
public class BianJiZiLiaoActivityS extends Activity implements View.OnClickListener {
	ImageView image_back, image_logo;
	EditText ed_name, ed_people, ed_phone, ed_email, ed_address, ed_descript;
	Button btn_save;
	RelativeLayout loading;
	SharedFileUtil users;
	String first;
	String userid;
	/**
	 * Stays "" until a gallery pick succeeds, and only then is a logo uploaded.
	 */
	String logo = "";
	/**
	 * Built in onClick before the task starts. It is read by doInBackground for the post and by
	 * onPostExecute for the saved username.
	 */
	Map<String, String> p;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = Options.getListOptions(R.drawable.tou);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_s_bianjiziliao);
		Destroy.addActivity(this);
		users = new SharedFileUtil(this);
		loading = (RelativeLayout) findViewById(R.id.loading);
		image_back = (ImageView) findViewById(R.id.image_back);
		image_logo = (ImageView) findViewById(R.id.image_logo);
		ed_name = (EditText) findViewById(R.id.ed_name);
		ed_people = (EditText) findViewById(R.id.ed_people);
		ed_phone = (EditText) findViewById(R.id.ed_phone);
		ed_email = (EditText) findViewById(R.id.ed_email);
		ed_address = (EditText) findViewById(R.id.ed_address);
		ed_descript = (EditText) findViewById(R.id.ed_descript);
		btn_save = (Button) findViewById(R.id.btn_save);
		image_back.setOnClickListener(this);
		image_logo.setOnClickListener(this);
		btn_save.setOnClickListener(this);

		first = getIntent().getStringExtra("first");
		if ("first".equals(first)) {
			userid = getIntent().getStringExtra("userid");
		} else {
			userid = users.getData("userid", "");
			getJson();
		}
	}

	// 读取商家现有资料填入输入框
	private void getJson() {
		// The spinner is hidden again in the success callback and in both failure overloads.
		loading.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("userid", userid);
		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/sme.do?", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						loading.setVisibility(View.GONE);
						JSONObject obj = response.optJSONObject("data");
						if (obj != null) {
							// A JSON null comes back from optString as "null", so it is skipped
							// instead of being shown.
							if (!"null".equals(obj.optString("name"))) {
								ed_name.setText(obj.optString("name"));
							}
							if (!"null".equals(obj.optString("people"))) {
								ed_people.setText(obj.optString("people"));
							}
							if (!"null".equals(obj.optString("phone"))) {
								ed_phone.setText(obj.optString("phone"));
							}
							if (!"null".equals(obj.optString("email"))) {
								ed_email.setText(obj.optString("email"));
							}
							if (!"null".equals(obj.optString("address"))) {
								ed_address.setText(obj.optString("address"));
							}
							if (!"null".equals(obj.optString("descript"))) {
								ed_descript.setText(obj.optString("descript"));
							}
							// The logo goes through the shared ImageLoader and is shown in
							// image_logo.
							if (obj.optString("logo").length() > 0) {
								imageLoader.displayImage(obj.optString("logo"), image_logo, options);
							}
						}
					}

					// Both failure overloads only hide the spinner; the fields stay empty and no
					// message is shown.
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						loading.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						loading.setVisibility(View.GONE);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.image_logo:
			/*** 从相册中选取图片 **/
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_save:
			// The merchant name is the only required field; return leaves the page unchanged.
			if (ed_name.getText().toString().trim().length() == 0) {
				Toast.makeText(this, "请输入商家名称", Toast.LENGTH_SHORT).show();
				return;
			}
			// A fresh map is built on each tap, so a second save sends the current field values.
			p = new HashMap<String, String>();
			p.put("userid", userid);
			p.put("name", ed_name.getText().toString().trim());
			p.put("people", ed_people.getText().toString().trim());
			p.put("phone", ed_phone.getText().toString().trim());
			p.put("email", ed_email.getText().toString().trim());
			p.put("address", ed_address.getText().toString().trim());
			p.put("descript", ed_descript.getText().toString().trim());
			new FileUploadTask().execute("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/editsme.do?");
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK) {//相册
			try {
				// If resolving the path throws, the assignment is skipped and logo keeps its
				// previous value.
				logo = Bimp.path(this, data.getData());
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 4;
				image_logo.setImageBitmap(BitmapFactory.decodeFile(logo, opts));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 保存资料
	class FileUploadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.showProgressDialog(BianJiZiLiaoActivityS.this, "正在保存,请稍后...");
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, File> files = new HashMap<String, File>();
			if (logo.length() > 0) {
				files.put("logo", new File(logo));
			}
			String data = "";
			try {
				// Any exception leaves data as "", which fails to parse below and shows the
				// server-error toast.
				data = HttpHelper.post(params[0], p, files);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			DialogUtil.progressdialog.cancel();
			try {
				JSONObject obj = new JSONObject(result);
				String msg = obj.optString("msg");
				Toast.makeText(BianJiZiLiaoActivityS.this, msg, Toast.LENGTH_SHORT).show();
				if ("1".equals(obj.optString("errorCode"))) {
					// The name saved locally is the exact trimmed value that was sent.
					users.saveData("username", p.get("name"));
					if ("first".equals(first)) {
						// 注册后首次完善信息：用注册的手机号和密码登录
						new LoginTask().execute("http://203.0.113.10:8083/carmarket/interface/user/login.do?");
					} else {
						// 资料页只在创建时读取，重新打开以显示新资料
						Intent intent = new Intent(BianJiZiLiaoActivityS.this, WoDeZiLiaoActivityS.class);
						// With CLEAR_TOP, pages above an existing WoDeZiLiaoActivityS are closed.
						// Under the standard launch mode that instance is itself recreated, so it
						// reads the new data.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(BianJiZiLiaoActivityS.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 登录，保存 LoginActivity 登录时保存的信息
	class LoginTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> maps = new HashMap<String, String>();
			// The phone number and password are the registration values passed in the Intent
			// extras.
			maps.put("tel", getIntent().getStringExtra("tel"));
			maps.put("pwd", getIntent().getStringExtra("pwd"));
			String result = "";
			try {
				result = ServerCon.sendMessage(params[0], "post", maps);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.setVisibility(View.GONE);
			try {
				JSONObject resultJson = new JSONObject(result);
				if ("1".equals(resultJson.optString("errorCode"))) {
					JPushInterface.resumePush(getApplicationContext());
					JSONObject data = resultJson.optJSONObject("data");
					// The password is saved trimmed.
					users.saveLogin(data, getIntent().getStringExtra("pwd").trim());
					// The merchant alias is the id prefixed with "a", whereas the ordinary-user
					// page sets the bare id.
					JPushInterface.setAliasAndTags(getApplicationContext(), "a" + data.optString("id"), null, new TagAliasCallback() {
						@Override
						public void gotResult(int code, String alias, Set<String> tags) {
						}
					});
					// Destroy.exit runs before the next page starts; every page here registers
					// with Destroy in onCreate.
					Destroy.exit();
					startActivity(new Intent(BianJiZiLiaoActivityS.this, TabHostActivity.class));
					finish();
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 登录不成功时回到登录页
			Toast.makeText(BianJiZiLiaoActivityS.this, "请重新登录", Toast.LENGTH_SHORT).show();
			Destroy.exit();
			startActivity(new Intent(BianJiZiLiaoActivityS.this, LoginActivity.class));
			finish();
		}
	}
}

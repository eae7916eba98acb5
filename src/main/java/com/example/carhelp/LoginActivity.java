/*
 * Signs a user in and routes them to a screen by the role the server returns. On creation it
 * starts a location client that writes the address, coordinates and city to shared storage. The
 * login button checks the phone format, then a background task posts phone and password and, on
 * success, saves the profile fields and opens one of three screens. When a screen opens, a push
 * alias is queued on mHandler; when the alias succeeds, mAliasCallback turns the saved role into
 * tags and queues them. The role field links the login result to that later tag step, and timeouts
 * are retried after 60 seconds.
 */
package com.example.carhelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.example.carhelp.Shop.RegistActivityS;
import com.example.carhelp.Shop.WoDeZiLiaoActivityS;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.ExampleUtil;
import com.example.carhelp.tools.ServerCon;
import com.example.carhelp.tools.SharedFileUtil;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	Button btn_1, btn_3,btn_4;
	TextView tv_wangjimima;
	EditText uername_edit, uername_pwd;
	RelativeLayout loading;
	// 定位相关
	LocationClient mLocClient;
	/**
	 * Created with the activity so it can be registered with the location client in onCreate; it
	 * stops that client after its first non-null result.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	ImageView image_chazi;
	/**
	 * Message codes for mHandler: an alias message carries a String and a tags message carries a
	 * Set of strings.
	 */
	private static final int MSG_SET_ALIAS = 1001;
	private static final int MSG_SET_TAGS = 1002;
	private static final String TAG = "JPush";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Destroy.addActivity(this);
		loading = (RelativeLayout) findViewById(R.id.loading);
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a result every 1000 ms, but the listener stops the client after the first
		// usable one, so this mainly keeps retrying until a fix arrives.
		option.setScanSpan(1000);
		// 返回的定位结果包含地址信息
		option.setAddrType("all");
		mLocClient.setLocOption(option);
		mLocClient.start();

		tv_wangjimima = (TextView) findViewById(R.id.tv_wangjimima);

		btn_1 = (Button) findViewById(R.id.btn_1);
		btn_3 = (Button) findViewById(R.id.btn_3);
		btn_4 = (Button) findViewById(R.id.btn_4);
		image_chazi = (ImageView) findViewById(R.id.image_chazi);

		uername_edit = (EditText) findViewById(R.id.uername_edit);

		uername_pwd = (EditText) findViewById(R.id.uername_pwd);

		tv_wangjimima.setOnClickListener(this);
		btn_1.setOnClickListener(this);
		btn_3.setOnClickListener(this);
		btn_4.setOnClickListener(this);
		image_chazi.setOnClickListener(this);

	}
	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null result is skipped without stopping the client, so the next periodic result is
			// tried instead.
			if (location == null)
				return;
			SharedFileUtil users = new SharedFileUtil(LoginActivity.this);
			String str = location.getAddrStr();// 获取详细地址信息
			String city = location.getCity(); // 获取城市
			users.saveData("Address", str);
			// Coordinates are stored as text through string concatenation, so a latitude of 39.9
			// is saved as "39.9".
			users.saveData("latitude", location.getLatitude() + "");
			users.saveData("longitude", location.getLongitude() + "");
			users.saveData("city", city);
			mLocClient.stop();
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.image_chazi:
			uername_edit.setText("");
			break;
		case R.id.tv_wangjimima:
			intent = new Intent(LoginActivity.this, Login2Activity.class);
			LoginActivity.this.startActivity(intent);
			break;
		case R.id.btn_1:// 快速登录

			// The empty-input toast shows only when both fields are blank; if just one is blank,
			// the phone check below still runs.
			if ((uername_edit.getText().toString().trim().length() == 0)
					&& (uername_pwd.getText().toString().trim().length() == 0)) {
				Toast.makeText(LoginActivity.this, "手机号和密码不能为空", Toast.LENGTH_SHORT).show();
			} else {
				String tel = uername_edit.getText().toString().trim();
				if (test(tel)) {
					new FileUploadTask()
							.execute("http://203.0.113.10:8083/carmarket/interface/user/login.do?");
				} else {
					Toast.makeText(LoginActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}

			}
			break;
		case R.id.btn_3:
			intent = new Intent(LoginActivity.this, Login4Activity.class);
			LoginActivity.this.startActivity(intent);
			break;
		case R.id.btn_4:
			intent = new Intent(LoginActivity.this, RegistActivityS.class);
			LoginActivity.this.startActivity(intent);
			break;
		}
	}
	/**
	 * Matches a whole 11-character string: "1", then a digit from 1 to 9, then nine more digits.
	 * "13812345678" passes; "10812345678" fails on its second digit, and a 10-digit string fails
	 * its length.
	 */
	public static boolean test(String str) {
		String regex = "1[1-9][0-9]{9}";
		return Pattern.compile(regex).matcher(str).matches();
	}
	/**
	 * Written from the login response in onPostExecute and read later by mAliasCallback to build
	 * push tags, so it holds the role from the most recent successful login.
	 */
	private String role;
	class FileUploadTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading overlay stays visible until onPostExecute hides it, whatever the result.
			loading.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(String... params) {
			String uri = params[0];
			String result = "";
			Map<String, String> maps = new HashMap<String, String>();
			// Fields are sent as typed, without trimming, even though the phone check ran on the
			// trimmed text.
			maps.put("tel", uername_edit.getText().toString());
			maps.put("pwd", uername_pwd.getText().toString());

			try {
				// If the request throws, result stays empty, and onPostExecute then falls into its
				// "server error" branch.
				result = ServerCon.sendMessage(uri, "post", maps);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.setVisibility(View.GONE);

			// The literal text "null" from the server counts as a server failure, not as JSON.
			if ("null".equals(result)) {
				Toast.makeText(LoginActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				if ((!"null".equals(result)) && (result.length() > 0)) {
					JSONObject resultJson = new JSONObject(result);
					String errorCode = resultJson.optString("errorCode");
					String msg = resultJson.optString("msg");
					/*
					 * 0 失败 1 成功
					 */
					if ("1".equals(errorCode)) {
						JPushInterface
								.resumePush(getApplicationContext());
						final JSONObject responseTwo = resultJson
								.optJSONObject("data");
						SharedFileUtil users = new SharedFileUtil(
								LoginActivity.this);
						// flag是否完善信息
						int flag = responseTwo.getInt("flag");
						
						// optString returns "" for a missing key, so these fields are saved as
						// empty strings rather than skipped.
						if (responseTwo.optString("Level") != null) {
							users.saveData("Level",
									responseTwo.optString("Level"));
						}
						if (responseTwo.optString("isManufactor") != null) {
							users.saveData("isManufactor",
									responseTwo.optString("isManufactor"));
						}
						users.saveData("icon",
								responseTwo.optString("icon"));

						users.saveData("userid",
								responseTwo.optString("id"));
						//保存密码
						users.saveData("pwd", uername_pwd.getText().toString()
								.trim());

						users.saveData("role",
								responseTwo.optString("role"));

						users.saveData("tel",
								responseTwo.optString("tel"));
						users.saveData("reportNum",
								responseTwo.optString("reportNum"));
						
						role = responseTwo.optString("role");
						// Routing: role "1" with flag 1 shows the complete-your-profile dialog;
						// role "1" with flag 0 opens TabHostActivity; role "0" opens MainActivity;
						// any other role stays here. Role-1 aliases get an "a" prefix, so id 42
						// becomes "a42", while role 0 uses the bare "42".
						if ("1".equals(responseTwo.optString("role"))
								&& flag == 1) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									LoginActivity.this);
							builder.setTitle("提示");
							builder.setMessage("商家信息不完整，请完善信息！");
							builder.setPositiveButton("完善信息",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int i) {
											String alias = "a"
													+ responseTwo
															.optString("id");
											mHandler.sendMessage(mHandler
													.obtainMessage(
															MSG_SET_ALIAS,
															alias));
											Intent intent = new Intent(
													LoginActivity.this,
													WoDeZiLiaoActivityS.class);
											LoginActivity.this
													.startActivity(intent);
											LoginActivity.this.finish();
										}
									});

							// The dialog cannot be dismissed, so its one button is the only way
							// on, and that button registers the alias and opens the profile
							// screen.
							builder.setCancelable(false);
							builder.show();
						} else {
							if ("1".equals(responseTwo.optString("role"))
									&& flag == 0) {
								String alias = "a"
										+ responseTwo.optString("id");
								mHandler.sendMessage(mHandler
										.obtainMessage(MSG_SET_ALIAS,
												alias));
								Intent intent = new Intent(
										LoginActivity.this,
										TabHostActivity.class);
								LoginActivity.this.startActivity(intent);
								LoginActivity.this.finish();
							} else if ("0"
									.equals(responseTwo.optString("role"))) {
								String alias = responseTwo
										.optString("id");
								mHandler.sendMessage(mHandler
										.obtainMessage(MSG_SET_ALIAS,
												alias));
								Intent intent = new Intent(
										LoginActivity.this,
										MainActivity.class);
								LoginActivity.this.startActivity(intent);
								LoginActivity.this.finish();
							}
						}
					} else {
						Toast.makeText(LoginActivity.this, "用户名或密码不正确", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(LoginActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 极光推送
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				Log.d(TAG, "Set alias in handler.");
				JPushInterface.setAliasAndTags(getApplicationContext(),
						(String) msg.obj, null, mAliasCallback);
				break;

			case MSG_SET_TAGS:
				Log.d(TAG, "Set tags in handler.");
				JPushInterface.setAliasAndTags(getApplicationContext(), null,
						(Set<String>) msg.obj, mTagsCallback);
				break;

			default:
				Log.i(TAG, "Unhandled msg - " + msg.what);
			}
		}
	};

	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs = null;
			switch (code) {
			case 0:
				Log.i(TAG, "Set tag and alias success");
				// A comma-separated role such as "1" yields the tag set {"1"}. If any part fails
				// the validity check, the method returns and no tags are set at all.
				String a[] = role.split(",");
				Set<String> tgs = new LinkedHashSet<String>();
				
				for (String tag : a) {
					if (!ExampleUtil.isValidTagAndAlias(tag)) {
						return;
					}
					tgs.add(tag);
				}
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS,
						tgs));

				break;

			// Code 6002 re-queues the same alias after 60 000 ms, but only while a network
			// connection exists; with no connection the alias is not retried.
			case 6002:
				Log.i(TAG, "Failed to set alias and tags due to timeout. Try again after 60s.");
				// 延迟 60 秒来调用 Handler 设置别名
				if (ExampleUtil.isConnected(getApplicationContext())) {
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_ALIAS, alias),
							1000 * 60);
				} else {
					Log.i(TAG, "No network");
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}

		}

	};

	/**
	 * Handles the tag result with the same 60-second retry on 6002, then shows the outcome as a
	 * toast.
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs = null;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, "Set tag and alias success");
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, "Failed to set alias and tags due to timeout. Try again after 60s.");
				// 延迟 60 秒来调用 Handler 设置标签
				if (ExampleUtil.isConnected(getApplicationContext())) {
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_TAGS, tags),
							1000 * 60);
				} else {
					Log.i(TAG, "No network");
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}

			// Runs for every result code, so a toast appears on success, on timeout and on failure
			// alike.
			ExampleUtil.showToast(logs, getApplicationContext());

		}

	};

}

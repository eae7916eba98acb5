/*
 * Lets an ordinary user fill in or change their name, email, address, sex and five pictures, then
 * saves them as one multipart post. When type is "2", the current profile is fetched first and
 * fills the fields and images. Pictures picked from the gallery are kept in pics, keyed by upload
 * field name, and only those are sent. After a successful save, the next step depends on the
 * Intent: with first = "first" it logs in with the tel and pwd extras; with type "2" it reopens
 * WoDeZiLiaoActivity; otherwise it simply finishes.
 */
package com.example.carhelp;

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
import android.widget.RadioButton;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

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
import org.json.JSONException;
import org.json.JSONObject;

import updateimg.Bimp;

//编辑资料: 注册后(first)完善资料, 或从我的资料(type=2)修改
public class BianJiZiLiaoActivity extends Activity implements View.OnClickListener {
	ImageView image_back, image_user, image_paizhao, image_jiashiben, image_zheng, image_fu;
	EditText et_name, et_email, et_address;
	RadioButton rb_nan, rb_nv;
	Button btn_save;
	SharedFileUtil users;
	/**
	 * All of these come from the launching Intent; only userid has a stored fallback.
	 */
	String first, type, userid, tel, pwd;
	// 上传的字段名, 下标即 startActivityForResult 的 requestCode
	String[] keys = { "icon", "pic1", "pic2", "pic3", "pic4" };
	/**
	 * Parallel to keys: the view at index i shows the picture uploaded under keys[i], so
	 * image_user pairs with "icon" and image_fu with "pic4".
	 */
	ImageView[] images;
	// 从相册选取的图片路径, 键为字段名
	Map<String, String> pics = new HashMap<String, String>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = Options.getListOptions(R.drawable.tou);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bianjiziliao);
		Destroy.addActivity(this);
		users = new SharedFileUtil(this);

		first = getIntent().getStringExtra("first");
		type = getIntent().getStringExtra("type");
		tel = getIntent().getStringExtra("tel");
		pwd = getIntent().getStringExtra("pwd");
		userid = getIntent().getStringExtra("userid");
		// With no userid extra, the locally stored "userid" is used, or an empty string if nothing
		// is stored.
		if (userid == null) {
			userid = users.getData("userid", "");
		}

		image_back = (ImageView) findViewById(R.id.image_back);
		image_user = (ImageView) findViewById(R.id.image_user);
		image_paizhao = (ImageView) findViewById(R.id.image_paizhao);
		image_jiashiben = (ImageView) findViewById(R.id.image_jiashiben);
		image_zheng = (ImageView) findViewById(R.id.image_zheng);
		image_fu = (ImageView) findViewById(R.id.image_fu);
		et_name = (EditText) findViewById(R.id.et_name);
		et_email = (EditText) findViewById(R.id.et_email);
		et_address = (EditText) findViewById(R.id.et_address);
		rb_nan = (RadioButton) findViewById(R.id.rb_nan);
		rb_nv = (RadioButton) findViewById(R.id.rb_nv);
		btn_save = (Button) findViewById(R.id.btn_save);

		// The order must match keys, because the index links the tapped view, the request code and
		// the upload field. Reordering only one of the two arrays would send pictures under the
		// wrong field.
		images = new ImageView[] { image_user, image_paizhao, image_jiashiben, image_zheng, image_fu };
		for (ImageView image : images) {
			image.setOnClickListener(this);
		}
		image_back.setOnClickListener(this);
		btn_save.setOnClickListener(this);

		// Only type "2" prefills from the server; other entries start with empty fields.
		if ("2".equals(type)) {
			RequestParams params = new RequestParams();
			params.put("userid", userid);
			AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/me.do?", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					JSONObject jsonObject = response.optJSONObject("data");
					if (jsonObject != null) {
						// A JSON null comes back from optString as the text "null", so it is
						// skipped rather than shown in the field.
						if (!"null".equals(jsonObject.optString("name"))) {
							et_name.setText(jsonObject.optString("name"));
						}
						if (!"null".equals(jsonObject.optString("email"))) {
							et_email.setText(jsonObject.optString("email"));
						}
						if (!"null".equals(jsonObject.optString("address"))) {
							et_address.setText(jsonObject.optString("address"));
						}
						// Sex "0" checks the male button and "1" the female one. Any other value
						// leaves both unchecked.
						if ("0".equals(jsonObject.optString("sex"))) {
							rb_nan.setChecked(true);
						} else if ("1".equals(jsonObject.optString("sex"))) {
							rb_nv.setChecked(true);
						}
						for (int i = 0; i < keys.length; i++) {
							// A missing or empty image key yields "", so that slot keeps its
							// layout image.
							if (jsonObject.optString(keys[i]).length() > 0) {
								imageLoader.displayImage(jsonObject.optString(keys[i]), images[i], options);
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.image_back) {
			finish();
		} else if (v.getId() == R.id.btn_save) {
			// Name is the only required field; email, address, sex and pictures may stay empty.
			if (et_name.getText().toString().trim().length() == 0) {
				Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
			} else {
				new FileUploadTask().execute("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/editme.do?");
			}
		} else {
			// The tapped view's index becomes the request code. For example, tapping
			// image_jiashiben (index 2) starts the picker with code 2, and the result is stored
			// under "pic2".
			for (int i = 0; i < images.length; i++) {
				if (v == images[i]) {
					/*** 从相册中选取图片 **/
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, i);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes at or above keys.length are ignored. Picking again for the same slot overwrites
		// its path in pics. The preview is decoded at inSampleSize 4 (a quarter of width and
		// height), but the upload sends the full file at that path.
		if (resultCode == RESULT_OK && requestCode < keys.length) {
			try {
				// If resolving the path throws, the exception is only printed and pics keeps its
				// previous entry for that slot.
				String pic = Bimp.path(this, data.getData());
				pics.put(keys[requestCode], pic);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 4;
				images[requestCode].setImageBitmap(BitmapFactory.decodeFile(pic, opts));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class FileUploadTask extends AsyncTask<String, Integer, String> {
		String name;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The name is read once on the UI thread, so onPostExecute stores exactly the value
			// that was sent.
			name = et_name.getText().toString().trim();
			DialogUtil.showProgressDialog(BianJiZiLiaoActivity.this, "正在保存,请稍后...");
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			Map<String, String> p = new HashMap<String, String>();
			p.put("userid", userid);
			p.put("name", name);
			// Sex is sent as "0" for male, "1" for female, or "" when neither button is checked.
			p.put("sex", rb_nan.isChecked() ? "0" : rb_nv.isChecked() ? "1" : "");
			p.put("email", et_email.getText().toString().trim());
			p.put("address", et_address.getText().toString().trim());
			Map<String, File> files = new HashMap<String, File>();
			// Only slots picked during this visit are uploaded; other pictures are left out of the
			// request.
			for (Map.Entry<String, String> e : pics.entrySet()) {
				files.put(e.getKey(), new File(e.getValue()));
			}
			String result = "";
			try {
				// Any exception leaves result as "", which onPostExecute reports as a server
				// error.
				result = HttpHelper.post(url, p, files);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog opened in onPreExecute is reached through the static
			// DialogUtil.progressdialog. It is cancelled before the early return so it never stays
			// on screen.
			DialogUtil.progressdialog.cancel();
			if ("null".equals(result) || result.length() == 0) {
				Toast.makeText(BianJiZiLiaoActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject jo = new JSONObject(result);
				String msg = jo.optString("msg");
				// The server's msg is shown whatever the outcome; only errorCode "1" counts as
				// success.
				Toast.makeText(BianJiZiLiaoActivity.this, msg, Toast.LENGTH_SHORT).show();
				if ("1".equals(jo.optString("errorCode"))) {
					users.saveData("username", name);
					if ("first".equals(first)) {
						// 注册后完善资料: 用注册的手机号和密码登录
						new LoginTask().execute("http://203.0.113.10:8083/carmarket/interface/user/login.do?");
					} else if ("2".equals(type)) {
						// 我的资料只在 onCreate 读取, 重新打开以显示新资料
						startActivity(new Intent(BianJiZiLiaoActivity.this, WoDeZiLiaoActivity.class));
						finish();
					} else {
						// Callers that are neither the first-time flow nor type "2" just return to
						// the previous page.
						finish();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logs in with the tel and pwd extras that came with the Intent; it is used only after a
	 * first-time save.
	 */
	class LoginTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			Map<String, String> maps = new HashMap<String, String>();
			maps.put("tel", tel);
			maps.put("pwd", pwd);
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
			if ("null".equals(result) || result.length() == 0) {
				Toast.makeText(BianJiZiLiaoActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject resultJson = new JSONObject(result);
				if ("1".equals(resultJson.optString("errorCode"))) {
					// On success, push is resumed and the login data is saved together with pwd.
					// The push alias is set to the user's id with no tags, and the result callback
					// ignores the outcome.
					JPushInterface.resumePush(getApplicationContext());
					JSONObject data = resultJson.optJSONObject("data");
					users.saveLogin(data, pwd);
					JPushInterface.setAliasAndTags(getApplicationContext(), data.optString("id"), null, new TagAliasCallback() {
						@Override
						public void gotResult(int code, String alias, Set<String> tags) {
						}
					});
					startActivity(new Intent(BianJiZiLiaoActivity.this, MainActivity.class));
					finish();
				} else {
					// Any errorCode other than "1" is shown as a wrong phone number or password. A
					// reply that is not JSON is only printed.
					Toast.makeText(BianJiZiLiaoActivity.this, "用户名或密码不正确", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

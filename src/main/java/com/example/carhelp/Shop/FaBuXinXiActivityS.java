package com.example.carhelp.Shop;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.carhelp.R;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.DialogUtil;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.SharedFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VIP商家发布信息：二手市场、新品上市、人才招聘、特色活动（type 为 "0".."3"）。
 */
public class FaBuXinXiActivityS extends Activity implements View.OnClickListener {
	ImageView image_back;
	EditText ed_title, ed_details, ed_address;
	LinearLayout ll_pic;
	Button btn_pic, btn_1;
	String type = "";
	// 已选图片的路径
	ArrayList<String> pics = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_s_fabuxinxi);
		Destroy.addActivity(this);
		type = getIntent().getStringExtra("type");
		image_back = (ImageView) findViewById(R.id.image_back);
		ed_title = (EditText) findViewById(R.id.ed_title);
		ed_details = (EditText) findViewById(R.id.ed_details);
		ed_address = (EditText) findViewById(R.id.ed_address);
		ll_pic = (LinearLayout) findViewById(R.id.ll_pic);
		btn_pic = (Button) findViewById(R.id.btn_pic);
		btn_1 = (Button) findViewById(R.id.btn_1);
		ed_address.setText(new SharedFileUtil(this).getData("Address", ""));
		image_back.setOnClickListener(this);
		btn_pic.setOnClickListener(this);
		btn_1.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.btn_pic:
			// 从相册中选取图片
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_1:
			if (ed_title.getText().toString().trim().length() == 0 || ed_details.getText().toString().trim().length() == 0) {
				Toast.makeText(FaBuXinXiActivityS.this, "请填写完整信息", Toast.LENGTH_SHORT).show();
			} else {
				new HttpClientPost().execute("http://203.0.113.10:8083/carmarket/interface/user/addinfo.do?");
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			String pic;
			if ("file".equals(uri.getScheme())) {
				pic = uri.getPath();
			} else {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
				cursor.moveToFirst();
				pic = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
				cursor.close();
			}
			pics.add(pic);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageBitmap(BitmapFactory.decodeFile(pic, options));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, 200);
			params.rightMargin = 10;
			ll_pic.addView(image, params);
		}
	}

	class HttpClientPost extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.showProgressDialog(FaBuXinXiActivityS.this, "正在发布,请稍后...");
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			SharedFileUtil sf = new SharedFileUtil(FaBuXinXiActivityS.this);
			Map<String, String> map = new HashMap<String, String>();
			map.put("userid", sf.getData("userid", ""));
			map.put("type", type);
			map.put("title", ed_title.getText().toString().trim());
			map.put("details", ed_details.getText().toString().trim());
			map.put("address", ed_address.getText().toString().trim());
			Map<String, File> files = new HashMap<String, File>();
			for (int i = 0; i < pics.size(); i++) {
				files.put("pic" + (i + 1), new File(pics.get(i)));
			}
			String result = "";
			try {
				result = HttpHelper.post(url, map, files);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			DialogUtil.progressdialog.cancel();
			try {
				JSONObject object = new JSONObject(result);
				String errorCode = object.optString("errorCode");
				String msg = object.optString("msg");
				Toast.makeText(FaBuXinXiActivityS.this, msg, Toast.LENGTH_SHORT).show();
				if ("1".equals(errorCode)) {
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

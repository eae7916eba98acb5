/*
 * Runs the second step of publishing a demand: title, description, address, an optional map
 * location and pictures, posted as one multipart request. Choosing a location finishes this page
 * and the map page starts a new instance carrying lat/lng, so the form lives in static fields. The
 * presence of a "lat" extra tells the two entries apart: without it the form is reset. Text goes
 * into the statics through saveForm before leaving or submitting. The upload reads only the
 * statics. On success the form is cleared and MyXuQiuActivity opens.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.DialogUtil;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.SharedFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import updateimg.Bimp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布需求第二步：标题、描述、地址、位置和图片。
 * SelectMapActivity 会重新打开本页面，所以选地图期间表单保存在静态字段中。
 */
public class FaBuXuQiu2Activity extends Activity implements View.OnClickListener {
	/**
	 * Static so the values outlive this instance while the map page is open; every instance shares
	 * them.
	 */
	static String title = "";
	static String content = "";
	static String address = "";
	/** 已选图片的路径 */
	static ArrayList<String> pics = new ArrayList<String>();

	ImageView image_1;
	TextView tv_name, tv_map, tv_addpic;
	EditText et_title, et_content, et_address;
	LinearLayout ll_pic;
	Button btn_submit;
	/**
	 * Passed in from step one and forwarded unchanged to the map page.
	 */
	String type, name, carid, carType;
	// SelectMapActivity 选的地图坐标(高德)；没有选时为 0
	double lat, lng;
	SharedFileUtil user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fabuxuqiu2);
		Destroy.addActivity(this);
		user = new SharedFileUtil(this);
		type = getIntent().getStringExtra("type");
		name = getIntent().getStringExtra("name");
		carid = getIntent().getStringExtra("carid");
		carType = getIntent().getStringExtra("carType");
		// A missing extra gives 0, which later counts as "no location chosen".
		lat = getIntent().getDoubleExtra("lat", 0);
		lng = getIntent().getDoubleExtra("lng", 0);
		// 从第一步进入(没有 "lat")时新建表单；从地图返回时保留表单
		if (!getIntent().hasExtra("lat")) {
			resetForm();
		}

		image_1 = (ImageView) findViewById(R.id.image_1);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_map = (TextView) findViewById(R.id.tv_map);
		tv_addpic = (TextView) findViewById(R.id.tv_addpic);
		et_title = (EditText) findViewById(R.id.et_title);
		et_content = (EditText) findViewById(R.id.et_content);
		et_address = (EditText) findViewById(R.id.et_address);
		ll_pic = (LinearLayout) findViewById(R.id.ll_pic);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		image_1.setOnClickListener(this);
		tv_map.setOnClickListener(this);
		tv_addpic.setOnClickListener(this);
		btn_submit.setOnClickListener(this);

		tv_name.setText("服务项目：" + name);
		et_title.setText(title);
		et_content.setText(content);
		et_address.setText(address);
		// If either coordinate is non-zero a location counts as chosen; exactly (0, 0) is treated
		// as none.
		if (lat != 0 || lng != 0) {
			tv_map.setText("已选择位置，点击重新选择");
		}
		showPics();
	}

	/**
	 * The address starts as the locally stored "Address", or "". Clearing the static pics also
	 * affects any later instance.
	 */
	private void resetForm() {
		title = "";
		content = "";
		address = user.getData("Address", "");
		pics.clear();
	}

	/**
	 * Must run before the map page opens and before submitting, because the upload and the next
	 * instance read these fields, not the widgets.
	 */
	private void saveForm() {
		title = et_title.getText().toString().trim();
		content = et_content.getText().toString().trim();
		address = et_address.getText().toString().trim();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_1:
			finish();
			break;
		case R.id.tv_map:
			saveForm();
			Intent intent = new Intent(FaBuXuQiu2Activity.this, SelectMapActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("name", name);
			intent.putExtra("carid", carid);
			intent.putExtra("carType", carType);
			startActivity(intent);
			// SelectMapActivity 带着选中的点重新打开本页面
			finish();
			break;
		case R.id.tv_addpic:
			/*** 从相册中选取图片 **/
			Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request code 0 is the only one onActivityResult accepts.
			startActivityForResult(pickIntent, 0);
			break;
		case R.id.btn_submit:
			saveForm();
			// Only title and content are required; address, location and pictures may be empty.
			if ("".equals(title) || "".equals(content)) {
				Toast.makeText(FaBuXuQiu2Activity.this, "请填写完整信息", Toast.LENGTH_SHORT).show();
				break;
			}
			FileUploadTask task = new FileUploadTask();
			task.execute("http://203.0.113.10:8083/carmarket/interface/tbDemand/release.do?");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK) {//相册
			try {
				String pic = Bimp.path(this, data.getData());
				// Each pick is appended with no limit and no duplicate check, so one picture
				// picked twice is uploaded twice.
				pics.add(pic);
				showPics();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 显示已选图片的缩略图 */
	private void showPics() {
		// The thumbnail row is rebuilt from scratch. Each thumbnail is an 80 dp square; at density
		// 2.0 that is 160 px. The 10 margin is in raw pixels.
		ll_pic.removeAllViews();
		int size = (int) (80 * getResources().getDisplayMetrics().density);
		for (String pic : pics) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setImageBitmap(BitmapFactory.decodeFile(pic, options));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.rightMargin = 10;
			ll_pic.addView(iv, lp);
		}
	}

	/** 高德(GCJ-02)坐标转百度(BD-09)坐标，返回 {纬度, 经度} */
	private static double[] toBaidu(double lat, double lng) {
		// Treats (lng, lat) as a point and takes its radius z and angle theta. Each is nudged by a
		// small sine or cosine term of the other coordinate scaled by xPi. The point is converted
		// back with fixed offsets added, and the result is returned as {latitude, longitude}.
		double xPi = Math.PI * 3000.0 / 180.0;
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * xPi);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * xPi);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}

	class FileUploadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.showProgressDialog(FaBuXuQiu2Activity.this, "正在发布,请稍后...");
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			Map<String, File> files = new HashMap<String, File>();
			for (int i = 0; i < pics.size(); i++) {
				// Field names follow list order, e.g. three pictures become pic1, pic2 and pic3.
				files.put("pic" + (i + 1), new File(pics.get(i)));
			}
			Map<String, String> p = new HashMap<String, String>();
			p.put("userid", user.getData("userid", ""));
			p.put("title", title);
			p.put("content", content);
			p.put("address", address);
			// The step-one type is sent as optionId, and carType under the lowercase key
			// "cartype".
			p.put("optionId", type);
			p.put("carid", carid);
			p.put("cartype", carType);
			// 服务器保存百度坐标：地图上选的点先转换，否则发送已保存的位置
			if (lat != 0 || lng != 0) {
				double[] bd = toBaidu(lat, lng);
				p.put("latitude", bd[0] + "");
				p.put("longitude", bd[1] + "");
			} else {
				// The stored latitude and longitude are sent as they are, or "" when nothing is
				// stored.
				p.put("latitude", user.getData("latitude", ""));
				p.put("longitude", user.getData("longitude", ""));
			}
			String data = "";
			try {
				data = HttpHelper.post(url, p, files);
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
				// An empty reply from a failed request throws JSONException here and ends in the
				// server-error toast.
				JSONObject json = new JSONObject(result);
				String errorCode = json.optString("errorCode");
				String msg = json.optString("msg");
				Toast.makeText(FaBuXuQiu2Activity.this, msg, Toast.LENGTH_SHORT).show();
				if ("1".equals(errorCode)) {
					// The form is cleared so its statics do not carry into the next demand.
					resetForm();
					startActivity(new Intent(FaBuXuQiu2Activity.this, MyXuQiuActivity.class));
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(FaBuXuQiu2Activity.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}
		}
	}
}

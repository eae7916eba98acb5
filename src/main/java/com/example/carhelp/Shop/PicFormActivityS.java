/*
 * Shared base for forms that post text fields together with chosen photos. Subclasses pass a
 * layout, a submit address and a waiting text to the constructor. They also supply complete() to
 * gate submission and putParams() to add their own fields. Tapping the picture button opens the
 * gallery, and each returned image's path is appended to pics while a thumbnail is added to
 * ll_pic. Tapping submit runs HttpClientPost, which gathers parameters, uploads them with the
 * files in the background, shows the server's msg, and closes the page when errorCode is "1".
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

import updateimg.Bimp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带图片的提交表单（商家回复、发布信息、发布产品）：返回、从相册选图显示缩略图、必填检查、
 * 连同图片 pic1..picN 提交，成功（errorCode 为 "1"）后关闭。
 */
abstract class PicFormActivityS extends Activity implements View.OnClickListener {
	ImageView image_back;
	LinearLayout ll_pic;
	Button btn_pic, btn_1;
	// 已选图片的路径
	ArrayList<String> pics = new ArrayList<String>();
	// 布局、提交地址和提交时的提示
	final int layout;
	final String url, waiting;

	PicFormActivityS(int layout, String url, String waiting) {
		this.layout = layout;
		this.url = url;
		this.waiting = waiting;
	}

	// 必填项是否都已填写
	abstract boolean complete();

	// 放入本页提交的参数（userid 之外）
	abstract void putParams(Map<String, String> map);

	// 输入框是否都不为空
	static boolean filled(EditText... eds) {
		for (EditText ed : eds) {
			// Whitespace-only input counts as empty, because the text is trimmed before the length
			// check.
			if (ed.getText().toString().trim().length() == 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		// Registers the page so that Destroy.exit() can close it along with the others.
		Destroy.addActivity(this);
		image_back = (ImageView) findViewById(R.id.image_back);
		ll_pic = (LinearLayout) findViewById(R.id.ll_pic);
		btn_pic = (Button) findViewById(R.id.btn_pic);
		btn_1 = (Button) findViewById(R.id.btn_1);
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
			// Request code 0 is the value onActivityResult checks for.
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_1:
			if (!complete()) {
				Toast.makeText(PicFormActivityS.this, "请填写完整信息", Toast.LENGTH_SHORT).show();
			} else {
				// The URL passed here reaches doInBackground as params[0].
				new HttpClientPost().execute(url);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// Each pick adds one path, so the same image picked twice is stored and uploaded
			// twice.
			String pic = Bimp.path(this, data.getData());
			pics.add(pic);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at a quarter of the width and height, which is 1/16 of the pixels, since the
			// preview is only 200 by 200.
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
		Map<String, String> map = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 在主线程取参数
			map.put("userid", new SharedFileUtil(PicFormActivityS.this).getData("userid", ""));
			putParams(map);
			DialogUtil.showProgressDialog(PicFormActivityS.this, waiting);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			Map<String, File> files = new HashMap<String, File>();
			// Files are named pic1, pic2 and so on in pick order; for example, three picks give
			// pic1 to pic3.
			for (int i = 0; i < pics.size(); i++) {
				files.put("pic" + (i + 1), new File(pics.get(i)));
			}
			String result = "";
			try {
				// Any failure leaves result empty, so the JSON parse in onPostExecute throws and
				// is caught, and the page stays open with no message.
				result = HttpHelper.post(url, map, files);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cancels the dialog shown in onPreExecute through DialogUtil's shared static field.
			DialogUtil.progressdialog.cancel();
			try {
				JSONObject object = new JSONObject(result);
				String errorCode = object.optString("errorCode");
				String msg = object.optString("msg");
				Toast.makeText(PicFormActivityS.this, msg, Toast.LENGTH_SHORT).show();
				if ("1".equals(errorCode)) {
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Edits a merchant's certification pictures, held as bitmaps in the shared static list
 * Bimp.tempSelectBitmap. The grid shows each bitmap plus an add cell while fewer than 12 are held.
 * Tapping the add cell opens the gallery; tapping a picture asks to delete it. Saving writes every
 * bitmap to the cache directory as JPEG and uploads the whole set as pic1..picN. On success it
 * opens BianJiRenZhengActivityS2. finish empties the list, so the list holds data only while this
 * page is open.
 */
package com.example.carhelp.Shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.R;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.DialogUtil;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.MyGridViewBut;
import com.example.carhelp.tools.SharedFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import updateimg.Bimp;
import updateimg.ImageItem;

/**
 * 编辑认证图片：图片来自 Bimp.tempSelectBitmap，保存后整组上传
 */
public class BianJiRenZhengActivityS extends Activity implements View.OnClickListener {
	ImageView image_back;
	TextView tv_save;
	MyGridViewBut gride;
	/**
	 * The adapter reads the static list directly, so each change to the list must be followed by
	 * notifyDataSetChanged.
	 */
	GridAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_s_bianjirenzheng);
		Destroy.addActivity(this);
		image_back = (ImageView) findViewById(R.id.image_back);
		tv_save = (TextView) findViewById(R.id.tv_save);
		gride = (MyGridViewBut) findViewById(R.id.noScrollgridview);
		image_back.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		adapter = new GridAdapter(this);
		gride.setAdapter(adapter);
		gride.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The position equal to the list size is the add cell, which exists only below 12
				// pictures. With 3 pictures, positions 0–2 are pictures and 3 adds one.
				if (position == Bimp.tempSelectBitmap.size()) {
					/*** 从相册中选取图片 **/
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 0);
				} else {
					new AlertDialog.Builder(BianJiRenZhengActivityS.this)
							.setTitle("提示")
							.setMessage("确定删除这张图片吗？")
							.setPositiveButton("删除", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// position is the tapped index; removing it shifts the later
									// pictures down by one.
									Bimp.tempSelectBitmap.remove(position);
									adapter.notifyDataSetChanged();
								}
							})
							.setNegativeButton("取消", null)
							.show();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.tv_save:
			new FileUploadTask().execute("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/renzheng.do?");
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK) {//相册
			try {
				String pic = Bimp.path(this, data.getData());
				// 长边缩到 1280 像素以内
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first decode reads only the size, without allocating pixels.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pic, opts);
				int sample = 1;
				// The sample doubles until the long side divided by it is at most 1280. For
				// example, 4000×3000 gives 4000, then 2000, then 1000, so the sample is 4.
				while (Math.max(opts.outWidth, opts.outHeight) / sample > 1280) {
					sample *= 2;
				}
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = sample;
				Bitmap bitmap = BitmapFactory.decodeFile(pic, opts);
				// A file that cannot be decoded returns null and is skipped.
				if (bitmap != null) {
					ImageItem item = new ImageItem();
					item.setBitmap(bitmap);
					// No limit here; the grid hides the add cell at 12, so no more can be picked
					// from the grid.
					Bimp.tempSelectBitmap.add(item);
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The default back key handling also calls finish, so the back icon, the back key and a
	 * successful save all clear the list.
	 */
	@Override
	public void finish() {
		// 离开时清空，下次由认证页重新放入
		Bimp.tempSelectBitmap.clear();
		super.finish();
	}

	private class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// 最多 12 张，未满时最后一格为"添加图片"
			if (Bimp.tempSelectBitmap.size() < 12) {
				return Bimp.tempSelectBitmap.size() + 1;
			}
			return Bimp.tempSelectBitmap.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells may come from the other kind of cell, so each bind sets both the
			// image and the label visibility.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_bianjirenzheng, parent, false);
			}
			ImageView image_1 = (ImageView) convertView.findViewById(R.id.image_1);
			TextView tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
			if (position == Bimp.tempSelectBitmap.size()) {
				image_1.setImageBitmap(null);
				tv_1.setVisibility(View.VISIBLE);
			} else {
				image_1.setImageBitmap(Bimp.tempSelectBitmap.get(position).getBitmap());
				tv_1.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	class FileUploadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.showProgressDialog(BianJiRenZhengActivityS.this, "正在上传,请稍后...");
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> p = new HashMap<String, String>();
			p.put("userid", new SharedFileUtil(BianJiRenZhengActivityS.this).getData("userid", ""));
			Map<String, File> files = new HashMap<String, File>();
			String data = "";
			try {
				for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
					// The files are named renzheng1.jpg onward in the cache directory and are
					// overwritten on each save; pictures are compressed as JPEG at quality 90.
					File file = new File(getCacheDir(), "renzheng" + (i + 1) + ".jpg");
					FileOutputStream out = new FileOutputStream(file);
					Bimp.tempSelectBitmap.get(i).getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					files.put("pic" + (i + 1), file);
				}
				// An exception writing any file or posting skips the remaining steps, leaving data
				// as "".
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
				// An empty reply throws JSONException and leads to the server-error toast.
				JSONObject obj = new JSONObject(result);
				Toast.makeText(BianJiRenZhengActivityS.this, obj.optString("msg"), Toast.LENGTH_SHORT).show();
				if ("1".equals(obj.optString("errorCode"))) {
					// 认证页只在创建时读取图片，重新打开以显示新的一组
					startActivity(new Intent(BianJiRenZhengActivityS.this, BianJiRenZhengActivityS2.class));
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(BianJiRenZhengActivityS.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}
		}
	}
}

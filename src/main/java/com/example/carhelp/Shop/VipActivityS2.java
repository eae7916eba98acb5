/*
 * Lets the user choose a level with two radio buttons, attach up to two images from the gallery or
 * the camera, and post them to a server. The radio group listener keeps vip in step with the
 * checked button, and onCreate seeds it from the stored "Level" value. Each image slot has its own
 * request codes: 0 and 1 for the first, 2 and 3 for the second. onActivityResult stores the chosen
 * path in pic or pic2 and shows a preview. btn_1 starts FileUploadTask, which shrinks large files,
 * uploads them with the user's id, role and level, and on success deletes the CAR folder and opens
 * TabHostActivity.
 */
package com.example.carhelp.Shop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.example.carhelp.R;
import com.example.carhelp.TabHostActivity;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.DialogUtil;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.SharedFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VipActivityS2 extends Activity implements View.OnClickListener{
	ImageView image_back;
	ImageView image_1;
	ImageView image_2;
	Button btn_1;
	RadioButton rb_1;
	RadioButton rb_2;
	RadioGroup rb_group;
	/**
	 * Level sent as the "level" form field; the radio listener sets it to "1" or "2", and onCreate
	 * first loads it from the stored "Level".
	 */
	String vip="";
	AlertDialog dlgPic = null;
	/**
	 * File path of the first image, empty until a gallery pick or a successful camera shot fills
	 * it.
	 */
	String pic = "";
	AlertDialog dlgPic2 = null;
	String pic2 = "";
	// 相机正在写的文件，拍照成功后才成为 pic 或 pic2
	String shot = "";
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_s_vip2);
		Destroy.addActivity(this);
		rb_1 = (RadioButton) findViewById(R.id.rb_1);
		rb_2 = (RadioButton) findViewById(R.id.rb_2);
		rb_group = (RadioGroup) findViewById(R.id.rb_group);
		image_back = (ImageView) findViewById(R.id.image_back);
		image_1 = (ImageView) findViewById(R.id.image_1);
		image_2 = (ImageView) findViewById(R.id.image_2);
		btn_1 = (Button) findViewById(R.id.btn_1);
		image_back.setOnClickListener(this);
		image_1.setOnClickListener(this);
		image_2.setOnClickListener(this);
		btn_1.setOnClickListener(this);
		
		
		// Registered before the stored level is applied below, so a programmatic setChecked that
		// changes the check state also passes through here and updates vip and the colours.
		rb_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(rb_1.isChecked()){
					rb_1.setTextColor(Color.parseColor("#FF6422"));
					rb_2.setTextColor(Color.parseColor("#3C3C3C"));
					vip = "1";
				}else if(rb_2.isChecked()){
					rb_1.setTextColor(Color.parseColor("#3C3C3C"));
					rb_2.setTextColor(Color.parseColor("#FF6422"));
					vip = "2";
				}
				
			}
		});
		
		SharedFileUtil sf = new SharedFileUtil(VipActivityS2.this);
		// setChecked only fires the listener when the check state really changes; if rb_1 is
		// already checked, vip keeps the stored string as it is, for example an empty one.
		vip = sf.getData("Level", "");
		if(!"2".equals(vip)){
			rb_1.setChecked(true);
			rb_2.setChecked(false);
			rb_1.setTextColor(Color.parseColor("#FF6422"));
			rb_2.setTextColor(Color.parseColor("#3C3C3C"));
		}else if("2".equals(vip)){
			rb_2.setChecked(true);
			rb_1.setChecked(false);
			rb_2.setTextColor(Color.parseColor("#FF6422"));
			rb_1.setTextColor(Color.parseColor("#3C3C3C"));
		}
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back://返回主页面
			finish();
			break;
		// Request code 0 is a gallery pick and 1 is a camera shot for this slot; onActivityResult
		// tells the slots apart only by these codes, so they must stay distinct from 2 and 3.
		case R.id.image_1:
			//弹出对话框选择要图片的来源
			final CharSequence[] items = { "相册", "拍照", "取消" };           
			dlgPic = new AlertDialog.Builder(VipActivityS2.this)           
			.setTitle("选择照片")          
			.setItems(items, new DialogInterface.OnClickListener() {                      
				public void onClick(DialogInterface dialog, int item) {          
					if(item==0){                          
						/*** 从相册中选取图片 **/                            
						Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);                            
						startActivityForResult(intent, 0);                        
						} else if(item==1){                             
							// 判断存储卡是否可以用，可用进行存储               
							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {    
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
								// The path is chosen before the camera starts because the camera
								// writes straight to it. A successful result for request 1 then
								// takes it into pic; a cancelled one leaves pic as it was.
								shot = getFileName();    
								// The authority must match a FileProvider declared for the app;
								// getUriForFile throws if the path is not covered by that
								// provider's configured paths.
								Uri imageUri = FileProvider.getUriForFile(VipActivityS2.this, "com.example.carhelp", new File(shot));//通过FileProvider创建一个content类型的Uri   
								intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); 
								startActivityForResult(intent, 1);               
							}else{
								Toast.makeText(VipActivityS2.this, "请插入SD卡",   Toast.LENGTH_LONG).show();                           
							}
					}else{
						dlgPic.cancel();            
						dlgPic.dismiss();
					}                      
				}              
			}).create();           
			dlgPic.show(); 
			break;
		case R.id.image_2:
			//弹出对话框选择要图片的来源
			final CharSequence[] items2 = { "相册", "拍照", "取消" };           
			dlgPic2 = new AlertDialog.Builder(VipActivityS2.this)           
			.setTitle("选择照片")          
			.setItems(items2, new DialogInterface.OnClickListener() {                      
				public void onClick(DialogInterface dialog, int item) {          
					if(item==0){                          
						/*** 从相册中选取图片 **/                            
						Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);                            
						startActivityForResult(intent, 2);                        
						} else if(item==1){                             
							// 判断存储卡是否可以用，可用进行存储               
							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {    
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
								// Both slots share shot, so only one camera capture can be pending
								// at a time; starting a second overwrites the path the first would
								// have used.
								shot = getFileName();    
								Uri imageUri = FileProvider.getUriForFile(VipActivityS2.this, "com.example.carhelp", new File(shot));//通过FileProvider创建一个content类型的Uri   
								intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); 
								startActivityForResult(intent, 3);               
							}else{
								Toast.makeText(VipActivityS2.this, "请插入SD卡",   Toast.LENGTH_LONG).show();                           
							}
					}else{
						dlgPic2.cancel();            
						dlgPic2.dismiss();
					}                      
				}              
			}).create();           
			dlgPic2.show(); 
			break;
			
		case R.id.btn_1:
			// The upload starts only when one of the two levels is checked.
			if(rb_1.isChecked()||rb_2.isChecked()){
			FileUploadTask task = new FileUploadTask();
			task.execute("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/vip.do?");
			}
			break;
		}
	}
	

	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The gallery returns a content Uri, which is turned into a file path through the
		// MediaStore DATA column. On cancel, data is null and the resulting exception is caught,
		// so pic keeps its previous value.
		if (requestCode == 0) {//相册                     
			try {                    
				Uri uri = data.getData();                 
				String[] filePathColumn = {MediaStore.Images.Media.DATA};                 
				Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
				cursor.moveToFirst();                
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);                
				pic = cursor.getString(columnIndex);                
				cursor.close();              
				image_1.setBackground(null);
				image_1.setImageBitmap(BitmapFactory.decodeFile(pic));
			} catch (Exception e) {                   
				e.printStackTrace();              
			}
		} 
		else if (requestCode == 1 && resultCode == RESULT_OK) {   //拍照            
			pic = shot;
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inSampleSize = 2;
			image_1.setBackground(null);//清除原有背景
			Bitmap bitmap = BitmapFactory.decodeFile(pic,options);
			image_1.setImageBitmap(bitmap);
		}else if (requestCode == 2) {//相册                     
			try{                   
				Uri uri = data.getData();                 
				String[] filePathColumn = {MediaStore.Images.Media.DATA};                 
				Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
				cursor.moveToFirst();                
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);                
				pic2 = cursor.getString(columnIndex);                
				cursor.close();              
				image_2.setBackground(null);
				image_2.setImageBitmap(BitmapFactory.decodeFile(pic2));              
			} catch (Exception e) {                   
				e.printStackTrace();            
			}       
		} 
		else if (requestCode == 3 && resultCode == RESULT_OK) {   //拍照              
			pic2 = shot;
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inSampleSize = 2;
			image_2.setBackground(null);//清除原有背景
			Bitmap bitmap = BitmapFactory.decodeFile(pic2,options);
			image_2.setImageBitmap(bitmap);
		}  
	}
	
	/**
	 * Builds a path in the CAR folder on external storage. mkdir creates only that last folder
	 * level. The name is a timestamp to the second, so two shots taken within the same second get
	 * the same path and the second overwrites the first.
	 */
	private String getFileName() {
		String saveDir = Environment.getExternalStorageDirectory() + "/CAR";
		File dir = new File(saveDir);
		if (!dir.exists()) {
			dir.mkdir(); // 创建文件夹
		}
		// 用日期作为文件名，确保唯一性
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		return saveDir + "/" + sdf.format(date) + ".PNG";
	}
	
	/**
	 * Shows a progress dialog, builds the multipart request on a background thread, then parses
	 * the JSON reply on the UI thread.
	 */
	class FileUploadTask extends AsyncTask< String , Integer , String >{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 DialogUtil.showProgressDialog(VipActivityS2.this,"正在上传,请稍后...");
		}

		@Override
		protected String doInBackground( String... params ) {
			String   url   =   params [ 0 ] ;//取得url
            Map < String , File > files = new HashMap < String , File > () ;
            if(pic!=null){
            		// The size in KB uses integer division. For example, 204,800 bytes gives 200,
            		// which is not over the limit and is sent as is, while 205,824 bytes gives 201
            		// and is compressed first.
            		Boolean pic1TooLarge = (int) (new File(pic).length()/1024) > 200;
	    			if(pic1TooLarge){
	    				// The compressed copy is written into /CAR/ under the source's file name.
	    				// For a camera shot that is the source path itself, so the original is
	    				// replaced. If writing fails, the uncompressed file is sent.
	    				Boolean pic1Compressed = saveBitmap2file(compressImageFromFile(pic),pic.substring(pic.lastIndexOf("/")+1, pic.length()));
		    			if(pic1Compressed){
		    				String saveDir = Environment.getExternalStorageDirectory().getPath() + "/CAR/";
		    				files.put("pic1", new File(saveDir+pic.substring(pic.lastIndexOf("/")+1, pic.length())));
		    			}else{
		    				files.put("pic1", new File(pic));
		    			}
	    			}else{
	    				files.put("pic1", new File(pic));
	    			}
            }
            if(pic2!=null){
        		Boolean pic2TooLarge = (int) (new File(pic2).length()/1024) > 200;
        		if(pic2TooLarge){
        			Boolean pic2Compressed = saveBitmap2file(compressImageFromFile(pic2),pic2.substring(pic2.lastIndexOf("/")+1, pic2.length()));
	    			if(pic2Compressed){
	    				String saveDir = Environment.getExternalStorageDirectory().getPath() + "/CAR/";
	    				files.put("pic2", new File(saveDir+pic2.substring(pic2.lastIndexOf("/")+1, pic2.length())));
	    			}else{
	    				files.put("pic2", new File(pic2));
	    			}
        		}else{
        			files.put("pic2", new File(pic2));
        		}
            }
            SharedFileUtil sf = new SharedFileUtil(VipActivityS2.this);
            String data = "";
            Map < String, String > p = new HashMap<String, String>();
            // userid and role come from the same shared storage that onCreate reads the level
            // from; a missing key sends an empty string.
            p.put("userid", sf.getData("userid", ""));
            p.put("role", sf.getData("role", ""));
            p.put("level", vip);
            try {
				// If the post throws, data stays an empty string, which makes JSONObject in
				// onPostExecute fail and shows the server error toast.
				data = HttpHelper.post(url, p, files);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// 解析JSON
			try {
				JSONObject json = new JSONObject(result  );
				// optBoolean and optString return false and an empty string when the keys are
				// absent, so a reply without "success" is treated as a failure.
				boolean success = json.optBoolean("success");
				String msg = json.optString("msg");
				if(success){
					Toast.makeText(VipActivityS2.this, "保存成功，信息已提交，请等待审核", Toast.LENGTH_SHORT).show();
					DialogUtil.progressdialog.cancel();
					// On success the whole CAR folder is removed, including camera shots and
					// compressed copies. Because pic and pic2 may point into it, this must run
					// only after the upload has finished.
					String saveDir = Environment.getExternalStorageDirectory().getPath() + "/CAR";
					File dir = new File(saveDir);
					if(!dir.exists()){
						deleteDir(dir);
					}else{
						deleteDir(dir);
					}
					SharedFileUtil sf = new SharedFileUtil(VipActivityS2.this);
					// Destroy.exit is called before TabHostActivity is started with tabhost set to
					// "four", and this activity then finishes itself.
					Destroy.exit();
					Intent intent = new Intent(VipActivityS2.this,
							TabHostActivity.class);
							intent.putExtra("tabhost","four");
							VipActivityS2.this.startActivity(intent);
					finish();
				}else{
					Toast.makeText(VipActivityS2.this, msg, Toast.LENGTH_SHORT).show();
					// The progress dialog is cancelled on the success, failure and parse-error
					// paths alike.
					DialogUtil.progressdialog.cancel();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DialogUtil.progressdialog.cancel();
				Toast.makeText(VipActivityS2.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	

	// 图片压缩以内存为基准
	private  Bitmap compressImageFromFile(String srcPath) {
		// The first decode with inJustDecodeBounds only fills outWidth and outHeight and returns
		// no pixels, so the sample size can be chosen before the full image is loaded.
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;// 只读边,不读内容
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 800f;
		float ww = 480f;
		// 缩放比，由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;
		// The wider side is compared with 480x800. Landscape 1920x1080 gives 1920/480 = 4, and
		// portrait 3000x4000 gives 4000/800 = 5. A square image matches neither branch and keeps
		// be at 1. The decoder may round the sample size down to a power of two.
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		// Integer division can give 0, and a failed bounds read leaves negative sizes; both fall
		// back to no subsampling.
		if (be <= 0){
			be = 1;
			}
		newOpts.inSampleSize = be;// 设置压缩比例
		// 重新读入图片，压缩后把压缩后的更小的位图保存
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		newOpts.inPurgeable=true;// 同时设置才会有效
		newOpts.inInputShareable=true;//当系统内存不够时候图片自动被回收
		
		// The second decode reads the real pixels at the reduced size. Its result is null when the
		// file cannot be decoded.
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

		return bitmap;
	}
	/**
	 * Writes bmp as PNG to /CAR/ under picname, creating the folder if needed. It returns false
	 * only if the file cannot be opened; otherwise it returns the result of compress. The stream
	 * is closed in finally whether or not compress succeeds. For PNG the quality value has no
	 * effect.
	 */
	private static boolean saveBitmap2file(Bitmap bmp, String picname) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        int quality = 100;
        OutputStream stream = null;
        String saveDir = Environment.getExternalStorageDirectory().getPath() + "/CAR/";
        File dir = new File(saveDir);//目录转化成文件夹
        if(!dir.exists()){                            //如果不存在，那就建立这个文件夹
           dir.mkdirs();
       }
        //文件夹有啦，就可以保存图片
        try {
                stream = new FileOutputStream(saveDir+picname);//保存图片
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            //将bitmap存在文件中去
            try {
                return bmp.compress(format, quality, stream);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    }
	
	/**
	 * 删除图片文件
	 * @param dir
	 */
		public static void deleteDir(File dir) {
		// Children are removed first because File.delete cannot remove a non-empty folder. A null
		// listFiles result counts as no children. Failures are ignored silently.
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			int count = files == null ? 0 : files.length ;
			for (int i = 0; i < count; i++) {
				deleteDir(files[i]);
			}
		}
		dir.delete();
	}
	
}

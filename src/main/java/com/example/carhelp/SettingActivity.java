/*
 * Builds the settings screen: the stored "role" decides in onCreate whether the phone and address
 * rows are shown, and onClick routes each row tap. Changing the phone opens an input dialog whose
 * value FileUploadTask posts with the stored userid, then shows the server's message. The cache
 * row shows and can delete the size of the CAR folder on external storage. Logout overwrites the
 * stored session keys with null, stops JPush and opens LoginActivity.
 */
package com.example.carhelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.FileSizeUtil;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.SharedFileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//设置
public class SettingActivity extends Activity implements View.OnClickListener{

	RelativeLayout re_tuisong,re_yonghufankui,re_guanyu,re_tuichu,re_huancun,editPhoneLayout,editAddrLayout;
	CheckBox check_1;
	ImageView image_1;
	SharedFileUtil user;
	/**
	 * Read once in onCreate from SharedFileUtil; "0" hides the edit rows, and any other value,
	 * including "", keeps them visible.
	 */
	String role = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		Destroy.addActivity(this);
		
		user = new SharedFileUtil(this);
		role = user.getData("role", "");
		
		check_1 = (CheckBox)findViewById(R.id.check_1);
		
		re_tuisong = (RelativeLayout)findViewById(R.id.re_tuisong);
		
		re_yonghufankui = (RelativeLayout)findViewById(R.id.re_yonghufankui);
		
		re_guanyu = (RelativeLayout)findViewById(R.id.re_guanyu);
		
		re_tuichu = (RelativeLayout)findViewById(R.id.re_tuichu);
		
		re_huancun = (RelativeLayout)findViewById(R.id.re_huancun);
		
		editPhoneLayout = (RelativeLayout)findViewById(R.id.re_edit_phone);
		editPhoneLayout.setOnClickListener(this);
		editAddrLayout = (RelativeLayout)findViewById(R.id.re_edit_address);
		editAddrLayout.setOnClickListener(this);
		
		// Role "0" hides both edit rows and their phone_view and address_view; those two views are
		// looked up only in this branch, so for other roles the fields stay null.
		if("0".equals(role)){
			editPhoneLayout.setVisibility(View.GONE);
			editAddrLayout.setVisibility(View.GONE);
			phoneView = findViewById(R.id.phone_view);
			phoneView.setVisibility(View.GONE);
			addressView = findViewById(R.id.address_view);
			addressView.setVisibility(View.GONE);
		}
		
		image_1 = (ImageView)findViewById(R.id.image_1);
		image_1.setOnClickListener(this);
		
		re_tuichu.setOnClickListener(this);
		re_yonghufankui.setOnClickListener(this);
		re_guanyu.setOnClickListener(this);
		re_huancun.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.image_1:
			finish();
			break;
		case R.id.re_edit_address:
			startActivity(new Intent(this, EditAddressActivity.class));
			break;
		case R.id.re_edit_phone:
			// The EditText is final so the positive button listener can read its text after the
			// user types.
			final EditText inputServer = new EditText(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle("请输入最新联系电话：")
					.setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String phone = inputServer.getText().toString();
					FileUploadTask task = new FileUploadTask();
					// Parameter order matters to FileUploadTask: index 0 is the URL, index 1 the
					// value, and index 2 equal to "1" makes doInBackground send the value as
					// "phone" rather than "address".
					task.execute("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/changesme.do?", phone, "1");
				}
			});
			builder.show();
			break;
		case R.id.re_yonghufankui:
		
			startActivity(new Intent(SettingActivity.this,YongHuFanKuiActivity.class));
			
			break;
		case R.id.re_guanyu:
			
			startActivity(new Intent(SettingActivity.this,GuanYuWoMenActivity.class));
			
			break;
		case R.id.re_huancun:
			LayoutInflater inflater=getLayoutInflater();
			
			View dialogLayout=inflater.inflate(R.layout.selectdept_3,(ViewGroup)findViewById(R.id.selectLayout));
			
			 final Dialog dialog = new Dialog(SettingActivity.this,R.style.dialog);
			 
			 	Window window = dialog.getWindow();
			 	//去除系统默认的padding
				window.getDecorView().setPadding(0, 0, 0, 0);
				WindowManager.LayoutParams lp = window.getAttributes();
				//宽高
				lp.width = getWindowsWidth(SettingActivity.this)-100;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(lp);
				dialog.setContentView(dialogLayout);
				
				dialog.show();
			
			final TextView tv_1=(TextView)dialogLayout.findViewById(R.id.tv_1);
			Button btn_btn=(Button)dialogLayout.findViewById(R.id.btn_btn);
			
		
			
			// This same path is rebuilt in the delete button listener, so the size shown and the
			// folder deleted match.
			String file = Environment.getExternalStorageDirectory().getPath()+"/CAR";
			String str = FileSizeUtil.getAutoFileOrFilesSize(file);
				
				tv_1.setText(str);

			
			
			btn_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String file = Environment.getExternalStorageDirectory().getPath()+"/CAR";
					// Both branches call deleteDir; for a missing path File.delete only returns
					// false, so nothing is thrown.
					File dir = new File(file);
					if(!dir.exists()) {
						deleteDir(dir);
					}else {
						deleteDir(dir);
					}
					dialog.cancel();
				}
			});
			
			
			break;
			
		case R.id.re_tuichu:
			
			// Each login-related key is overwritten with null, so later reads fall back to
			// whatever default the caller passes.
			SharedFileUtil sf = new SharedFileUtil(SettingActivity.this);
			sf.saveData("Level", null);
			sf.saveData("icon",null);
			sf.saveData("userid",null);
			sf.saveData("pwd",null);
			sf.saveData("role",null);
			sf.saveData("tel",null);
			sf.saveData("username",null);
			sf.saveData("push",null);
			sf.saveData("reportNum",null);
			sf.saveData("city",null);
			sf.saveData("Address",null);
			
			finish();
			Destroy.exit();
			
			//停止推送
			JPushInterface.stopPush(getApplicationContext());
			
			// The login screen is started last, after the keys are cleared and push delivery is
			// stopped.
			startActivity(new Intent(SettingActivity.this,LoginActivity.class));
			
			break;
		
		
		
		}
	}
	/**
	 * Returns the default display's width in pixels from a fresh DisplayMetrics, used to size the
	 * cache dialog.
	 */
	public int getWindowsWidth(Activity activity){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		return dm.widthPixels;
	}
	
	/**
	 * Deletes depth-first: children go before their parent because File.delete fails on a
	 * non-empty directory. A null from listFiles counts as zero children, and the delete of dir
	 * itself is still attempted.
	 */
	public static void deleteDir(File dir) {
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			int count = files == null?0:files.length;
			for (int i = 0; i < count; i++) {
				deleteDir(files[i]);
			}
		}
		dir.delete();
	}

	/**
	 * Assigned only when role is "0"; otherwise they remain null.
	 */
	View phoneView,addressView;
	/**
	 * Runs the profile update POST off the main thread and reports the result on it.
	 */
	class FileUploadTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			SharedFileUtil sf = new SharedFileUtil(SettingActivity.this);
			// 通过Map封装请求参数
			Map<String, String> params2 = new HashMap<String, String>();
			params2.put("id", sf.getData("userid", ""));
			String resulte = "";
			// Flag "1" sends the value as "phone"; any other flag sends it as "address".
			if("1".equals(params[2])){
				params2.put("phone", params[1]);
				
			} else {
				params2.put("address", params[1]);
			}
			
			try {
				// An exception here is only logged, leaving resulte as "", which onPostExecute
				// treats as a server error.
				resulte = HttpHelper.post(url, params2, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resulte;
		}
		@Override
		protected void onPostExecute(String reslut) {
			super.onPostExecute(reslut);
			// An empty result or the text "null" shows the server error toast. Otherwise the
			// JSON's "success" picks the branch: true shows "msg", false closes this screen and
			// shows "msg". A JSONException is only logged, with no toast.
			if (!"null".equals(reslut) && reslut.length() > 0) {
				try {
					JSONObject obj = new JSONObject(reslut);
					//success  是成功和失败的返回标识
					boolean success = obj.optBoolean("success");
					String msg = obj.optString("msg");
					if (success) {
						Toast.makeText(SettingActivity.this, msg, Toast.LENGTH_SHORT).show();
					} else {
						finish();
						Toast.makeText(SettingActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(SettingActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}
		}
	}
}

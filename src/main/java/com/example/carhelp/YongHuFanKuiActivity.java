/*
 * Sends the text typed into the feedback box to the server as a GET request on a background
 * thread. The request carries the stored user id. It shows the server's message, closes the screen
 * on success and shows a generic error toast on any exception.
 */
package com.example.carhelp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.SharedFileUtil;

import org.json.JSONObject;

import java.net.URLEncoder;

public class YongHuFanKuiActivity extends Activity {
	EditText xiugai_edit2;
	Button btn_1;
	ImageView image_1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yonghufankui);
		Destroy.addActivity(this);
		xiugai_edit2 = (EditText) findViewById(R.id.xiugai_edit2);
		btn_1 = (Button) findViewById(R.id.btn_1);
		image_1 = (ImageView) findViewById(R.id.fankui_back);
		image_1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty text is refused with a prompt, and nothing is sent.
				if(xiugai_edit2.getText().toString().length()>0){
					new Thread(){
						public void run() {
							try {
								// The text is URL-encoded as UTF-8 so that spaces, "&" and
								// non-ASCII characters survive in the query string. The user id is
								// inserted as stored, or "" if it is absent.
								String url = "http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/Feedback.do?userid=" + new SharedFileUtil(YongHuFanKuiActivity.this).getData("userid", "") + "&comm=" + URLEncoder.encode(xiugai_edit2.getText().toString(), "UTF-8");
								String res = HttpHelper.get(url);
								JSONObject jsonObject = new JSONObject(res);
								// getString throws if errorCode or msg is missing, which lands in
								// the catch below and shows the generic toast.
								final String code = jsonObject.getString("errorCode");
								final String msg = jsonObject.getString("msg");
								// Only "1" counts as success and finishes the screen. Any other
								// code keeps it open and shows the server's message.
								if ("1".equals(code)) {
									// Toasts are posted through runOnUiThread because this code
									// runs on the worker thread.
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(YongHuFanKuiActivity.this, msg, Toast.LENGTH_SHORT).show();
										}
									});
									finish();
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(YongHuFanKuiActivity.this, msg, Toast.LENGTH_SHORT).show();
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(YongHuFanKuiActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
									}
								});
							}
						};
					}.start();
				}else{
					Toast.makeText(YongHuFanKuiActivity.this, "请输入意见反馈", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}

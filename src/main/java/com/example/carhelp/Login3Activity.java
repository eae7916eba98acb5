/*
 * Takes a new password typed twice and posts it together with the phone number that Login2Activity
 * saved under "tel". On errorCode "1" it shows the server message and opens LoginActivity. Any
 * other code shows the message and stays on this screen.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.SharedFileUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class Login3Activity extends Activity implements View.OnClickListener{
	EditText pwd_edit,pwd_edit2;
	Button btn_2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wangjimima2);
		Destroy.addActivity(Login3Activity.this);
		pwd_edit = (EditText) findViewById(R.id.pwd_edit);
		pwd_edit2 = (EditText) findViewById(R.id.pwd_edit2);
		
		btn_2 = (Button) findViewById(R.id.btn_2);
		
		btn_2.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_2:
				// This prompt appears only when both fields are blank. If just one is blank, the
				// trimmed texts differ and the mismatch branch clears both.
				if(pwd_edit2.getText().toString().trim().length()==0&&pwd_edit.getText().toString().trim().length()==0){
					Toast.makeText(Login3Activity.this, "请输入密码以及确认密码", Toast.LENGTH_SHORT).show();
					
				}else if(pwd_edit2.getText().toString().trim().equals(pwd_edit.getText().toString().trim())){
					SharedFileUtil sfu = new SharedFileUtil(Login3Activity.this);
					RequestParams rp = new RequestParams();
			        // The number comes from the "tel" entry that Login2Activity stored after the
			        // server accepted its code.
			        rp.put("tel", sfu.getData("tel", ""));
			        // Equality is checked on trimmed text, but pwd sends pwd_edit2 untrimmed, so
			        // surrounding spaces reach the server.
			        rp.put("pwd", pwd_edit2.getText().toString());
			        AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/user/editpwd.do?", rp,new JsonHttpResponseHandler() {
	                    @Override
	                    public void onSuccess(int statusCode, Header[] headers,
	                            JSONObject response) {
	                    	String errorCode = response.optString("errorCode");
							String msg = response.optString("msg");
							if ("1".equals(errorCode)) {
								Toast.makeText(Login3Activity.this, msg, Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(Login3Activity.this, LoginActivity.class);
								startActivity(intent);
								// finish keeps this screen off the back stack once LoginActivity
								// opens.
								finish();
							} else {
								Toast.makeText(Login3Activity.this, msg, Toast.LENGTH_SHORT).show();
							}
	                    }
	                });
					
				}else{
					Toast.makeText(Login3Activity.this, "请确认密码是否正确", Toast.LENGTH_SHORT).show();
					// Both fields are cleared so the user types the pair again from scratch.
					pwd_edit.setText("");
					pwd_edit2.setText("");
				}
			break;
			
		}
	}
}

/*
 * Registers an account from a phone number, a code and a password, gated by check_register. btn_1
 * validates the number, starts the same 120-second countdown as Login2Activity and posts the
 * number. btn_2 checks in order that the box is ticked, that a code is present, that the phone or
 * password is filled, that the password has at least eight characters and that the number is
 * valid, then starts HttpClientPost. That task posts the fields plus the stored "role" on a
 * background thread and, on errorCode "1", opens BianJiZiLiaoActivity with the returned user id.
 * tv_fuwu opens ServiceActivity, and image_1 closes the screen.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.SharedFileUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Login4Activity extends Activity implements View.OnClickListener{
	EditText uername_tel,uername_yanzheng,pwd_edit;
	Button btn_1,btn_2,btn_yanzheng;
	TextView tv_fuwu;
	ImageView image_1;
	CheckBox check_register;
	/**
	 * ischecked mirrors check_register, holding 1 when ticked and 0 otherwise; btn_2 refuses to
	 * register unless it is 1.
	 */
	int ischecked=0;
	
	
    public Timer mTimer;
    /**
     * This handler runs on the main thread: message 1 shows the seconds left on btn_1, and message
     * 2 cancels the timer and re-enables the button.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                        btn_1.setText(count + "秒后可重新发送");
                        break;
                case 2:
                        if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                        }
                        btn_1.setEnabled(true);
                        btn_1.setText("重新发送");
                        break;
                }
                super.handleMessage(msg);
        };
    };

    int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		Destroy.addActivity(Login4Activity.this);
		uername_tel = (EditText) findViewById(R.id.uername_tel);
		uername_yanzheng = (EditText) findViewById(R.id.uername_yanzheng);
		pwd_edit = (EditText) findViewById(R.id.pwd_edit);
		image_1=(ImageView) findViewById(R.id.image_1);
		check_register = (CheckBox) findViewById(R.id.check_register);
		check_register.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					ischecked=1;
				}else{
					ischecked=0;
				}
			}
		});
		tv_fuwu = (TextView) findViewById(R.id.tv_fuwu);
		btn_1 = (Button) findViewById(R.id.btn_1);
		btn_2 = (Button) findViewById(R.id.btn_2);
		
		btn_1.setOnClickListener(this);
		tv_fuwu.setOnClickListener(this);
		image_1.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image_1:
				finish();
				break;
			case R.id.btn_1:
				if(test(uername_tel.getText().toString().trim())){
					updateBtn();
					RequestParams rp = new RequestParams();
			        rp.put("tel", uername_tel.getText().toString());
			        AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/user/getinvitation.do?", rp,new JsonHttpResponseHandler() {
	                    @Override
	                    public void onSuccess(int statusCode, Header[] headers,
	                            JSONObject response) {
	                    }
	                });
				}else{
					Toast.makeText(Login4Activity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}
				
				break;
		case R.id.btn_2:
			if(ischecked==1){
				
				if(uername_yanzheng.getText().toString().trim().length()==0){
					Toast.makeText(Login4Activity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
				}else{
					// This prompt fires only when both phone and password are blank. For example,
					// a blank phone with password "abc" falls through to the length check instead.
					if(uername_tel.getText().toString().trim().length()==0&&pwd_edit.getText().toString().trim().length()==0){
						Toast.makeText(Login4Activity.this, "请输入手机号或密码", Toast.LENGTH_SHORT).show();
					}else	if(pwd_edit.getText().toString().trim().length()<8){
						Toast.makeText(Login4Activity.this, "请输入不少于八位的密码", Toast.LENGTH_SHORT).show();
					}else{
						// After the previous branch, length>7 always holds here, so only the phone
						// test can still stop the request, and it stops it without a prompt.
						if(pwd_edit.getText().toString().trim().length()>7 && test(uername_tel.getText().toString().trim())){
								new HttpClientPost().execute("http://203.0.113.10:8083/carmarket/interface/user/register.do?");
						}	
				}
			}
				
			}else{
				Toast.makeText(Login4Activity.this, "请选择服务条例", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_fuwu:
			Intent intent =new Intent(Login4Activity.this,ServiceActivity.class);
			startActivity(intent);
			break;
		}
	}

		public static boolean test(String str) {

			  // This pattern is looser than the one in Login2Activity: any second digit from 1 to
			  // 9 is accepted, so "12812345678" passes here but "10812345678" does not.
			  Pattern regex = Pattern.compile("1[1-9][0-9]{9}");

			  Matcher matcher = regex.matcher(str);

			  return matcher.matches();

			}
		   // Counts down from 120 seconds before the code can be requested again
		   public void updateBtn() {
		           btn_1.setEnabled(false);
		           count = 120;
		           mTimer = new Timer();
		           // Starting from 120, ticks 1 to 120 send message 1 and tick 121 sends message
		           // 2, so the button unlocks about 120 seconds after the first tick.
		           mTimer.schedule(new TimerTask() {
		                   @Override
		                   public void run() {
		                           if (count >= 1) {
		                                   mHandler.sendEmptyMessage(1);
		                           } else {
		                                   mHandler.sendEmptyMessage(2);
		                           }
		                           count--;
		                   }
		           }, 0, 1000);
		   }
	class HttpClientPost extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

		
			String url = params[0];
			
			// postfile stays empty, so the overload of HttpHelper.post that also takes files is
			// given none.
			HashMap<String, File> postfile = new HashMap<String, File>();
			final SharedFileUtil sfu = new SharedFileUtil(Login4Activity.this);
			Map<String, String> map = new HashMap<String, String>();
			map.put("tel", uername_tel.getText().toString());
			map.put("invitation", uername_yanzheng.getText().toString());
			// The password is trimmed here, matching the length check in onClick. role is read
			// from the "role" entry in SharedFileUtil.
			map.put("pwd", pwd_edit.getText().toString().trim());
			map.put("role", sfu.getData("role", ""));
			
			String result = "";
			try {
				result = HttpHelper.post(url, map, postfile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
					// An exception in doInBackground leaves result as the empty string, which
					// leads to the server-error toast; the literal text "null" is treated the same
					// way.
					if (!"null".equals(result) && result.length() > 0) {
						JSONObject jo = new JSONObject(result);
						String errorCode = jo.optString("errorCode");
						String msg = jo.optString("msg");
						if ("1".equals(errorCode)) {
							Toast.makeText(Login4Activity.this, "您已注册成功，赶紧去完善您的信息", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(Login4Activity.this, BianJiZiLiaoActivity.class);
							intent.putExtra("first", "first");
							// On errorCode "1", msg is forwarded as the new "userid" together with
							// the phone and the trimmed password. This activity is not finished,
							// so it stays on the back stack.
							intent.putExtra("userid", msg);
							intent.putExtra("tel", uername_tel.getText().toString());
							intent.putExtra("pwd", pwd_edit.getText().toString().trim());
							startActivity(intent);
						} else {
							Toast.makeText(Login4Activity.this, msg, Toast.LENGTH_SHORT).show();
						}
					}else {
						Toast.makeText(Login4Activity.this, "服务器异常", Toast.LENGTH_SHORT).show();
					}
			} catch (JSONException e) {
				// A reply that is not valid JSON throws JSONException, which is only printed, so
				// the user sees no message.
				e.printStackTrace();
			}

		}
	}
}

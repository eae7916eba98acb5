/*
 * Checks a phone number together with a code and then leads to Login3Activity, which posts a new
 * password for that number. btn_1 validates the number with test, starts the updateBtn countdown
 * and posts the number to the server. btn_2 posts the number with the entered code. On errorCode
 * "2" it stores the number under "tel" in SharedFileUtil for Login3Activity to read and hands over
 * to that screen. The countdown runs on a Timer thread and reaches the button only through
 * mHandler messages.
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
import android.widget.EditText;
import android.widget.Toast;

import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.DialogUtil;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.SharedFileUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

public class Login2Activity extends Activity implements View.OnClickListener{
	EditText uername_edit,uername_yanzheng;
	Button btn_1,btn_2;
	
    public Timer mTimer;
    /**
     * This handler runs on the main thread, so it is the only place the countdown touches btn_1.
     * Message 1 shows the seconds left, and message 2 stops the timer and re-enables the button.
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

    /**
     * count holds the seconds left in the countdown; the timer thread writes it and mHandler reads
     * it.
     */
    int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wangjimima);
		Destroy.addActivity(Login2Activity.this);
		uername_edit = (EditText) findViewById(R.id.uername_edit);
		uername_yanzheng = (EditText) findViewById(R.id.uername_yanzheng);
		
		btn_1 = (Button) findViewById(R.id.btn_1);
		btn_2 = (Button) findViewById(R.id.btn_2);
		
		btn_1.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_1:
				// The trimmed number must pass test before anything is sent; otherwise only a
				// prompt appears.
				if(test(uername_edit.getText().toString().trim())){
					updateBtn();
					
					RequestParams rp = new RequestParams();
			        rp.put("tel", uername_edit.getText().toString());
			        // The response handler is empty, so the countdown runs the same whatever the
			        // server answers.
			        AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/user/getinvitation.do?", rp,new JsonHttpResponseHandler() {
	                    @Override
	                    public void onSuccess(int statusCode, Header[] headers,
	                            JSONObject response) {
	                    }
	                });
				}else{
					Toast.makeText(Login2Activity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}
				
				break;
		case R.id.btn_2:
			if(uername_yanzheng.getText().toString().trim().length()==0){
				Toast.makeText(Login2Activity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
			}else{
				// If the code is filled in but the number fails test, nothing is sent and no
				// prompt is shown.
				if(test(uername_edit.getText().toString().trim())){
					  RequestParams rp = new RequestParams();
				      rp.put("tel", uername_edit.getText().toString());
				      rp.put("invitation", uername_yanzheng.getText().toString());
				        AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/user/phoneregister.do?", rp,new JsonHttpResponseHandler() {
		                    @Override
		                    public void onSuccess(int statusCode, Header[] headers,
		                            JSONObject response) {
		                    	String errorCode = response.optString("errorCode");
								String msg = response.optString("msg");
								// Only errorCode "2" continues to the next screen; any other code
								// shows the server's msg.
								if ("2".equals(errorCode)) {
									SharedFileUtil sfu = new SharedFileUtil(Login2Activity.this);
									// The untrimmed number is stored, and Login3Activity later
									// sends it back as tel.
									sfu.saveData("tel", uername_edit.getText().toString());
									Intent intent = new Intent(Login2Activity.this, Login3Activity.class);
									startActivity(intent);
									// finish removes this screen, so Back from Login3Activity does
									// not return here.
									finish();
								} else {
									Toast.makeText(Login2Activity.this, msg, Toast.LENGTH_SHORT).show();
								}
		                    }
		                });
				}
			
			}	
			break;
		}
	
		
	}
	public static boolean test(String str) {

		  // matches requires the whole string to fit: 11 digits, starting with 1 and a second
		  // digit from 3 to 8. So "13812345678" passes, while "12812345678" or any 12-digit string
		  // fails.
		  Pattern regex = Pattern.compile("1[345678][0-9]{9}");

		  Matcher matcher = regex.matcher(str);

		  return matcher.matches();

		}
	   // Counts down from 120 seconds before the code can be requested again
	   public void updateBtn() {
	           btn_1.setEnabled(false);
	           count = 120;
	           mTimer = new Timer();
	           // Ticks start at once and repeat every 1000 ms. Starting from 120, ticks 1 to 120
	           // see count of at least 1 and send message 1, and tick 121 sees 0 and sends message
	           // 2, which cancels the timer.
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

			String result = "";
			String url = params[0];

			Map<String, String> map = new HashMap<String, String>();
			map.put("tel", uername_edit.getText().toString());

			try {
				// HttpHelper.post runs on the background thread; if it throws, the exception is
				// printed and the empty result is returned.
				result = HttpHelper.post(url, map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The cancel call is wrapped in try, so a null or failing DialogUtil.progressdialog
			// only prints a stack trace.
			try {
					DialogUtil.progressdialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}

/*
 * First step of shop registration: collects a phone number, a verification code and a password,
 * and posts them to a remote registration endpoint. Tapping btn_1 checks the phone number, starts
 * a 120-second countdown on that button and requests a code for the number. Tapping btn_2 runs
 * local checks in a fixed order before sending the registration. On errorCode "1", it saves the
 * phone number and opens RegistActivityS2. A background Timer and the main-thread mHandler share
 * count and mTimer to drive the countdown text.
 */
package com.example.carhelp.Shop;

import android.app.Activity;
import android.content.Intent;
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

import com.example.carhelp.R;
import com.example.carhelp.ServiceActivity;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.SharedFileUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 *商家注册第一步
 * 
 *
 */
public class RegistActivityS extends Activity implements View.OnClickListener{
	EditText uername_edit,uername_yanzheng,pwd_edit,pwd_yaoqing;
	ImageView image_1;
	CheckBox check_registerfour;
	TextView  tv_fuwu;
	/**
	 * Mirrors the terms checkbox: 1 when ticked, 0 otherwise; btn_2 only proceeds when it is 1.
	 */
	int ischecked=0;
	Button btn_1,btn_2;
	/**
	 * Created by updateBtn and set back to null by mHandler when the countdown ends.
	 */
	public Timer mTimer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_s_regist);
		Destroy.addActivity(RegistActivityS.this);
		uername_edit=(EditText) findViewById(R.id.uername_edit);
		uername_yanzheng=(EditText) findViewById(R.id.uername_yanzheng);
		pwd_edit=(EditText) findViewById(R.id.pwd_edit);
		pwd_yaoqing=(EditText) findViewById(R.id.pwd_yaoqing);
		image_1=(ImageView) findViewById(R.id.image_1);
		check_registerfour=(CheckBox) findViewById(R.id.check_registerfour);
		check_registerfour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					ischecked=1;
				}else{
					ischecked=0;
				}
				
			}
		});
		tv_fuwu=(TextView) findViewById(R.id.tv_fuwu);
		btn_1=(Button) findViewById(R.id.btn_1);
		btn_2=(Button) findViewById(R.id.btn_2);
		
		btn_1.setOnClickListener(this);
		tv_fuwu.setOnClickListener(this);
		btn_2.setOnClickListener(this);
		image_1.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_1:
		    String tel=uername_edit.getText().toString().trim();
            // A number rejected by test only shows a toast; no countdown starts and nothing is
            // sent.
            if(test(tel)){
            	updateBtn();
            	 // The countdown starts before this request goes out, so the button stays disabled
            	 // whatever the server answers.
            	 RequestParams p = new RequestParams();
            	p.put("tel", uername_edit.getText().toString());
       		  AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/user/getinvitation.do?", p,
    				  new JsonHttpResponseHandler() {
    			  
    			      @Override
    			      public void onSuccess(int statusCode, Header[] headers,
    				   JSONObject response) {
    			    	  
    			          }
          
       		  });
            }else{
            	Toast.makeText(RegistActivityS.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            }
			
			break;
		case R.id.btn_2:
            // Checks run in this order: terms accepted, verification code non-empty, phone or
            // password present, password length, phone pattern; the first failing check shows its
            // toast and stops.
            if(ischecked==1){
            	if(uername_yanzheng.getText().toString().trim().length()==0){
            		Toast.makeText(RegistActivityS.this, "请输入验证码", Toast.LENGTH_SHORT).show();
            		return;
            	}
            	// Passes when at least one of the two fields is non-empty. For example, an empty
            	// phone with a 10-character password gets past here and the length check, but then
            	// fails test and sends nothing.
            	if(uername_edit.getText().toString().trim().length()!=0||pwd_edit.getText().toString().trim().length()!=0){
		            if(pwd_edit.getText().toString().trim().length()<8){
		            Toast.makeText(RegistActivityS.this, "请输入不少于八位的密码", Toast.LENGTH_SHORT).show();
		            return;
		            }
		            // Always true at this point, because shorter passwords returned just above.
		            if(pwd_edit.getText().toString().trim().length()>7){
		              if(test(uername_edit.getText().toString().trim())){
		            	 RequestParams p = new RequestParams();
			              p.put("tel", uername_edit.getText().toString());
		            	  p.put("pwd", pwd_edit.getText().toString().trim());
		            	  // The verification code typed by the user is sent under the "invitation"
		            	  // key.
		            	  p.put("invitation", uername_yanzheng.getText().toString());
		            	  AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/user/shopregister.do?", p,
		            				  new JsonHttpResponseHandler() {
		            			  
		            			      @Override
		            			      public void onSuccess(int statusCode, Header[] headers,
		            				   JSONObject response) {
		            			            	
		            			                  String ErrorCode = response.optString("errorCode")
		            			                          .toString();
		            			                  String message = response.optString("msg").toString();
		            			                  // Only errorCode "1" counts as success; any other
		            			                  // code shows the server's msg text.
		            			                  if ("1".equals(ErrorCode)) {
		            			                	  // Stores the phone number under "tel" for later
		            			                	  // steps.
		            			                	  SharedFileUtil share = new SharedFileUtil(RegistActivityS.this);
		            			                	  share.saveData("tel", uername_edit.getText().toString());
		            			                	  Toast.makeText(RegistActivityS.this, message, Toast.LENGTH_SHORT).show();
		            			                	  Intent intent=new Intent(RegistActivityS.this, RegistActivityS2.class);
		            			                	  // The next step gets the code and the password as
		            			                	  // extras instead of reading them again.
		            			                	  intent.putExtra("invitation", uername_yanzheng.getText().toString());
		            			                	  intent.putExtra("pwd", pwd_edit.getText().toString());
		            			                	  startActivity(intent);
		            			                  }else{
		            			                	  Toast.makeText(RegistActivityS.this, message, Toast.LENGTH_SHORT).show();
		            			                  }
		            			            }
		        		  });
		            	  
		              }
		            }
            	}else{
            		Toast.makeText(RegistActivityS.this, "请输入手机号或密码", Toast.LENGTH_SHORT).show();
            	}
            }else{
            	Toast.makeText(RegistActivityS.this,"请选择服务条例", Toast.LENGTH_SHORT).show();
            }
			break;
		case R.id.image_1:
			finish();
		    break;
		case R.id.tv_fuwu:
			Intent intent=new Intent(RegistActivityS.this, ServiceActivity.class);
			startActivity(intent);
            break;
		default:
			break;
		}
		
	}
	
	/*
     * 获取验证码倒计时
     */
    int count=0;
    /**
     * Sets count to 120 and ticks once per second starting at once, on the Timer's own thread.
     */
    public void updateBtn(){//获取验证码
    	count=120;
        btn_1.setEnabled(false);
        mTimer=new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask only posts messages, because the button can only be updated on the
                // main thread. While count is 1 or more it posts 1; once count reaches 0, after
                // about 120 ticks, it posts 2.
                if(count>=1){
                    mHandler.sendEmptyMessage(1);
                }else{
                    mHandler.sendEmptyMessage(2);
                }
                count--;
            }
        }, 0,1000);
    }
    /**
     * Runs on the main thread and turns the timer's messages into button updates: 1 shows the
     * seconds left, 2 ends the countdown.
     */
    public Handler mHandler=new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what){
            case 1:
            	btn_1.setText(count+"秒后可重新发送");
                break;
            case 2:
                // Cancelling stops further ticks. Setting mTimer to null keeps a repeated message
                // 2 from cancelling twice.
                if(mTimer!=null){
                    mTimer.cancel();
                    mTimer=null;
                }
                btn_1.setEnabled(true);
                btn_1.setText("重新发送");
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        };
    };
    /**
     * Accepts exactly 11 digits: a leading 1, then a digit from 1 to 9, then nine more digits.
     * matches() needs the whole string to fit, so "13812345678" passes, while "10812345678" and
     * any 10- or 12-digit input fail.
     */
    public static boolean test(String s){
        Pattern pattern = Pattern.compile("1[1-9][0-9]{9}");
        Matcher matcher = pattern.matcher(s);
        //返回一个布尔值，用于确定此匹配器区域匹配区域是否匹配此匹配器的模式。
        return matcher.matches();
    }
}

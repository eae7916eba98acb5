/*
 * Lets a merchant replace the address. Save posts the entered text together with the stored
 * userid, sent as "id", shows the server's msg and closes the page when the reply's boolean
 * "success" is true. This endpoint signals success with "success" rather than the errorCode field
 * used by the other pages.
 */
package com.example.carhelp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.SharedFileUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//修改地址(商家)
public class EditAddressActivity extends Activity implements View.OnClickListener {
	ImageView image_back;
	EditText et_address;
	Button btn_save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editaddress);
		Destroy.addActivity(this);

		image_back = (ImageView) findViewById(R.id.image_back);
		et_address = (EditText) findViewById(R.id.et_address);
		btn_save = (Button) findViewById(R.id.btn_save);
		image_back.setOnClickListener(this);
		btn_save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.btn_save:
			// params[0] is the endpoint and params[1] the address text. The text is read on the UI
			// thread and sent untrimmed.
			new FileUploadTask().execute("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/changesme.do?", et_address.getText().toString());
			break;
		}
	}

	class FileUploadTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			SharedFileUtil sf = new SharedFileUtil(EditAddressActivity.this);
			Map<String, String> params2 = new HashMap<String, String>();
			// The id comes from local storage on each save, or is "" if none is stored.
			params2.put("id", sf.getData("userid", ""));
			params2.put("address", params[1]);
			String resulte = "";
			try {
				// A null file map means a plain form post with no files.
				resulte = HttpHelper.post(params[0], params2, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resulte;
		}

		@Override
		protected void onPostExecute(String reslut) {
			super.onPostExecute(reslut);
			// An empty reply (a failed request) or the literal "null" gives the server-error
			// toast.
			if (!"null".equals(reslut) && reslut.length() > 0) {
				try {
					JSONObject obj = new JSONObject(reslut);
					// optBoolean returns false when "success" is missing, so the page then stays
					// open after the message.
					boolean success = obj.optBoolean("success");
					String msg = obj.optString("msg");
					Toast.makeText(EditAddressActivity.this, msg, Toast.LENGTH_SHORT).show();
					if (success) {
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(EditAddressActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
			}
		}
	}
}

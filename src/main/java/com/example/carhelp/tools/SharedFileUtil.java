/*
 * Reads and writes strings in one private preferences file named "carhelp"; commit writes each
 * value before returning.
 */
package com.example.carhelp.tools;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class SharedFileUtil {
	private SharedPreferences sp;

	public SharedFileUtil(Context context) {
		sp = context.getSharedPreferences("carhelp", Context.MODE_PRIVATE);
	}

	public String getData(String key, String def) {
		return sp.getString(key, def);
	}

	public void saveData(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	// 登录成功后保存登录返回的用户信息和登录密码
	public void saveLogin(JSONObject data, String pwd) {
		// optString turns a missing field into an empty string, so absent fields overwrite earlier
		// values with "". The server's "id" is stored under "userid".
		saveData("Level", data.optString("Level"));
		saveData("isManufactor", data.optString("isManufactor"));
		saveData("icon", data.optString("icon"));
		saveData("userid", data.optString("id"));
		saveData("pwd", pwd);
		saveData("role", data.optString("role"));
		saveData("tel", data.optString("tel"));
		saveData("reportNum", data.optString("reportNum"));
	}
}

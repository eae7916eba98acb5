package com.example.carhelp.tools;

import android.content.Context;
import android.content.SharedPreferences;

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
}

/*
 * Helpers for checking push tag and alias text, testing connectivity, and showing a toast from any
 * thread.
 */
package com.example.carhelp.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.regex.Pattern;

public class ExampleUtil {

	// 极光推送的别名和标签只能含字母、数字、下划线、汉字和 @!#$&*+=.|
	public static boolean isValidTagAndAlias(String s) {
		Pattern p = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_@!#$&*+=.|]+$");
		// matches() requires the whole string to fit the pattern, and + rejects the empty string.
		return p.matcher(s).matches();
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showToast(final String toast, final Context context) {
		// Posting to the main looper lets callers on background threads show toasts.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}
}

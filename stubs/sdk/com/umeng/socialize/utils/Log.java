// Stand-in for umeng's com.umeng.socialize.utils.Log (no served package holds it): hands each
// message on to android.util.Log.
package com.umeng.socialize.utils;

public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}

/*
 * Static register of opened activities; exit() finishes each one in order and then empties the
 * register.
 */
package com.example.carhelp.tools;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Destroy {
	private static List<Activity> activityList = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		// Entries are removed only by exit().
		activityList.add(activity);
	}

	// 关闭所有登记过的页面, 进程不退出
	public static void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}

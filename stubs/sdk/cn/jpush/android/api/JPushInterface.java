// Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface (not served by any public
// registry). It acts as the push service: it records the alias and whether push is stopped,
// readable through getAlias and isPushStopped, and answers each setAliasAndTags with
// TagAliasCallback.gotResult(0, alias, tags) on the main thread. A null alias leaves the recorded
// alias as it was.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {
	private static String alias;
	private static boolean pushStopped;

	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		if (alias != null) {
			JPushInterface.alias = alias;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, alias, tags);
			}
		});
	}

	public static void stopPush(Context context) {
		pushStopped = true;
	}

	public static void resumePush(Context context) {
		pushStopped = false;
	}

	public static boolean isPushStopped(Context context) {
		return pushStopped;
	}

	public static String getAlias(Context context) {
		return alias;
	}
}

// Stand-in for the JPush SDK's cn.jpush.android.api.TagAliasCallback (not served by any public
// registry): told the result of setting an alias and tags.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}

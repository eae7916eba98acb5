/*
 * Holds static state shared between screens and rewrites server addresses from a system property.
 */
package com.example.carhelp.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

public class UrlCommon {
	// 图片浏览页(ImageViewActivity)显示的图片,每项的 "image" 为图片地址
	public static ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	// 抢单详情页要查的服务类别
	public static String TypeSerivce;

	/**
	 * 服务器设置: 系统属性 carhelp.server 有值时, 把地址中的 203.0.113.10 或 203.0.113.1 换成它,
	 * 协议、端口、路径和参数不变; 没有值时地址不变。
	 */
	public static String server(String url) {
		String host = System.getProperty("carhelp.server");
		if (host == null || host.length() == 0 || url == null) {
			return url;
		}
		// The host must directly follow the scheme and end at a port, path, query, fragment or the
		// end of the string, so a longer host sharing the prefix is left alone. quoteReplacement
		// keeps $ or \ in the property literal.
		return url.replaceFirst("^(\\w+://)203\\.0\\.113\\.10?(?=[:/?#]|$)", "$1" + Matcher.quoteReplacement(host));
	}
}

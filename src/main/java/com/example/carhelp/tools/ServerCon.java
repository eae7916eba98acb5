/*
 * Sends a request through HttpHelper: the parameters are posted as a form, or appended URL-encoded
 * to a GET address.
 */
package com.example.carhelp.tools;

import java.net.URLEncoder;
import java.util.Map;

public class ServerCon {

	// method 为 "post" 时提交表单, 否则以 GET 带参数请求; 返回服务器的回复, 没有回复时返回 "null"
	public static String sendMessage(String url, String method, Map<String, String> params) throws Exception {
		if ("post".equalsIgnoreCase(method)) {
			return HttpHelper.post(url, params);
		}
		StringBuilder sb = new StringBuilder(url);
		for (Map.Entry<String, String> e : params.entrySet()) {
			// The first parameter starts the query unless the address already has one. For
			// example, "a.do?x=1" plus k=v gives "a.do?x=1&k=v".
			sb.append(sb.indexOf("?") < 0 ? "?" : "&");
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return HttpHelper.get(sb.toString());
	}
}

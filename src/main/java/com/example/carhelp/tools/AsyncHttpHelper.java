/*
 * Lazily created shared async HTTP client whose POST passes the address through UrlCommon.server
 * before sending.
 */
package com.example.carhelp.tools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

// 全局共用一个异步请求客户端, 地址经服务器设置转换
public class AsyncHttpHelper extends AsyncHttpClient {
	private static AsyncHttpHelper instance;

	/**
	 * Synchronized so that two threads calling at the same time cannot create two clients.
	 */
	public static synchronized AsyncHttpHelper getInstance() {
		if (instance == null) {
			instance = new AsyncHttpHelper();
		}
		return instance;
	}

	@Override
	public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		// Only this three-argument overload is overridden here.
		return super.post(UrlCommon.server(url), params, responseHandler);
	}
}

/*
 * Blocking HTTP helper in which every address first goes through UrlCommon.server. post sends
 * params as a url-encoded form, or as a multipart body when files are given. get opens the address
 * with default settings. Both return the body as UTF-8 text through read, which yields the string
 * "null" for any status other than 200 and always disconnects. Calls block, so they belong on a
 * background thread.
 */
package com.example.carhelp.tools;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

public class HttpHelper {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	// 提交表单, 返回服务器的回复; 没有回复时返回 "null"
	public static String post(String url, Map<String, String> params) throws Exception {
		return post(url, params, null);
	}

	// 有文件时以 multipart 提交
	public static String post(String url, Map<String, String> params, Map<String, File> files) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(UrlCommon.server(url)).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Both a null file map and an empty one fall back to the url-encoded branch.
		if (files != null && !files.isEmpty()) {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			ContentType text = ContentType.create("text/plain", UTF8);
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Text parts are typed as UTF-8 plain text, and a null value becomes an empty
				// part.
				builder.addTextBody(e.getKey(), e.getValue() == null ? "" : e.getValue(), text);
			}
			for (Map.Entry<String, File> e : files.entrySet()) {
				builder.addBinaryBody(e.getKey(), e.getValue());
			}
			HttpEntity entity = builder.build();
			// The header must carry the builder's boundary, so it is copied from the built entity.
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			OutputStream out = conn.getOutputStream();
			entity.writeTo(out);
			out.close();
		} else {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append("=");
				// Keys and values are percent-encoded; for example, the value "a b" is sent as
				// a+b.
				sb.append(e.getValue() == null ? "" : URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(sb.toString().getBytes(UTF8));
			out.close();
		}
		return read(conn);
	}

	public static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(UrlCommon.server(url)).openConnection();
		return read(conn);
	}

	private static String read(HttpURLConnection conn) throws Exception {
		try {
			// A non-200 status returns the literal text "null" rather than a null reference, so
			// callers that parse JSON get an exception.
			if (conn.getResponseCode() != 200) {
				return "null";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			return new String(bos.toByteArray(), UTF8);
		} finally {
			conn.disconnect();
		}
	}
}

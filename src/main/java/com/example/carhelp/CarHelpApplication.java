/*
 * Sets up the shared ImageLoader once, when the application starts. Its downloader passes every
 * network image URI through UrlCommon.server before fetching. As a result, every displayImage call
 * in the app that goes through ImageLoader.getInstance() loads from the converted address.
 */
package com.example.carhelp;

import android.app.Application;
import android.content.Context;

import com.example.carhelp.tools.UrlCommon;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class CarHelpApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// 图片加载器: 图片地址经服务器设置转换
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new ServerImageDownloader(this))
				.build();
		ImageLoader.getInstance().init(config);
	}

	static class ServerImageDownloader extends BaseImageDownloader {

		ServerImageDownloader(Context context) {
			super(context);
		}

		/**
		 * Only the network path is overridden; local and content URIs go through
		 * BaseImageDownloader unchanged.
		 */
		@Override
		protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
			return super.getStreamFromNetwork(UrlCommon.server(imageUri), extra);
		}
	}
}

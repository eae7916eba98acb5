/*
 * Builds image loader options that cache images in memory and on disk and set no placeholder
 * images.
 */
package com.example.carhelp.tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Options2 {

	// 服务图标: 没有默认图片, 缓存在内存和磁盘
	public static DisplayImageOptions getListOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
}

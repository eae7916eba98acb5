/*
 * Supplies display options for the image loader; each call builds a new options object with the
 * given placeholder.
 */
package com.example.carhelp.tools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Options {

	// 列表图片: 加载中、地址为空和加载失败时显示 defaultImage, 缓存在内存和磁盘
	public static DisplayImageOptions getListOptions(int defaultImage) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultImage)
				.showImageForEmptyUri(defaultImage)
				.showImageOnFail(defaultImage)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
}

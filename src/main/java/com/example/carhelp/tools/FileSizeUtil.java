/*
 * Sums the size of a file or folder recursively and formats it with two decimals in B, KB, MB or
 * GB.
 */
package com.example.carhelp.tools;

import java.io.File;
import java.text.DecimalFormat;

public class FileSizeUtil {

	// 文件或文件夹(含子文件夹)的大小, 如 "12.34KB"
	public static String getAutoFileOrFilesSize(String filePath) {
		return formatFileSize(getSize(new File(filePath)));
	}

	private static long getSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		// listFiles can return null, for example for an unreadable folder, which then counts as
		// zero.
		if (files != null) {
			for (File f : files) {
				size += getSize(f);
			}
		}
		return size;
	}

	private static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		// Thresholds are powers of 1024; for example, 1536 bytes gives "1.50KB".
		if (size < 1024) {
			return df.format((double) size) + "B";
		} else if (size < 1048576) {
			return df.format((double) size / 1024) + "KB";
		} else if (size < 1073741824) {
			return df.format((double) size / 1048576) + "MB";
		} else {
			return df.format((double) size / 1073741824) + "GB";
		}
	}
}

/*
 * Lazily created singleton whose getFileSize adds up file lengths recursively; a null or missing
 * file counts as 0.
 */
package com.talvalia.utils;

import java.io.File;

/**
 * 计算文件或文件夹大小
 */
public class GetFileSizeUtil {

	private static GetFileSizeUtil instance;

	public static synchronized GetFileSizeUtil getInstance() {
		if (instance == null) {
			instance = new GetFileSizeUtil();
		}
		return instance;
	}

	/**
	 * 文件的字节数；文件夹为其中所有文件的字节数之和
	 */
	public long getFileSize(File f) throws Exception {
		if (f == null || !f.exists()) {
			return 0;
		}
		if (!f.isDirectory()) {
			return f.length();
		}
		long size = 0;
		// A directory that cannot be listed (null) adds 0.
		File[] files = f.listFiles();
		if (files != null) {
			for (File child : files) {
				size += getFileSize(child);
			}
		}
		return size;
	}
}

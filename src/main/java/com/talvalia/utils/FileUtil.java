/*
 * Resolves the app's cache root once and derives fixed subdirectory paths from it. It also gives
 * helpers to create, test and delete files and directories. ROOTPATH is set during class
 * initialization, so every path is fixed for the process. clearCache measures the root with
 * GetFileSizeUtil and empties it when it is too large.
 */
package com.talvalia.utils;

import android.content.Context;
import android.os.Environment;

import com.welvivel.citylove.CityLoveApplication;

import java.io.File;

/**
 * 文件/目录工具和应用的缓存路径。
 * 所有缓存放在应用自己的外部文件目录（没有时用内部文件目录）下的CityLove目录里。
 */
public class FileUtil {

	/** 缓存根目录（末尾没有分隔符） */
	public static final String ROOTPATH = getRootPath();
	/** 录音/语音文件目录（末尾有分隔符） */
	public static final String RECORD_PATH = ROOTPATH + File.separator + "record" + File.separator;
	/** 视频文件目录（末尾有分隔符） */
	public static final String VIDEO_PATH = ROOTPATH + File.separator + "video" + File.separator;
	/** 聊天室语音目录（末尾没有分隔符） */
	public static final String CHATROOM_VOICE_PATH = ROOTPATH + File.separator + "chatroom" + File.separator + "voice";
	/** 聊天室视频目录（末尾没有分隔符） */
	public static final String CHATROOM_VIDEO_PATH = ROOTPATH + File.separator + "chatroom" + File.separator + "video";
	/** 拍照的临时文件 */
	public static final String PHOTO_TEMP_PATH = ROOTPATH + File.separator + "temp_photo.jpg";

	/** 缓存超过这个大小时，启动时清空 */
	private static final long MAX_CACHE_SIZE = 100L * 1024 * 1024;

	/**
	 * Runs once while the class loads. It prefers the app's external files directory, then its
	 * internal one. If mContext is still null at that moment, the public external storage root is
	 * used for the rest of the process.
	 */
	private static String getRootPath() {
		Context context = CityLoveApplication.mContext;
		File base = null;
		if (context != null) {
			base = context.getExternalFilesDir(null);
			if (base == null) {
				base = context.getFilesDir();
			}
		}
		if (base == null) {
			base = Environment.getExternalStorageDirectory();
		}
		return new File(base, "CityLove").getAbsolutePath();
	}

	/**
	 * 外部存储是否可用
	 */
	public static boolean isExistsStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 图片目录（末尾有分隔符），不存在时创建
	 */
	public static String getImageFolder() {
		String path = ROOTPATH + File.separator + "image" + File.separator;
		createDir(path);
		return path;
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 创建目录（包括上级目录）
	 */
	public static void createDir(String path) {
		if (path == null) {
			return;
		}
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * 删除一个文件
	 */
	public static boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		// Only regular files are deleted; a directory or a missing path returns false.
		return file.isFile() && file.delete();
	}

	/**
	 * 删除目录下的所有内容
	 * 
	 * @param deleteThisPath
	 *            为true时连目录本身也删除
	 */
	public static void deleteFileDir(String path, boolean deleteThisPath) {
		if (path == null) {
			return;
		}
		deleteRecursive(new File(path), deleteThisPath);
	}

	/**
	 * Deletes depth-first, so a directory is already empty when its own delete runs. A directory
	 * whose listFiles returns null just keeps its contents.
	 */
	private static void deleteRecursive(File file, boolean deleteThis) {
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child, true);
				}
			}
		}
		if (deleteThis) {
			file.delete();
		}
	}

	/**
	 * 缓存目录超过MAX_CACHE_SIZE时清空它
	 */
	public static void clearCache() {
		try {
			long size = GetFileSizeUtil.getInstance().getFileSize(new File(ROOTPATH));
			Trace.d("cache size:" + size);
			if (size > MAX_CACHE_SIZE) {
				// Above 104,857,600 bytes the contents are removed but the root directory itself
				// stays; any exception is only printed.
				deleteFileDir(ROOTPATH, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

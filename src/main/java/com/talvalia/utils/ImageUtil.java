/*
 * Decodes local image files into Bitmaps or BitmapDrawables. A bounds-only pass picks a
 * power-of-two sample size so the decoded image stays near the screen size or a given size.
 */
package com.talvalia.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.welvivel.citylove.CityLoveApplication;

/**
 * 从本地图片文件生成Bitmap/Drawable，缩小采样以节省内存。
 */
public class ImageUtil {

	/**
	 * 读取本地图片，按屏幕大小缩小采样
	 * 
	 * @return 文件不存在或不能解码时为null
	 */
	public static Bitmap createBitmap(String filePath) {
		// Fallback bounds used when there is no application context to read display metrics from.
		int maxWidth = 720;
		int maxHeight = 1280;
		if (CityLoveApplication.mContext != null) {
			DisplayMetrics dm = CityLoveApplication.mContext.getResources().getDisplayMetrics();
			maxWidth = dm.widthPixels;
			maxHeight = dm.heightPixels;
		}
		return decodeSampled(filePath, maxWidth, maxHeight);
	}

	/**
	 * 读取本地图片为Drawable（按屏幕大小缩小采样）
	 * 
	 * @return 文件不存在或不能解码时为null
	 */
	public static Drawable createDrawable(String filePath) {
		return toDrawable(createBitmap(filePath));
	}

	/**
	 * 读取本地图片为Drawable，按给定的宽高缩小采样
	 * 
	 * @return 文件不存在或不能解码时为null
	 */
	public static Drawable createDrawableOfSampleSize(String filePath, int reqWidth, int reqHeight) {
		return toDrawable(decodeSampled(filePath, reqWidth, reqHeight));
	}

	private static Drawable toDrawable(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// With no context the drawable is created without Resources.
		Resources res = CityLoveApplication.mContext != null ? CityLoveApplication.mContext.getResources() : null;
		return new BitmapDrawable(res, bitmap);
	}

	/**
	 * 采样率取2的倍数，直到再缩小一倍就会小于reqWidth/reqHeight为止
	 */
	private static Bitmap decodeSampled(String filePath, int reqWidth, int reqHeight) {
		if (filePath == null || !FileUtil.isFileExist(filePath)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int sampleSize = 1;
		// With unknown sizes or non-positive bounds the factor stays 1. Example: a 4000x3000 image
		// with bounds 720x1280 gives 2000≥720 and 1500≥1280, so 2. Then 1000≥720 but 750<1280, so
		// it stops and decodes at 2000x1500.
		if (options.outWidth > 0 && options.outHeight > 0 && reqWidth > 0 && reqHeight > 0) {
			while (options.outWidth / (sampleSize * 2) >= reqWidth
					&& options.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(filePath, options);
	}
}

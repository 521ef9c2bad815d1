/*
 * Base Activity that fixes the creation order: push onto ActivityStackManager, then
 * setContentView, initializeViews and initializeData; it pops itself again in onDestroy. It also
 * runs a pick-or-shoot-then-crop flow: startAlbum or startCamera launches the system picker,
 * onActivityResult forwards the chosen Uri to MyCropActivity, and the cropped file reaches
 * subclasses through onPhotoCropped. copyToLocal turns a content Uri into a file in the image
 * folder.
 */
package com.welvivel.citylove;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talvalia.utils.FileUtil;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.ui.cropimage.MyCropActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 所有界面的基类：创建时依次调用 setContentView()、initializeViews()、initializeData()，
 * 并把界面登记到 ActivityStackManager；提供请求时的进度框。
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pushed before the subclass hooks run, so code in initializeData already sees this
		// Activity as current.
		ActivityStackManager.getInstance().pushActivity(this);
		setContentView();
		initializeViews();
		initializeData();
	}

	/**
	 * 设置界面布局
	 */
	protected abstract void setContentView();

	/**
	 * 查找并初始化控件
	 */
	protected abstract void initializeViews();

	/**
	 * 初始化数据（注册广播、请求网络等）
	 */
	protected abstract void initializeData();

	/**
	 * 显示进度框；已有进度框在显示时不再弹出新的。
	 */
	protected void showProgressDialog(String msg) {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, "提示", msg);
		}
	}

	/**
	 * 关闭进度框
	 */
	protected void cancelProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private static final int ALBUM_REQUESTCODE = 3030;
	private static final int CAMERA_REQUESTCODE = 3031;
	private static final int CROP_REQUESTCODE = 3032;
	/** 拍照保存的位置：相机没有回给 data 时用它 */
	private static Uri photoUri = null;
	/**
	 * Kept from startAlbum or startCamera until the result arrives, because the crop step is
	 * launched from onActivityResult.
	 */
	private boolean cropSquare;

	/**
	 * 打开相册选一张图片，交给裁剪页(square 时裁成正方形)，裁好的图片交给 onPhotoCropped
	 */
	protected void startAlbum(boolean square) {
		cropSquare = square;
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, ALBUM_REQUESTCODE);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Utils.showMessage("抱歉，打开相册失败");
		}
	}

	/**
	 * 拍照，交给裁剪页(square 时裁成正方形)，裁好的图片交给 onPhotoCropped
	 */
	protected void startCamera(boolean square) {
		cropSquare = square;
		// Reset so that a failed launch or an earlier shot cannot feed into this result.
		photoUri = null;
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE,
					new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()));
			try {
				// A MediaStore row gives the camera a content Uri to write to; if insert throws or
				// returns null, FileUtil.PHOTO_TEMP_PATH is used instead.
				photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} catch (IllegalStateException e) {
				photoUri = null;
			}
			if (photoUri == null) {
				photoUri = Uri.parse(FileUtil.PHOTO_TEMP_PATH);
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, CAMERA_REQUESTCODE);
		} catch (ActivityNotFoundException e) {
			photoUri = null;
			Utils.showMessage("抱歉,您的手机不能拍照或者拍照不成功");
		}
	}

	/**
	 * 相册或相机选好、裁剪页裁好的图片
	 */
	protected void onPhotoCropped(String path) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed step ends the flow with no message.
		if (resultCode != RESULT_OK) {
			return;
		}
		Uri uri = null;
		switch (requestCode) {
		case ALBUM_REQUESTCODE:
			uri = data == null ? null : data.getData();
			break;
		case CAMERA_REQUESTCODE:
			// Some cameras return no data when EXTRA_OUTPUT is set, so the Uri prepared in
			// startCamera is the fallback.
			uri = (data != null && data.getData() != null) ? data.getData() : photoUri;
			break;
		case CROP_REQUESTCODE:
			// The crop step ends the flow: a path goes to onPhotoCropped, and anything else shows
			// a failure message.
			Uri cropUri = data == null ? null : (Uri) data.getParcelableExtra(MyCropActivity.INTENT_CROP_IMAGE_URI_KEY);
			if (cropUri == null || cropUri.getPath() == null) {
				Utils.showMessage("获取照片失败");
			} else {
				onPhotoCropped(cropUri.getPath());
			}
			return;
		default:
			return;
		}
		if (uri != null) {
			Intent intent = new Intent(this, MyCropActivity.class);
			intent.putExtra(MyCropActivity.INTENT_IMAGE_URI_KEY, uri);
			intent.putExtra(MyCropActivity.INTENT_CROP_SQUARE_KEY, cropSquare);
			startActivityForResult(intent, CROP_REQUESTCODE);
		}
	}

	/** 把相册/相机/录像给的内容复制成本地文件（上传和重发都用本地路径） */
	protected String copyToLocal(Uri uri, String ext) {
		// file Uris are already local, so their path is returned without a copy.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		FileUtil.createDir(FileUtil.getImageFolder());
		// The millisecond timestamp keeps file names apart; ext must include its dot, for example
		// ".jpg" gives picked_<ms>.jpg.
		String path = FileUtil.getImageFolder() + "picked_" + System.currentTimeMillis() + ext;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			// A null stream is reported as null, the same way as an IO failure.
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(path);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return path;
		} catch (IOException e) {
			Trace.d("copy fail:" + e.getMessage());
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// 关闭中
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the window goes away, and the pop stops
		// getCurrentActivity from returning a destroyed screen.
		cancelProgressDialog();
		ActivityStackManager.getInstance().popActivity(this);
		super.onDestroy();
	}
}

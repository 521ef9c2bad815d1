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
import com.talvalia.utils.Utils;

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

	/**
	 * 打开相册选一张图片，结果回到onActivityResult的requestCode
	 */
	protected void startAlbum(int requestCode) {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Utils.showMessage("抱歉，打开相册失败");
		}
	}

	/**
	 * 拍照，结果回到onActivityResult的requestCode
	 * 
	 * @return 照片保存的位置
	 */
	protected Uri startCamera(int requestCode) {
		Uri photoUri = null;
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE,
					new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()));
			try {
				photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} catch (IllegalStateException e) {
				photoUri = null;
			}
			if (photoUri == null) {
				photoUri = Uri.parse(FileUtil.PHOTO_TEMP_PATH);
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Utils.showMessage("抱歉,您的手机不能拍照或者拍照不成功");
		}
		return photoUri;
	}

	@Override
	protected void onDestroy() {
		cancelProgressDialog();
		ActivityStackManager.getInstance().popActivity(this);
		super.onDestroy();
	}
}

package com.welvivel.citylove;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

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

	@Override
	protected void onDestroy() {
		cancelProgressDialog();
		ActivityStackManager.getInstance().popActivity(this);
		super.onDestroy();
	}
}

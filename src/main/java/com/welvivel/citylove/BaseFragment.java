/*
 * Fragment base with a single progress dialog: showProgressDialog does nothing when the fragment
 * is detached or a dialog is already showing, and onDestroy dismisses any dialog still showing so
 * it does not outlive the fragment.
 */
package com.welvivel.citylove;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

/**
 * 首页各页面及聊天室各页面的基类，提供请求时的进度框。
 */
public class BaseFragment extends Fragment {

	private ProgressDialog progressDialog;

	/**
	 * 显示进度框；已有进度框在显示时不再弹出新的。页面不在界面上时不显示。
	 */
	protected void showProgressDialog(String msg) {
		if (getActivity() == null) {
			return;
		}
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(getActivity(), "提示", msg);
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
	public void onDestroy() {
		cancelProgressDialog();
		super.onDestroy();
	}
}

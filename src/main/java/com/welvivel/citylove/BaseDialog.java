/*
 * Dialog built from the base_dialog layout, with a title, a content frame and up to two buttons.
 * Subclasses inflate their body into the frame with setDialogContentView and reveal buttons
 * through setButton1 and setButton2. Clicks only pass the dialog and which (0 or 1) to the stored
 * listeners and never dismiss the dialog themselves.
 */
package com.welvivel.citylove;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 通用弹出框：标题 + 内容区 + 最多两个按钮。
 * 子类在构造方法里用 setDialogContentView 放入自己的内容布局，之后即可 findViewById。
 * 按钮点击只回调监听器，是否关闭由监听器决定。
 */
public class BaseDialog extends Dialog {

	private TextView mTitle;
	private FrameLayout mContent;
	private LinearLayout mButtonLayout;
	private Button mButton1;
	private Button mButton2;
	private DialogInterface.OnClickListener mListener1;
	private DialogInterface.OnClickListener mListener2;

	public BaseDialog(Context context) {
		super(context, R.style.Theme_dialog);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.base_dialog);
		mTitle = (TextView) findViewById(R.id.base_dialog_title);
		mContent = (FrameLayout) findViewById(R.id.base_dialog_content);
		mButtonLayout = (LinearLayout) findViewById(R.id.base_dialog_button_layout);
		mButton1 = (Button) findViewById(R.id.base_dialog_button1);
		mButton2 = (Button) findViewById(R.id.base_dialog_button2);
		// The handlers read the listener field at click time, so a listener set later with
		// setButton1 still takes effect, and a null listener makes the button do nothing.
		mButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener1 != null) {
					mListener1.onClick(BaseDialog.this, 0);
				}
			}
		});
		mButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener2 != null) {
					mListener2.onClick(BaseDialog.this, 1);
				}
			}
		});
	}

	/**
	 * 把布局放入内容区
	 */
	public void setDialogContentView(int layoutResID) {
		// Clearing first means a second call replaces the body instead of stacking two layouts.
		mContent.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResID, mContent, true);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle.setText(title);
		// A null title hides the view, but an empty string still shows it.
		mTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
	}

	protected void setButton1(CharSequence text, DialogInterface.OnClickListener listener) {
		mButton1.setText(text);
		mButton1.setVisibility(View.VISIBLE);
		mButtonLayout.setVisibility(View.VISIBLE);
		mListener1 = listener;
	}

	protected void setButton2(CharSequence text, DialogInterface.OnClickListener listener) {
		mButton2.setText(text);
		mButton2.setVisibility(View.VISIBLE);
		mButtonLayout.setVisibility(View.VISIBLE);
		mListener2 = listener;
	}
}

/*
 * Shows a prompt dialog with an icon, an HTML message and one or two buttons, using the
 * dialog_prompt layout. The setters store their values in fields. onCreate reads those fields to
 * fill the views, so setType and setButtonText must be called before the dialog is first shown.
 * setCustomIcon and setCustomMessage also update views that already exist. Every way of closing
 * the dialog dismisses it first and then reports a CustomDialogListener code.
 */
package com.welvivel.citylove.userinfo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivel.citylove.R;

public class CustomDialog extends Dialog {

	public static final int SINGLE_BTN = 1;
	public static final int DOUBLE_BTN = 2;
	private int resId = R.drawable.dialog_jing_gao;
	/**
	 * Read in onCreate through Html.fromHtml, so it should be set before the dialog is first
	 * shown.
	 */
	private String message = null;// 存储设定的提示文字
	private CustomDialogListener listener = null;
	private ImageView iconImg = null;
	private TextView content = null;
	private int type = DOUBLE_BTN;
	/**
	 * Consulted only by onKeyDown.
	 */
	private boolean isCancelable = true;
	private String leftButton;
	private String rightButton;

	public CustomDialog(Context context,
			CustomDialogListener dialogListener) {
		// Uses the Theme_dialog style instead of the default dialog theme.
		super(context, R.style.Theme_dialog);
		this.listener = dialogListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If inflating the layout fails, the stack trace is printed and the dialog is left without
		// content or button handlers.
		try {
			// requestWindowFeature has to run before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_prompt);
			// dialog的图标
			iconImg = (ImageView) findViewById(R.id.image);
			iconImg.setBackgroundResource(resId);
			// dialog的内容
			content = (TextView) findViewById(R.id.msgTv);
			content.setText(Html.fromHtml(message));
			final Button buttonYes = (Button) findViewById(R.id.button_yes);
			if (leftButton != null) {
				buttonYes.setText(leftButton);
			}
			buttonYes.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the listener is told, so the callback sees a
					// closed dialog.
					dismiss();
					if (listener != null) {
						listener.onDialogClosed(CustomDialogListener.BUTTON_POSITIVE);
					}
				}

			});

			// Any type other than DOUBLE_BTN, such as SINGLE_BTN, hides the right button.
			if (type == DOUBLE_BTN) {
				final Button buttonNo = (Button) findViewById(R.id.button_no);
				if (rightButton != null) {
					buttonNo.setText(rightButton);
				}
				buttonNo.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						if (listener != null) {
							// The right button reports BUTTON_NEUTRAL, while BUTTON_NEGATIVE is
							// kept for the back key.
							listener.onDialogClosed(CustomDialogListener.BUTTON_NEUTRAL);
						}
					}

				});
			} else {
				findViewById(R.id.button_no).setVisibility(View.GONE);
			}

			// 设置点击dialog之外的范围为无效
			setCanceledOnTouchOutside(false);
		} catch (InflateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setCancelable(boolean flag) {
		// This does not call super, so the flag changes only the back-key handling in onKeyDown
		// below.
		this.isCancelable = flag;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A non-cancelable dialog consumes the back key. A cancelable one closes on key down and
		// reports BUTTON_NEGATIVE.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (isCancelable) {
					dismiss();
					if (listener != null) {
						listener.onDialogClosed(CustomDialogListener.BUTTON_NEGATIVE);
					}
					return true;
				} else {
					return true;
				}
			} else {
				// Back-key events that are not key-down go to the default handling only when the
				// dialog is cancelable.
				if (isCancelable) {
					return super.onKeyDown(keyCode, event);
				} else {
					return true;
				}
			}

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 设置这个Dialog的类型：双按钮或单按钮Dialog
	 * 
	 * @param type
	 *            这个Dialog的类型：双按钮或单按钮Dialog,默认是双按钮Dialog
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 自定义icon
	 * 
	 * @param resId
	 *            icon的id
	 */
	public void setCustomIcon(int resId) {
		this.resId = resId;
		// The view exists only after onCreate; before that, the stored resId is applied when the
		// dialog is created.
		if (iconImg != null) {
			iconImg.setBackgroundResource(resId);
		}
	}

	/**
	 * 自定义提示文字（支持Html）
	 * 
	 * @param message
	 *            提示文字
	 */
	public void setCustomMessage(String message) {
		this.message = message;
		// Before onCreate the stored message is used; after it, the text is updated straight away.
		if (content != null) {
			content.setText(Html.fromHtml(message));
		}
	}

	/**
	 * 设置Dialog的按钮的文字
	 * 
	 * @param leftButton
	 *            左边按钮上面的文字
	 * @param rightButton
	 *            右边按钮上面的文字
	 */
	public void setButtonText(String leftButton, String rightButton) {
		// These are read only in onCreate, and a null keeps the layout's default text.
		this.leftButton = leftButton;
		this.rightButton = rightButton;
	}

}

/*
 * Shows a prompt dialog like CustomDialog, but its dialog_prompt_with_picture layout adds a centre
 * image loaded from the URL passed to the constructor. Setters store the icon, the message, the
 * button texts and the type in fields. onCreate reads those fields, so values that only take
 * effect at creation must be set before the dialog is first shown. The left button reports
 * BUTTON_POSITIVE and the right button BUTTON_NEUTRAL. A cancelable back key reports
 * BUTTON_NEGATIVE, and each of these dismisses the dialog before calling the listener.
 */
package com.welvivel.citylove.userinfo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvalia.utils.ImageLoaderSync;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;

/**
 * 带图片的提示Dialog
 */
public class CustomDialogWithPicture extends Dialog {

	public static final int SINGLE_BTN = 1;
	public static final int DOUBLE_BTN = 2;
	private int resId = R.drawable.dialog_jing_gao;
	private String message = null;// 存储设定的提示文字
	private CustomDialogListener listener = null;
	private ImageView iconImg = null;
	private ImageView center_pic = null;
	private TextView content = null;
	private int type = DOUBLE_BTN;
	private boolean isCancelable = true;
	private String leftButton;
	private String rightButton;
	/**
	 * Image URL fixed at construction and loaded once, in onCreate.
	 */
	private String pic_url = null;

	/**
	 * 
	 * @param context
	 * @param dialogListener
	 * @param pic_url
	 *            中间的图片
	 */
	public CustomDialogWithPicture(Context context,
			CustomDialogListener dialogListener, String pic_url) {
		super(context, R.style.Theme_dialog);
		this.listener = dialogListener;
		this.pic_url = pic_url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView. Unlike CustomDialog, this onCreate has no
		// try/catch, so inflation errors propagate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_prompt_with_picture);
		// dialog的图标
		iconImg = (ImageView) findViewById(R.id.image);
		iconImg.setBackgroundResource(resId); // 设置图标

		center_pic = (ImageView) findViewById(R.id.center_pic);
		// The shared ImageLoaderSync instance loads pic_url into the centre image, using the
		// application's global image options.
		ImageLoaderSync.getInstance().displayImage(pic_url, center_pic, CityLoveApplication.getGlobalImgOptions()) ;
		
		// dialog的内容
		content = (TextView) findViewById(R.id.msgTv);
		// Shows the message stored by setCustomMessage, parsed as HTML.
		content.setText(Html.fromHtml(message));
		final Button buttonYes = (Button) findViewById(R.id.button_yes);
		if (leftButton != null) {
			buttonYes.setText(leftButton);
		}
		buttonYes.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses the dialog before notifying the listener, which may be null.
				dismiss();
				if (listener != null) {
					listener.onDialogClosed(CustomDialogListener.BUTTON_POSITIVE);
				}
			}

		});

		// Any type other than DOUBLE_BTN hides the right button, which gives a single-button
		// dialog.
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
						listener.onDialogClosed(CustomDialogListener.BUTTON_NEUTRAL);
					}
				}

			});
		} else {
			findViewById(R.id.button_no).setVisibility(View.GONE);
		}

		// Only buttons or the back key can close the dialog.
		setCanceledOnTouchOutside(false);// 设置点击dialog之外的范围为无效
	}

	@Override
	public void setCancelable(boolean flag) {
		// This does not call super; the flag is read only by onKeyDown.
		this.isCancelable = flag;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When not cancelable, the back key is consumed. When cancelable, the dialog closes on key
		// down and reports BUTTON_NEGATIVE.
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
				// For the back key, actions other than key-down reach the default handler only
				// when the dialog is cancelable.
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
		// Read only in onCreate, so it must be set before the dialog is first shown.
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
		// The view is null until onCreate, and the stored resId covers that case.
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
		// Updates the view directly once onCreate has run; otherwise onCreate applies the stored
		// message.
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
		// Read only in onCreate, and a null keeps the layout's default button text.
		this.leftButton = leftButton;
		this.rightButton = rightButton;
	}

}

/*
 * Dialog that shows a title, one text view and buttons. setText fills the text view found in the
 * constructor. The two-argument setButton fills only button 1. The four-argument form puts the
 * positive text and listener on button 1 and the negative ones on button 2.
 */
package com.welvivel.citylove.view;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

/**
 *    文字提示对话框：标题、一段文字和按钮
 *
 */
public class TextViewDialog extends BaseDialog {

	private TextView mTvText;

	public TextViewDialog(Context context) {
		super(context);
		setDialogContentView(R.layout.include_dialog_textview);
		mTvText = (TextView) findViewById(R.id.dialog_textview_text);
	}

	public void setText(CharSequence text) {
		mTvText.setText(text);
	}

	@Override
	public void setTitle(CharSequence text) {
		super.setTitle(text);
	}

	public void setButton(CharSequence text, DialogInterface.OnClickListener listener) {
		super.setButton1(text, listener);
	}

	public void setButton(CharSequence positiveText, DialogInterface.OnClickListener listener, CharSequence negativeText, DialogInterface.OnClickListener listener1) {
		super.setButton1(positiveText, listener);
		super.setButton2(negativeText, listener1);
	}
}

package com.welvivel.citylove.view;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

/**
 *    单行输入对话框
 *
 */
public class EditTextDialog extends BaseDialog {

	private EditText mEtEnter;

	/**
	 * oldStr is put in the field with the cursor at its end; null leaves the field empty.
	 */
	public EditTextDialog(Context context, String oldStr) {
		super(context);
		setDialogContentView(R.layout.include_dialog_edittext);
		mEtEnter = (EditText) findViewById(R.id.dialog_edittext_enter);
		if (oldStr != null) {
			mEtEnter.setText(oldStr);
			mEtEnter.setSelection(oldStr.length());
		}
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

	/**
	 * Returns null for empty or whitespace-only input; otherwise returns the trimmed text.
	 */
	public String getText() {
		String text = mEtEnter.getText().toString().trim();
		return text.length() > 0 ? text : null;
	}

	public void requestFocus() {
		mEtEnter.requestFocus();
	}
}

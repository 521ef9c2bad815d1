/*
 * Dialog with one text field capped at 30 characters and a live counter shown as length/30.
 * setOldString fills the field, moves the cursor to the end and attaches the watcher that trims
 * overflow and refreshes the counter. getText returns the trimmed entry, or null when it is blank.
 * The title and button setters pass straight through to the base dialog.
 */
package com.welvivel.citylove.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

/**
 *    编辑文字对话框（最多30个字）
 *
 */
public class EditAreaDialog extends BaseDialog {

	private EditText mEtEnter;
	private TextView textCountView;

	
	/**
	 * The views are looked up right after the content view is set, so both fields exist before any
	 * setter runs.
	 */
	public EditAreaDialog(Context context) {
		super(context);
		setDialogContentView(R.layout.include_dialog_edit_area);
		textCountView=(TextView) findViewById(R.id.text_count);
		mEtEnter=(EditText) findViewById(R.id.dialog_edittext_enter);
	}
	
	/**
	 * Does nothing if either view was not found; otherwise oldStr must be non-null, because its
	 * length is read first.
	 */
	public void setOldString(String oldStr) {
		if(textCountView!=null&&mEtEnter!=null){
		textCountView.setText(""+oldStr.length()+"/"+30);
		mEtEnter.setText(oldStr);
		mEtEnter.setSelection(oldStr.length());//为了设置焦点
		mEtEnter.requestFocus();
		try{
			mEtEnter.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				if(count<=30){
					try{
						textCountView.setText(""+count+"/"+30);
					}catch(StackOverflowError e){
						e.printStackTrace();
					}
				}
				
			}

			@Override
			public void afterTextChanged(Editable str) {
			try{
				try{
				int length=str.length();
				// The limit is 30 characters, and everything past it is removed in one pass. The
				// delete re-enters this watcher once, and that pass updates the counter to 30.
				if(length<=30){
					// Example: typing the 12th character makes length 12 and shows 12/30.
					textCountView.setText(""+length+"/"+30);
				}else{
					str.delete(30, length);
				}
				}catch(IndexOutOfBoundsException e){
					e.printStackTrace();
				}
				}catch(StackOverflowError e){
					e.printStackTrace();
				}
				
			}
		});
	}catch(StackOverflowError e){
		e.printStackTrace();
	}
	}
	}
	
	@Override
	public void setTitle(CharSequence text) {
		super.setTitle(text);
	}

	public void setButton(CharSequence text, DialogInterface.OnClickListener listener) {
		super.setButton1(text, listener);
	}
	
	public void setButton(CharSequence positiveText, DialogInterface.OnClickListener listener, CharSequence negativeText,DialogInterface.OnClickListener listener1) {
		super.setButton1(positiveText, listener);
		super.setButton2(negativeText, listener1);
	}

	/**
	 * Returns null for an empty or spaces-only entry; for an entry of "  abc " it returns "abc".
	 */
	public String getText() {
		return isNull(mEtEnter)?null:mEtEnter.getText().toString().trim();
	}

	private boolean isNull(EditText et){
		String text = et.getText().toString().trim();
		return text != null && text.length() > 0?false:true;
	}
	 public void requestFocus(){
		 mEtEnter.requestFocus();
	 }
}

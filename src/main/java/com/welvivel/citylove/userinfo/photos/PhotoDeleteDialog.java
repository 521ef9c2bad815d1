/*
 * Dialog with three buttons inflated from photo_browser_choose_dialog. The delete button takes its
 * label from the constructor and shows only when show_or_not is true; the other two are add and
 * cancel. Delete and add call the public doDelete and doAdd methods, and cancel dismisses the
 * dialog.
 */
package com.welvivel.citylove.userinfo.photos;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

public class PhotoDeleteDialog extends BaseDialog implements View.OnClickListener {
	private Button deleteButtion;
	private String secondButtonName;
	private LayoutInflater factory;
	private boolean show_or_not;
	private Button mCancel;
	public PhotoDeleteDialog(Context context, String secondButtonName,
			boolean show_or_not) {
		super(context);
		// The constructor only stores these values; onCreate builds the views from them.
		this.show_or_not = show_or_not;
		this.factory = LayoutInflater.from(context);
		this.secondButtonName = secondButtonName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated without a parent view and used as the whole dialog content.
		setContentView(factory.inflate(R.layout.photo_browser_choose_dialog,
				null));
		deleteButtion = (Button) findViewById(R.id.delete);
		deleteButtion.setText(secondButtonName);
		deleteButtion.setOnClickListener(this);
		deleteButtion.setVisibility(View.GONE);
		if (show_or_not) {
			deleteButtion.setVisibility(View.VISIBLE);
		}
		Button saveLocal = (Button) findViewById(R.id.add);
		saveLocal.setOnClickListener(this);
		
		mCancel = (Button) findViewById(R.id.cancel);
		mCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only cancel dismisses here; delete and add hand off to doDelete and doAdd without
		// closing the dialog.
		switch (v.getId()) {
		case R.id.delete:
			doDelete();
			break;
		case R.id.add:
			doAdd();
			break;
		case R.id.cancel:
			dismiss();

		default:
			break;
		}
	}

	public void doDelete() {

	}

	public void doAdd() {
	}


}

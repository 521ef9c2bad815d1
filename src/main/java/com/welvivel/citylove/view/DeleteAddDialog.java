/*
 * Shows a three-button choice dialog. The two labels given at construction go on the add and
 * delete buttons once onCreate inflates the layout, and every press is routed through onClick.
 * Rapid repeat presses are dropped, cancel dismisses the dialog, and add and delete call hooks
 * that do nothing here.
 */
package com.welvivel.citylove.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.talvalia.utils.BtnClickUtils;
import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

/**
 *    添加/删除选择对话框
 *
 */
public class DeleteAddDialog extends BaseDialog implements View.OnClickListener {

		private LayoutInflater factory;
		private Button deleteButtion,mCancel,addButton;
		private String firstButtonName;
		private String secondButtonName;
		
		/**
		 * Only stores the inflater and the labels; the buttons do not exist until onCreate runs,
		 * so the labels are applied there.
		 */
		public DeleteAddDialog(Context context,String firstButtonName,String secondButtonName) {
			super(context);
			factory=LayoutInflater.from(context);
			this.firstButtonName=firstButtonName;
			this.secondButtonName=secondButtonName;
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			View Layout=factory.inflate(R.layout.profile_add_delete_choose_dialog, null);
			setContentView(Layout);
			addButton=(Button) findViewById(R.id.add);
			addButton.setText(firstButtonName);
			deleteButtion=(Button) findViewById(R.id.delete);
			deleteButtion.setText(secondButtonName);
			mCancel=(Button) findViewById(R.id.cancel);
			addButton.setOnClickListener(this);
			deleteButtion.setOnClickListener(this);
			mCancel.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			
			// A press that the fast-double-click check flags is ignored completely, including
			// cancel.
			if(BtnClickUtils.isFastDoubleClick()){
				return;
			}
			switch (v.getId()) {
			case R.id.delete:
			 	 doDelete();
				break;
			case R.id.add:
				 doAdd();				
				break;
			case R.id.cancel:
				this.dismiss();
				break;
			default:
				break;
			}
			
		}
		/**
		 * Empty hooks that an overriding subclass fills in. Neither one dismisses the dialog, so
		 * an override must call dismiss if the dialog should close.
		 */
		public void doAdd(){};
	     public void doDelete(){};
 }

/*
 * Shows a list of traits from an adapter the caller supplies, plus a free-text field kept to five
 * characters. A row tap is forwarded to the registered listener, which then closes the dialog.
 * showWriteByMyself toggles the field and sets its text. getAdvantage joins the names of the
 * checked entries in the adapter's data. setAdapter must be called with a non-null adapter before
 * getAdvantage, which reads the stored adapter without a check.
 */
package com.welvivel.citylove.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.profile.adapter.AdvantageCheckListDialogAdapter;

import java.util.ArrayList;

/**
 * 优势列表 弹出框
 * 
 */
public class PickAdvantageListDialog extends BaseDialog implements AdapterView.OnItemClickListener {
	private ListView mLvDisplay;
	private onSimpleListItemClickListener mOnSimpleListItemClickListener;
	private EditText othereEditText;
	private AdvantageCheckListDialogAdapter mAdapter;
	public interface onSimpleListItemClickListener{
		void onItemClick(int position);
	}

	public PickAdvantageListDialog(Context context) {
		super(context);
		setDialogContentView(R.layout.advantage_listitem_dialog);
		mLvDisplay = (ListView) findViewById(R.id.dialog_simplelist_list);
		othereEditText=(EditText) findViewById(R.id.dialog_edittext_enter);
		othereEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each pass removes only the last character, but the delete re-enters this
				// watcher. An over-long paste is therefore cut back one character at a time, for
				// example 8 to 7 to 6 to 5, and the message is shown on each pass.
				int editStart = s.length();
	            int editEnd = s.length();
	            if(editStart>5){
	                s.delete(editStart - 1, editEnd);
	                Utils.showMessage("请输入5个字符以内");
	                return;
	            }
			}
		});
		mLvDisplay.setOnItemClickListener(this);
	}

	/**
	 * A null adapter is stored but not handed to the list, so the list keeps whatever adapter it
	 * had before.
	 */
	public void setAdapter(AdvantageCheckListDialogAdapter adapter){
		mAdapter = adapter;
		if(this.mAdapter!=null){
			this.mLvDisplay.setAdapter(mAdapter);
		}
	}
	public void notifyDataSetChanged(){
		if(this.mAdapter!=null){
			this.mAdapter.notifyDataSetChanged();
		}
	}
    public String getWriteByMyself() {
		return othereEditText.getText().toString();
	}
	/**
	 * The text is set in both branches, so hiding the field still replaces its contents.
	 */
	public void showWriteByMyself(boolean isCheck,String advanStr) {
		if(isCheck){
		othereEditText.setVisibility(View.VISIBLE);
		othereEditText.setText(advanStr);
		}else{
			othereEditText.setVisibility(View.GONE);
			othereEditText.setText(advanStr);
		}
	}

	public void setOnSimpleListItemClickListener(onSimpleListItemClickListener listener){
		mOnSimpleListItemClickListener = listener;
	}
	
	public void setButton(CharSequence positiveText, DialogInterface.OnClickListener listener, CharSequence negativeText,DialogInterface.OnClickListener listener1) {
		super.setButton1(positiveText, listener);
		super.setButton2(negativeText, listener1);
	}

	/**
	 *  获取我的优势
	 */
	public String getAdvantage() {
		// Checked names that are null or blank are skipped. Example: checked "A" and "B" build
		// "/A/B", and the leading slash is cut to give "A/B". With nothing checked the result is
		// an empty string.
		String str = "";
		AdvantageCheckListDialogAdapter mAdapter = this.mAdapter;
		ArrayList<AdvantageCheckListDialogAdapter.NameValue> mNameValues = mAdapter.getData();
		for (AdvantageCheckListDialogAdapter.NameValue nameValue : mNameValues) {
			if(nameValue.isCheacked()){
				if( null != nameValue.name && nameValue.name.trim().length() > 0){
					str+=("/"+nameValue.name);
				}
			}
		}
		if(str.length()>=1){
		str=str.substring(1);
		}else{
			str="";
		}
		return str;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With no listener registered, a tap does nothing and the dialog stays open.
		if(null != mOnSimpleListItemClickListener){
			mOnSimpleListItemClickListener.onItemClick(position);
			PickAdvantageListDialog.this.dismiss();
		}
	}
}

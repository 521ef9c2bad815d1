/*
 * Lets the user choose a date purpose from a wheel or type a custom one. When the wheel lands on
 * 自己填写 a change listener shows the text field, and moving off hides it; a text watcher caps that
 * field at five characters. getPurpose returns the wheel label, or the typed text when 自己填写 is
 * selected.
 */
package com.welvivel.citylove.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 选取约会目的
 */
public class PickPurposeDialog extends BaseDialog {
	private WheelView whell;
	private ArrayWheelAdapter<String> adapter;
	private EditText mEtEnter;
	private String itens[] = new String[]{"找个对象","征婚","谈恋爱","去约会",
			"去旅游","去看电影","见面","找个聊友","找个人共度晚餐","去逛街",
			"去唱歌","去健身","温柔拥抱","开车兜风","自己填写"};
	public PickPurposeDialog(Context context,String oldPurpose) {
		super(context);
		setDialogContentView(R.layout.include_dialog_height);
		mEtEnter = (EditText) findViewById(R.id.dialog_edittext_enter);
		mEtEnter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Removes only the last character per call, so typing "abcdef" leaves "abcde" and
				// shows a message asking for at most five; each deletion runs the watcher again,
				// so longer pasted text is cut one character at a time down to five.
				int editStart = s.length();
				if(editStart > 5){
					s .delete(editStart - 1, editStart);
					Utils.showMessage("请输入5个字符以内");
				}
			}
		});
		whell = (WheelView) findViewById(R.id.height);
		adapter = new ArrayWheelAdapter<String>(context, itens);
		whell.setViewAdapter(adapter);
		int index = 0;
		if(oldPurpose != null){
			for(int i=0 ;i<itens.length ;i++){
				if(itens[i].equals(oldPurpose)){
					index = i;
					break;
				}
			}
		}
		// The change listener is attached below, so this first positioning does not change the
		// text field's visibility.
		whell.setCurrentItem(index);
		OnWheelClickedListener click = new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        };
		whell.addClickingListener(click);
		whell.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// newValue indexes itens directly, which holds because the adapter on the wheel
				// wraps this same array.
				if(itens[newValue].equals("自己填写")){
					mEtEnter.setVisibility(View.VISIBLE);
				}else{
					mEtEnter.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	public void setButton(CharSequence text1,
			android.content.DialogInterface.OnClickListener listener1) {
		super.setButton1(text1, listener1);
	}

	public void setButton(CharSequence text1,
			android.content.DialogInterface.OnClickListener listener1,
			CharSequence text2,
			android.content.DialogInterface.OnClickListener listener2) {
		super.setButton1(text1, listener1);
		super.setButton2(text2, listener2);
	}
	
	public String getPurpose(){
		String hobbie = adapter.getItemText(whell.getCurrentItem()).toString();
		// Compares the label rather than an index, so typed text replaces 自己填写 wherever it sits in
		// the list; the result is empty if nothing was typed.
		if(hobbie.equals("自己填写")){
			hobbie = mEtEnter.getText().toString();
		}
		return hobbie;
	}
}

/*
 * Picks one trait from a fixed list shown on a wheel; the last option lets the user type a value
 * instead. Tapping an item scrolls the wheel to it with animation. The change listener shows the
 * text field only while that last option is selected. getPurpose reads the wheel's current item
 * and substitutes the typed text when the write-in option is chosen.
 */
package com.welvivel.citylove.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PickAdvantageDialog extends BaseDialog{
	private String[] itens={"不抽烟","不喝酒","爱情专一","帅","漂亮",
		                                    "温柔","才华横溢","有房","有车","潜力股","富二代",
		                                    "土豪","自己填写"};
	private WheelView whell;
	private EditText mEtEnter;
	private ArrayWheelAdapter<String> adapter;
	public PickAdvantageDialog(Context context) {
		super(context);
		setDialogContentView(R.layout.include_dialog_height);
		mEtEnter=(EditText) findViewById(R.id.dialog_edittext_enter);
		whell=(WheelView) findViewById(R.id.height);
		adapter=new ArrayWheelAdapter<String>(context, itens);
		whell.setViewAdapter(adapter);
		whell.setCurrentItem(0);
		OnWheelClickedListener click = new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        };
        whell.addClickingListener(click);
        whell.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Compares by text rather than by index, so the field follows the write-in entry
				// wherever it sits in the array.
				if(itens[newValue].equals("自己填写")){
					mEtEnter.setVisibility(View.VISIBLE);
				}else{
					mEtEnter.setVisibility(View.GONE);
				}
			}
		});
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
	 * Example: index 0 returns its own label. The write-in option returns the field's raw text
	 * instead, which can be empty and is not trimmed.
	 */
	public String getPurpose(){
		String param=adapter.getItemText(whell.getCurrentItem()).toString();
		if(param.equals("自己填写")){
			param=mEtEnter.getText().toString();
		}
		return param;
	}
}

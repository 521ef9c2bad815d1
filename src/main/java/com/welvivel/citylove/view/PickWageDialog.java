/*
 * Picks a monthly income bracket from a wheel and returns its label. Search mode lists 不限 first
 * and starts there; edit mode starts on the entry equal to oldContent, or in the middle of the
 * list when there is no match. getWageValue maps the top position to an empty string and any other
 * position to its label.
 */
package com.welvivel.citylove.view;

import android.content.Context;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 月收入范围
 */
public class PickWageDialog extends BaseDialog {
	private WheelView wheelView ;
	private String[] itens = new String[] { "1000", "3000", "5000", "8000",
			"10000", "15000", "20000", ">30000" };
	private String[] searchItems = new String[] { "不限", "1000", "3000", "5000", "8000",
			"10000", "15000", "20000", ">30000" };
	private ArrayWheelAdapter<String> adapter;
	public PickWageDialog(Context context, boolean isSearch,String oldContent) {
		super(context);
		setDialogContentView(R.layout.include_dialog_height);
		wheelView = (WheelView) findViewById(R.id.height);
		if(isSearch){
			adapter = new ArrayWheelAdapter<String>(context, searchItems);
			wheelView.setViewAdapter(adapter);
			wheelView.setCurrentItem(0);
		}else{
			adapter = new ArrayWheelAdapter<String>(context, itens);
			wheelView.setViewAdapter(adapter);
			// With eight brackets the default is 8/2 = 4, which is "10000"; a null or unmatched
			// oldContent keeps it.
			int index = itens.length/2;
			if(oldContent != null){
				for(int i=0 ;i<itens.length ;i++){
					if(itens[i].equals(oldContent)){
						index = i;
						break;
					}
				}
			}
			wheelView.setCurrentItem(index);
		}
		OnWheelClickedListener click = new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                // Tapping any row animates the wheel to it, making that row the selection read by
                // the getters.
                wheel.setCurrentItem(itemIndex, true);
            }
        };
        wheelView.addClickingListener(click);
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

	public String getWage(){
		return adapter.getItemText(wheelView.getCurrentItem()).toString();
	}
	
	
	public String getWageValue(){
		// Returns an empty string whenever the wheel sits at index 0, which in search mode is 不限;
		// any other position returns its label, such as ">30000".
		if(wheelView.getCurrentItem() ==0){
			return "";
		}
		return adapter.getItemText(wheelView.getCurrentItem()).toString();
	}
}

/*
 * Lets the user pick a marital status from a wheel and returns it either as its label or as a
 * numeric code. Edit mode lists the four statuses and starts on the entry equal to oldContent;
 * search mode adds 不限 at index 0 and starts there. getMarriageValue turns the wheel position into
 * the status's index within items.
 */
package com.welvivel.citylove.view;

import android.content.Context;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PickMarriageDialog extends BaseDialog {
	private WheelView wheelView ;
	private String[] items = new String[] {  "未婚", "已婚", "离异","丧偶"};
	private String[] searchItems = new String[] {  "不限","未婚", "已婚", "离异","丧偶"};
	private ArrayWheelAdapter<String> adapter;
	public PickMarriageDialog(Context context,boolean isSearch, String oldContent) {
		super(context);
		setDialogContentView(R.layout.include_dialog_height);
		wheelView = (WheelView) findViewById(R.id.height);
		if(!isSearch){
			adapter = new ArrayWheelAdapter<String>(context, items);
			wheelView.setViewAdapter(adapter);
			int index = 0;
			// A null or unmatched oldContent equals no entry, so the wheel stays on 未婚 at index 0.
			for(int i=0 ;i<items.length ;i++){
				if(items[i].equals(oldContent)){
					index = i;
					break;
				}
			}
			wheelView.setCurrentItem(index);
		}else{
			adapter = new ArrayWheelAdapter<String>(context, searchItems);
			wheelView.setViewAdapter(adapter);
			wheelView.setCurrentItem(0);
		}
		OnWheelClickedListener click = new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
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

	public String getMarriage(){
		return adapter.getItemText(wheelView.getCurrentItem()).toString();
	}
	
	public String getMarriageValue(){
		if(wheelView.getCurrentItem() ==0){
			return "";
		}
		// Subtracting one skips 不限, so in search mode 离异 at position 3 yields "2", its index in
		// items; concatenating "" turns the number into a string.
		return wheelView.getCurrentItem()-1+"";
	}
	
}

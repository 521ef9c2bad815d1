/*
 * Shows one wheel of education levels in the shared dialog frame and reports the chosen entry as
 * text. The constructor picks one of two lists: search mode puts 不限 at the top and starts there,
 * while edit mode starts on the entry equal to oldContent. getDegree and getDegreeValue read the
 * wheel's current position through the adapter that was set on the wheel.
 */
package com.welvivel.citylove.view;

import android.content.Context;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PickDegreeDialog extends BaseDialog {
	private WheelView wheelView ;
	/**
	 * List used in edit mode, where its indices are the wheel positions directly.
	 */
	private String[] degree = new String[] { "小学","初中", "高中","中专","大专", "本科", "研究生","博士", "博士后"};
	
	/**
	 * Same levels shifted down by one behind 不限 at index 0, used only when isSearch is true.
	 */
	private String[] searchDegree = new String[] {"不限", "小学","初中", "高中","中专","大专", "本科", "研究生","博士", "博士后"};
	
	private ArrayWheelAdapter<String> adapter;
	
	public PickDegreeDialog(Context context,boolean isSearch, String oldContent) {
		super(context);
		setDialogContentView(R.layout.include_dialog_height);
		wheelView = (WheelView) findViewById(R.id.height);
		if(isSearch){
			adapter = new ArrayWheelAdapter<String>(context, searchDegree);
			wheelView.setViewAdapter(adapter);
			wheelView.setCurrentItem(0);
		}else{
			adapter = new ArrayWheelAdapter<String>(context, degree);
			wheelView.setViewAdapter(adapter);
			// Stays at the first entry when oldContent is null or matches nothing, so an unknown
			// value such as "硕士" leaves the wheel on 小学.
			int index = 0;
			if(oldContent != null){
				for(int i=0 ;i<degree.length ;i++){
					if(degree[i].equals(oldContent)){
						index = i;
						break;
					}
				}
			}
			wheelView.setCurrentItem(index);
		}
		OnWheelClickedListener click = new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                // Tapping a row animates the wheel to it, so the tapped row becomes the selection
                // the getters read.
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
	
	public String getDegree(){
		return adapter.getItemText(wheelView.getCurrentItem()).toString();
	}

	public String getDegreeValue(){
		// Index 0 is 不限 in search mode, so that pick is reported as an empty string instead of its
		// label.
		if(wheelView.getCurrentItem() == 0){
			return "";
		}
		return adapter.getItemText(wheelView.getCurrentItem()).toString();
	}
}

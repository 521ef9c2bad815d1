/*
 * Dialog version of the same picker: a wheel inside BaseDialog shows one of two fixed lists,
 * preselected to the old value. Callers read the pick back with getChoose for the text or getType
 * for a numeric code. The constructor must assign context and find the wheel before setData runs,
 * since setData builds the adapter with that context and fills that wheel.
 */
package com.welvivel.citylove.ondate.publish;

import android.content.Context;
import android.content.DialogInterface;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class OnDatingChooseDialog extends BaseDialog {

	public OnDatingChooseDialog(Context context, int type,String oldContetnt) {
		super(context);
		this.context = context;
		setDialogContentView(R.layout.include_dialog_height);
		wheelView = (WheelView) findViewById(R.id.height);
		setData(type,oldContetnt);
	}
	/**
	 * These codes differ from OnDatingChooseActivity's: here 0 selects the object list and every
	 * other value selects the type list.
	 */
	public static final int	TYPE_CHOOSE=1;
	public static final int OBJ_CHOOSE=0;
	private int type;
	private WheelView wheelView;
	private ArrayWheelAdapter<String> adapter;
	private Context context;
	private String[] objItems={"限男生","限女生","不限"};
	private String[] typeItems={"我买单","求请客","AA"};
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	public void setButton(CharSequence text, DialogInterface.OnClickListener listener) {
		super.setButton1(text, listener);
	}

	public void setButton(CharSequence text1, DialogInterface.OnClickListener listener1,
			CharSequence text2, DialogInterface.OnClickListener listener2) {
		super.setButton1(text1, listener1);
		super.setButton2(text2, listener2);
	}

	public String getChoose() {
		return adapter.getItemText(wheelView.getCurrentItem()).toString();
	}
	/**
	 * Maps the wheel position to a code: for the object list, index 0 gives 1, index 1 gives 2 and
	 * index 2 gives 0; for the type list the index is returned as is. Returns 0 if the wheel is
	 * null.
	 */
	public int getType() {
		if (type==OBJ_CHOOSE) {
			if (wheelView!=null) {
				if (wheelView.getCurrentItem()==0) {
					return 1;
				}else {
					return wheelView.getCurrentItem()==1?2:0;
				}
			}
		}else {
			if (wheelView!=null) {
				if (wheelView.getCurrentItem()==0) {
					return 0;
				}else {
					return wheelView.getCurrentItem()==1?1:2;
				}
			}
		}
		
		return 0;
	}
	
	public void setData(int type, String oldContent) {
		this.type = type;
		String[]items;
		if (type==OBJ_CHOOSE) {
			items=objItems;
			adapter = new ArrayWheelAdapter<String>(context, objItems);
		}
		else {
			items=typeItems;
			adapter = new ArrayWheelAdapter<String>(context, typeItems);
		}
		wheelView.setViewAdapter(adapter);
		int item=0;
		if (oldContent !=null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].equals(oldContent)) {
					item=i;
					break;
				}
			}
		}
		wheelView.setCurrentItem(item);
		// Clicking a visible row scrolls the wheel to that row with animation, so the user does
		// not have to drag it there.
		OnWheelClickedListener click = new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
			}
		};
		wheelView.addClickingListener(click);
	}
}

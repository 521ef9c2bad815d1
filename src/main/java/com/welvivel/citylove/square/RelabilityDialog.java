/*
 * Wheel dialog for choosing a credibility filter from none to five stars, where the selected index
 * doubles as the star level.
 */
package com.welvivel.citylove.square;

import android.content.Context;
import android.content.DialogInterface;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 诚信度筛选：不限或一到五星。
 * The wheel index is the star level, so index 0 is 不限 and index 3 is three stars.
 */
public class RelabilityDialog extends BaseDialog {
	private WheelView wheelView;
	private String[] items = new String[] { "不限", "★", "★★", "★★★", "★★★★", "★★★★★" };
	private ArrayWheelAdapter<String> adapter;

	public RelabilityDialog(Context context) {
		super(context);
		setDialogContentView(R.layout.include_dialog_height);
		wheelView = (WheelView) findViewById(R.id.height);
		adapter = new ArrayWheelAdapter<String>(context, items);
		wheelView.setViewAdapter(adapter);
		// Starts at index 0, so an untouched dialog returns "" from getRelaValue.
		wheelView.setCurrentItem(0);
		wheelView.addClickingListener(new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				// Tapping an item scrolls the wheel to it with animation.
				wheel.setCurrentItem(itemIndex, true);
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	public void setButton(CharSequence text1, DialogInterface.OnClickListener listener1,
			CharSequence text2, DialogInterface.OnClickListener listener2) {
		super.setButton1(text1, listener1);
		super.setButton2(text2, listener2);
	}

	/**
	 * @return 选中的星级，0 表示不限
	 */
	public int getItemConten() {
		return wheelView.getCurrentItem();
	}

	/**
	 * @return 搜索参数 credit 的值：不限为空串，否则为星级，例如 "3"
	 */
	public String getRelaValue() {
		// Index 0 maps to "", meaning no credit filter, and any other index is sent as its number.
		if (wheelView.getCurrentItem() == 0) {
			return "";
		}
		return wheelView.getCurrentItem() + "";
	}
}

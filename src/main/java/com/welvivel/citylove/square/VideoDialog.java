/*
 * Wheel dialog for filtering by video; the selected index picks both the label and the search
 * value from parallel arrays.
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
 * 个性视频筛选：不限、有视频、无视频。
 */
public class VideoDialog extends BaseDialog {
	private WheelView wheelView;
	private String[] items = new String[] { "不限", "有视频", "无视频" };
	/** 搜索参数 video 的值，与 items 一一对应 */
	private String[] values = new String[] { "", "1", "0" };
	private ArrayWheelAdapter<String> adapter;

	public VideoDialog(Context context) {
		super(context);
		setDialogContentView(R.layout.include_dialog_height);
		wheelView = (WheelView) findViewById(R.id.height);
		adapter = new ArrayWheelAdapter<String>(context, items);
		wheelView.setViewAdapter(adapter);
		// Starts at index 0, so an untouched dialog reports "不限" and an empty value.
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
	 * @return 选中项的文字，例如 "有视频"
	 */
	public String getItemContent() {
		return adapter.getItemText(wheelView.getCurrentItem()).toString();
	}

	/**
	 * @return 搜索参数 video 的值：不限为空串，有视频 "1"，无视频 "0"
	 */
	public String getVideoValue() {
		// For example, index 1 gives "1" and index 2 gives "0".
		return values[wheelView.getCurrentItem()];
	}
}

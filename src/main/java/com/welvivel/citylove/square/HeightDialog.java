/*
 * Shows two wheel pickers for choosing a height range in centimetres. Each wheel is backed by its
 * own list: an unlimited entry at index 0, then 140 through 210. Once a wheel stops scrolling, its
 * listener shifts the other wheel by index so the lower bound does not end above the upper one.
 * Buttons go in through the setButton overloads, and the result comes out through getHeightContent
 * as display text or through getHeightValue as a dash-separated range.
 */
package com.welvivel.citylove.square;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.talvalia.utils.Trace;
import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class HeightDialog extends BaseDialog {
	/**
	 * Index i (for i of 1 or more) holds minHeight + i - 1, so 140 is index 1 and 210 is the last
	 * index, 71, in a list of 72.
	 */
	private int minHeight = 140;// 最小身高
	private int maxHeight = 210;// 最大身高
	private WheelView leftWheel, rightWheel;// 左边数字 右边数字
	private ArrayList<String> leftAges, rightAges;// 身高集合
	private TextAdapter leftAdapter, rightAdapter;// 适配器

	public HeightDialog(Context context) {
		super(context);
		leftAges = new ArrayList<String>();
		rightAges = new ArrayList<String>();
		// The lists are filled before the adapters are created, because each adapter holds its
		// list by reference and reads the count and text from it.
		setDialogContentView(R.layout.include_dialog_pickcity);
		setData();// 设置数据
		leftWheel = (WheelView) findViewById(R.id.provin);
		leftAdapter = new TextAdapter(context, leftAges);
		leftWheel.setViewAdapter(leftAdapter);
		leftWheel.setVisibleItems(5);
		leftWheel.setCurrentItem(0);
		rightWheel = (WheelView) findViewById(R.id.city);
		rightAdapter = new TextAdapter(context, rightAges);
		rightWheel.setViewAdapter(rightAdapter);
		rightWheel.setVisibleItems(5);
		// Index 5 holds 144, so the dialog opens as unlimited on the left and 144 on the right.
		rightWheel.setCurrentItem(5);
		leftWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				Trace.d("left curritem:" + leftAdapter.getItemText(leftWheel.getCurrentItem()).toString());
				updateRightAgeAdpater(leftWheel.getCurrentItem());
			}
		});
		rightWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				Trace.d("right curritem:" + rightAdapter.getItemText(rightWheel.getCurrentItem()).toString());
				updateLeftAdatper(rightWheel.getCurrentItem());
			}
		});

	}
	/* 更新右边的适配器 */
	private void updateRightAgeAdpater(int pos) {
		/* 左边为不限或最大身高时 右边与左边相同 */
		if (pos == 0 || pos == leftAges.size() - 1) {
			// The unlimited entry or the top height on the left is mirrored on the right, e.g. 210
			// on both wheels.
			rightWheel.setCurrentItem(pos);
		} else {
			// Example: left stops at 11 (150) with right at 8 (147), so right moves to 16 (155).
			// Left at 69 (208) gives 74, which is past 72 items, so right takes 70 (209). A right
			// index already higher is kept, and a right index of 0 counts as lower.
			if (pos >= rightWheel.getCurrentItem()) {
				if (pos + 5 < rightAges.size())
					rightWheel.setCurrentItem(pos + 5);
				else {
					rightWheel.setCurrentItem(pos + 1);
				}
			}
		}

	}
	/* 更新左边的适配器 */
	private void updateLeftAdatper(int pos) {
		// Unlimited on the right leaves the left wheel alone. Example: right stops at 21 (160)
		// with left at 31 (170), so left drops to 16 (155). Right at 4 (143) with left at 9 gives
		// 4 - 5, which is not above 0, so left drops to 3 (142).
		if (pos != 0) {
			if (pos < leftWheel.getCurrentItem()) {
				if (pos - 5 > 0)
					leftWheel.setCurrentItem(pos - 5);
				else {
					leftWheel.setCurrentItem(pos - 1);
				}
			}
		}
	}
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}
	/**
	 * @param text1
	 *            按钮文字
	 * @param listener
	 *            按钮事件
	 */
	public void setButton(CharSequence text1, DialogInterface.OnClickListener listener) {
		super.setButton1(text1, listener);
	}
	/**
	 * @param text1
	 *            按钮1文字
	 * @param listener1
	 *            按钮1事件
	 * @param text2
	 *            按钮2文字
	 * @param listener2
	 *            按钮2事件
	 */
	public void setButton(CharSequence text1, DialogInterface.OnClickListener listener1, CharSequence text2,
			DialogInterface.OnClickListener listener2) {
		// Sets the first button slot, then the second.
		super.setButton1(text1, listener1);
		super.setButton2(text2, listener2);
	}
	/**
	 * @return 选中的身高范围显示文字
	 */
	public String getHeightContent() {
		// A left wheel at index 0 means unlimited, whatever the right wheel shows.
		if (leftWheel.getCurrentItem() == 0)
			return "不限";
		// A right wheel at index 0 leaves the top open, e.g. "150cm 以上". Otherwise the text reads
		// like "150~170cm".
		if (rightWheel.getCurrentItem() == 0)
			return leftAdapter.getItemText(leftWheel.getCurrentItem()).toString() + "cm 以上";
		else
			return leftAdapter.getItemText(leftWheel.getCurrentItem()).toString() + "~"
					+ rightAdapter.getItemText(rightWheel.getCurrentItem()).toString() + "cm";
	}

	public String getHeightValue() {
		// An empty string means unlimited. An open top becomes "150-210" through maxHeight, and
		// any other pair becomes "150-170".
		if (leftWheel.getCurrentItem() == 0)
			return "";
		if (rightWheel.getCurrentItem() == 0)
			return leftAdapter.getItemText(leftWheel.getCurrentItem()).toString() + "-" + maxHeight;
		else
			return leftAdapter.getItemText(leftWheel.getCurrentItem()).toString() + "-"
					+ rightAdapter.getItemText(rightWheel.getCurrentItem()).toString();
	}
	/* 设置数据的方法 */
	private void setData() {
		leftAges.add("不限");
		rightAges.add("不限");
		// Adds 71 entries, 140 to 210 inclusive, to both lists so that indexes line up across the
		// wheels.
		for (int i = minHeight; i <= maxHeight; i++) {
			leftAges.add(i + "");
			rightAges.add(i + "");
		}
	}
	private class TextAdapter extends AbstractWheelTextAdapter {
		private ArrayList<String> lst;
		/**
		 * Each item inflates provice_city_layout with its text in R.id.name. getItemsCount and
		 * getItemText read the stored list reference live.
		 */
		protected TextAdapter(Context context, ArrayList<String> lst) {
			super(context, R.layout.provice_city_layout, 0);
			this.lst = lst;
			setItemTextResource(R.id.name);
		}
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}
		@Override
		public int getItemsCount() {
			return lst.size();
		}
		@Override
		protected CharSequence getItemText(int index) {
			return lst.get(index);
		}
	}
}

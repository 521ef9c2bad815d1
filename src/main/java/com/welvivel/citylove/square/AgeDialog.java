/*
 * Shows two wheel pickers for choosing an age range. Each wheel is backed by its own list: an
 * unlimited entry at index 0, then ages 14 through 70. When either wheel stops scrolling, its
 * listener moves the other wheel, using index positions alone, so the lower bound does not sit
 * above the upper one. Callers attach buttons through the setButton overloads, then read the
 * choice through getAgeContent for display text or getAgeValue for a dash-separated range.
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

public class AgeDialog extends BaseDialog {
	/**
	 * Index i of each list (for i of 1 or more) holds MINAGE + i - 1, so 14 sits at index 1 and
	 * MAXAGE 70 at the last index, 57, in a list of 58.
	 */
	private static final int MINAGE = 14;// 最小年龄
	private static final int MAXAGE = 70;// 最大年龄
	private WheelView leftWheel, rightWheel;// 左边数字 右边数字
	private ArrayList<String> leftAges, rightAges;// 年龄集合
	private TextAdapter leftAdapter, rightAdapter;// 适配器

	public AgeDialog(Context context) {
		super(context);
		leftAges = new ArrayList<String>();
		rightAges = new ArrayList<String>();
		// setData must run before the adapters are built, because each adapter keeps a reference
		// to its list and reads the size and item text from it.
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
		// Index 5 holds 18, so the dialog opens with unlimited on the left and 18 on the right.
		rightWheel.setCurrentItem(5);
		leftWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				Trace.d("left curritem:" + leftAdapter.getItemText(leftWheel.getCurrentItem()).toString());
				// The new left index drives the right wheel; the right listener below does the
				// reverse, so each correction comes after a scroll finishes, not during it.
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
		/* 左边为不限或最大年龄时 右边与左边相同 */
		if (pos == 0 || pos == leftAges.size() - 1) {
			// Index 0 or the last index copies the left position, giving unlimited on both wheels
			// or 70 on both.
			rightWheel.setCurrentItem(pos);
		} else {
			// Example: left stops at 3 (16) with right at 2 (15), so right moves to 8 (21). Left
			// at 55 (68) cannot add 5 within 58 items, so right goes to 56 (69). A right wheel
			// already at a higher index stays put, and a right wheel at index 0 counts as lower.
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
		// A right wheel at index 0 never moves the left one. Example: right stops at 10 (23) with
		// left at 20 (33), so left moves to 5 (18). Right at 3 (16) with left at 8 gives 3 - 5,
		// which is not above 0, so left goes to 2 (15). Right at 1 sends left to index 0, the
		// unlimited entry.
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
		// Fills the base dialog's first button slot, then its second.
		super.setButton1(text1, listener1);
		super.setButton2(text2, listener2);
	}
	/**
	 * @return 选中的年龄范围显示文字
	 */
	public String getAgeContent() {
		// A left wheel at index 0 makes the whole range unlimited, whatever the right wheel shows.
		if (leftWheel.getCurrentItem() == 0)
			return "不限";
		// A right wheel at index 0 gives an open upper bound, e.g. left 20 reads "20岁 以上".
		// Otherwise 20 and 25 read "20~25岁".
		if (rightWheel.getCurrentItem() == 0)
			return leftAdapter.getItemText(leftWheel.getCurrentItem()).toString() + "岁 以上";
		else
			return leftAdapter.getItemText(leftWheel.getCurrentItem()).toString() + "~"
					+ rightAdapter.getItemText(rightWheel.getCurrentItem()).toString() + "岁";
	}
	public String getAgeValue() {
		// Same cases in value form: an empty string for unlimited, "20-70" for an open upper bound
		// from 20, and "20-25" otherwise.
		if (leftWheel.getCurrentItem() == 0)
			return "";
		if (rightWheel.getCurrentItem() == 0)
			return leftAdapter.getItemText(leftWheel.getCurrentItem()).toString() + "-" + AgeDialog.MAXAGE;
		else
			return leftAdapter.getItemText(leftWheel.getCurrentItem()).toString() + "-"
					+ rightAdapter.getItemText(rightWheel.getCurrentItem()).toString();
	}
	/* 设置数据的方法 */
	private void setData() {
		leftAges.add("不限");
		rightAges.add("不限");
		// Adds 57 entries, 14 to 70 inclusive, identically to both lists so that an index means
		// the same age on each wheel.
		for (int i = AgeDialog.MINAGE; i <= AgeDialog.MAXAGE; i++) {
			leftAges.add(i + "");
			rightAges.add(i + "");
		}
	}
	private class TextAdapter extends AbstractWheelTextAdapter {
		private ArrayList<String> lst;
		/**
		 * Each item inflates provice_city_layout and writes its text into the R.id.name view. The
		 * list is kept by reference, so the adapter reads it live.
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

/*
 * Shows a wheel of hobby labels where tapping a row toggles a check mark, so several entries can
 * be marked at once. SelecteAdapter builds each row from a layout, takes its label from items and
 * keeps the marked positions in seletedIndex, which lasts for the dialog's lifetime while rows are
 * recycled. A separate ArrayWheelAdapter over the same array backs getHoobies, which returns only
 * the label at the wheel's current position, not the set of marked entries.
 */
package com.welvivel.citylove.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PickHobbiesDialog extends BaseDialog {
	private WheelView whell;
	private ArrayWheelAdapter<String> adapter;
	private String[] items = new String[] { "抽烟", "喝酒", "泡妞", "赌博", "旅游", "健身",
			"足球", "篮球", "羽毛球", "乒乓球", "台球", "高尔夫", "钓鱼", "游泳", "瑜伽", "做菜", "酒吧",
			"玩电脑", "唱歌", "看书", "看电影", "宅", "逛商场", "开车", "吃遍大街小巷", "摄影", "打牌麻将", "其他" };
	private EditText mEtEnter;

	public PickHobbiesDialog(Context context) {
		super(context);
		setDialogContentView(R.layout.include_dialog_hobbies);
		mEtEnter = (EditText) findViewById(R.id.dialog_edittext_enter);
		whell = (WheelView) findViewById(R.id.height);
		adapter = new ArrayWheelAdapter<String>(context, items);
		whell.setViewAdapter(new SelecteAdapter(context));
		whell.setCurrentItem(0);
		
		OnWheelClickedListener click = new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
			}
		};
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

	public String getHoobies() {
		return adapter.getItemText(whell.getCurrentItem()).toString();
	}

	/**
	 * Boxed wheel positions that are currently marked; a position appears at most once because
	 * onClick removes it when present instead of adding it again.
	 */
	private ArrayList<Integer> seletedIndex = new ArrayList<Integer>();

	/**
	 * Supplies the wheel's rows: the label comes from getItemText through the R.id.name view, and
	 * getItem adds the mark icon and click handling on top of the base row.
	 */
	private class SelecteAdapter extends AbstractWheelTextAdapter {

		protected SelecteAdapter(Context context) {
			super(context, R.layout.wheel_selectmenu_dialog_layout,
					NO_RESOURCE);
			setItemTextResource(R.id.name);
		}

		@Override
		public View getItem(final int index, View cachedView, ViewGroup parent) {
			// The base class inflates or reuses the row and sets its text before the mark is
			// adjusted.
			View view = super.getItem(index, cachedView, parent);
			final ImageView img = (ImageView) view.findViewById(R.id.select);
			img.setImageResource(R.drawable.ic_dropmenu_selector);
			// cachedView may be a reused row, so the mark is reset from seletedIndex on every bind.
			img.setVisibility(seletedIndex.contains(index) ? View.VISIBLE : View.GONE);
			view.setFocusable(true);
			// Clicking an item toggles its selection mark
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Moving the wheel first makes the tapped row the current item, so getHoobies
					// returns the label of the last row tapped.
					whell.setCurrentItem(index, true);
					if (seletedIndex.contains(index)) {
						// Integer.valueOf selects List.remove(Object), which drops the value; for
						// index 3 the int overload would instead remove whatever sits at list
						// position 3.
						seletedIndex.remove(Integer.valueOf(index));
						// img is the icon of the row bound in this call, so its visibility changes
						// at once without rebinding.
						img.setVisibility(View.GONE);
					} else {
						seletedIndex.add(index);
						img.setVisibility(View.VISIBLE);
					}
				}
			});
			return view;
		}

		@Override
		public int getItemsCount() {
			// Count and text both come from items, so the wheel shows the same 28 labels as the
			// adapter used by getHoobies.
			return items.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return items[index];
		}

	}
}

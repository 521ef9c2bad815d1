/*
 * Builds its rows without a row layout file: each row is a padded TextView created in code and
 * reused when the list recycles it. Gravity and text are applied on every bind, so changing either
 * setting and notifying the adapter redraws the rows that are already visible. The click handler
 * reads the listener at tap time, so the latest one set is used.
 */
package com.welvivel.citylove.userinfo.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.view.listener.OnListDialogItemClickListener;

/**
 * 菜单列表弹出框
 * Shows the given entries; a tap hands the entry's index to the listener and closes the dialog.
 * Items and listener can be replaced before each show, so one instance can serve several menus.
 */
public class ListDialog extends BaseDialog implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private String[] items;
	private boolean isItemHorizontalCentre;
	private OnListDialogItemClickListener listener;
	private ItemAdapter adapter;

	public ListDialog(Context context, OnListDialogItemClickListener listener) {
		super(context);
		this.listener = listener;
		setDialogContentView(R.layout.include_dialog_list);
		mListView = (ListView) findViewById(R.id.dialog_list_list);
		adapter = new ItemAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	/**
	 * true: entries are centred; false: they start at the left.
	 */
	public void setIsItemHorizontalCentre(boolean isItemHorizontalCentre) {
		this.isItemHorizontalCentre = isItemHorizontalCentre;
		// getView sets gravity on every call, recycled rows included, so this notification is
		// enough to update the rows already shown.
		adapter.notifyDataSetChanged();
	}

	public void setItems(String[] items) {
		this.items = items;
		// A null array is accepted and shows an empty list, because getCount returns 0 for it.
		adapter.notifyDataSetChanged();
	}

	public void setOnListDialogItemClickListener(OnListDialogItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dismissed before the callback, so a listener that opens another dialog, or reuses this
		// one with new items, does so after this one has closed.
		dismiss();
		if (listener != null) {
			listener.onItemClicked(position);
		}
	}

	private class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items == null ? 0 : items.length;
		}

		@Override
		public Object getItem(int position) {
			// Only called for positions below getCount, which is 0 when items is null.
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			// A recycled row is reused only if it is a TextView, which is what this adapter
			// creates.
			if (convertView instanceof TextView) {
				tv = (TextView) convertView;
			} else {
				tv = new TextView(getContext());
				// 14dp on every side, converted to pixels for the screen density.
				int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
						getContext().getResources().getDisplayMetrics());
				tv.setPadding(pad, pad, pad, pad);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				tv.setTextColor(0xff333333);
			}
			tv.setGravity((isItemHorizontalCentre ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT)
					| Gravity.CENTER_VERTICAL);
			tv.setText(items[position]);
			return tv;
		}
	}
}

/*
 * Adapter for a single-choice text list: each row shows the string at its position in the array
 * given to the constructor.
 */
package com.welvivel.citylove.find.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvivel.citylove.BaseArrayListAdapter;
import com.welvivel.citylove.R;
import com.welvivel.citylove.view.HandyTextView;

/**
 * SimpleListDialog 的列表适配器：每行一个文字选项，行的位置就是选项在数组里的下标。
 */
public class SimpleListDialogAdapter extends BaseArrayListAdapter {

	public SimpleListDialogAdapter(Context context, String[] datas) {
		super(context, datas);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row is reused only if it carries a holder; any other row is inflated anew.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.listitem_dialog, null);
			holder.textView = (HandyTextView) convertView.findViewById(R.id.listitem_dialog_text);
			// 单选列表，不显示勾选图标
			ImageView icon = (ImageView) convertView.findViewById(R.id.listitem_dialog_icon);
			// The icon is hidden once, at inflation, and stays hidden when the row is reused.
			icon.setVisibility(View.GONE);
			convertView.setTag(holder);
		}
		// position must lie within the array bounds, or this throws
		// ArrayIndexOutOfBoundsException.
		holder.textView.setText(mDatas[position]);
		return convertView;
	}

	/**
	 * Static, so the holder keeps no reference to the adapter.
	 */
	private static class ViewHolder {
		HandyTextView textView;
	}
}

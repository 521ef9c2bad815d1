/*
 * Base list adapter that shows a list of items as rows of one layout, using BaseAdapterHelper for
 * view recycling and leaving per-row binding to convert. getView fetches or creates the row helper
 * and compares the item with what that row last showed. It then calls convert with the result and
 * records the item on the helper. The adapter keeps its own copy of the list, so later changes to
 * a passed-in list are not seen until replaceAll.
 */
package com.welvivel.citylove.commonadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用列表适配器：每行由layoutResId布局，子类在convert中绑定一行的数据。
 * 适配器持有数据的副本，更新数据用replaceAll。
 */
public abstract class EnhancedQuickAdapter<T> extends BaseAdapter {

	protected final Context context;
	protected final int layoutResId;
	protected final List<T> data;

	public EnhancedQuickAdapter(Context context, int layoutResId, List<T> data) {
		this.context = context;
		this.layoutResId = layoutResId;
		this.data = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public T getItem(int position) {
		// Positions past the end give null instead of throwing; a negative position still reaches
		// List.get and throws.
		if (position >= data.size()) {
			return null;
		}
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseAdapterHelper helper = BaseAdapterHelper.get(context, convertView, parent, layoutResId, position);
		T item = getItem(position);
		// 行View复用时，绑定的数据换了才算变化
		boolean itemChanged = helper.associatedObject == null || !helper.associatedObject.equals(item);
		convert(helper, item, itemChanged);
		helper.associatedObject = item;
		return helper.getView();
	}

	/**
	 * 用新数据替换全部数据并刷新列表
	 */
	public void replaceAll(List<T> elem) {
		// 先复制，调用方传入的列表可能就是之前的数据
		List<T> copy = elem == null ? new ArrayList<T>() : new ArrayList<T>(elem);
		data.clear();
		data.addAll(copy);
		notifyDataSetChanged();
	}

	/**
	 * 绑定一行
	 * @param helper 这一行的helper
	 * @param item 这一行的数据
	 * @param itemChanged 这一行上次绑定的不是这条数据时为true
	 */
	protected abstract void convert(BaseAdapterHelper helper, T item, boolean itemChanged);
}

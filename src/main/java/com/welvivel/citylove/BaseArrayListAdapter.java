/*
 * Base adapter over a String array: a null array shows as an empty list, item ids are the
 * positions, and getItem returns the raw string; subclasses supply getView using mInflater.
 */
package com.welvivel.citylove;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * 以字符串数组为数据的列表适配器基类，子类实现 getView。
 */
public abstract class BaseArrayListAdapter extends BaseAdapter {

	protected Context mContext;

	protected LayoutInflater mInflater;

	protected String[] mDatas;

	public BaseArrayListAdapter(Context context, String[] datas) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mDatas = datas;
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.length;
	}

	@Override
	public Object getItem(int position) {
		return mDatas[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}

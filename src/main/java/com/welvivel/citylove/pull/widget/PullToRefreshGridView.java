package com.welvivel.citylove.pull.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 内部是GridView的下拉刷新控件，用getRefreshableView()取得GridView。
 * 布局里写在本控件上的android:numColumns、horizontalSpacing、verticalSpacing交给内部的GridView。
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	/** 按属性值从小到大排列，obtainStyledAttributes要求有序 */
	private static final int[] GRID_ATTRS = { android.R.attr.horizontalSpacing, android.R.attr.verticalSpacing,
			android.R.attr.numColumns };

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView gridView = new GridView(context);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, GRID_ATTRS);
			gridView.setHorizontalSpacing(a.getDimensionPixelOffset(0, 0));
			gridView.setVerticalSpacing(a.getDimensionPixelOffset(1, 0));
			gridView.setNumColumns(a.getInt(2, 1));
			a.recycle();
		}
		return gridView;
	}
}

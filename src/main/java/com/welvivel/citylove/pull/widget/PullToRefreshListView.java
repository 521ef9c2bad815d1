package com.welvivel.citylove.pull.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 内部是ListView的下拉刷新控件，用getRefreshableView()取得ListView
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}
}

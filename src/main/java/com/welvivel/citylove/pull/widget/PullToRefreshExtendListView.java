package com.welvivel.citylove.pull.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 与PullToRefreshView相同的下拉刷新、加载更多列表（监听也是PullToRefreshView.OnRefreshListener），
 * 用在详情页下方的评论列表
 */
public class PullToRefreshExtendListView extends PullToRefreshView {

	public PullToRefreshExtendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

package com.welvivel.citylove.pull.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivel.citylove.chatroom.listener.ChatRoomScrollListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 带下拉刷新头和加载更多尾的ListView。
 * 刷新头是列表的第0行（不可点击），所以数据的下标是行号减1。
 * 在顶部下拉超过刷新头高度后松开，回调onRefresh(0)；加载尾打开（enableFooter(true)）时，
 * 在底部向上拖动或点击加载尾，回调onRefresh(1)。加载完成后调用onRefreshComplete(which)。
 */
public class PullToRefreshView extends ListView implements AbsListView.OnScrollListener {

	/** 刷新头：重新加载 */
	private static final int WHICH_HEADER = 0;
	/** 加载尾：加载更多 */
	private static final int WHICH_FOOTER = 1;

	private static final int STATE_DONE = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	/** 手指移动距离与刷新头露出距离之比 */
	private static final int RATIO = 2;

	private LinearLayout headerView;
	private TextView headerTipsTv;
	private TextView headerLastUpdatedTv;
	private int headerHeight;
	private int headerState = STATE_DONE;

	private LinearLayout footerView;
	private TextView footerTv;
	private boolean footerEnabled = false;
	private boolean footerLoading = false;

	private int touchSlop;
	/** 本次下拉的起点，列表到顶后才记录 */
	private boolean isRecording = false;
	private float startY;
	private float downY;
	/** 最近一次手势是否向上 */
	private boolean lastMoveUp = false;

	private OnRefreshListener onRefreshListener;
	private ChatRoomScrollListener scrollListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = dip(context, 60);

		// 刷新头：提示文字和最后更新时间，平时用负的上边距藏起来
		headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.VERTICAL);
		LinearLayout headerContent = new LinearLayout(context);
		headerContent.setOrientation(LinearLayout.VERTICAL);
		headerContent.setGravity(Gravity.CENTER);
		headerTipsTv = createTextView(context, 14);
		headerContent.addView(headerTipsTv);
		headerLastUpdatedTv = createTextView(context, 12);
		headerLastUpdatedTv.setVisibility(View.GONE);
		headerContent.addView(headerLastUpdatedTv);
		headerView.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
		addHeaderView(headerView, null, false);

		// 加载尾：关闭时其中的文字为GONE，整行高度为0
		footerView = new LinearLayout(context);
		footerView.setOrientation(LinearLayout.VERTICAL);
		footerTv = createTextView(context, 14);
		footerTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footerView.addView(footerTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(context, 50)));
		footerTv.setVisibility(View.GONE);
		addFooterView(footerView, null, false);

		super.setOnScrollListener(this);
		updateHeader();
		updateFooter();
	}

	private static int dip(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	private TextView createTextView(Context context, int sp) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setTextColor(Color.GRAY);
		return tv;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * 滚动时告诉聊天室列表下方是否还有超过一条内容
	 */
	public void setScrollListener(ChatRoomScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * 代码触发刷新：0显示刷新头，1显示加载尾，并回调onRefresh(which)
	 */
	public void initRefresh(int which) {
		if (which == WHICH_HEADER) {
			headerState = STATE_REFRESHING;
			isRecording = false;
			updateHeader();
			if (onRefreshListener != null) {
				onRefreshListener.onRefresh(WHICH_HEADER);
			}
		} else {
			startLoadMore();
		}
	}

	/**
	 * 打开或关闭加载尾（关闭后不再加载更多）
	 */
	public void enableFooter(boolean enable) {
		footerEnabled = enable;
		if (!enable) {
			footerLoading = false;
		}
		updateFooter();
	}

	/**
	 * 加载完成：0收起刷新头，1让加载尾回到可加载状态
	 */
	public void onRefreshComplete(int which) {
		if (which == WHICH_FOOTER) {
			footerLoading = false;
			updateFooter();
		} else {
			headerState = STATE_DONE;
			updateHeader();
		}
	}

	/**
	 * 加载完成，成功时刷新头记下最后更新时间
	 */
	public void onRefreshComplete(int which, boolean success) {
		if (success && which == WHICH_HEADER) {
			SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
			headerLastUpdatedTv.setText("最后更新：" + format.format(new Date()));
			headerLastUpdatedTv.setVisibility(View.VISIBLE);
		}
		onRefreshComplete(which);
	}

	private void startLoadMore() {
		if (footerLoading || headerState == STATE_REFRESHING) {
			return;
		}
		footerLoading = true;
		updateFooter();
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(WHICH_FOOTER);
		}
	}

	private void updateHeader() {
		switch (headerState) {
		case STATE_PULL_TO_REFRESH:
			headerTipsTv.setText("下拉刷新");
			break;
		case STATE_RELEASE_TO_REFRESH:
			headerTipsTv.setText("松开刷新");
			break;
		case STATE_REFRESHING:
			headerTipsTv.setText("正在刷新...");
			headerView.setPadding(0, 0, 0, 0);
			break;
		default:
			headerTipsTv.setText("下拉刷新");
			headerView.setPadding(0, -headerHeight, 0, 0);
			break;
		}
	}

	private void updateFooter() {
		footerTv.setVisibility(footerEnabled ? View.VISIBLE : View.GONE);
		footerTv.setText(footerLoading ? "正在加载..." : "加载更多");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			if (getFirstVisiblePosition() == 0 && !isRecording) {
				isRecording = true;
				startY = event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			float y = event.getY();
			lastMoveUp = y < downY;
			if (!isRecording && getFirstVisiblePosition() == 0) {
				isRecording = true;
				startY = y;
			}
			if (isRecording && headerState != STATE_REFRESHING) {
				int pull = (int) ((y - startY) / RATIO);
				if (headerState == STATE_DONE) {
					if (pull > 0) {
						headerState = STATE_PULL_TO_REFRESH;
						updateHeader();
					}
				} else if (headerState == STATE_PULL_TO_REFRESH) {
					setSelection(0);
					if (pull >= headerHeight) {
						headerState = STATE_RELEASE_TO_REFRESH;
						updateHeader();
					} else if (pull <= 0) {
						headerState = STATE_DONE;
						updateHeader();
					}
				} else if (headerState == STATE_RELEASE_TO_REFRESH) {
					setSelection(0);
					if (pull <= 0) {
						headerState = STATE_DONE;
						updateHeader();
					} else if (pull < headerHeight) {
						headerState = STATE_PULL_TO_REFRESH;
						updateHeader();
					}
				}
				// 刷新头随手指露出
				if (headerState == STATE_PULL_TO_REFRESH || headerState == STATE_RELEASE_TO_REFRESH) {
					headerView.setPadding(0, pull - headerHeight, 0, 0);
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			boolean canceled = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL;
			if (headerState == STATE_PULL_TO_REFRESH) {
				headerState = STATE_DONE;
				updateHeader();
			} else if (headerState == STATE_RELEASE_TO_REFRESH) {
				if (canceled) {
					headerState = STATE_DONE;
					updateHeader();
				} else {
					headerState = STATE_REFRESHING;
					updateHeader();
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh(WHICH_HEADER);
					}
				}
			} else if (!canceled && footerEnabled && downY - event.getY() > touchSlop
					&& getLastVisiblePosition() >= getCount() - 1) {
				// 在底部向上拖动：加载更多
				startLoadMore();
			}
			isRecording = false;
			break;
		}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 向上滑动停下时到了底部：加载更多
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && footerEnabled && lastMoveUp
				&& getLastVisiblePosition() >= getCount() - 1) {
			lastMoveUp = false;
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onShowMediaScrollBottom(view.getCount() - 1 - view.getLastVisiblePosition() > 1);
		}
	}

	/**
	 * 刷新监听。which为0是下拉刷新，为1是加载更多
	 */
	public interface OnRefreshListener {
		void onRefresh(int which);
	}
}

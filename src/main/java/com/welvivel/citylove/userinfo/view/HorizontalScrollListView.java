/*
 * An AdapterView that creates a child for every adapter item at once and lays them in one row,
 * scrolling the whole row with the view's own scroll offset. A data change or a new adapter sets
 * dataChanged, and the next measure or layout pass rebuilds all children in fillChildren. onLayout
 * then records the content width that bounds scrolling. A touch either becomes a drag, which moves
 * the offset and may end in a fling stepped by computeScroll, or a tap mapped back to a child.
 * Drags, flings, setSelection and relayout all scroll through scrollToClamped.
 */
package com.welvivel.citylove.userinfo.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向滚动的列表：适配器的各项从左到右排成一行，左右拖动或甩动滚动，点击某项回调OnItemClickListener。
 * 适用于项数不多的横排列表（一次创建全部项）。
 */
public class HorizontalScrollListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Starts true so the first measure builds the children without waiting for a data-change
	 * callback.
	 */
	private boolean dataChanged = true;
	/**
	 * Both callbacks only mark the children stale and request a layout; the rebuild itself happens
	 * in onMeasure or onLayout.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}
	};

	private final Scroller scroller;
	private final int touchSlop;
	private final int minimumVelocity;
	private final int maximumVelocity;
	private VelocityTracker velocityTracker;
	private float downX;
	private float lastX;
	private boolean isDragging = false;
	/** 全部项的总宽度（含内边距） */
	private int contentWidth = 0;
	/**
	 * Reused for hit testing on every tap instead of allocating a new Rect.
	 */
	private final Rect touchFrame = new Rect();

	public HorizontalScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		setClickable(true);
		setWillNotDraw(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Stops listening to the previous adapter so its changes no longer trigger layouts here.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		// Stops any running fling and returns to the start, because the old offset has no meaning
		// for new data.
		scroller.forceFinished(true);
		scrollTo(0, 0);
		dataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		// No selection is tracked; setSelection only scrolls.
		return null;
	}

	@Override
	public void setSelection(int position) {
		// Positions index the current children, so nothing happens before new data has been laid
		// out. The item's left edge is brought to the left padding, limited by the end of the row.
		if (position >= 0 && position < getChildCount()) {
			scrollToClamped(getChildAt(position).getLeft() - getPaddingLeft());
		}
	}

	/**
	 * 数据变化后重新创建全部项
	 */
	private void fillChildren() {
		// Every child is created fresh with a null convertView and nothing is recycled, so the
		// cost grows with the item count.
		removeAllViewsInLayout();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				// Children without layout params get wrap-content on both axes, so onMeasure can
				// always read params.width and params.height.
				if (params == null) {
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				// addViewInLayout adds the child without requesting another layout, which matters
				// because this runs inside measure or layout.
				addViewInLayout(child, -1, params, true);
			}
		}
		dataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			fillChildren();
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int maxChildHeight = 0;
		int totalWidth = getPaddingLeft() + getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// A positive fixed width is used exactly; wrap-content and match-parent both measure
			// at the child's natural width, because the row has no width limit.
			int childWidthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int childHeightSpec;
			// A fixed height wins. Otherwise the offered height minus vertical padding is used
			// exactly for match-parent and as a cap for wrap-content, or without limit when the
			// parent gives none. For example, with 100px offered and 10px padding top and bottom,
			// a match-parent child is measured at exactly 80px.
			if (params.height > 0) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
			} else if (heightMode == MeasureSpec.UNSPECIFIED) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else {
				childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - verticalPadding),
						params.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
			}
			child.measure(childWidthSpec, childHeightSpec);
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
			totalWidth += child.getMeasuredWidth();
		}
		// Only an unspecified width mode wraps the content. In exact and at-most modes the full
		// offered width is taken, and content beyond it is reached by scrolling.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? totalWidth
				: MeasureSpec.getSize(widthMeasureSpec);
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(maxChildHeight + verticalPadding, heightSize);
		} else {
			height = maxChildHeight + verticalPadding;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Data changed after the last measure, so the row is rebuilt and measured now at the size
		// already given; the new children need measured sizes before they are placed.
		if (dataChanged) {
			fillChildren();
			measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
		}
		int x = getPaddingLeft();
		int childTop = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Every child starts at the top padding, so shorter children are not centred
			// vertically.
			child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// Total row width including both paddings. For example, three 100px children with 8px
		// padding on each side give 316.
		contentWidth = x + getPaddingRight();
		// Re-clamps the current offset, so after items are removed the row does not stay scrolled
		// past its new end.
		scrollToClamped(getScrollX());
	}

	private int getMaxScrollX() {
		// Zero when the content fits, which disables scrolling. For example, 316px of content in a
		// 200px view allows offsets up to 116.
		return Math.max(0, contentWidth - getWidth());
	}

	private void scrollToClamped(int x) {
		int target = Math.max(0, Math.min(x, getMaxScrollX()));
		if (target != getScrollX()) {
			scrollTo(target, 0);
		}
	}

	@Override
	public void computeScroll() {
		// While a fling runs, each frame moves to the scroller's current x and schedules another
		// frame; the clamp keeps the offset inside the row.
		if (scroller.computeScrollOffset()) {
			scrollToClamped(scroller.getCurrX());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			// A down during a fling is taken as a drag, so the touch that stops the fling is
			// intercepted and not passed to a child as a tap.
			isDragging = !scroller.isFinished();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Takes the gesture from children once the finger moves past the touch slop
			// horizontally. lastX is reset here so the first scroll step leaves out the slop
			// distance.
			if (Math.abs(event.getX() - downX) > touchSlop) {
				isDragging = true;
				lastX = event.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			break;
		}
		return isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Created on the first event and released on up or cancel.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			scroller.forceFinished(true);
			// Returning true on down keeps the following move and up events coming to this view.
			return true;
		case MotionEvent.ACTION_MOVE: {
			float x = event.getX();
			if (!isDragging && Math.abs(x - downX) > touchSlop) {
				isDragging = true;
				// Once dragging, ancestors such as a vertical ScrollView are stopped from taking
				// over the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (isDragging) {
				// Moving the finger left increases the offset. For example, x going from 200 to
				// 188 adds 12 to scrollX.
				scrollToClamped(getScrollX() + (int) (lastX - x));
			}
			lastX = x;
			break;
		}
		case MotionEvent.ACTION_UP:
			if (isDragging) {
				// Pixels per second, capped at the system maximum fling velocity.
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
				int velocityX = (int) velocityTracker.getXVelocity();
				if (Math.abs(velocityX) > minimumVelocity) {
					// The velocity is negated because a swipe to the right must lower the offset;
					// the fling is bounded to 0 through getMaxScrollX().
					scroller.fling(getScrollX(), 0, -velocityX, 0, 0, getMaxScrollX(), 0, 0);
					postInvalidate();
				}
			} else {
				// An up that never passed the touch slop counts as a tap at the up position.
				performItemClickAt((int) event.getX(), (int) event.getY());
			}
			isDragging = false;
			recycleVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			recycleVelocityTracker();
			break;
		}
		return true;
	}

	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * 点到的项回调OnItemClickListener
	 */
	private void performItemClickAt(int x, int y) {
		if (adapter == null) {
			return;
		}
		// Child hit rects are in content coordinates, so the scroll offset is added to the touch
		// x. For example, a tap at x=50 with scrollX=120 tests content x 170; y needs no change
		// because the row never scrolls vertically.
		int contentX = x + getScrollX();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.getHitRect(touchFrame);
			// The index check covers children that outlive a shrunken adapter until the next
			// rebuild.
			if (touchFrame.contains(contentX, y) && i < adapter.getCount()) {
				playSoundEffect(android.view.SoundEffectConstants.CLICK);
				performItemClick(child, i, adapter.getItemId(i));
				return;
			}
		}
	}
}

/*
 * Stand-in for the wheel widget library's WheelView: a vertical picker. It is a LinearLayout that
 * shows getVisibleItems() item views from its adapter with the current item in the middle
 * (framed by two lines; a cyclic wheel wraps around, an acyclic one leaves empty rows past its
 * ends). Dragging up or down moves the current item one step per row height (scroll listeners
 * hear the start and the end of the drag, change listeners each step); tapping a row tells the
 * click listeners its index. setCurrentItem(index, true) scrolls: it too reports a scroll start
 * and end around the change.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final int EMPTY_ROW_HEIGHT_DP = 40;

	private AbstractWheelTextAdapter viewAdapter;
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private boolean isCyclic = false;
	/** 每一行显示的条目下标, -1 为空行 */
	private int[] rowItems = new int[0];

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	private final int touchSlop;
	private final float density;
	private final Paint linePaint = new Paint();
	private float downY;
	private float lastY;
	private boolean dragging;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		density = getResources().getDisplayMetrics().density;
		linePaint.setColor(0xFFB0B0B0);
		linePaint.setStrokeWidth(density);
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		buildRows(false);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		buildRows(false);
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		buildRows(false);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/** animated: 滚动到该条目, 同时通知滚动开始和结束 */
	public void setCurrentItem(int index, boolean animated) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		if (index == currentItem) {
			return;
		}
		// Unlike the library's WheelView, which animates the scroll and reports the scroll end
		// only once the animation stops, this stub jumps to the item at once and reports start,
		// change and end before the call returns.
		if (animated) {
			notifyScrollingStarted();
			changeCurrentItem(index);
			notifyScrollingFinished();
		} else {
			changeCurrentItem(index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	private int itemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private void changeCurrentItem(int index) {
		int old = currentItem;
		currentItem = index;
		buildRows(true);
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	private void notifyScrollingStarted() {
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			listener.onScrollingStarted(this);
		}
	}

	private void notifyScrollingFinished() {
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			listener.onScrollingFinished(this);
		}
	}

	/**
	 * 重建各行. keepViews: 只是当前条目变了, 仍在显示的条目沿用原来的视图.
	 */
	private void buildRows(boolean keepViews) {
		Map<Integer, View> old = new HashMap<Integer, View>();
		if (keepViews) {
			for (int i = 0; i < rowItems.length && i < getChildCount(); i++) {
				if (rowItems[i] >= 0) {
					old.put(rowItems[i], getChildAt(i));
				}
			}
		}
		removeAllViews();
		int count = itemsCount();
		rowItems = new int[visibleItems];
		int half = visibleItems / 2;
		for (int row = 0; row < visibleItems; row++) {
			int index = currentItem - half + row;
			if (isCyclic && count > 0) {
				index = ((index % count) + count) % count;
			}
			View view = null;
			if (index >= 0 && index < count) {
				view = old.remove(index);
				if (view == null) {
					view = viewAdapter.getItem(index, null, this);
				}
			}
			if (view == null) {
				index = -1;
				view = emptyRow(count);
			}
			rowItems[row] = index;
			view.setAlpha(row == half ? 1f : 0.5f);
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		}
	}

	/** 空行与条目一样高 (有条目时用第一个条目做成不可见的行) */
	private View emptyRow(int count) {
		View view = count > 0 ? viewAdapter.getItem(0, null, this) : null;
		if (view == null) {
			view = new View(getContext());
			view.setMinimumHeight((int) (EMPTY_ROW_HEIGHT_DP * density));
		}
		view.setVisibility(View.INVISIBLE);
		return view;
	}

	private float rowHeight() {
		if (getChildCount() > 0 && getChildAt(0).getHeight() > 0) {
			return getChildAt(0).getHeight();
		}
		return EMPTY_ROW_HEIGHT_DP * density;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int half = visibleItems / 2;
		if (half < getChildCount()) {
			View center = getChildAt(half);
			// This stub marks the middle row with two plain lines only, where the library's
			// WheelView draws a centre bar and fading shadows at the top and bottom.
			canvas.drawLine(0, center.getTop(), getWidth(), center.getTop(), linePaint);
			canvas.drawLine(0, center.getBottom(), getWidth(), center.getBottom(), linePaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && isEnabled() && Math.abs(event.getY() - downY) > touchSlop) {
				startDrag();
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				if (Math.abs(event.getY() - downY) <= touchSlop) {
					break;
				}
				startDrag();
			}
			dragTo(event.getY());
			break;
		// This stub has no fling: the wheel stops on the row reached when the finger lifts, while
		// the library's WheelView keeps scrolling with the fling's speed and then settles on an
		// item.
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				notifyScrollingFinished();
			} else {
				click(event.getY());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				notifyScrollingFinished();
			}
			break;
		}
		return true;
	}

	/** 拖动从按下的位置算起 (lastY 仍是按下时的 y) */
	private void startDrag() {
		dragging = true;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		notifyScrollingStarted();
	}

	/** 手指上移一行, 当前条目加一; 下移减一 */
	private void dragTo(float y) {
		float step = rowHeight();
		int steps = (int) ((lastY - y) / step);
		if (steps == 0) {
			return;
		}
		lastY -= steps * step;
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		int index = currentItem + steps;
		if (isCyclic) {
			index = ((index % count) + count) % count;
		} else {
			index = Math.max(0, Math.min(count - 1, index));
		}
		if (index != currentItem) {
			changeCurrentItem(index);
		}
	}

	private void click(float y) {
		for (int row = 0; row < getChildCount() && row < rowItems.length; row++) {
			View view = getChildAt(row);
			if (y >= view.getTop() && y < view.getBottom()) {
				if (rowItems[row] >= 0) {
					for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners)) {
						listener.onItemClicked(this, rowItems[row]);
					}
				}
				return;
			}
		}
	}
}

/*
 * A ViewPager that shows a contiguous range of drawable resource ids as pages of emoticon grids.
 * The outer adapter creates one GridView per page on demand and removes it when the pager discards
 * it. Each grid has its own inner adapter, which maps a cell to a resource id by its offset from
 * the first emoticon. Taps and page changes both go to the one listener, and are ignored while it
 * is null.
 */
package com.welvivel.citylove.userinfo.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.welvivel.citylove.R;

/**
 * 表情面板：按页显示全部表情（每页3行8列），左右翻页。
 * 点击表情回调onEmoticonTap(表情图片资源id)，翻页回调onPageNum(页码)。
 * 表情资源与EmoticonManager相同：sckj_basesmiley_007起连续的资源id。
 */
public class EmoticonView extends ViewPager {

	private static final int COLUMNS = 8;
	private static final int ROWS = 3;
	private static final int PAGE_SIZE = COLUMNS * ROWS;
	/** 第一个表情的资源id */
	private static final int FIRST_EMOTICON = R.drawable.sckj_basesmiley_007;
	/** 表情个数 */
	private static final int EMOTICON_COUNT = R.drawable.sckj_basesmiley_096 - R.drawable.sckj_basesmiley_007 + 1;

	private OnEmoticonTapListener onEmoticonTapListener;
	private final int itemHeight;

	public EmoticonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 40dp converted to pixels for this screen: the fixed height of every cell.
		itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		setAdapter(new EmoticonPagerAdapter());
		setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (onEmoticonTapListener != null) {
					onEmoticonTapListener.onPageNum(position);
				}
			}
		});
	}

	public void setOnEmoticonTapListener(OnEmoticonTapListener listener) {
		this.onEmoticonTapListener = listener;
	}

	private static int getPageCount() {
		// Ceiling division, so a partly filled last page still counts. For example, 50 emoticons
		// give (50 + 23) / 24 = 3 pages.
		return (EMOTICON_COUNT + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	private class EmoticonPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return getPageCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key is the GridView itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			GridView gridView = new GridView(getContext());
			gridView.setNumColumns(COLUMNS);
			gridView.setGravity(Gravity.CENTER);
			gridView.setSelector(android.R.color.transparent);
			// The inner adapter is final so the click handler can turn a grid position into a
			// resource id through it.
			final EmoticonPageAdapter adapter = new EmoticonPageAdapter(position);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					if (onEmoticonTapListener != null) {
						onEmoticonTapListener.onEmoticonTap(adapter.getItem(pos));
					}
				}
			});
			container.addView(gridView);
			return gridView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the grid when the pager drops the page, so only pages the pager still keeps
			// stay in the container.
			container.removeView((View) object);
		}
	}

	/**
	 * 一页的表情
	 */
	private class EmoticonPageAdapter extends BaseAdapter {
		private final int start;
		private final int count;

		EmoticonPageAdapter(int page) {
			start = page * PAGE_SIZE;
			// The last page holds only the remainder. With 50 emoticons, page 2 starts at 48 and
			// has min(24, 2) = 2 cells.
			count = Math.min(PAGE_SIZE, EMOTICON_COUNT - start);
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Integer getItem(int position) {
			// Returns a resource id, not an entity; onEmoticonTap passes it on unchanged.
			return FIRST_EMOTICON + start + position;
		}

		@Override
		public long getItemId(int position) {
			return start + position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells already carry their size, scale type and padding, so only the image
			// is set again.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(getContext());
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// One sixth of the cell height on every side, e.g. 6px for a 36px cell.
				int padding = itemHeight / 6;
				imageView.setPadding(padding, padding, padding, padding);
			}
			imageView.setImageResource(getItem(position));
			return imageView;
		}
	}

	/**
	 * 表情点击和翻页监听
	 */
	public interface OnEmoticonTapListener {
		/** 点击表情，参数是表情图片的资源id */
		void onEmoticonTap(int drawableId);

		/** 翻到第pos页 */
		void onPageNum(int pos);
	}
}

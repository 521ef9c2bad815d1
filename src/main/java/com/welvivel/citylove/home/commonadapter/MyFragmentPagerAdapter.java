/*
 * Wraps a caller-owned Fragment list for a ViewPager and also serves as that pager's page-change
 * listener, forwarding each of the three callbacks to an optional OnExtraPageChangeListener. The
 * listener can be set or replaced at any time; callbacks arriving while it is null are dropped.
 */
package com.welvivel.citylove.home.commonadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * ViewPager的Fragment适配器。构造时把自己设为ViewPager的适配器和翻页监听，
 * 翻页事件再转给OnExtraPageChangeListener。
 * 持有调用方的Fragment列表本身，列表改动后调用notifyDataSetChanged即可。
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

	/**
	 * The caller's list itself, not a copy. getItem indexes straight into it, so the caller must
	 * keep it in step with getCount.
	 */
	private ArrayList<Fragment> fragments;
	private ViewPager viewPager;
	private OnExtraPageChangeListener onExtraPageChangeListener;

	public MyFragmentPagerAdapter(FragmentManager fm, ViewPager viewPager, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
		this.viewPager = viewPager;
		// With a null pager the adapter is still built but never attached, and page events never
		// arrive.
		if (this.viewPager != null) {
			this.viewPager.setAdapter(this);
			// setOnPageChangeListener replaces any listener already on the pager, so other code
			// should subscribe through setOnExtraPageChangeListener instead.
			this.viewPager.setOnPageChangeListener(this);
		}
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		// A null list reads as zero pages. getItem is never reached then, because the pager asks
		// for no positions.
		return fragments == null ? 0 : fragments.size();
	}

	/**
	 * 离开的页不拆掉：每页的Fragment和它的View一直保留（首页的各个Fragment只在第一次创建View时绑定列表的适配器，
	 * 拆掉再建的View上就没有适配器了）
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	/**
	 * Accepts null to stop forwarding.
	 */
	public void setOnExtraPageChangeListener(OnExtraPageChangeListener onExtraPageChangeListener) {
		this.onExtraPageChangeListener = onExtraPageChangeListener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (onExtraPageChangeListener != null) {
			onExtraPageChangeListener.onExtraPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (onExtraPageChangeListener != null) {
			onExtraPageChangeListener.onExtraPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (onExtraPageChangeListener != null) {
			onExtraPageChangeListener.onExtraPageScrollStateChanged(state);
		}
	}

	/**
	 * 翻页监听
	 */
	public interface OnExtraPageChangeListener {
		/**
		 * Receives the same arguments the ViewPager passed, unchanged.
		 */
		void onExtraPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onExtraPageSelected(int position);

		void onExtraPageScrollStateChanged(int state);
	}
}

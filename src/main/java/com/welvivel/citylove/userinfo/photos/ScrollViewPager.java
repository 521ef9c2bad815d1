/*
 * Overrides only the two touch entry points of ViewPager and inherits all paging behaviour. Each
 * override returns the parent's result, but turns an IllegalArgumentException or
 * ArrayIndexOutOfBoundsException into false.
 */
package com.welvivel.citylove.userinfo.photos;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 浏览大图用的ViewPager。页面是可缩放的PhotoView：放大的图片拖动时由图片自己滚动，
 * 拖到图片边缘再翻页。双指缩放时ViewPager可能收到不完整的多点事件并抛出
 * IllegalArgumentException，这里吞掉该异常，不让它中断浏览。
 */
public class ScrollViewPager extends ViewPager {

	public ScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// False here means the event is not intercepted, so it stays with the child page.
			return false;
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// False reports the event as not handled, so the bad event is dropped instead of
			// crashing the screen.
			return false;
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}
}

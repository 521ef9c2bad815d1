/*
 * Builds a first-run guide inside a caller-supplied RelativeLayout: a ViewPager of four
 * full-screen image pages, a row of page dots pinned to the bottom and, optionally, a bar with
 * login and register buttons. The constructor calls init, which creates the pages, the dots and
 * the adapter and adds the views in stacking order. MyListener keeps currIndex and the highlighted
 * dot in step with the selected page. onTouch reads currIndex to spot a further leftward swipe on
 * the last page. Login, register and guide-end actions are reported through DetectorEventListener.
 */
package com.welvivel.citylove.userinfo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvivel.citylove.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手引导视图
 **/
public class AppGuideGallery implements View.OnTouchListener {

	/**
	 * Each entry becomes one guide page and one dot, so the length of this array sets the page
	 * count.
	 */
	private static final int[] imageResources = {
			R.drawable.page_guide_1, R.drawable.page_guide_2,
			R.drawable.page_guide_3, R.drawable.page_guide_4 };

	/**
	 * Index of the selected page, written by MyListener.onPageSelected and read by onTouch; it
	 * starts on page 0.
	 */
	private int currIndex = 0;
	/**
	 * X position of the last ACTION_DOWN seen while on the last page; set to Integer.MIN_VALUE
	 * once the guide-end callback has fired.
	 */
	private int moveDownX;
	private Drawable[] drawables = null;
	private ViewPager viewPager = null;
	private RelativeLayout versionUpdateLayout = null;
	private LinearLayout pagePointLayout = null;
	private Context context;
	private LinearLayout stateLayout;
	private DetectorEventListener listener;
	private boolean isShowEvent = false;
	private List<LinearLayout> viewLayouts;
	/**
	 * Static, so every instance shares it; it starts true and is read through
	 * getIsShowUpdateGuide.
	 */
	private static boolean isShowUpdateGuide = true;

	public static boolean getIsShowUpdateGuide() {
		return isShowUpdateGuide;
	}

	public AppGuideGallery(Context context, RelativeLayout versionUpdateLayout,
			DetectorEventListener listener, boolean isShowEvent) {
		this.context = context;
		this.versionUpdateLayout = versionUpdateLayout;
		this.listener = listener;
		this.isShowEvent = isShowEvent;

		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		viewPager = new ViewPager(context);
		// The pager is added first so that the dot row and the button bar, which are added later,
		// are drawn on top of it.
		versionUpdateLayout.addView(viewPager);
		pagePointLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams relativeparamsFromRule = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeparamsFromRule.addRule(RelativeLayout.CENTER_HORIZONTAL);
		relativeparamsFromRule.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		pagePointLayout.setLayoutParams(relativeparamsFromRule);
		pagePointLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		// The 150 px bottom padding lifts the dots above the bottom edge of the parent.
		pagePointLayout.setPadding(0, 0, 0, 150);
		// The list must exist before setDrawables runs, because that method fills it.
		viewLayouts = new ArrayList<LinearLayout>();
		setDrawables();
		// One dot per page; only dot 0 starts out highlighted, which matches the pager's first
		// page.
		for (int i = 0; i <= drawables.length - 1; i++) {
			createPageDirection(i);
		}
		// The adapter shares the viewLayouts list, so page i is viewLayouts.get(i).
		viewPager.setAdapter(new MyAdapter(viewLayouts));
		viewPager.setOnPageChangeListener(new MyListener());
		viewPager.setOnTouchListener(this);
		versionUpdateLayout.addView(pagePointLayout);
		// The button bar is built only when isShowEvent is true; otherwise stateLayout stays null.
		if (isShowEvent)
			addEnterApp();
	}

	/**
	 * Creates one LinearLayout per image, with that image as its background, and fills viewLayouts
	 * in the same order. It also sizes drawables to imageResources.length, which is the value
	 * MyAdapter.getCount returns.
	 */
	private void setDrawables() {
		drawables = new Drawable[imageResources.length];
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		for (int i = 0; i < imageResources.length; i++) {
			LinearLayout ll = new LinearLayout(context);
			ll.setBackgroundResource(imageResources[i]);
			ll.setLayoutParams(params);
			viewLayouts.add(ll);
		}
	}

	private void addEnterApp() {
		RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Each button has weight 1, so the two share the row's width equally, with 30 px side
		// margins and a 30 px gap between them.
		rll.setMargins(30, 0, 30, 20);
		rll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		stateLayout = new LinearLayout(context);
		stateLayout.setLayoutParams(rll);
		stateLayout.setGravity(Gravity.CENTER);
		stateLayout.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		params1.setMargins(0, 0, 30, 0);

		Button loginBtn = new Button(context);
		loginBtn.setLayoutParams(params1);
		loginBtn.setBackgroundResource(R.drawable.login_btn_selector);

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		Button regBtn = new Button(context);
		regBtn.setLayoutParams(params2);
		regBtn.setBackgroundResource(R.drawable.reg_btn_selector);

		stateLayout.addView(loginBtn);
		stateLayout.addView(regBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.loginApp();
			}
		});

		regBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.regApp();
			}
		});
		stateLayout.setVisibility(View.VISIBLE);
		versionUpdateLayout.addView(stateLayout);
	}

	/**
	 * Adds dot i to pagePointLayout: page_code_f for the first dot and page_code_n for the rest,
	 * each with a 15 px right margin.
	 */
	private void createPageDirection(int i) {
		ImageView iv = new ImageView(context);
		if (i == 0) {
			iv.setBackgroundResource(R.drawable.page_code_f);
		} else {
			iv.setBackgroundResource(R.drawable.page_code_n);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.setMargins(0, 0, 15, 0);
		pagePointLayout.addView(iv, params);
	}

	/* 引导页面的adapter */
	public class MyAdapter extends PagerAdapter {
		private List<LinearLayout> pageLayouts;

		public MyAdapter(List<LinearLayout> viewLayouts2) {
			pageLayouts = viewLayouts2;
		}

		@Override
		public int getCount() {
			// Equals imageResources.length, which is four pages.
			return drawables.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its own LinearLayout, so the two match by identity.
			return arg0 == arg1;
		}

		/**
		 * Removes the stored layout for this position; it is the same object that instantiateItem
		 * returned for that position.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(pageLayouts.get(position));
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}

		/**
		 * Adds the stored layout to the pager and returns that layout as the page key.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(pageLayouts.get(position));
			return pageLayouts.get(position);
		}
	}

	/* 引导界面滚动监听器 */
	public class MyListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Stored so that onTouch can tell when the last page is showing.
			currIndex = arg0;
			// For example, selecting page 2 sets dot 2 to page_code_f and dots 0, 1 and 3 to
			// page_code_n.
			for (int i = 0; i < imageResources.length; i++) {
				if (arg0 == i) {
					pagePointLayout.getChildAt(i).setBackgroundResource(
							R.drawable.page_code_f);
				} else {
					pagePointLayout.getChildAt(i).setBackgroundResource(
							R.drawable.page_code_n);
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}

	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		if (viewPager == null) {
			return false;
		}
		// Worked example: on the last page, a finger goes down at x=500 and moves to x=380.
		// Because 500 - 380 = 120 > 100, the guide-end callback fires.
		if (currIndex == imageResources.length - 1) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				moveDownX = (int) event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				if (moveDownX - event.getX() > 100) {
					listener.onGuideOver();
					// After the reset, moveDownX minus any x stays far below 100, so the callback
					// fires at most once until the next ACTION_DOWN.
					moveDownX = Integer.MIN_VALUE;
				}
				break;
			default:
				break;
			}
		}
		// The event is handed to the pager here so that paging still works. When this returns
		// true, the framework does not deliver the event to the pager a second time.
		return viewPager.onTouchEvent(event);
	}

	/**
	 * Callbacks from the guide: loginApp and regApp come from the two buttons, and onGuideOver
	 * comes from a left swipe on the last page.
	 */
	public interface DetectorEventListener {
		void loginApp();

		void regApp();

		void onGuideOver();

	}
}

/*
 * Restyles the RadioButton children once, right after inflation. For each one it builds a
 * two-state background from GradientDrawables whose corner radii depend on the child's position,
 * removes the radio circle, centers the text, and sets a text color that switches between dark and
 * white with the checked state. Children that are not RadioButtons are left untouched.
 */
package com.welvivel.citylove.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * 分段选择按钮：里面的RadioButton连成一排，两端圆角，选中的一段填白色。
 */
public class SegmentedRadioGroup extends RadioGroup {

	/**
	 * Dark text used on the white fill of the checked segment. Unchecked segments use white text
	 * on a transparent fill.
	 */
	private static final int CHECKED_TEXT_COLOR = 0xFF333333;

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children declared in XML exist only once inflation finishes. Buttons added later in code
		// are not restyled.
		changeButtonsImages();
	}

	/**
	 * 按位置给每一段设置背景：最左边左侧圆角，最右边右侧圆角，只有一段时两侧都圆角
	 */
	private void changeButtonsImages() {
		int count = getChildCount();
		// Corner radius of 4dp and stroke of 1dp, converted to pixels for the current density.
		float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		// ColorStateList takes the first state set that matches, so the checked entry must come
		// before the empty catch-all set.
		ColorStateList textColors = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} },
				new int[] { CHECKED_TEXT_COLOR, Color.WHITE });
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (!(child instanceof RadioButton)) {
				continue;
			}
			// Positions come from the child index, which counts skipped non-RadioButton children
			// too. Only the buttons at index 0 and index count - 1 get rounded corners.
			float left = i == 0 ? radius : 0;
			float right = i == count - 1 ? radius : 0;
			// GradientDrawable reads radii as x/y pairs in the order top-left, top-right,
			// bottom-right, bottom-left. With a single button, i is both 0 and count - 1, so all
			// four corners are rounded.
			float[] radii = new float[] { left, left, right, right, right, right, left, left };
			StateListDrawable background = new StateListDrawable();
			// Order matters as with the colors: the checked state is added before the empty
			// default, or the default would always match.
			background.addState(new int[] { android.R.attr.state_checked }, createSegment(radii, strokeWidth, Color.WHITE));
			background.addState(new int[] {}, createSegment(radii, strokeWidth, Color.TRANSPARENT));
			RadioButton button = (RadioButton) child;
			button.setBackground(background);
			// Removes the radio circle, so the segment's background alone shows the selection.
			button.setButtonDrawable((Drawable) null);
			button.setGravity(Gravity.CENTER);
			button.setTextColor(textColors);
		}
	}

	private static GradientDrawable createSegment(float[] radii, int strokeWidth, int fillColor) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadii(radii);
		// The border is white in both states, so the row's outline stays visible while the fill
		// changes.
		drawable.setStroke(strokeWidth, Color.WHITE);
		drawable.setColor(fillColor);
		return drawable;
	}
}

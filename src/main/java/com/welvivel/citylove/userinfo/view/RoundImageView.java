/*
 * Clips ImageView drawing either to a circle centred in the view or to a rounded rectangle
 * covering the whole view. rectRadius chooses the shape at each draw. setRectAdius converts dp to
 * pixels and invalidates, so the next draw uses the rounded shape.
 */
package com.welvivel.citylove.userinfo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * 圆形图片（头像）；调用setRectAdius后改为圆角矩形（聊天图片、视频缩略图）
 */
public class RoundImageView extends ImageView {

	private final Path clipPath = new Path();
	private final RectF rect = new RectF();
	/** 圆角半径（像素），小于0时画成圆形 */
	private float rectRadius = -1;

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 改为圆角矩形，radius为圆角半径（dp）
	 */
	public void setRectAdius(int radius) {
		// A radius of 0 gives 0px, which is not below 0, so the view is clipped to a plain
		// rectangle, not a circle.
		rectRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, getResources().getDisplayMetrics());
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Draws unclipped until layout has given the view a size.
		if (width <= 0 || height <= 0) {
			super.onDraw(canvas);
			return;
		}
		clipPath.reset();
		if (rectRadius < 0) {
			clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		} else {
			rect.set(0, 0, width, height);
			clipPath.addRoundRect(rect, rectRadius, rectRadius, Path.Direction.CW);
		}
		// Save and restore keep the clip to this view's own drawing.
		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}

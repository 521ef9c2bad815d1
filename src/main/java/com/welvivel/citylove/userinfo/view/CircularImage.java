/*
 * Clips the normal ImageView drawing to a circle centred in the view, with a radius of half the
 * shorter side. For example, a 100×60 view shows a circle of radius 30 centred at (50, 30).
 */
package com.welvivel.citylove.userinfo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片（头像）：按控件宽高中较小的一边裁成居中的圆形显示
 */
public class CircularImage extends ImageView {

	private final Path clipPath = new Path();

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (width <= 0 || height <= 0) {
			super.onDraw(canvas);
			return;
		}
		clipPath.reset();
		clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		// Saving and restoring around the clip keeps it from affecting anything drawn after this
		// view.
		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}

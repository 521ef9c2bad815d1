/*
 * Draws a grey ring with a white arc whose length is proportional to the progress out of 100, and
 * the percentage as text in the middle. setProgress clamps the value and posts an invalidate, so
 * it can be called from any thread. onDraw reads the value under the same lock and works out all
 * sizes from the current view size.
 */
package com.welvivel.citylove.userinfo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 圆环进度条：灰色圆环上按进度画出白色圆弧，中间显示百分比。用于视频下载进度。
 */
public class RoundProgressBar extends View {

	/** 进度最大值，进度按百分比给出 */
	private static final int MAX = 100;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final float roundWidth;
	private final float textSize;
	/**
	 * Guarded by this object's lock: written in setProgress and read in onDraw.
	 */
	private int progress = 0;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		roundWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
	}

	/**
	 * 设置进度（0-100），可在非UI线程调用
	 */
	public synchronized void setProgress(int progress) {
		// Out-of-range values are clamped, so -5 shows 0% and 130 shows 100%.
		if (progress < 0) {
			progress = 0;
		}
		if (progress > MAX) {
			progress = MAX;
		}
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// Inset by half the stroke so the ring's outer edge touches the shorter side. For example,
		// a 40×40 view with a 6px stroke gets radius 17.
		float radius = Math.min(centerX, centerY) - roundWidth / 2;
		// Nothing is drawn when the view is too small for the stroke.
		if (radius <= 0) {
			return;
		}
		// 底圈
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(Color.GRAY);
		canvas.drawCircle(centerX, centerY, radius, paint);
		// 进度圆弧，从12点方向顺时针
		paint.setColor(Color.WHITE);
		oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		int current;
		synchronized (this) {
			current = progress;
		}
		// Sweep is 3.6 degrees per percent starting at -90, so 25% sweeps 90 degrees to the 3
		// o'clock position.
		canvas.drawArc(oval, -90, 360f * current / MAX, false, paint);
		// 百分比
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		paint.setTextSize(textSize);
		String text = current + "%";
		float textWidth = paint.measureText(text);
		// x centres the text by its measured width; y lowers the baseline by a third of the text
		// size so the digits sit roughly in the middle.
		canvas.drawText(text, centerX - textWidth / 2, centerY + textSize / 3, paint);
	}
}

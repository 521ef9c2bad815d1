/*
 * Stand-in for the GifView widget library's GifView: a view that shows a GIF resource, animated
 * with android.graphics.Movie, or, where Movie cannot decode it, as the resource's drawable (the
 * GIF's first frame).
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {
	private static final int FRAME_DELAY = 100;

	private Movie movie;
	private Drawable still;
	private long movieStart;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		movie = null;
		still = null;
		movieStart = 0;
		InputStream in = getResources().openRawResource(resId);
		try {
			movie = Movie.decodeStream(in);
		} catch (UnsatisfiedLinkError e) {
			// 此环境没有 Movie 的原生解码
			movie = null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		if (movie != null && (movie.width() <= 0 || movie.height() <= 0)) {
			movie = null;
		}
		if (movie == null) {
			still = getResources().getDrawable(resId, getContext().getTheme());
		}
		requestLayout();
		invalidate();
	}

	private int contentWidth() {
		if (movie != null) {
			return movie.width();
		}
		return still != null ? Math.max(0, still.getIntrinsicWidth()) : 0;
	}

	private int contentHeight() {
		if (movie != null) {
			return movie.height();
		}
		return still != null ? Math.max(0, still.getIntrinsicHeight()) : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = contentWidth() + getPaddingLeft() + getPaddingRight();
		int h = contentHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int availableW = getWidth() - getPaddingLeft() - getPaddingRight();
		int availableH = getHeight() - getPaddingTop() - getPaddingBottom();
		if (movie != null) {
			long now = SystemClock.uptimeMillis();
			if (movieStart == 0) {
				movieStart = now;
			}
			int duration = movie.duration();
			movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
			float scale = Math.min(1f, Math.min((float) availableW / movie.width(), (float) availableH / movie.height()));
			canvas.save();
			canvas.translate(getPaddingLeft() + (availableW - movie.width() * scale) / 2,
					getPaddingTop() + (availableH - movie.height() * scale) / 2);
			canvas.scale(scale, scale);
			movie.draw(canvas, 0, 0);
			canvas.restore();
			if (duration > 0) {
				postInvalidateDelayed(FRAME_DELAY);
			}
		} else if (still != null) {
			int w = contentWidth() > 0 ? Math.min(contentWidth(), availableW) : availableW;
			int h = contentHeight() > 0 ? Math.min(contentHeight(), availableH) : availableH;
			int left = getPaddingLeft() + (availableW - w) / 2;
			int top = getPaddingTop() + (availableH - h) / 2;
			still.setBounds(left, top, left + w, top + h);
			still.draw(canvas);
		}
	}
}

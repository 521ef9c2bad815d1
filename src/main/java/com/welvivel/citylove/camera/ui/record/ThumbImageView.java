/*
 * Square thumbnail view: it measures as its parent allows, sets the height equal to the measured
 * width, and center-crops the image to fill it.
 */
package com.welvivel.citylove.camera.ui.record;

import android.content.Context;
import android.widget.ImageView;

/**
 * 选择视频封面时横排显示的一帧缩略图：裁剪填满，高度等于宽度
 */
public class ThumbImageView extends ImageView {

	public ThumbImageView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}
}

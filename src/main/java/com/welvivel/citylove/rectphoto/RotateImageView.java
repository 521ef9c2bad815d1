/*
 * Draws like a normal ImageView, but first sets a draw filter on the canvas that turns on
 * anti-aliasing and bitmap filtering. This smooths edges and pixels when the image is scaled or
 * transformed.
 */
package com.welvivel.citylove.rectphoto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateImageView extends ImageView{

	public RotateImageView(Context context) {
        this(context, null);
    }
    public RotateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * Clears no flags and adds both flags to each Paint used while the filter is set; it is built
     * once and reused on every draw.
     */
    private PaintFlagsDrawFilter pfd=new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public void draw(Canvas canvas) {
        canvas.setDrawFilter(pfd);
        super.draw(canvas);
    }
}

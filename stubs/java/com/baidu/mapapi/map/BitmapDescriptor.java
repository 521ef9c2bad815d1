/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor: the image of a marker, here a drawable
 * resource that the MapView turns into a bitmap when it first draws it.
 */
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
	private final int resourceId;
	private Bitmap bitmap;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	Bitmap getBitmap(Resources res) {
		if (bitmap == null) {
			Drawable d = res.getDrawable(resourceId, null);
			float density = res.getDisplayMetrics().density;
			int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (int) (24 * density);
			int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : (int) (24 * density);
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(bitmap));
		}
		return bitmap;
	}
}

/*
 * Supplies fixed-size ImageViews for a Gallery from a list of FindFaceDetailEntity, loading each
 * entry's face URL through ImageLoaderSync with the app's shared image options. The item size is
 * converted from dp to pixels once, in the constructor. The list is swapped in through
 * setFaceList.
 */
package com.welvivel.citylove.find.face.galleryhead;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talvalia.utils.ImageLoaderSync;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.find.face.entity.FindFaceDetailEntity;

import java.util.ArrayList;

/**
 * 夫妻相3D画廊的适配器：每项显示一个用户的脸部照片
 */
@SuppressWarnings("deprecation")
public class ImageAdapter extends BaseAdapter {

	/** 每张照片的宽高（dp） */
	private static final int ITEM_WIDTH_DP = 200;
	private static final int ITEM_HEIGHT_DP = 260;

	private final Context context;
	/**
	 * Starts empty, so getCount returns 0 before any list is set.
	 */
	private ArrayList<FindFaceDetailEntity> faceList = new ArrayList<FindFaceDetailEntity>();
	private final int itemWidth;
	private final int itemHeight;

	public ImageAdapter(Context context) {
		this.context = context;
		// Conversion uses the current display density and is truncated to int. At density 2.0 the
		// item becomes 400 by 520 pixels.
		itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_WIDTH_DP, context.getResources().getDisplayMetrics());
		itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_HEIGHT_DP, context.getResources().getDisplayMetrics());
	}

	/**
	 * 设置要显示的用户，之后调用notifyDataSetChanged
	 */
	public void setFaceList(ArrayList<FindFaceDetailEntity> faceList) {
		// A null argument becomes an empty list so getCount and getItem never dereference null. A
		// non-null list is kept by reference, so later edits by the caller show up here.
		this.faceList = faceList == null ? new ArrayList<FindFaceDetailEntity>() : faceList;
	}

	@Override
	public int getCount() {
		return faceList.size();
	}

	@Override
	public FindFaceDetailEntity getItem(int position) {
		return faceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because this method only ever creates ImageViews, and the Gallery hands
		// back those same views for reuse.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			// Fixed Gallery.LayoutParams are what GalleryFlow reads to find each image's pivot for
			// its 3D transform.
			imageView.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// Runs for new and reused views alike, so a recycled view is always re-pointed at the
		// image for its current position.
		ImageLoaderSync.getInstance().displayImage(faceList.get(position).getFace(), imageView,
				CityLoveApplication.getGlobalImgOptions());
		return imageView;
	}
}

/*
 * Builds one full-screen page per image address for a ViewPager. Each page is a new ImageView that
 * is added to the container, filled through ImageLoaderSync with the app's global image options,
 * and returned as its own page key. destroyItem later removes that same view, so a page lives only
 * while the pager keeps it.
 */
package com.welvivel.citylove.msg.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvalia.utils.ImageLoaderSync;
import com.welvivel.citylove.CityLoveApplication;

import java.util.ArrayList;

/**
 * 聊天图片浏览适配器
 * One full-screen page per image address. Without the top bar (isShowTop false) there is no back
 * button, so a tap on the picture closes the browser.
 */
public class ChatBrowseAdapter extends PagerAdapter {

	private Context mContext;
	private ArrayList<String> entities;
	private boolean isShowTop;

	public ChatBrowseAdapter(Context mContext, ArrayList<String> entities, boolean isShowTop) {
		super();
		this.mContext = mContext;
		this.entities = entities;
		this.isShowTop = isShowTop;
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages, so instantiateItem is never asked for a position and
		// entities.get is never reached.
		return entities == null ? 0 : entities.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so an identity check is
		// enough to match a page to its key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Nothing is recycled: each call creates a fresh view, and destroyItem is what removes it
		// again.
		ImageView img = new ImageView(mContext);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		container.addView(img, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ImageLoaderSync.getInstance().displayImage(entities.get(position), img,
				CityLoveApplication.getGlobalImgOptions());
		// The instanceof check guards the cast in onClick. With a non-Activity context no tap
		// listener is set, even when the top bar is hidden.
		if (!isShowTop && mContext instanceof Activity) {
			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((Activity) mContext).finish();
				}
			});
		}
		return img;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the ImageView that instantiateItem returned, so the cast to View always
		// holds for pages made here.
		container.removeView((View) object);
	}
}

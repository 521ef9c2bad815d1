/*
 * Wraps one inflated list row so that an adapter can bind data to it by view id, through setters
 * that each return the helper for chaining. The static get method either inflates a new row and
 * stores the new helper on it under R.id.quick_adapter_helper, or takes the helper back off a
 * recycled row and updates its position. Child views found by id are cached per helper. Because
 * the helper travels with its row, that cache stays valid across reuse. associatedObject is read
 * and written by the adapter between binds.
 */
package com.welvivel.citylove.commonadapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvalia.utils.ImageLoaderSync;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;

/**
 * 列表行的帮助类：持有一行的View，缓存查找过的子控件，并提供常用的绑定方法。
 * 由EnhancedQuickAdapter创建，保存在行View的tag（键R.id.quick_adapter_helper）里随行View一起复用，
 * 不占用行View自己的tag。
 */
public class BaseAdapterHelper {

	/** 缓存查找过的控件 */
	private final SparseArray<View> views;
	private final Context context;
	private final View convertView;
	/**
	 * get updates this on every reuse, so it names the row the helper was last handed out for, not
	 * the row it was first built for.
	 */
	private int position;
	/** 这一行上一次绑定的数据，用于判断数据是否变化 */
	Object associatedObject;

	private BaseAdapterHelper(Context context, ViewGroup parent, int layoutId, int position) {
		this.context = context;
		this.position = position;
		this.views = new SparseArray<View>();
		// With attachToRoot false, parent only supplies layout params; the list adds the row
		// itself.
		convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// A keyed tag leaves the row's plain tag free for callers, and it is the key get reads
		// back.
		convertView.setTag(R.id.quick_adapter_helper, this);
	}

	/**
	 * 取得一行的helper：没有可复用的行View时新建一行，否则复用行View上的helper
	 */
	static BaseAdapterHelper get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		// A null convertView, or one with no helper under this key, falls through to a fresh
		// inflation.
		Object tag = convertView == null ? null : convertView.getTag(R.id.quick_adapter_helper);
		if (!(tag instanceof BaseAdapterHelper)) {
			return new BaseAdapterHelper(context, parent, layoutId, position);
		}
		BaseAdapterHelper existingHelper = (BaseAdapterHelper) tag;
		// The cached views and associatedObject carry over from the row's previous use; only the
		// position is refreshed.
		existingHelper.position = position;
		return existingHelper;
	}

	/**
	 * 行View
	 */
	View getView() {
		return convertView;
	}

	/**
	 * 行内的控件
	 */
	public <T extends View> T getView(int viewId) {
		return retrieveView(viewId);
	}

	/**
	 * 行内的控件，查找过的会被缓存
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T retrieveView(int viewId) {
		// SparseArray.get returns null both for unknown ids and for ids stored as null, so an id
		// that is not in the row is searched for again on every call.
		View view = views.get(viewId);
		if (view == null) {
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		}
		// The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
		// at the caller's assignment, not here.
		return (T) view;
	}

	/**
	 * 行内tag为给定值的控件（tag由setTag设置），这一行已绑定其他数据时返回null
	 */
	public View retrieveTagView(Object tag) {
		return convertView.findViewWithTag(tag);
	}

	/**
	 * 当前行在列表中的位置
	 */
	public int getPosition() {
		return position;
	}

	public BaseAdapterHelper setText(int viewId, CharSequence value) {
		TextView view = retrieveView(viewId);
		view.setText(value);
		return this;
	}

	/**
	 * 按Html格式显示文字
	 */
	public BaseAdapterHelper setHtmlText(int viewId, String value) {
		TextView view = retrieveView(viewId);
		// A null value shows as empty text instead of being passed to Html.fromHtml.
		view.setText(value == null ? "" : Html.fromHtml(value));
		return this;
	}

	public BaseAdapterHelper setTextColor(int viewId, int textColor) {
		TextView view = retrieveView(viewId);
		view.setTextColor(textColor);
		return this;
	}

	public BaseAdapterHelper setTextColorRes(int viewId, int textColorRes) {
		TextView view = retrieveView(viewId);
		// The color resource is resolved to an ARGB int first, because setTextColor takes a color
		// value, not a resource id.
		view.setTextColor(context.getResources().getColor(textColorRes));
		return this;
	}

	public BaseAdapterHelper setBackgroundColor(int viewId, int color) {
		View view = retrieveView(viewId);
		view.setBackgroundColor(color);
		return this;
	}

	public BaseAdapterHelper setBackgroundRes(int viewId, int backgroundRes) {
		View view = retrieveView(viewId);
		view.setBackgroundResource(backgroundRes);
		return this;
	}

	public BaseAdapterHelper setImageResource(int viewId, int imageResId) {
		ImageView view = retrieveView(viewId);
		view.setImageResource(imageResId);
		return this;
	}

	public BaseAdapterHelper setImageDrawable(int viewId, Drawable drawable) {
		ImageView view = retrieveView(viewId);
		view.setImageDrawable(drawable);
		return this;
	}

	/**
	 * 加载网络图片
	 */
	public BaseAdapterHelper setImageUrl(int viewId, String imageUrl) {
		ImageView view = retrieveView(viewId);
		// Loading is delegated to the ImageLoaderSync singleton with the application-wide display
		// options.
		ImageLoaderSync.getInstance().displayImage(imageUrl, view, CityLoveApplication.getGlobalImgOptions());
		return this;
	}

	public BaseAdapterHelper setCompoundDrawablesWithIntrinsicBounds(int viewId, int left, int top, int right, int bottom) {
		TextView view = retrieveView(viewId);
		view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		return this;
	}

	/**
	 * true显示，false隐藏（GONE）
	 */
	public BaseAdapterHelper setVisible(int viewId, boolean visible) {
		View view = retrieveView(viewId);
		// GONE also removes the view from layout, unlike INVISIBLE, which keeps its space.
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}

	public BaseAdapterHelper setTag(int viewId, Object tag) {
		View view = retrieveView(viewId);
		view.setTag(tag);
		return this;
	}

	public BaseAdapterHelper setOnClickListener(int viewId, View.OnClickListener listener) {
		View view = retrieveView(viewId);
		view.setOnClickListener(listener);
		return this;
	}
}

package com.welvivel.citylove.ondate.theme.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welvivel.citylove.R;
import com.welvivel.citylove.ondate.entity.DatingThemeTypeEntity;

import java.util.ArrayList;

/**
 * 约会主题类型条：每个类型一个图标，选中的类型加底色。
 * The icon follows the type id as on the date detail screen: 1 dine, 2 movie, 3 karaoke,
 * 4 trip, 5 sport, anything else the generic one.
 */
public class OnDatingThemeTypeAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<DatingThemeTypeEntity> list;
	/** 选中的类型的位置 */
	private int themTypeSelector;

	public OnDatingThemeTypeAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setList(ArrayList<DatingThemeTypeEntity> list) {
		this.list = list;
	}

	public int getThemTypeSelector() {
		return themTypeSelector;
	}

	public void setThemTypeSelector(int themTypeSelector) {
		this.themTypeSelector = themTypeSelector;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ondating_theme_type_item, parent, false);
		}
		ImageView typeImg = (ImageView) convertView.findViewById(R.id.themeTypeImg);
		typeImg.setBackgroundResource(getTypeIcon(list.get(position).getId()));
		if (position == themTypeSelector) {
			convertView.setBackgroundResource(R.color.ondate_my_type_preess);
		} else {
			convertView.setBackgroundResource(0);
		}
		return convertView;
	}

	private int getTypeIcon(int type) {
		switch (type) {
		case 1:
			return R.drawable.date_feed_subject_dine;
		case 2:
			return R.drawable.date_feed_subject_movie;
		case 3:
			return R.drawable.date_feed_subject_karaoke;
		case 4:
			return R.drawable.date_feed_subject_foot;
		case 5:
			return R.drawable.date_feed_subject_sport;
		default:
			return R.drawable.date_feed_subject_more;
		}
	}
}

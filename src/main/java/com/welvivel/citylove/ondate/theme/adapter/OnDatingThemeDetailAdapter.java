package com.welvivel.citylove.ondate.theme.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvivel.citylove.R;
import com.welvivel.citylove.ondate.entity.DatingThemeDetailEntity;

import java.util.ArrayList;

/**
 * 约会主题格子：显示当前类型下各主题的名字，选中的主题高亮。
 */
public class OnDatingThemeDetailAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<DatingThemeDetailEntity> list;
	/** 选中的主题的位置 */
	private int focusDetailSelector;

	public OnDatingThemeDetailAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setList(ArrayList<DatingThemeDetailEntity> list) {
		this.list = list;
	}

	public int getFocusDetailSelector() {
		return focusDetailSelector;
	}

	public void setFocusDetailSelector(int focusDetailSelector) {
		this.focusDetailSelector = focusDetailSelector;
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
		TextView nameTv;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ondating_theme_detail_item, parent, false);
		}
		nameTv = (TextView) convertView.findViewById(R.id.themeDetailTv);
		nameTv.setText(list.get(position).getName());
		if (position == focusDetailSelector) {
			nameTv.setTextColor(mContext.getResources().getColor(R.color.white));
			nameTv.setBackgroundResource(R.color.ondate_my_type_preess);
		} else {
			nameTv.setTextColor(mContext.getResources().getColor(R.color.text_main));
			nameTv.setBackgroundResource(R.color.white);
		}
		return convertView;
	}
}

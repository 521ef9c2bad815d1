/*
 * Binds ChooseSpouseEntity questions to rows inflated from wenda_choose_item, each showing the
 * question text and a check box. The checked state lives not in the entities but in the static
 * isSelected map keyed by position. The map is shared by every instance, so building a second
 * adapter also resets the first one's selections. Code outside reads and toggles entries through
 * getIsSelected.
 */
package com.welvivel.citylove.userinfo.wenda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.wenda.entity.ChooseSpouseEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 择偶问答选择列表：每行一道题和一个勾选框。
 * Which rows are checked is kept in a static map keyed by list position; a new adapter starts
 * with every row unchecked. The row click (in the activity) toggles the box and the map.
 */
public class WendaAdpter extends BaseAdapter {

	/**
	 * Position-to-checked map shared across instances. It is handed out for changes through
	 * getIsSelected, and its keys must match the current list positions.
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	private ArrayList<ChooseSpouseEntity> entities;
	private LayoutInflater mInflater;

	public WendaAdpter(ArrayList<ChooseSpouseEntity> entities, Context context) {
		this.entities = entities;
		this.mInflater = LayoutInflater.from(context);
		// The constructor requires a non-null list, because it reads the list's size to fill the
		// map.
		isSelected.clear();
		for (int i = 0; i < entities.size(); i++) {
			isSelected.put(i, false);
		}
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	@Override
	public int getCount() {
		return entities == null ? 0 : entities.size();
	}

	@Override
	public Object getItem(int position) {
		return entities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.wenda_choose_item, parent, false);
			holder.questionTv = (TextView) convertView.findViewById(R.id.wendaQuestionTv);
			holder.cb = (CheckBox) convertView.findViewById(R.id.wendaChooseCb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.questionTv.setText(entities.get(position).getQuestion());
		// A position missing from the map, for example after the list grows without a new adapter,
		// shows as unchecked instead of failing to unbox null.
		Boolean checked = isSelected.get(position);
		// Set on every bind, because a recycled row's box still shows the previous row's state.
		holder.cb.setChecked(checked != null && checked);
		return convertView;
	}

	public static class ViewHolder {
		public TextView questionTv;
		public CheckBox cb;
	}
}

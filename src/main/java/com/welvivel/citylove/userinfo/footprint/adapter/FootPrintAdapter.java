/*
 * Shows a list of FootPrintDetailBean rows, one item view per bean, and reuses each row's inflated
 * views through a holder stored as the view's tag. The list is handed in through setEntities and
 * read on every bind; the count stays zero while it is null or empty. Each row's button opens a
 * one-option dialog, and choosing that option calls delete on the hosting FootPrintActivity with
 * the row's position. So the context given to the constructor must be that activity.
 */
package com.welvivel.citylove.userinfo.footprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talvalia.utils.ImageLoaderSync;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.activity.adapter.SimpleListDialogAdapter;
import com.welvivel.citylove.userinfo.footprint.entity.FootPrintDetailBean;
import com.welvivel.citylove.userinfo.footprint.FootPrintActivity;
import com.welvivel.citylove.userinfo.view.RoundImageView;
import com.welvivel.citylove.view.SimpleListDialog;

import java.util.ArrayList;

public class FootPrintAdapter extends BaseAdapter {
	private Context context;
	
	private ArrayList<FootPrintDetailBean> entities;

	public FootPrintAdapter(Context context) {
		this.context = context;
	}

	public void setEntities(ArrayList<FootPrintDetailBean> entities) {
		this.entities = entities;
	}

	@Override
	public int getCount() {
		// A null or empty list both give 0, so the list view asks for no rows before setEntities
		// has been called.
		return entities != null && entities.size() > 0 ? entities.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position index itself rather than the bean, so callers that need the data
		// must index the entities list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view without a tag is inflated afresh, so the ViewHolder cast in the else
		// branch only runs on views this adapter has tagged.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_my_info_friends_listitem, null);
			holder.headImg = (RoundImageView) convertView
					.findViewById(R.id.image);
			holder.nickNameTv = (TextView) convertView
					.findViewById(R.id.nick_name);
			holder.sex = (TextView) convertView.findViewById(R.id.sex_age_tv);
			holder.firstText = (TextView) convertView.findViewById(R.id.age);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.modifyButton = (Button) convertView
					.findViewById(R.id.modify_button);
			holder.distance = (TextView) convertView.findViewById(R.id.distance);
			holder.sign = (TextView) convertView.findViewById(R.id.sign);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The position must be inside entities, so the list passed to setEntities must not shrink
		// unless the adapter is notified.
		FootPrintDetailBean entity = entities.get(position);
		if (entity != null) {
			ImageLoaderSync.getInstance().displayImage(entity.getFace(),
					holder.headImg,
					CityLoveApplication.getGlobalImgOptions());
			holder.nickNameTv.setText(entity.getNickname() + "");
			holder.firstText.setText(entity.getAge() + "");
			holder.time.setText(entity.getTime());
			holder.distance.setText(entity.getDistance());
			holder.sign.setText(entity.getSign());
			// Only the value "1" selects the male background; any other value selects the female
			// one.
			if (entity.getSex().equals("1"))
				holder.sex.setBackgroundResource(R.drawable.sex_male);
			else
				holder.sex.setBackgroundResource(R.drawable.sex_female);
			holder.sex.setText(entity.getAge());
			// Each bind replaces the button's listener, so a recycled row's button always acts on
			// the position it currently shows.
			holder.modifyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String[] codes = { "删除" };
					final SimpleListDialog mDialog = new SimpleListDialog(
							context);
					mDialog.setTitle("提示");
					mDialog.setTitleLineVisibility(View.GONE);
					mDialog.setAdapter(new SimpleListDialogAdapter(context,
							codes));
					mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
						@Override
						public void onItemClick(int itemPosition) {
							if (itemPosition == 0) {
								// The cast requires the adapter to be built with a FootPrintActivity
								// context. The position is the one captured when this row was
								// bound.
								FootPrintActivity footPrintActivity = (FootPrintActivity) context;
								footPrintActivity.delete(position);
							}
						}
					});
					mDialog.show();
				}
			});
		}
		return convertView;
	}

	/**
	 * Shared across getView calls and only meaningful during a single bind, since each call
	 * overwrites it.
	 */
	private ViewHolder holder;

	class ViewHolder {
		RoundImageView headImg;
		TextView nickNameTv;
		TextView sex;
		TextView firstText;
		TextView time;
		Button modifyButton;
		TextView distance;
		TextView sign;
	}
}

/*
 * Binds a list of visitor records to list rows, reusing inflated rows through a holder stored as
 * the view's tag. The caller supplies the list with setEntities, and getCount reports its size.
 * For each row, getView fills in the avatar, name, age, time, distance, sign and sex badge. It
 * also wires a button that opens a one-option dialog, and choosing that option asks the hosting
 * VisiterActivity to delete that row's position.
 */
package com.welvivel.citylove.find.visiter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.activity.adapter.SimpleListDialogAdapter;
import com.welvivel.citylove.find.visiter.VisiterActivity;
import com.welvivel.citylove.find.visiter.entity.VisiterDetailBean;
import com.welvivel.citylove.userinfo.view.RoundImageView;
import com.welvivel.citylove.view.SimpleListDialog;

import java.util.ArrayList;

public class VisiterAdapter extends BaseAdapter {

	
	private ArrayList<VisiterDetailBean> entities;
	private Context context;
	/**
	 * Holds the row bound most recently; it is reassigned at the start of every getView call, so
	 * it is only valid inside that call.
	 */
	private ViewHolder holder;
	
	public VisiterAdapter(Context context) {
		this.context = context;
	}
	public void setEntities(ArrayList<VisiterDetailBean> entities) {
		this.entities = entities;
	}
	@Override
	public int getCount() {
		// A null list and an empty list both give 0, so the list view asks for no rows before
		// setEntities supplies data.
		if (entities != null && entities.size() > 0) {
			return entities.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the index itself, not the bean.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row carries its holder as its tag; a row without a tag is inflated again.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_my_info_friends_listitem, null);
			holder.headImg = (RoundImageView) convertView
					.findViewById(R.id.image);
			holder.nickNameTv = (TextView) convertView
					.findViewById(R.id.nick_name);
			holder.sex = (TextView) convertView
					.findViewById(R.id.sex_age_tv);
			holder.firstText = (TextView) convertView.findViewById(R.id.age);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.modifyButton = (Button) convertView.findViewById(R.id.modify_button);
			holder.distance=(TextView) convertView.findViewById(R.id.distance);
			holder.sign = (TextView) convertView.findViewById(R.id.sign);
			
			convertView.setTag(holder);
		}
		
		// position must be below entities.size(), which getCount guarantees for calls from the
		// list view.
		final VisiterDetailBean entity = entities.get(position);
		if (entity != null) {
			ImageLoaderSync.getInstance().displayImage(Utils.getImgUrl(entity.getFace()),
					holder.headImg,
					CityLoveApplication.getGlobalImgOptions());
			// Appending to a StringBuilder turns the value into text, so a null nickname would
			// show as the word null.
			holder.nickNameTv.setText(new StringBuilder().append(
					entity.getNickname()).toString());
			holder.firstText.setText(new StringBuilder().append(
					entity.getAge()).toString());
			holder.time.setText(entity.getTime());
			holder.distance.setText(entity.getDistance());
			holder.sign.setText(entity.getSign());
			// Only the exact string "1" selects the male badge; any other value, including an
			// empty one, gets the female badge; getSex() must not return null.
			if (entity.getSex().equals("1")) {
				holder.sex.setBackgroundResource(R.drawable.sex_male);
			} else {
				holder.sex.setBackgroundResource(R.drawable.sex_female);
			}
			// The badge's text is also the age, so the age appears here and in firstText.
			holder.sex.setText(entity.getAge());
			
			
			// Each bind sets a new listener, which replaces the one left from the view's previous
			// row, so the captured position matches the row shown.
			holder.modifyButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final String[] codes = new String[] { "删除" };
					final SimpleListDialog mDialog = new SimpleListDialog(context);
					mDialog.setTitle("提示");
					mDialog.setTitleLineVisibility(8);
					mDialog.setAdapter(new SimpleListDialogAdapter(context, codes));
					mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
						
						@Override
						public void onItemClick(int itemPosition) {
							// The dialog lists one option, so index 0 is the only choice that
							// deletes.
							if (itemPosition==0) {
								// The adapter must have been built with a VisiterActivity as its
								// context; any other context throws ClassCastException here.
								VisiterActivity context2 = (VisiterActivity)context;
								context2.delete(position);
							}
						}
					});
					mDialog.show();
				}
			});
		}
		
		return convertView;
	}

	class ViewHolder {
		TextView distance,sign;
		TextView firstText, time;
		RoundImageView headImg;
		TextView nickNameTv;
		TextView sex;
		Button modifyButton;
	
	}

}

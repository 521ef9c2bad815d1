/*
 * Binds UserDetailEntity rows to the chat_msg_list_item layout. The caller hands over its own list
 * through setEntities and then calls notifyDataSetChanged. The adapter keeps that reference rather
 * than a copy, so the rows show whatever the caller has added. getView reuses tagged row views
 * through ViewHolder and, for each user, fills in the nickname, sign, time, distance, age and sex
 * badge, and shows or hides the video, VIP and credit icons.
 */
package com.welvivel.citylove.square.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.Trace;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.square.entity.UserDetailEntity;
import com.welvivel.citylove.userinfo.view.RoundImageView;

import java.util.ArrayList;

public class SquareListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Scratch holder that each getView call reassigns; it carries no state from one row to the
	 * next.
	 */
	private ViewHolder holder;
	/**
	 * List shared with the caller; it stays null until setEntities is called, and getCount treats
	 * that as zero rows.
	 */
	private ArrayList<UserDetailEntity> entities;
	
	public SquareListAdapter(Context context){
		this.context = context;
	}
	
	public void setEntities(ArrayList<UserDetailEntity> entities){
		this.entities = entities;
	}

	@Override
	public int getCount() {
		int recommendUserCount = 0;
		if(entities != null && entities.size() > 0){
			Trace.d("count entities.size:"+ entities.size());
			recommendUserCount = entities.size();
		}
		return recommendUserCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled view without a tag is treated like no view at all. A fresh row is inflated,
		// its child views are looked up once, and the holder is stored as the tag for later reuse.
		if(convertView == null || convertView.getTag() == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.chat_msg_list_item, null);
			holder.faceImg = (RoundImageView) convertView.findViewById(R.id.head);
			holder.newMsgTotalTv = (TextView) convertView.findViewById(R.id.newMstTotalTv);
			holder.nicknameTv = (TextView) convertView.findViewById(R.id.nicknameTv);
			holder.spiltTimeTv = (TextView) convertView.findViewById(R.id.split0);
			holder.lstUpTimeTv = (TextView) convertView.findViewById(R.id.lstUpTimeTv);
			holder.vipImg = (ImageView) convertView.findViewById(R.id.vipImg);
			holder.creditImg = (ImageView) convertView.findViewById(R.id.creditLevelImg);
			holder.lstContentTv = (TextView) convertView.findViewById(R.id.lstContentTv);
			holder.distance = (TextView) convertView.findViewById(R.id.distance);
			holder.split = (TextView) convertView.findViewById(R.id.split);
			holder.height = (TextView) convertView.findViewById(R.id.height);
			holder.sex_image = (TextView) convertView.findViewById(R.id.sex_age_tv);
			holder.age = (TextView) convertView.findViewById(R.id.age);
			holder.goodSpiltTv = (TextView) convertView.findViewById(R.id.split2);
			holder.good = (TextView) convertView.findViewById(R.id.good);
			holder.videoCredificationImg = (ImageView)convertView.findViewById(R.id.videoCredificationImg);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		// position is below getCount, so it indexes entities directly; a null entry leaves the row
		// as it was last bound.
		final UserDetailEntity detailEntity = entities.get(position);
		if(detailEntity !=null){
			// With no face URL, the image view keeps whatever a recycled row last showed.
			if(detailEntity.getFace() != null){
				ImageLoaderSync.getInstance().displayImage(detailEntity.getFace(), holder.faceImg, CityLoveApplication.getGlobalImgOptions());
			}
			
			// The unread-count badge that comes with the shared layout is always hidden in this
			// list.
			holder.newMsgTotalTv.setVisibility(View.GONE);
			holder.nicknameTv.setText(detailEntity.getNickname());
			holder.lstContentTv.setText(detailEntity.getSign());
			// The separator before the time shows only when distance is present and the time is
			// non-blank.
			if(detailEntity.getDistance() != null && detailEntity.getTime() != null && detailEntity.getTime().trim().length() > 0){
				holder.spiltTimeTv.setVisibility(View.VISIBLE);
			} else {
				holder.spiltTimeTv.setVisibility(View.GONE);
			}
			holder.lstUpTimeTv.setText(detailEntity.getTime());
			// Only a value of exactly 1 shows the video icon; any other value hides it.
			if(detailEntity.getVideo() == 1){
				//显示视频认证icon
				holder.videoCredificationImg.setVisibility(View.VISIBLE);
			}else{
				//隐藏视频认证icon
				holder.videoCredificationImg.setVisibility(View.GONE);
			}
			holder.distance.setText(detailEntity.getDistance());
			// A height of "0" counts as unknown; "170" is shown as "170cm".
			if(detailEntity.getHeight() != null && !"0".equals(detailEntity.getHeight())){
				holder.split.setVisibility(View.VISIBLE);
				holder.height.setVisibility(View.VISIBLE);
				holder.height.setText(detailEntity.getHeight()+ "cm");
			}else{
				holder.split.setVisibility(View.GONE);
				holder.height.setVisibility(View.GONE);
			}
			// "1" is male; unknown sex defaults to male
			if(detailEntity.getSex() == null){
				// The default is written back into the entity, so later binds and any other reader
				// of it see "1".
				detailEntity.setSex("1");
			}
			if(detailEntity.getSex().equals("1")){
				holder.sex_image.setBackgroundResource(R.drawable.sex_male);
			}else{
				holder.sex_image.setBackgroundResource(R.drawable.sex_female);
			}

			holder.sex_image.setText(detailEntity.getAge()+"");
			holder.age.setText(detailEntity.getAge());
			if(detailEntity.getGood() != null && !detailEntity.getGood().equals("")){
				holder.goodSpiltTv.setVisibility(View.VISIBLE);
				holder.good.setVisibility(View.VISIBLE);
				holder.good.setText(detailEntity.getGood());
			}else{
				holder.good.setVisibility(View.GONE);
				holder.goodSpiltTv.setVisibility(View.GONE);
			}

			Trace.d("detailentity vip:" + detailEntity.getVip());
			// Any VIP level above zero shows the VIP icon.
			if (detailEntity.getVip() > 0) {
				holder.vipImg.setVisibility(View.VISIBLE);
			} else {
				holder.vipImg.setVisibility(View.GONE);
			}
			
			// The credit icon appears from 100 upward, so 99 hides it and 100 shows it.
			if (detailEntity.getCredit() >= 100) {
				holder.creditImg.setVisibility(View.VISIBLE);
			} else {
				holder.creditImg.setVisibility(View.GONE);
			}
			
			holder.split.setVisibility(View.GONE);
			holder.goodSpiltTv.setVisibility(View.GONE);
			holder.good.setVisibility(View.GONE);
			holder.height.setVisibility(View.GONE);
			holder.age.setVisibility(View.GONE);
			
		}
		return convertView;
	}
	
	/**
	 * Per-row cache of child views, stored as the row's tag so that findViewById runs only once
	 * per inflated row.
	 */
	class ViewHolder {
		RoundImageView faceImg;		
		TextView newMsgTotalTv;
		TextView nicknameTv;
		TextView spiltTimeTv;
		TextView lstUpTimeTv;
		ImageView vipImg;
		ImageView creditImg;
		TextView lstContentTv;
		TextView distance;
		TextView split;
		TextView height;
		TextView sex_image;
		TextView age;
		TextView goodSpiltTv;
		TextView good;
		ImageView videoCredificationImg;
	}

}

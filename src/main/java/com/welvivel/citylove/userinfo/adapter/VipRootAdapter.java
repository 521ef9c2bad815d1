/*
 * Displays VIP privilege entries, one row each with an icon loaded from the entity's image
 * address, a title, a description and a divider line. setEntities stores the list by reference and
 * the caller notifies the adapter, while getView reuses inflated rows through a ViewHolder kept in
 * the row's tag.
 */
package com.welvivel.citylove.userinfo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvalia.utils.ImageLoaderSync;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.entity.VipRootInfoEntity;

import java.util.ArrayList;

public class VipRootAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * While null, getCount reports zero rows.
	 */
	private ArrayList<VipRootInfoEntity> entities;
	
	public VipRootAdapter(Context mContext) {
		super();
		this.mContext = mContext;
	}
	public void setEntities(ArrayList<VipRootInfoEntity> entities) {
		this.entities = entities;
	}

	@Override
	public int getCount() {
		return entities != null ? entities.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private ViewHolder holder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Recycled rows already hold their ViewHolder, so only new rows are inflated and looked
		// up.
		if(convertView != null && convertView.getTag() != null){
			holder = (ViewHolder)convertView.getTag();
		}else{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.vip_root_instr_item, null);
			holder.iconImg = (ImageView)convertView.findViewById(R.id.iconImg);
			holder.rootNameTv = (TextView)convertView.findViewById(R.id.rootNameTv);
			holder.rootInstrTv = (TextView)convertView.findViewById(R.id.rootInstrTv);
			holder.lineImg = (ImageView)convertView.findViewById(R.id.lineImg);
			convertView.setTag(holder);
		}
		
		VipRootInfoEntity entity = entities.get(position);
		// Called on every bind with the row's current entity, so a reused ImageView is pointed at
		// the new icon using the application-wide image options.
		ImageLoaderSync.getInstance().displayImage(entity.getImg(), holder.iconImg, CityLoveApplication.getGlobalImgOptions());
		holder.rootNameTv.setText(entity.getTitle());
		holder.rootInstrTv.setText(entity.getMemo());
		
		// Only the last row hides the divider; the else branch brings it back on recycled rows
		// that were last before.
		if(position== entities.size()-1)
			holder.lineImg.setVisibility(View.GONE);
		else
			holder.lineImg.setVisibility(View.VISIBLE);
		
		return convertView;
	}
	
	
	class ViewHolder{
		ImageView iconImg;
		TextView rootNameTv;
		TextView rootInstrTv;
		ImageView lineImg;
	}
}

/*
 * Binds strings of the form title:content to rows, showing the part before the first colon as the
 * title and the next part as the content. When someone else's space is shown and isShowMore is
 * false, one extra last row hides the content layout and shows a more area, whose click calls
 * onProfectUser on the ShowUserMoreListener. setUserInfoLst sets the list and both flags together,
 * and the caller must notify the adapter afterwards, since getCount and getView both read these
 * three fields.
 */
package com.welvivel.citylove.userinfo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalia.utils.Trace;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.listener.ShowUserMoreListener;

import java.util.ArrayList;

public class UserSpaceInfoAdapter extends BaseAdapter{
	private boolean isShowMore; // 是否是已查看
	/**
	 * True when the space belongs to the viewer; no more row is appended then.
	 */
	private boolean isSelfSpace;
	private Context context;
	private ArrayList<String> userInfoLst;
	private ShowUserMoreListener showMoreListener;
	
	public UserSpaceInfoAdapter(Context context, ShowUserMoreListener listener){
		this.context = context;
		this.showMoreListener = listener;
	}
	
	public void setUserInfoLst(ArrayList<String> userInfoLst, boolean isShowMore, boolean isSelfSpace){
		this.userInfoLst = userInfoLst;
		this.isShowMore = isShowMore;
		this.isSelfSpace = isSelfSpace;
	}

	@Override
	public int getCount() {
		// A null or empty list yields 0 rows, with no more row. Otherwise the more row adds one: 4
		// strings for another user's space with isShowMore false give 5 rows, and the fifth is
		// position 4, which equals the list size.
		return userInfoLst != null && userInfoLst.size() > 0 ? (isSelfSpace || isShowMore ? userInfoLst.size() : userInfoLst.size()+1) : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	private ViewHolder holder;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView != null && convertView.getTag() != null){
			holder = (ViewHolder)convertView.getTag();
		 }else{
			 holder = new ViewHolder();
			 convertView = LayoutInflater.from(context).inflate(R.layout.user_space_public_info_item, null);
			 holder.contentLayout = (LinearLayout)convertView.findViewById(R.id.contentLayout);
			 holder.moreLy = (LinearLayout)convertView.findViewById(R.id.more_ly);
			 holder.userSpaceTitle = (TextView)convertView.findViewById(R.id.userSpaceTitle);
			 holder.userContentTv = (TextView)convertView.findViewById(R.id.usedContentTv);
			 convertView.setTag(holder);
		 }
		
		// 最后一项为"查看更多"
		if(!isSelfSpace && !isShowMore && position == userInfoLst.size()){
			holder.contentLayout.setVisibility(View.GONE);
			holder.moreLy.setVisibility(View.VISIBLE);
			holder.moreLy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMoreListener.onProfectUser();
				}
			});
		}else{
			String content = userInfoLst.get(position);
			// Both layouts are set on every bind because a recycled row may have been the more row
			// before.
			holder.contentLayout.setVisibility(View.VISIBLE);
			holder.moreLy.setVisibility(View.GONE);
			// Each entry needs at least one colon, since contents[1] is read. With limit -1 an
			// entry such as Age: still splits into two parts, the second one empty, and any text
			// after a second colon is not shown.
			String[] contents = content.split(":", -1);
			
			
			Trace.d("position:"+position+" content:"+content);
			holder.userSpaceTitle.setText(contents[0]);
			holder.userContentTv.setText(contents[1]);
		}
		
		
		return convertView;
	}
	
	class ViewHolder {
		LinearLayout contentLayout;
		LinearLayout moreLy;
		TextView userSpaceTitle;
		TextView userContentTv;
	}

	
}

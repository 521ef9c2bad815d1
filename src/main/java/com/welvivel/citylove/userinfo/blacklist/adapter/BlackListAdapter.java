/*
 * Turns a list of BlackListDetailBean entries into list rows, each showing avatar, nickname,
 * account and a sex badge that carries the age. Row views are inflated once and then recycled
 * through a ViewHolder stored as the view's tag. Each row's button opens a dialog with one option.
 * Choosing that option casts the adapter's context to BlackListActivity and calls its delete with
 * the row position, so the adapter must be built with that activity as its context.
 */
package com.welvivel.citylove.userinfo.blacklist.adapter;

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
import com.welvivel.citylove.userinfo.blacklist.BlackListActivity;
import com.welvivel.citylove.userinfo.blacklist.entity.BlackListDetailBean;
import com.welvivel.citylove.userinfo.view.RoundImageView;
import com.welvivel.citylove.view.SimpleListDialog;

import java.util.ArrayList;

public class BlackListAdapter extends BaseAdapter  {
	/**
	 * Reassigned on every getView call, so it only points at the holder of the row being bound at
	 * that moment.
	 */
	private ViewHolder holder;
	private ArrayList<BlackListDetailBean> entities;
	private Context context;
	public BlackListAdapter(Context context) {
		this.context = context;
	}
	/**
	 * Keeps the given list reference as is; getCount and getView read it on every call.
	 */
	public void setEntities(ArrayList<BlackListDetailBean> entities) {
		this.entities = entities;
	}
	@Override
	public int getCount() {
		// A null or empty list gives zero rows, so no row is ever requested from a missing list.
		return (entities!=null&&entities.size()>0)?entities.size():0;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view that already carries a holder is reused without inflating it or looking
		// up its children again.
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
			holder.firstText = (TextView) convertView.findViewById(R.id.age);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.modifyButton = (Button) convertView
					.findViewById(R.id.modify_button);
			holder.distance = (TextView) convertView
					.findViewById(R.id.distance);
			holder.sex=(TextView)convertView.findViewById(R.id.sex_age_tv);
			holder.sign=(TextView)convertView.findViewById(R.id.sign);
			// The divider in the shared row layout is hidden once, when the view is first
			// inflated.
			convertView.findViewById(R.id.split).setVisibility(View.GONE);
			convertView.setTag(holder);
		}

		BlackListDetailBean entity = entities.get(position);
		if (entity != null){
			ImageLoaderSync.getInstance().displayImage(entity.getFace(),
					holder.headImg, CityLoveApplication.getGlobalImgOptions());
			holder.nickNameTv.setText(entity.getNickname()+"");
			holder.firstText.setText(entity.getAccount()+" ");
			// These fields are cleared on every bind so that a recycled row keeps no text from the
			// entry it showed before.
			holder.time.setText("");
			holder.distance.setText("");
			holder.sign.setText("");
			// Sex "1" selects the male badge; any other value selects the female one.
			if(entity.getSex().equals("1")){
				holder.sex.setBackgroundResource(R.drawable.sex_male);
			}else{
				holder.sex.setBackgroundResource(R.drawable.sex_female);
			}
			// A null or blank age shows as empty text instead of the age left over from a recycled
			// row.
			if(entity.getAge()!=null&&entity.getAge().trim().length()>0){
				holder.sex.setText(entity.getAge());
			}else{
				holder.sex.setText("");
			}
			// Option list with a single entry, so index 0 is the only index the dialog can report.
			final String[] codes = new String[1];
			codes[0] = "删除";
			holder.modifyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final SimpleListDialog mDialog=new SimpleListDialog(context);
					mDialog.setTitle("提示");
					mDialog.setTitleLineVisibility(View.GONE);
					mDialog.setAdapter(new SimpleListDialogAdapter(context, codes));
					mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
						@Override
						public void onItemClick(int itemPosition) {
							if (0 == itemPosition) {
								BlackListActivity blackListActivity=(BlackListActivity)context;
								// position is captured as final at bind time, so the delete acts
								// on the row this button was bound to.
								blackListActivity.delete(position);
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
		RoundImageView headImg;
		TextView nickNameTv;
		TextView firstText;
		TextView time, distance,sex,sign;
		Button modifyButton;
	}

}

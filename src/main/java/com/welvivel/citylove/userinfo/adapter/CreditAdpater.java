/*
 * Shows a list of credit tasks, one row per CreditEntity, each with its title, the credit it adds
 * prefixed with a plus sign, a completion button and a divider line. The caller passes the list to
 * setEntities and then notifies the adapter, and getView reuses rows through a ViewHolder stored
 * as the row's tag. Tapping the button of a task whose status is 0 hands that entity to
 * DoTaskListener, so the hosting screen decides how the task is done.
 */
package com.welvivel.citylove.userinfo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.entity.CreditEntity;

import java.util.ArrayList;

public class CreditAdpater extends BaseAdapter{
	/**
	 * Held by reference, not copied; while it is null getCount reports zero rows.
	 */
	private ArrayList<CreditEntity> entities;
	private Context mContext;
	
	public CreditAdpater(Context mContext, DoTaskListener listener) {
		super();
		this.mContext = mContext;
		this.listener = listener;
	}
	/**
	 * Only replaces the reference and does not notify, so the caller must call
	 * notifyDataSetChanged to redraw.
	 */
	public void setEntities(ArrayList<CreditEntity> entities) {
		this.entities = entities;
	}

	@Override
	public int getCount() {
		return entities != null ? entities.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the entity, so callers index the list
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	private DoTaskListener listener;
	/**
	 * A single holder shared by all getView calls; it only points at the row being bound at that
	 * moment.
	 */
	private ViewHolder holder;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row carries its holder as its tag, so inflation and view lookups run only for
		// new rows.
		if(convertView != null && convertView.getTag() != null){
			holder = (ViewHolder)convertView.getTag();
		}else{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.credit_item, null);
			holder.creditTaskTv = (TextView)convertView.findViewById(R.id.creditTaskTv);
			holder.creditIncreaseValueTv = (TextView)convertView.findViewById(R.id.creditIncreaseValueTv);
			holder.completeBtn = (Button)convertView.findViewById(R.id.completeBtn);
			holder.lineImg = (ImageView)convertView.findViewById(R.id.lineImg);
			convertView.setTag(holder);
		}
		
		holder.creditTaskTv.setText(entities.get(position).getTitle());
		holder.creditIncreaseValueTv.setText("+"+entities.get(position).getCredit());
		// Status 0 marks an unfinished task, which gets the active background and a click
		// listener; any other status gets the finished background and a null listener, so a
		// recycled row cannot fire for an earlier task.
		if(entities.get(position).getStatus() == 0){
			holder.completeBtn.setBackgroundResource(R.drawable.completion_btn);
			holder.completeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is captured as final, and the entity is read from the list at click
					// time.
					listener.onDoTask(entities.get(position));
				}
			});
		}else{
			holder.completeBtn.setBackgroundResource(R.drawable.completion_finish_btn);
			holder.completeBtn.setOnClickListener(null);
		}
		
		// Only the last row hides its divider; for example, with 3 tasks only position 2 hides it.
		// The else branch restores the divider on recycled rows.
		if(position == entities.size()-1){
			holder.lineImg.setVisibility(View.GONE);
		}else{
			holder.lineImg.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	class ViewHolder{
		TextView creditTaskTv;
		TextView creditIncreaseValueTv;
		Button completeBtn;
		ImageView lineImg;
	}
	
	//做任务监听
	public interface DoTaskListener{
		void onDoTask(CreditEntity entity);
	}
}

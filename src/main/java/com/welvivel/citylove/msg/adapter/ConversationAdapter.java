/*
 * Binds a list of conversation entries to rows of a ListView, showing each peer's avatar,
 * nickname, last message, time, profile badges and, for messages the current user sent, a delivery
 * or read label with an unread count. getView builds or reuses a row through a ViewHolder stored
 * as the view's tag. It tags the read-state and unread-count views with the entry's mid plus a
 * suffix. updateMsgReadState later finds those two views by tag and re-runs the same status logic,
 * so a single row can be refreshed without rebinding the whole list. setEntities must be called
 * before the list asks for rows, since getView reads from that list.
 */
package com.welvivel.citylove.msg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.utils.EmoticonManager;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.userinfo.view.RoundImageView;

import java.util.ArrayList;

/**
 * 当前会话adapter
 */
@SuppressLint("ResourceAsColor")
public class ConversationAdapter extends BaseAdapter {
	/**
	 * Holder of the row currently being bound; it is overwritten on every getView call, so it is
	 * only meaningful during that call.
	 */
	private ViewHolder holder;
	private Context context;
	private ListView listView;

	/**
	 * Suffixes appended to a message id to build unique view tags, so the status views of
	 * different rows can be told apart by findViewWithTag.
	 */
	private final static String READ_SIGNAL = "_READ_SIGNAL";
	private final static String NEW_MSG_TOTAL_SIGNAL = "_NEW_MSG_TOTAL_SIGNAL";

	/**
	 * Backing data set by setEntities; the adapter keeps the caller's list reference instead of
	 * copying it.
	 */
	private ArrayList<DBChatLstEntity> entities;

	public ConversationAdapter(Context context, ListView listView) {
		this.context = context;
		this.listView = listView;

	}

	public void setEntities(ArrayList<DBChatLstEntity> entities) {
		this.entities = entities;
	}

	@Override
	public int getCount() {
		// A null or empty list both report zero rows, so the ListView never calls getView before
		// entities is set.
		return (entities != null && entities.size() > 0) ? entities.size() : 0;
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
		// Reuses the recycled row only if it carries a holder; otherwise inflates a fresh layout
		// and caches its child views in a new holder.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.chat_msg_list_item, null);

			holder.faceImg = (RoundImageView) convertView
					.findViewById(R.id.head);
			holder.newMsgTotalTv = (TextView) convertView
					.findViewById(R.id.newMstTotalTv);
			holder.nicknameTv = (TextView) convertView
					.findViewById(R.id.nicknameTv);
			holder.lstUpTimeTv = (TextView) convertView
					.findViewById(R.id.lstUpTimeTv);
			holder.readStateTv = (TextView) convertView
					.findViewById(R.id.readStateTv);
			holder.lstContentTv = (TextView) convertView
					.findViewById(R.id.lstContentTv);
			holder.timeSpiltTv = (TextView) convertView
					.findViewById(R.id.split0);

			holder.distance = (TextView) convertView
					.findViewById(R.id.distance);
			holder.height = (TextView) convertView.findViewById(R.id.height);
			holder.sex_image = (TextView) convertView
					.findViewById(R.id.sex_age_tv);
			holder.spilt = (TextView) convertView.findViewById(R.id.split);
			holder.spilt2 = (TextView) convertView.findViewById(R.id.split2);
			holder.age = (TextView) convertView.findViewById(R.id.age);
			holder.good = (TextView) convertView.findViewById(R.id.good);
			holder.vipImg = (ImageView) convertView.findViewById(R.id.vipImg);
			holder.creditImg = (ImageView) convertView
					.findViewById(R.id.creditLevelImg);
			holder.videoCredificationImg = (ImageView) convertView
					.findViewById(R.id.videoCredificationImg);
			convertView.setTag(holder);
		}
		// position is always below getCount, so entities is non-null here; a null entry leaves the
		// row showing whatever the recycled view held before.
		final DBChatLstEntity detailEntity = entities.get(position);
		if (detailEntity != null) {
			ImageLoaderSync.getInstance().displayImage(detailEntity.getFace(),
					holder.faceImg, CityLoveApplication.getGlobalImgOptions());
			// 按消息id打标签，便于之后按标签找回控件
			holder.readStateTv.setTag(detailEntity.getMid() + READ_SIGNAL);
			// For mid 42 the tags become "42_READ_SIGNAL" and "42_NEW_MSG_TOTAL_SIGNAL"; a
			// recycled row has its tags overwritten, so only the row now showing that message
			// answers to them.
			holder.newMsgTotalTv.setTag(detailEntity.getMid()
					+ NEW_MSG_TOTAL_SIGNAL);
			holder.nicknameTv.setText(detailEntity.getNickname());

			updateReadStateAndNewMsgTotal(detailEntity, holder.readStateTv,
					holder.newMsgTotalTv);
			// Prefixing an empty string turns the converted message into a String through toString
			// before it is set.
			holder.lstContentTv.setText(""
					+ EmoticonManager.getInstance(context).convertMsg(
							detailEntity.getMsg()));

			// The last time is parsed as a long and formatted by Utils.convertDate; null or blank
			// gives empty text, and a non-numeric value makes parseLong throw.
			if (detailEntity.getLstTime() != null
					&& detailEntity.getLstTime().trim().length() > 0) {
				holder.lstUpTimeTv.setText(Utils.convertDate(Long
						.parseLong(detailEntity.getLstTime())));
			} else {
				holder.lstUpTimeTv.setText("");
			}
			// The divider after the time is shown only when a distance exists and the time is
			// non-blank.
			if (detailEntity.getDistance() != null && detailEntity.getLstTime() != null
					&& detailEntity.getLstTime().trim().length() > 0) {
				holder.timeSpiltTv.setVisibility(View.VISIBLE);
			} else
				holder.timeSpiltTv.setVisibility(View.GONE);
			holder.distance.setText(detailEntity.getDistance());
			// A height of "0" is treated as unknown; "170" shows as "170cm".
			if (detailEntity.getHeight() != null && !detailEntity.getHeight().equals("0")) {
				holder.spilt.setVisibility(View.VISIBLE);
				holder.height.setVisibility(View.VISIBLE);
				holder.height.setText(detailEntity.getHeight() + "cm");
			} else {
				holder.spilt.setVisibility(View.GONE);
				holder.height.setVisibility(View.GONE);
			}
			// A missing sex is written back into the entity as "1", so that entry shows the male
			// background from then on.
			if(detailEntity.getSex() == null) detailEntity.setSex("1");
			if (detailEntity.getSex().equals("1")) {
				holder.sex_image.setBackgroundResource(R.drawable.sex_male);
			} else {
				holder.sex_image.setBackgroundResource(R.drawable.sex_female);
			}
			holder.sex_image.setText(detailEntity.getAge());
			// Empty or null good hides the field and its divider.
			if (detailEntity.getGood() != null
					&& !detailEntity.getGood().equals("")) {
				holder.spilt2.setVisibility(View.VISIBLE);
				holder.good.setVisibility(View.VISIBLE);
				holder.good.setText(detailEntity.getGood());
			} else {
				holder.good.setText("");
				holder.spilt2.setVisibility(View.GONE);
			}
			// A VIP value is shown only when it parses to a positive number, so "0" hides the icon
			// and a non-numeric string makes parseInt throw.
			if (detailEntity.getVip() != null
					&& detailEntity.getVip().trim().length() > 0
					&& Integer.parseInt(detailEntity.getVip()) > 0) {
				holder.vipImg.setVisibility(View.VISIBLE);
			} else
				holder.vipImg.setVisibility(View.GONE);

			// The credit icon needs a parsed value of at least 100, so "99" hides it and "100"
			// shows it.
			if (detailEntity.getCredit() != null
					&& detailEntity.getCredit().trim().length() > 0
					&& Integer.parseInt(detailEntity.getCredit()) >= 100) {
				holder.creditImg.setVisibility(View.VISIBLE);
			} else
				holder.creditImg.setVisibility(View.GONE);


			holder.spilt.setVisibility(View.GONE);
			holder.spilt2.setVisibility(View.GONE);
			holder.good.setVisibility(View.GONE);
			holder.height.setVisibility(View.GONE);
			holder.age.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 更新消息阅读状态和新消息数
	 * 
	 * @param readStateTv
	 * @param newMsgTv
	 */
	private void updateReadStateAndNewMsgTotal(DBChatLstEntity detailEntity,
			TextView readStateTv, TextView newMsgTv) {
		// All three must be present; when updateMsgReadState cannot find a row's views, for
		// example because it is scrolled out of view, nothing is changed.
		if (readStateTv != null && newMsgTv != null
				&& CityLoveApplication.getUserInfo() != null) {
			// 新消息数更新
			if (newMsgTv != null) {
				// Any nonzero count, including a negative one, is shown as text.
				if (detailEntity.getNewMsgTotal() != 0) {
					newMsgTv.setText("" + detailEntity.getNewMsgTotal());
					newMsgTv.setVisibility(View.VISIBLE);
				} else
					newMsgTv.setVisibility(View.GONE);
			}
			// 消息状态
			if (String.valueOf(detailEntity.getSendUid()).equals(
					CityLoveApplication.getUserInfo().getUid())) {// 发消息，显示消息状态
				readStateTv.setVisibility(View.VISIBLE);
				// Any send state other than 2 or 1, such as 0, falls through to the red failure
				// label.
				if (detailEntity.getSendState() == 2) {// 成功
					if (detailEntity.getIs_read() == 1) {
						// 更新同会话用户其他消息阅读状态
						MsgDetailDBManager.getInstance().updatePartReadState(
								detailEntity.getMid());
						readStateTv.setText("已读");
						readStateTv
								.setBackgroundResource(R.drawable.is_read_yes_bg);
						readStateTv.setTextColor(CityLoveApplication.mContext
								.getResources().getColor(
										R.color.already_read_font_color));
					} else {
						readStateTv.setText("送达");
						readStateTv
								.setBackgroundResource(R.drawable.is_read_no);
						readStateTv.setTextColor(CityLoveApplication.mContext
								.getResources().getColor(
										R.color.no_read_font_color));
					}
				} else if (detailEntity.getSendState() == 1) {// 发送中
					readStateTv.setText("发送中");
					readStateTv.setBackgroundResource(R.drawable.is_read_no);
					readStateTv.setTextColor(CityLoveApplication.mContext
							.getResources().getColor(
									R.color.no_read_font_color));
				} else {
					readStateTv.setText("发送失败");
					readStateTv.setBackgroundResource(R.drawable.is_read_no);
					readStateTv.setTextColor(CityLoveApplication.mContext
							.getResources().getColor(R.color.red));
				}
			} else
				readStateTv.setVisibility(View.GONE);
		}
	}

	/**
	 * 更新单个消息状态
	 */
	public void updateMsgReadState(final DBChatLstEntity entity) {
		// Looks up the two tagged views of this entry's row inside the ListView and reapplies the
		// status logic; nothing else in the row is refreshed.
		if (entity != null) {
			TextView readStateTv = null;
			TextView newMsgTotalTv = null;
			if (entity != null) {
				readStateTv = (TextView) listView.findViewWithTag(entity
						.getMid() + READ_SIGNAL);
				newMsgTotalTv = (TextView) listView.findViewWithTag(entity
						.getMid() + NEW_MSG_TOTAL_SIGNAL);
			}
			updateReadStateAndNewMsgTotal(entity, readStateTv, newMsgTotalTv);
		}
	}

	/**
	 * Cached child views of one row, stored as the row's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	class ViewHolder {
		RoundImageView faceImg;
		TextView nicknameTv;
		TextView newMsgTotalTv;
		TextView lstUpTimeTv;
		TextView readStateTv;
		TextView lstContentTv;
		TextView timeSpiltTv;

		TextView distance;
		TextView height;
		TextView sex_image;
		TextView spilt;
		TextView spilt2;
		TextView age;
		TextView good;
		ImageView vipImg;
		ImageView creditImg;
		ImageView videoCredificationImg;
	}

}

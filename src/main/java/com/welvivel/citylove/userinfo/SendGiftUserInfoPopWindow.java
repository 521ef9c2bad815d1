/*
 * Popup that shows the sender of a received gift (head image, nickname, sex and age, distance and
 * send time) anchored below the tapped gift image. The constructor inflates the layout and looks
 * up all views once. setSendGiftUserInfo must be called before show so that the fields and the
 * click target hold the right entity. show chooses a left or right arrow layout from the anchor's
 * horizontal position. Tapping the content closes the popup and opens the sender's user space.
 */
package com.welvivel.citylove.userinfo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.entity.SendGiftUserInfoEntity;

public class SendGiftUserInfoPopWindow {

	private Activity context;
	private PopupWindow mPopupWindow;
	private SendGiftUserInfoEntity sendGiftUserInfoEntity;
	private View popView;
	private ImageView headImg;
	private TextView sendGiftNameTv;
	private TextView sex_age_tv;
	private TextView distance;
	private TextView gift_send_time_tv;
	private LinearLayout gift_send_layout;
	
	public SendGiftUserInfoPopWindow(Activity context) {
		this.context = context;

		popView = LayoutInflater.from(context).inflate(
				R.layout.send_gift_pop_view, null);
		mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setAnimationStyle(R.style.AnimTop2);
		// Touches outside the popup dismiss it.
		mPopupWindow.setOutsideTouchable(true);

		headImg = (ImageView) popView.findViewById(R.id.user_head_img);
		sendGiftNameTv = (TextView) popView.findViewById(R.id.gift_send_name_tv);
		sex_age_tv = (TextView) popView.findViewById(R.id.sex_age_tv);
		distance = (TextView) popView.findViewById(R.id.distance);
		gift_send_time_tv = (TextView) popView.findViewById(R.id.gift_send_time_tv);
		gift_send_layout = (LinearLayout)popView.findViewById(R.id.gift_send_layout);
		
		// Uses whichever entity was set last, so a tap here needs setSendGiftUserInfo to have run
		// first.
		popView.findViewById(R.id.gift_send_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
					UserSpaceActivity.startUserSpaceUI(SendGiftUserInfoPopWindow.this.context, sendGiftUserInfoEntity.getUid(), sendGiftUserInfoEntity.getNickname());
				}
				
			}
		});

	}

	public void setSendGiftUserInfo(SendGiftUserInfoEntity entity) {
		// A null entity is ignored and the previous sender's data stays on screen.
		if (entity != null) {
			sendGiftUserInfoEntity = entity;
			setViewData();
		}
	}
	
	private void setViewData(){
		if (headImg != null) {
			ImageLoaderSync.getInstance().displayImage(
					sendGiftUserInfoEntity.getFace(), headImg);
			sendGiftNameTv.setText(Utils.trans(R.string.send_gift_name_str, sendGiftUserInfoEntity.getNickname()));
			// Sex 1 picks the male badge; any other value gets the female one.
			if (sendGiftUserInfoEntity.getSex() == 1) {
				sex_age_tv.setBackgroundResource(R.drawable.sex_male);
			} else {
				sex_age_tv.setBackgroundResource(R.drawable.sex_female);
			}
			// Age is turned into a string so setText takes it as text rather than as a resource
			// id.
			sex_age_tv.setText(sendGiftUserInfoEntity.getAge()+"");
			distance.setText(sendGiftUserInfoEntity.getDistance());
			gift_send_time_tv.setText(Utils.trans(R.string.send_gift_time_str, sendGiftUserInfoEntity.getTime()));
	}
	}
	
	public void dismiss(){
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}

	public void show(View view) {
		int[] loaction = new int[2];
		view.getLocationInWindow(loaction);
		int x = loaction[0];
		Trace.d("x:"+x+" width:"+MobileConfig.getMobileConfig(context).getWidth());
		int width = MobileConfig.getMobileConfig(context).getWidth();
		// An anchor in any of the first three quarters of the screen gets the left-aligned layout;
		// only one starting in the last quarter gets the right-hand one. Example: on a 1080-pixel
		// screen, x = 900 is at or past 810, so the right margin becomes 1080/8 - 10 = 125.
		if (x <   width/ 4) {
			Trace.d("1");
			setLeftLayout();
		}else if(x >= width/4 && x < width/2){
			Trace.d("2");
			setLeftLayout();
		}else if(x >= width/2 && x < width*3/4){
			Trace.d("3");
			setLeftLayout();
		}else{
			Trace.d("4");
			if (gift_send_layout != null) {
				LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParam.setMargins(0, 0, width/8 - 10, 0);
				gift_send_layout.setLayoutParams(layoutParam);
				gift_send_layout.setBackgroundResource(R.drawable.send_gift_pop_bg_right);
			}
		}
		
		// Layout params and background are set before showing, so each show redraws the arrow side
		// for the new anchor.
		mPopupWindow.showAsDropDown(view);
	}

	private void setLeftLayout(){
		if (gift_send_layout != null) {
			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Fixed 20-pixel left margin with the left-pointing background.
			layoutParam.setMargins(20, 0, 0, 0);
			gift_send_layout.setLayoutParams(layoutParam);
			gift_send_layout.setBackgroundResource(R.drawable.send_gift_pop_bg);
		}
	}

}

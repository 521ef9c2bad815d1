/*
 * Loads the user's invite code and invite counts from the server, shares the code through
 * ShareHelper, and uses the title bar's right button to trade invites for VIP status.
 * inviteCodeStr stays null until the load succeeds, so the invite button does nothing before then.
 * The Tencent instance exists so that activity results from a QQ share can be handed back to its
 * SDK.
 */
package com.welvivel.citylove.userinfo;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.userinfo.invite.entity.InviteInfoEntity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.wxapi.ShareHelper;
import com.tencent.tauth.Tencent;

public class InviteActivity extends BaseFragmentActivity implements View.OnClickListener,TitleNavView.TitleListener{
	private Tencent mTencent;
	private ShareHelper shareDialog;
	/**我的邀请码**/
	private TextView inviteCodeTv;
	/**邀请人数**/
	private TextView inviteTotalTv;
	/**还可以邀请的人数**/
	private TextView inviteNumTv;
	
	private String inviteCodeStr;
	
	/**
	 * Both come from loadInviteUrl and are read by exchangeVip to work out the count shown after
	 * an exchange.
	 */
	private int inviteTotals,inviteNums;

	@Override
	protected void setContentView() {
		setContentView(R.layout.invite_layout);
		// The right button labelled for exchange triggers onTopRightEvent, which calls
		// exchangeVip.
		new TitleNavView(findViewById(R.id.topLayout), "邀请", this,true,false).setRightBtnText("兑换");
		
		findViewById(R.id.inviteBtn).setOnClickListener(this);
		inviteCodeTv = (TextView)findViewById(R.id.inviteCodeTv);
		inviteTotalTv = (TextView)findViewById(R.id.inviteTotalTv);
		inviteNumTv = (TextView)findViewById(R.id.inviteNumTv);
		inviteNumTv.setOnClickListener(this);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
	}

	@Override
	protected void initializeViews() {
	}

	@Override
	protected void initializeData() {
		loadInviteUrl();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		exchangeVip();
	}
	
	@Override
	public void onClick(View v) {
		// Taps that come too close together are dropped, so one double tap cannot open two share
		// dialogs or two activities.
		if(!BtnClickUtils.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.inviteBtn:
				if(inviteCodeStr!=null)
					doInvite();
				break;
			case R.id.inviteNumTv:
				startActivity(new Intent(InviteActivity.this,InviteUserActivity.class));
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mTencent != null) {
			// Passes the result to the Tencent SDK, which needs it to deliver share callbacks for
			// QQ.
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void doInvite(){
		// One ShareHelper is kept and reused; the invite settings are applied again on each tap,
		// and show is skipped while it is already open.
		if(shareDialog==null)
		shareDialog = new ShareHelper(this);
		shareDialog.setInvite(true);
		shareDialog.setInviteCodeStr(inviteCodeStr);
		shareDialog.setShareTitle(Utils.trans(R.string.app_name)+"-邀请");
		if(!shareDialog.isShowing()){
			shareDialog.show();
		}
	}
	
	private void loadInviteUrl(){
		RequestInformation request = new RequestInformation("http://api.example/invite", "GET");
		request.setCallback(new JsonCallback<InviteInfoEntity>() {
			@Override
			public void onCallback(InviteInfoEntity callback) {
				if(callback.getStat()==200){
					InviteActivity.this.inviteCodeStr = callback.getInvite_code();
					inviteCodeTv.setText(Utils.trans(R.string.invite_code_str,inviteCodeStr));
					inviteTotalTv.setText(Html.fromHtml(Utils.trans(R.string.invite_total_str, callback.getInvite_total())));
					// invite_total arrives as a string and is parsed, while invite_nums is already
					// an int.
					inviteTotals = Integer.parseInt(callback.getInvite_total());
					inviteNums = callback.getInvite_nums();
					inviteNumTv.setText(callback.getInvite_nums()+"");
				}else{
					Utils.showMessage(callback.getMsg());
				}
			}
			
			@Override
			public void onFailure(AppException e) {
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}
		}.setReturnType(InviteInfoEntity.class));
		request.execute();
	}
	
	private void exchangeVip(){
		RequestInformation request = new RequestInformation("http://api.example/invite/exchange", "GET");
		request.setCallback(new JsonCallback<ExchangeVipEntity>() {
			@Override
			public void onCallback(ExchangeVipEntity callback) {
				if(callback.getStat()==200){
					// The new count is inviteNums minus inviteTotals from the last load; for
					// example 5 and 3 show "2".
					inviteNumTv.setText((inviteNums-inviteTotals)+"");
					/**更新VIP状态**/
					CityLoveApplication.getUserInfo().setVip(callback.getVip());
					showExchangeVipDialog(callback.getMsg());
				}else{
					Utils.showMessage(callback.getMsg());
				}
			}
			
			@Override
			public void onFailure(AppException e) {
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}
		}.setReturnType(ExchangeVipEntity.class));
		request.execute();
	}
	
	private void showExchangeVipDialog(String msg){
		CustomDialog customDialog = new CustomDialog(this, new CustomDialogListener() {
			@Override
			public void onDialogClosed(int closeType) {}
		});
		customDialog.setCustomMessage(msg);
		customDialog.setCancelable(false);
		customDialog.setType(1);
		customDialog.show();
	}
	
	/**
	 * Exchange reply: the stat and msg read in exchangeVip plus the new VIP level.
	 */
	class ExchangeVipEntity extends BaseEntity{
		private int vip;

		public int getVip() {
			return vip;
		}

		public void setVip(int vip) {
			this.vip = vip;
		}
	}
}

/*
 * Lets the user convert coins into one of three targets chosen by an intent extra: diamonds, phone
 * credit or Q coins. The type is read in setContentView. initializeViews then builds the title
 * from it and shows the current profile and balances from CityLoveApplication.getUserInfo().
 * initializeData fetches the exchange options for that type, and setViewData binds them to the
 * list. A row's button exchanges at once for diamonds, but phone credit first checks phone binding
 * and Q coins first checks email binding; a failed check offers a dialog leading to
 * BindPromptActivity. A successful exchange writes the new balances into the shared user info and
 * refreshes both balance labels.
 */
package com.welvivel.citylove.userinfo.exchange;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.userinfo.exchange.entity.ExchangeAllEntity;
import com.welvivel.citylove.userinfo.exchange.entity.ExchangeEntity;
import com.welvivel.citylove.userinfo.setting.BindPromptActivity;
import com.welvivel.citylove.userinfo.setting.bindemail.entity.BindEmailEntity;
import com.welvivel.citylove.userinfo.setting.bindphone.entity.BindPhoneEntity;
import com.welvivel.citylove.userinfo.view.CircularImage;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,View.OnClickListener{
	private CircularImage headImg;
	private TextView userNameTv;
	private TextView sex_age_tv;
	private TextView myCoinsTv;
	private TextView myDiamondTv;
	private ListView exchangeLst;
	private TextView exchangeTitleTv;
	/**
	 * Replaced as a whole on each successful list request; the adapter is built on the first list
	 * it receives.
	 */
	private ArrayList<ExchangeEntity> exchangeEntities;
	private EnhancedQuickAdapter<ExchangeEntity> mAdapter;
	private int currType=0;//0 钻石类型 1 话费类型 2 qq币类型
	/**
	 * Callers put one of DIAMOND_TYPE, PHONE_MONEY_TYPE or QQCOINS_TYPE under this key.
	 */
	public static final String INTENT_TYPE_KEY="INTENT_TYPE_KEY";
	public static final int DIAMOND_TYPE=0;
	public static final int PHONE_MONEY_TYPE=1;
	public static final int QQCOINS_TYPE=2;
	/**
	 * These flags block a second binding check while one is in flight, so repeated taps send one
	 * request; both callback paths of that request reset the flag.
	 */
	private boolean isCheckPhone=false;
	private boolean isCheckEmail=false;
	/**
	 * currType must be read here, because initializeViews chooses the title from it; a missing
	 * extra falls back to DIAMOND_TYPE.
	 */
	@Override
	protected void setContentView() {
		currType=getIntent().getIntExtra(INTENT_TYPE_KEY, DIAMOND_TYPE);
		setContentView(R.layout.exchange_layout);
	}

	@Override
	protected void initializeViews() {
		// titlePrompt stays null for any type outside 0 to 2.
		String titlePrompt=null;
		if(currType==DIAMOND_TYPE){
			titlePrompt="兑换钻石";
		}else if(currType==PHONE_MONEY_TYPE){
			titlePrompt="兑换话费";
		}else if(currType==QQCOINS_TYPE){
			titlePrompt="兑换Q币";
		}
		new TitleNavView(findViewById(R.id.titleLayout), titlePrompt, this, true, false);
		headImg=(CircularImage)findViewById(R.id.iv_userhead);
		userNameTv=(TextView)findViewById(R.id.userNameTv);
		sex_age_tv=(TextView)findViewById(R.id.sex_age_tv);
		myCoinsTv=(TextView)findViewById(R.id.myCoinsTv);
		myDiamondTv=(TextView)findViewById(R.id.myDiamondTv);
		ImageLoaderSync.getInstance().displayImage(CityLoveApplication.getUserInfo().getFace(),headImg);
		userNameTv.setText(CityLoveApplication.getUserInfo().getNickname());
		// Sex here is an int, and 1 selects the male badge.
		if(CityLoveApplication.getUserInfo().getSex()==1){
			sex_age_tv.setBackgroundResource(R.drawable.sex_male);
		}else{
			sex_age_tv.setBackgroundResource(R.drawable.sex_female);
		}
		sex_age_tv.setText(CityLoveApplication.getUserInfo().getAge());
		myCoinsTv.setText(Utils.trans(R.string.my_coins_prompt, CityLoveApplication.getUserInfo().getCoins()));
		myDiamondTv.setText(Utils.trans(R.string.my_diamond_prompt, CityLoveApplication.getUserInfo().getDiamond()));
		exchangeLst=(ListView)findViewById(R.id.exchangeLst);
		exchangeTitleTv=(TextView)findViewById(R.id.exchangeTitleTv);
		exchangeTitleTv.setText(titlePrompt);
	}

	@Override
	protected void initializeData() {
		requestExchangeLst();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		
	}
	/**
	 * Sends currType as the type query parameter, so type 1 requests the phone credit options; a
	 * 200 stat stores the list and binds it, and any other stat shows the server's message.
	 */
	private void requestExchangeLst(){
		RequestInformation request=new RequestInformation("http://api.app.example/shop/convert?type="+currType, "GET");
		request.setCallback(new JsonCallback<ExchangeAllEntity>() {
			@Override
			public void onCallback(ExchangeAllEntity callback) {
				if (callback.getStat() == 200) {
					exchangeEntities=callback.getList();
					setViewData();
				}else {
					Utils.showMessage(callback.getMsg());
				}
			}
			@Override
			public void onFailure(AppException e) {
				// Failures are split into no network and any other error, each with its own
				// message.
				if (!Utils.checkNetworkIsAvailable()) {
					Utils.showMessage(Utils.trans(R.string.net_error));
				}else {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
				
			}
		}.setReturnType(ExchangeAllEntity.class));
		request.execute();
	}
	private void setViewData(){
		if(exchangeEntities!=null){
			// The first call creates the adapter and attaches it to the list; later calls only
			// swap the data into that adapter through replaceAll.
			if(mAdapter==null){
				mAdapter=new EnhancedQuickAdapter<ExchangeEntity>(this, R.layout.exchange_item, exchangeEntities) {
					@Override
					protected void convert(BaseAdapterHelper helper,final ExchangeEntity item,boolean itemChanged) {
						// For an item with coins 100 and num 10, the row reads "100 金币" and the
						// button shows "10".
						helper.setText(R.id.exchangeTitleTv, item.getCoins()+" 金币");
						helper.setText(R.id.exchangeBtn, item.getNum()+"");
						if(currType==PHONE_MONEY_TYPE){
							helper.setBackgroundRes(R.id.exchangeBtn, R.drawable.exchange_phone_bg_btn);
							helper.setCompoundDrawablesWithIntrinsicBounds(R.id.exchangeBtn, R.drawable.exchange_phone_icon, 0, 0, 0);
						}else if(currType==DIAMOND_TYPE){
							helper.setCompoundDrawablesWithIntrinsicBounds(R.id.exchangeBtn, R.drawable.money_diamon_btn_icon, 0, 0, 0);
							helper.setBackgroundRes(R.id.exchangeBtn, R.drawable.money_diamond_bg_btn);
						}else{
							helper.setCompoundDrawablesWithIntrinsicBounds(R.id.exchangeBtn,R.drawable.money_qqcoins_icon, 0, 0, 0);
							helper.setBackgroundRes(R.id.exchangeBtn, R.drawable.money_qqcoins_bg_btn);
						}
						helper.setOnClickListener(R.id.exchangeBtn, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only diamonds go straight to the exchange request; the other two
								// types go through a binding check first.
								if(currType==DIAMOND_TYPE){
									exchangeReq(item.getNum(),currType);
								}else if(currType==PHONE_MONEY_TYPE){
									checkPhone(item.getNum(),currType);
								}else{
									checkEmail(item.getNum());
								}
							}
						});
					}
				};
				exchangeLst.setAdapter(mAdapter);
			}else{
				mAdapter.replaceAll(exchangeEntities);
			}
		}
	}
	/**
	 * Chooses the endpoint from type, and any type other than 0 or 1 falls through to the Q coin
	 * endpoint. A progress dialog stays up until either callback closes it.
	 */
	private void exchangeReq(int num,int type){
		showProgressDialog("正在兑换，请稍后...");
		String exchangeUrl=null;
		if(type==DIAMOND_TYPE){
			exchangeUrl="http://api.app.example/shop/diamond?num="+num;
		}else if(type==PHONE_MONEY_TYPE){
			exchangeUrl="http://api.app.example/shop/telephone?num="+num;
		}else {
			exchangeUrl="http://api.app.example/shop/qcoins?num="+num;
		}
		RequestInformation request=new RequestInformation(exchangeUrl, "GET");
		request.setCallback(new StringCallback() {

			@Override
			public void onFailure(AppException e) {
				Utils.requestErrorTips();
				cancelProgressDialog();
			}

			@Override
			public void onCallback(String callback) {
				cancelProgressDialog();
				try {
					JSONObject jsonObj=new JSONObject(callback);
					// optInt returns 0 for a missing key, so diamond is only overwritten when the
					// response gives a nonzero value.
					if(jsonObj.optInt("stat")==200){
						CityLoveApplication.getUserInfo().setCoins(jsonObj.optInt("coins"));
						if(jsonObj.optInt("diamond")!=0){
							CityLoveApplication.getUserInfo().setDiamond(jsonObj.optInt("diamond"));
						}
						myCoinsTv.setText(Utils.trans(R.string.my_coins_prompt, CityLoveApplication.getUserInfo().getCoins()));
						myDiamondTv.setText(Utils.trans(R.string.my_diamond_prompt, CityLoveApplication.getUserInfo().getDiamond()));
					}
					// The server message is shown on success and on failure alike.
					Utils.showMessage(jsonObj.optString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		request.execute();
	}
	/**
	 * A phone_auth of "1" means the phone is verified and the exchange goes ahead; any other value
	 * shows the binding prompt, and a non-200 stat shows the server's message.
	 */
	private void checkPhone(final int num, final int type){
		if(!isCheckPhone){
			isCheckPhone=true;
			RequestInformation request=new RequestInformation("http://api.app.example/profile/phone", "GET");
			request.setCallback(new JsonCallback<BindPhoneEntity>() {
				@Override
				public void onCallback(BindPhoneEntity callback) {
					isCheckPhone=false;
					if (callback != null) {
						if (callback.getStat()==200) {
							if(callback.getPhone_auth().equals("1")){
								exchangeReq(num,type);
							}else{
								showPromptDialog("暂未验证您手机号,请先验证",type);
							}
						}else {
							Utils.showMessage(callback.getMsg());
						}
					}
				}

				@Override
				public void onFailure(AppException e) {
					isCheckPhone=false;
					Utils.requestErrorTips();
				}
			}.setReturnType(BindPhoneEntity.class));
			request.execute();
		}
	}
	/**
	 * An email_auth of "1" lets the exchange go ahead with currType; any other value shows the
	 * binding prompt.
	 */
	private void checkEmail(final int num){
		if(!isCheckEmail){
			isCheckEmail=true;
			RequestInformation request=new RequestInformation("http://api.app.example/profile/email", "GET");
			request.setCallback(new JsonCallback<BindEmailEntity>() {
				@Override
				public void onCallback(BindEmailEntity callback) {
					isCheckEmail=false;
					if (callback != null) {
						if (callback.getStat()==200) {
							if(callback.getEmail_auth().equals("1")){
								exchangeReq(num,currType);
							}else{
								showPromptDialog("暂未验证您QQ号,请先验证",currType);
							}
						}
					}
				}

				@Override
				public void onFailure(AppException e) {
					isCheckEmail=false;
					Utils.requestErrorTips();
				}
			}.setReturnType(BindEmailEntity.class));
			request.execute();
		}
	}

	/**
	 * Only the positive button acts: it opens BindPromptActivity with INTENT_BIND_KEY 0 for phone
	 * credit or 2 for Q coins. Any other type or close action just closes the dialog.
	 */
	private void showPromptDialog(String msg, final int type) {
		CustomDialog customDialog = new CustomDialog(this,new CustomDialogListener() {
			@Override
			public void onDialogClosed(int closeType) {
				switch (closeType) {
				case CustomDialogListener.BUTTON_POSITIVE:
					if(type==PHONE_MONEY_TYPE){
						Intent intent=new Intent(ExchangeActivity.this,BindPromptActivity.class);
						intent.putExtra("INTENT_BIND_KEY", 0);
						startActivity(intent);
					}else if(type==QQCOINS_TYPE){
						Intent intent=new Intent(ExchangeActivity.this,BindPromptActivity.class);
						intent.putExtra("INTENT_BIND_KEY", 2);
						startActivity(intent);
					}
					break;
				}
			}
		});
		customDialog.setCustomMessage(msg);
		customDialog.setCancelable(true);
		customDialog.setType(2);
		customDialog.show();
		
	}

}

/*
 * Shows the user's shop screen, filling the avatar, nickname, sex badge, age and coin and diamond
 * balances at once from the application's cached user info. A GET to the shop endpoint then
 * refreshes the two balances in the cache and on screen. initializeViews must run before
 * initializeData, because the request callback writes to the views it binds. Row taps open
 * ExchangeActivity with a type code, the exchange log, or a web page for real gifts.
 */
package com.welvivel.citylove.userinfo.shoping;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.userinfo.exchange.ExchangeActivity;
import com.welvivel.citylove.userinfo.exchange.ExchangeLogActivity;
import com.welvivel.citylove.userinfo.shoping.entity.ShopingEntity;
import com.welvivel.citylove.userinfo.view.CircularImage;
import com.welvivel.citylove.web.AdEntity;
import com.welvivel.citylove.web.CacheWebViewActivity;

public class MyShopingActivity extends BaseFragmentActivity implements TitleNavView.TitleListener, View.OnClickListener {

	private CircularImage headImg;
	private TextView userNameTv;
	private TextView sex_age_tv;
	private TextView myCoinsTv;
	private TextView myDiamondTv;

	@Override
	protected void setContentView() {
		setContentView(R.layout.shopping_layout);
	}

	@Override
	protected void initializeViews() {
		// The title bar gets this activity as its listener, so its back and top-right events
		// arrive in onBack and onTopRightEvent.
		new TitleNavView(findViewById(R.id.titleLayout), "我的商城", this, true, false);
		headImg = (CircularImage) findViewById(R.id.iv_userhead);
		userNameTv = (TextView) findViewById(R.id.userNameTv);
		sex_age_tv = (TextView) findViewById(R.id.sex_age_tv);
		myCoinsTv = (TextView) findViewById(R.id.myCoinsTv);
		myDiamondTv = (TextView) findViewById(R.id.myDiamondTv);
		// The screen is filled from cached values before any network reply; requestShopLst later
		// overwrites only the two balances.
		ImageLoaderSync.getInstance().displayImage(CityLoveApplication.getUserInfo().getFace(), headImg);
		userNameTv.setText(CityLoveApplication.getUserInfo().getNickname());
		// Only sex code 1 gets the male badge; any other value, including 0, gets the female one.
		if (CityLoveApplication.getUserInfo().getSex() == 1) {
			sex_age_tv.setBackgroundResource(R.drawable.sex_male);
		} else {
			sex_age_tv.setBackgroundResource(R.drawable.sex_female);
		}
		sex_age_tv.setText(CityLoveApplication.getUserInfo().getAge() + "");
		// Utils.trans is given the prompt resource and the coin count to build the label.
		myCoinsTv.setText(Utils.trans(R.string.my_coins_prompt, CityLoveApplication.getUserInfo().getCoins()));
		myDiamondTv.setText(Utils.trans(R.string.my_diamond_prompt, CityLoveApplication.getUserInfo().getDiamond()));
		findViewById(R.id.exchangeDiamondLayout).setOnClickListener(this);
		findViewById(R.id.exchangeLogLayout).setOnClickListener(this);
		findViewById(R.id.exchangePhoneLayout).setOnClickListener(this);
		findViewById(R.id.exchangeQQCoinsLayout).setOnClickListener(this);
		findViewById(R.id.exchangeRealGiftLayout).setOnClickListener(this);
		findViewById(R.id.exchangeSendRecLogLayout).setOnClickListener(this);
	}

	@Override
	protected void initializeData() {
		requestShopLst();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exchangeDiamondLayout:
			Intent diamondIntent = new Intent(this, ExchangeActivity.class);
			// INTENT_TYPE_KEY tells ExchangeActivity which row was tapped: 0 for the diamond row,
			// 1 for phone, 2 for QQ coins.
			diamondIntent.putExtra("INTENT_TYPE_KEY", 0);
			startActivity(diamondIntent);
			break;
		case R.id.exchangePhoneLayout:
			Intent phoneIntent = new Intent(this, ExchangeActivity.class);
			phoneIntent.putExtra("INTENT_TYPE_KEY", 1);
			startActivity(phoneIntent);
			break;
		case R.id.exchangeQQCoinsLayout:
			Intent requestIntent = new Intent(this, ExchangeActivity.class);
			requestIntent.putExtra("INTENT_TYPE_KEY", 2);
			startActivity(requestIntent);
			break;

		case R.id.exchangeLogLayout:
			Intent intent = new Intent(this, ExchangeLogActivity.class);
			startActivity(intent);
			break;
		case R.id.exchangeRealGiftLayout:
			AdEntity entity = new AdEntity();
			// The page URL carries the user's uid and the device id from MobileConfig as query
			// parameters, e.g. uid 42 gives ...goods?uid=42&udid= followed by the device id.
			entity.setUrl("http://shop.example/shop/goods?uid="
					+ CityLoveApplication.getUserInfo().getUid() + "&udid=" + MobileConfig.getMobileConfig(this).getIemi());
			entity.setTitle("兑换实物");
			entity.setMemo("兑换");
			Intent intentTo = new Intent(this, CacheWebViewActivity.class);
			intentTo.putExtra("KEY_AD_ENTITY", entity);
			startActivity(intentTo);
			break;
		}
	}

	private void requestShopLst() {
		RequestInformation requestInformation = new RequestInformation("http://shop.example/shop",
				"GET");
		JsonCallback<ShopingEntity> callback = new JsonCallback<ShopingEntity>() {

			@Override
			public void onCallback(ShopingEntity data) {
				// Only stat 200 counts as success; any other stat shows the server's msg and
				// leaves the balances untouched.
				if (data.getStat() == 200) {
					// A zero value is treated as absent, so the cached value and label stay as
					// they were, e.g. cached 5 with a response of 0 still shows 5. The cache is
					// updated first so the label reads the new figure.
					if (data.getDiamond() != 0) {
						CityLoveApplication.getUserInfo().setDiamond(data.getDiamond());
						myDiamondTv.setText(Utils.trans(R.string.my_diamond_prompt, CityLoveApplication.getUserInfo()
								.getDiamond()));
					}
					if (data.getCoins() != 0) {
						CityLoveApplication.getUserInfo().setCoins(data.getCoins());
						myCoinsTv.setText(Utils.trans(R.string.my_coins_prompt, CityLoveApplication.getUserInfo()
								.getCoins()));
					}
				} else {
					Utils.showMessage(data.getMsg());
				}
			}

			@Override
			public void onFailure(AppException exception) {
				// Without the network, net_error is shown; with it available, get_info_fail is
				// shown.
				if (!Utils.checkNetworkIsAvailable()) {
					Utils.showMessage(Utils.trans(R.string.net_error));
				} else {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
			}
		};
		// The return type lets the callback parse the reply into a ShopingEntity before onCallback
		// receives it.
		callback.setReturnType(ShopingEntity.class);
		requestInformation.setCallback(callback);
		requestInformation.execute();
	}
}

/*
 * Shows up to four VIP purchase plans, which the caller passes in as a serialized list, and opens
 * the payment-method screen for the plan the user taps. setContentView stores the list, and
 * initializeViews then reads it to fill fixed rows in the layout. Each row shows an icon, a month
 * count, optional discount text and a price. Tapping the row or its button starts
 * ChoosePayActivity with that price, the VIP type and the month count. The title bar's right
 * button and the agreement text open web pages in CacheWebViewActivity.
 */
package com.welvivel.citylove.userinfo;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalia.utils.Fiap;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.userinfo.entity.VipBuyInfoEntity;
import com.welvivel.citylove.web.AdEntity;
import com.welvivel.citylove.web.CacheWebViewActivity;

import java.util.ArrayList;

/**
 * 购买页
 * 
 */
public class BuyVipActivity extends BaseFragmentActivity implements
		TitleNavView.TitleListener, View.OnClickListener, Fiap.PaySuccListener {

	public static final String INTENT_VIP_COINS_KEY = "INTENT_VIP_COINS_KEY";

	@Override
	protected void setContentView() {

		// The cast is unchecked. If the extra is absent, buyEntities stays null and
		// initializeViews fills no rows.
		buyEntities = (ArrayList<VipBuyInfoEntity>) getIntent()
				.getSerializableExtra(INTENT_VIP_COINS_KEY);
		setContentView(R.layout.buy_vip_layout);
		new TitleNavView(findViewById(R.id.topLayout), "购买VIP", this, true, false)
				.setRightBtnText("支付帮助");
	}

	@Override
	protected void initializeViews() {
		// 会员协议
		TextView agreementTv = (TextView) findViewById(R.id.agreementTv);
		agreementTv.setText(Utils.trans(R.string.app_name) + "会员协议");
		agreementTv.setOnClickListener(this);
		// Plan i fills row listItems[i] with icon resIds[i], so both arrays cover indices 0 to 3.
		int[] listItems = { R.id.vipFirstLayout, R.id.vipSecondLayout,
				R.id.vipThreeLayout, R.id.vipFourLayout };
		int[] resIds = { R.drawable.buy_vip_icon_1, R.drawable.buy_vip_icon_3,
				R.drawable.buy_vip_icon_6, R.drawable.buy_vip_icon_12 };
		if (buyEntities != null) {
			for (int i = 0; i < buyEntities.size(); i++) {
				// The price is turned into text by appending "". The same string is shown on the
				// button and parsed back at click time, so money 30 shows as "30" and is sent as
				// 30.
				setListItemValue(listItems[i], resIds[i],
				// 月
						buyEntities.get(i).getMonth(),
						// 优惠信息
						buyEntities.get(i).getMemo(),
						// 金额
						buyEntities.get(i).getMoney() + "");
			}
		}
	}

	@Override
	protected void initializeData() {

	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		AdEntity adEntity = new AdEntity();
		adEntity.setTitle("支付帮助");
		// The right title button opens the payment help page in the in-app web view.
		adEntity.setUrl("http://app.example/other/payhelp");
		Intent intent = new Intent(BuyVipActivity.this,
				CacheWebViewActivity.class);
		intent.putExtra("KEY_AD_ENTITY", adEntity);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.agreementTv) {
			AdEntity adEntity = new AdEntity();
			adEntity.setTitle(Utils.trans(R.string.app_name) + "会员协议");
			adEntity.setUrl("http://app.example/other/agreement");
			Intent intent = new Intent(BuyVipActivity.this,
					CacheWebViewActivity.class);
			intent.putExtra("KEY_AD_ENTITY", adEntity);
			startActivity(intent);
		}
	}

	/**
	 * Set from the launching intent in setContentView. It is null when no plan list was passed.
	 */
	private ArrayList<VipBuyInfoEntity> buyEntities;

	/**
	 * 设置列表条目数据
	 */
	private void setListItemValue(int layoutid, int resid, final int month,
			String favorStr, final String money) {
		// Child views are looked up inside the given row container, so every row must use the same
		// child ids.
		LinearLayout vipFirstLayout = (LinearLayout) findViewById(layoutid);
		// 图标
		ImageView monthImg = (ImageView) vipFirstLayout
				.findViewById(R.id.monthImg);
		monthImg.setBackgroundResource(resid);
		// 表示月
		TextView monthTv = (TextView) vipFirstLayout.findViewById(R.id.monthTv);
		monthTv.setText(month + "个月");
		// 优惠信息
		TextView favorableTv = (TextView) vipFirstLayout
				.findViewById(R.id.favorableTv);
		// The discount label is hidden when the memo is null or only whitespace. For example, "  "
		// trims to length 0 and the label becomes GONE.
		if (favorStr != null && favorStr.trim().length() > 0) {
			favorableTv.setVisibility(View.VISIBLE);
			favorableTv.setText(favorStr);
		} else {
			favorableTv.setVisibility(View.GONE);
		}
		// 支付金额
		Button vipBuyBtn = (Button) vipFirstLayout.findViewById(R.id.buyVipBtn);
		vipBuyBtn.setText(money);
		// The row and its button get identical handlers, so either tap opens the same payment
		// choice.
		vipFirstLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BuyVipActivity.this,
						ChoosePayActivity.class);
				// The displayed price string is parsed back to an int for ChoosePayActivity, which
				// reads it with getIntExtra.
				intent.putExtra(ChoosePayActivity.INTENT_SHOP_MONEY_KEY,
						Integer.parseInt(money));
				intent.putExtra(ChoosePayActivity.INTENT_SHOP_TYPE_KEY,
						ChoosePayActivity.BUY_VIP);
				// The month count becomes the item count, which ChoosePayActivity shows as
				// "N个月VIP".
				intent.putExtra(ChoosePayActivity.INTENT_SHOP_NUM_KEY, month);
				startActivity(intent);
			}
		});
		vipBuyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BuyVipActivity.this,
						ChoosePayActivity.class);
				intent.putExtra(ChoosePayActivity.INTENT_SHOP_MONEY_KEY,
						Integer.parseInt(money));
				intent.putExtra(ChoosePayActivity.INTENT_SHOP_TYPE_KEY,
						ChoosePayActivity.BUY_VIP);
				intent.putExtra(ChoosePayActivity.INTENT_SHOP_NUM_KEY, month);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onPaySucc() {
		// Shows only a message and keeps this screen open.
		Utils.showMessage("支付成功");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}

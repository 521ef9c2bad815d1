/*
 * Lets the user pay for a VIP period or a diamond count through an Alipay option backed by Fiap or
 * a WeChat option backed by WXPayUtil. setContentView reads the price, count and type from intent
 * extras, each defaulting to 0. initializeData shows the item summary and wires up both options,
 * and onClick starts the chosen payment. Fiap reports success through onPaySucc, which shows a
 * message and closes the screen.
 */
package com.welvivel.citylove.userinfo;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvalia.utils.Fiap;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.wxapi.pay.WXPayUtil;

public class ChoosePayActivity extends BaseFragmentActivity implements
		TitleNavView.TitleListener, View.OnClickListener, Fiap.PaySuccListener {

	public static final String INTENT_SHOP_NUM_KEY = "INTENT_SHOP_NUM_KEY";
	public static final String INTENT_SHOP_MONEY_KEY = "INTENT_SHOP_MONEY_KEY";
	public static final String INTENT_SHOP_TYPE_KEY = "INTENT_SHOP_TYPE_KEY";
	/**
	 * Values for INTENT_SHOP_TYPE_KEY. initializeData checks for BUY_VIP and onClick checks for
	 * BUY_DIAMOND, so any other value falls to the else branch in each method.
	 */
	public static final int BUY_VIP = 0x01;
	public static final int BUY_DIAMOND = 0x02;

	private int shopType, shopMoney,// 商品类型，花费多少钱
			shopNum;// 月个数/钻石个数

	@Override
	protected void setContentView() {
		shopMoney = getIntent().getIntExtra(INTENT_SHOP_MONEY_KEY, 0);
		shopNum = getIntent().getIntExtra(INTENT_SHOP_NUM_KEY, 0);
		shopType = getIntent().getIntExtra(INTENT_SHOP_TYPE_KEY, 0);
		setContentView(R.layout.pay_choose_layout);
	}

	@Override
	protected void initializeViews() {
		new TitleNavView(findViewById(R.id.topLayout),
				Utils.trans(R.string.pay_title_str), this, true, false);
	}

	@Override
	protected void initializeData() {
		shopContentTv = (TextView) findViewById(R.id.buyContentTv);
		ImageView buyIconFlagImg = (ImageView) findViewById(R.id.payIcon);
		String shopTile;
		if (shopType == BUY_VIP) {
			shopTile = shopNum + "个月VIP";
			buyIconFlagImg.setBackgroundResource(R.drawable.vip_buy_icon);
		} else {
			shopTile = shopNum + "钻石";
			buyIconFlagImg.setBackgroundResource(R.drawable.diamond_icon);
		}
		// The summary string takes the item title and price and is rendered as HTML. For example,
		// 3 months at 30 gives the title "3个月VIP".
		shopContentTv.setText(Html.fromHtml(Utils.trans(
				R.string.pay_content_str, shopTile, shopMoney)));
		findViewById(R.id.payAliPayLayout).setOnClickListener(this);
		findViewById(R.id.payWeiXinLayout).setOnClickListener(this);
	}

	private TextView shopContentTv;
	private Fiap buyFiap;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.payAliPayLayout:
			// 支付宝支付
			if (buyFiap == null)
				buyFiap = new Fiap(ChoosePayActivity.this, this);
			if (shopType == BUY_DIAMOND) {
				buyFiap.androidPayDiamond(shopNum, shopMoney + "");
			} else {
				buyFiap.androidPayBuyVip(shopNum, shopMoney + "");
			}
			break;
		case R.id.payWeiXinLayout:
			// 微信支付
			WXPayUtil wxPayUtil = new WXPayUtil(ChoosePayActivity.this);
			if (shopType == BUY_DIAMOND) {
				// WeChat receives the amount multiplied by 100 while Fiap gets the plain price, so
				// 30 becomes "3000" here and "30" above.
				wxPayUtil.payDiamond(shopMoney * 100 + "", shopNum + "", "购买"
						+ shopNum + "钻石");
			} else {
				wxPayUtil.payVip(shopMoney * 100 + "", shopNum + "", "购买"
						+ shopNum + "个月VIP");
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {

	}

	@Override
	public void onPaySucc() {
		// After a successful payment the screen closes and returns to the purchase page.
		Utils.showMessage("支付成功！");
		finish();
	}
}

package com.talvalia.utils;

import android.app.Activity;

/**
 * 应用内支付（支付宝）：购买钻石和会员。
 * <p>
 * 这个构建里没有支付客户端，所以每次购买都以"未完成"结束：提示用户支付未完成，
 * 不回调PaySuccListener.onPaySucc，会员和钻石不会因此到账。
 */
public class Fiap {

	/**
	 * 支付成功的回调
	 */
	public interface PaySuccListener {
		void onPaySucc();
	}

	private Activity activity;
	private PaySuccListener listener;

	public Fiap(Activity activity, PaySuccListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * 购买钻石
	 * 
	 * @param num
	 *            钻石个数
	 * @param money
	 *            金额(元)
	 */
	public void androidPayDiamond(int num, String money) {
		pay("购买" + num + "钻石", money);
	}

	/**
	 * 购买会员
	 * 
	 * @param num
	 *            月数
	 * @param money
	 *            金额(元)
	 */
	public void androidPayBuyVip(int num, String money) {
		pay("购买" + num + "个月会员", money);
	}

	private void pay(String subject, String money) {
		Trace.d("pay " + subject + " " + money + " activity:" + activity);
		// 没有支付客户端：支付没有完成，listener不会被回调
		Utils.showMessage("支付未完成");
	}
}

/*
 * Screen for VIP privileges: it loads the VIP price and privilege data, lists the privileges, and
 * lets the user go on to buy VIP or to the invite screen. A successful reply with coin options is
 * cached as JSON in shared preferences, and a failed request falls back to that cached copy, so
 * the list can still appear after it has loaded once. The buy button passes the loaded coin
 * options to BuyVipActivity. An invite guide overlay is shown until the user taps it or the title
 * bar's right button; either action stores a flag that keeps it hidden on later visits.
 */
package com.welvivel.citylove.userinfo;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.userinfo.adapter.VipRootAdapter;
import com.welvivel.citylove.userinfo.entity.VipAllInfoEntity;

/**
 * vip特权介绍
 *
 */
public class VipCenterActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,View.OnClickListener{

	private VipRootAdapter adapter;
	private Button buyVipBtn;
	private LinearLayout loadingLayout;
	
	/**
	 * Stays null until data has loaded from the server or the cache, and the buy button does
	 * nothing while it is null.
	 */
	private VipAllInfoEntity vipAllInfoEntity = null;
	private ListView vipRootInstrLsv;
	private RelativeLayout inviteGuideLayout;
	@Override
	protected void setContentView() {
		setContentView(R.layout.vip_instro_layout);
	}

	@Override
	protected void initializeViews() {
		(new TitleNavView(findViewById(R.id.topLayout), "VIP特权", this, true,
		false)).setRightBtnText("免费领取");

		loadingLayout = (LinearLayout)findViewById(R.id.loadingLayout);
		vipRootInstrLsv = (ListView)findViewById(R.id.vipRootInstrLsv);
		buyVipBtn = (Button)findViewById(R.id.buyVipBtn);
		buyVipBtn.setOnClickListener(this);
		inviteGuideLayout = (RelativeLayout) findViewById(R.id.inviteGuideLayout);
		inviteGuideLayout.setOnClickListener(this);
		// The flag defaults to true, so the guide shows on every visit until one of the two
		// handlers saves false.
		boolean isFirst = SharedPreferenceTool.getInstance().getBoolean("INVITE_GUIDE_KEY", true);
		if (isFirst) {
			inviteGuideLayout.setVisibility(View.VISIBLE);
		}else {
			inviteGuideLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initializeData() {
		// The adapter is attached empty and filled when the request returns.
		adapter = new VipRootAdapter(this);
		vipRootInstrLsv.setAdapter(adapter);
		loadVipData();
	}

	@Override
	public void onClick(View v) {
		// Taps that come too soon after the previous one are dropped before any branch runs.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.buyVipBtn:
			if (vipAllInfoEntity != null) {
				Intent intent = new Intent(this, BuyVipActivity.class);
				// Coin options from the loaded entity go to the purchase screen under this key.
				intent.putExtra("INTENT_VIP_COINS_KEY", vipAllInfoEntity.getCoins());
				startActivity(intent);
			}
			
			break;
		case R.id.inviteGuideLayout:
			SharedPreferenceTool.getInstance().saveBoolean("INVITE_GUIDE_KEY", false);
			inviteGuideLayout.setVisibility(View.GONE);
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
		// Opening the invite screen also counts as seeing the guide, so the flag is cleared the
		// same way as a tap on the overlay.
		SharedPreferenceTool.getInstance().saveBoolean("INVITE_GUIDE_KEY", false);
		inviteGuideLayout.setVisibility(View.GONE);
		startActivity(new Intent(this,InviteActivity.class));
	}
	
	
	/**
	 * 加载vip的支付信息
	 */
	private void loadVipData() {
		
		RequestInformation request = new RequestInformation("http://api.example/pay", "GET");
		request.setCallback(new JsonCallback<VipAllInfoEntity>() {

			@Override
			public void onCallback(VipAllInfoEntity entity) {
				loadingLayout.setVisibility(View.GONE);
				// The list and buy button become visible only when the reply is 200 and carries at
				// least one coin option. A 200 reply without coins leaves them hidden and shows no
				// message.
				if (entity != null && entity.getStat() == 200) {
					if (entity.getCoins() != null && entity.getCoins().size() > 0) {
						
						Trace.d("vip info:"+JsonParser.serializeToJson(entity));
						// The whole entity is stored as JSON under vip_info, which both fallback
						// paths read back.
						SharedPreferenceTool.getInstance().saveString("vip_info", JsonParser.serializeToJson(entity));
						vipAllInfoEntity = entity;
						vipRootInstrLsv.setVisibility(View.VISIBLE);
						buyVipBtn.setVisibility(View.VISIBLE);
						adapter.setEntities(vipAllInfoEntity.getVips());
						adapter.notifyDataSetChanged();
						
					}
				} else {
					// A non-200 or empty reply falls back to the stored copy. The server message
					// shows only when no copy exists.
					String vipInfoStr = SharedPreferenceTool.getInstance().getString("vip_info", "");
					if (vipInfoStr.trim().length() > 0) {
						vipAllInfoEntity = JsonParser.deserializeByJson(vipInfoStr, VipAllInfoEntity.class);
						vipRootInstrLsv.setVisibility(View.VISIBLE);
						buyVipBtn.setVisibility(View.VISIBLE);
						adapter.setEntities(vipAllInfoEntity.getVips());
						adapter.notifyDataSetChanged();
					}else{
						// With no cached copy, the server's message is shown when a reply arrived;
						// otherwise the generic network error text is shown.
						Utils.showMessage(entity != null ? entity.getMsg() : Utils.trans(R.string.net_error));
					}
				}
			}

			@Override
			public void onFailure(AppException cause) {
				loadingLayout.setVisibility(View.GONE);
				String vipInfoStr = SharedPreferenceTool.getInstance().getString("vip_info", "");
				// A transport failure uses the cached copy the same way, showing the network error
				// only when nothing was cached.
				if (vipInfoStr.trim().length() > 0) {
					vipAllInfoEntity = JsonParser.deserializeByJson(vipInfoStr, VipAllInfoEntity.class);
					vipRootInstrLsv.setVisibility(View.VISIBLE);
					buyVipBtn.setVisibility(View.VISIBLE);
					adapter.setEntities(vipAllInfoEntity.getVips());
					adapter.notifyDataSetChanged();
				}else{
					Utils.showMessage(Utils.trans(R.string.net_error));
				}
				
			}

		}.setReturnType(VipAllInfoEntity.class));
		request.execute();
	}
	
}

/*
 * Shows the user's diamond balance and a list of purchasable wallet packages loaded from the
 * server, and opens a payment chooser for a tapped package. loadData fetches the list once. A
 * successful non-empty response is shown through setViewData and saved as JSON in shared
 * preferences. Any other outcome falls back to loadCacheData, which shows the saved copy or,
 * without one, the message. setViewData writes the balance text and fills the adapter over
 * walletEntities.
 */
package com.welvivel.citylove.userinfo;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.userinfo.entity.WalletEntity;
import com.welvivel.citylove.userinfo.entity.WalletLstEntity;

import java.util.ArrayList;

public class MyMoneyActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,AdapterView.OnItemClickListener{

	private TextView my_wallet_money_tv;
	private ListView walletLst;
	private LinearLayout loadingLayout;
	
	/**
	 * Null until a live or cached response arrives; replaced, not merged, on each load.
	 */
	private ArrayList<WalletEntity> walletEntities;
	private EnhancedQuickAdapter<WalletEntity> mAdapter;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.my_wallet_layout);
	}

	@Override
	protected void initializeViews() {
		new TitleNavView(findViewById(R.id.topLayout),"我的钱包", this,true, false);	
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.VISIBLE);
		my_wallet_money_tv = (TextView)findViewById(R.id.my_wallet_money_tv);
		walletLst = (ListView)findViewById(R.id.wallet_lst);
	}

	@Override
	protected void initializeData() {
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the balance held in the application's user info, skipped when it is 0; setViewData
		// also writes this view, so whichever runs last decides the text.
		if (my_wallet_money_tv != null && CityLoveApplication.getUserInfo()!=null && CityLoveApplication.getUserInfo().getDiamond()!=0) {
			my_wallet_money_tv.setText(new StringBuilder(String.valueOf(CityLoveApplication.getUserInfo()
					.getDiamond())).toString());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Passes the package price, type value 2 and the package's diamond count to
		// ChoosePayActivity.
		WalletEntity entity = walletEntities.get(position);
		Intent intent = new Intent(this,ChoosePayActivity.class);
		intent.putExtra("INTENT_SHOP_MONEY_KEY", entity.getMoney());
		intent.putExtra("INTENT_SHOP_TYPE_KEY", 2);
		intent.putExtra("INTENT_SHOP_NUM_KEY", entity.getDiamond());
		startActivity(intent);
	}
	
	private void loadData(){
		RequestInformation request = new RequestInformation("http://api.service.example/pay/wallet","GET");
		request.setCallback(new JsonCallback<WalletLstEntity>() {

			@Override
			public void onCallback(WalletLstEntity callback) {
				loadingLayout.setVisibility(View.GONE);
				if(callback != null){
					if(callback.getStat()==200){
						// Only a non-empty list counts as fresh data and is cached; an empty list,
						// a non-200 stat or a null response all fall back to the cache with the
						// matching message.
						if(callback.getList() != null && callback.getList().size()>0){
							walletEntities = callback.getList();
							setViewData(callback.getDiamond());
							// The whole response, balance included, is serialized so loadCacheData
							// can restore both the list and the balance.
							SharedPreferenceTool.getInstance().saveString("CACHE_WALLET_LST_STR", JsonParser.serializeToJson(callback));
						}else{
							loadCacheData(callback.getMsg());
						}
					}else{
						loadCacheData(callback.getMsg());
					}
				}else{
					loadCacheData(Utils.trans(R.string.get_info_fail));
				}
			}
			@Override
			public void onFailure(AppException e) {
				loadingLayout.setVisibility(View.GONE);
				loadCacheData(Utils.trans(R.string.get_info_fail));
			}
		}.setReturnType(WalletLstEntity.class));
		request.execute();
	}
	
	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		
	}
	
	private void loadCacheData(String msg){
		String cacheStr = SharedPreferenceTool.getInstance().getString("CACHE_WALLET_LST_STR", "");
		// A blank or missing cache only shows the message centred; a cached entry with a non-null
		// list is shown even when that list is empty.
		if(cacheStr != null && cacheStr.trim().length()>0){
			WalletLstEntity lstEntity = JsonParser.deserializeByJson(cacheStr, WalletLstEntity.class);
			if (lstEntity != null && lstEntity.getList()!=null) {
				walletEntities = lstEntity.getList();
				setViewData(lstEntity.getDiamond());
			}else{
				Utils.showCenterMessage(msg);
			}
		}else{
			Utils.showCenterMessage(msg);
		}
	}
	
	/**
	 * The balance is written on every call, e.g. 120 becomes the text "120"; the adapter is
	 * created on the first call and refreshed through replaceAll afterwards.
	 */
	private void setViewData(int diamond){
		my_wallet_money_tv.setText(new StringBuilder(String.valueOf(diamond)).toString());
		if(mAdapter == null){
			mAdapter = new EnhancedQuickAdapter<WalletEntity>(MyMoneyActivity.this, R.layout.wallet_item, walletEntities) {
				
				@Override
				protected void convert(BaseAdapterHelper helper, WalletEntity item, boolean itemChanged) {
					helper.setText(R.id.wallet_item_diamond_tv, Utils.trans(R.string.diamond_str,item.getDiamond()));
					if(item.getMemo()!=null && item.getMemo().trim().length() > 0){
						helper.setVisible(R.id.wallet_item_memo_tv, true);
						helper.setText(R.id.wallet_item_memo_tv, item.getMemo());
					}else{
						helper.setVisible(R.id.wallet_item_memo_tv, false);
					}
					helper.setText(R.id.wallet_item_money_tv,new StringBuilder(String.valueOf(item.getMoney())).toString());
				}
			};
			walletLst.setAdapter(mAdapter);
			// The listener is installed only here, after walletEntities has been set to a non-null
			// list, so onItemClick never indexes a null list.
			walletLst.setOnItemClickListener(this);
		}else{
			mAdapter.replaceAll(walletEntities);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}

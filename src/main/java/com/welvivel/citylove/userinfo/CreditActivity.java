/*
 * Shows the user's credit score and a list of tasks for raising it. Each time the screen resumes
 * it fetches the credit info as JSON. A response with stat 200 is cached in shared preferences
 * under "credit_info"; a failed request, an empty body or any other status falls back to that
 * cached copy. setData turns the credit into a star count and hands the task list to the adapter.
 * Tapping a task calls back into onDoTask, which opens a screen chosen by the task's type, and the
 * title bar's right button opens a help page. The entity field is shared between the network
 * callbacks and setData, which reads it only after a callback has assigned it.
 */
package com.welvivel.citylove.userinfo;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.camera.ui.record.MediaRecorderActivity;
import com.welvivel.citylove.find.WifeFaceActivity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.rectphoto.MatchFaceLoadingActivity;
import com.welvivel.citylove.userinfo.adapter.CreditAdpater;
import com.welvivel.citylove.userinfo.entity.CreditAllInfoEntity;
import com.welvivel.citylove.userinfo.entity.CreditEntity;
import com.welvivel.citylove.userinfo.profile.ProfileActivity;
import com.welvivel.citylove.userinfo.setting.BindPromptActivity;
import com.welvivel.citylove.web.AdEntity;
import com.welvivel.citylove.web.CacheWebViewActivity;

/* *
 * 个人中心--诚信度
 */
public class CreditActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,CreditAdpater.DoTaskListener {

	private LinearLayout loadingLayout; //加载菊花
	private ListView creditLsv; //诚信度信息列表
	private CreditAdpater adapter; 
	/**
	 * Assigned in loadData's callbacks, either from a fresh response or from the cached JSON;
	 * setData reads it without a null check.
	 */
	private CreditAllInfoEntity entity; //业务实体类
	private RatingBar creditLevelStar; //等级
	@Override
	protected void setContentView() {
		setContentView(R.layout.credit_user_layout);
		// Passing this activity as the listener routes the title bar's back and right buttons to
		// onBack and onTopRightEvent below.
		new TitleNavView(findViewById(R.id.topLayout),"诚信度",this,true,false).setRightBtnText("帮 助");
	}

	@Override
	protected void initializeViews() {
		loadingLayout = (LinearLayout)findViewById(R.id.loadingLayout);
		creditLevelStar = (RatingBar)findViewById(R.id.creditLevel);
		// Stays hidden until setData sees a credit of at least 100, so no stars show while loading
		// or for low scores.
		creditLevelStar.setVisibility(View.GONE);
		creditLsv = (ListView)findViewById(R.id.creditLsv);
		// The second argument registers this activity as the adapter's DoTaskListener, so task
		// taps arrive at onDoTask.
		adapter = new CreditAdpater(this, this);
		creditLsv.setAdapter(adapter);
	}
	
	@Override
	protected void initializeData() {}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here instead of in initializeData re-fetches the credit every time the screen
		// returns to the foreground, for example after a task screen opened from onDoTask closes.
		loadData();
	}
	/*
	 * 事件回调接口实现
	 * @see com.welvivel.citylove.userinfo.adapter.CreditAdpater.DoTaskListener#onDoTask(com.welvivel.citylove.userinfo.entity.CreditEntity)
	 */
	@Override
	public void onDoTask(CreditEntity entity) {
		// A type that matches none of the branches below does nothing.
		if(entity != null){
			String type = entity.getType(); //任务类型
			if("vip".equals(type)){ //开通VIP
				startActivity(new Intent(this,VipCenterActivity.class));
			}else if("share".equals(type)){ //星照分享
				Intent intent = new Intent(this,MatchFaceLoadingActivity.class);
				intent.putExtra("INTENT_STAR_FACE_KEY", true);
				startActivity(intent);
			}else if("profile".equals(type)){ //完善资料
				startActivity(new Intent(this,ProfileActivity.class));
			}else if("email".equals(type)){ //绑定邮箱
				Intent intent = new Intent(this,BindPromptActivity.class);
				// BindPromptActivity picks which binding to show from INTENT_BIND_KEY: 2 for the
				// email task here, 0 for the phone task below.
				intent.putExtra("INTENT_BIND_KEY", 2);
				startActivity(intent);
			}else if("phone".equals(type)){ //绑定手机
				Intent intent = new Intent(this,BindPromptActivity.class);
				intent.putExtra("INTENT_BIND_KEY", 0);
				startActivity(intent);
			}else if("video".equals(type)){ //视频录制
				// Recording opens only on API level 15 or higher; older devices get a message
				// instead.
				if(MobileConfig.getMobileConfig(CreditActivity.this).getAndroidSDKVersion() >= 15){
					startActivity(new Intent(this,MediaRecorderActivity.class));
				}else{
					Utils.showMessage("SDK版本过低，不支持手机视频录制！");
				}
			}else if("wifeface".equals(type)){ //夫妻相
				startActivity(new Intent(this,WifeFaceActivity.class));
			}else if("web".equals(type)){ //查看文章
				// The task's title and URL are copied into an AdEntity because
				// CacheWebViewActivity reads the page to show from the KEY_AD_ENTITY extra.
				AdEntity entity2 = new AdEntity();
				entity2.setTitle(entity.getTitle());
				entity2.setUrl(entity.getUrl());
				Intent intent = new Intent(this,CacheWebViewActivity.class);
				intent.putExtra("KEY_AD_ENTITY",entity2);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	/*
	 * 查看帮助
	 * @see com.welvivel.citylove.home.TitleNavView.TitleListener#onTopRightEvent()
	 */
	@Override
	public void onTopRightEvent() {
		AdEntity entity = new AdEntity();
		entity.setTitle("帮助");
		entity.setUrl("http://phone.app.example/other/credit");
		Intent intent = new Intent(this,CacheWebViewActivity.class);
		intent.putExtra("KEY_AD_ENTITY",entity);
		startActivity(intent);
	}
	
	/**
	 * 加载数据
	 */
	private void loadData(){
		//加载诚信度信息
		RequestInformation request = new RequestInformation("http://phone.app.example/profile/credit", "GET");
		request.setCallback(new JsonCallback<CreditAllInfoEntity>() {
			
			@Override
			public void onFailure(AppException error) {
				// The spinner is hidden on every outcome, before any fallback runs.
				loadingLayout.setVisibility(View.GONE);
				// Falls back to the last response cached by onCallback; a blank cache shows a
				// generic failure message, and a cache that fails to parse leaves the screen
				// unchanged.
				String creditInfo = SharedPreferenceTool.getInstance().getString("credit_info", "");
				if(creditInfo != null && creditInfo.trim().length() > 0){
					entity = JsonParser.deserializeByJson(creditInfo, CreditAllInfoEntity.class);
					if(entity != null)
						setData();
				}else{
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
			}
			
			@Override
			public void onCallback(CreditAllInfoEntity t) {
				loadingLayout.setVisibility(View.GONE);
				// Three cases: a null body uses the cache, stat 200 refreshes the cache and shows
				// the data, and any other stat uses the cache or, if none exists, shows the
				// server's msg.
				if(t == null){
					String creditInfo = SharedPreferenceTool.getInstance().getString("credit_info", "");
					if(creditInfo != null && creditInfo.trim().length() > 0){
						entity = JsonParser.deserializeByJson(creditInfo, CreditAllInfoEntity.class);
						if(entity != null)
							setData();
					}else{
						Utils.showMessage(Utils.trans(R.string.get_info_fail));
					}
				}else{
					if(t.getStat() == 200){
						// Stored as JSON so the fallback paths can rebuild the same entity with
						// deserializeByJson later.
						SharedPreferenceTool.getInstance().saveString("credit_info", JsonParser.serializeToJson(t));
						entity = t;
						Trace.d("credit :"+t.getCredit());
						setData();
					}else{
						String creditInfo = SharedPreferenceTool.getInstance().getString("credit_info", "");
						if(creditInfo != null && creditInfo.trim().length() > 0){
							entity = JsonParser.deserializeByJson(creditInfo, CreditAllInfoEntity.class);
							if(entity != null)
								setData();
						}else{
							Utils.showMessage(t.getMsg());
						}
					}
				}
			}
		}.setReturnType(CreditAllInfoEntity.class));
		request.execute();
	}
	
	/**
	 * 设置数据
	 */
	private void setData(){
		// One star per full 100 points by integer division: a credit of 250 gives 2 stars, and 99
		// or less hides the bar.
		if(entity.getCredit() < 100){
			creditLevelStar.setVisibility(View.GONE);
		}else{
			creditLevelStar.setVisibility(View.VISIBLE);
			creditLevelStar.setNumStars(entity.getCredit()/100);
		}
		// A null or empty task list leaves the adapter's previous rows on screen.
		if(entity.getTasks() != null && entity.getTasks().size() > 0){
			adapter.setEntities(entity.getTasks());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}

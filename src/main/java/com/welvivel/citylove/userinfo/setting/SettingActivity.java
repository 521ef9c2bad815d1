/*
 * Builds the settings menu and opens the account-safety, notice, privacy and about screens when
 * their rows are clicked. It also runs three jobs: cache clearing, logout and loading the user's
 * settings. initializeData calls isProteced, which fetches the profile settings from the server
 * and writes them to the preference keys that PrivacyActivity reads to place its switches. Cache
 * clearing deletes the file root on a worker thread and hands completion back to the UI thread
 * through mHandler. Logout clears cookies, the chat room and the socket before starting
 * MainActivity.
 */
package com.welvivel.citylove.userinfo.setting;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.GetFileSizeUtil;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.ActivityStackManager;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.home.MainActivity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.TitleNavView.TitleListener;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.userinfo.setting.entity.ProtectedInfo;

import java.io.File;

/**
 * 设置
 * 
 *
 */
public class SettingActivity extends BaseFragmentActivity implements
		View.OnClickListener, TitleListener {
	
	/**
	 * The account-safety text and lock icon; only isProteced changes them, and only when a
	 * response shows email or phone authentication.
	 */
	private TextView account_safe;
	private ImageView account_safe_image;
	
	/**
	 * Message code posted by the cache-clearing thread and matched in mHandler.
	 */
	private static final int CLEAR_SUCC = 0;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_my_info_setting);
		View topLayout = findViewById(R.id.topLayout);
		new TitleNavView(topLayout, "设置", this, false, false);
		Button backBtn = (Button) findViewById(R.id.topLayout).findViewById(
				R.id.back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);

		TextView aboutInstrTv = (TextView) findViewById(R.id.aboutInstrTv);
		aboutInstrTv.setText("关于"+Utils.trans(R.string.app_name));
		
		RelativeLayout accountSafeLayout = (RelativeLayout) findViewById(R.id.account_safe_layout);
		accountSafeLayout.setOnClickListener(this);
		account_safe = (TextView) accountSafeLayout.findViewById(R.id.account_safe);
				
		RelativeLayout msgNoticeLayout = (RelativeLayout) findViewById(R.id.notice_layout);
		msgNoticeLayout.setOnClickListener(this);
		
		RelativeLayout privacyLayout = (RelativeLayout) findViewById(R.id.privacy_layout);
		privacyLayout.setOnClickListener(this);
		
		RelativeLayout aboutLayout = (RelativeLayout) findViewById(R.id.about_layout);
		aboutLayout.setOnClickListener(this);
		
		Button logoutBtn = (Button) findViewById(R.id.logout_button);
		logoutBtn.setOnClickListener(this);
		
		RelativeLayout updateAppLayout = (RelativeLayout) findViewById(R.id.updateAppLayout);
		boolean hasNewApp = SharedPreferenceTool.getInstance().getBoolean(
				"is_has_new_app", false);
		// The update row gets a click listener only when the cached flag says a newer app exists,
		// so the updateAppLayout case in onClick can only be reached then.
		if (hasNewApp) {
			updateAppLayout.setOnClickListener(this);
			findViewById(R.id.isNewAppTv).setVisibility(View.VISIBLE);
		}
		
		TextView appVerTv = (TextView) findViewById(R.id.appVersionTv);
		appVerTv.setText("版本："+MobileConfig.getMobileConfig(this).getPkgVerName());
		RelativeLayout clearCacheLayout = (RelativeLayout) findViewById(R.id.clear_cache_layout);
		clearCacheLayout.setOnClickListener(this);
		account_safe_image = (ImageView)findViewById(R.id.account_safe_image);
	}
	
	@Override
	protected void initializeViews() {

	}

	@Override
	protected void initializeData() {
		isProteced();
	}

	@Override
	public void onClick(View v) {
		// Clicks that isFastDoubleClick reports as too quick are dropped, so a quick double tap
		// does not open a screen twice or send two logout requests; ids with no case are ignored.
		if (!BtnClickUtils.isFastDoubleClick()) {// 防止多次点击
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.account_safe_layout:
				startActivity(new Intent(this, AccountSafeActivity.class));
				break;
			case R.id.notice_layout:
				startActivity(new Intent(this, MsgNoticeActivity.class));
				break;
			case R.id.privacy_layout:
				startActivity(new Intent(this, PrivacyActivity.class));
				break;
			case R.id.updateAppLayout:
				Utils.updateApp(this);
				break;
			case R.id.clear_cache_layout:
				clearCache();
				break;
			case R.id.about_layout:
				startActivity(new Intent(this, AboutActivity.class));
				break;
			case R.id.logout_button:
				doQuit();
				break;
			}
		}
	}
	
	/**
	 * 清理缓存
	 */
	private void clearCache(){
		showProgressDialog("正在清理，请稍候...");
		// The size of the root directory is computed only for the debug log; a failure there is
		// printed and does not stop the clearing.
		File f = new File(FileUtil.ROOTPATH);
		try {
			long d = GetFileSizeUtil.getInstance().getFileSize(f);
			Trace.d("f size:"+d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Deletion runs off the UI thread. The dialog shown above stays up until this thread posts
		// CLEAR_SUCC, which it does whether or not the directory existed.
		new Thread(){
			@Override
			public void run() {
				File clearImgFile = new File(FileUtil.ROOTPATH);
				if (clearImgFile.exists()) {
					FileUtil.deleteFileDir(FileUtil.ROOTPATH, true);
				}
				mHandler.sendEmptyMessage(CLEAR_SUCC);
			}
		}.start();
	}
	
	/**
	 * 更新UI的handler
	 */
	private Handler mHandler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that constructed the activity,
		// the main thread, so the dialog and toast are touched here and not in the worker.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLEAR_SUCC:
				cancelProgressDialog();
				Utils.showMessage("清理完成");
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onBack() {
		finish();
	}
	
	@Override
	public void onTopRightEvent() {

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
	
	/**
	 * Runs without a progress dialog. A null response does nothing, and a non-200 status only
	 * shows the server's message, so the user stays logged in.
	 */
	private void doQuit(){
		RequestInformation request = null;
		request = new RequestInformation("http://api.server.example/profile/quit", "GET");
		request.setCallback(new JsonCallback<BaseEntity>() {
			@Override
			public void onCallback(BaseEntity callback) {
				if(callback != null){
					if(callback.getStat() == 200){
						// Both the live cookies and the copy saved under this preference key are
						// emptied before the chat and socket teardown.
						CityLoveApplication.removeAllCookie();
						SharedPreferenceTool.getInstance().saveString("phone.app100646015.twsapp.com", "");//删除cookie
						// as the account-safety log out: leave any chat room, shut the socket, close this user's screens
						if (ChatRoomManager.getInstance().getCurrRoomGid() != 0 || ChatRoomManager.getInstance().isPlayerCtrlShow()) {
							ChatRoomManager.getInstance().setChangeRoom(true);
							ChatRoomManager.getInstance().onCloseWindowCtrlAndExitRoom();
							ChatRoomManager.getInstance().releaseRes();
						}
						// Utils.isExitLogin is a static flag that stays true after logout.
						// MainActivity is started from the application context only after the
						// stack manager has been asked to exit its activities.
						Utils.isExitLogin = true;
						SocketManager.getInstance(SettingActivity.this).shutdown();
						ActivityStackManager.getInstance().exitActivity();
						Intent intent = new Intent(CityLoveApplication.mContext,MainActivity.class);
						startActivity(intent);
					}else{
						Utils.showMessage(callback.getMsg());
					}
				}
			}
			@Override
			public void onFailure(AppException exception) {
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	/**
	 * 查询隐私设置
	 */
	private void isProteced(){
		// Fetches the account's settings. Each field arrives as a string and becomes an int, with
		// null or blank giving 0.
		showProgressDialog("正在获取数据，请稍候...");
		RequestInformation request = null;
		request = new RequestInformation("http://api.server.example/profile/set", "GET");
		request.setCallback(new JsonCallback<ProtectedInfo>() {
			@Override
			public void onCallback(ProtectedInfo callback) {
				cancelProgressDialog();
				if(callback != null){
					if(callback.getStat() == 200 && callback.getUserinfo() != null){
						String e_auth_str = callback.getUserinfo().getEmail_auth();
						String p_auth_str = callback.getUserinfo().getPhone_auth();
						String match_str = callback.getUserinfo().getAllow_match();
						String search_str = callback.getUserinfo().getAllow_search();
						String trace_str = callback.getUserinfo().getIs_trace();
						String isPush_str = callback.getUserinfo().getIs_push();
						int e_auth = 0;
						int p_auth = 0;
						int match = 0;
						int search = 0;
						int trace = 0;
						int isPush = 0;
						// For example, "1" gives 1 and null or "  " gives 0. Any other text goes
						// to Integer.parseInt, which throws NumberFormatException if it is not a
						// number.
						if(e_auth_str != null && e_auth_str.trim().length() >0){
							e_auth = Integer.parseInt(e_auth_str);
						}
						if(p_auth_str != null && p_auth_str.trim().length() >0){
							p_auth = Integer.parseInt(p_auth_str);
						}
						if(match_str != null && match_str.trim().length() >0){
							match = Integer.parseInt(match_str);
						}
						if(search_str != null && search_str.trim().length() >0){
							search = Integer.parseInt(search_str);
						}
						if(trace_str != null && trace_str.trim().length() >0){
							trace = Integer.parseInt(trace_str);
						}
						if(isPush_str != null && isPush_str.trim().length() >0){
							isPush = Integer.parseInt(isPush_str);
						}
						Trace.d(" e_auth:"+e_auth+" p_auth："+p_auth+" match:"+match+" search:"+search+" trace:"+trace+" ispush："+isPush);
						
						// Each flag is saved as true only for exactly 1, so "0" and "2" both store
						// false; the match, search and trace keys are the ones PrivacyActivity
						// reads for its starting states.
						SharedPreferenceTool.getInstance().saveBoolean("RECIVER_MSG_NOTICE_KEY", isPush == 1 ? true : false);
						SharedPreferenceTool.getInstance().saveBoolean("IS_PHONE_AUTH_KEY", p_auth == 1 ? true : false);
						SharedPreferenceTool.getInstance().saveBoolean("IS_EMAIL_AUTH_KEY", e_auth == 1 ? true : false);
						SharedPreferenceTool.getInstance().saveBoolean("IS_ALLOW_MATCH_FACE_KEY", match == 1 ? true : false);
						SharedPreferenceTool.getInstance().saveBoolean("IS_ALLOW_SEARCH_YOU_KEY", search == 1 ? true : false);
						SharedPreferenceTool.getInstance().saveBoolean("IS_HIDEN_DRACE_KEY", trace == 1 ? true : false);
						
						// The row changes only when protected; with neither auth at 1 it keeps
						// what the layout shows.
						if(e_auth == 1 || p_auth == 1){
							account_safe.setText("已保护");
							account_safe_image.setImageResource((R.drawable.protected_lock));
						}
					}else{
						// A non-200 status, or a 200 with no userinfo, stores nothing; the message
						// is shown only when it is not blank.
						Trace.d("msg:"+callback.getMsg());
						if(callback.getMsg() != null && callback.getMsg().trim().length()>0){
							Utils.showMessage(callback.getMsg());
						}
					}
				}
			}
			@Override
			public void onFailure(AppException exception) {
				// On failure the cached preferences keep their earlier values, so PrivacyActivity
				// opens with the last saved states.
				cancelProgressDialog();
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(ProtectedInfo.class));
		request.execute();
	}
	
}

/*
 * The app's main screen after login. It puts five fragments (square, voice hall, messages, find,
 * my info) in a ViewPager and keeps the bottom NavigationManager in step with the page shown. It
 * registers six broadcast receivers, and their callbacks update badges and fragments. It binds
 * ChatService, starts Baidu push and the Umeng update check, and opens chat, date-detail or invite
 * screens from intent extras or stored values. Page selection sets the static flags Utils.isFindUI
 * and Utils.isOnMyInfoFragmentUI, and the badge callbacks read those flags to decide whether to
 * mark a tab as new.
 */
package com.welvivel.citylove.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.baidu.android.pushservice.PushManager;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.ActivityStackManager;
import com.welvivel.citylove.BaseFragment;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.HasChangeReceiver;
import com.welvivel.citylove.NetWorkReceiver;
import com.welvivel.citylove.R;
import com.welvivel.citylove.UpdateAttentStateReceiver;
import com.welvivel.citylove.UpdateChatMsgTotalReceiver;
import com.welvivel.citylove.UpdateDatesJoinTotalReciever;
import com.welvivel.citylove.chatroom.ui.VoiceHomeHallFragment;
import com.welvivel.citylove.find.CityLoveFindFragment;
import com.welvivel.citylove.home.commonadapter.MyFragmentPagerAdapter;
import com.welvivel.citylove.home.listener.NavigationListener;
import com.welvivel.citylove.msg.ChatMsgActivity;
import com.welvivel.citylove.msg.MsgFragment;
import com.welvivel.citylove.msg.dbhelper.CopyChatMsgManager;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.socket.SocketConnectReceiver;
import com.welvivel.citylove.msg.socket.SocketListener;
import com.welvivel.citylove.msg.socket.service.ChatService;
import com.welvivel.citylove.ondate.dbhelper.DatesManager;
import com.welvivel.citylove.ondate.square.OndatingDetailActivity;
import com.welvivel.citylove.userinfo.EnterInviteActivity;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CityLoveHomeActivity extends BaseFragmentActivity implements NavigationListener, SocketListener, 
													NetWorkReceiver.NetWorkListener, 
													UpdateChatMsgTotalReceiver.UpdateChatMsgTotalListener, 
													HasChangeReceiver.HasChangeListener, 
													UpdateDatesJoinTotalReciever.UpdateDatesTotalListener,
													UpdateAttentStateReceiver.UpdateAttentStateListener{

	
	/**
	 * Pager whose pages come from fragmentsList. Page index 0..4 matches the order in which
	 * initViewPager adds the fragments.
	 */
	private ViewPager		 				  mPager;

	private ArrayList<Fragment> 	fragmentsList;
	/**
	 * Read from the "key_open_msg" extra. When true, the pager starts on page 2 (messages) instead
	 * of page 0.
	 */
	private boolean 						isOpenMsg					= false;
	
	private SquareFragment					squareFragment;
	private CityLoveFindFragment 	findFragment;
	private VoiceHomeHallFragment		voiceHallFragment;
	private MsgFragment					msgFragment;
	
	private MyUserInfoFragment			myInfoFragment;
	private NavigationManager  		navigationManager;
	private SocketConnectReceiver	socketConnectReceiver;
	private NetWorkReceiver				networkReceiver;
	private UpdateChatMsgTotalReceiver   		updateChatMsgTotalReceiver;
	private UpdateAttentStateReceiver	updateAttentReceiver;
	private HasChangeReceiver					hasChangeReceiver;   // 是否有VIP  信用卡更新
	private UpdateDatesJoinTotalReciever 			updateDatesJoinTotalReceiver; //  更新约会参与人数量
	
	/**
	 * loginTimer, loginSchedule and TIME are not read by any of the methods here.
	 */
	private Timer 								loginTimer				= null;
	private TimerTask								loginSchedule		= null;
	private final static int					START_RECONNECT = 101;
	private final static int					UPDATE_FRAGMENT = 102;
	private final static int					TIME					= 60000;
	/**
	 * The Handler is created with the activity, so its messages run on the main thread.
	 * UPDATE_FRAGMENT comes from the worker thread in resetChatMsgDB.
	 */
	private Handler									handler				= new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Clears the network error latch so the next onNetWorkError reaches msgFragment again.
			// The shutdown broadcast matches an action that socketConnectReceiver listens for.
			case START_RECONNECT:
				isNetError = false;
				sendBroadcast(new Intent("com.welvivel.citylove.socket.shutdown")); //  关闭socket
				break;

			case UPDATE_FRAGMENT:
				// Sent only when the background chat-message copy reports a change, so other
				// screens listening for refresh_ui can reload.
				Intent intent = new Intent("com.welvivel.citylove.refresh_ui");
				sendBroadcast(intent);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void setContentView() {
		// Clears the first-registration flag and records the current package version code as the
		// last guide version. It then starts the chat-message copy in the background, before any
		// view or data setup.
		setContentView(R.layout.city_love_home);
		SharedPreferenceTool.getInstance().saveBoolean("REG_FINISH_FIRST", false);
		SharedPreferenceTool.getInstance().saveInt("CITYLOVE_LAST_GUIDE_VERSION", MobileConfig.getMobileConfig(CityLoveHomeActivity.this).getPkgVerCode());
		resetChatMsgDB();
	}

	@Override
	protected void initializeViews() {
		// The bottom bar starts in state 1, which corresponds to the square tab (page 0, selected
		// by onClickCurrBang case 1).
		navigationManager = new NavigationManager(findViewById(R.id.bottomLayout), 1, this);
	}

	@Override
	protected void initializeData() {
		
		// Must be read before initViewPager, which uses it to choose the first page.
		isOpenMsg = getIntent().getBooleanExtra("key_open_msg", false);
		initViewPager();
		
		// Each receiver built below is registered with its own filter. onDestroy unregisters every
		// one of them, guarded by the same fields.
		socketConnectReceiver = new SocketConnectReceiver();
		socketConnectReceiver.setListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welvivel.citylove.socket.shutdown");
		filter.addAction("com.welvivel.citylove.socket.connect");
		registerReceiver(socketConnectReceiver, filter);
		
		networkReceiver = new NetWorkReceiver();
		networkReceiver.setListener(this);
		IntentFilter netfilter = new IntentFilter();
		netfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); //"android.net.conn.CONNECTIVITY_CHANGE"
		registerReceiver(networkReceiver, netfilter);
		
		updateChatMsgTotalReceiver = new UpdateChatMsgTotalReceiver();
		updateChatMsgTotalReceiver.setListener(this);
		IntentFilter atFilter = new IntentFilter();
		atFilter.addAction("com.welvivel.citylove.update.chatmsg.total.msg");
		atFilter.addAction("com.welvivel.citylove.new.vistor");
		registerReceiver(updateChatMsgTotalReceiver, atFilter);
		
		hasChangeReceiver = new HasChangeReceiver();
		hasChangeReceiver.setListener(this);
		IntentFilter changeFilter = new IntentFilter();
		changeFilter.addAction("has_credit_change_reciver");
		changeFilter.addAction("has_vip_change_reciver");
		registerReceiver(hasChangeReceiver, changeFilter);
		
		updateDatesJoinTotalReceiver = new UpdateDatesJoinTotalReciever();
		updateDatesJoinTotalReceiver.setListener(this);
		IntentFilter updateJoinFilter = new IntentFilter();
		updateJoinFilter.addAction("com.welvivel.citylove.update.join.total");
		registerReceiver(updateDatesJoinTotalReceiver, updateJoinFilter);
		
		updateAttentReceiver = new UpdateAttentStateReceiver();
		updateAttentReceiver.setListener(this);
		IntentFilter attentFilter = new IntentFilter();
		attentFilter.addAction("com.welvivel.citylove.update.attent.state");
		registerReceiver(updateAttentReceiver, attentFilter);
		
		// The update check only runs when the activity is not already finishing.
		updateApp(CityLoveHomeActivity.this);
		
		Trace.d("baidu push api_key:" + Utils.getMetaValue(this, "api_key"));
		// The push API key is read from the manifest meta-data "api_key".
		PushManager.startWork(getApplicationContext(), 0, Utils.getMetaValue(this, "api_key"));
		
		// Runs the dates badge refresh once at start-up, so a join count already stored by
		// DatesManager shows before any broadcast arrives.
		onUpdateJoinDatesTotal(0,0);
		
		// Paired with exitActivity in onDestroy.
		ActivityStackManager.getInstance().pushActivity(this);
		
		// The default is "", so a missing key and a blank code (after trim) both skip the invite
		// screen.
		String inviteKey = SharedPreferenceTool.getInstance().getString("INVITE_CODE_KEY", "");
		if( inviteKey != null && inviteKey.trim().length() >0 ){
			Intent inviteIntent = new Intent(this, EnterInviteActivity.class );
			inviteIntent.putExtra("INTENT_INVITE_CODE_KEY", inviteKey );
			startActivity(inviteIntent);
		}
		
		String mid = getIntent().getStringExtra(INTENT_CHAT_MID_KEY);
		DBChatLstEntity lstEntity = (DBChatLstEntity)getIntent().getSerializableExtra(INTENT_FRIEND_USERINFO_KEY);
		// A chat opens only when both the mid string and the serialized DBChatLstEntity are
		// present in the launch intent.
		if( mid != null && lstEntity != null ){
			ChatMsgActivity.startChatMsgActivity(this,mid, lstEntity);
		}
		
		// A date id of 0 is treated as "no date", so a date with id 0 cannot be opened this way.
		int onDateid = getIntent().getIntExtra(INTENT_DATE_ID_KEY, 0);
		if( onDateid != 0 )	{
			Intent onDateIntent = new Intent(this,OndatingDetailActivity.class );
			onDateIntent.putExtra("INTENT_ONDETAIL_ID_KEY", onDateid );
			startActivity(onDateIntent);
		}
		
		// flag is set only in onServiceConnected. On a fresh activity this unbind does nothing,
		// and bindService then creates the connection.
		unBindService();
		bindService();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Trace.d(" home activity onresume");
	}

	
	@Override
	public void onUpdateAttentState() {
		if ( myInfoFragment != null ) {
			myInfoFragment.onShowAttentNew();
		}
	}
	
	/**
	 * Builds the five pages and a listener that, on each page change, sets the two static UI flags
	 * and switches the bottom bar. For example, selecting page 3 sets isFindUI to true, clears the
	 * bar's new mark and refreshes the find list.
	 */
	private void initViewPager(){
		mPager = (ViewPager) findViewById(R.id.vPager);
		
		fragmentsList = new ArrayList<Fragment>();
		squareFragment	 = new SquareFragment();
		msgFragment = new MsgFragment();
		voiceHallFragment = new VoiceHomeHallFragment();
		findFragment = new CityLoveFindFragment();
		myInfoFragment = new MyUserInfoFragment();
		fragmentsList.add(squareFragment);
		fragmentsList.add(voiceHallFragment);
		fragmentsList.add(msgFragment);
		fragmentsList.add(findFragment);
		fragmentsList.add(myInfoFragment);
		
		// The adapter is given the pager itself, and page-change events reach this activity
		// through OnExtraPageChangeListener.
		MyFragmentPagerAdapter myFragmentPager = new MyFragmentPagerAdapter(getSupportFragmentManager(), mPager, fragmentsList);
		myFragmentPager.setOnExtraPageChangeListener(new MyFragmentPagerAdapter.OnExtraPageChangeListener() {
			
			@Override
			public void onExtraPageSelected(int position) {
				switch (position) {
				case 0:
					Utils.isOnMyInfoFragmentUI = false;
					Utils.isFindUI = false;
					if ( navigationManager != null ) {
						navigationManager.squareState();
					}
					break;
				case 1:
					Utils.isOnMyInfoFragmentUI = false;
					Utils.isFindUI = false;
					if ( navigationManager != null ) {
						navigationManager.myRecrodState();
					}
					break;
				case 2:
					Utils.isOnMyInfoFragmentUI = false;
					Utils.isFindUI = false;
					if ( navigationManager != null ) {
						navigationManager.chatMsgState();
					}
					break;
				case 3:
					Utils.isOnMyInfoFragmentUI = false;
					// Setting isFindUI here keeps the dates and visitor callbacks from putting a
					// new mark on the bar while the find page is already showing.
					Utils.isFindUI = true;
					if ( navigationManager != null ) {
						// Clears the new mark when the user reaches the find page. findState then
						// sets the bar's find state.
						navigationManager.setHasNewGone();
					}
					if ( findFragment != null ) {
						findFragment.updateFindItem();
					}
					if ( navigationManager != null ) {
						navigationManager.findState();
					}
					break;
				case 4:
					// While this is true, onVipChange and onCreditChange skip the bar badge and
					// only notify myInfoFragment.
					Utils.isOnMyInfoFragmentUI = true;
					Utils.isFindUI = false;
					if ( navigationManager != null ) {
						navigationManager.myInfoState();
					}
					
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onExtraPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onExtraPageScrollStateChanged(int state) {
				
			}
		});
	
		// Selecting the first page here also runs the page-selected listener above, which sets the
		// UI flags.
		if (isOpenMsg) {
			// 打开消息界面
			mPager.setCurrentItem(2);
		} else {
			mPager.setCurrentItem(0);
		}
	}
	
	/**
	 * True only between onServiceConnected and the next unBindService. It keeps unbindService from
	 * being called on a connection that is not bound, which would throw IllegalArgumentException.
	 */
	private boolean         flag;
	private void bindService(){
		// Clears the static exit-login flag each time the chat service is bound.
		Utils.isExitLogin = false;
		Intent intent = new Intent(this, ChatService.class);
		Trace.d("bindService");
		// BIND_AUTO_CREATE creates ChatService if it is not already running.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	private void unBindService(){
		Trace.d("unBindService() start....");
		if( flag ){
			Trace.d("unBindService() flag");
			unbindService(conn);
			flag = false;
		}
	}
	

	private ServiceConnection conn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Trace.d("onServiceDisconnected()");
		}
		
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			Trace.d("onServiceConnected()");
			ChatService.MyBinder binder = (ChatService.MyBinder) arg1;
			ChatService service = binder.getService1();
			service.MyMethod();
			flag = true;
		}
	};

	private void updateApp( final Activity activity ){
		if (activity == null || activity.isFinishing()) { 
			return;
		}
		
		try {
			// Allows the update check on mobile data as well as Wi-Fi.
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.update(activity);

			UmengUpdateAgent.setUpdateAutoPopup(false); 
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

				@Override
				public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
					// Status 0 stores "is_has_new_app" = true, marks the bar and shows Umeng's
					// update dialog. Status 1 stores false. Any other status leaves the stored
					// value unchanged.
					switch (updateStatus) {
					case 0: // has update
						SharedPreferenceTool.getInstance().saveBoolean("is_has_new_app", true);
						
						navigationManager.showNewAppTv();
						UmengUpdateAgent.showUpdateDialog(activity, updateInfo);
						break;
					case 1: // has no update
						SharedPreferenceTool.getInstance().saveBoolean("is_has_new_app", false);
						
						break;
					default:
						break;
					}
				}
			});
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
	}
	
	// 监听到 约会广播 
	@Override
	public void onUpdateJoinDatesTotal(int worksTotal,int roomid) {

		// The dates broadcast is ignored while Utils.isOndateUI is true. Otherwise the bar gets a
		// new mark (unless the find page is showing), and the find list's "dates" item shows the
		// join sum when it is above 0.
		Trace.d("接收到 约会广播");
		if( !Utils.isOndateUI )	{
			if (navigationManager != null && !Utils.isFindUI) {
				navigationManager.showHasNew();  
			}
			
		
			// The uid string is parsed to int. A non-numeric uid throws NumberFormatException
			// here.
			if( DatesManager.getInstance().getDatesJoinSum(Integer.parseInt(CityLoveApplication.getUserInfo().getUid())) > 0 ){
				if ( findFragment != null ) {
					findFragment.updateCacheItem("dates",DatesManager.getInstance().getDatesJoinSum(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()))+"");
				}
			}
		}
	}
	
	@Override
	public void onUpdateChatMsgTotal() {
		if (navigationManager != null ) {
			// The badge value is the total over all chat rooms that the database holds for the
			// current user, read again on every broadcast.
			navigationManager.showNewMsgTotal(DBChatLstManager.getInstance().getChatRoomAllMsgTotal(CityLoveApplication.getUserInfo().getUid()));	
		}
	}
	
	@Override
	public void onShowVisotr() {
		// Skipped while Utils.isVistorUI is true. Otherwise it sets the static visitor flag and
		// marks the bar (unless on the find page), the find list's "visit" item and the my-info
		// page.
		if( !Utils.isVistorUI )
		{
			Utils.isShowNewVistor = true;
			if (navigationManager != null && !Utils.isFindUI) {
				navigationManager.showHasNew();  //  首页发现  .. 图标后面显示 .
			}
			
			if ( findFragment != null ) {
				findFragment.updateCacheItem("visit","new");  // 最近访问  .. 图标后面显示
			}
			if ( myInfoFragment != null ) {
				myInfoFragment.onShowVisotr();
			}
		}
	}
	
	/**
	 * Hides all five fragments and then shows the one passed in, with one animation pair when
	 * transition > 0 and the reverse pair otherwise. commitAllowingStateLoss lets the commit go
	 * through even after state is saved.
	 */
	private void showFragment(BaseFragment fragment, int transition ){
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		
		if( transition > 0 ){
			fragmentTransaction.setCustomAnimations(R.anim.cu_push_right_in, R.anim.cu_push_left_out);
		}else{
			fragmentTransaction.setCustomAnimations(R.anim.cu_push_left_in, R.anim.cu_push_right_out);
		}
		if( findFragment != null ){
			fragmentTransaction.hide(findFragment);
		}
		if (squareFragment != null) {
			fragmentTransaction.hide(squareFragment);
		}
		
		if( myInfoFragment  != null ){
			fragmentTransaction.hide(myInfoFragment);
		}
		
		if( voiceHallFragment != null ){
			fragmentTransaction.hide(voiceHallFragment); 
		}
		
		if( msgFragment != null ){
			fragmentTransaction.hide(msgFragment);
		}
		
		fragmentTransaction.show(fragment);
		fragmentTransaction.commitAllowingStateLoss();;
	}
	
	@Override
	public void onVipChange() {
		// The flag stays set for the my-info page to read. The bar badge is skipped when that page
		// is already visible.
		Utils.isShowVIP = true;
		if (navigationManager != null && !Utils.isOnMyInfoFragmentUI) {
			navigationManager.showHasNew();  // 首页个人信息 . 图标后面显示
		}
		
		if ( myInfoFragment != null ) {
			myInfoFragment.onShowVipNew();
		}
	}

	@Override
	public void onCreditChange() {
		// Same pattern as onVipChange, but for the credit flag and the credit item on the my-info
		// page.
		Utils.isShowCredit = true;
		if (navigationManager != null && !Utils.isOnMyInfoFragmentUI) {
			navigationManager.showHasNew();   // 首页个人信息 . 图标后面显示
		}
		
		if ( myInfoFragment != null ) {
			myInfoFragment.onShowCreditNew();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back moves the whole task to the background instead of finishing, so the receivers and
		// the service binding stay alive. Back returns false without calling super, so the default
		// back handling does not run.
		boolean isSuper = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
		}else {
			isSuper = super.onKeyDown(keyCode, event);
		}
		return isSuper;
	}


	@Override
	public void onClickCurrBang(int currType) { // 5个页面
		switch (currType) {
		case 1: // 首页广场
			if (mPager != null)
				mPager.setCurrentItem(0);
			break;

		case 2:
			if (mPager != null)
				mPager.setCurrentItem(1);
			break;

		case 3: // 首页私信
			if (mPager != null)
				mPager.setCurrentItem(2);
			break;

		case 4:
			if (mPager != null)
				mPager.setCurrentItem(3);
			break;

		case 5:
			if (mPager != null)
				mPager.setCurrentItem(4);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNetWorkReconn() {
	}
	
	/**
	 * The toast shows on every network error, but msgFragment is told to stop only on the first
	 * one. Later errors are ignored until the socket connects again or START_RECONNECT clears this flag.
	 */
	private boolean	isNetError = false;
	@Override
	public void onNetWorkError() {
		// The toast shows on every call. Only the first error after a reset reaches msgFragment.
		Utils.showMessage(Utils.trans(R.string.net_error));
		
		if( !isNetError )
		{
			isNetError = true;
			if (msgFragment != null ) {
				// false marks message receiving as stopped. onSocketConnected passes true and
				// clears the latch.
				msgFragment.onUpdateReciverMsgState(false);
			}	
		}
	}

	@Override
	public void onSocketConnected() {
		// Clearing the latch here means the next network error tells msgFragment to stop again.
		isNetError = false;
		if (msgFragment != null ) {
			msgFragment.onUpdateReciverMsgState(true);
		}
	}

	@Override
	public void onSocketInterruptConnected() {
		
		// Marks receiving as stopped but leaves isNetError as it is.
		if (msgFragment != null ) {
			msgFragment.onUpdateReciverMsgState(false);
		}
		
	}
	
	/**
	 * Extra keys read in initializeData. The mid and the user info open a chat, and a non-zero
	 * date id opens the date detail screen.
	 */
	public static final String	INTENT_CHAT_MID_KEY = "INTENT_CHAT_MID_KEY";
	public static final String  INTENT_FRIEND_USERINFO_KEY = "INTENT_FRIEND_USERINFO_KEY";
	public static final String  INTENT_DATE_ID_KEY = "INTENT_DATE_ID_KEY";
	

	private void resetChatMsgDB( ){
	
	
		// The copy runs off the main thread. Only a true result is passed to the handler, which
		// broadcasts refresh_ui from the main thread.
		new Thread(){

			@Override
			public void run() {
				boolean isUpdateFragment = new CopyChatMsgManager().copyOldChatMsgData();
				if( isUpdateFragment ){
					handler.sendEmptyMessage(UPDATE_FRAGMENT);
				}
				
			}
			
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null checks cover a destroy that happens before initializeData created the
		// receivers.
		if(socketConnectReceiver != null){
			unregisterReceiver(socketConnectReceiver);
		}
		
		if( networkReceiver != null ){
			unregisterReceiver(networkReceiver);
		}
		
		if( updateChatMsgTotalReceiver != null  ){
			unregisterReceiver(updateChatMsgTotalReceiver);
		}
		
		if( updateAttentReceiver != null ){
			unregisterReceiver(updateAttentReceiver); 
		}
		
		if( hasChangeReceiver != null ){
			unregisterReceiver(hasChangeReceiver);
		}
		
		if( updateDatesJoinTotalReceiver != null ){
			unregisterReceiver(updateDatesJoinTotalReceiver);
		}
		
		// Unbinds only if the service had connected, then removes this activity from the stack
		// manager that initializeData pushed it onto.
		unBindService();
		ActivityStackManager.getInstance().exitActivity();
		Trace.d("home activity destroy");
	}
	
	private void testDB(){
		DBChatLstEntity entity = new DBChatLstEntity();
		entity.setMid("121212");
		entity.setSendUid(121212);
		entity.setOwnerUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
		entity.setMsg("sdfsffsd");
		entity.setChatType(0);
		entity.setLstTime("1");
		entity.setSyncNetTime("111");
		entity.setIs_read(0);
		entity.setMsgType(0);
		entity.setSendState(0);
		entity.setFace("face");
		entity.setNickname("nickname");
		entity.setDistance("distance");
		entity.setAge("age");
		entity.setSex("sex");
		entity.setHeight("height");
		entity.setGood("good");
		
		DBChatLstEntity entity2 = new DBChatLstEntity();
		entity2.setMid("22222");
		entity2.setSendUid(22222);
		entity2.setOwnerUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
		entity2.setMsg("2sdfsffsd");
		entity2.setChatType(0);
		entity2.setLstTime("2");
		entity2.setSyncNetTime("2222");
		entity2.setIs_read(0);
		entity2.setMsgType(0);
		entity2.setSendState(0);
		entity2.setFace("face2");
		entity2.setNickname("nickname2");
		entity2.setDistance("distance2");
		entity2.setAge("age2");
		entity2.setSex("sex2");
		entity2.setHeight("height2");
		entity2.setGood("good2");
		
		if( !DBChatLstManager.getInstance().checkDBChatLst(entity.getMid(), entity.getOwnerUid()+"")){
			DBChatLstManager.getInstance().insertDBLstEntity(entity);
		}
		
		
		if( !DBChatLstManager.getInstance().checkDBChatLst(entity2.getMid(), entity.getOwnerUid()+"")){
			DBChatLstManager.getInstance().insertDBLstEntity(entity2);
		}
		
		boolean flag =  DBChatLstManager.getInstance().checkDBChatLst("22222", CityLoveApplication.getUserInfo().getUid());
		Trace.d("flag:"+flag);
		
		DBChatLstEntity entity3 = new DBChatLstEntity();
		entity3.setOwnerUid(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
		entity3.setMid("22222");
		entity3.setFace("face4");
		entity3.setNickname("nickname4");
		entity3.setDistance("distance4");
		entity3.setAge("age4");
		entity3.setSex("sex4");
		entity3.setHeight("height4");
		entity3.setGood("good4");
		
		ArrayList<DBChatLstEntity> lst = DBChatLstManager.getInstance().
									getCacheLst(CityLoveApplication.getUserInfo().getUid(),"3" );

		int i=0;
		for( i=0; i <lst.size();i++ ){
			Trace.d(" select entity mid:"+lst.get(i).getMid()+" name:"+lst.get(i).getNickname()+" owneruid:"+lst.get(i).getOwnerUid()+
					" lstTime:"+lst.get(i).getLstTime());
		}
		
		
		
		Trace.d("server time:"+DBChatLstManager.getInstance().getChatServerTime(Integer.parseInt(CityLoveApplication.getUserInfo().getUid())));
		
		
		DBChatLstManager.getInstance().
				updateSendingChangeSuccState("22222", CityLoveApplication.getUserInfo().getUid());
		
		
		DBChatLstManager.getInstance().updateReadState("22222", CityLoveApplication.getUserInfo().getUid());
		
		DBChatLstManager.getInstance().updateChatLstTime("2323", "22222", CityLoveApplication.getUserInfo().getUid());
		
		DBChatLstManager.getInstance().updateChatServerTime("update_servertime", "22222", CityLoveApplication.getUserInfo().getUid());
		
		DBChatLstEntity dbentity =  DBChatLstManager.getInstance().getCacheEntity("22222", CityLoveApplication.getUserInfo().getUid());
			
		if( dbentity != null ){
			Trace.d("cache entity mid:"+dbentity.getMid());
		}else{
			Trace.d("cache entity is null");
		}
		
		ArrayList<DBChatLstEntity> msgLst = 
			DBChatLstManager.getInstance().getCacheLst(CityLoveApplication.getUserInfo().getUid(), "44343434");
	
		for( i = 0; i <msgLst.size();i++ ){
			Trace.d("mid:"+msgLst.get(i).getMid()+" msg:"+msgLst.get(i).getMsg()+" name:"+msgLst.get(i).getNickname()+
					" read:"+msgLst.get(i).getIs_read()+" sendstate:"+msgLst.get(i).getSendState()+
					" lst:"+msgLst.get(i).getLstTime()+" servertime:"+msgLst.get(i).getSyncNetTime());
		}
		
		
	}
}

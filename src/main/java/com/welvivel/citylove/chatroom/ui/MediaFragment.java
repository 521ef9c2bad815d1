/*
 * Shows a chat room's media message list and a row of guest voice seats, and plays queued gift
 * animations over both. onCreateView wires a pull-to-refresh list and its adapter, registers this
 * fragment with the ChatRoomManager singleton for media and guest-seat updates, and fills both
 * lists from the manager's data. Pulling the list head asks the server for messages before the
 * first shown item's time; results go into the manager and the list re-reads them. Adapter
 * callbacks open viewers, maps, web pages or a delete dialog, several of them ignored while
 * isRecording is set. Gift messages join a queue that is drained one entry at a time, each step
 * starting when the previous scale animation ends or its image fails to load.
 */
package com.welvivel.citylove.chatroom.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.welvivel.citylove.BaseFragment;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.SoundPlay;
import com.welvivel.citylove.baidumap.BaiduActivity;
import com.welvivel.citylove.camera.ui.record.VideoPlayerActivity;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.chatroom.entity.ChatRoomInitEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomMediaEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomMsgDetailEntity;
import com.welvivel.citylove.chatroom.entity.EnumGroupMsgType;
import com.welvivel.citylove.chatroom.entity.GiftAnimationResEntity;
import com.welvivel.citylove.chatroom.entity.GroupVoiceEntity;
import com.welvivel.citylove.chatroom.listener.ChatRoomHiddenListener;
import com.welvivel.citylove.chatroom.listener.ChatRoomMediaListener;
import com.welvivel.citylove.chatroom.listener.ChatRoomOperateListener;
import com.welvivel.citylove.chatroom.listener.ChatRoomScrollListener;
import com.welvivel.citylove.chatroom.listener.GuestUserListener;
import com.welvivel.citylove.chatroom.listener.RoomMediaEventListener;
import com.welvivel.citylove.chatroom.ui.adapter.ChatRoomMediaAdapter;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.entity.LoginUserEntity;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.msg.ChatPicBrowseActivity;
import com.welvivel.citylove.msg.socket.EnumMsgType;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.pull.widget.PullToRefreshView;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.view.HorizontalScrollListView;
import com.welvivel.citylove.userinfo.view.ListDialog;
import com.welvivel.citylove.userinfo.view.listener.OnListDialogItemClickListener;
import com.welvivel.citylove.web.AdEntity;
import com.welvivel.citylove.web.CacheWebViewActivity;

import java.util.ArrayList;

/**
 * Receives media list callbacks from its adapter, update callbacks from ChatRoomManager, and seat
 * clicks from the guest row; the manager owns the message and seat data, and this class only reads
 * it back and redraws.
 */
public class MediaFragment extends BaseFragment implements
		PullToRefreshView.OnRefreshListener, View.OnClickListener,ChatRoomMediaListener,RoomMediaEventListener,ChatRoomMediaAdapter.PlayVideoListener,
		AdapterView.OnItemClickListener {
	private PullToRefreshView mFragmentChatLst;
	private ChatRoomMediaAdapter adapter;
	/**
	 * Cleared on the first non-empty load so that only that load jumps to the newest message;
	 * later reloads keep the user's scroll position.
	 */
	private boolean isFirstLoadData = true;
	private ChatRoomHiddenListener listener;
	private ChatRoomScrollListener scrollListener;
	private ArrayList<ChatRoomMediaEntity> mediaEntities;
	private ListDialog listDialog;
	/**
	 * Options for the delete dialog: index 0 deletes the message, any other index only closes the
	 * dialog.
	 */
	private String[] media_options_menu = { "删除","取消"};
	private ImageView giftImg;
	/**
	 * Built once on the first gift and reused for every later one, so its listener is attached a
	 * single time.
	 */
	private ScaleAnimation animation=null;
	/**
	 * True while the gift queue is being drained; a new gift then only joins the queue, so two
	 * playback chains never run at once.
	 */
	private boolean isPlayGiftAnim;
	/**
	 * FIFO queue of pending gifts; the head entry is the one currently shown and is removed only
	 * when its animation ends or its image fails to load.
	 */
	private ArrayList<GiftAnimationResEntity> giftAnimationEntities;
	private SoundPlay soundPlay;
	private HorizontalScrollListView guestUserLst;
	/**
	 * When true, photo browsing, audio, video, map and delete actions are ignored so they cannot
	 * interrupt a recording.
	 */
	private boolean isRecording;
	private EnhancedQuickAdapter<GroupVoiceEntity> mVoiceUserAdapter;
	/**
	 * The manager's seat list; a list position is the seat number minus one.
	 */
	private ArrayList<GroupVoiceEntity> voiceUserEntities;
	private ChatRoomOperateListener operaListener;
	/**
	 * Suffix for the tag on each seat's head view, e.g. the seat at position 2 is tagged "2_head",
	 * which lets onShowVoiceUser find it later.
	 */
	private final static String HEAD_TAG="_head";

	/**
	 * Leaves all three listeners null; listener and operaListener are checked for null before each
	 * use.
	 */
	public MediaFragment() {

	}
	
	public MediaFragment(ChatRoomHiddenListener listener,ChatRoomScrollListener scrollListener,
			ChatRoomOperateListener operaListener) {
		this.listener = listener;
		this.scrollListener=scrollListener;
		this.operaListener=operaListener;
	}

	/**
	 * Inflates with a null parent and returns null if inflation fails. The adapter and guest list
	 * must exist before setViewData and setVoiceData run, since setViewData uses the adapter and
	 * setVoiceData does nothing while guestUserLst is null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
	
		try {
			view = inflater.inflate(R.layout.chat_room_audio_layout, null);
			mFragmentChatLst = (PullToRefreshView) view
					.findViewById(R.id.mediaLst);
			
			mFragmentChatLst.setScrollListener(scrollListener);
			
			mFragmentChatLst.setOnRefreshListener(this);
			mFragmentChatLst.initRefresh(0);
			//触摸列表时隐藏内容面板，事件继续传递
			mFragmentChatLst.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Trace.d("mFragmentChatLst ontouch");
					if(listener!=null){
						listener.onStateContentHidden();
					}
					return false;
				}
			});
			adapter = new ChatRoomMediaAdapter(getActivity(),mFragmentChatLst);
			
			adapter.setListener(this, this);
			
			mFragmentChatLst.setAdapter(adapter);
			
			// From here the manager calls onUpdateMediaMsg and the other ChatRoomMediaListener
			// methods on this fragment.
			ChatRoomManager.getInstance().setMediaListener(this);

			giftImg=(ImageView) view.findViewById(R.id.giftAnimImg);
			guestUserLst=(HorizontalScrollListView) view.findViewById(R.id.guestUserLst);
			guestUserLst.setOnItemClickListener(this);
			setVoiceData();
			setViewData();
			
			// Seat changes from the manager re-read the whole seat list through setVoiceData.
			ChatRoomManager.getInstance().setGuestUserListener(new GuestUserListener() {
				
				@Override
				public void onUpdateVoiceUser() {
					setVoiceData();
				}
			});
			
			
		} catch (InflateException e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * A pull at the head (which == 0) requests the page older than the first shown message, e.g.
	 * first item time 1000 requests the page at 1000; an empty list requests nothing. The refresh
	 * indicator is closed at once, before the request returns; new rows appear later from the
	 * request callback.
	 */
	@Override
	public void onRefresh(int which) {
		Trace.d("fragment onrefresh which:"+which);
		if(which==0){
			if(ChatRoomManager.getInstance().getShowMediaEntities()!=null 
					&& ChatRoomManager.getInstance().getShowMediaEntities().size()>0){
				requestMoreData(ChatRoomManager.getInstance().getShowMediaEntities().get(0).getTime());
			}
		}
		mFragmentChatLst.enableFooter(false);
		mFragmentChatLst.onRefreshComplete(which);

	}
	
	public void setRecording(boolean isRecording){
		this.isRecording=isRecording;
	}
	
	/**
	 * Jumps to the newest message, the last index of the shown list.
	 */
	public void onScrollBottom(){
		if(mFragmentChatLst!=null && mediaEntities!=null){
			mFragmentChatLst.setSelection(mediaEntities.size()-1);
		}
	}
	

	@Override
	public void onUpdateMediaMsg() {
		Trace.d("onUpdateMediaMsg");
		setViewData();
	}

	/**
	 * 显示礼物动画
	 */
	public void onShowGiftAnim(ChatRoomMsgDetailEntity giftEntity){
		if(giftImg!=null && giftEntity!=null && (giftEntity.getImg()!=null || giftEntity.getType()!=0)){
			if(giftAnimationEntities==null){
				giftAnimationEntities=new ArrayList<GiftAnimationResEntity>();
			}
			GiftAnimationResEntity entity=new GiftAnimationResEntity();
			if(giftEntity.getType()==1){
				entity.setRawRes(R.raw.kiss);
				entity.setRes(R.drawable.chatroom_kiss);
			}else if(giftEntity.getType()==2){
				entity.setRawRes(R.raw.lash);
				entity.setRes(R.anim.chatroom_lash);
			}else if(giftEntity.getType()==3){
				entity.setRawRes(R.raw.kickout);
				entity.setRes(R.drawable.kickout_icon);
			}else if(giftEntity.getType()==4){
				entity.setRes(R.drawable.chat_room_send_flower_icon);
			}else{
				entity.setGiftUrl(giftEntity.getImg());
			}
			
			giftAnimationEntities.add(entity);
			
			if(!isPlayGiftAnim){
				isPlayGiftAnim=true;
				playGiftAnim();
			}
		}
	}

	@Override
	public void onStartPlayImgAnimation(ChatRoomMediaEntity mediaEntity) {
		if(adapter!=null){
			adapter.onStartPlayImgAnimation(mediaEntity);
		}
	}
	
	@Override
	public void onStopPlayImgAnimation(ChatRoomMediaEntity mediaEntity) {
		if(adapter!=null){
			adapter.onStopPlayImgAnimation(mediaEntity);
		}
	}


	@Override
	public void onUpdateSendState(ChatRoomMediaEntity mediaEntity) {
		if(adapter!=null){
			adapter.onUpdateSendState(mediaEntity);
		}
	}
	
	

	@Override
	public void playVideo(String url) {
		// Not gated by isRecording, unlike the other media actions.
		Intent intent=new Intent(getActivity(),VideoPlayerActivity.class);
		intent.putExtra("INTENT_PLAY_TYPE_KEY", 0);
		intent.putExtra("video_path", url);
		startActivity(intent);
	}

	/**
	 * 查看好友详情
	 */
	@Override
	public void onLookFriendInfo(String uid,String nickName) {
		UserSpaceActivity.startUserSpaceUI(getActivity(), uid, nickName);
	}

	@Override
	public void onBrowseChatPhoto(ChatRoomMediaEntity entity) {
		if(!isRecording){
			if(listener!=null){
				listener.onStateContentHidden();
			}
			// The viewer gets a one-item list holding the large image, opened at position 0.
			ArrayList<String> photoLst=new ArrayList<String>();
			photoLst.add(entity.getData().getBig());
			Intent intent=new Intent(getActivity(),ChatPicBrowseActivity.class);
			intent.putExtra("INTENT_BROWSE_POS_KEY", 0);
			intent.putExtra("INTENT_BROWSE_LST_KEY", photoLst);
			intent.putExtra("INTENT_SHOW_TOP_KEY",false);
			startActivity(intent);
		}
		
	}

	@Override
	public void initAudioData(ChatRoomMediaEntity entity, int pos) {
		if(!isRecording){
			if(listener!=null){
				listener.onStateContentHidden();
			}
			// Playback is handed to the manager by list position rather than by entity.
			ChatRoomManager.getInstance().initAudioData(pos);
		}
		
	}

	@Override
	public void onStartPlayVideo(ChatRoomMediaEntity entity) {
		if(!isRecording){
			if(listener!=null){
				listener.onStateContentHidden();
			}
			if(adapter!=null){
				adapter.onStartPlayVideo(entity);
			}
		}
	}

	@Override
	public void onShowMap(ChatRoomMediaEntity entity) {
		if(!isRecording){
			if(listener!=null){
				listener.onStateContentHidden();
			}
			Intent intent=new Intent(getActivity(),BaiduActivity.class);
			intent.putExtra("INTENT_ADDRESS_KEY", entity.getData().getAddress());
			intent.putExtra("INTENT_LAT_KEY", entity.getData().getLat()+"");
			intent.putExtra("INTENT_LON_KEY", entity.getData().getLon()+"");
			intent.putExtra("INTENT_IS_SHOW_RIGHT_KEY", false);
			startActivity(intent);
		}
		
	}

	@Override
	public void onBrowseWeb(ChatRoomMediaEntity entity) {
		// A missing title is filled in on the entity's own data before use, so the default also
		// stays on the message. The uid is appended with "&", so the message URL must already
		// carry a query string. Not gated by isRecording.
		if(entity==null || entity.getData()==null)return ;
		
		AdEntity webEntity=new AdEntity();
		if(entity.getData().getTitle()==null)
			entity.getData().setTitle("红包");
		webEntity.setTitle(entity.getData().getTitle());
		webEntity.setUrl(entity.getData().getUrl()+"&uid="+CityLoveApplication.getUserInfo().getUid());
		Intent intent=new Intent(getActivity(),CacheWebViewActivity.class);
		intent.putExtra("KEY_AD_ENTITY", webEntity);
		startActivity(intent);
	}

	@Override
	public void onDelItem(ChatRoomMediaEntity entity) {
		if(!isRecording){
			if(listener!=null){
				listener.onStateContentHidden();
			}
			setDelDialog(entity);
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
		// position indexes the seat list. An occupied seat (one with a face) shows user
		// operations; an empty seat starts the request to take it.
		final GroupVoiceEntity item=voiceUserEntities.get(position);
		
		if(item!=null){
			
			if(item.getFace()!=null){
				
				ChatRoomMsgDetailEntity userInfoEntity=new ChatRoomMsgDetailEntity();
				userInfoEntity.setRecv(item.getUid());
				userInfoEntity.setRecv_nickname(item.getNickname());
				// Each of vip, grade and charm prefers the positive number, then a non-empty
				// string field, then "0"; e.g. vip 0 with recvVip "3" gives "3".
				if(item.getVip()>0){
					userInfoEntity.setRecv_vip(item.getVip()+"");
				}else if(item.getRecvVip()!=null && item.getRecvVip().length()>0){
					userInfoEntity.setRecv_vip(item.getRecvVip());
				}else{
					userInfoEntity.setRecv_vip("0");
				}
				
				if(item.getGrade()>0){
					userInfoEntity.setRecv_grade(item.getGrade()+"");
				}else if(item.getRecvGrade()!=null && item.getRecvGrade().length()>0){
					userInfoEntity.setRecv_grade(item.getRecvGrade());
				}
				else{
					userInfoEntity.setRecv_grade("0");
				}
				
				if(item.getCharm()>0){
					userInfoEntity.setRecv_charm(item.getCharm()+"");
				}else if(item.getRecvCharm()!=null && item.getRecvCharm().length()>0){
					userInfoEntity.setRecv_charm(item.getRecvCharm());
				}else{
					userInfoEntity.setRecv_charm("0");
				}
				if(operaListener!=null){
					operaListener.onShowOperaUser(userInfoEntity,item);
				}
				
			}else{
				// The room owner is recognised by a user id equal to the room gid, and needs no
				// seat to speak.
				if(CityLoveApplication.getUserInfo().getUid().equals(ChatRoomManager.getInstance().getCurrRoomGid()+"")){
						Utils.showMessage("您是房主，可直接发言");
	    		}else{
	    			if(ChatRoomManager.getInstance().isGagSelf()){
	    				Utils.showMessage("您已经被房主暂时禁言");
	    			}else{
	    				final LoginUserEntity loginEntity=CityLoveApplication.getUserInfo();
	    				  if(ChatRoomManager.getInstance().isVoiceUser()){
	    					  Utils.showMessage("您已经上麦了!");
	    				  }else{
	    					  final GroupVoiceEntity voiceEntity=new GroupVoiceEntity();
	    					  voiceEntity.setFace(loginEntity.getFace());
	    					  voiceEntity.setGid(ChatRoomManager.getInstance().getCurrRoomGid());
	    					  voiceEntity.setMoney(10);
	    					  voiceEntity.setMsg_type(EnumGroupMsgType.sitdown);
	    					  voiceEntity.setNickname(loginEntity.getNickname());
	    					  // Seat numbers are one-based, so clicking position 0 requests seat
	    					  // 1.
	    					  voiceEntity.setSeat(position+1);
	    					  voiceEntity.setGag(item.getGag());
	    					  voiceEntity.setType(EnumMsgType.group);
	    					  // Integer.parseInt throws NumberFormatException if the user id is
	    					  // not numeric.
	    					  voiceEntity.setUid(Integer.parseInt(loginEntity.getUid()));
	    					  voiceEntity.setRecvVip(loginEntity.getVip()+"");
	    					  voiceEntity.setRecvCharm(loginEntity.getCharm()+"");
	    					  voiceEntity.setRecvGrade(loginEntity.getGrade()+"");
	    						
	    					  SocketManager.getInstance(getActivity()).sendMsg(JsonParser.serializeToJson(voiceEntity));
	    						
	    					  // The seat is filled locally right after sending, without waiting
	    					  // for a server reply.
	    					  ChatRoomManager.getInstance().getVoiceUsers().set(position, voiceEntity);
	    						
	    					  //界面显示
	    					  onShowVoiceUser(voiceEntity);
	    				  }
	    			}
	    		}
	    	}
		}
		
		
		
	}
	
	
	/**
	 * 设置连麦用户的数据
	 */
	public void setVoiceData(){
		if(guestUserLst!=null){
			Trace.d("media setVoiceData");
			voiceUserEntities=ChatRoomManager.getInstance().getVoiceUsers();
			if(mVoiceUserAdapter==null){
				mVoiceUserAdapter=new EnhancedQuickAdapter<GroupVoiceEntity>(getActivity(), R.layout.guest_user_item, voiceUserEntities) {
					@Override
					protected void convert(BaseAdapterHelper helper,
							GroupVoiceEntity item,boolean itemChanged) {
						helper.setTag(R.id.iv_userhead, helper.getPosition()+HEAD_TAG);
						if(item.getFace()!=null){
							helper.setImageUrl(R.id.iv_userhead,item.getFace());
							helper.setVisible(R.id.iv_userhead, true);
							// The gag icon shows only for gag value 1 and only on occupied seats.
							if(item.getGag()==1){
								helper.setVisible(R.id.gagImg, true);
							}else{
								helper.setVisible(R.id.gagImg, false);
							}
						}else{
							helper.setVisible(R.id.gagImg, false);
							helper.setVisible(R.id.iv_userhead, false);
						}
					}
				};
				guestUserLst.setAdapter(mVoiceUserAdapter);
			}else{
				mVoiceUserAdapter.replaceAll(voiceUserEntities);
			}
			
		}
	}
	

	private void onShowVoiceUser(GroupVoiceEntity voiceEntity) {
		// Looks the head view up by the list position (seat number minus one) followed by HEAD_TAG; when no view carries
		// that tag, only a log line is written and the list keeps whatever it already shows.
		String headTag=(voiceEntity.getSeat()-1)+HEAD_TAG;
		ImageView headImg=(ImageView) guestUserLst.findViewWithTag(headTag);
		
		if(headImg!=null){
			ImageLoaderSync.getInstance().displayImage(voiceEntity.getFace(),headImg);
		}else{
			Trace.d(" head img is null:"+headTag);
		}
	}

	/**
	 * The dialog is built lazily and reused; its items and click listener are reset on every call
	 * so the listener deletes the entity passed this time.
	 */
	private void setDelDialog(final ChatRoomMediaEntity entity) {
		if (listDialog == null) {
			listDialog = new ListDialog(getActivity(), null);
			listDialog.setIsItemHorizontalCentre(true);
		}
		delMenuListener(null, listDialog, entity);
	}
	
	private void delMenuListener(OnListDialogItemClickListener listener,
			ListDialog listDialog,final ChatRoomMediaEntity entity) {
		OnListDialogItemClickListener itemliListener = new OnListDialogItemClickListener() {

			@Override
			public void onItemClicked(int index) {
				switch (index) {
				case 0:
					requestDelData(entity);
					break;
				default:
					break;
				}
			}
		};
		listDialog.setItems(media_options_menu);
		listDialog.setOnListDialogItemClickListener(itemliListener);
		listDialog.setTitle("删除提示");
		listDialog.show();
	}

	/**
	 * A GET request to delete one message of the current room. Status 200 makes the manager drop
	 * the message; any other status shows the server's text; failures and null replies are
	 * ignored. The list is not redrawn here.
	 */
	private void requestDelData(final ChatRoomMediaEntity entity){
		final RequestInformation request=new RequestInformation(UrlHelper.getDelRoomMsgUrl(
				ChatRoomManager.getInstance().getCurrRoomGid(), entity.getId())
				, "GET");
		
		request.setCallback(new JsonCallback<BaseEntity>() {
			
			@Override
			public void onFailure(AppException exception) {
				
			}
			
			@Override
			public void onCallback(BaseEntity t) {
				if(t!=null){
					if(t.getStat()==200){
						ChatRoomManager.getInstance().onDelShowData(entity);
					}else{
						Utils.showMessage(t.getMsg());
					}
				}
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}
	
	/**
	 * Loads the page before the given time; a non-empty page is added to the manager's data and
	 * the list is redrawn, while an empty page changes nothing.
	 */
	private void requestMoreData(long time){
		final RequestInformation request=new RequestInformation(UrlHelper.getMediaPageUrl(ChatRoomManager.getInstance().getCurrRoomGid()
				,time), "GET");
		request.setCallback(new JsonCallback<ChatRoomInitEntity>() {
			
			@Override
			public void onFailure(AppException exception) {
				
			}
			
			@Override
			public void onCallback(ChatRoomInitEntity t) {
				if(t!=null){
					if(t.getStat()==200){
						if(t.getList() !=null && t.getList().size() >0){
							ChatRoomManager.getInstance().addShowMediaData(t.getList());
							setViewData();
						}
					}else{
						Utils.showMessage(t.getMsg());
					}
				}
			}
		}.setReturnType(ChatRoomInitEntity.class));
		request.execute();
	}
	
	/**
	 * The adapter receives the manager's list itself. The first non-empty load selects the last
	 * index, e.g. 20 messages select index 19.
	 */
	private void setViewData(){
		if(mFragmentChatLst==null){
			Trace.d(" mediafragment list is null");
		}else{
			mediaEntities = ChatRoomManager.getInstance().getShowMediaEntities();
			
			if (mediaEntities!=null && mediaEntities.size() > 0) {
				adapter.setEntities(mediaEntities);
				adapter.notifyDataSetChanged();
				if(isFirstLoadData){
					isFirstLoadData=false;
					mFragmentChatLst.setSelection(mediaEntities.size()-1);
				}
				
			}else{
				
				mFragmentChatLst.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 执行礼物动画
	 */
	private void onShowGiftAnim(){
		if(animation==null){
			animation=new ScaleAnimation(0.1f, 1.5f, 0.1f, 1.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
			        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			   animation.setDuration(2000);//设置动画持续时间
			   animation.setFillAfter(false);
			   
			   animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					isPlayGiftAnim=true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// At the end the image is hidden and the finished head entry removed; the next
					// entry plays, or the flag is cleared so the next gift can start a new chain.
					if(giftImg!=null){
						giftImg.setVisibility(View.GONE);
					}
					
					if(giftAnimationEntities.size()>0){
						giftAnimationEntities.remove(0);
					}
					
					if(giftAnimationEntities.size()<=0){
						isPlayGiftAnim=false;
					}else{
						playGiftAnim();
					}
					
				}
			});
			   
		}
		 // The same animation object is attached again and restarted for each gift.
		 giftImg.setAnimation(animation);
		 animation.startNow();
		 
			
	}
	
	/**
	 * 播放礼物动画
	 */
	private void playGiftAnim() {
		// Works on the head of the queue without removing it. A URL gift is loaded asynchronously
		// and animated on success; a failed load drops that entry and moves on to the next.
		if(giftAnimationEntities.size()>0){
			if(giftAnimationEntities.get(0).getGiftUrl()!=null){
				ImageLoader.getInstance().loadImage(
						giftAnimationEntities.get(0).getGiftUrl(),
						new ImageLoadingListener() {
							@Override
							public void onLoadingCancelled(String arg0,
									View arg1) {

							}

							@Override
							public void onLoadingComplete(String arg0,
									View arg1, Bitmap arg2) {
								giftImg.setImageBitmap(arg2);
								
								if(giftImg!=null){
									giftImg.setVisibility(View.VISIBLE);
								}
								
								onShowGiftAnim();
							}

							@Override
							public void onLoadingFailed(String arg0,
									View arg1, FailReason arg2) {
								if(giftAnimationEntities.size()>0){
									giftAnimationEntities.remove(0);
								}
								if(giftAnimationEntities.size()<=0){
									isPlayGiftAnim=false;
								}else{
									playGiftAnim();
								}
							}

							@Override
							public void onLoadingStarted(String arg0,
									View arg1) {

							}
						});
			}else{
				// Local gifts show their resource at once, start the animation and then play the
				// sound matching their raw resource; an entry with no raw resource plays no sound.
				giftImg.setImageResource(giftAnimationEntities.get(0).getRes());
				
				if(giftImg!=null){
					giftImg.setVisibility(View.VISIBLE);
				}
				
				onShowGiftAnim();
				if(soundPlay==null){
					soundPlay=new SoundPlay();
				}
				
				if(giftAnimationEntities.get(0).getRawRes()==R.raw.kickout){
					soundPlay.playKickoutSound();
				}
				else if(giftAnimationEntities.get(0).getRawRes()==R.raw.kiss){
					soundPlay.playKissSound();
				}
				else if(giftAnimationEntities.get(0).getRawRes()==R.raw.lash){
					soundPlay.playLashSound();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}

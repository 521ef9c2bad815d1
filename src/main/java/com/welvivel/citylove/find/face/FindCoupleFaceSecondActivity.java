/*
 * Runs a couple-face matching screen. It loads six faces per page from the server, lets the
 * signed-in user pick one, and asks the server for a similarity score against it. The score is
 * revealed after a scan animation and can then be shared outward or sent to the matched user as a
 * chat picture. Data flows from faceChangeOther through doFacesInit into two rows of image views.
 * A tap then goes through setFace and startFaceAnimation, which sets selectedPhoto. The continue
 * button calls matchFaceByNet, which starts the scan and a timer, and the timer's endAnimation and
 * showShareButton reveal the result. The text "0" in result_text marks "no score" throughout.
 * is_animation_ing and not_have_share_done gate new picks, and share_url caches the share image
 * until dispareShareButton clears it.
 */
package com.welvivel.citylove.find.face;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.face.entity.FaceCompareResultEntity;
import com.welvivel.citylove.find.face.entity.FaceShareEntity;
import com.welvivel.citylove.find.face.entity.FindFaceDetailEntity;
import com.welvivel.citylove.find.face.entity.FindFaceListEntity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.ChatContentEntity;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;
import com.welvivel.citylove.msg.socket.EnumMsgType;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.msg.socket.entity.SocketPrivEntity;
import com.welvivel.citylove.rectphoto.RectPhoto;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.userinfo.view.CustomDialogWithPicture;
import com.welvivel.citylove.wxapi.ShareEntity;
import com.welvivel.citylove.wxapi.ShareHelper;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

//人脸匹配
public class FindCoupleFaceSecondActivity extends BaseFragmentActivity implements
		View.OnClickListener,  TitleNavView.TitleListener {
	/**
	 * App id passed to the factory and to registerApp before every outward share in getShareImage.
	 */
	private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	private Button topRightBtn;
	/**
	 * Page counter, pre-incremented when the request URL is built. Starting from 0, the first
	 * request asks for page=1. A failure or a short list sets it to 1, so the next request asks
	 * for page=2.
	 */
	private int currPage = 0;
	/**
	 * Clickable thumbnails; face1 to face6 map to indexes 0 to 5 of detailEntities in onClick.
	 */
	private ImageView face1;
	private ImageView face2;
	private ImageView face3;
	private ImageView face4;
	private ImageView face5;
	private ImageView face6;
	
	/**
	 * Overlay copies of the same six pictures. They stay hidden until startFaceAnimation shows one
	 * and flies it out over its thumbnail.
	 */
	private ImageView face11;
	private ImageView face22;
	private ImageView face33;
	private ImageView face44;
	private ImageView face55;
	private ImageView face66;
	
	/**
	 * imageview holds the user's own face, loaded in onResume. imageview2 holds the picked face.
	 * Both slide in while scanning and back out afterwards.
	 */
	private ImageView imageview;
	private ImageView imageview2;
	/**
	 * The scan line, moved up and down alternately by the two scan animations while a match is in
	 * progress.
	 */
	private ImageView scanView;
	private Animation anim_left;
	private Animation anim_right;
	private Animation anim_scan_up;
	private Animation anim_scan_down;
	private Button continu_button;
	private Button share_button;
	private Button again_button;
	/**
	 * True from startAnimation until endAnimation. While set, setFace and the continue button only
	 * show a wait message.
	 */
	private  boolean is_animation_ing = false;
	/**
	 * Set when a match succeeds. It is cleared by getShareImage, sendChatMsg or a rejected match,
	 * and while set, setFace refuses a new pick.
	 */
	boolean not_have_share_done = false;//是否还有分享有没完成?

	private TextView result_text;
	private TextView name_text;
	private LinearLayout name_text_layout;

	/**
	 * Cached share image URL and memo from the last share-content response, reused so later share
	 * taps skip the request.
	 */
	private String share_url = null;
	private String shareContent = null;
	/**
	 * selectedPhoto is set only when a fly-out animation ends. sharePhoto is copied from it on a
	 * successful match, and the outward share and the profile tap use it.
	 */
	private FindFaceDetailEntity selectedPhoto = null;// 当前选中的人脸
	private FindFaceDetailEntity sharePhoto = null;// 用去用来分享的人脸
	/**
	 * Current page of six or more faces; positions passed to setFace index straight into it.
	 */
	private ArrayList<FindFaceDetailEntity> detailEntities = null;// 保存数新数据列表
	/**
	 * Profile values copied from the last match response, used by sendChatMsg to fill the chat
	 * list row.
	 */
	private DBChatLstEntity chatEntity = null;
	/**
	 * Confirmation dialog that shows the result picture before it is sent to the matched user.
	 */
	private CustomDialogWithPicture userBlackDialog;//分享给对方的提示框
	/**
	 * Created on first use in doShare and reused afterwards. onDestroy unregisters its receiver.
	 */
	private ShareHelper shareDialog;//分享dialog
	private ShareEntity shareEntity;//用来分享微信朋友圈或是微信好友的实体
	private ShareEntity shareCompleteEntity;//用来分享微信成功回调的实体
	
	@Override
	protected void setContentView() {
		// Binds the layout, wires the title bar and buttons, and puts the result controls in their
		// pre-match state.
		setContentView(R.layout.city_love_find_coupleface_second);
		new TitleNavView(findViewById(R.id.topLayout), "夫妻相", this, false, false);

		imageview = (ImageView) findViewById(R.id.View1);
		imageview2 = (ImageView) findViewById(R.id.View2);
		imageview2.setOnClickListener(this);
		// Not clickable until showShareButton, so tapping the picked face opens a profile only
		// once a score is shown.
		imageview2.setClickable(false);
		scanView = (ImageView) findViewById(R.id.scan);
		
		Button backButton = (Button) findViewById(R.id.topLayout).findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		
		topRightBtn = (Button) findViewById(R.id.topRightBtn);
		topRightBtn.setVisibility(View.VISIBLE);
		topRightBtn.setOnClickListener(this);
		// The right title button is reused as "load another batch". onClick routes its id to
		// faceChangeOther.
		topRightBtn.setBackgroundResource(0);
		topRightBtn.setText("再换一批");	
		topRightBtn.setVisibility(View.VISIBLE);
		
		name_text_layout = (LinearLayout) findViewById(R.id.name_text_layout);
		name_text_layout.setVisibility(View.GONE);
		
		name_text = (TextView) findViewById(R.id.name_text);
		
		share_button = (Button) findViewById(R.id.share);
		share_button.setOnClickListener(this);
		
		again_button = (Button) findViewById(R.id.again);
		again_button.setOnClickListener(this);
		
		result_text = (TextView) findViewById(R.id.result);
		result_text.setOnClickListener(this);
		// "0" is the no-score sentinel read by ainiTimer, endAnimation, getShareImage and
		// getShareImageForCoupleFace.
		result_text.setText("0");
		result_text.setVisibility(View.GONE);
		
		continu_button = (Button) findViewById(R.id.continute);
		// Has its own listener rather than onClick, so it skips the fast double-click guard. It
		// does nothing until a fly-out has set selectedPhoto.
		continu_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(is_animation_ing){
					Utils.showMessage("人脸数据分析中,请稍后再试");
				}else{
					if(selectedPhoto!=null){
						matchFaceByNet();	
					}
				}
			}
		});
	}

	@Override
	protected void initializeData() {
		// The first batch is requested as soon as data initialisation runs.
		faceChangeOther();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloads the user's own face each time the screen returns to the foreground. This is
		// skipped if views are not bound yet or no user info is held.
		if (imageview != null) {
			if (CityLoveApplication.getUserInfo() != null) {
				ImageLoaderSync.getInstance().displayImage(
						Utils.getImgUrl(CityLoveApplication.getUserInfo()
								.getFace()), imageview,
						CityLoveApplication.getGlobalImgOptions());
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	

	/**
	 * Fires once after time milliseconds on a Timer thread, then moves to the UI thread to close
	 * the scan. A successful match passes 3000, a network failure 1000 and a server rejection 100.
	 */
	public void ainiTimer(int time){
		
		final Timer timer = new Timer();
		TimerTask task = new TimerTask(){
		    public void run(){ 
		    	   Looper.prepare();
		    	   // Cancelling inside the task lets this single run finish and stops the timer's
		    	   // thread from waiting for more work.
		    	   timer.cancel();
		    	   runOnUiThread(new Runnable() {

		               @Override
		               public void run() {
		                  
		            	   endAnimation();
		            	   // Sound and share controls appear only when a score was written;
		            	   // otherwise only the animations close.
		            	   boolean isNull = result_text.getText().equals("0");
							if (!isNull) {
								playFinishSound();
								showShareButton();
							}
		                          
		               }
		                   }); 
		    } 
		   }; 
		   timer.schedule(task, time); 
	}
	
	/**
	 * Plays the finish sound. It stops and releases the player in its completion listener, so each
	 * call frees its own instance once the sound ends.
	 */
	private void playFinishSound(){
		final MediaPlayer   finishSound = MediaPlayer.create(FindCoupleFaceSecondActivity.this, R.raw.romafinal);
		finishSound.start();
		finishSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    public void onCompletion(MediaPlayer mp) {
		    	finishSound.stop();
		    	finishSound.release();
		    	
		    }
		});
	}

	// 显示其他用户的人脸照片
	private void faceChangeOther() {

		// The page number is incremented before the URL is built, so currPage always holds the
		// page last asked for.
		RequestInformation request = new RequestInformation(
				"https://phone.datingapp.example/find/wifeface?page=" + ++currPage, "GET");
		JsonCallback<FindFaceListEntity> callback = new JsonCallback<FindFaceListEntity>() {

			@Override
			public void onFailure(AppException e) {
				Utils.showMessage("获取网络数据失败");
				currPage = 1;
			}

			@Override
			public void onCallback(FindFaceListEntity callback) {
				// A list with fewer than six entries is handled like a failure: the page resets to
				// 1 and nothing is drawn. doFacesInit reads indexes 0 to 5 without checks.
				if (callback != null && callback.getList() != null
						&& callback.getList().size() >= 6) {
					// A status other than 200 only shows the server message, and currPage keeps
					// its advanced value.
					if (callback.getStat() == 200 && callback.getList().size() >= 6) {
						detailEntities = callback.getList();
						for (int i = 0; i < detailEntities.size(); i++) {
							FindFaceDetailEntity entity = detailEntities.get(i);
							if (entity != null && (entity.getFace() != null)) {
								Trace.d(i + " entity uid:" + entity.getUid()
										+ " face:" + entity.getFace());
							}
						}
						// Both thumbnail rows are redrawn, but selectedPhoto still points into the
						// previous list until a new face is picked.
						doFacesInit(detailEntities);

					}
					else{
						Utils.showMessage(callback.getMsg());
					}
				} else {
					currPage = 1;
				}
			}
		}.setReturnType(FindFaceListEntity.class);

		request.setCallback(callback);
		request.execute();
	}

	// 开始分析人脸
	private void matchFaceByNet() {
		// Requests the similarity score between the current user and the selected uid. The reply
		// decides between the scan-and-reveal path and the rejection path.
		if (selectedPhoto != null) {
			RequestInformation request = new RequestInformation(
					"https://phone.datingapp.example/find/wifematch?user=" + selectedPhoto.getUid(), "GET");
			JsonCallback<FaceCompareResultEntity> callback = new JsonCallback<FaceCompareResultEntity>() {

				@Override
				public void onFailure(AppException e) {
					// Reuses the timer so endAnimation still runs. The score text is still "0"
					// here, so no sound or share controls follow.
					ainiTimer(1000);
					topRightBtn.setVisibility(View.VISIBLE);
					Utils.showMessage("分析头像失败");
					name_text_layout.setVisibility(View.GONE);
				}

				@Override
				public void onCallback(FaceCompareResultEntity callback) {
					
					if (callback != null) {
						Trace.d("匹配用户的信息："
								+ JsonParser.serializeToJson(callback));
						// Success order: start the scan, mark a share as pending, schedule the
						// 3000 ms reveal, remember sharePhoto and write the score. The score is
						// written now but stays hidden until showShareButton.
						if (callback.getStat() == 200) {
							continu_button.setText("匹配中...");
							startAnimation();
							not_have_share_done = true;
							ainiTimer(3000);
							sharePhoto = selectedPhoto;
							setCoupleFaceResult(callback.getSimilarity());
							if (callback.getUserinfo() != null) {
								name_text.setText(callback.getUserinfo()
										.getNickname());
							}
							
							// Numeric age, vip and credit are turned into strings by concatenating
							// "" because the chat row stores them as text.
							if (callback.getUserinfo() != null) {
								Trace.d(JsonParser.serializeToJson(callback.getUserinfo()));
								chatEntity = new DBChatLstEntity();
								chatEntity.setHeight(callback.getUserinfo().getHeight());
								chatEntity.setAge(callback.getUserinfo().getAge()+"");
								chatEntity.setDistance(callback.getUserinfo().getDistance());
								chatEntity.setSex(callback.getUserinfo().getSex());
								chatEntity.setNickname(callback.getUserinfo().getNickname());
								chatEntity.setVip(callback.getUserinfo().getVip()+"");
								chatEntity.setCredit(callback.getUserinfo().getCredit()+"");
							} else {
								Trace.d("callback is null");
							}
						} else {
							// A rejection closes the scan after 100 ms, clears the pending share
							// and brings back the batch button.
							ainiTimer(100);
							not_have_share_done = false;
							topRightBtn.setVisibility(View.VISIBLE);
							// Status 502 opens a dialog whose positive button starts RectPhoto
							// with couple_face_key set. Any other status shows the server message
							// as a toast.
							if (callback.getStat() == 502) {
								showPromptDialog(callback.getMsg());
							} else {
								Utils.showMessage(callback.getMsg());
							}

						}
					}
				}
			}.setReturnType(FaceCompareResultEntity.class);

			request.setCallback(callback);
			request.execute();
		}
	}

	/**
	 * Only the positive button acts; every other close type just dismisses the dialog.
	 */
	private void showPromptDialog(String msg) {
		CustomDialog customDialog = new CustomDialog(
				FindCoupleFaceSecondActivity.this, new CustomDialogListener() {
					@Override
					public void onDialogClosed(int type) {
						switch (type) {
						case CustomDialogListener.BUTTON_POSITIVE:
							Intent intent = new Intent(
									FindCoupleFaceSecondActivity.this,
									RectPhoto.class);
							intent.putExtra("couple_face_key", true);
							startActivity(intent);
							break;
						default:
							break;
						}

					}
				});
		customDialog.setCustomMessage(msg);
		customDialog.setCancelable(true);
		customDialog.setType(2);
		customDialog.show();

	}

	private void getShareImage() {
		// The pending flag is cleared and the batch button shown before any request. New picks are
		// therefore allowed even if fetching the share content then fails.
		not_have_share_done = false;
		((TextView)findViewById(R.id.topRightBtn)).setVisibility(View.VISIBLE);
		IWXAPI api = WXAPIFactory.createWXAPI(FindCoupleFaceSecondActivity.this, WECHAT_APP_ID, true);
		api.registerApp(WECHAT_APP_ID);
		// A cached URL from an earlier fetch is shared straight away together with the cached memo
		// and entities.
		if (share_url != null && !share_url.equals("")) {
			//直接分享
			doShare(share_url,shareContent,shareEntity,shareCompleteEntity);
		} else {
			// Fetching needs a non-empty uid on the matched face and a score other than empty or
			// "0". The final argument 0 to the URL helper separates this request from the chat
			// variant, which passes 1.
			if (sharePhoto != null && !sharePhoto.getUid().equals("")
					&& result_text.getText()!=null && !result_text.getText().toString().equals("")
					&& (!result_text.getText().toString().equals("0"))) {
				// 获取分享图片
				RequestInformation request = new RequestInformation(
						UrlHelper.getCoupleFaceImgContent(sharePhoto.getUid(),
								result_text.getText().toString(),0), "GET");
				JsonCallback<FaceShareEntity> callback = new JsonCallback<FaceShareEntity>() {

					@Override
					public void onFailure(AppException e) {
						Utils.showMessage("获取网络数据失败");
					}

					@Override
					public void onCallback(FaceShareEntity callback) {
						
						if (callback != null) {
							if (callback.getStat() == 200) {
								// All four values are cached so the next tap takes the
								// direct-share branch until dispareShareButton clears share_url.
								share_url = callback.getUrl();
								shareContent = callback.getMemo();
								shareEntity = callback.getShare();
								shareCompleteEntity = callback.getComplete();
								doShare(share_url,callback.getMemo(),callback.getShare(),callback.getComplete());
							} else {
								Utils.showMessage(callback.getMsg());
							}
						}
					}
				}.setReturnType(FaceShareEntity.class);

				request.setCallback(callback);
				request.execute();
			}
		}

	}

	/**
	 * Fills both rows with the same six pictures in the same order. The overlay that flies out
	 * therefore matches the thumbnail beneath it. The caller guarantees at least six entries.
	 */
	private void doFacesInit(ArrayList<FindFaceDetailEntity> detailEntities) {
		ImageLoaderSync
				.getInstance()
				.displayImage(
						Utils.getImgUrl(detailEntities.get(0).getFace()),
						face1, CityLoveApplication.getGlobalImgOptions());
		ImageLoaderSync
				.getInstance()
				.displayImage(
						Utils.getImgUrl(detailEntities.get(1).getFace()),
						face2, CityLoveApplication.getGlobalImgOptions());
		ImageLoaderSync
				.getInstance()
				.displayImage(
						Utils.getImgUrl(detailEntities.get(2).getFace()),
						face3, CityLoveApplication.getGlobalImgOptions());
		ImageLoaderSync
				.getInstance()
				.displayImage(
						Utils.getImgUrl(detailEntities.get(3).getFace()),
						face4, CityLoveApplication.getGlobalImgOptions());
		ImageLoaderSync
				.getInstance()
				.displayImage(
						Utils.getImgUrl(detailEntities.get(4).getFace()),
						face5, CityLoveApplication.getGlobalImgOptions());
		ImageLoaderSync
				.getInstance()
				.displayImage(
						Utils.getImgUrl(detailEntities.get(5).getFace()),
						face6, CityLoveApplication.getGlobalImgOptions());


		ImageLoaderSync
				.getInstance()
				.displayImage(
						Utils.getImgUrl(detailEntities.get(0).getFace()),
						face11, CityLoveApplication.getGlobalImgOptions());
		ImageLoaderSync
				.getInstance()
				.displayImage(
						Utils.getImgUrl(detailEntities.get(1).getFace()),
						face22, CityLoveApplication.getGlobalImgOptions());
		ImageLoaderSync
				.getInstance()
				.displayImage(
						Utils.getImgUrl(detailEntities.get(2).getFace()),
						face33, CityLoveApplication.getGlobalImgOptions());
		ImageLoaderSync
				.getInstance()
				.displayImage(
						Utils.getImgUrl(detailEntities.get(3).getFace()),
						face44, CityLoveApplication.getGlobalImgOptions());
		ImageLoaderSync
				.getInstance()
				.displayImage(
						Utils.getImgUrl(detailEntities.get(4).getFace()),
						face55, CityLoveApplication.getGlobalImgOptions());
		ImageLoaderSync
				.getInstance()
				.displayImage(
						Utils.getImgUrl(detailEntities.get(5).getFace()),
						face66, CityLoveApplication.getGlobalImgOptions());

	}

	@Override
	protected void initializeViews() {
		// Overlays start hidden and are shown only while their fly-out animation plays.
		face1 = (ImageView) findViewById(R.id.face1);
		face2 = (ImageView) findViewById(R.id.face2);
		face3 = (ImageView) findViewById(R.id.face3);
		face4 = (ImageView) findViewById(R.id.face4);
		face5 = (ImageView) findViewById(R.id.face5);
		face6 = (ImageView) findViewById(R.id.face6);
		face1.setOnClickListener(this);
		face2.setOnClickListener(this);
		face3.setOnClickListener(this);
		face4.setOnClickListener(this);
		face5.setOnClickListener(this);
		face6.setOnClickListener(this);
		
		face11 = (ImageView) findViewById(R.id.face11);
		face22 = (ImageView) findViewById(R.id.face22);
		face33 = (ImageView) findViewById(R.id.face33);
		face44 = (ImageView) findViewById(R.id.face44);
		face55 = (ImageView) findViewById(R.id.face55);
		face66 = (ImageView) findViewById(R.id.face66);
		
		face11.setVisibility(View.GONE);
		face22.setVisibility(View.GONE);
		face33.setVisibility(View.GONE);
		face44.setVisibility(View.GONE);
		face55.setVisibility(View.GONE);
		face66.setVisibility(View.GONE);
			
	}

	
	
	@Override
	public void onClick(View v) {

		// All ids go through the fast double-click guard. The result text and share button both
		// lead to the outward share, and the again button sends the result into chat.
		if (!BtnClickUtils.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.back:
					finish();
					break;
				case R.id.topRightBtn:
					faceChangeOther();
					break;
				case R.id.face1:
					setFace(0);
					break;
				case R.id.face2:
					setFace(1);
					break;
				case R.id.face3:
					setFace(2);
					break;
				case R.id.face4:
					setFace(3);
					break;
				case R.id.face5:
					setFace(4);
					break;
				case R.id.face6:
					setFace(5);
					break;
				case R.id.View2:
					
					// Opens the matched user's profile. It is reachable only after showShareButton
					// makes imageview2 clickable.
					if(sharePhoto!=null){
						UserSpaceActivity.startUserSpaceUI(FindCoupleFaceSecondActivity.this,sharePhoto.getUid(),"");
					}
					break;
				case R.id.result://点击结果
					getShareImage();
					break;
				case R.id.share:
					getShareImage();
					break;
				case R.id.again:
					getShareImageForCoupleFace();
					break;
				default:
					break;
			}
		}
	}
	
	


	//分享夫妻功结果
	private void getShareImageForCoupleFace() {
		// share_url is filled by getShareImage and reused here. dispareShareButton clears it when
		// a new face is chosen.
		if (share_url != null && !share_url.equals("")) {
			Trace.d("already have url :"+share_url);
			sendCoupleFaceResult(share_url);
		} else if (selectedPhoto.getUid() != null
				&& (!selectedPhoto.getUid().equals(""))) {
			// This branch also needs a shown score other than "0". It builds the picture from
			// selectedPhoto with flag 1, and its URL goes straight to the dialog without being
			// cached.
			if (result_text.getText()!=null 
					&& !result_text.getText().toString().equals("") 
					&& !result_text.getText().toString().equals("0")) {
				
				RequestInformation request = new RequestInformation(
						UrlHelper.getCoupleFaceImgContent(selectedPhoto.getUid(),
								result_text.getText().toString(),1), "GET");
				
				JsonCallback<FaceShareEntity> callback = new JsonCallback<FaceShareEntity>() {
					@Override
					public void onFailure(AppException e) {
						Utils.showMessage("获取网络数据失败");
					}

					@Override
					public void onCallback(FaceShareEntity callback) {

						if (callback != null) {
							if (callback.getStat() == 200) {
								String chat_url = callback.getUrl();
								Trace.d("no have url :"+chat_url);
								// The URL from this response is used only for this send; share_url
								// keeps whatever it held.
								sendCoupleFaceResult(chat_url);
							} else {
								Utils.showMessage(callback.getMsg());
							}
						}
					}
				}.setReturnType(FaceShareEntity.class);

				request.setCallback(callback);
				request.execute();	
			}else{
				Utils.showMessage("请先匹配后再分享匹配结果");
			}
			
		}
		
	}


	/**
	 * Shows the picture at url with a confirm message. Only the positive button calls sendChatMsg,
	 * and other close types send nothing.
	 */
	private void sendCoupleFaceResult(final String url) {
		userBlackDialog = new CustomDialogWithPicture(
				FindCoupleFaceSecondActivity.this, new CustomDialogListener() {
					@Override
					public void onDialogClosed(int type) {
						switch (type) {
						case CustomDialogListener.BUTTON_POSITIVE:
							sendChatMsg(url);

							break;
						}

					}
				}, url);
		userBlackDialog.setCustomMessage("确认要把匹配结果发给对方?");
		userBlackDialog.setCancelable(true);
		userBlackDialog.setType(2);
		if (userBlackDialog != null) {
			userBlackDialog.show();
		}

	}
	
	//把夫妻相匹配结果图片发给对方
	private void sendChatMsg(String url) {
		((TextView)findViewById(R.id.topRightBtn)).setVisibility(View.VISIBLE);
		// Clearing the pending flag here lets the user pick a new face once the result has been
		// sent.
		not_have_share_done = false;
		// The picture message uses the same URL for small and big images with a fixed 280 by 280
		// size. Its JSON form is sent over the socket and stored locally.
		ChatContentEntity entity = new ChatContentEntity();
		if (url != null) {
			entity.setSmall(url);
			entity.setBig(url);
			entity.setWidth("280");
			entity.setHeight("280");
		}
	
		String msg = JsonParser.serializeToJson(entity);
		// The millisecond send time doubles as the local id. It ties the socket message to the
		// stored message row.
		String msgCurrTime = String.valueOf(System.currentTimeMillis());
		String lid = msgCurrTime;

		// The socket send happens only when logged in and connected; otherwise the rows below are
		// still written, with send state 0.
		if (Utils.isSocketLogin && Utils.isSocketConnected) {// socket是否连接

			SocketPrivEntity privMsgEntity = new SocketPrivEntity();
			privMsgEntity.setLid(lid);
			privMsgEntity.setUid(Integer.parseInt(CityLoveApplication
					.getUserInfo().getUid()));
			privMsgEntity.setType(EnumMsgType.priv);
			privMsgEntity.setData(entity);
			privMsgEntity.setRecv(Integer.parseInt(selectedPhoto.getUid()));
			privMsgEntity.setMsg_type(1);
			SocketManager.getInstance(FindCoupleFaceSecondActivity.this).sendMsg(
					JsonParser.serializeToJson(privMsgEntity));
		}

		DBChatLstEntity chatRoomEntity = null;
		
		// The conversation key comes from the two uids. An existing cached row for that key is
		// updated; otherwise a fresh row is filled.
		if (DBChatLstManager
				.getInstance().getCacheEntity(
						Utils.getChatMid(selectedPhoto.getUid(), CityLoveApplication.getUserInfo().getUid()),
						CityLoveApplication.getUserInfo().getUid()) != null) {

			chatRoomEntity = DBChatLstManager
					.getInstance().getCacheEntity(
							Utils.getChatMid(selectedPhoto.getUid(), CityLoveApplication.getUserInfo().getUid()),
							CityLoveApplication.getUserInfo().getUid());
		} else {
			chatRoomEntity = new DBChatLstEntity();
		}

		chatRoomEntity.setMid(Utils.getChatMid(selectedPhoto.getUid(), CityLoveApplication.getUserInfo().getUid()));
		chatRoomEntity.setOwnerUid(Integer.parseInt(CityLoveApplication
				.getUserInfo().getUid()));
		chatRoomEntity.setSendUid(Integer.parseInt(CityLoveApplication
				.getUserInfo().getUid()));
		// List times are kept in seconds, so a send time of 12345678 ms is stored as "12345".
		chatRoomEntity.setLstTime(String.valueOf(Long.parseLong(msgCurrTime) / 1000));
		chatRoomEntity.setSyncNetTime(String.valueOf(Long
				.parseLong(msgCurrTime) / 1000));
		chatRoomEntity.setSendState(Utils.isSocketLogin
				&& Utils.isSocketConnected ? 1 : 0);// socket在线时标记为已发送
		
		// Preview text shown in the conversation list, built from the picture entity with message
		// type 1.
		chatRoomEntity.setMsg(Utils.getShowConversationMsg(1, entity, false));
		chatRoomEntity.setMsgType(1);
		chatRoomEntity.setFace(selectedPhoto.getFace());
		
		// Profile values come from the last match response. Without them, the row keeps the cached
		// or empty values for these fields.
		if (chatEntity != null) {
			chatRoomEntity.setNickname(chatEntity.getNickname());
			chatRoomEntity.setSex(chatEntity.getSex());
			chatRoomEntity.setAge(chatEntity.getAge());
			chatRoomEntity.setDistance(chatEntity.getDistance());
			chatRoomEntity.setHeight(chatEntity.getHeight());
			chatRoomEntity.setVip(chatEntity.getVip());
			chatRoomEntity.setCredit(chatEntity.getCredit());
		}

		// After the row is saved, a broadcast carries it so the conversation list can update.
		DBChatLstManager
				.getInstance().insertDBLstEntity(chatRoomEntity);

		Intent intent = new Intent("com.welvivel.citylove.update.fragment_ui");
		intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY", chatRoomEntity);
		sendBroadcast(intent);

		// This local shadows the chatEntity field. It is the message row saved under the same
		// conversation key with the same local id.
		DBChatMsgEntity chatEntity = new DBChatMsgEntity();
		chatEntity.setAdd_time(String.valueOf(System.currentTimeMillis() / 1000));
		chatEntity.setMsg(msg);// 本地显示用
		chatEntity.setSendState((Utils.isSocketConnected && Utils.isSocketLogin) ? 1
						: 0);
		chatEntity.setLid(lid);
		chatEntity.setSend_uid(CityLoveApplication.getUserInfo().getUid());
		chatEntity.setType(1);// 消息类型
		MsgDetailDBManager
				.getInstance()
				.insertChatMsgToDb(
						chatEntity,
						Utils.getChatMid(selectedPhoto.getUid(), CityLoveApplication
								.getUserInfo().getUid()));

	}


	/**
	 * Refuses a new pick while the scan runs or a result is still unshared; otherwise it starts
	 * the fly-out for that position.
	 */
	private void setFace(int position) {

		if (is_animation_ing) {
			Utils.showMessage("人脸数据分析中,请稍后再试");
		} else {
			if (not_have_share_done) {
				Utils.showMessage("分享后再匹配");
			} else {
				startFaceAnimation(position);
			}

		}
	}

	/**
	 * Vibrates the device for the given milliseconds through the system vibrator service;
	 * startAnimation uses 500.
	 */
	public static void doVibrate(Activity activity, long milliseconds) {
		Vibrator vib = (Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}

	/**
	 * Chooses a fly-out animation for the tapped position, plays it on that overlay and, when it
	 * ends, makes that face the selection.
	 */
	private void startFaceAnimation(final int position) {
		
		String version = Build.VERSION.SDK;//字符串型

		int v = 14;
		try {
			// The SDK level comes as a string. If parsing throws, v stays 14 and the newer
			// animation set is used.
			v = Integer.parseInt(version);
		} catch (Exception e1) {
		}
		
		Animation out_animation = null;
		int index = R.anim.disappear_bottom_right_out_1;
		
		// Below level 14 the _11 to _66 resources are used, otherwise _1 to _6. A position outside
		// 0 to 5 keeps the default and starts no animation.
		if(v<14){
			if(position == 0){
				index = R.anim.disappear_bottom_right_out_11;
			}else if(position == 1){
				index = R.anim.disappear_bottom_right_out_22;
			}else if(position ==2){
				index = R.anim.disappear_bottom_right_out_33;
			}else if(position == 3){
				index = R.anim.disappear_bottom_right_out_44;
			}else if(position ==4){
				index = R.anim.disappear_bottom_right_out_55;
			}else if(position == 5){
				index = R.anim.disappear_bottom_right_out_66;
			}
		}else{
			if(position == 0){
				index = R.anim.disappear_bottom_right_out_1;
			}else if(position == 1){
				index = R.anim.disappear_bottom_right_out_2;
			}else if(position ==2){
				index = R.anim.disappear_bottom_right_out_3;
			}else if(position == 3){
				index = R.anim.disappear_bottom_right_out_4;
			}else if(position ==4){
				index = R.anim.disappear_bottom_right_out_5;
			}else if(position == 5){
				index = R.anim.disappear_bottom_right_out_6;
			}
		}
		
		out_animation = AnimationUtils.loadAnimation(this, index);
		out_animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			// The selection is committed only here. Continue pressed before the fly-out ends
			// therefore still sees the previous selectedPhoto, or null.
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (detailEntities != null
						&& detailEntities.get(position) != null) {

					String url = detailEntities.get(position).getFace();
					ImageLoaderSync.getInstance().displayImage(
							Utils.getImgUrl(url), imageview2,
							CityLoveApplication.getGlobalImgOptions());
					selectedPhoto = detailEntities.get(position);
					// Resets the result controls, so a score from an earlier face is never shown
					// against the new one.
					dispareShareButton();
					if (position == 0) {
						face11.setVisibility(View.GONE);
					} else if (position == 1) {
						face22.setVisibility(View.GONE);
					} else if (position == 2) {
						face33.setVisibility(View.GONE);
					} else if (position == 3) {
						face44.setVisibility(View.GONE);
					} else if (position == 4) {
						face55.setVisibility(View.GONE);
					} else if (position == 5) {
						face66.setVisibility(View.GONE);
					}
				}
			}
		});

		
		// The overlay must be visible before its animation starts, or the fly-out would not be
		// drawn.
		if (position == 0) {
			face11.setVisibility(View.VISIBLE);
			face11.startAnimation(out_animation);
			
		} else if (position == 1) {
			
			face22.setVisibility(View.VISIBLE);
			face22.startAnimation(out_animation);
			
		} else if (position == 2) {
			face33.setVisibility(View.VISIBLE);
			face33.startAnimation(out_animation);
		} else if (position == 3) {
			face44.setVisibility(View.VISIBLE);
			face44.startAnimation(out_animation);
		} else if (position == 4) {
			face55.setVisibility(View.VISIBLE);
			face55.startAnimation(out_animation);
		} else if (position == 5) {
			face66.setVisibility(View.VISIBLE);
			face66.startAnimation(out_animation);
		}
		
	}

	
	@Override
	public void onBack() {
		finish();
	}

	/**
	 * Left empty because the right title button is wired to this activity's onClick instead.
	 */
	@Override
	public void onTopRightEvent() {
		
		
	}
	
	/**
	 * Marks the scan as running, vibrates, and slides both faces in over 1000 ms. When the right
	 * slide ends, it starts an endless up and down scan loop.
	 */
	private void startAnimation() {
		is_animation_ing = true;
		anim_scan_up = AnimationUtils.loadAnimation(this,
				R.anim.slide_down_in_off);
		anim_scan_up.setDuration(2000);
		anim_scan_up.setFillAfter(true);

		anim_scan_down = AnimationUtils.loadAnimation(this,
				R.anim.slide_down_in_new);
		anim_scan_down.setDuration(2000);
		anim_scan_down.setFillAfter(true);

		// The two 2000 ms scan halves restart each other from their end listeners. The loop runs
		// until endAnimation removes these listeners.
		anim_scan_down.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				scanView.startAnimation(anim_scan_up);
			}
		});

		anim_scan_up.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				scanView.startAnimation(anim_scan_down);

			}
		});
		

		doVibrate(FindCoupleFaceSecondActivity.this, 500);
		
		anim_left = AnimationUtils.loadAnimation(this,
				R.anim.slide_right);
		anim_left.setDuration(1000);
		anim_left.setFillAfter(true);
		imageview.startAnimation(anim_left);
		anim_right = AnimationUtils.loadAnimation(this,
				R.anim.slide_left);
		anim_right.setDuration(1000);
		anim_right.setFillAfter(true);
		imageview2.startAnimation(anim_right);
		
		anim_right.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				scanView.startAnimation(anim_scan_down);

			}
		});
		
	}
	
	/**
	 * Swaps the continue button for share and again, enables tapping the matched face, and fades
	 * the score in over 3000 ms.
	 */
	public void showShareButton(){
		continu_button.setText("开始匹配");
		continu_button.setVisibility(View.GONE);
    	share_button.setVisibility(View.VISIBLE);
    	imageview2.setClickable(true);
    	again_button.setVisibility(View.VISIBLE);
    	result_text.setVisibility(View.VISIBLE);
    	Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
    	anim.setDuration(3000);
    	anim.setFillAfter(true);
		result_text.startAnimation(anim); 
    	
	}
	
	/**
	 * Writes the score text, which also replaces the "0" sentinel checked by the reveal and share
	 * paths.
	 */
	public void setCoupleFaceResult(String result){
		result_text.setText(result);
	}
	
	/**
	 * Returns the screen to its pre-match state. The cached share URL is dropped so the next share
	 * fetches a picture for the new face. The batch button stays hidden until a match fails or a
	 * share is done.
	 */
	public void dispareShareButton(){
		continu_button.setText("开始匹配");
		continu_button.setVisibility(View.VISIBLE);
		share_url = null;
    	share_button.setVisibility(View.GONE);
    	imageview2.setClickable(false);
    	again_button.setVisibility(View.GONE);
    	result_text.setText("0");
    	result_text.setVisibility(View.GONE);
    	result_text.clearAnimation();
    	((TextView)findViewById(R.id.topRightBtn)).setVisibility(View.GONE);
    	name_text_layout.setVisibility(View.GONE);
	}
	
	/**
	 * Listeners are removed so the scan halves stop restarting each other. clearAnimation then
	 * removes whichever half is on the scan line.
	 */
	private void endAnimation(){
		if (anim_scan_down != null) {
			if (anim_scan_up != null) {
				anim_scan_up.setAnimationListener(null);
				anim_scan_up.cancel();
			}
			anim_scan_down.cancel();
			anim_scan_down.setAnimationListener(null);
			scanView.clearAnimation();
		}
		
		// Slides both faces back out over 1000 ms. The name row appears after the right slide
		// ends, and only when a score is set.
		anim_left = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_off);
		anim_left.setDuration(1000);
		anim_left.setFillAfter(true);
		imageview.startAnimation(anim_left);
		anim_right = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_off);
		anim_right.setDuration(1000);
		anim_right.setFillAfter(true);
		imageview2.startAnimation(anim_right);
		
		anim_right.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if(!result_text.getText().equals("0")){
					name_text_layout.setVisibility(View.VISIBLE);
				}
			}
		});
		// The flag clears as soon as the slide-out starts, not when it finishes, so new picks are
		// allowed during it.
		is_animation_ing = false;
	
	}
	
	/**
	* 分享
	* @param imgUrl
	* @param shareContent
	* @param shareEntity
	* @param completeEntity
	*/
	private void doShare(String imgUrl, String shareContent,ShareEntity shareEntity,ShareEntity completeEntity){
		// The image URL is percent-encoded as a query value of the download link. If encoding
		// throws, the stack trace is printed and target_url stays null.
		String target_url = null;
		try {
			target_url = "http://www.datingapp.example/down/?url="
					+ URLEncoder.encode(imgUrl, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// One share dialog is reused. Each call overwrites its URL, title, content and entities
		// before showing it.
		if (shareDialog == null) {
			shareDialog = new ShareHelper(FindCoupleFaceSecondActivity.this);
		}
		
		shareDialog.setShareUrl(target_url);
		shareDialog.setShareTitle(Utils.trans(R.string.app_name) + "-夫妻相");
		shareDialog.setShareContent(shareContent,imgUrl);
		shareDialog.setShareEntity(shareEntity);
		shareDialog.setCompleteEntity(completeEntity);
		// An already open dialog is not shown again but still takes the new values.
		if (!shareDialog.isShowing()) {
			shareDialog.show();
		}
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The share receiver exists only if a share dialog was built. After that check, the root
		// layout is unbound.
		if(shareDialog != null && shareDialog.getShareReceiver()!=null){
			unregisterReceiver(shareDialog.getShareReceiver());
		}
		// 解除布局资源
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}


	
}

/*
 * Shows one video's detail screen: it plays the video from a local cache file, downloading it
 * first when the file is absent, and shows the uploader, the like and comment counts and a paged
 * comment list. The VideoInfoEntity from the intent is the shared state. loadVideoDetail,
 * addComment, delComment and attendUser change its fields and then redraw through setViewData,
 * setAttentState or comment_total_tv. Comment pages flow from loadCommentData into commentEntities
 * and on to the adapter built in setAdapterData. Delete and report choices come back from
 * CommentTopRightDialog through a static field that onResume reads.
 */
package com.welvivel.citylove.video;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.Editable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.callback.PathCallback;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.lib.net.itf.IProgressListener;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.EmoticonManager;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.SpanContentParser;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.camera.ui.widget.SurfaceVideoView;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.msg.EmtionMenuFragment;
import com.welvivel.citylove.msg.dbhelper.DBChatLstManager;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.citylove.msg.entity.ChatContentEntity;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.msg.entity.DBChatMsgEntity;
import com.welvivel.citylove.msg.listener.EmotionMenuListener;
import com.welvivel.citylove.msg.socket.EnumMsgType;
import com.welvivel.citylove.msg.socket.SocketManager;
import com.welvivel.citylove.msg.socket.entity.SocketPrivEntity;
import com.welvivel.citylove.pull.widget.PullToRefreshExtendListView;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.entity.AttentUserInfoEntity;
import com.welvivel.citylove.userinfo.photos.CommentTopRightDialog;
import com.welvivel.citylove.userinfo.view.ListDialog;
import com.welvivel.citylove.userinfo.view.listener.OnListDialogItemClickListener;
import com.welvivel.citylove.video.entity.CommentEntity;
import com.welvivel.citylove.video.entity.CommentLstEntity;
import com.welvivel.citylove.video.entity.VideoDetailEntity;
import com.welvivel.citylove.video.entity.VideoInfoEntity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the title bar, click, pull-refresh, list item, play state, MediaPlayer
 * prepared and completion, and emoticon listener, so every registration below passes this
 * instance.
 */
public class VideoDetailActivity extends BaseFragmentActivity implements
		TitleNavView.TitleListener, View.OnClickListener, PullToRefreshExtendListView.OnRefreshListener,
		AdapterView.OnItemClickListener, SurfaceVideoView.OnPlayStateListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, EmotionMenuListener {

	public static final String INTENT_MY_VIDEO_KEY = "INTENT_MY_VIDEO_KEY";
	/**
	 * Extra key for the Serializable VideoInfoEntity; setContentView finishes the activity when
	 * the extra is missing.
	 */
	public static final String INTENT_VIDEO_INFO_KEY = "INTENT_VIDEO_INFO_KEY";
	/**
	 * Set to true after a successful delete, just before finish. This class never sets it back to
	 * false.
	 */
	public static boolean IS_DEL_VIDEO=false;

	/**
	 * Seeded from the intent, then updated in place by the server callbacks before the views are
	 * redrawn from it.
	 */
	private VideoInfoEntity videoInfoEntity;
	private SurfaceVideoView mVideoView;

	private LinearLayout record_preview;
	private LinearLayout layout_send;
	private RelativeLayout record_layout;
	private ImageView thumbImg;
	private ImageView record_play;
	private ImageView faceImg;
	private Button attentBtn;

	private TextView nicknameTv;
	private TextView timeTv;
	private TextView memo_tv;
	private TextView comment_total_tv;
	private LinearLayout likeLayout;
	private ImageView like_img;
	private TextView like_total_tv;
	private TextView msgInfoTv;

	private PullToRefreshExtendListView pullRefreshView;

	/**
	 * 1-based page number of the latest comment request. A pull-down refresh resets it to 1 and
	 * each load-more adds one.
	 */
	private int currCommentPage = 1;
	/**
	 * Backs mAdapter. Added comments go in at index 0, deleted ones are removed, and a pull-down
	 * refresh clears it before refilling.
	 */
	private ArrayList<CommentEntity> commentEntities = new ArrayList<CommentEntity>();
	private EnhancedQuickAdapter<CommentEntity> mAdapter;
	/**
	 * Created on the first comment tap and then reused; its items and listener are replaced each
	 * time it is shown.
	 */
	private ListDialog listDialog;

	private ImageView btn_to_show_emojs;
	private EditText edit_emoj_content;
	private Button btn_send_emoj_content;
	private ProgressBar downProgressBar;
	private TextView downProgressTv;
	private View emtionMenuView;
	private EmtionMenuFragment emtionMenuFragment;
	/**
	 * The part of the video URL after its last slash, used as the cache file name under
	 * FileUtil.VIDEO_PATH.
	 */
	private String videoFileName;
	/**
	 * Each of these four flags blocks a second request of the same kind while one is in flight;
	 * both callbacks of that request clear it again.
	 */
	private boolean isAddComment=false;
	private boolean isReport=false;
	private boolean isDelVideo=false;
	private boolean isDelComment=false;
	
	
	@Override
	protected void setContentView() {
		videoInfoEntity = (VideoInfoEntity) getIntent().getSerializableExtra(
				INTENT_VIDEO_INFO_KEY);
		// With no entity there is nothing to show, so the activity finishes and no layout is set.
		if (videoInfoEntity == null) {
			finish();
		} else {
			// True when the logged-in user owns the video. This puts delete rather than report in
			// the top-right menu and hides the follow button.
			isMyVideoDetail=videoInfoEntity.getUid().equals(CityLoveApplication.getUserInfo().getUid());
			setContentView(R.layout.video_detail_layout);
		}
	}

	private boolean isMyVideoDetail=false;
	@Override
	protected void initializeViews() {
		TitleNavView topNVView = new TitleNavView(
				findViewById(R.id.topLayout), "视频详情", VideoDetailActivity.this,
				true, false);
		topNVView.setRightResId(R.drawable.title_menu_switch_selector);

		faceImg = (ImageView) findViewById(R.id.face_img);
		nicknameTv = (TextView) findViewById(R.id.nickname_tv);
		timeTv = (TextView) findViewById(R.id.time_tv);
		attentBtn=(Button)findViewById(R.id.attent_btn);
		memo_tv = (TextView) findViewById(R.id.memo_tv);
		comment_total_tv = (TextView) findViewById(R.id.comment_total_tv);
		likeLayout = (LinearLayout) findViewById(R.id.likeLayout);
		likeLayout.setOnClickListener(this);
		like_img = (ImageView) findViewById(R.id.like_img);
		like_total_tv = (TextView) findViewById(R.id.like_total_tv);
		msgInfoTv = (TextView) findViewById(R.id.msgInfoTv);

		pullRefreshView = (PullToRefreshExtendListView) findViewById(R.id.pullRefreshView);
		pullRefreshView.setOnRefreshListener(VideoDetailActivity.this);
		pullRefreshView.setOnItemClickListener(VideoDetailActivity.this);

		btn_to_show_emojs = (ImageView) findViewById(R.id.btn_to_show_emojs);
		btn_to_show_emojs.setOnClickListener(this);

		edit_emoj_content = (EditText) findViewById(R.id.edit_emoj_content);
		edit_emoj_content.setOnClickListener(this);

		btn_send_emoj_content = (Button) findViewById(R.id.btn_send_emoj_content);
		btn_send_emoj_content.setOnClickListener(this);
		findViewById(R.id.layout_send).setOnClickListener(this);
		
		emtionMenuView = findViewById(R.id.flayout_faces_board);
		emtionMenuView.setVisibility(View.GONE);
		emtionMenuFragment = new EmtionMenuFragment();
		emtionMenuFragment.setListener(VideoDetailActivity.this);
		// The emoticon fragment is placed into the hidden faces board container;
		// commitAllowingStateLoss lets the commit go through even after the activity state has
		// been saved.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.flayout_faces_board, emtionMenuFragment)
				.commitAllowingStateLoss();
		getSupportFragmentManager();
		// Example: a URL ending in "/v/clip.mp4" gives "clip.mp4". A URL with no slash gives
		// lastIndexOf -1, so the substring starts at 0 and the whole URL is used.
		videoFileName=videoInfoEntity.getUrl().substring(videoInfoEntity.getUrl().lastIndexOf("/")+1);
		record_layout = (RelativeLayout) findViewById(R.id.record_layout);
		record_preview = (LinearLayout) findViewById(R.id.record_preview);
		thumbImg = (ImageView) findViewById(R.id.thumbImg);
		record_play = (ImageView) findViewById(R.id.record_play);
		downProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		downProgressTv = (TextView) findViewById(R.id.downProgressTv);

		ViewGroup.LayoutParams params = record_layout.getLayoutParams();
		// The preview area takes 7/13 of the screen height, multiplied before dividing. Example: a
		// height of 1920 gives 13440 / 13 = 1033 pixels.
		params.height = MobileConfig.getMobileConfig(VideoDetailActivity.this)
				.getHeight() * 7 / 13;
		record_layout.setLayoutParams(params);

		// The video view is built in code and added to record_preview at full width with
		// wrap-content height.
		mVideoView = new SurfaceVideoView(VideoDetailActivity.this);
		ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mVideoView.setLayoutParams(params1);
		record_preview.addView(mVideoView);

		// A cached file is set up for playback at once. Otherwise the thumbnail and a progress bar
		// show while downFile fetches the file, and its success callback calls startPlayVideo.
		if (FileUtil.isFileExist(FileUtil.VIDEO_PATH+videoFileName)) {
			startPlayVideo();
		} else {
			ImageLoader.getInstance().displayImage(videoInfoEntity.getImg(),
					thumbImg);
			downProgressBar.setVisibility(View.VISIBLE);
			downFile();
		}
	}
	
	@Override
	protected void initializeData() {
		// The screen is drawn first from the intent data. loadVideoDetail then fetches fresh
		// fields and calls setViewData again.
		setViewData();
		// setViewData has just set the follow button's visibility. It stays hidden until
		// loadVideoDetail succeeds and setAttentState runs again with the server's follow state.
		attentBtn.setVisibility(View.GONE);
		loadVideoDetail();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The dialog passes the chosen action back through its static currType: 5 reports the
		// video and 4 deletes it. Resetting it to 0 keeps the action from running again on the
		// next resume.
		if (CommentTopRightDialog.currType == 5) {
			reportVideo();
			CommentTopRightDialog.currType = 0;
		}else if(CommentTopRightDialog.currType==4){
			delVideo();
			CommentTopRightDialog.currType=0;
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		Intent intent = new Intent(VideoDetailActivity.this,
				CommentTopRightDialog.class);
		// Owners are offered delete and everyone else report. The result comes back through
		// onResume, not as an activity result.
		if (isMyVideoDetail) {
			intent.putExtra("INTENT_IS_DEL_KEY", true);
		} else {
			intent.putExtra("INTENT_IS_REPORT_KEY", true);
		}

		startActivity(intent);
	}
	
	@Override
	public void onEmotionDrawableId(int drawableId) {
		CharSequence emo = EmoticonManager.getInstance(this).getEmo(drawableId);
		// The emoticon goes in at the cursor, or is appended when the cursor is at the end.
		// Example: with 5 characters, the cursor at 2 and an emoticon 4 characters long, the
		// emoticon is inserted at 2 and the cursor moves to 6.
		int index = edit_emoj_content.getSelectionStart();
		Editable etb = edit_emoj_content.getText();
		int length = etb.length();
		if (index < length) {
			etb.insert(index, emo);
		} else {
			edit_emoj_content.append(emo);
		}
		edit_emoj_content.setSelection(emo.length() + index);
	}

	private void delVideo() {
		// Skips the request while a delete is already running.
		if (!this.isDelVideo) {
			
			this.isDelVideo = true;
			RequestInformation request = new RequestInformation(
					"http://api.example/video/del?id="+videoInfoEntity.getId(), "GET");
			request.setCallback(new JsonCallback<BaseEntity>() {

				@Override
				public void onCallback(BaseEntity callback) {
					isDelVideo=false;
					if (callback != null) {
						// Only a stat of 200 counts as success; any other stat shows the server's
						// message and keeps the screen open.
						if (callback.getStat() == 200) {
							IS_DEL_VIDEO=true;
							VideoDetailActivity.this.finish();
						} else {
							Utils.showCenterMessage(callback.getMsg());
						}
					} else {
						Utils.showCenterMessage(Utils
								.trans(R.string.get_info_fail));
					}
				}

				@Override
				public void onFailure(AppException e) {
					isDelVideo=false;
					if (Utils.checkNetworkIsAvailable()) {
						Utils.showCenterMessage(Utils
								.trans(R.string.get_info_fail));
					} else {
						Utils.showCenterMessage(Utils
								.trans(R.string.net_error));
					}
				}
			}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}
	
	private void reportVideo(){
		if (!this.isReport) {
			this.isReport = true;
			RequestInformation request = new RequestInformation(
					"http://api.example/video/report?vid="+videoInfoEntity.getId()+"&type=12&user="+videoInfoEntity.getUid(), "GET");
			request.setCallback(new JsonCallback<BaseEntity>() {

				@Override
				public void onCallback(BaseEntity callback) {
					isReport=false;
					if (callback != null) {
						Utils.showCenterMessage(callback.getMsg());
					} else {
						Utils.showCenterMessage(Utils
								.trans(R.string.get_info_fail));
					}
				}

				@Override
				public void onFailure(AppException e) {
					isReport=false;
					if (Utils.checkNetworkIsAvailable()) {
						Utils.showCenterMessage(Utils
								.trans(R.string.get_info_fail));
					} else {
						Utils.showCenterMessage(Utils
								.trans(R.string.net_error));
					}
				}
			}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}

	private void setViewData() {
		
		
		// With comments, initRefresh(0) starts a first-page load through onRefresh. With none, the
		// list is hidden and the empty-state text is shown instead.
		if (videoInfoEntity.getComm_total() > 0) {
			pullRefreshView.initRefresh(0);
			msgInfoTv.setVisibility(View.GONE);
		} else {
			pullRefreshView.setVisibility(View.GONE);
			msgInfoTv.setVisibility(View.VISIBLE);
			msgInfoTv.setText("暂无评论");
		}

		ImageLoader.getInstance().displayImage(videoInfoEntity.getFace(),
				faceImg);
		nicknameTv.setText(videoInfoEntity.getNickname());
		timeTv.setText(videoInfoEntity.getTime());
		
		setAttentState();
		
		if (null != videoInfoEntity.getMemo()
				&& videoInfoEntity.getMemo().trim().length() > 0) {
			memo_tv.setText(EmoticonManager.getInstance(this).convertMsg(
					videoInfoEntity.getMemo()));
			memo_tv.setVisibility(View.VISIBLE);
		} else {
			memo_tv.setVisibility(View.GONE);
		}

		// The localized comment_str template takes the current total and may contain HTML, hence
		// Html.fromHtml.
		comment_total_tv.setText(Html.fromHtml(Utils.trans(
				R.string.comment_str, videoInfoEntity.getComm_total())));
		// The like image gets a click listener only when is_like is not 1, that is, when the user
		// has not liked the video yet.
		if (videoInfoEntity.getIs_like() != 1) {
			like_img.setOnClickListener(this);
		}
		like_total_tv.setText(videoInfoEntity.getLike_total() + "");
	}
	
	private void setAttentState(){
		if(isMyVideoDetail){
			attentBtn.setVisibility(View.GONE);
		}else{
			attentBtn.setVisibility(View.VISIBLE);
			// Not following: the button is clickable. Following: the button shows the followed
			// label and a check drawable with no background, and no listener is added.
			if(videoInfoEntity.getAttent()!=1){
				attentBtn.setOnClickListener(this);
			}else{
				attentBtn.setText("已关注");
				attentBtn.setBackground(null);
				attentBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_finish_selector, 0, 0, 0);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Playback pauses when the screen is no longer visible; nothing here resumes it later.
		if (mVideoView != null) {
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When the clip ends, the play button comes back so the user can start it again.
		if (mp != null) {
			mVideoView.pause();
			record_play.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts as soon as the file is prepared, unless the activity is closing, and
		// looping is off so it plays once.
		if (!VideoDetailActivity.this.isFinishing()) {
			mVideoView.start();
			mVideoView.setLooping(false);
		}
	}

	@Override
	public void onStateChanged(boolean isPlaying) {
		if (isPlaying) {
			record_play.setVisibility(View.GONE);
		} else {
			record_play.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Fast repeated taps are dropped before any action runs.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		// Closes the emoticon board and keyboard first, then follows only if the user does not
		// already follow the uploader.
		case R.id.attent_btn:{
			setViewGone();
			if(videoInfoEntity.getAttent()!=1){
				attendUser();
			}
		}	
			break;
		case R.id.btn_to_show_emojs: // 表情
			// Toggles between the emoticon board and the keyboard, and swaps the button icon to
			// show the other mode.
			if (emtionMenuFragment.isEmotionVisible()) {
				showSoftWare();
				emtionMenuFragment.setEmotionAnimationGone();
				btn_to_show_emojs.setBackgroundResource(R.drawable.emoj_selector);
			} else {
				btn_to_show_emojs
						.setBackgroundResource(R.drawable.keyboard_selector);
				softHidden();
				emtionMenuView.setVisibility(View.VISIBLE);
				emtionMenuFragment.showEmtionView();
				emtionMenuFragment.setEmotionAnimationVisible();
			}
			break;
		// Tapping the text box while the emoticon board is open brings the keyboard back.
		case R.id.edit_emoj_content:
			if (emtionMenuFragment.isEmotionVisible()) {
				showSoftWare();
				emtionMenuFragment.setEmotionAnimationGone();
				btn_to_show_emojs.setBackgroundResource(R.drawable.emoj_selector);
			}
			break;
		case R.id.btn_send_emoj_content: {// 发送评论内容
			setViewGone();
			// Empty text sends nothing. The box is cleared only after the server accepts the
			// comment.
			if (edit_emoj_content.getText().toString().length() > 0) {
				addComment(edit_emoj_content.getText().toString());
			}
		}
			break;
		case R.id.record_preview:
			Utils.showCenterMessage("record_preview");
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
			} else {
				mVideoView.start();
			}
			break;

		case R.id.record_play:
			setViewGone();
			if (mVideoView != null) {
				mVideoView.start();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back first closes an open emoticon board or tool menu and consumes nothing else. Only
		// when neither is open does the normal back handling run.
		if (isViewVisble()) {
			setViewGone();
			ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Entries by index: 0 fills in a reply prefix and 1 deletes, but only for the user's own
	 * comments. Any other index just closes the menu.
	 */
	private static final String[] my_comment_menu = { "回复", "删除", "取消" };
	private static final String[] other_comment_menu = { "回复", "取消" };

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row positions are one ahead of commentEntities indexes, so position 1 maps to index 0.
		CommentEntity entity = commentEntities.get(position - 1);

		if (entity.getUid().equals(CityLoveApplication.getUserInfo().getUid())) {
			setRequetDialog(entity, true);
		} else {
			setRequetDialog(entity, false);
		}
	}

	private void setRequetDialog(CommentEntity entity, boolean isMyComment) {
		// Does nothing while the dialog is showing, so a second tap cannot open another menu.
		if (listDialog == null || !listDialog.isShowing()) {
			OnListDialogItemClickListener listener = null;
			if (listDialog == null) {
				listDialog = new ListDialog(VideoDetailActivity.this,
						listener);
				listDialog.setIsItemHorizontalCentre(true);
			}
			// menuListener builds the listener that is actually used and attaches it, replacing
			// the null passed to the constructor.
			menuListener(listener, listDialog, entity, isMyComment);
		}
	}

	private void menuListener(OnListDialogItemClickListener listener,
			ListDialog listDialog, final CommentEntity entity,
			final boolean isMyComment) {
		listener = new OnListDialogItemClickListener() {
			@Override
			public void onItemClicked(int index) {
				switch (index) {
				case 0: {
					// Example: for the nickname Ann the box gets the reply word, a space, then
					// "@Ann:", with the cursor placed after the colon so the user types straight
					// after it.
					StringBuffer sb = new StringBuffer();
					sb.append("回复 ");
					sb.append("@");
					sb.append(entity.getNickname());
					sb.append(":");
					edit_emoj_content.setText(sb.toString());
					edit_emoj_content.setSelection(sb.toString().length());
				}
					break;
				case 1:
					if (isMyComment)
						delComment(entity);
					break;
				default:
					break;
				}
			}
		};

		if (isMyComment) {
			listDialog.setItems(my_comment_menu);
		} else {
			listDialog.setItems(other_comment_menu);
		}

		listDialog.setOnListDialogItemClickListener(listener);
		listDialog.show();

	}

	private void delComment(final CommentEntity entity){
		if (!isDelComment) {
			this.isDelComment = true;
			RequestInformation request = new RequestInformation(
					"http://api.example/video/comm_del?id="+entity.getId()+"&vid="+videoInfoEntity.getId(), "GET");
			request.setCallback(new JsonCallback<BaseEntity>() {
				@Override
				public void onCallback(BaseEntity baseEntity) {
					isDelComment=false;
					if (baseEntity != null) {
						if (baseEntity.getStat() == 200) {
							// Example: comm_total 11 with one comment loaded gives 10 after the
							// delete and an empty list, so page 1 is reloaded. A total of 1 drops
							// to 0, the empty text shows and the adapter is cleared.
							commentEntities.remove(entity);
							videoInfoEntity.setComm_total(videoInfoEntity.getComm_total()-1);
							// Keeps the total from going below zero if the server and local counts
							// disagree.
							if(videoInfoEntity.getComm_total()<=0){
								videoInfoEntity.setComm_total(0);
							}
							comment_total_tv.setText(Html.fromHtml(Utils.trans(
									R.string.comment_str, videoInfoEntity.getComm_total())));
							if(videoInfoEntity.getComm_total()>0&&commentEntities.size()<=0){
								pullRefreshView.initRefresh(0);
							}else{
								if(commentEntities.size()<=0){
									msgInfoTv.setVisibility(View.VISIBLE);
									msgInfoTv.setText("暂无评论");
								}
								setAdapterData();
							}
						} else {
							Utils.showMessage(baseEntity.getMsg());
						}
					} else {
						Utils.showMessage(Utils.trans(R.string.get_info_fail));
					}
				}

				@Override
				public void onFailure(AppException e) {
					isDelComment=false;
					if (Utils.checkNetworkIsAvailable()) {
						Utils.showMessage(Utils.trans(R.string.get_info_fail));
					} else {
						Utils.showMessage(Utils.trans(R.string.net_error));
					}
				}

			}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}

	@Override
	public void onRefresh(final int which) {
		// The loading text is shown only while the list is empty, so load-more on a filled list
		// shows nothing extra.
		if(commentEntities.size()<=0){
			msgInfoTv.setVisibility(View.VISIBLE);
			msgInfoTv.setText(Utils.trans(R.string.loding_data));
		}
		loadCommentData(which);
	}

	private void loadCommentData(final int which) {
		// which 0 means a pull-down refresh and restarts at page 1; any other value asks for the
		// next page. Example: after page 3, a load-more requests page 4.
		currCommentPage = which == 0 ? 1 : ++currCommentPage;

		RequestInformation request = new RequestInformation(
				UrlHelper.getVideoCommentLstUrl(videoInfoEntity.getId(),
						currCommentPage), "GET");
		request.setCallback(new JsonCallback<CommentLstEntity>() {

			@Override
			public void onCallback(CommentLstEntity entity) {
				if (entity != null) {
					if (entity.getStat() == 200) {
						if (null != entity.getList()
								&& entity.getList().size() > 0) {
							msgInfoTv.setVisibility(View.GONE);
							// Only a pull-down refresh replaces the list; load-more pages are
							// appended.
							if (which == 0)
								commentEntities.clear();
							commentEntities.addAll(entity.getList());
							setAdapterData();
						} else if (commentEntities.size() <= 0) {
							msgInfoTv.setText("暂无评论");
							msgInfoTv.setVisibility(View.VISIBLE);
						}

						// The load-more footer stays on while pages return items; an empty page
						// turns it off.
						if (entity.getList() != null
								&& entity.getList().size() > 0) {
							pullRefreshView.enableFooter(true);
						} else {
							pullRefreshView.enableFooter(false);
						}
						pullRefreshView.setVisibility(View.VISIBLE);
						// The refresh state is closed on every outcome so the pull header or
						// footer does not stay spinning.
						pullRefreshView.onRefreshComplete(which, true);
					} else {
						pullRefreshView.onRefreshComplete(which, false);
						Utils.showMessage(entity.getMsg());
					}
				} else {
					pullRefreshView.onRefreshComplete(which, false);
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
			}

			@Override
			public void onFailure(AppException e) {
				if (Utils.checkNetworkIsAvailable()) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				} else {
					Utils.showMessage(Utils.trans(R.string.net_error));
				}
				pullRefreshView.onRefreshComplete(which, false);
			}
		}.setReturnType(CommentLstEntity.class));
		request.execute();
	}

	private void startPlayVideo() {
		// The path always points at the cache file, so this runs only after the file exists there.
		mVideoView.setVideoPath(FileUtil.VIDEO_PATH+videoFileName);
		downProgressBar.setVisibility(View.GONE);
		record_play.setBackgroundResource(R.drawable.guide_play_selector);
		downProgressTv.setVisibility(View.GONE);
		record_play.setVisibility(View.GONE);
		thumbImg.setVisibility(View.GONE);
		record_play.setOnClickListener(this);
		// Tapping the video toggles play and pause, and shows the play button only while paused.
		mVideoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setViewGone();
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
					record_play.setVisibility(View.VISIBLE);
				} else {
					mVideoView.start();
					record_play.setVisibility(View.GONE);
				}
			}
		});
		
		// Registered after the path is set; onPrepared starts playback and onStateChanged keeps
		// the play button in sync.
		mVideoView.setOnPreparedListener(VideoDetailActivity.this);
		mVideoView.setOnPlayStateListener(VideoDetailActivity.this);
		mVideoView.setOnCompletionListener(VideoDetailActivity.this);
	}
	
	private void loadVideoDetail(){
		RequestInformation request=new RequestInformation(UrlHelper.getVideoDetailUrl(videoInfoEntity.getId(),videoInfoEntity.getUid()), 
				"GET");
		request.setCallback(new JsonCallback<VideoDetailEntity>() {

			@Override
			public void onCallback(VideoDetailEntity entity) {
				if(entity!=null){
					if(entity.getStat()==200){
						// Only the follow state, comment total, memo and time come from the
						// server; the other fields keep their intent values.
						videoInfoEntity.setAttent(entity.getDetail().getAttent());
						videoInfoEntity.setComm_total(entity.getDetail().getComm_total());
						videoInfoEntity.setMemo(entity.getDetail().getMemo());
						videoInfoEntity.setTime(entity.getDetail().getTime());
						setViewData();
					}else{
						Utils.showMessage(entity.getMsg());
					}
				}else{
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
			}

			@Override
			public void onFailure(AppException e) {
				if(Utils.checkNetworkIsAvailable()){
					Utils.showMessage(Utils.trans(R.string.get_info_fail));	
				}else{
					Utils.showMessage(Utils.trans(R.string.net_error));	
				}
			}
		}.setReturnType(VideoDetailEntity.class));
		request.execute();
	}

	private void addComment(final String content) {
		if (!this.isAddComment) {
			this.isAddComment = true;
			RequestInformation request = new RequestInformation(
					"http://api.example/video/comm_add", "POST");
			// The id is posted as text with the raw comment content, which may hold emoticon text
			// from onEmotionDrawableId.
			request.addPostParams("vid", videoInfoEntity.getId()+"");
			request.addPostParams("cont", content);
			request.setCallback(new StringCallback() {

				@Override
				public void onFailure(AppException e) {
					isAddComment=false;
					if (Utils.checkNetworkIsAvailable()) {
						Utils.showMessage(Utils.trans(R.string.get_info_fail));
					} else {
						Utils.showMessage(Utils.trans(R.string.net_error));
					}
				}

				@Override
				public void onCallback(String callback) {
					isAddComment=false;
					if (null != callback) {
						Trace.d("callback:" + callback);
						try {
							JSONObject jsonObj = new JSONObject(callback);
							// The reply is parsed by hand. Only stat and id are read, and the new
							// comment is built locally from the current user's profile.
							if (jsonObj.optInt("stat") == 200) {
								CommentEntity entity = new CommentEntity();
								entity.setFace(CityLoveApplication
										.getUserInfo().getFace());
								entity.setId(jsonObj.optInt("id"));
								entity.setNickname(CityLoveApplication
										.getUserInfo().getNickname());
								entity.setUid(CityLoveApplication
										.getUserInfo().getUid());
								entity.setMsg(content);
								entity.setTime("刚刚");
								// When the list was empty, setViewData had hidden the list view,
								// so it is shown again and the empty text hidden. Otherwise the
								// new comment goes on top.
								if (commentEntities == null
										|| commentEntities.size() <= 0) {
									if (commentEntities == null)
										commentEntities = new ArrayList<CommentEntity>();
									commentEntities.add(entity);
									pullRefreshView.setVisibility(View.VISIBLE);
									msgInfoTv.setVisibility(View.GONE);
								} else {
									commentEntities.add(0, entity);
								}
								// The total is counted up locally rather than fetched again.
								videoInfoEntity.setComm_total(videoInfoEntity.getComm_total()+1);
								
								comment_total_tv.setText(Html.fromHtml(Utils.trans(
										R.string.comment_str,videoInfoEntity.getComm_total())));
								setAdapterData();
								edit_emoj_content.setText("");
							} else {
								Utils.showMessage(jsonObj.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Utils.showMessage(Utils.trans(R.string.get_info_fail));
						}
					} else {
						Utils.showMessage(Utils.trans(R.string.get_info_fail));
					}
				}
			});
			request.execute();
		}
	}

	private void setAdapterData() {
		if (null == mAdapter) {

			mAdapter = new EnhancedQuickAdapter<CommentEntity>(
					VideoDetailActivity.this, R.layout.video_comment_item,
					commentEntities) {

				@Override
				protected void convert(BaseAdapterHelper helper,
						final CommentEntity item, boolean itemChanged) {
					// Even positions get the comment background and odd ones the page background,
					// so rows alternate.
					if (helper.getPosition() % 2 == 0) {// 颜色交替
						helper.setBackgroundColor(
								R.id.contentLayout,
								VideoDetailActivity.this.getResources().getColor(
										R.color.video_detail_comment_bg_color));
					} else {
						helper.setBackgroundColor(
								R.id.contentLayout,
								VideoDetailActivity.this.getResources().getColor(
										R.color.video_detail_bg_color));
					}
					helper.setImageUrl(R.id.face_img, item.getFace());
					// Tapping an avatar opens that commenter's user space.
					helper.setOnClickListener(R.id.face_img,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									UserSpaceActivity.startUserSpaceUI(
											VideoDetailActivity.this, item.getUid(), item.getNickname());
								}
							});
					helper.setText(R.id.nickname_tv, item.getNickname());
					helper.setText(R.id.time_tv, item.getTime());
					if (null != item.getMsg()) {
						// A parser is created per row and renders the message with highlights in
						// the yellow colour.
						SpanContentParser parser = new SpanContentParser();
						helper.setText(R.id.comment_tv, parser.parse(
								item.getMsg(), true,
								VideoDetailActivity.this.getResources().getColor(R.color.yellow)));
					}
				}
			};
			pullRefreshView.setAdapter(mAdapter);
		} else {
			// Later calls hand the same list to replaceAll to redraw the rows.
			mAdapter.replaceAll(commentEntities);
		}
	}

	private void softHidden() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_emoj_content.getWindowToken(),
				0);
	}

	private void showSoftWare() {
		edit_emoj_content.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit_emoj_content,
				InputMethodManager.SHOW_IMPLICIT);
	}

	private boolean isViewVisble() {
		// True when the emoticon board or the fragment's tool menu is open. onKeyDown uses this so
		// Back closes them first.
		return emtionMenuView.getVisibility() == View.VISIBLE
				|| (emtionMenuFragment != null && emtionMenuFragment
						.isToolMenuVisible());
	}

	private void setViewGone() {
		// With the tool menu open, the text box gets focus and a keyboard request first. The board
		// is then hidden and softHidden closes the keyboard in every case.
		if (emtionMenuFragment != null&&emtionMenuFragment.isToolMenuVisible()) {
			showSoftWare();
		}

		if (null != emtionMenuView) {
			if (emtionMenuView.getVisibility() == View.VISIBLE) {
				emtionMenuView.setVisibility(View.GONE);
			}
		}

		softHidden();
	}

	private void downFile() {
		RequestInformation request = new RequestInformation(
				videoInfoEntity.getUrl(), "GET");
		// Each progress event shows the percentage in downProgressTv, for example "42%".
		request.setProgressChangeListener(new IProgressListener() {

			@Override
			public void progressChanged(int status, int progress, String operationName) {
				Trace.d("progress:" + progress);
				downProgressTv.setVisibility(View.VISIBLE);
				downProgressTv.setText(progress + "%");
			}
		});

		request.setCallback(new PathCallback() {

			@Override
			public void onFailure(AppException e) {
				downProgressBar.setVisibility(View.GONE);
				downProgressTv.setVisibility(View.GONE);
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(String callback) {
				startPlayVideo();
			}
		}.setFilePath(FileUtil.VIDEO_PATH+videoFileName));
		request.execute();
	}
	
	private void attendUser() {
		// The progress dialog stays up until either callback cancels it.
		showProgressDialog("关注中,请稍候...");
		
		RequestInformation requestInfo = new RequestInformation(
				"http://api.example/friend/add?user=" + videoInfoEntity.getUid(),
				"GET");
		requestInfo
				.setCallback(new JsonCallback<AttentUserInfoEntity>() {

					@Override
					public void onCallback(AttentUserInfoEntity entity) {
						cancelProgressDialog();
						if (null != entity) {
							if (entity.getStat() == 200) {
								// getChatMid derives mid from the two uids, and the chat list row
								// and message table are both keyed by it.
								String mid = Utils.getChatMid(videoInfoEntity.getUid()+"",
										CityLoveApplication.getUserInfo()
												.getUid());
								// Marking the follow in the model and redrawing turns the button
								// into its followed look.
								videoInfoEntity.setAttent(1);
								setAttentState();
								
								// Builds the chat list row for the uploader from the video data
								// and the returned userinfo, keeping the unread count already
								// stored for this mid.
								chatRoomEntity=new DBChatLstEntity();
								chatRoomEntity.setMid(mid);
								chatRoomEntity.setOwnerUid(Integer.parseInt(CityLoveApplication.getUserInfo()
										.getUid()));
								chatRoomEntity.setNickname(videoInfoEntity.getNickname());
								chatRoomEntity.setFace(videoInfoEntity.getFace());
								chatRoomEntity.setSex(entity.getUserinfo().getSex());
								chatRoomEntity.setAge(entity.getUserinfo().getAge()+"");
								chatRoomEntity.setDistance(entity.getUserinfo().getDistance());
								chatRoomEntity.setNewMsgTotal(DBChatLstManager.getInstance().getChatRoomNewMsgTotal(
										mid, Integer.parseInt(CityLoveApplication.getUserInfo()
												.getUid())));
								chatRoomEntity.setVip(entity.getUserinfo().getVip()+"");
								chatRoomEntity.setCredit(entity.getUserinfo().getCredit()+"");
								// Sends an empty message of type 101, whose text sendChatMsg fills
								// in, with the current millisecond time as its lid.
								sendChatMsg(new ChatContentEntity(""),
										101, System
												.currentTimeMillis() + "", true);
							} else {
								Utils.showMessage(entity.getMsg());
							}
						} else {
							Utils.showMessage(Utils.trans(R.string.get_info_fail));
						}

					}

					@Override
					public void onFailure(AppException e) {
						cancelProgressDialog();
						Utils.showMessage(Utils
								.trans(R.string.get_info_fail));
					}
				}.setReturnType(AttentUserInfoEntity.class));
		requestInfo.execute();
	}
	
	private DBChatLstEntity chatRoomEntity;
	/**
	 * Stores a chat message locally and updates the chat list row. lidTime is a millisecond string
	 * that serves as both the message lid and its timestamp, and isSendSocket lets the message
	 * also go out over the socket. It relies on chatRoomEntity being set first, since its mid keys
	 * the message insert.
	 */
	private void sendChatMsg(ChatContentEntity contentEntity, int type,
			String lidTime, boolean isSendSocket) {
		// 101: follow notice
		if (type == 101) {
			contentEntity.setMsg("你已关注了对方");
		}
		// send state: 2 for type 7, 1 when the socket is ready, otherwise 0
		int sendState = 1;
		if (type == 7) {
			sendState = 2;
		} else {
			if (Utils.isSocketConnected && Utils.isSocketLogin) {
				sendState = 1;
			} else {
				sendState = 0;
			}
		}

		if (null != chatRoomEntity) {
			// Stored times are in seconds. Example: a lid of "12345678" gives "12345".
			chatRoomEntity.setLstTime(Long.parseLong(lidTime) / 1000 + "");
			chatRoomEntity.setSyncNetTime(Long.parseLong(lidTime) / 1000
					+ "");
			chatRoomEntity.setSendUid(Integer.parseInt(CityLoveApplication
					.getUserInfo().getUid()));
			chatRoomEntity.setOwnerUid(Integer.parseInt(CityLoveApplication
					.getUserInfo().getUid()));
			chatRoomEntity.setSendState(sendState);
			chatRoomEntity.setMsg(Utils.getShowConversationMsg(
					type, contentEntity, false));
			chatRoomEntity.setMsgType(type);

			// The row is saved, then broadcast with the update action so other screens can refresh
			// their chat lists.
			DBChatLstManager.getInstance().insertDBLstEntity(
					chatRoomEntity);
			Intent intent = new Intent(
					"com.welvivel.citylove.update.fragment_ui");
			intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY",
					chatRoomEntity);
			sendBroadcast(intent);
		}

		// The message body is the serialized content entity, stored with the same send state as
		// the chat list row.
		DBChatMsgEntity msgEntity = new DBChatMsgEntity();
		msgEntity.setAdd_time(Long.parseLong(lidTime) / 1000 + "");
		msgEntity.setMsg(JsonParser.serializeToJson(contentEntity));
		msgEntity.setSendState(sendState);
		msgEntity.setLid(lidTime);
		msgEntity.setSend_uid(CityLoveApplication.getUserInfo().getUid());
		msgEntity.setType(type);

		MsgDetailDBManager.getInstance().insertChatMsgToDb(msgEntity,
				chatRoomEntity.getMid());
		if (isSendSocket) {
			// The socket copy goes out only when connected and logged in; otherwise the stored
			// message keeps send state 0.
			if (Utils.isSocketConnected && Utils.isSocketLogin) {
				SocketPrivEntity privMsgEntity = new SocketPrivEntity();
				privMsgEntity.setLid(lidTime);
				privMsgEntity.setUid(Integer.parseInt(CityLoveApplication
						.getUserInfo().getUid()));
				privMsgEntity.setType(EnumMsgType.priv);
				privMsgEntity.setData(contentEntity);
				privMsgEntity.setRecv(Integer
						.parseInt(videoInfoEntity.getUid()));
				privMsgEntity.setMsg_type(type);
				privMsgEntity.setNickname(CityLoveApplication.getUserInfo()
						.getNickname());

				SocketManager.getInstance(VideoDetailActivity.this)
						.sendMsg(
								JsonParser.serializeToJson(privMsgEntity));
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds the root layout's views once the activity is destroyed.
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}

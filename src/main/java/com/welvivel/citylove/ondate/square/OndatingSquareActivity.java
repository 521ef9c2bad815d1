/*
 * Shows a paged, pull-to-refresh list of date posts fetched from the server, with join counts for
 * the user's own posts kept in a local store through DatesManager. onRefresh fetches one page into
 * entities, and setAdapterData hands that list to the adapter, whose rows are filled by
 * initAdapterAndData. A row's voice button goes through onclickPlayVoice, which stops, switches or
 * starts a clip; playCurrVoice then plays a cached file under FileUtil.RECORD_PATH or calls
 * downFile, and startPlayVoice runs a SpeexPlayer whose completion is posted to mHandler. Playback
 * state lives in currPlayVoiceUrl, downloadingVoiceUrl, sPlayer, oldVoiceBtn and isStartOther.
 * Join-count badges are found by a view tag made of the date id followed by the current user's
 * uid.
 */
package com.welvivel.citylove.ondate.square;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gauss.recorder.SpeexPlayer;
import com.gauss.speex.encode.SpeexDecoder;
import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.callback.PathCallback;
import com.talvalia.lib.net.itf.IProgressListener;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.Trace;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.ondate.dbhelper.DatesManager;
import com.welvivel.citylove.ondate.entity.OndateSquareEntity;
import com.welvivel.citylove.ondate.entity.OndateSquareLstEntity;
import com.welvivel.citylove.ondate.publish.OnDatingPublishActivity;
import com.welvivel.citylove.ondate.publish.OnDatingThemeActivity;
import com.welvivel.citylove.pull.widget.PullToRefreshView;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.photos.CommentTopRightDialog;

import java.util.ArrayList;

/**
 * 约会广场
 *
 */
public class OndatingSquareActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,PullToRefreshView.OnRefreshListener,AdapterView.OnItemClickListener,View.OnClickListener {

	private TitleNavView titleView;
	private PullToRefreshView mFragmentSquareLst;
	/**
	 * Page number sent to the server. A reload resets it to 1, and load-more increments it before
	 * the request. Every failure path of a load-more decrements it again.
	 */
	private int currPage = 1;
	private EnhancedQuickAdapter<OndateSquareEntity> mAdapter;
	/**
	 * Backing list for the adapter. setAdapterData builds the adapter on this same list and later
	 * passes it to replaceAll.
	 */
	private ArrayList<OndateSquareEntity> entities = new ArrayList<OndateSquareEntity>();
	private LinearLayout loadingLayout;
	private TextView msgInfoTv;
	private ImageView publishImg;
	private TextView datesJoinNumTv;
	/**
	 * Version number taken from the latest response with status 200.
	 */
	private int themeVersion;
	
	/**
	 * URL of the clip picked for playback. playCurrVoice sets it even while the file is still
	 * downloading. It is cleared on stop, on completion, and on a failed download while nothing
	 * plays.
	 */
	private String currPlayVoiceUrl;
	private static final int VOICE_COMPLETION = 0x00;
	private static final int START_OTHER = 0x01;
	/**
	 * Set when a playing clip is stopped so that another can start. The next VOICE_COMPLETION
	 * message then only clears this flag; it does not reset sPlayer or currPlayVoiceUrl.
	 */
	private boolean isStartOther = false;
	/**
	 * Button most recently passed to playCurrVoice. When a different clip takes over, it is reset
	 * to the play icon.
	 */
	private Button oldVoiceBtn;
	private SpeexPlayer sPlayer;
	/**
	 * URL that downFile is fetching right now. While it is set, tapping the same clip does not
	 * start a second download.
	 */
	private String downloadingVoiceUrl;
	@Override
	protected void setContentView() {
		setContentView(R.layout.ondate_square_layout);
	}

	@Override
	protected void initializeViews() {
		// Title bar with a back action and a right-hand button. The right button opens
		// CommentTopRightDialog through onTopRightEvent.
		titleView = new TitleNavView(findViewById(R.id.topLayout), "约会广场", this , true , true);
		titleView.setRightResId(R.drawable.title_menu_switch_selector);
		datesJoinNumTv = (TextView) findViewById(R.id.datesJoinNumTv);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.VISIBLE);
		msgInfoTv = (TextView) findViewById(R.id.msgInfoTv);
		msgInfoTv.setVisibility(View.GONE);
		mFragmentSquareLst = (PullToRefreshView) findViewById(R.id.pullRefreshView);
		mFragmentSquareLst.setOnRefreshListener(this);
		mFragmentSquareLst.setOnItemClickListener(this);
		publishImg = (ImageView) findViewById(R.id.ondate_pubish_img);
		publishImg.setVisibility(View.GONE);
		publishImg.setOnClickListener(this);
		// Passes 0, the same value that onRefresh treats as a reload from page 1.
		mFragmentSquareLst.initRefresh(0);
		// Header shows the local join-count sum for the current user's dates. The id of 0 tells
		// updateTitleTotal that no row badge needs updating. Integer.parseInt throws if the uid is
		// not numeric.
		updateTitleTotal(0, 0, DatesManager.getInstance().getDatesJoinSum(Integer.parseInt(CityLoveApplication.getUserInfo().getUid())));
	}

	@Override
	protected void initializeData() {
		// Stays true while this screen exists; onDestroy sets it back to false.
		Utils.isOndateUI = true;
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		Intent intent = new Intent(this , CommentTopRightDialog.class);
		intent.putExtra("INTENT_IS_DATE_KEY", true);
		startActivity(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Static value left by CommentTopRightDialog. It is reset to 0 before the new screen
		// opens, so later resumes do not open OndatingMyActivity again.
		if (CommentTopRightDialog.currType == 6) {
			CommentTopRightDialog.currType = 0;
			startActivity(new Intent(this, OndatingMyActivity.class));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping the screen also stops any clip. It then clears the ChatRoomManager pause flag
		// that startPlayVoice set.
		if (sPlayer != null) {
			sPlayer.stopPlay();
		}
		ChatRoomManager.getInstance().setPausePlaying(false);
	}
	
	/**
	 * total sets the header badge, which is hidden when total is 0. A non-zero id also updates
	 * that row's badge, found by the tag id + uid; id 35 and uid "12" give the tag "3512". Only
	 * rows currently attached to the list can be found, and a row bound later rereads its count
	 * from DatesManager.
	 */
	public void updateTitleTotal(int id,int num,int total) {
		if(datesJoinNumTv != null) {
			if(total != 0) {
				datesJoinNumTv.setVisibility(View.VISIBLE);
				datesJoinNumTv.setText(new StringBuilder().append(total).toString());
			} else {
				datesJoinNumTv.setVisibility(View.GONE);
			}
			if(id != 0) {
				if(entities.size() > 0) {
					if(mFragmentSquareLst != null && mAdapter != null) {
						TextView numJoinTv = (TextView) mFragmentSquareLst.findViewWithTag(new StringBuilder().append(id).append(CityLoveApplication.getUserInfo().getUid()).toString());
						if(numJoinTv != null) {
							if(num != 0) {
								numJoinTv.setText(new StringBuilder().append(num).toString());
								numJoinTv.setVisibility(View.VISIBLE);
							} else {
								numJoinTv.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Rapid repeat taps are ignored. The publish icon and the empty-state message both open
		// the publish screen.
		if (!BtnClickUtils.isFastDoubleClick()) {
			switch(v.getId()) {
			case R.id.ondate_pubish_img:
			case R.id.msgInfoTv:
				startActivity(new Intent(this, OnDatingPublishActivity.class));
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// List position arg2 maps to entities index arg2-1, so position 1 opens entities[0].
		Trace.d("arg2-1:" + (arg2-1));
		if(entities == null || entities.get(arg2-1) == null) {
			return;
		}
		
		// Only rows for the current user's own dates carry a matching tag, because other rows get
		// "". For those rows the stored join count is set to 0 and the badge is hidden before the
		// detail screen opens.
		TextView joinDatesTv = (TextView) mFragmentSquareLst.findViewWithTag(new StringBuilder().append(entities.get(arg2-1).getId()).append(CityLoveApplication.getUserInfo().getUid()).toString());
		if(joinDatesTv != null) {
			DatesManager.getInstance().updateDatesNum(entities.get(arg2-1).getId(), Integer.parseInt(entities.get(arg2-1).getUid()) , 0);
			joinDatesTv.setVisibility(View.GONE);
		} else {
			Trace.d("joindates tv is null");
		}
		
		Intent intent = new Intent(this, OndatingDetailActivity.class);
		intent.putExtra("INTENT_ONDETAIL_ID_KEY", entities.get(arg2-1).getId());
		startActivity(intent);
		
	}

	@Override
	public void onRefresh(final int which) {
		// which 0 reloads page 1, and any other value loads the next page. For example, with page
		// 3 loaded, load-more requests page 4, and a failure sets currPage back to 3.
		if(which == 0) {
			currPage = 1;
		} else {
			currPage++;
		}
		RequestInformation request = new RequestInformation(UrlHelper.getDatingLstUrl(currPage), "GET");
		request.setCallback(new JsonCallback<OndateSquareLstEntity>() {

			@Override
			public void onCallback(OndateSquareLstEntity callback) {
				// The first-load spinner is hidden on any reply, including a null one.
				loadingLayout.setVisibility(View.GONE);
				if(callback != null) {
					if(callback.getStat() == 200) {
						publishImg.setVisibility(View.VISIBLE);
						themeVersion = callback.getVersion();
						// A reload clears the old rows only after a status-200 reply, so a failed
						// reload keeps them on screen.
						if(which == 0) {
							entities.clear();
						}
						if(callback.getList() != null && callback.getList().size() > 0) {
							msgInfoTv.setVisibility(View.GONE);
							OnDatingThemeActivity.curr_theme_version = callback.getVersion();
							entities.addAll(callback.getList());
							if(callback.getList().size() > 0) {
								mFragmentSquareLst.enableFooter(true);
							} else {
								mFragmentSquareLst.enableFooter(false);
							}
						} else {
							// An empty page with nothing loaded turns the message into a clickable
							// publish prompt. The footer is turned off in either case, which stops
							// further load-more.
							if(entities == null || entities.size() <= 0) {
								msgInfoTv.setVisibility(View.VISIBLE);
								msgInfoTv.setOnClickListener(OndatingSquareActivity.this);
								msgInfoTv.setText("发布约会，结识有趣的人");
							} else {
								msgInfoTv.setVisibility(View.GONE);
							}
							mFragmentSquareLst.enableFooter(false);
						}
						// The adapter is refreshed even for an empty page, so a reload that
						// returns nothing empties the list.
						setAdapterData();
						mFragmentSquareLst.onRefreshComplete(which , true);
					} else {
						// For a non-200 status, the server's message goes into the empty view when
						// no rows exist, and appears as a toast otherwise.
						if(entities == null || entities.size() <= 0) {
							msgInfoTv.setVisibility(View.VISIBLE);
							msgInfoTv.setText(callback.getMsg());
						} else {
							Utils.showCenterMessage(callback.getMsg());
						}
						if(which != 0) {
							currPage--;
						}
						mFragmentSquareLst.onRefreshComplete(which , false);
					}
				} else {
					if(which != 0) {
						currPage--;
					}
					mFragmentSquareLst.onRefreshComplete(which , false);
				}
			}

			@Override
			public void onFailure(AppException e) {
				// A network failure is handled like a non-200 status, but with the generic failure
				// string.
				if(entities == null || entities.size() <= 0) {
					msgInfoTv.setVisibility(View.VISIBLE);
					msgInfoTv.setText(Utils.trans(R.string.get_info_fail));
				} else {
					Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
				}
				if(which != 0) {
					currPage--;
				}
				loadingLayout.setVisibility(View.GONE);
				mFragmentSquareLst.onRefreshComplete(which , false);
			}
			
		}.setReturnType(OndateSquareLstEntity.class));
		request.execute();
	}
	
	/**
	 * The first call creates the adapter over entities and attaches it. Later calls only pass the
	 * same list to replaceAll.
	 */
	private void setAdapterData() {
		if (mAdapter == null) {
			mAdapter = new EnhancedQuickAdapter<OndateSquareEntity>(this, R.layout.ondate_square_item, entities) {

				@Override
				protected void convert(BaseAdapterHelper helper, OndateSquareEntity item,boolean bUnVisibleToUser) {
					initAdapterAndData(helper, item);
				}
			};
			mFragmentSquareLst.setAdapter(mAdapter);
		} else {
			mAdapter.replaceAll(entities);
		}
	}

	/**
	 * Binds one recycled row. Each branch sets both the shown and hidden states (text, visibility,
	 * tag), so a reused view never keeps the previous item's badge, height or voice button.
	 */
	private void initAdapterAndData(final BaseAdapterHelper helper, final OndateSquareEntity item) {
		
		helper.setOnClickListener(R.id.ondate_square_head_img, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UserSpaceActivity.startUserSpaceUI(OndatingSquareActivity.this, item.getUid(), item.getNickname());
			}
		});
		helper.setImageUrl(R.id.ondate_square_head_img, item.getFace());
		
		helper.setText(R.id.ondate_square_nickname_tv, item.getNickname());
		
		// The height view is shown for a non-zero height and hidden for a height of 0.
		if(item.getHeight() != 0) {
			helper.setText(R.id.height, new StringBuilder().append(item.getHeight()).append("cm").toString());
			helper.setVisible(R.id.height, true);
		} else {
			helper.setVisible(R.id.height, false);
		}
		
		//0：我买单 1：求请客 其他：AA
		if(item.getPay_type() == 0) {
			helper.setTextColorRes(R.id.ondate_square_pay_type_tv, R.color.ondate_square_pay_me);
			helper.setText(R.id.ondate_square_pay_type_tv , "我买单");
		} else if(item.getPay_type() == 1) {
			helper.setTextColorRes(R.id.ondate_square_pay_type_tv, R.color.ondate_square_pay_other);
			helper.setText(R.id.ondate_square_pay_type_tv , "求请客");
		} else {
			helper.setTextColorRes(R.id.ondate_square_pay_type_tv, R.color.ondate_square_pay_aa);
			helper.setText(R.id.ondate_square_pay_type_tv , "AA");
		}
		
		// Sex 1 gets the male background and any other value the female one. The age is written on
		// top of that background.
		if(item.getSex() == 1) {
			helper.setBackgroundRes(R.id.sex_age_tv, R.drawable.sex_male);
		} else {
			helper.setBackgroundRes(R.id.sex_age_tv, R.drawable.sex_female);
		}
		//加入事件的人数
		if(item.getUid().equals(CityLoveApplication.getUserInfo().getUid())) {
			int num = DatesManager.getInstance().getDatesJoinNum(item.getId() , Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
			helper.setTag(R.id.dates_join_num_tv , new StringBuilder().append(item.getId()).append(CityLoveApplication.getUserInfo().getUid()).toString());
			if(num != 0) {
				helper.setText(R.id.dates_join_num_tv, new StringBuilder().append(num).toString());
				helper.setVisible(R.id.dates_join_num_tv, true);
			} else {
				helper.setVisible(R.id.dates_join_num_tv , false);
			}
		} else {
			helper.setTag(R.id.dates_join_num_tv , "");
			helper.setVisible(R.id.dates_join_num_tv , false);
		}
		
		helper.setText(R.id.sex_age_tv,new StringBuilder().append(item.getAge()).toString());
		helper.setText(R.id.ondate_square_distance_tv, item.getDistance());
		helper.setText(R.id.ondate_square_theme_tv, item.getTheme());
		helper.setText(R.id.ondate_square_time_tv, item.getTime());
		helper.setText(R.id.ondate_square_shop_name_tv,item.getShop());
		// A non-blank picture URL is used as is. Otherwise Utils.getMapUrl builds an image URL
		// from lat, lon, the sizes 100 and 100, and the shop name.
		if(item.getPic() != null && item.getPic().trim().length() > 0) {
			helper.setImageUrl(R.id.ondate_square_instr_img, item.getPic());
		} else {
			helper.setImageUrl(R.id.ondate_square_instr_img, Utils.getMapUrl(new StringBuilder().append(item.getLat()).toString(), new StringBuilder().append(item.getLon()).toString(), 100, 100, item.getShop()));
		}
		helper.setText(R.id.ondate_square_look_tv, Utils.trans(R.string.ondate_square_look_str, item.getVisit()));
		helper.setText(R.id.ondate_square_join_tv, Utils.trans(R.string.ondate_square_join_str, item.getPeople()));
		// Replaces the shop text set above: the address is shown when the shop is null or blank.
		helper.setText(R.id.ondate_square_shop_name_tv, item.getShop() != null && item.getShop().trim().length() > 0 ? item.getShop() : item.getAddress());
		
		// The voice button appears only when voice_time is non-zero, labelled in seconds, so 12
		// shows "12s". Its tag is the file name from getVoiceTag, which is also the name of the
		// cached file.
		helper.setVisible(R.id.publishThemeVoiceBtn, item.getVoice_time() != 0);
		if(item.getVoice_time() != 0) {
			helper.setText(R.id.publishThemeVoiceBtn, new StringBuilder().append(item.getVoice_time()).append("s").toString());
			helper.setTag(R.id.publishThemeVoiceBtn, getVoiceTag(item.getVoice()));
			helper.setOnClickListener(R.id.publishThemeVoiceBtn , new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The button is looked up by tag at click time and not taken from v. If the
					// lookup fails, the click does nothing.
					Button btn = (Button) helper.retrieveTagView(getVoiceTag(item.getVoice()));
					if(btn != null) {
						onclickPlayVoice(item.getVoice() , btn , helper);
					}
					
				}
			});
		}
		
		// Types 1 to 5 choose themed subject and dot images, and any other value falls back to the
		// "more" set. Type 4 pairs the foot subject image with trip dots.
		if(item.getType() == 1) {
			helper.setBackgroundRes(R.id.ondate_square_subjuect_img , R.drawable.date_feed_subject_dine);
			helper.setBackgroundRes(R.id.ondate_square_dot_one_img , R.drawable.date_feed_dot_dine);
			helper.setBackgroundRes(R.id.ondate_square_dot_two_img , R.drawable.date_feed_dot_dine);
		} else if(item.getType() == 2) {
			helper.setBackgroundRes(R.id.ondate_square_subjuect_img , R.drawable.date_feed_subject_movie);
			helper.setBackgroundRes(R.id.ondate_square_dot_one_img , R.drawable.date_feed_dot_movie);
			helper.setBackgroundRes(R.id.ondate_square_dot_two_img , R.drawable.date_feed_dot_movie);
		} else if(item.getType() == 3) {
			helper.setBackgroundRes(R.id.ondate_square_subjuect_img , R.drawable.date_feed_subject_karaoke);
			helper.setBackgroundRes(R.id.ondate_square_dot_one_img , R.drawable.date_feed_dot_karaoke);
			helper.setBackgroundRes(R.id.ondate_square_dot_two_img , R.drawable.date_feed_dot_karaoke);
		} else if(item.getType() == 4) {
			helper.setBackgroundRes(R.id.ondate_square_subjuect_img , R.drawable.date_feed_subject_foot);
			helper.setBackgroundRes(R.id.ondate_square_dot_one_img , R.drawable.date_feed_dot_trip);
			helper.setBackgroundRes(R.id.ondate_square_dot_two_img , R.drawable.date_feed_dot_trip);
		} else if(item.getType() == 5) {
			helper.setBackgroundRes(R.id.ondate_square_subjuect_img , R.drawable.date_feed_subject_sport);
			helper.setBackgroundRes(R.id.ondate_square_dot_one_img , R.drawable.date_feed_dot_sport);
			helper.setBackgroundRes(R.id.ondate_square_dot_two_img , R.drawable.date_feed_dot_sport);
		} else {
			helper.setBackgroundRes(R.id.ondate_square_subjuect_img , R.drawable.date_feed_subject_more);
			helper.setBackgroundRes(R.id.ondate_square_dot_one_img , R.drawable.date_feed_dot_more);
			helper.setBackgroundRes(R.id.ondate_square_dot_two_img , R.drawable.date_feed_dot_more);
		}
	}
	
	/**
	 * Completion callbacks are posted here so that the button and playback state change on the
	 * thread that created the activity.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VOICE_COMPLETION:
				// Unless a switch just happened, completion resets the finished clip's button,
				// releases the player and clears the selection.
				if(!isStartOther) {
					if(msg.obj != null) {
						((Button)msg.obj).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ondate_voice_play, 0, 0, 0);
					} 
					if(sPlayer != null) {
						sPlayer.stopPlay();
					}
					sPlayer = null;
					currPlayVoiceUrl = null;
				} else {
					Trace.d("isStartOther:" +isStartOther);
					isStartOther = false;
				}
				break;
			}
			super.handleMessage(msg);
		}
		
	};

	private void onclickPlayVoice(String voiceUrl,Button btn,BaseAdapterHelper helper) {
		// There are three cases. With nothing selected, the clip starts. The same clip stops if it
		// is playing; if it is not playing, for example still downloading, playCurrVoice is called
		// again. A different clip stops any current player, resets the old button, sets
		// isStartOther and then starts.
		if(currPlayVoiceUrl == null) {
			isStartOther = false;
			playCurrVoice(voiceUrl , btn);
		} else if(voiceUrl.equals(currPlayVoiceUrl)) {
			isStartOther = false;
			if(sPlayer != null) {
				btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ondate_voice_play, 0, 0, 0);
				sPlayer.stopPlay();
				sPlayer = null;
				currPlayVoiceUrl = null;
			} else {
				playCurrVoice(voiceUrl , btn);
			}
		} else {
			if(sPlayer != null) {
				isStartOther = true;
				if(oldVoiceBtn != null) {
					Trace.d("old is not null:");
					oldVoiceBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ondate_voice_play, 0, 0, 0);
				} else {
					Trace.d("currPlayVoiceUrl :" + currPlayVoiceUrl + " voiceUrl:" +voiceUrl);
				}
				sPlayer.stopPlay();
				sPlayer = null;
				currPlayVoiceUrl = null;
			}
			playCurrVoice(voiceUrl , btn);
		}
	}

	private void playCurrVoice(final String voiceUrl,final Button btn) {
		// currPlayVoiceUrl is set after the branch, and also while a download is in progress, so
		// the progress listener can tell whether this clip is still wanted.
		oldVoiceBtn = btn;
		if(voiceUrl.equals(downloadingVoiceUrl)) {
			Trace.d("voice file is downloading");
		} else if(FileUtil.isFileExist(new StringBuilder().append(FileUtil.RECORD_PATH).append(getVoiceTag(voiceUrl)).toString())) {
			Trace.d("本地录音文件存在");
			btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ondate_voice_pause, 0, 0, 0);
			startPlayVoice(new StringBuilder().append(FileUtil.RECORD_PATH).append(getVoiceTag(voiceUrl)).toString(), btn);
		} else {
			downFile(voiceUrl , btn);
		}
		currPlayVoiceUrl = voiceUrl;
	}


	private void downFile(final String voiceUrl,final Button playBtn) {
		// Makes sure the directory exists before the download is written to the file path set on
		// the PathCallback.
		FileUtil.createDir(FileUtil.RECORD_PATH);
		downloadingVoiceUrl = voiceUrl;
		RequestInformation request = new RequestInformation(voiceUrl, "GET");
		request.setProgressChangeListener(new IProgressListener() {
			
			@Override
			public void progressChanged(int status, int progress, String operationName) {
				// Playback starts from the progress listener once progress reaches 100, if this
				// clip is still the selected one and nothing plays; the PathCallback below only
				// handles a failure.
				if(progress == 100) {
					if(voiceUrl.equals(downloadingVoiceUrl)) {
						downloadingVoiceUrl = null;
					}
				}
				if(progress == 100 && voiceUrl.equals(currPlayVoiceUrl) && sPlayer == null) {
					Trace.d("fileName:" + getVoiceTag(voiceUrl));
					playBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ondate_voice_pause, 0, 0, 0);
					String localVoicePath = new StringBuilder().append(FileUtil.RECORD_PATH).append(getVoiceTag(voiceUrl)).toString();
					startPlayVoice(localVoicePath, playBtn);
				}
			}
			
		});
		request.setCallback(new PathCallback() {

			@Override
			public void onFailure(AppException e) {
				if(voiceUrl.equals(downloadingVoiceUrl)) {
					downloadingVoiceUrl = null;
				}
				// The selection is cleared only if this clip is still selected and nothing plays,
				// so a later tap tries the download again.
				if(voiceUrl.equals(currPlayVoiceUrl) && sPlayer == null) {
					currPlayVoiceUrl = null;
				}
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}

			@Override
			public void onCallback(String callback) {
			}
			
		}.setFilePath(new StringBuilder().append(FileUtil.RECORD_PATH).append(getVoiceTag(voiceUrl)).toString()));
		request.execute();
	}
	
	private void startPlayVoice(String localVoicePath,final Button btn) {
		// Sets the ChatRoomManager pause flag before playback; onStop clears it again.
		ChatRoomManager.getInstance().setPausePlaying(true);
		sPlayer = new SpeexPlayer(localVoicePath);
		sPlayer.startPlay();
		sPlayer.setSpeexCompletionListener(new SpeexDecoder.SpeexCompletionListener() {
			
			@Override
			public void onCompletion() {
				// The button goes in msg.obj so that the handler resets the icon of the row that
				// started this clip.
				Message msg = new Message();
				msg.what = VOICE_COMPLETION;
				msg.obj = btn;
				mHandler.sendMessage(msg);
			}
		});
	}
	
	private String getVoiceTag(String voiceUrl) {
		// Returns the text after the last '/', or the whole string when there is no '/'
		// (lastIndexOf gives -1, so the substring starts at 0). A null URL gives "".
		return voiceUrl == null ? "" : voiceUrl.substring(voiceUrl.lastIndexOf("/") + 1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the flag that initializeData set.
		Utils.isOndateUI = false;
	}
	
	/**
	 * For uid 12, adds join rows for date ids 1 to 6 if they are absent, sets the count of date 1
	 * to 2, deletes date 2, reads one count and logs the sum.
	 */
	private void testDB() {
		if(!DatesManager.getInstance().checkIsDates(1, 12)) {
			DatesManager.getInstance().insertDatesNumToDb(1, 12, 1);
		}
		
		if(!DatesManager.getInstance().checkIsDates(2, 12)) {
			DatesManager.getInstance().insertDatesNumToDb(2, 12, 1);
		}
		
		if(!DatesManager.getInstance().checkIsDates(3, 12)) {
			DatesManager.getInstance().insertDatesNumToDb(3, 12, 1);
		}
		
		if(!DatesManager.getInstance().checkIsDates(4, 12)) {
			DatesManager.getInstance().insertDatesNumToDb(4, 12, 1);
		}
		
		if(!DatesManager.getInstance().checkIsDates(5, 12)) {
			DatesManager.getInstance().insertDatesNumToDb(5, 12, 1);
		}
		
		if(!DatesManager.getInstance().checkIsDates(6, 12)) {
			DatesManager.getInstance().insertDatesNumToDb(6, 12, 6);
		}
		
		if(DatesManager.getInstance().checkIsDates(1, 12)) {
			DatesManager.getInstance().updateDatesNum(1, 12 , 2);
		}
		
		DatesManager.getInstance().delDates(2, 12);
		
		DatesManager.getInstance().getDatesJoinNum(1, 12);
		
		int sum = DatesManager.getInstance().getDatesJoinSum(12);
		Trace.d("datesmanager sum:" + sum);
	}
}

/*
 * Shows the signed-in user's dates in two paged lists, the dates they published and the dates they
 * joined, with one tab for each. A pull-to-refresh callback loads one page for the active tab.
 * Each response is kept only if the tab it was requested for is still the active one and no newer
 * request has started. Each tab keeps its own entity list, page counter and lazily built adapter,
 * so switching tabs can show cached rows without a network call. Rows can play a date's voice
 * clip, downloaded into RECORD_PATH when needed, through SpeexPlayer. A broadcast receiver updates
 * the unread join badges on the published rows.
 */
package com.welvivel.citylove.ondate.square;

import android.content.Intent;
import android.content.IntentFilter;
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
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.UpdateDatesJoinTotalReciever;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.ondate.dbhelper.DatesManager;
import com.welvivel.citylove.ondate.entity.OndateSquareEntity;
import com.welvivel.citylove.ondate.entity.OndateSquareLstEntity;
import com.welvivel.citylove.ondate.publish.OnDatingPublishActivity;
import com.welvivel.citylove.pull.widget.PullToRefreshView;

import java.util.ArrayList;

/**
 * 类的功能描述： 我的约会界面
 */
public class OndatingMyActivity extends BaseFragmentActivity implements
		View.OnClickListener, TitleNavView.TitleListener, PullToRefreshView.OnRefreshListener,
		AdapterView.OnItemClickListener, UpdateDatesJoinTotalReciever.UpdateDatesTotalListener {
	/**
	 * Tab ids; currDateType, tempType and each request's reqType hold one of these two values.
	 */
	private static final int MY_PUBLISH_TYPE = 0;
	private static final int MY_JOIN_TYPE = 1;
	private int currDateType = MY_PUBLISH_TYPE; // 当前获取约会的类型  0我发布的约会   1我参与的约会
	private TextView myPublishTypeTv;
	private TextView myJoinTypeTv;
	private ImageView myPublishImg;
	private ImageView myJoinImg;
	private TextView datesJoinNumTv;
	private LinearLayout loadingLayout;  // 加载中提示
	private TextView msgInfoTv;  // 错误及空数据提示
	private PullToRefreshView mFragmentSquareLst;
	private ImageView publishImg;  // 发布约会的按钮
	
	/**
	 * Page numbers start at 1. Load-more adds one, a refresh resets to 1, and a failed load-more
	 * subtracts one again so the next attempt asks for the same page.
	 */
	private int currPublishPage = 1;
	private int currJoinPage = 1;
	private ArrayList<OndateSquareEntity> myPublishEntities = new ArrayList<OndateSquareEntity>(); // 我发布的约会列表
	private ArrayList<OndateSquareEntity> myJoinEntities = new ArrayList<OndateSquareEntity>(); // 我参与的约会列表
	private EnhancedQuickAdapter<OndateSquareEntity> mPublishAdapter; // 我发布的约会列表适配器
	private EnhancedQuickAdapter<OndateSquareEntity> mJoinAdapter; // 我参与的约会列表适配器
	private UpdateDatesJoinTotalReciever updateDatesJoinTotalReceiver;
	/**
	 * Set to the active tab each time onRefresh builds a request, so a later request overwrites
	 * it. A response is applied only when currDateType, tempType and its own reqType all match.
	 * Example: a published-tab request starts (reqType 0, tempType 0), then a joined-tab request
	 * starts (tempType 1). The published response then fails tempType == reqType and is dropped.
	 */
	private int tempType = MY_PUBLISH_TYPE;
	
	private static final int VOICE_COMPLETION = 0;
	private static final int START_OTHER = 1;
	private SpeexPlayer sPlayer;  // 录音播放对象
	private Button oldVoiceBtn;  // 语音播放按钮
	/**
	 * Set when the user switches to another clip while one is playing. The next VOICE_COMPLETION
	 * message is then consumed once, instead of resetting the state of the newly started clip.
	 */
	private boolean isStartOther = false;  // 是否播放其他语音
	private String currPlayVoiceUrl;  // 当前播放语音的地址
	/**
	 * Only one download is tracked. playCurrVoice does nothing for a URL that matches this field,
	 * so repeated taps don't start a second download.
	 */
	private String downloadingVoiceUrl;  // 正在下载语音的地址
	/**
	 * Built when the activity is created, so completion callbacks coming from the player are
	 * handled on the UI thread, where the button icon can be changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case VOICE_COMPLETION:  // 播放完成更改声音小图标
				// Normal end of a clip: restore the play icon and clear the player state.
				if (!isStartOther) {
					if (msg.obj != null) {
						((Button)msg.obj).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ondate_voice_play, 0, 0, 0);
					}
					
					// 结束播放
					if (sPlayer != null) {
						sPlayer.stopPlay();
					}
					// Clearing both fields makes the next tap on any voice button start a fresh
					// playCurrVoice call.
					sPlayer = null;
					currPlayVoiceUrl = null;
				} else {
					// A new clip took over, so only the flag is reset and its state stays.
					isStartOther = false;
				}
				
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.ondate_my_layout);
	}

	@Override
	protected void initializeViews() {
		// Title bar with a back action; onBack closes the screen.
		new TitleNavView(findViewById(R.id.topLayout), "我的约会", this, true, false);
		
		findViewById(R.id.date_my_publish_layout).setOnClickListener(this);
		findViewById(R.id.date_my_join_layout).setOnClickListener(this);
		
		myPublishTypeTv = (TextView) findViewById(R.id.date_my_publish_tv);
		myPublishImg = (ImageView) findViewById(R.id.date_my_publish_img);
		myJoinTypeTv = (TextView) findViewById(R.id.date_my_join_tv);
		myJoinImg = (ImageView) findViewById(R.id.date_my_join_img);
		datesJoinNumTv = (TextView) findViewById(R.id.dates_join_num_tv);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		// Stays visible until the first response or failure hides it.
		loadingLayout.setVisibility(View.VISIBLE);
		
		msgInfoTv = (TextView) findViewById(R.id.msgInfoTv);
		msgInfoTv.setVisibility(View.GONE);
		
		mFragmentSquareLst = (PullToRefreshView) findViewById(R.id.pullRefreshView);
		mFragmentSquareLst.setOnRefreshListener(this);
		mFragmentSquareLst.setOnItemClickListener(this);
		
		publishImg = (ImageView) findViewById(R.id.ondate_pubish_img);
		// Stays hidden until a request returns stat 200.
		publishImg.setVisibility(View.GONE);
		publishImg.setOnClickListener(this);
		
		// Fills the total badge from the local DatesManager count before any broadcast arrives.
		setDatesSum();
		
		// 注册广播接收器
		updateDatesJoinTotalReceiver = new UpdateDatesJoinTotalReciever();
		updateDatesJoinTotalReceiver.setListener(this);
		IntentFilter updateJoinFilter = new IntentFilter();
		updateJoinFilter.addAction("com.welvivel.citylove.update.join.total");
		registerReceiver(updateDatesJoinTotalReceiver, updateJoinFilter);
	}

	@Override
	protected void initializeData() {
		// Starts the first load for the default published tab. A which of 0 means refresh (page
		// 1); any other value means load-more, as handled in onRefresh.
		mFragmentSquareLst.initRefresh(0);
	}
	
	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		
	}

	@Override
	public void onClick(View v) {
		// Ignores a tap that follows the previous one too quickly, so one touch can't open two
		// screens or switch tabs twice.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.ondate_pubish_img:  // 发布约会
			startActivity(new Intent(this, OnDatingPublishActivity.class));
			break;
		case R.id.date_my_publish_layout:  // 我发布的
			// Tapping the tab that is already active does nothing.
			if (currDateType == MY_PUBLISH_TYPE) {
				return;
			}
			
			// 停止语音播放
			if (sPlayer != null) {
				sPlayer.stopPlay();
			}
			
			msgInfoTv.setVisibility(View.GONE);
			currDateType = MY_PUBLISH_TYPE;
			myPublishTypeTv.setTextColor(getResources().getColor(R.color.ondate_my_type_preess));
			myJoinTypeTv.setTextColor(getResources().getColor(R.color.ondate_square_gray));
			myPublishImg.setVisibility(View.VISIBLE);
			myJoinImg.setVisibility(View.INVISIBLE);
			
			// Cached rows are shown again without a request. The adapter is re-attached because
			// the list view holds only one tab's adapter at a time.
			if (myPublishEntities.size() > 0) {
				mFragmentSquareLst.enableFooter(true);
				mFragmentSquareLst.setVisibility(View.VISIBLE);
				
				if (mPublishAdapter != null) {
					mFragmentSquareLst.setAdapter(mPublishAdapter);
				}
				setPublishAdapterData();
			} else {
				// No cached rows for this tab, so load page 1.
				mFragmentSquareLst.initRefresh(0);
			}
			break;
		case R.id.date_my_join_layout:
			if (currDateType == MY_JOIN_TYPE) {
				return;
			}
			
			// 停止语音播放
			if (sPlayer != null) {
				sPlayer.stopPlay();
			}
			
			msgInfoTv.setVisibility(View.GONE);
			currDateType = MY_JOIN_TYPE;
			myPublishTypeTv.setTextColor(getResources().getColor(R.color.ondate_square_gray));
			myJoinTypeTv.setTextColor(getResources().getColor(R.color.ondate_my_type_preess));
			myPublishImg.setVisibility(View.INVISIBLE);
			myJoinImg.setVisibility(View.VISIBLE);
			
			if (myJoinEntities.size() > 0) {
				mFragmentSquareLst.enableFooter(true);
				mFragmentSquareLst.setVisibility(View.VISIBLE);
				
				if (mJoinAdapter != null) {
					mFragmentSquareLst.setAdapter(mJoinAdapter);
				}
				setJoinAdapterData();
			} else {
				mFragmentSquareLst.initRefresh(0);
			}
			break;
		}
	}
	
	@Override
	public void onUpdateJoinDatesTotal(int id, int count) {
		setDatesSum();
		
		// 我发布的约会更改广播处理
		if(id != 0 && myPublishEntities != null && myPublishEntities.size() > 0
				&& mFragmentSquareLst != null && mPublishAdapter != null) {
			TextView joinDatesTv = (TextView) mFragmentSquareLst.findViewWithTag(id + CityLoveApplication.getUserInfo().getUid()); 
			if (joinDatesTv != null) {
				if (count != 0) {
					joinDatesTv.setText(count + "");
					joinDatesTv.setVisibility(View.VISIBLE);
				} else {
					joinDatesTv.setVisibility(View.GONE);
				}
			}
		} 
	}
	
	// 设置参与约会数量
	private void setDatesSum() {
		if (datesJoinNumTv != null) {
			// The uid is text and must parse as an int here; Integer.parseInt throws if it does
			// not.
			int sum = DatesManager.getInstance().getDatesJoinSum(Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
			// A sum of zero hides the badge.
			if(sum != 0) {
				datesJoinNumTv.setVisibility(View.VISIBLE);
				datesJoinNumTv.setText(sum + "");
			} else {
				datesJoinNumTv.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		if(currDateType == MY_PUBLISH_TYPE) {
			if (myPublishEntities != null && myPublishEntities.size() > 0) {
				// 更新未读消息
				if (mFragmentSquareLst != null) {
					// The click position is one ahead of the list index: position 1 is index 0.
					TextView joinDatesTv = (TextView) mFragmentSquareLst.findViewWithTag(myPublishEntities.get(position - 1).getId() + CityLoveApplication.getUserInfo().getUid()); 
					// Opening a published date resets its stored unread join count to 0 and hides
					// that row's badge.
					DatesManager.getInstance().updateDatesNum(myPublishEntities.get(position - 1).getId(), Integer.parseInt(CityLoveApplication.getUserInfo().getUid()), 0);
					
					if (joinDatesTv != null) {
						joinDatesTv.setVisibility(View.GONE);
					}
				}
				Intent intent = new Intent(OndatingMyActivity.this, OndatingDetailActivity.class);
				intent.putExtra("INTENT_ONDETAIL_ID_KEY", myPublishEntities.get(position - 1).getId());
				startActivity(intent);
			} 
		} else {  // 我参与的约会
			// Joined rows have no badge, so the detail screen simply opens.
			if (myJoinEntities != null && myJoinEntities.size() > 0) {
				Intent intent = new Intent(OndatingMyActivity.this, OndatingDetailActivity.class);
				intent.putExtra("INTENT_ONDETAIL_ID_KEY", myJoinEntities.get(position - 1).getId());
				startActivity(intent);
			} 
		}
	}

	@Override
	public void onRefresh(final int which) {
		RequestInformation request = null;
		if (currDateType == MY_PUBLISH_TYPE) {  // 我发布的约会
			if (which != 0) {
				currPublishPage += 1;
			} else {
				currPublishPage = 1;
			}
			request = new RequestInformation("http://api.app.example/dates/my?page=" + currPublishPage, "GET");
		} else {  // 我参与的约会
			if (which != 0) {
				currJoinPage += 1;
			} else {
				currJoinPage = 1;
			}
			request = new RequestInformation("http://api.app.example/dates/myapply?page=" + currJoinPage, "GET");
		}
		
		// tempType records the newest request. reqType is captured by the callback so it can tell
		// whether this response is still the newest.
		tempType = currDateType;
		final int reqType = currDateType;
		request.setCallback(new JsonCallback<OndateSquareLstEntity>() {

			@Override
			public void onCallback(OndateSquareLstEntity result) {
				// Any answer ends the first-load indicator.
				loadingLayout.setVisibility(View.GONE);
				if (result != null) {
					if (result.getStat() == 200) {
						if (publishImg != null) {  // 请求成功后显示发布按钮
							publishImg.setVisibility(View.VISIBLE);
						}
						
						if (result.getList() != null && result.getList().size() > 0) {
							msgInfoTv.setVisibility(View.GONE);
							mFragmentSquareLst.setVisibility(View.VISIBLE);
							
							// 清空刷新数据
							if (which == 0 && currDateType == tempType && tempType == reqType) {
								if (currDateType == MY_PUBLISH_TYPE) {
									myPublishEntities.clear();
								} else {
									myJoinEntities.clear();
								}
							}
							
							// 请求结束再执行addAll，防止数据错乱,只有在请求返回的时候与最后一次点击的情况一样才会去设置添加的数据
							if (result.getList() != null && currDateType == tempType && tempType == reqType) {
								if (currDateType == MY_PUBLISH_TYPE) {
									myPublishEntities.addAll(result.getList());
								} else {
									myJoinEntities.addAll(result.getList());
								}
							}
							
							// 只有在请求返回的时候与最后一次点击的情况一样才会去设置适配器
							if (result.getList() != null &&  currDateType == tempType && tempType == reqType) {
								if (currDateType == MY_PUBLISH_TYPE) {
									setPublishAdapterData();  
								} else {
									setJoinAdapterData();  
								}
							}
							// A refresh always scrolls back to the top, whether or not the rows
							// were applied.
							if (which == 0) {
								mFragmentSquareLst.setSelection(0);
							}
							
							// 根据页面返回来判断是否还有更多数据
							if (result.getList().size() > 0) {
								mFragmentSquareLst.enableFooter(true);
							} else {
								mFragmentSquareLst.enableFooter(false);
							}
						} else {  // 没有数据
							// An empty first page swaps the list for a prompt. An empty later page
							// keeps the rows and only disables load-more.
							if (which == 0) {
								msgInfoTv.setVisibility(View.VISIBLE);
								if (currDateType == MY_PUBLISH_TYPE) {
									msgInfoTv.setText("发布约会，结识有趣的人");
								} else {
									msgInfoTv.setText("多参与约会，结识有趣的人");
								}
								mFragmentSquareLst.setVisibility(View.GONE);
							}
						
							mFragmentSquareLst.enableFooter(false);
						}
						mFragmentSquareLst.onRefreshComplete(which, true);
					} else {  // 请求失败
						// A non-200 stat on load-more rolls back the counter of the tab that sent
						// the request.
						if (which != 0) {
							if (reqType == MY_PUBLISH_TYPE) {
								currPublishPage -= 1;
							} else {
								currJoinPage -= 1;
							}
						}
						Utils.showCenterMessage(result.getMsg());
						mFragmentSquareLst.onRefreshComplete(which, false);
					}
				} else {  // 返回结果为空
					// A null result picks the tab shown now. On page 1 it shows a full-screen
					// error; otherwise it rolls the page back and shows a toast.
					if (currDateType == MY_PUBLISH_TYPE) {  // 我发布的
						if (currPublishPage == 1) {
							msgInfoTv.setText(R.string.get_info_fail);
							msgInfoTv.setVisibility(View.VISIBLE);
							mFragmentSquareLst.setVisibility(View.GONE);
						} else {
							currPublishPage -= 1;
							Utils.showMessage(Utils.trans(R.string.get_info_fail));
						}
					} else {  // 我参与的
						if (currJoinPage == 1) {
							msgInfoTv.setText(R.string.get_info_fail);
							msgInfoTv.setVisibility(View.VISIBLE);
							mFragmentSquareLst.setVisibility(View.GONE);
						} else {
							currJoinPage -= 1;
							Utils.showMessage(Utils.trans(R.string.get_info_fail));
						}
					}
					
					mFragmentSquareLst.onRefreshComplete(which, false);
				}
			}

			@Override
			public void onFailure(AppException error) {
				// Network failure. On page 1 with rows already cached, the rows are kept and only
				// a message is shown. With no rows, a full-screen error replaces the list. A
				// failed load-more rolls the page counter back.
				Utils.showCenterMessage(Utils.trans(R.string.get_info_fail));
				loadingLayout.setVisibility(View.GONE);
				
				if (currDateType == MY_PUBLISH_TYPE) {
					if (currPublishPage == 1) {
						if (myPublishEntities.size() > 0) {
							Utils.showMessage(Utils.trans(R.string.net_error));
						} else {
							msgInfoTv.setText(R.string.net_error);
							msgInfoTv.setVisibility(View.VISIBLE);
							mFragmentSquareLst.setVisibility(View.GONE);
						}
						
					} else {
						currPublishPage -= 1;
						Utils.showMessage(Utils.trans(R.string.net_error));
					}
				} else {
					if (currJoinPage == 1) {
						if (myJoinEntities.size() > 0) {
							Utils.showMessage(Utils.trans(R.string.net_error));
						} else {
							msgInfoTv.setText(R.string.net_error);
							msgInfoTv.setVisibility(View.VISIBLE);
							mFragmentSquareLst.setVisibility(View.GONE);
						}
					} else {
						currJoinPage -= 1;
						Utils.showMessage(Utils.trans(R.string.net_error));
					}
				}
				mFragmentSquareLst.onRefreshComplete(which, false);
			}
			
		}.setReturnType(OndateSquareLstEntity.class));
		request.execute();
	}

	// 更新我发布的的约会列表
	private void setPublishAdapterData() {
		// The adapter is built on the first data and attached to the list view. Later calls pass
		// the current entity list to replaceAll.
		if (mPublishAdapter == null) {
			mPublishAdapter = new EnhancedQuickAdapter<OndateSquareEntity>(this, R.layout.ondate_my_publish_item, myPublishEntities) {
				@Override
				protected void convert(BaseAdapterHelper helper, OndateSquareEntity item, boolean isScrollState) {
					initAdapterAndData(helper, item, true);
				}
			};
			mFragmentSquareLst.setAdapter(mPublishAdapter);
		} else {
			mPublishAdapter.replaceAll(myPublishEntities);
		}
	}
	
	// 更新我参与的的约会列表
	private void setJoinAdapterData() {
		if (mJoinAdapter == null) {
			// Joined rows use the square item layout and bind with isMyPublish false.
			mJoinAdapter = new EnhancedQuickAdapter<OndateSquareEntity>(this, R.layout.ondate_square_item, myJoinEntities) {
				@Override
				protected void convert(BaseAdapterHelper helper, OndateSquareEntity item, boolean isScrollState) {
					initAdapterAndData(helper, item, false);
				}
			};
			mFragmentSquareLst.setAdapter(mJoinAdapter);
		} else {
			mJoinAdapter.replaceAll(myJoinEntities);
		}
	}
	
	// 初始化列表数据
	private void initAdapterAndData(final BaseAdapterHelper helper, final OndateSquareEntity item, boolean isMyPublish) {
		// Joined rows show the poster's profile (avatar, name, payment, sex, age, distance,
		// height). Published rows show the unread join badge instead.
		if (!isMyPublish) {
			helper.setImageUrl(R.id.ondate_square_head_img, item.getFace());  // 用户头像
			helper.setText(R.id.ondate_square_nickname_tv, item.getNickname());
			
			if (item.getPay_type() == 0) {
				helper.setTextColorRes(R.id.ondate_square_pay_type_tv, R.color.ondate_square_pay_me);
				helper.setText(R.id.ondate_square_pay_type_tv, "我买单");
			} else if (item.getPay_type() == 1) {
				helper.setTextColorRes(R.id.ondate_square_pay_type_tv, R.color.ondate_square_pay_other);
				helper.setText(R.id.ondate_square_pay_type_tv, "求请客");
			} else {
				helper.setTextColorRes(R.id.ondate_square_pay_type_tv, R.color.ondate_square_pay_aa);
				helper.setText(R.id.ondate_square_pay_type_tv, "AA");
			}
			
			// Sex 1 uses the male badge; every other value uses the female one.
			if (item.getSex() == 1) {
				helper.setBackgroundRes(R.id.sex_age_tv, R.drawable.sex_male);
			} else {
				helper.setBackgroundRes(R.id.sex_age_tv, R.drawable.sex_female);
			}
			helper.setText(R.id.sex_age_tv, item.getAge() + "");
			
			helper.setText(R.id.ondate_square_distance_tv, item.getDistance()); // 距离
			// A height of 0 hides the height field.
			if (item.getHeight() != 0) {
				helper.setText(R.id.height, item.getHeight() + "cm");
				helper.setVisible(R.id.height, true);
			} else {
				helper.setVisible(R.id.height, false);
			}
			
		} else {
			// The tag set below is the key onUpdateJoinDatesTotal and onItemClick use to find this
			// row's badge.
			int count = DatesManager.getInstance().getDatesJoinNum(item.getId(), Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
			helper.setTag(R.id.dates_join_num_tv, item.getId() + CityLoveApplication.getUserInfo().getUid());
			if (count != 0) {
				helper.setText(R.id.dates_join_num_tv, count + "");
				helper.setVisible(R.id.dates_join_num_tv, true);
			} else {
				helper.setVisible(R.id.dates_join_num_tv, false);
			}
		}
		
		helper.setText(R.id.ondate_square_theme_tv, item.getTheme()); // 主题
		helper.setText(R.id.ondate_square_time_tv, item.getTime());
		helper.setText(R.id.ondate_square_shop_name_tv, item.getShop());
		
		// 约会地图
		if(item.getPic() != null && item.getPic().trim().length() > 0) {
			helper.setImageUrl(R.id.ondate_square_instr_img, item.getPic());
		} else {
			helper.setImageUrl(R.id.ondate_square_instr_img, Utils.getMapUrl(item.getLat() + "", item.getLon() + "", 100, 100, item.getShop()));
		}
		
		helper.setText(R.id.ondate_square_look_tv, Utils.trans(R.string.ondate_square_look_str, item.getVisit()));
		helper.setText(R.id.ondate_square_join_tv, Utils.trans(R.string.ondate_square_join_str, item.getPeople()));
		// Replaces the shop text set above, falling back to the address when the shop name is null
		// or blank.
		helper.setText(R.id.ondate_square_shop_name_tv, item.getShop() != null && item.getShop().trim().length() > 0 ? item.getShop() : item.getAddress());
		// The voice button is shown only for a non-zero voice_time. Its tag is the file name of
		// the voice URL, so the click handler can find the button through the helper.
		helper.setVisible(R.id.publishThemeVoiceBtn, item.getVoice_time() != 0);  // 是否有语音
		if (item.getVoice_time() != 0) {  // 语音时长
			helper.setText(R.id.publishThemeVoiceBtn, item.getVoice_time() + "s");
			helper.setTag(R.id.publishThemeVoiceBtn, getVoiceTag(item.getVoice()));
			
			helper.setOnClickListener(R.id.publishThemeVoiceBtn, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Button voiceBtn = (Button) helper.retrieveTagView(getVoiceTag(item.getVoice()));
					if (voiceBtn != null) {
						onclickPlayVoice(item.getVoice(), voiceBtn, helper);
					}
				}
			});
		}
		
		// Types 1 to 5 pick matching theme drawables; any other type gets the "more" set. Type 4
		// pairs the foot subject image with the trip dots.
		if (item.getType() == 1) {
			helper.setBackgroundRes(R.id.ondate_square_subjuect_img, R.drawable.date_feed_subject_dine);
			helper.setBackgroundRes(R.id.ondate_square_dot_one_img, R.drawable.date_feed_dot_dine);
			helper.setBackgroundRes(R.id.ondate_square_dot_two_img, R.drawable.date_feed_dot_dine);
		} else if (item.getType() == 2) {
			helper.setBackgroundRes(R.id.ondate_square_subjuect_img, R.drawable.date_feed_subject_movie);
			helper.setBackgroundRes(R.id.ondate_square_dot_one_img, R.drawable.date_feed_dot_movie);
			helper.setBackgroundRes(R.id.ondate_square_dot_two_img, R.drawable.date_feed_dot_movie);
		} else if (item.getType() == 3) {
			helper.setBackgroundRes(R.id.ondate_square_subjuect_img, R.drawable.date_feed_subject_karaoke);
			helper.setBackgroundRes(R.id.ondate_square_dot_one_img, R.drawable.date_feed_dot_karaoke);
			helper.setBackgroundRes(R.id.ondate_square_dot_two_img, R.drawable.date_feed_dot_karaoke);
		} else if (item.getType() == 4) {
			helper.setBackgroundRes(R.id.ondate_square_subjuect_img, R.drawable.date_feed_subject_foot);
			helper.setBackgroundRes(R.id.ondate_square_dot_one_img, R.drawable.date_feed_dot_trip);
			helper.setBackgroundRes(R.id.ondate_square_dot_two_img, R.drawable.date_feed_dot_trip);
		} else if (item.getType() == 5) {
			helper.setBackgroundRes(R.id.ondate_square_subjuect_img, R.drawable.date_feed_subject_sport);
			helper.setBackgroundRes(R.id.ondate_square_dot_one_img, R.drawable.date_feed_dot_sport);
			helper.setBackgroundRes(R.id.ondate_square_dot_two_img, R.drawable.date_feed_dot_sport);
		} else {
			helper.setBackgroundRes(R.id.ondate_square_subjuect_img, R.drawable.date_feed_subject_more);
			helper.setBackgroundRes(R.id.ondate_square_dot_one_img, R.drawable.date_feed_dot_more);
			helper.setBackgroundRes(R.id.ondate_square_dot_two_img, R.drawable.date_feed_dot_more);
		}
		
		// Once one of the user's own dates is over, its local record is deleted. The checkIsDates
		// guard makes this happen only while the record still exists.
		if (item.getIs_over() == 1 && isMyPublish && DatesManager.getInstance()
				.checkIsDates(item.getId(), Integer.parseInt(CityLoveApplication.getUserInfo().getUid()))) {
			DatesManager.getInstance().delDates(item.getId(), Integer.parseInt(CityLoveApplication.getUserInfo().getUid()));
		}
		
		helper.setVisible(R.id.date_my_ondate_over_tv, item.getIs_over() == 1);
	}
	
	/**
	 * 方法功能描述：点击播放语音
	 * 
	 * @param voiceUrl  语音网址
	 * @param btn 当前语音播放按钮
	 */
	private void onclickPlayVoice(String voiceUrl, Button btn, BaseAdapterHelper helper) {
		// Toggle logic keyed on currPlayVoiceUrl. Nothing current: play. Same URL with a live
		// player: stop. Same URL without a player (still downloading): call playCurrVoice again,
		// which does nothing while that download runs. A different URL: stop the old player,
		// restore the old icon, flag isStartOther, then play the new one.
		if (currPlayVoiceUrl == null) {  // 第一次播放语音
			playCurrVoice(voiceUrl, btn);
		} else {  // 多次播放语音
			if (voiceUrl.equals(currPlayVoiceUrl)) {  // 与上次播放语音是同一个url
				if (sPlayer != null) {  // 语音正在播放暂停语音
					btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ondate_voice_play, 0, 0, 0);
					sPlayer.stopPlay();
					sPlayer = null;
					currPlayVoiceUrl = null;
				} else {  // 语音不是播放暂停的按钮
					// 播放语音
					playCurrVoice(voiceUrl, btn);
				}
			} else {  // 与上次播放语音不是同一个url
				if (sPlayer != null) {
					// Makes the handler skip the stale completion of the player being stopped, so
					// the new clip's state is not cleared.
					isStartOther = true;
					if (oldVoiceBtn != null) {  // 修改上次播放语音图标
						Trace.d("old is not null:");
						oldVoiceBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ondate_voice_play, 0, 0, 0);
					} else {
						Trace.d("currPlayVoiceUrl :" + currPlayVoiceUrl + " voiceUrl:" + voiceUrl);
					}
					
					sPlayer.stopPlay();
					sPlayer = null;
					currPlayVoiceUrl = null;
				}
				
				playCurrVoice(voiceUrl, btn);
			}
		}
	}
	
	/**
	 * 方法功能描述：播放当前语音
	 * 
	 * @param voiceUrl  语音网址
	 * @param btn 当前语音播放按钮
	 */
	private void playCurrVoice(String voiceUrl, Button btn) {
		oldVoiceBtn = btn;
		// Three cases: the clip is already downloading, so wait; the local file exists, so play
		// now; otherwise download it. currPlayVoiceUrl is set in all three, which lets a finished
		// download check that this clip is still wanted.
		if (voiceUrl.equals(downloadingVoiceUrl)) {
			Trace.d("voice file is downloading");
		} else if (FileUtil.isFileExist(FileUtil.RECORD_PATH + getVoiceTag(voiceUrl))) {
			Trace.d("本地录音文件存在");
			// 改变语音播放图标
			btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ondate_voice_pause, 0, 0, 0);
			startPlayVoice(FileUtil.RECORD_PATH + getVoiceTag(voiceUrl), btn);
		} else {
			downFile(voiceUrl, btn);
		}
		currPlayVoiceUrl = voiceUrl;
	}
	
	private void downFile(final String voiceUrl, final Button playBtn) {
		// Makes sure the record directory exists before the download writes into it.
		FileUtil.createDir(FileUtil.RECORD_PATH);
		downloadingVoiceUrl = voiceUrl;
		RequestInformation request = new RequestInformation(voiceUrl, "GET");
		request.setProgressChangeListener(new IProgressListener() {
			
			@Override
			public void progressChanged(int type, int percent, String url) {
				// Playback starts from the progress listener at 100 percent. The PathCallback
				// below does nothing on success.
				if (percent == 100 && voiceUrl.equals(downloadingVoiceUrl)) {
					downloadingVoiceUrl = null;
				}
				if (percent == 100 && voiceUrl.equals(currPlayVoiceUrl) && sPlayer == null) {
					Trace.d("fileName:" + getVoiceTag(voiceUrl));
					
					// 改变语音播放图标
					playBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ondate_voice_pause, 0, 0, 0);
					String localVoicePath = FileUtil.RECORD_PATH + getVoiceTag(voiceUrl);
					startPlayVoice(localVoicePath, playBtn);
				}
			}
		});
		request.setCallback(new PathCallback() {
			
			@Override
			public void onFailure(AppException error) {
				// Clears the download marker, and the current URL if nothing is playing, so a
				// later tap retries the download.
				if (voiceUrl.equals(downloadingVoiceUrl)) {
					downloadingVoiceUrl = null;
				}
				if (voiceUrl.equals(currPlayVoiceUrl) && sPlayer == null) {
					currPlayVoiceUrl = null;
				}
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}
			
			@Override
			public void onCallback(String result) {
			
			}
		}.setFilePath(FileUtil.RECORD_PATH  + getVoiceTag(voiceUrl)));
		request.execute();
	}
	
	private void startPlayVoice(String localVoicePath, final Button btn) {
		// Pauses chat room audio while a clip plays; onStop turns it back on.
		ChatRoomManager.getInstance().setPausePlaying(true);
		sPlayer = new SpeexPlayer(localVoicePath);
		sPlayer.startPlay();
		// When the clip ends, the button travels in msg.obj so the handler can restore its play
		// icon on the UI thread.
		sPlayer.setSpeexCompletionListener(new SpeexDecoder.SpeexCompletionListener() {
			
			@Override
			public void onCompletion() {
				Message msg = new Message();
				msg.what = VOICE_COMPLETION;
				msg.obj = btn;
				mHandler.sendMessage(msg);
			}
		});
	}
	
	private String getVoiceTag(String voiceUrl) {
		// Keeps the text after the last slash: "voice/abc.spx" gives "abc.spx". A URL without a
		// slash is returned whole, since lastIndexOf gives -1. Null gives an empty string. The
		// result is both the local file name and the button tag.
		return voiceUrl == null ? "" : voiceUrl.substring(voiceUrl.lastIndexOf("/") + 1);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// 结束播放
		if (sPlayer != null) {
			// Leaving the screen stops any clip, and chat room playback is allowed again.
			sPlayer.stopPlay();
		}
		ChatRoomManager.getInstance().setPausePlaying(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregisters the receiver registered in initializeViews, then unbinds the layout's views.
		if (updateDatesJoinTotalReceiver != null) {
			unregisterReceiver(updateDatesJoinTotalReceiver);
		}
		
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}

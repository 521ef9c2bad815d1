/*
 * Shows a page of other users as a stack of face cards and lets the viewer reject or like the card
 * on top. faceData fetches a page into detailEntities. setViewData builds the stack: cards in
 * groupRL for every entry except the last two, and the two fixed layouts for those last two.
 * showPos indexes the card on top. A dislike sends a no-like request; a like fetches or reuses a
 * match score and shows CoupleFaceHeartDialog. Both paths end in startViewAnimation, whose end
 * removes the top card, advances showPos and, past the last entry, requests the next page.
 */
package com.welvivel.citylove.find;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.face.entity.FaceCompareResultEntity;
import com.welvivel.citylove.find.face.entity.FindFaceDetailEntity;
import com.welvivel.citylove.find.face.entity.FindFaceListEntity;
import com.welvivel.citylove.find.face.galleryhead.CoupleFaceHeartDialog;
import com.welvivel.citylove.find.face.galleryhead.Gallery3DActivity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.msg.entity.DBChatLstEntity;
import com.welvivel.citylove.rectphoto.MatchFaceLoadingActivity;
import com.welvivel.citylove.rectphoto.RectPhoto;
import com.welvivel.citylove.userinfo.CreditActivity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;

import java.util.ArrayList;

/**
 * 夫妻相【通过个人中的头像和选中的头像进行分析，得到匹配值】
 * 
 */
@SuppressLint("ValidFragment")
public class WifeFaceActivity extends BaseFragmentActivity implements
		TitleNavView.TitleListener, View.OnClickListener {
	/**
	 * Holds one card for each entry from 0 to size-3; because entry 0 is added last, the last
	 * child is the card at showPos while showPos <= size-3.
	 */
	private RelativeLayout groupRL;
	/** 最底部的一个人的view */
	private RelativeLayout viewSecondLayout, viewThreeLayout;
	/**
	 * Views inside the card for entry size-2; the like and not-like marks are hidden when data is
	 * set and made visible by startViewAnimation.
	 */
	private ImageView notLikeImg2, likeImg2, otherFaceImg2;
	/**
	 * Same views for the card of the last entry, size-1.
	 */
	private ImageView notLikeImg3, likeImg3, otherFaceImg3;
	private TextView otherUserInfo2, otherUserInfo3;
	/**
	 * True from showNextUser's next-page request until faceData's callback, so a second
	 * showNextUser call cannot raise currPage twice.
	 */
	private boolean isLoadData = false;

	/**
	 * One-based page number; it is raised before a next-page request and lowered again when that
	 * load fails or comes back empty.
	 */
	private int currPage = 1;

	/**
	 * Index in detailEntities of the current top card; it equals size once every card has been
	 * swiped, which triggers the next page load.
	 */
	private int showPos = 0;
	private LinearLayout loadingLayout;

	/**
	 * Created on first use and reused; only its message changes between calls.
	 */
	private CustomDialog profectCreditDialog;
	private TextView msgInfoTv;
	private LinearLayout operaLayout;

	/**
	 * The entry last liked or opened; getCoupleScore caches the score and a chat entity on it, and
	 * onResume retries with it after a face re-upload.
	 */
	private FindFaceDetailEntity selectFindEntity = null;
	/** 重新上传头像后回到本页时，继续计算选中用户的匹配值 */
	public static boolean IS_AGAIN_UPFACE = false;
	/**
	 * Created once; dismissing it is what animates the current card away as liked.
	 */
	private CoupleFaceHeartDialog heartUserDialog;

	/**
	 * Replaced wholesale by each successful page, not appended to.
	 */
	private ArrayList<FindFaceDetailEntity> detailEntities = new ArrayList<FindFaceDetailEntity>();

	@Override
	protected void setContentView() {
		setContentView(R.layout.couple_face_layout);
	}

	@Override
	protected void initializeViews() {
		new TitleNavView(findViewById(R.id.topLayout), "夫妻相", this, true, true)
				.setRightBtnText("匹配结果");

		msgInfoTv = (TextView) findViewById(R.id.msgInfoTv);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		// Stays visible until the first faceData callback, success or failure, hides it.
		loadingLayout.setVisibility(View.VISIBLE);

		findViewById(R.id.noFeelUserBtn).setOnClickListener(this);
		findViewById(R.id.loveUserBtn).setOnClickListener(this);
		groupRL = (RelativeLayout) findViewById(R.id.viewFirstLayout);
		viewSecondLayout = (RelativeLayout) findViewById(R.id.viewSecondLayout);
		viewThreeLayout = (RelativeLayout) findViewById(R.id.viewThreeLayout);

		// Must run after the two fixed layouts are found, because it adds a card into each.
		initLayoutView();

		operaLayout = (LinearLayout) findViewById(R.id.operaLayout);
		CityLoveApplication.mContext.sendBroadcast(new Intent(
				"com.welvivel.citylove.update.chatmsg.total.msg"));
	}

	@Override
	protected void initializeData() {

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onTopRightEvent() {
		// Cleared so that coming back from the result list does not trigger a score retry in
		// onResume.
		IS_AGAIN_UPFACE = false;
		startActivity(new Intent(this, LikeListActivity.class));
	}

	@Override
	public void onClick(View v) {
		// A tap arriving too soon after the last one is dropped entirely.
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.couple_face:
			startActivity(new Intent(this, Gallery3DActivity.class));
			break;
		case R.id.starFaceLayout:
			Intent intent = new Intent(this, MatchFaceLoadingActivity.class);
			intent.putExtra("INTENT_STAR_FACE_KEY", true);
			startActivity(intent);
			break;
		case R.id.otherFaceImg:
			// showPos equals size after the last card is swiped, so there may be no entry to open.
			if (showPos <= detailEntities.size() - 1) {
				selectFindEntity = detailEntities.get(showPos);
				UserSpaceActivity.startUserSpaceUI(this,
						detailEntities.get(showPos).getUid(), detailEntities
								.get(showPos).getNickname());

			}
			break;
		/**
		 * 取消用户
		 */
		case R.id.noFeelUserBtn:
			// Ignored while a card animation runs, so two swipes cannot overlap and advance
			// showPos twice.
			if (!isStart) {
				notLikeUser();
			}
			break;
		case R.id.loveUserBtn:
			if (!isStart) {
				/** 计算匹配值 */
				if (showPos <= detailEntities.size() - 1) {
					// A cached score means the score request already succeeded for this entry, so
					// the dialog opens without another request.
					selectFindEntity = detailEntities.get(showPos);
					if (selectFindEntity != null) {
						/** 判断该用户是否已经计算过配对值 */
						if (selectFindEntity.getMemoryScore() != null) {
							showHeartDialog();
						} else {
							getCoupleScore();
						}

					}
				}

			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// An empty list means the first load has not succeeded yet; showPos == size means every
		// card was swiped and the next page still has to be loaded, for example after a failed
		// attempt.
		if (detailEntities.size() <= 0) {
			faceData();
		} else if (showPos == detailEntities.size()) {
			showNextUser();
		}

		if (IS_AGAIN_UPFACE) {
			// Cleared before the retry so it runs only once per return from RectPhoto.
			IS_AGAIN_UPFACE = false;
			/** 判断该用户是否已经计算过配对值 */
			if (selectFindEntity != null) {
				if (selectFindEntity.getMemoryScore() != null) {
					showHeartDialog();
				} else {
					getCoupleScore();
				}

			}
		}
	}

	/**
	 * 取消收藏用户
	 */
	private boolean isRequest = false;

	/**
	 * isRequest blocks a second request until the callback or failure clears it; only status 200
	 * animates the card away, so any other result leaves showPos unchanged.
	 */
	private void notLikeUser() {
		if (showPos <= detailEntities.size() - 1 && !isRequest) {
			isRequest = true;

			String url = "http://api.host.example/find/nolike?user="
					+ detailEntities.get(showPos).getUid();

			RequestInformation request = new RequestInformation(url, "GET");
			request.setCallback(new JsonCallback<BaseEntity>() {

				@Override
				public void onCallback(BaseEntity callback) {
					isRequest = false;
					if (callback != null) {
						if (callback.getStat() == 200) {
							setViewAnimation(false);
						} else if (callback.getStat() == 510) {
							showProfectCreditDialog(callback.getMsg());
						} else {
							Utils.showMessage(callback.getMsg());
						}
					}
				}

				@Override
				public void onFailure(AppException exception) {
					isRequest = false;
					Utils.showMessage(Utils.trans(R.string.net_error));
				}
			}.setReturnType(BaseEntity.class));
			request.execute();
		}
	}

	/**
	 * 提示完善信用的对话框
	 */
	private void showProfectCreditDialog(String msg) {
		// Built on first call only; later calls reuse it with a new message.
		if (profectCreditDialog == null) {
			profectCreditDialog = new CustomDialog(this,
					new CustomDialogListener() {

						@Override
						public void onDialogClosed(int closeType) {
							switch (closeType) {
							// Only the positive button acts, opening CreditActivity; any other
							// close does nothing.
							case CustomDialogListener.BUTTON_POSITIVE:
								startActivity(new Intent(WifeFaceActivity.this,
										CreditActivity.class));
								break;
							default:
								break;
							}
						}
					});
		}
		profectCreditDialog.setCustomMessage(msg);
		profectCreditDialog.setCancelable(true);
		profectCreditDialog.setType(2);
		if (profectCreditDialog != null) {
			profectCreditDialog.show();
		}
	}

	/**
	 * Picks the view holding the current card; with 5 entries, showPos 0 to 2 animates groupRL's
	 * top child, 3 animates viewSecondLayout and 4 animates viewThreeLayout.
	 */
	private void setViewAnimation(boolean isLikeCurrUser) {
		if (showPos <= detailEntities.size() - 3) {
			if (groupRL.getChildAt(groupRL.getChildCount() - 1) != null) {
				startViewAnimation(groupRL.getChildAt(groupRL.getChildCount() - 1),
						isLikeCurrUser);
			}
		} else if (showPos == detailEntities.size() - 2) {
			startViewAnimation(viewSecondLayout, isLikeCurrUser);
		} else if (showPos == detailEntities.size() - 1) {
			startViewAnimation(viewThreeLayout, isLikeCurrUser);
		}
	}

	/**
	 * 列表数据的请求
	 */
	private void faceData() {
		// On success replaces the list, resets showPos to 0 and rebuilds the stack; on a null or
		// empty result or a failure, page 1 shows a message in msgInfoTv and later pages step
		// currPage back and show a toast.
		String url = "http://api.host.example/find/wife?page=" + currPage;
		RequestInformation request = new RequestInformation(url, "GET");
		request.setCallback(new JsonCallback<FindFaceListEntity>() {

			@Override
			public void onCallback(FindFaceListEntity callback) {
				isLoadData = false;
				loadingLayout.setVisibility(View.GONE);
				// A null body or list ends here; the later branch handles a non-200 status or an
				// empty list.
				if (callback == null || callback.getList() == null) {
					if (currPage == 1) {
						msgInfoTv.setVisibility(View.VISIBLE);
						msgInfoTv.setText(Utils.trans(R.string.get_info_fail));
					} else {
						currPage = currPage - 1;
						Utils.showMessage(callback != null ? callback.getMsg()
								: Utils.trans(R.string.get_info_fail));
					}
					return;
				}
				if (callback != null && callback.getStat() == 200
						&& callback.getList() != null
						&& callback.getList().size() > 0) {
					operaLayout.setVisibility(View.VISIBLE);
					msgInfoTv.setVisibility(View.GONE);
					// The previous page's entries are dropped, matching the reset of showPos to 0.
					detailEntities.clear();
					detailEntities.addAll(callback.getList());
					showPos = 0;
					loadingLayout.setVisibility(View.GONE);
					setViewData();
				} else {
					/**
					 * 隐藏过的view
					 */
					groupRL.setVisibility(View.GONE);
					viewSecondLayout.setVisibility(View.GONE);
					viewThreeLayout.setVisibility(View.GONE);
					operaLayout.setVisibility(View.GONE);

					// Only the first page fills the on-screen message; later pages keep whatever
					// is shown and just toast.
					if (currPage == 1) {
						msgInfoTv.setVisibility(View.VISIBLE);
						msgInfoTv.setText(Utils.trans(R.string.get_info_fail));
					} else {
						// Stepping back means the next showNextUser raises it to the same number
						// again: a failed page 2 drops currPage to 1, and the retry asks for 2
						// again.
						currPage = currPage - 1;
						Utils.showMessage(callback.getMsg());
					}
				}
			}

			@Override
			public void onFailure(AppException exception) {
				/**
				 * 隐藏过的view
				 */
				groupRL.setVisibility(View.GONE);
				viewSecondLayout.setVisibility(View.GONE);
				viewThreeLayout.setVisibility(View.GONE);
				operaLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.GONE);
				isLoadData = false;
				if (currPage == 1) {
					msgInfoTv.setVisibility(View.VISIBLE);
					msgInfoTv.setText(Utils.trans(R.string.get_info_fail));
				} else {
					currPage = currPage - 1;
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
			}
		}.setReturnType(FindFaceListEntity.class));
		request.execute();
	}

	/**
	 * 最后一个人之后，显示下一组数据或是隐藏底部的两个人
	 */
	private void showNextUser() {
		// Called after each swipe; once showPos passes the last entry it requests the next page,
		// otherwise it hides whichever layout was just emptied.
		if (showPos == detailEntities.size()) {
			if (!isLoadData) {
				isLoadData = true;
				// The last fixed card is hidden while the next page loads.
				viewThreeLayout.setVisibility(View.GONE);
				/**
				 * 加载下一组数据
				 */
				currPage = currPage + 1;
				faceData();
			}
		} else {
			// Only the last two positions need hiding: with 5 entries, showPos 3 means every
			// groupRL card is gone, so groupRL is emptied and hidden; showPos 4 hides the second
			// fixed card, leaving the last one.
			if (showPos > detailEntities.size() - 3) {
				if (showPos == detailEntities.size() - 2) {
					/**
					 * 清空所有
					 */
					groupRL.removeAllViews();
					groupRL.setVisibility(View.GONE);
				} else if (showPos == detailEntities.size() - 1) {
					viewSecondLayout.setVisibility(View.GONE);
				} else {
					viewThreeLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 组装好需要后面两个固定在layout上面的view
	 */
	private void initLayoutView() {
		/** 第二个人 */
		View secondItemView = LayoutInflater.from(this).inflate(
				R.layout.couple_face_head_item, null);
		notLikeImg2 = (ImageView) secondItemView
				.findViewById(R.id.notLikeUserImg);
		likeImg2 = (ImageView) secondItemView.findViewById(R.id.likeUserImg);
		otherFaceImg2 = (ImageView) secondItemView.findViewById(R.id.otherFaceImg);
		// Taps are routed to onClick by R.id.otherFaceImg, which opens the user at showPos
		// whichever card was tapped.
		otherFaceImg2.setOnClickListener(this);
		// Image height is the MobileConfig width plus 10 here and plus 20 for the last card, while
		// groupRL cards are width by width; a width of 720 gives 720x730 and 720x740.
		ViewGroup.LayoutParams params12 = otherFaceImg2.getLayoutParams();
		params12.height = MobileConfig.getMobileConfig(this).getWidth() + 10;
		params12.width = MobileConfig.getMobileConfig(this).getWidth();
		otherFaceImg2.setLayoutParams(params12);
		otherUserInfo2 = (TextView) secondItemView.findViewById(R.id.userInfoTv);
		// Both fixed cards are inflated once and reused for every page; setViewData only resets
		// their image, text and marks.
		viewSecondLayout.addView(secondItemView);

		/** 第三个人 */
		View thirdItemView = LayoutInflater.from(this).inflate(
				R.layout.couple_face_head_item, null);
		notLikeImg3 = (ImageView) thirdItemView.findViewById(R.id.notLikeUserImg);
		likeImg3 = (ImageView) thirdItemView.findViewById(R.id.likeUserImg);
		otherFaceImg3 = (ImageView) thirdItemView.findViewById(R.id.otherFaceImg);
		otherFaceImg3.setOnClickListener(this);

		ViewGroup.LayoutParams params13 = otherFaceImg3.getLayoutParams();
		params13.height = MobileConfig.getMobileConfig(this).getWidth() + 20;
		params13.width = MobileConfig.getMobileConfig(this).getWidth();
		otherFaceImg3.setLayoutParams(params13);
		otherUserInfo3 = (TextView) thirdItemView.findViewById(R.id.userInfoTv);
		viewThreeLayout.addView(thirdItemView);
	}

	private void setViewData() {
		try {
			// Nothing is built once the activity is finishing.
			if (isFinishing()) {
				return;
			}
			if (LayoutInflater.from(this) == null || groupRL == null
					|| detailEntities == null) {
				LayoutInflater.from(this);
			} else {
				// With 5 entries and showPos 0, groupRL gets entries 0 to 2 and the fixed cards
				// get entries 3 and 4.
				if (detailEntities.size() >= 3) {
					if (showPos <= detailEntities.size() - 3) {
						groupRL.setVisibility(View.VISIBLE);
						viewThreeLayout.setVisibility(View.GONE);
						int index = 0;
						// Counting down adds entry 0 last, making it the top child that
						// setViewAnimation and animationEnd act on; with 5 entries it adds entries
						// 2, 1, 0 with ids 0, 1, 2.
						for (int i = detailEntities.size() - 3; i >= 0; i--) {
							View view = LayoutInflater.from(this).inflate(
									R.layout.couple_face_head_item, null);
							ImageView otherFaceImg = (ImageView) view
									.findViewById(R.id.otherFaceImg);
							ViewGroup.LayoutParams params = otherFaceImg
									.getLayoutParams();

							otherFaceImg.setOnClickListener(this);
							params.height = MobileConfig.getMobileConfig(this)
									.getWidth();
							params.width = MobileConfig.getMobileConfig(this)
									.getWidth();
							otherFaceImg.setLayoutParams(params);
							TextView otherUserInfo = (TextView) view
									.findViewById(R.id.userInfoTv);
							otherUserInfo.setText(detailEntities.get(i)
									.getNickname());

							/** 设置图片 */
							loadUrlImage(otherFaceImg, i);
							// The id is the order of adding, not the entry index.
							view.setId(index);
							groupRL.addView(view);
							index += 1;

						}
						/** 补位置最后两个人 */

						loadUrlImage(otherFaceImg2, detailEntities.size() - 2);
						// The fixed cards always carry the last two entries and sit beneath the
						// groupRL cards.
						otherUserInfo2.setText(detailEntities.get(
								detailEntities.size() - 2).getNickname());
						loadUrlImage(otherFaceImg3, detailEntities.size() - 1);
						otherUserInfo3.setText(detailEntities.get(
								detailEntities.size() - 1).getNickname());

						groupRL.setVisibility(View.VISIBLE);

						// Marks left visible by animations on the previous page are hidden again.
						notLikeImg2.setVisibility(View.GONE);
						likeImg2.setVisibility(View.GONE);

						notLikeImg3.setVisibility(View.GONE);
						likeImg3.setVisibility(View.GONE);

						viewSecondLayout.setVisibility(View.VISIBLE);
						viewThreeLayout.setVisibility(View.VISIBLE);
					} else {
						if (showPos == detailEntities.size() - 2) {
							loadUrlImage(otherFaceImg2, detailEntities.size() - 2);
							otherUserInfo2.setText(detailEntities.get(
									detailEntities.size() - 2).getNickname());
							/** 设置图片 */
							loadUrlImage(otherFaceImg3, detailEntities.size() - 1);
							otherUserInfo3.setText(detailEntities.get(
									detailEntities.size() - 1).getNickname());
							groupRL.setVisibility(View.GONE);
							// clearAnimation drops any transform left by an earlier animation
							// before the card is shown.
							viewSecondLayout.clearAnimation();
							viewSecondLayout.setVisibility(View.VISIBLE);
							viewThreeLayout.clearAnimation();
							viewThreeLayout.setVisibility(View.VISIBLE);
						} else if (showPos == detailEntities.size() - 1) {
							/** 设置图片 */
							loadUrlImage(otherFaceImg3, detailEntities.size() - 1);
							otherUserInfo3.setText(detailEntities.get(
									detailEntities.size() - 1).getNickname());

							/**
							 * 简单的show
							 */
							viewSecondLayout.setVisibility(View.GONE);
							groupRL.setVisibility(View.GONE);
							viewThreeLayout.clearAnimation();
							viewThreeLayout.setVisibility(View.VISIBLE);
						} else {
							groupRL.setVisibility(View.GONE);
							viewSecondLayout.setVisibility(View.GONE);
							viewThreeLayout.setVisibility(View.GONE);
						}
					}
				} else {
					// With fewer than 3 entries there are no groupRL cards: 2 entries fill both
					// fixed cards, 1 fills only the last.
					if (detailEntities.size() == 2) {
						loadUrlImage(otherFaceImg2, detailEntities.size() - 2);
						otherUserInfo2.setText(detailEntities.get(
								detailEntities.size() - 2).getNickname());
						/** 设置图片 */
						loadUrlImage(otherFaceImg3, detailEntities.size() - 1);
						otherUserInfo3.setText(detailEntities.get(
								detailEntities.size() - 1).getNickname());

						groupRL.setVisibility(View.GONE);
						notLikeImg2.setVisibility(View.GONE);
						likeImg2.setVisibility(View.GONE);
						notLikeImg3.setVisibility(View.GONE);
						likeImg3.setVisibility(View.GONE);
						viewSecondLayout.clearAnimation();
						viewSecondLayout.setVisibility(View.VISIBLE);
						viewThreeLayout.clearAnimation();
						viewThreeLayout.setVisibility(View.VISIBLE);
					} else if (detailEntities.size() == 1) {
						/** 设置图片 */
						loadUrlImage(otherFaceImg3, detailEntities.size() - 1);
						otherUserInfo3.setText(detailEntities.get(
								detailEntities.size() - 1).getNickname());
						viewSecondLayout.setVisibility(View.GONE);
						groupRL.setVisibility(View.GONE);
						notLikeImg3.setVisibility(View.GONE);
						likeImg3.setVisibility(View.GONE);
						viewThreeLayout.clearAnimation();
						viewThreeLayout.setVisibility(View.VISIBLE);

					} else {
						groupRL.setVisibility(View.GONE);
						viewSecondLayout.setVisibility(View.GONE);
						viewThreeLayout.setVisibility(View.GONE);
					}
				}
			}
		} catch (InflateException e) {
			// An inflate failure is logged and leaves the stack as far as it was built.
			e.printStackTrace();
		}
	}

	private void loadUrlImage(ImageView imgView, int pos) {
		try {
			// Loads the entry's face URL with the app-wide image options; an OutOfMemoryError is
			// printed and the view keeps its previous image.
			ImageLoader.getInstance().displayImage(
					detailEntities.get(pos).getFace(), imgView,
					CityLoveApplication.getGlobalImgOptions());
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		}

	}

	private void getCoupleScore() {
		// The progress dialog shown here is cancelled in both callbacks.
		showProgressDialog("正在获取匹配值，请稍候...");
		RequestInformation request = new RequestInformation(
				"http://api.host.example/find/like?user="
						+ selectFindEntity.getUid(), "GET");
		request.setCallback(new JsonCallback<FaceCompareResultEntity>() {

			@Override
			public void onCallback(FaceCompareResultEntity callback) {
				cancelProgressDialog();
				// A null result only closes the progress dialog, with no message and no animation.
				if (callback == null) {
					return;
				}
				// Status 200 caches the similarity as the entry's score, plus a chat entity built
				// from the returned user info, then shows the heart dialog; 502 prompts a face
				// re-upload; 510 opens the credit dialog; any other status shows its message.
				if (callback.getStat() == 200) {
					selectFindEntity.setMemoryScore(callback.getSimilarity());
					if (callback.getUserinfo() != null) {
						DBChatLstEntity chatEntity = new DBChatLstEntity();
						chatEntity.setHeight(callback.getUserinfo().getHeight());
						// Numeric fields are turned into strings by appending an empty string.
						chatEntity.setAge(callback.getUserinfo().getAge() + "");
						chatEntity.setDistance(callback.getUserinfo()
								.getDistance());
						chatEntity.setSex(callback.getUserinfo().getSex());
						chatEntity.setNickname(callback.getUserinfo()
								.getNickname());
						chatEntity.setVip(callback.getUserinfo().getVip() + "");
						chatEntity.setCredit(callback.getUserinfo().getCredit()
								+ "");
						selectFindEntity.setMemoryChatEntity(chatEntity);
					}
					showHeartDialog();
				} else if (callback.getStat() == 502) {
					showPromptDialog(callback.getMsg());
				} else if (callback.getStat() == 510) {
					showProfectCreditDialog(callback.getMsg());
				} else {
					Utils.showMessage(callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException exception) {
				cancelProgressDialog();
				Utils.showMessage("分析头像失败");
			}
		}.setReturnType(FaceCompareResultEntity.class));
		request.execute();
	}

	/**
	 * 喜欢不喜欢用户的动画
	 * 
	 * @param view
	 * @param isLikeCurrUser
	 *            是否喜欢当前用户
	 */
	private boolean isStart = false;

	private void startViewAnimation(View view, boolean isLikeCurrUser) {
		// Set here and cleared in animationEnd; onClick ignores both like and dislike in between.
		isStart = true;
		Animation rotate = null;
		if (isLikeCurrUser) {
			rotate = AnimationUtils
					.loadAnimation(this, R.anim.like_user_rotate);
			view.findViewById(R.id.likeUserImg).setVisibility(View.VISIBLE);
		} else {
			rotate = AnimationUtils.loadAnimation(this,
					R.anim.not_like_user_rotate);
			view.findViewById(R.id.notLikeUserImg).setVisibility(View.VISIBLE);
		}

		// the interpolator used for the animation
		rotate.setInterpolator(new AccelerateInterpolator());
		// Only groupRL cards keep their end state, and animationEnd removes them anyway; fixed
		// cards return to rest, then showNextUser hides them or setViewData clears their
		// animation.
		if (showPos <= detailEntities.size() - 3) {
			rotate.setFillAfter(true);
		}
		view.startAnimation(rotate);
		rotate.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animationEnd();
			}
		});
	}

	/**
	 * Runs when either animation ends; it drops groupRL's last child if one exists, which is the
	 * animated card while showPos <= size-3.
	 */
	private void animationEnd() {
		isStart = false;
		if (groupRL.getChildAt(groupRL.getChildCount() - 1) != null) {
			groupRL.removeViewAt(groupRL.getChildCount() - 1);
		}
		// Advancing before showNextUser lets it see showPos == size after the last card and start
		// the next page load.
		showPos = showPos + 1;
		showNextUser();
	}

	private void showPromptDialog(String msg) {
		// A new dialog each call; its positive button sets IS_AGAIN_UPFACE and opens RectPhoto, so
		// onResume retries the score on return.
		CustomDialog customDialog = new CustomDialog(this,
				new CustomDialogListener() {

					@Override
					public void onDialogClosed(int closeType) {
						switch (closeType) {
						case CustomDialogListener.BUTTON_POSITIVE:
							IS_AGAIN_UPFACE = true;
							Intent intent = new Intent(WifeFaceActivity.this,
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

	private void showHeartDialog() {
		// Nothing to show without a selected entry, and no dialog once the activity is finishing.
		if (selectFindEntity == null || isFinishing()) {
			return;
		}
		try {
			if (heartUserDialog == null) {
				// Created once; its dismiss callback plays the like animation, so closing the
				// dialog is what advances the stack.
				heartUserDialog = new CoupleFaceHeartDialog(this,
						new CoupleFaceHeartDialog.DialogDismissListener() {

							@Override
							public void onDismiss() {
								setViewAnimation(true);
							}
						});
			}
			heartUserDialog.show();
			heartUserDialog.setOtherUserInfo(selectFindEntity);
		} catch (InflateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver the dialog exposes, only when the dialog was created and
		// exposes one.
		if (heartUserDialog != null
				&& heartUserDialog.getShareReceiver() != null) {
			this.unregisterReceiver(heartUserDialog.getShareReceiver());
		}
	}
}

/*
 * Builds a search-filter screen with a free-text name or ID box and nine condition rows (age,
 * height, live place, marriage, education, income, reliability, video and native place), each of
 * which opens a picker dialog. initializeData fills the rows through setListItemValue, which also
 * caches each row's value TextView and sends row taps to onClick. onClick puts six of the rows
 * behind a VIP check. Each picker's confirm handler stores a query value in a matching String
 * field and writes a readable label into its row. searchContent then copies every non-blank stored
 * value into an Intent for SearchResultActivity.
 */
package com.welvivel.citylove.square;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.userinfo.VipCenterActivity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.view.PickCityDialog;
import com.welvivel.citylove.view.PickDegreeDialog;
import com.welvivel.citylove.view.PickMarriageDialog;
import com.welvivel.citylove.view.PickWageDialog;

public class SearchActivity extends BaseFragmentActivity implements
		TitleNavView.TitleListener, View.OnClickListener {
	/**
	 * Holds whichever row setListItemValue handled last; it is reassigned on each call and only
	 * read inside that method.
	 */
	private LinearLayout layout;
	/**
	 * Parallel to iconIds and nameIds: index i of each array describes the same row, so the three
	 * arrays must keep equal length and the same order.
	 */
	private int[] layoutIds;
	private int[] iconIds;
	private int[] nameIds;
	private TextView ageValueTv;
	private TextView heightValueTv;
	private TextView liveValueTv;
	private TextView marriageValueTv;
	private TextView educationValueTv;
	private TextView incomeValueTv;
	private TextView relabilityValueTv;
	private TextView videoValueTv;
	private TextView nativeValueTv;
	private EditText searchContentEt;
	private LinearLayout searchLayout;
	private AgeDialog ageDialog;
	private HeightDialog heightDialog;
	private PickCityDialog pickCityDialog;
	private PickMarriageDialog pickMarriageDialog;
	private PickDegreeDialog pickDegreeDialog;
	private RelabilityDialog relaDialog;
	private VideoDialog videoDialog;
	/**
	 * Shared by every dialog except the wage one. It is set when a dialog opens and cleared in
	 * that dialog's cancel and confirm handlers or when the dialog is cancelled, so no second
	 * picker opens while one is already up.
	 */
	private boolean isShow = false;
	/**
	 * Registered once on each reusable picker, so any cancel of that dialog, including one raised
	 * by the back key, also clears isShow; without it the flag could stay set and block every
	 * later picker.
	 */
	private final DialogInterface.OnCancelListener resetShowListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			isShow = false;
		}
	};
	// whether the shared city dialog is currently picking the live place (else the native place)
	private boolean cityPickForLive;
	/**
	 * Star bar in the reliability row, looked up in setListItemValue; it replaces the text value
	 * when a non-zero reliability is confirmed.
	 */
	private RatingBar relaStarBar;
	// 搜索条件
	private String ageStr;
	private String heightStr;
	private String liveStr;
	private String marriageStr;
	private String educationStr;
	private String incomeStr;
	private String relabilityStr;
	private String videoValueStr;
	private String nativeValueStr;

	@Override
	protected void setContentView() {
		setContentView(R.layout.search_layout);
	}

	@Override
	protected void initializeViews() {
		// This activity is passed as the TitleListener, so the right-hand "确定" event reaches
		// onTopRightEvent and runs the same full search as searchBtn.
		new TitleNavView(findViewById(R.id.topLayout), "搜索条件", this, true,
				false).setRightBtnText("确定");

		findViewById(R.id.searchBtn).setOnClickListener(this);
		searchContentEt = (EditText) findViewById(R.id.editContent);
		searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		// Tapping searchLayout searches by the typed name or ID alone, while searchBtn sends all
		// stored conditions as well.
		searchLayout.setOnClickListener(this);

	}

	@Override
	protected void initializeData() {
		layoutIds = new int[] { R.id.ageConditionLayout,
				R.id.heightConditionLayout, R.id.liveConditionLayout,
				R.id.marriageConditionLayout, R.id.educationConditionLayout,
				R.id.incomeConditionLayout, R.id.relabilityConditionLayout,
				R.id.videoConditionLayout, R.id.nativePlaceConditionLayout };

		iconIds = new int[] { R.drawable.age_search_icon,
				R.drawable.height_search_icon, R.drawable.live_place_search_icon,
				R.drawable.marriage_search_icon,
				R.drawable.education_search_icon,
				R.drawable.income_search_icon,
				R.drawable.reliability_search_icon,
				R.drawable.video_search_icon,
				R.drawable.native_search_icon };
		nameIds = new int[] { R.string.age_search, R.string.height_search,
				R.string.live_place_search, R.string.marriage_search,
				R.string.education_search,
				R.string.income_search, R.string.reliability_search,
				R.string.video_search, R.string.native_place_search };

		// Every row starts with the label "未填" and no stored value.
		for (int i = 0; i < layoutIds.length; i++) {
			setListItemValue(layoutIds[i], iconIds[i], nameIds[i], "未填");
		}

	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		searchContent();
	}

	/**
	 * The text box content is trimmed before it is sent. Each condition value is only tested after
	 * trimming and is sent as stored. A condition that was never confirmed stays null and is left
	 * out, so an empty form starts SearchResultActivity with no extras.
	 */
	private void searchContent() {
		Intent i = new Intent(this, SearchResultActivity.class);

		if (searchContentEt.getText().toString().trim().length() > 0) {
			i.putExtra("INTENT_USER_NAME_ID_KEY",
					searchContentEt.getText().toString().trim());
		}

		if (ageStr != null && ageStr.trim().length() > 0) {
			i.putExtra("INTENT_USER_AGE_KEY", ageStr);
		}

		if (heightStr != null && heightStr.trim().length() > 0) {
			i.putExtra("INTENT_USE_HEIGHT_KEY", heightStr);
		}

		if (liveStr != null && liveStr.trim().length() > 0) {
			i.putExtra("INTENT_USER_LIVE_KEY", liveStr);
		}

		if (marriageStr != null && marriageStr.trim().length() > 0) {
			i.putExtra("INTENT_USER_MARRIAGE_KEY",
					marriageStr);
		}

		if (educationStr != null && educationStr.trim().length() > 0) {
			i.putExtra("INTENT_USER_EDUCATION_KEY",
					educationStr);
		}

		if (incomeStr != null && incomeStr.trim().length() > 0) {
			i.putExtra("INTENT_USER_INCOME_KEY", incomeStr);
		}

		if (relabilityStr != null && relabilityStr.trim().length() > 0) {
			i.putExtra("INTENT_USER_RELABILITY_KEY",
					relabilityStr);
		}

		if (videoValueStr != null && videoValueStr.trim().length() > 0) {
			i.putExtra("INTENT_USER_VIDEO_KEY",
					videoValueStr);
		}
		if (nativeValueStr != null && nativeValueStr.trim().length() > 0) {
			i.putExtra("INTENT_USER_NATIVE_KEY",
					nativeValueStr);
		}
		startActivity(i);

	}

	@Override
	public void onClick(View v) {
		// Taps for which BtnClickUtils.isFastDoubleClick returns true are dropped before any
		// branch runs.
		if (!BtnClickUtils.isFastDoubleClick()) {

			Intent i;
			switch (v.getId()) {
			// Unlike searchContent, this branch sends no condition values, and it shows a message
			// instead of searching when the box is blank.
			case R.id.searchLayout:
				if (searchContentEt.getText().toString().trim().length() > 0) {

					i = new Intent(this, SearchResultActivity.class);
					i.putExtra("INTENT_USER_NAME_ID_KEY",
							searchContentEt.getText().toString().trim());
					startActivity(i);
				} else {
					Utils.showMessage("请输入搜索的内容");
				}

				break;
			// Age, height and live place are open to every user; each of the six rows below needs
			// getVip() above zero.
			case R.id.ageConditionLayout:
				showAgeDialog();
				break;
			case R.id.heightConditionLayout:
				showHeightDialog();
				break;
			case R.id.liveConditionLayout:
				showCityDialog(true);
				break;
			case R.id.marriageConditionLayout:
				// A VIP value of zero or less shows the upgrade prompt and returns before any
				// picker is built or isShow is touched.
				if (CityLoveApplication.getUserInfo().getVip() <= 0) {
					showBuyVipDialog();

					return;
				}
				showMarriageDialog();
				break;
			case R.id.educationConditionLayout:
				if (CityLoveApplication.getUserInfo().getVip() <= 0) {
					showBuyVipDialog();
					return;
				}

				showDegreeDialog();
				break;
			case R.id.incomeConditionLayout:
				if (CityLoveApplication.getUserInfo().getVip() <= 0) {
					showBuyVipDialog();

					return;
				}

				showWageDialog();
				break;
			case R.id.relabilityConditionLayout:
				if (CityLoveApplication.getUserInfo().getVip() <= 0) {
					showBuyVipDialog();

					return;
				}

				showRelabilityDialog();
				break;
			case R.id.videoConditionLayout:
				if (CityLoveApplication.getUserInfo().getVip() <= 0) {
					showBuyVipDialog();

					return;
				}

				showVideoDialog();
				break;

			case R.id.nativePlaceConditionLayout:

				if (CityLoveApplication.getUserInfo().getVip() <= 0) {
					showBuyVipDialog();

					return;
				}
				showCityDialog(false);
				break;
			case R.id.searchBtn:
				searchContent();
				break;
			}
		}
	}

	/**
	 * 购买VIP提醒
	 * 
	 */
	private void showBuyVipDialog() {
		// Only the positive button acts, by opening VipCenterActivity; any other close type does
		// nothing.
		CustomDialog customDialog = new CustomDialog(this,
				new CustomDialogListener() {
					@Override
					public void onDialogClosed(int closeType) {
						switch (closeType) {
						case CustomDialogListener.BUTTON_POSITIVE:
							startActivity(new Intent(SearchActivity.this,
									VipCenterActivity.class));
							break;
						}
					}
				});
		customDialog.setCustomMessage( "高级筛选仅限会员使用，是否开通会员?");
		customDialog.setButtonText("开通VIP", "取消");
		customDialog.setCancelable(true);
		customDialog.setType(2);
		customDialog.show();

	}

	/**
	 * Unlike the other pickers, a new PickWageDialog is built on every call, and isShow is neither
	 * checked nor set, so this dialog can open while another picker is showing.
	 */
	private void showWageDialog() {
		final PickWageDialog pickWageDialog = new PickWageDialog(this, true,
				null);

		pickWageDialog.setTitle("请选择");
		pickWageDialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pickWageDialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only dissmiss the dialog when click the confirm button
				String info = pickWageDialog.getWage();
				// The stored value is read before the label is checked; with a null label the
				// dialog stays open and the row text is left unchanged.
				incomeStr = pickWageDialog.getWageValue();
				if (info != null) {
					pickWageDialog.dismiss();
					incomeValueTv.setText(info);
				}
			}
		});
		pickWageDialog.show();

	}

	/**
	 * The age dialog is built on first use and then reused, so its listeners are attached only
	 * once and later calls only show it.
	 */
	private void showAgeDialog() {
		if (!isShow) {
			isShow = true;
			if (ageDialog == null) {
				ageDialog = new AgeDialog(this);
				ageDialog.setOnCancelListener(resetShowListener);
				ageDialog.setTitle("请选择您想筛选年龄范围");
				ageDialog.setButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isShow = false;
						ageDialog.cancel();
					}
				}, "确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only dissmiss the dialog when click the confirm
						// button
						isShow = false;
						String info = ageDialog.getAgeContent();
						ageStr = ageDialog.getAgeValue();
						// A null label keeps the dialog open, but isShow has already been cleared
						// and ageStr already replaced at this point.
						if (info != null) {
							ageDialog.dismiss();
							ageValueTv.setText(info);
						}
					}
				});
			}

			ageDialog.show();
		}
	}

	/**
	 * Uses the same lazy build and reuse as the age picker, applied to the height range.
	 */
	private void showHeightDialog() {
		if (!isShow) {
			isShow = true;
			if (heightDialog == null) {
				heightDialog = new HeightDialog(this);
				heightDialog.setOnCancelListener(resetShowListener);
				heightDialog.setTitle("请选择您想筛选身高范围");
				heightDialog.setButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isShow = false;
						heightDialog.cancel();
					}
				}, "确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only dissmiss the dialog when click the confirm
						// button
						isShow = false;
						String info = heightDialog.getHeightContent();
						heightStr = heightDialog.getHeightValue();
						if (info != null) {
							heightDialog.dismiss();
							heightValueTv.setText(info);

						}
					}
				});
			}

			heightDialog.show();
		}

	}

	private void showCityDialog(final boolean islivePlace) {
		if (!isShow) {
			isShow = true;
			// The confirm listener below is created only once and so cannot see the islivePlace of
			// later calls. It reads this field instead, which every open refreshes.
			cityPickForLive = islivePlace;
			if (pickCityDialog == null) {
				pickCityDialog = new PickCityDialog(this, true, true);
				pickCityDialog.setOnCancelListener(resetShowListener);
				pickCityDialog.setButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isShow = false;
								pickCityDialog.cancel();
							}
						}, "确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only dissmiss the dialog when click the
								// confirm button
								isShow = false;
								// Both the stored value and the label go to the live-place or
								// native-place side, depending on cityPickForLive at confirm time.
								String[] infos = pickCityDialog
										.getProvinceAndCity();
								if (cityPickForLive) {
									liveStr = pickCityDialog.getPlaceValue();
								} else {
									nativeValueStr = pickCityDialog.getPlaceValue();
								}
								if (infos != null) {
									pickCityDialog.dismiss();
									String info;
									// The label is chosen from the two entries: {"不限", x} gives
									// "不限", {"P", "不限"} gives "P", and {"P", "C"} gives "PC".
									if ("不限".equals(infos[0])) {
										info = "不限";
									} else if ("不限".equals(infos[1])) {
										info = infos[0];
									} else {

										info = infos[0] + infos[1];
									}

									if (cityPickForLive) {
										liveValueTv.setText(info);
									} else {
										nativeValueTv.setText(info);
									}

								}

							}
						});
			}
			// The title is set on every open, outside the one-time setup, because one dialog
			// instance serves both the live place and the native place.
			if (islivePlace) {
				pickCityDialog.setTitle("请选择您想筛选的居住地");
			} else {
				pickCityDialog.setTitle("请选择您想筛选的籍贯");
			}
			pickCityDialog.show();
		}

	}

	/**
	 * Fills one condition row: the icon becomes the background of searchIconImg, the name goes to
	 * searchNameTv, and the initial value goes to searchContentTv. The switch caches that value
	 * TextView in the field for its row, and the confirm handlers later write into that field, so
	 * this method must have run for a row before its picker is confirmed.
	 */
	private void setListItemValue(int layoutId, int iconId, int nameId,
			String itemValue) {
		layout = (LinearLayout) findViewById(layoutId);
		ImageView searchIconImg = (ImageView) layout
				.findViewById(R.id.searchIconImg);
		searchIconImg.setBackgroundResource(iconId);

		TextView nameTv = (TextView) layout.findViewById(R.id.searchNameTv);
		nameTv.setText(nameId);

		switch (layoutId) {
		case R.id.ageConditionLayout:// 年龄
			ageValueTv = (TextView) layout.findViewById(R.id.searchContentTv);
			ageValueTv.setText(itemValue);
			break;
		case R.id.heightConditionLayout:// height
			heightValueTv = (TextView) layout
					.findViewById(R.id.searchContentTv);
			heightValueTv.setText(itemValue);
			break;
		case R.id.liveConditionLayout:// 居住地
			liveValueTv = (TextView) layout.findViewById(R.id.searchContentTv);
			liveValueTv.setText(itemValue);
			break;
		case R.id.marriageConditionLayout:// 婚况

			marriageValueTv = (TextView) layout
					.findViewById(R.id.searchContentTv);
			marriageValueTv.setText(itemValue);
			break;
		case R.id.educationConditionLayout:// 学历
			educationValueTv = (TextView) layout
					.findViewById(R.id.searchContentTv);
			educationValueTv.setText(itemValue);
			break;
		case R.id.incomeConditionLayout:// 收入
			incomeValueTv = (TextView) layout
					.findViewById(R.id.searchContentTv);
			incomeValueTv.setText(itemValue);
			break;
		case R.id.relabilityConditionLayout:// 诚信度
			relabilityValueTv = (TextView) layout
					.findViewById(R.id.searchContentTv);
			relabilityValueTv.setText(itemValue);

			break;
		case R.id.videoConditionLayout:// 视频
			videoValueTv = (TextView) layout
					.findViewById(R.id.searchContentTv);
			videoValueTv.setText(itemValue);

			break;
		case R.id.nativePlaceConditionLayout:// 籍贯
			nativeValueTv = (TextView) layout
					.findViewById(R.id.searchContentTv);
			nativeValueTv.setText(itemValue);
			
			break;

		default:
			break;
		}
		// The divider is hidden only for the live-place and native-place rows and shown for all
		// others.
		ImageView lineImg = (ImageView) layout.findViewById(R.id.searchLineImg);
		// 设置没一个的线是否显示
		if (layoutId == R.id.liveConditionLayout || layoutId == R.id.nativePlaceConditionLayout) {

			Trace.d("line is gone");
			lineImg.setVisibility(View.GONE);
		} else {
			lineImg.setVisibility(View.VISIBLE);
			Trace.d("line is visible");
		}

		// Only the reliability row has a star bar looked up here; the reliability confirm handler
		// switches between it and the text value.
		if (layoutId == R.id.relabilityConditionLayout) {
			relaStarBar = (RatingBar) layout
					.findViewById(R.id.relabilityLevelStar);
		}

		// Row taps go to onClick, which tells the rows apart by their layout id.
		layout.setOnClickListener(this);

	}

	private void showDegreeDialog() {
		if (!isShow) {
			isShow = true;
			if (pickDegreeDialog == null) {
				pickDegreeDialog = new PickDegreeDialog(this, true, null);
				pickDegreeDialog.setOnCancelListener(resetShowListener);
				pickDegreeDialog.setTitle("选择您要筛选的学历");
				pickDegreeDialog.setButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// resetShowListener also clears the flag when the dialog is
								// cancelled, so either path leaves isShow false.
								pickDegreeDialog.cancel();
								isShow = false;

							}
						}, "确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only dissmiss the dialog when click the
								// confirm button
								isShow = false;
								String info = pickDegreeDialog.getDegree();
								educationStr = pickDegreeDialog.getDegreeValue();
								if (info != null) {
									pickDegreeDialog.dismiss();
									educationValueTv.setText(info);

								}
							}
						});
			}
			pickDegreeDialog.show();
		}

	}

	/**
	 * Follows the same lazy build, shared isShow flag and null-label rule as the degree picker.
	 */
	private void showMarriageDialog() {
		if (!isShow) {
			isShow = true;
			if (pickMarriageDialog == null) {
				pickMarriageDialog = new PickMarriageDialog(this, true, null);
				pickMarriageDialog.setOnCancelListener(resetShowListener);
				pickMarriageDialog.setTitle("选择婚姻状态");
				pickMarriageDialog.setButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								pickMarriageDialog.cancel();
								isShow = false;
							}
						}, "确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only dissmiss the dialog when click the
								// confirm button
								isShow = false;
								String info = pickMarriageDialog.getMarriage();
								marriageStr = pickMarriageDialog.getMarriageValue();
								if (info != null) {
									pickMarriageDialog.dismiss();
									marriageValueTv.setText(info);

								}
							}
						});
			}
			pickMarriageDialog.show();
		}

	}

	/**
	 * Uses the same pattern as the other pickers; getItemContent supplies the label and
	 * getVideoValue the stored value.
	 */
	private void showVideoDialog() {
		if (!isShow) {
			isShow = true;
			if (videoDialog == null) {
				videoDialog = new VideoDialog(this);
				videoDialog.setOnCancelListener(resetShowListener);
				videoDialog.setTitle("个性视频");
				videoDialog.setButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						videoDialog.cancel();
						isShow = false;

					}
				}, "确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only dissmiss the dialog when click the confirm
						// button
						isShow = false;
						String info = videoDialog.getItemContent();
						videoValueStr = videoDialog.getVideoValue();
						if (info != null) {
							videoDialog.dismiss();
							videoValueTv.setText(info);

						}
					}
				});
			}
			videoDialog.show();
		}

	}

	private void showRelabilityDialog() {
		if (!isShow) {
			isShow = true;
			if (relaDialog == null) {
				relaDialog = new RelabilityDialog(this);
				relaDialog.setOnCancelListener(resetShowListener);
				relaDialog.setTitle("用户诚信度");
				relaDialog.setButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						relaDialog.cancel();
						isShow = false;

					}
				}, "确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unlike the other pickers, this one is dismissed before its values are
						// read, and it has no null check; getItemConten is used directly as the
						// star count.
						isShow = false;
						relaDialog.dismiss();
						relabilityStr = relaDialog.getRelaValue();
						// A count of 0 shows the text "不限" and hides the stars. Any other count
						// hides the text and shows that many stars; for example, 3 shows three
						// stars.
						if (relaDialog.getItemConten() == 0) {
							relabilityValueTv.setText("不限");
							relabilityValueTv.setVisibility(View.VISIBLE);
							relaStarBar.setVisibility(View.GONE);
						} else {

							relabilityValueTv.setVisibility(View.GONE);
							relaStarBar.setVisibility(View.VISIBLE);
							relaStarBar.setNumStars(relaDialog.getItemConten());// 设置星星等级

						}
					}
				});
			}
			relaDialog.show();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The root layout is handed to Utils.unbindLayout only after super.onDestroy has run.
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}

/*
 * Runs as a popup menu activity: boolean intent extras choose which rows show, and the result is
 * the static currType, set just before finish. setContentView reads six flags and builds a single
 * layout. The first true flag, in the order report-date, report, delete, date-over and date,
 * decides which rows appear. With none set, the default share and save menu appears, showing the
 * delete row only when the show flag is true. onClick maps each row to one of the click constants;
 * the outer layout and the cancel row record NONE_CLICK.
 */
package com.welvivel.citylove.userinfo.photos;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.talvalia.utils.BtnClickUtils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;

/**
 * 弹出菜单，点击结果保存在 currType 中
 * */
public class CommentTopRightDialog extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Extra keys read in setContentView; each is a boolean that counts as false when absent.
	 */
	public static final String INTENT_IS_SHWO_KEY = "INTENT_IS_SHWO_KEY";
	public static final String INTENT_IS_DATE_KEY = "INTENT_IS_DATE_KEY";
	public static final String INTENT_IS_DEL_KEY = "INTENT_IS_DEL_KEY";
	public static final String INTENT_IS_REPORT_KEY = "INTENT_IS_REPORT_KEY";
	public static final String INTENT_IS_OVER_KEY = "INTENT_IS_OVER_KEY";
	public static final String INTENT_IS_REPORT_DATE_KEY = "INTENT_IS_REPORT_DATE_KEY";
	private LinearLayout layout;

	/**
	 * Static, so every instance shares it; it starts at NONE_CLICK and setContentView does not
	 * reset it, so it keeps the previous choice until a row is tapped.
	 */
	public static int currType = 0;
	/**
	 * Result codes stored in currType, one per menu row; NONE_CLICK means the menu closed without
	 * a choice.
	 */
	public static final int NONE_CLICK = 0;
	public static final int SHARE_CLICK = 1;
	public static final int SET_HEAD_CLICK = 2;
	public static final int SAVE_LOCAL_CLICK = 3;
	public static final int DELETE_CLICK = 4;
	public static final int REPORT_CLICK = 5;
	public static final int DATE_MY_CLICK = 6;
	public static final int DATE_REPORT_CLICK = 7;
	public static final int DATE_OVER_CLICK = 8;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no view consumes closes the screen without changing currType, so the
		// previous value remains.
		finish();
		return true;
	}

	@Override
	protected void setContentView() {
		// Only the first true flag in the if-chain below matters; e.g. with both report and delete
		// set, the report layout shows and the delete flag is ignored.
		boolean isShowDelete = getIntent().getBooleanExtra(INTENT_IS_SHWO_KEY, false);
		boolean isDate = getIntent().getBooleanExtra(INTENT_IS_DATE_KEY, false);
		boolean isReportDate = getIntent().getBooleanExtra(INTENT_IS_REPORT_DATE_KEY, false);
		boolean isDateOver = getIntent().getBooleanExtra(INTENT_IS_OVER_KEY, false);
		boolean isDel = getIntent().getBooleanExtra(INTENT_IS_DEL_KEY, false);
		boolean isReport = getIntent().getBooleanExtra(INTENT_IS_REPORT_KEY, false);
		setContentView(R.layout.comment_top_right_dialog);
		layout = (LinearLayout) findViewById(R.id.main_dialog_layout);
		// Tapping the outer layout counts as a cancel.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currType = NONE_CLICK;
				finish();
			}
		});

		// Each special mode hides the photo actions and shows only its own row plus cancel; rows a
		// branch does not mention keep their visibility from the layout file.
		if (isReportDate) {
			findViewById(R.id.shareHeadLayout).setVisibility(View.GONE);
			findViewById(R.id.saveToLocalLayout).setVisibility(View.GONE);
			findViewById(R.id.deleteUserLayout).setVisibility(View.GONE);
			findViewById(R.id.reportLayout).setVisibility(View.GONE);
			findViewById(R.id.setHeadLayout).setVisibility(View.GONE);
			findViewById(R.id.myOndateLayout).setVisibility(View.GONE);

			findViewById(R.id.myOndateReportLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.myOndateReportLayout).setOnClickListener(this);
			findViewById(R.id.cancelLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelLayout).setOnClickListener(this);
		} else if (isReport) {
			findViewById(R.id.shareHeadLayout).setVisibility(View.GONE);
			findViewById(R.id.saveToLocalLayout).setVisibility(View.GONE);
			findViewById(R.id.deleteUserLayout).setVisibility(View.GONE);
			findViewById(R.id.setHeadLayout).setVisibility(View.GONE);
			findViewById(R.id.myOndateLayout).setVisibility(View.GONE);
			findViewById(R.id.myOndateReportLayout).setVisibility(View.GONE);

			findViewById(R.id.reportLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.reportLayout).setOnClickListener(this);
			findViewById(R.id.cancelLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelLayout).setOnClickListener(this);
		} else if (isDel) {
			findViewById(R.id.shareHeadLayout).setVisibility(View.GONE);
			findViewById(R.id.saveToLocalLayout).setVisibility(View.GONE);
			findViewById(R.id.reportLayout).setVisibility(View.GONE);
			findViewById(R.id.setHeadLayout).setVisibility(View.GONE);
			findViewById(R.id.myOndateLayout).setVisibility(View.GONE);
			findViewById(R.id.myOndateReportLayout).setVisibility(View.GONE);

			findViewById(R.id.deleteUserLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.deleteUserLayout).setOnClickListener(this);
			findViewById(R.id.cancelLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelLayout).setOnClickListener(this);
		} else if (isDateOver) {
			findViewById(R.id.shareHeadLayout).setVisibility(View.GONE);
			findViewById(R.id.saveToLocalLayout).setVisibility(View.GONE);
			findViewById(R.id.deleteUserLayout).setVisibility(View.GONE);
			findViewById(R.id.reportLayout).setVisibility(View.GONE);
			findViewById(R.id.setHeadLayout).setVisibility(View.GONE);
			findViewById(R.id.myOndateLayout).setVisibility(View.GONE);

			findViewById(R.id.cancelLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.myDateOverLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.myDateOverLayout).setOnClickListener(this);
			findViewById(R.id.cancelLayout).setOnClickListener(this);
		} else if (isDate) {
			findViewById(R.id.shareHeadLayout).setVisibility(View.GONE);
			findViewById(R.id.saveToLocalLayout).setVisibility(View.GONE);
			findViewById(R.id.deleteUserLayout).setVisibility(View.GONE);
			findViewById(R.id.reportLayout).setVisibility(View.GONE);
			findViewById(R.id.setHeadLayout).setVisibility(View.GONE);

			findViewById(R.id.myOndateLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.myOndateLayout).setOnClickListener(this);
			findViewById(R.id.cancelLayout).setOnClickListener(this);
		} else {
			// Default menu: share and save always get listeners, and the show flag then picks
			// either set-head plus delete, or report.
			findViewById(R.id.shareHeadLayout).setOnClickListener(this);
			findViewById(R.id.saveToLocalLayout).setOnClickListener(this);
			if (isShowDelete) {
				findViewById(R.id.setHeadLayout).setOnClickListener(this);
				findViewById(R.id.deleteUserLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.deleteUserLayout).setOnClickListener(this);
				findViewById(R.id.reportLayout).setVisibility(View.GONE);
			} else {
				findViewById(R.id.reportLayout).setOnClickListener(this);
				findViewById(R.id.setHeadLayout).setVisibility(View.GONE);
				findViewById(R.id.deleteUserLayout).setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void initializeViews() {
	}

	@Override
	protected void initializeData() {
	}

	@Override
	public void onClick(View v) {
		// Fast repeat taps are ignored, so currType keeps whatever the first tap set.
		if (!BtnClickUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			// Every row stores its constant and then finishes; e.g. tapping the report row sets
			// currType to REPORT_CLICK (5).
			case R.id.shareHeadLayout:// 分享
				currType = SHARE_CLICK;
				finish();
				break;
			case R.id.setHeadLayout:// 设为头像
				currType = SET_HEAD_CLICK;
				finish();
				break;
			case R.id.saveToLocalLayout:// 保存本地相册
				currType = SAVE_LOCAL_CLICK;
				finish();
				break;
			case R.id.reportLayout:// 举报
				currType = REPORT_CLICK;
				finish();
				break;
			case R.id.deleteUserLayout:// 删除用户
				currType = DELETE_CLICK;
				finish();
				break;
			case R.id.myOndateLayout:
				currType = DATE_MY_CLICK;
				finish();
				break;
			case R.id.myOndateReportLayout:
				currType = DATE_REPORT_CLICK;
				finish();
				break;
			case R.id.cancelLayout:
				currType = NONE_CLICK;
				finish();
				break;
			case R.id.myDateOverLayout:
				currType = DATE_OVER_CLICK;
				finish();
				break;
			default:
				break;
			}
		}
	}

}

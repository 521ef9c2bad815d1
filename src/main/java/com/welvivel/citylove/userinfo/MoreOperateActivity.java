/*
 * Presents an overlay of actions on one user, whose id arrives in the intent under USER_ID_KEY:
 * block the user, report the user, or leave. Blocking passes through a confirmation dialog to
 * blackUser, reporting through a five-item reason list to reportUser. Both send a GET request
 * behind a progress dialog and, on a 200 stat, post a message to handler, which shows a toast and
 * closes the activity. Network failures also close it, while a non-200 stat only shows the
 * server's message and leaves it open.
 */
package com.welvivel.citylove.userinfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.ActivityStackManager;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.activity.adapter.SimpleListDialogAdapter;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.view.SimpleListDialog;

/**
 * @description 更多操作
 */
public class MoreOperateActivity extends Activity implements View.OnClickListener{

	public static final String USER_ID_KEY = "user_id";
	private Button blackLstBtn;
	private Button reportUserBtn;
	private Button cancelBtn;
	private CustomDialog userBlackDialog;
	private SimpleListDialog mDialog;
	private String uid = null;
	
	private static final int REPORT_USER = 1;
	private static final int BLACK_USER = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// uid is read first so every request built later uses the intent's value; it stays null
		// when the extra is absent.
		uid = getIntent().getStringExtra(USER_ID_KEY);
		super.onCreate(savedInstanceState);
		ActivityStackManager.getInstance().pushActivity(this);
		setContentView(R.layout.more_operate_layout);
		LinearLayout layout = (LinearLayout) findViewById(R.id.exit_layout);
		layout.setOnClickListener(this);
		blackLstBtn = (Button)findViewById(R.id.blackLstBtn);
		blackLstBtn.setOnClickListener(this);
		reportUserBtn = (Button) findViewById(R.id.reportUserBtn);
		reportUserBtn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(this);
	}

	/**
	 * Touches not taken by any child view close the activity and are consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are ignored so a dialog or request is not started twice.
		if (!BtnClickUtils.isFastDoubleClick()) {
			switch(v.getId()){
			case R.id.exit_layout:
				this.finish();
				break;
			case R.id.cancelBtn:
				this.finish();
				break;
			case R.id.blackLstBtn://加入黑名单
				showBlackUserDialog();
				break;
			case R.id.reportUserBtn://举报用户
				reportDialog();
				break;
			}
		}
	}

    @Override
	protected void onResume() {
		super.onResume();
	}
    
	@Override
	protected void onPause() {
		super.onPause();
	}
    
    private void reportDialog(){
		// Indexes 0 to 3 are report reasons passed to reportUser as the position; index 4 is the
		// cancel entry, which only dismisses the list.
		String codes[] = new String[] { "色情内容", "骚扰信息", "虚假身份", "广告欺诈", "取消" };
		mDialog = new SimpleListDialog(MoreOperateActivity.this);
		mDialog.setTitle("举报留言");
		mDialog.setTitleLineVisibility(View.GONE);
		mDialog.setAdapter(new SimpleListDialogAdapter(this, codes));
		mDialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
			@Override
			public void onItemClick(int position) {
				if (position == 4) {
					mDialog.dismiss();
				} else {
					reportUser(position);
				}
			}
		});	
		mDialog.show();
	}
    
    /**
     * Sends the chosen reason index together with uid; the reason list stays open until handler
     * finishes the activity.
     */
    private void reportUser(int position) {
    	showProgressDialog("正在处理，请稍候...");
    	RequestInformation request = new RequestInformation(
				UrlHelper.getReportUserUrl(uid, position),
				"GET");
		request.setCallback(new JsonCallback<BaseEntity>() {
			
			@Override
			public void onCallback(BaseEntity callback) {
				cancelProgressDialog();
				if (callback != null) {
					if (callback.getStat() == 200) {
						// Success goes through handler, so the toast and finish run on the thread
						// that created the activity.
						handler.sendEmptyMessage(REPORT_USER);
					} else {
						Utils.showMessage(callback.getMsg());
					}
				}
			}
			
			@Override
			public void onFailure(AppException e) {
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
				// A network failure closes the screen after the message, unlike a non-200 stat,
				// which keeps it open for another try.
				MoreOperateActivity.this.finish();
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}
    
    private void blackUser(){
    	showProgressDialog("正在提交，请稍候...");
    	RequestInformation request = new RequestInformation(
   				"http://api.service.example/profile/blackadd?user="
   						+ uid,
   				"GET");
   		request.setCallback(new JsonCallback<BaseEntity>() {

   			@Override
   			public void onCallback(BaseEntity callback) {
   				cancelProgressDialog();
   				if (callback != null) {					
   					if (callback.getStat() == 200) {
   						handler.sendEmptyMessage(BLACK_USER);
   					} else {
   						Utils.showMessage(callback.getMsg());
   					}
   				}
   			}

   			@Override
   			public void onFailure(AppException e) {
   				cancelProgressDialog();
   				Utils.showMessage(Utils.trans(R.string.get_info_fail));
   				MoreOperateActivity.this.finish();
   			}
   		}.setReturnType(BaseEntity.class));
   		request.execute();
    }
    
    /**
     * Bound to the thread that constructs the activity; REPORT_USER and BLACK_USER each show their
     * own toast and then finish, and other codes are ignored.
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REPORT_USER:
				Utils.showMessage("感谢您的举报，我们尽快处理！");
				finish();
				break;
			case BLACK_USER:
				Utils.showMessage("加入黑名单成功");
				finish();
				break;
			default:
				break;
			}
		}
	};
    
    /** 加入黑名单 */
    private void showBlackUserDialog() {
		// The confirmation dialog is built once and reused on later taps; only the positive button
		// calls blackUser, and any other close type does nothing.
		if (userBlackDialog == null) {
			userBlackDialog = new CustomDialog(this,new CustomDialogListener() {

						@Override
						public void onDialogClosed(int closeType) {
							switch (closeType) {
							case CustomDialogListener.BUTTON_POSITIVE:
								blackUser();
								break;
							}
						}
					});
			userBlackDialog.setCustomMessage("你真的要拉黑TA吗？");
			userBlackDialog.setCancelable(true);
			userBlackDialog.setType(2);
		}
		if (userBlackDialog != null) {
			userBlackDialog.show();
		}
	}
    
    /**
     * Holds the most recent progress dialog; each show replaces the reference, so
     * cancelProgressDialog dismisses only the latest one.
     */
    private ProgressDialog progressDialog;
	/*** dialog*/
	private void showProgressDialog(String msg) {
	    progressDialog = ProgressDialog.show(this, "提示",msg);
	}
	
	private void cancelProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}

/*
 * Shows a draggable floating head bubble over other apps through the WindowManager, built hidden
 * in the constructor and shown or hidden by messages posted to mHandler, which runs them on the
 * thread that created the widget. A touch down reveals a bottom bar holding a close button, moves
 * drag the bubble and test whether it overlaps that button, and release snaps the bubble to an
 * edge or, if it lies over the button, closes it and tells the listener. A tap without dragging
 * asks the listener to show the chat room.
 */
package com.welvivel.citylove.chatroom.windowui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.listener.OnLinePlayCtrlListener;
import com.welvivel.citylove.userinfo.view.CircularImage;

public class ChatRoomWindowWidget implements View.OnClickListener, View.OnTouchListener {

	private WindowManager mWM = null;
	private WindowManager.LayoutParams mWMParams = null;
	/**
	 * Cleared on each touch down and set once a move passes the drag threshold; onClick reads it
	 * to ignore the click that ends a drag.
	 */
	private boolean isMoveing = false;
	private boolean isLongClick = false;
	private boolean isClick = false;
	private int width = 0;
	private int height = 0;
	/**
	 * Finger offset inside the bubble at touch down, subtracted from raw screen coordinates so the
	 * bubble keeps the same point under the finger while dragging.
	 */
	private float mTouchStartX = 0f;
	private float mTouchStartY = 0f;
	private float rawX = 0f;
	private float rawY = 0f;
	private final static int SHOW_WIDGET_EVENT = 1;
	private final static int CLOSE_WIDGET_EVENT = 2;
	private OnLinePlayCtrlListener listener = null;
	private View winView = null;
	private View bottomView = null;
	private CircularImage headImg;
	private String faceUrl;
	private LinearLayout floatBottomLayout;
	private ImageView floatCloseImg, floatCloseBigAreaImg;

	/**
	 * Runs showWidget and closeWidget on this handler's looper, so show and closeWindowCtrl only
	 * post a message and return at once.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SHOW_WIDGET_EVENT:
				showWidget();
				break;
			case CLOSE_WIDGET_EVENT:
				closeWidget();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	public ChatRoomWindowWidget(OnLinePlayCtrlListener listener) {
		this.listener = listener;
		initHeadView();
	}

	public void show() {
		mHandler.sendEmptyMessage(SHOW_WIDGET_EVENT);
	}

	private void showWidget() {
		if (winView.getVisibility() != View.VISIBLE)
			winView.setVisibility(View.VISIBLE);
		if (headImg != null) {
			headImg.setVisibility(View.VISIBLE);
			if (faceUrl != null) {
				ImageLoader.getInstance().displayImage(faceUrl, headImg);
			}
		}
	}

	/**
	 * The close is only queued, so the listener is notified before the bubble is actually hidden.
	 */
	public void closeWindowCtrlAndExit() {
		closeWindowCtrl();
		if (listener != null)
			listener.onCloseChatRoom();
	}

	public void closeWindowCtrl() {
		mHandler.sendEmptyMessage(CLOSE_WIDGET_EVENT);
	}

	private void closeWidget() {
		if (winView != null) {
			winView.setVisibility(View.GONE);
		}

		onStopImgAnimation();
	}

	public boolean isShowWindow() {
		if (winView != null && winView.getVisibility() == View.VISIBLE)
			return true;
		return false;
	}

	/**
	 * Returns true only for moves; down and up return false so the view's own handling still
	 * receives them and can deliver onClick.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		boolean isTouchEnv = false;
		rawX = event.getRawX();
		rawY = event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isMoveing = false;
			isLongClick = false;
			isClick = false;
			mTouchStartX = event.getX();
			mTouchStartY = event.getY();
			onShowfloatBottom();
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
			float y = event.getY();
			// The distance is not squared but is compared with 25, so a 20 px move with no
			// vertical change gives 20 and does not count as a drag.
			float distance = FloatMath.sqrt((x - mTouchStartX)
					* (x - mTouchStartX) + (y - mTouchStartY)
					* (y - mTouchStartY));
			if (distance > 5f * 5f) {
				isMoveing = true;
				updateViewPosition();
			}

			// Run on every move so the enlarged close image follows whether the bubble is over the
			// button.
			onFloatArea(false);
			isTouchEnv = true;
			break;
		case MotionEvent.ACTION_UP:
			// Snapping happens only after a real drag; a plain tap leaves the position alone.
			if (isMoveing)
				updateViewPositionUp(arg0);
			// With true, a release over the close button closes the bubble and notifies the
			// listener.
			onFloatArea(true);
			onHiddenFloatBottom();
			break;
		default:
			break;
		}

		return isTouchEnv;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
		if (headImg != null) {
			ImageLoader.getInstance().displayImage(faceUrl, headImg);
		}
	}

	@Override
	public void onClick(View arg0) {
		if (isLongClick) {
			return;
		}

		if (isMoveing) {
			// 移动结束，不做处理
			return;
		}

		isClick = true;
		Trace.d("**********onClick :" + isClick);
		if (listener != null) {
			listener.onShowChatRoom();
		}
	}

	private void updateViewPosition() {
		// With gravity LEFT|TOP these are the window's top-left coordinates; a raw x of 300 and a
		// start x of 40 give x = 260.
		mWMParams.x = (int) (rawX - mTouchStartX);
		mWMParams.y = (int) (rawY - mTouchStartY);
		mWM.updateViewLayout(winView, mWMParams);
	}

	/**
	 * Checks run in order, so vertical snapping wins: within 80 px of the top (after subtracting
	 * the bubble width) y becomes 0, near the bottom y becomes height minus width, else x goes to
	 * the nearer side, e.g. lx 600 on a 1080 px screen gives x = 1080 - width.
	 */
	private void updateViewPositionUp(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int lx = location[0];
		int ly = location[1];
		int distance = headImg.getWidth();
		if (ly - distance <= 80) {
			mWMParams.y = 0;
		} else if (ly + distance >= height - 80) {
			mWMParams.y = height - distance;
		} else if (lx >= width / 2) {
			mWMParams.x = width - distance;
		} else if (lx < width / 2) {
			mWMParams.x = 0;
		}
		mWM.updateViewLayout(winView, mWMParams);
	}

	/**
	 * Screen size is read once here, so later rotation does not update width and height used for
	 * snapping.
	 */
	private void initHeadView() {
		width = CityLoveApplication.getInstance().getResources()
				.getDisplayMetrics().widthPixels;
		height = CityLoveApplication.getInstance().getResources()
				.getDisplayMetrics().heightPixels;
		mWM = (WindowManager) CityLoveApplication.getInstance()
				.getSystemService(Context.WINDOW_SERVICE);
		winView = LayoutInflater.from(CityLoveApplication.getInstance())
				.inflate(R.layout.head_view_window, null);
		winView.setVisibility(View.GONE);
		winView.setClickable(false);
		headImg = (CircularImage) winView.findViewById(R.id.iv_userhead);
		if (faceUrl != null) {
			ImageLoader.getInstance().displayImage(faceUrl, headImg);
		}
		winView.setOnClickListener(this);
		winView.setOnTouchListener(this);

		mWMParams = new WindowManager.LayoutParams();
		// A system alert window draws over other apps, which needs the overlay permission; not
		// focusable keeps key input on the app behind, and not touch modal lets touches outside
		// the bubble pass through.
		mWMParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		mWMParams.format = PixelFormat.RGBA_8888;
		mWMParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_NOT_TOUCH_MODAL;

		mWMParams.gravity = Gravity.LEFT | Gravity.TOP;
		// Starts at the right edge, 50 dp plus the status bar height from the top.
		mWMParams.x = width;
		mWMParams.y = getHeightY();
		mWMParams.width = LayoutParams.WRAP_CONTENT;
		mWMParams.height = LayoutParams.WRAP_CONTENT;
		mWM.addView(winView, mWMParams);
	}

	/**
	 * Built lazily on the first touch and added once; later calls only change its visibility.
	 */
	private void initBottomView() {
		if (bottomView == null) {
			bottomView = LayoutInflater.from(CityLoveApplication.getInstance())
					.inflate(R.layout.bottom_view_window, null);
			bottomView.setVisibility(View.GONE);
			bottomView.setClickable(false);
			floatBottomLayout = (LinearLayout) bottomView
					.findViewById(R.id.floatBottomLayout);
			floatBottomLayout
					.setBackgroundResource(R.drawable.float_bottom_bg);
			floatBottomLayout.setVisibility(View.VISIBLE);
			floatCloseImg = (ImageView) bottomView
					.findViewById(R.id.floatCloseImg);
			floatCloseBigAreaImg = (ImageView) bottomView
					.findViewById(R.id.floatCloseBigImg);

			WindowManager.LayoutParams mWMBottomParams = new WindowManager.LayoutParams();
			mWMBottomParams.type = 2007;
			mWMBottomParams.format = PixelFormat.RGBA_8888;
			mWMBottomParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
					| LayoutParams.FLAG_NOT_TOUCH_MODAL;
			// Full-width bar anchored at the bottom-left of the screen.
			mWMBottomParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
			mWMBottomParams.x = 0;
			mWMBottomParams.y = 0;
			mWMBottomParams.width = LayoutParams.MATCH_PARENT;
			mWMBottomParams.height = LayoutParams.WRAP_CONTENT;
			mWM.addView(bottomView, mWMBottomParams);
		}
	}

	private int getHeightY() {
		return Utils.dip2px(CityLoveApplication.getInstance(), 50f)
				+ Utils.getStatusBarHeight();
	}

	/**
	 * Creates the bar if needed, so floatCloseImg is set before the first move calls onFloatArea.
	 */
	private void onShowfloatBottom() {
		if (bottomView == null) {
			initBottomView();
		}
		bottomView.setVisibility(View.VISIBLE);
	}

	private void onHiddenFloatBottom() {
		if (bottomView == null) {
			initBottomView();
		}
		bottomView.setVisibility(View.GONE);
	}

	/**
	 * Keeps onFloatImgAnimation from swapping the images again while the bubble stays over the
	 * button.
	 */
	private boolean isShowAnimation = false;

	private void onFloatImgAnimation() {
		if (floatCloseImg != null) {
			if (!isShowAnimation) {
				isShowAnimation = true;
				floatCloseImg.setVisibility(View.GONE);
				floatCloseBigAreaImg.setVisibility(View.VISIBLE);
			}
		}
	}

	private void onStopImgAnimation() {
		if (floatCloseImg != null) {
			isShowAnimation = false;
			floatCloseImg.setVisibility(View.VISIBLE);
			floatCloseBigAreaImg.setVisibility(View.GONE);
		}
	}

	/**
	 * Treats the bubble as a square of headImg width and the button as the size of its decoded
	 * bitmap; two boxes overlap when twice the centre distance on each axis is at most the sum of
	 * their sizes, e.g. button 500..600 and bubble 540..640 give 80 <= 200.
	 */
	private void onFloatArea(boolean isActionUp) {
		if (floatCloseImg != null) {
			int[] location = new int[2];
			floatCloseImg.getLocationOnScreen(location);
			int[] playLayoutLocation = new int[2];
			headImg.getLocationOnScreen(playLayoutLocation);
			int width = headImg.getWidth();
			Bitmap bitmap = BitmapFactory.decodeResource(CityLoveApplication
					.getInstance().getResources(),
					R.drawable.float_bottom_close_btn);
			int Xa1 = location[0];
			int Xa2 = location[0] + bitmap.getWidth();
			int Ya1 = location[1];
			int Ya2 = location[1] + bitmap.getHeight();

			int Xb1 = playLayoutLocation[0];
			int Xb2 = playLayoutLocation[0] + width;
			int Yb1 = playLayoutLocation[1];
			int Yb2 = playLayoutLocation[1] + width;
			// the head image overlaps the close button area
			if ((Math.abs(Xb2 + Xb1 - Xa2 - Xa1) <= Xa2 - Xa1 + Xb2 - Xb1)
					&& (Math.abs(Yb2 + Yb1 - Ya2 - Ya1) <= Ya2 - Ya1 + Yb2
							- Yb1)) {
				onFloatImgAnimation();
				// Only a release over the button closes; moves over it just show the enlarged
				// image.
				if (isActionUp) {
					closeWindowCtrlAndExit();
				}
			} else {
				onStopImgAnimation();
			}
		}
	}
}

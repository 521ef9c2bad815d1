/*
 * Lets the user pick a cover frame for a video by dragging a preview frame along a strip of
 * thumbnails. Thumbnails come from the static PublishVideoActivity.bitmapLst: setContentView loads
 * them into the strip and the bitmaps list. Once widths are known, onWindowFocusChanged splits the
 * free track into equal slots and seeks to the starting index. Touches on rl_l go through a
 * GestureDetector to seekTo, which moves the frame, shows the matching bitmap in both preview
 * images and updates currChoosePos. The chosen index is handed back through the static CHOOSE_POS
 * only when the title bar's right button is pressed.
 */
package com.welvivel.citylove.camera.ui.record;

import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvalia.utils.MobileConfig;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;

import java.util.ArrayList;

/**
 * 选择视频封面页
 */
public class ChooseVideoThumbActivity extends BaseFragmentActivity implements TitleNavView.TitleListener{
	private LinearLayout linearLayout;
	private ImageView imageviewPreview, ivw_to2;
	private FrameLayout preview_fl;
	private RelativeLayout rl_l;
	private GestureDetector mGestureDetector;
	private RelativeLayout.LayoutParams lp;
	private ArrayList<Bitmap> bitmaps;
	/**
	 * wWidth is the screen width, iWidth the free travel of the preview frame (screen width minus
	 * frame width), and tWidth the width of one slot.
	 */
	private int wWidth, iWidth, tWidth;
	/**
	 * Right edge of each thumbnail slot; strictly increasing when tWidth is positive.
	 */
	private int[] arrayWidth;
	/**
	 * Written only in onTopRightEvent, so leaving through back keeps its previous value.
	 */
	public static int CHOOSE_POS = -1;
	private int currChoosePos = 0;
	public static final String INTENT_CURR_POS_KEY = "INTENT_CURR_POS_KEY";

	@Override
	protected void setContentView() {
	    currChoosePos = getIntent().getIntExtra(INTENT_CURR_POS_KEY, 0);
		setContentView(R.layout.video_choose_thumb_layout);
		linearLayout = (LinearLayout) findViewById(R.id.ll);
		rl_l = (RelativeLayout) findViewById(R.id.rl_l);
		preview_fl = (FrameLayout) findViewById(R.id.preview_fl);
		imageviewPreview = (ImageView) findViewById(R.id.ivw_to);
		ivw_to2 = (ImageView) findViewById(R.id.ivw_to2);
		ViewGroup.LayoutParams params = ivw_to2.getLayoutParams();
		// The second preview is made as tall as the screen is wide.
		params.height = MobileConfig.getMobileConfig(this).getWidth();
		ivw_to2.setLayoutParams(params);
		rl_l.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The null check covers touches that arrive before the detector is created below.
				return mGestureDetector != null && mGestureDetector.onTouchEvent(event);
			}
		});
		lp = (RelativeLayout.LayoutParams) preview_fl.getLayoutParams();
		mGestureDetector = new GestureDetector(this , new CoverGestureListener());

		wWidth = MobileConfig.getMobileConfig(this).getWidth();
		bitmaps = new ArrayList<Bitmap>();
		initVideoThumbnail();
	}

	@Override
	protected void initializeViews() {
		TitleNavView view = new TitleNavView(findViewById(R.id.topLayout), "设置封面",this, false,false);
		view.setRightBtnText("完成");
		view.setTitleBgTrans();
	}
	
	@Override
	protected void initializeData() {	}

	/**
	 * 滑动预览封面
	 * @param x
	 */
	private void seekTo(float x) {
		float f_x = 0;	
		if (bitmaps.size() > 0) {
			// Centers the frame on the finger and clamps its left edge to 0..iWidth. Example: a
			// 1080 screen and a 120 frame give iWidth 960; with 8 thumbnails the slots end at 120,
			// 240 ... 960. Touching x=400 gives f_x 340, which picks index 2, whose edge 360 is
			// the first at or past 340.
			f_x = (x - preview_fl.getWidth() / 2);
			if (f_x < 0){ f_x = 0; }
			if (f_x > iWidth){
				f_x = iWidth;
			}
			lp.leftMargin = (int) f_x;
			for (int i = 0; i < arrayWidth.length; i++) {
				// The last slot catches any f_x that lies past every edge.
				if (arrayWidth[i] >= f_x || i == arrayWidth.length - 1) {
					if (i < bitmaps.size()) {
						imageviewPreview.setImageBitmap(bitmaps.get(i));
						ivw_to2.setImageBitmap(bitmaps.get(i));
						currChoosePos = i;
					}
					Trace.d("seek to bitmap pos:" + i);
					break;
				}
			}
			preview_fl.setLayoutParams(lp);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs after layout, so the frame width is real; slots are recomputed on each focus
		// change.
		iWidth = preview_fl.getWidth();
		iWidth = wWidth - iWidth;
		tWidth = iWidth / bitmaps.size();
		arrayWidth = new int[bitmaps.size()];
		for (int i = 0; i < bitmaps.size(); i++) {
			arrayWidth[i] = tWidth + tWidth * i;
		}
		// Passing the slot edge plus half the frame makes seekTo land f_x exactly on that edge,
		// which reselects currChoosePos.
		seekTo(arrayWidth[currChoosePos] + preview_fl.getWidth() / 2);
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 初始化缩略图列表
	 */
	private void initVideoThumbnail(){
		for (int i = 0; i < PublishVideoActivity.bitmapLst.size(); i++) {
			if (PublishVideoActivity.bitmapLst.get(i) != null) {
				bitmaps.add(PublishVideoActivity.bitmapLst.get(i));
				addImgView(PublishVideoActivity.bitmapLst.get(i));
			}
		}
	}
	
    public void addImgView(Bitmap bitmap){
    	ThumbImageView thumbImageView = new ThumbImageView(this);
    	LinearLayout.LayoutParams param =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    	// Weight 1 shares the strip width equally among the thumbnails.
    	param.weight = 1.0f;
    	thumbImageView.setLayoutParams(param);
    	thumbImageView.setImageBitmap(bitmap);
    	linearLayout.addView(thumbImageView);
        return ;
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Utils.unbindLayout(findViewById(R.id.rootLayout));
    }
    
    private class CoverGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			seekTo(e.getX());
			// Returning true claims the gesture, so later move events reach onScroll.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// e2 holds the current finger position.
			float x = e2.getX();
			seekTo(x);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		CHOOSE_POS = currChoosePos;
		finish();
	}
}

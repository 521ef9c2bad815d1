/*
 * Runs a face-matching screen that compares the user's photo with a list of candidate faces, one
 * at a time, and then opens CoupleFaceActivity with the best-scoring one. Candidates arrive in the
 * intent, or in star mode from a network request that the button starts. Each candidate passes
 * through a chain of timers and animation callbacks. simulatMatch shows it, fromRightToLeft slides
 * it in, scans and slides it out, and matchFaceByScore records the best score before starting the
 * next round. simulat_index, temp_bigest and temp_bisest_index carry the state between rounds, and
 * all view work is posted back to the UI thread.
 */
package com.welvivel.citylove.rectphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.ImageUtil;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.face.entity.FindFaceDetailEntity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.find.face.entity.FindFaceListEntity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.userinfo.view.RoundImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MatchFaceLoadingActivity extends BaseFragmentActivity implements View.OnClickListener,TitleNavView.TitleListener{

	private ImageView scanView;
	private RoundImageView imageview,imageview2;
	private Button starFaceBtn;
	private Animation anim_scan_up, anim_scan_down;//扫描动画
	private Bitmap srcBitmap;
	private String filePath;
	private GifView arrow_gif;
	public static final String BITMAP_KEY = "bitmap";
	public static final String UID_KEY = "uid";
	public static final String FIRST_KEY = "first_time";
	public static final String INTENT_STAR_FACE_KEY = "INTENT_STAR_FACE_KEY";
	public static final String FACE_LIST_KEY = "face_images";
	
	/**
	 * Chooses between two modes. Star mode keeps the title bar and button and fetches candidates
	 * on demand. The other mode decodes the photo at filePath and blocks the back key.
	 */
	private boolean isStar = false;
	private ArrayList<FindFaceDetailEntity> faceImages;
	private TextView nickNameTv;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_register_match_face_loading);
		isStar = getIntent().getBooleanExtra(INTENT_STAR_FACE_KEY, false);
		filePath = getIntent().getStringExtra(BITMAP_KEY);
		// May be null or empty; setAnimData then does nothing until loadStarFace fills it.
		faceImages = (ArrayList<FindFaceDetailEntity>) getIntent().getSerializableExtra(FACE_LIST_KEY);
		
		imageview = (RoundImageView) findViewById(R.id.View1);
		imageview2 = (RoundImageView) findViewById(R.id.View2);
		// The candidate view is shown only while a candidate slides. The scan line appears only
		// once matching starts.
		imageview2.setVisibility(View.GONE);
		scanView = (ImageView) findViewById(R.id.scan);
		scanView.setVisibility(View.GONE);
		nickNameTv = (TextView) findViewById(R.id.nickNameTv);
		
		if(isStar){
			new TitleNavView(findViewById(R.id.topLayout), "明星范", this, true,false);
			starFaceBtn = (Button) findViewById(R.id.starFaceBtn);
			starFaceBtn.setOnClickListener(this);
			starFaceBtn.setVisibility(View.VISIBLE);
		}else{
			try{
				srcBitmap = ImageUtil.createBitmap(filePath);
			}catch(OutOfMemoryError er){
				Utils.showMessage(Utils.trans(R.string.outofmemory_str));
				finish();
				return ;
			}
			if(srcBitmap == null){
				finish();
			}else{
				findViewById(R.id.topLayout).setVisibility(View.GONE);
				imageview.setImageBitmap(srcBitmap);
			}
		}
	}

	@Override
	protected void initializeViews() {
		if(!isStar){
			arrow_gif = (GifView) findViewById(R.id.arrow_gif);
			arrow_gif.setGifImage(R.drawable.arrow_move);
	        arrow_gif.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initializeData() {
		setAnimData();
	}
	
	/**
	 * Starts matching only when there is at least one candidate. In star mode it also disables the
	 * button, so no second request starts while matching runs.
	 */
	private void setAnimData(){
		if(faceImages != null && faceImages.size() > 0){
			Trace.d("images list:" + faceImages.size());
			if(starFaceBtn != null){
				starFaceBtn.setText("明星范匹配中...");
				starFaceBtn.setEnabled(false);
			}
			scanView.setVisibility(View.VISIBLE);
			simulatMatch();
		}
	}
	
	private void loadStarFace(){
		showProgressDialog("正在获取明星信息，请稍候...");
		RequestInformation request = new RequestInformation("http://api.example/find/star", "GET");
		request.setCallback(new JsonCallback<FindFaceListEntity>() {
			@Override
			public void onCallback(FindFaceListEntity callback) {
				cancelProgressDialog();
				if(callback.getStat() == 200){
					if(faceImages == null){
						faceImages = new ArrayList<FindFaceDetailEntity>();
					}
					// Results are appended; the button is off from the start of the match.
					faceImages.addAll(callback.getList());
					setAnimData();
				}else if(callback.getStat() ==  502){
					showPromptDialog(callback.getMsg());
				}else{
					Utils.showMessage(callback.getMsg());
				}
			}
			@Override
			public void onFailure(AppException ex) {
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.net_error));
			}
		}.setReturnType(FindFaceListEntity.class));
		request.execute();
	}
	
	private void showPromptDialog(String msg) {
		CustomDialog customDialog = new CustomDialog(this,new CustomDialogListener() {
			@Override
			public void onDialogClosed(int closeType) {
				switch (closeType) {
				case CustomDialogListener.BUTTON_POSITIVE:
					Intent intent = new Intent(MatchFaceLoadingActivity.this,RectPhoto.class);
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

	@Override
	protected void onResume() {
		super.onResume();
		// Star mode shows the user's own face, reloaded on every resume; the photo recycled in
		// onStop is decoded again.
		if (isStar) {
			ImageLoaderSync.getInstance().displayImage(CityLoveApplication.getUserInfo().getFace(),
					imageview, CityLoveApplication.getGlobalImgOptions());
		} else if (srcBitmap == null) {
			srcBitmap = ImageUtil.createBitmap(filePath);
			imageview.setImageBitmap(srcBitmap);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(srcBitmap != null){
			srcBitmap.recycle();
			System.gc();
			srcBitmap = null;
		}
	}
	/**
	 * 禁止back键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(isStar){
			return super.onKeyDown(keyCode, event);
		}else{
			// Outside star mode BACK returns false without calling super, so the default back
			// handling never runs.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
	}

	/**
	 * 禁止back键
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(isStar){
			return super.dispatchKeyEvent(event);
		}else{
			// Only the first ACTION_DOWN of BACK is swallowed here; key-up and repeated events
			// still reach super.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				return false;
			}
			return super.dispatchKeyEvent(event);
		}
	}
	/**
	 * 延时结束扫描动画并播放完成音效
	 */
	private void ainiTimer(final int time){
		Timer timer = new Timer();
		TimerTask task = new TimerTask(){
			@Override
			public void run() {
				Looper.prepare();  
				MatchFaceLoadingActivity.this.runOnUiThread(new Runnable() {  
					@Override  
					public void run() {
						endAnimation();
						playFinishSound();
					}  
				});
			}};
		timer.schedule(task, time);
	}
	
	private void playFinishSound(){
		final MediaPlayer finishSound =  MediaPlayer.create(this, R.raw.romafinal);
		finishSound.start();
		// The player stops and releases itself once the sound finishes.
		finishSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finishSound.stop();
				finishSound.release();
			}
		});
	}
	
	/**
	 * Called after a candidate has slid out. By then simulat_index has already been incremented
	 * past it, so the candidate just shown is at simulat_index - 1. Only a strictly greater score
	 * replaces the best, so ties keep the earlier face. If every score is 0 or below, index 0
	 * stays. Example with scores 70, 85, 60: the best becomes 70 at 0, then 85 at 1, and 60 is
	 * ignored. At index 2, the last one, ainiTimer(500) ends the run instead of starting another
	 * round.
	 */
	private void matchFaceByScore(){
		Trace.d("simulat_index:" + simulat_index);
		if(faceImages != null && faceImages.size() > 0 && simulat_index <= faceImages.size()){
			int tempIndex = simulat_index - 1;
			String score = faceImages.get(tempIndex).getScore();
			// Scores arrive as strings. A non-numeric one throws here, and the catch in the
			// slide-out listener that led to this call closes the screen.
			int similarity = Integer.parseInt(score);
			if(similarity > temp_bigest){
				temp_bigest = similarity;
				temp_bisest_index = tempIndex;
				Trace.d("temp_bisest_index:" + temp_bisest_index);
			}
			if(tempIndex == faceImages.size() - 1){
				ainiTimer(500);
			}else{
				simulatMatch();
			}
		}else{
			if(faceImages != null){
				Trace.d("size:" + faceImages.size());
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(BtnClickUtils.isFastDoubleClick()){
			return ;
		}
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.starFaceBtn:
			loadStarFace();
			break;
		}
	}
	
	public static void doVibrate(Activity activity, long milliseconds) {  
        Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);  
        vib.vibrate(milliseconds);  
    } 

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		
	}
	
	/**
	 * Shared match state: the next candidate to show, and the best score so far with its index.
	 */
	private int simulat_index = 0;
	private int temp_bigest = 0;
	private int temp_bisest_index = 0;

	/**
	 * Shows the candidate at simulat_index 500 ms later, or opens the result screen once the index
	 * has passed the list. The index is advanced after either branch, and matchFaceByScore relies
	 * on that.
	 */
	private void simulatMatch(){
		Timer timer = new Timer();
		TimerTask task = new TimerTask(){
			@Override
			public void run() {
				MatchFaceLoadingActivity.this.runOnUiThread(new Runnable() {  
					@Override  
					public void run() {
						if(simulat_index < faceImages.size()){
							setFace();
							fromRightToLeft();
						}else{
							doActivityJump();
						}
						simulat_index ++;
					}  
				});
			}
		};
		timer.schedule(task, 500);
	}
	private void setFace(){
		Trace.d("face url:" + faceImages.get(simulat_index).getFace());
		ImageLoaderSync.getInstance().displayImage(faceImages.get(simulat_index).getFace(), imageview2,CityLoveApplication.getGlobalImgOptions());
		// Falls back to the name when the nickname is null.
		nickNameTv.setText(faceImages.get(simulat_index).getNickname() == null ? faceImages.get(simulat_index).getName() : faceImages.get(simulat_index).getNickname());
	}
	
	private void doContinuButtonClick() {
		// A 300 ms vibration marks the end of one comparison before it is scored.
		doVibrate(this, 300);
		this.matchFaceByScore();
	}
	
	/**
	 * Sweeps the scan line down over 1 s and, when that ends, back up over 1 s. fillAfter holds
	 * each end position.
	 */
	private void startAnimation() {
		anim_scan_up = AnimationUtils.loadAnimation(this, R.anim.slide_down_in_off);
		anim_scan_up.setDuration(1000l);
		anim_scan_up.setFillAfter(true);

		anim_scan_down = AnimationUtils.loadAnimation(this, R.anim.slide_down_in_new);
		anim_scan_down.setDuration(1000l);
		anim_scan_down.setFillAfter(true);

		try {
			anim_scan_down.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
				}
				public void onAnimationRepeat(Animation arg0) {
				}
				public void onAnimationEnd(Animation arg0) {
					try {
						scanView.startAnimation(anim_scan_up);
					} catch (StackOverflowError error) {
						error.printStackTrace();
					}
				}
			});
		} catch (StackOverflowError error) {
			error.printStackTrace();
		}
		scanView.startAnimation(anim_scan_down);
	}
	
	private void endAnimation() {
		if (anim_scan_down != null) {
			if (anim_scan_up != null) {
				anim_scan_up.setAnimationListener(null);
				anim_scan_up.cancel();
			}
			anim_scan_down.cancel();
			anim_scan_down.setAnimationListener(null);
			scanView.clearAnimation();
		}
		// This call continues the chain. After the last candidate it reaches doActivityJump.
		this.simulatMatch();
	}

	/**
	 * Slides the candidate in over 300 ms, then holds it while the scan line runs. After 2 s it
	 * slides it out over 300 ms. The end of the slide-out hides the view and scores the candidate.
	 * An out-of-memory, stack overflow or other exception at any step closes the screen.
	 */
	private void fromRightToLeft(){
		try{
			imageview2.setVisibility(View.VISIBLE);
			final Animation matching_move_left = AnimationUtils.loadAnimation(this, R.anim.matching_move_left);
			matching_move_left.setDuration(300);
			matching_move_left.setFillAfter(true);
			
			final Animation matching_move_left2 = AnimationUtils.loadAnimation(this, R.anim.matching_move_left2);
			matching_move_left2.setDuration(300);
			matching_move_left2.setFillAfter(true);
			
			final Timer timer = new Timer();
			final TimerTask task = new TimerTask(){
				@Override
				public void run() {
					Looper.prepare();  
					MatchFaceLoadingActivity.this.runOnUiThread(new Runnable() {  
						@Override  
						public void run() {
							try{
								imageview2.startAnimation(matching_move_left2);
							}catch(OutOfMemoryError er){
								finish();
								System.gc();
							}catch(StackOverflowError e){
								finish();
								System.gc();
							}catch (Exception e) {
								finish();
								System.gc();
							}
						}  
					});
				}
			};
			
			try{
				imageview2.startAnimation(matching_move_left);
				matching_move_left.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation arg0) {
					}
					public void onAnimationRepeat(Animation arg0) {
					}
					public void onAnimationEnd(Animation arg0) {
						try{
							// The 2 s delay counts from the end of the slide-in and overlaps the
							// scan sweep started next.
							timer.schedule(task, 2000);
							startAnimation();
						}catch(OutOfMemoryError er){
							finish();
							System.gc();
						}catch(StackOverflowError e){
							finish();
							System.gc();
						}catch (Exception e) {
							finish();
							System.gc();
						}
					}
				});
			}catch(OutOfMemoryError er){
				finish();
				System.gc();
			}catch(StackOverflowError e){
				finish();
				System.gc();
			}catch (Exception e) {
				finish();
				System.gc();
			}
			
			try{
				matching_move_left2.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation arg0) {
						
					}
					public void onAnimationRepeat(Animation arg0) {
					}
					public void onAnimationEnd(Animation arg0) {
						try{
							// Both slide animations lose their listeners here, so this round's
							// callbacks cannot fire again for the next candidate.
							matching_move_left2.cancel();
							matching_move_left2.setAnimationListener(null);
							matching_move_left.cancel();
							matching_move_left.setAnimationListener(null);
							scanView.clearAnimation();
							imageview2.setVisibility(View.GONE);
							doContinuButtonClick();
						}catch(OutOfMemoryError er){
							finish();
							System.gc();
						}catch(StackOverflowError e){
							finish();
							System.gc();
						}catch (Exception e) {
							finish();
							System.gc();
						}
					}
				});
			}catch(OutOfMemoryError er){
				finish();
				System.gc();
			}catch(StackOverflowError e){
				finish();
				System.gc();
			}catch (Exception e) {
				finish();
				System.gc();
			}
		}catch(OutOfMemoryError er){
			finish();
			System.gc();
		}catch(StackOverflowError e){
			finish();
			System.gc();
		}catch (Exception e) {
			finish();
			System.gc();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(scanView != null){
			scanView = null;
		}
		if(anim_scan_down != null){
			anim_scan_down = null;
		}
		if(anim_scan_up != null){
			anim_scan_up = null;
		}
		System.gc();
	}
	
	/**
	 * Passes the best score as a string, the photo path and the best candidate entity, then closes
	 * this screen. The index is 0 if no score was above 0.
	 */
	private void doActivityJump(){
		Intent intent = new Intent(this, CoupleFaceActivity.class);
		if(isStar){
			intent.putExtra("star", true);
		}else{
			intent.putExtra("star", false);
		}
		intent.putExtra("score", temp_bigest+"");
		intent.putExtra("bitmap", filePath);
		intent.putExtra("face_data", faceImages.get(temp_bisest_index));
		startActivity(intent);
		finish();
	}
	
}

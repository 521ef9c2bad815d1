/*
 * Shows the result of a face comparison. It reads a score, a photo file path, a face entity and a
 * star flag from the launching Intent, then shows two faces side by side with a result text. Star
 * mode shows the logged-in user's avatar and the entity memo, and hides registering. Couple mode
 * shows the decoded photo and a similarity sentence, blocks the hardware back key and offers a
 * register button. Two seconds after data initialization both images rotate. The share button
 * fetches share data from the server once, caches it in fields, and opens a ShareHelper dialog.
 */
package com.welvivel.citylove.rectphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.face.entity.FaceShareEntity;
import com.welvivel.citylove.find.face.entity.FindFaceDetailEntity;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.register.RegisterNextActivity;
import com.welvivel.citylove.wxapi.ShareEntity;
import com.welvivel.citylove.wxapi.ShareHelper;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 情侶臉结界面
 */
public class CoupleFaceActivity extends BaseFragmentActivity implements
		TitleNavView.TitleListener,View.OnClickListener {
	/**
	 * Intent extra keys read in setContentView; BITMAP_KEY carries a file path, not a Bitmap, and
	 * the same path is passed on to the register screen.
	 */
	public static final String FACE_DATA_KEY = "face_data";
	public static final String SCORE_KEY = "score";
	public static final String BITMAP_KEY = "bitmap";
	public static final String START_KEY = "star";
	private ImageView imageview,imageview2;
	private TextView result,result_text;
	private String score;
	private Bitmap bitmap;
	
	private Button registerButton;
	private Button shareButton;
	private ShareHelper shareDialog;
	/**
	 * Defaults to couple mode when the launching Intent has no boolean under START_KEY.
	 */
	private boolean isStar = false;
	private FindFaceDetailEntity findFaceDetailEntity;
	
	/**
	 * Share cache: null or empty means the next share tap must ask the server; a response with
	 * stat 200 fills it together with shareContent, shareEntity and completeEntity.
	 */
	private String imgUrl = null;
	private ShareEntity shareEntity;
	private ShareEntity completeEntity;
	private String shareContent = null;
	/**
	 * Keeps at most one share-count request in flight; both callbacks clear it, so a later tap
	 * counts again.
	 */
	private boolean isShare = false;//上傳分享
	@Override
	protected void setContentView() {
		setContentView(R.layout.city_love_find_layout2);
		score = getIntent().getStringExtra(SCORE_KEY);
		try {
			bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra(BITMAP_KEY));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Utils.showMessage(Utils.trans(R.string.outofmemory_str));
			finish();
			return;
		}
		isStar = getIntent().getBooleanExtra(START_KEY, false);
		imageview = (RotateImageView)findViewById(R.id.View1);
		findFaceDetailEntity = (FindFaceDetailEntity) getIntent().getSerializableExtra(FACE_DATA_KEY);
		Button backButton = (Button) findViewById(R.id.topLayout).findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		result=(TextView)findViewById(R.id.result);
		result.setText(score);
		result_text=(TextView)findViewById(R.id.result_text);
		// In couple mode the score string is put into the sentence as a percentage, so score "85"
		// gives a sentence ending in "85%".
		if (isStar) {
			result_text.setText(findFaceDetailEntity.getMemo());
		}else{
			result_text.setText("你与此用户夫妻相相似度高达"+score+"%");
		}
		if (isStar) {
			// Star mode loads the logged-in user's avatar from its URL, so the decoded bitmap is
			// not shown on the left.
			ImageLoaderSync.getInstance().displayImage(CityLoveApplication.getUserInfo().getFace(), imageview,CityLoveApplication.getGlobalImgOptions());
		}else{
			imageview.setImageBitmap(bitmap);
		}
		imageview2 = (RotateImageView)findViewById(R.id.View2);
		// The right image always shows the matched face from the entity, whichever mode is active.
		ImageLoaderSync.getInstance().displayImage(findFaceDetailEntity.getFace(), imageview2);
		if(isStar){
			new TitleNavView(findViewById(R.id.topLayout), "明星范",this,true,false);
			registerButton = (Button) findViewById(R.id.button_register);
			// In star mode the register button is hidden and gets no click listener, so only share
			// and back respond.
			registerButton.setVisibility(View.GONE);//明星范隐藏注冊
			shareButton = (Button) findViewById(R.id.buttonShare);
			shareButton.setOnClickListener(this);
		}else{
			new TitleNavView(findViewById(R.id.topLayout), "夫妻相",this,false,false);
			registerButton = (Button) findViewById(R.id.button_register);
			shareButton = (Button) findViewById(R.id.buttonShare);
			registerButton.setOnClickListener(this);
			shareButton.setOnClickListener(this);
		}
	}

	@Override
	protected void initializeViews() {
		
	}

	@Override
	protected void initializeData() {
		// Starts the delayed rotation; it relies on setContentView having bound both image views.
		doTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(!isStar&&event.getKeyCode()==KeyEvent.KEYCODE_BACK){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// In couple mode the first back key-down is returned unhandled without calling super, so
		// it never reaches onKeyDown or the activity's back handling; the user leaves through the
		// on-screen back or register instead.
		if(!isStar&&event.getKeyCode()==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){
			return false;
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void doTimer(){
		// The Timer runs the task once on its own thread after 2000 ms; the views are touched
		// through runOnUiThread, and the timer is cancelled afterwards so its thread ends.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {//延時執行
			public void run() {
				Looper.prepare();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						endAnimation();
					}
				});
				timer.cancel();
			}
		};
		timer.schedule(task, 2000);
	}
	
	/**
	 * 结束时动画
	 */
	private void endAnimation() {
		Animation anim3 = AnimationUtils.loadAnimation(CoupleFaceActivity.this, R.anim.rotate_left);
		// Each rotation's duration is set to 3000 ms, and fillAfter keeps both images in their
		// final rotated pose.
		anim3.setDuration(3000); 
		anim3.setFillAfter(true);
		imageview.startAnimation(anim3);
		Animation anim4 = AnimationUtils.loadAnimation(CoupleFaceActivity.this, R.anim.rotate_right);
		anim4.setDuration(3000); 
		anim4.setFillAfter(true);
		imageview2.startAnimation(anim4);
	}

	@Override
	public void onClick(View v) {
		// Taps arriving too soon after the previous one are dropped entirely.
		if(!BtnClickUtils.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.button_register:
				// The view count is sent first, then the same photo path goes to the register
				// screen and this screen finishes, so it is not returned to.
				uploadLookUserInfoCount();
				Intent intent = new Intent(CoupleFaceActivity.this,RegisterNextActivity.class);
				intent.putExtra("bitmap", getIntent().getStringExtra(BITMAP_KEY));
				startActivity(intent);
				finish();
				break;
			case R.id.back:
				finish();
				break;
			case R.id.buttonShare:
				uploadShareCount();
				getShareImage();
				break;
			}
		}
		
	}
	/**
	 * Guard flag for the look-count request, cleared by either callback like isShare.
	 */
	boolean isLook = false;
	private void uploadShareCount(){
		if (!isShare) {
			isShare = true;
			RequestInformation request = new RequestInformation(UrlHelper.shareCountUrl, "GET");
			request.setCallback(new StringCallback() {
				
				@Override
				public void onFailure(AppException exception) {
					isShare = false;
				}
				
				@Override
				public void onCallback(String callback) {
					isShare = false;
				}
			});
			request.execute();
		}
	}
	
	private void uploadLookUserInfoCount(){
		if (!isLook) {
			isLook = true;
			RequestInformation request = new RequestInformation(UrlHelper.lookUserInfoCountUrl, "GET");
			request.setCallback(new StringCallback() {
				
				@Override
				public void onFailure(AppException exception) {
					isLook = false;
				}
				
				@Override
				public void onCallback(String callback) {
					isLook = false;
				}
			});
			request.execute();
		}
	}
	
	/**
	 * 获取分享图片
	 */
	private void getShareImage(){
		// The API object is created and registered on every share tap before any cached data is
		// used.
		IWXAPI api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
		api.registerApp("WX_APP_ID_PLACEHOLDER");
		showProgressDialog("正在获取分享数据,请稍候...");
		// Cached data from an earlier successful fetch is reused and the progress dialog is closed
		// at once.
		if(imgUrl!=null&&!imgUrl.equals("")){
			doShare(imgUrl,isStar?findFaceDetailEntity.getMemo():shareContent,shareEntity,completeEntity);
			cancelProgressDialog();
			return;
		}
		RequestInformation requesInformation ;
		// Star mode builds the request from the entity's id, score and memo; couple mode uses the
		// entity's uid, this screen's score and 0.
		if(isStar){
			requesInformation = new RequestInformation(UrlHelper.getStarMerge(findFaceDetailEntity.getId(), findFaceDetailEntity.getScore(), findFaceDetailEntity.getMemo()), "GET");
		}else{
			requesInformation = new RequestInformation(UrlHelper.getCoupleFaceImgContent(findFaceDetailEntity.getUid(),score,0), "GET");
		}
		requesInformation.setCallback(new JsonCallback<FaceShareEntity>() {
			@Override
			public void onCallback(FaceShareEntity callback) {
				cancelProgressDialog();
				// A null response only closes the dialog; a stat other than 200 shows the server
				// message and leaves the cache empty, so the next tap asks again.
				if(callback!=null){
					if(callback.getStat()==200){
						imgUrl = callback.getUrl();
						shareContent = callback.getMemo();
						shareEntity = callback.getShare();
						completeEntity = callback.getComplete();
						doShare(imgUrl,isStar?findFaceDetailEntity.getMemo():shareContent,shareEntity,completeEntity);
					}else{
						Utils.showMessage(callback.getMsg());
					}
				}
				
			}
			@Override
			public void onFailure(AppException exception) {
				cancelProgressDialog();
				Utils.showMessage("获取网络数据失败");
			}
		}.setReturnType(FaceShareEntity.class));
		requesInformation.execute();
	}
	private void doShare(String imgUrl,String shareContent,ShareEntity shareEntity,ShareEntity shareCompleteEntity) {
		String target_url = null;
		try {
			// The image URL is UTF-8 encoded into a query parameter of the target link, so spaces
			// in it become "+".
			target_url = "http://www.share.example/down/?url="+URLEncoder.encode(imgUrl,"utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// One ShareHelper is created lazily and reused; its URL, title, content and entities are
		// overwritten on every call, and show is skipped if it is already visible.
		if (null == shareDialog) {
			shareDialog = new ShareHelper(this);
		}
		shareDialog.setShareUrl(target_url);
		// The title is the app name plus a suffix that depends on the mode.
		shareDialog.setShareTitle(isStar?Utils.trans(R.string.app_name)+"-明星范":Utils.trans(R.string.app_name)+"-夫妻相");
		shareDialog.setShareContent(shareContent,imgUrl);
		shareDialog.setShareEntity(shareEntity);
		shareDialog.setCompleteEntity(shareCompleteEntity);
		if (!shareDialog.isShowing()) {
			shareDialog.show();
		}
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered only when a share dialog exists and holds one.
		if(shareDialog!=null&&shareDialog.getShareReceiver()!=null){
			unregisterReceiver(shareDialog.getShareReceiver());
		}
		Utils.unbindLayout(findViewById(R.id.rootLayout));
	}
}

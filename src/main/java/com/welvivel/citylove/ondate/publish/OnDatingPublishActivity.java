/*
 * Collects a date's fields into member state and posts them in one request. Choices made in other
 * screens come back through static fields, which initializeData clears on entry and onResume
 * copies in each time the screen returns to the front; dialogs write their picks straight into the
 * fields and labels. Recording is driven by touch events: ACTION_DOWN starts a SpeexRecorder on
 * its own thread, a one-second tick on mHandler counts up to MAX_VOICE_TIME, and release or cancel
 * stops it and either keeps or deletes the file. Publishing checks theme, time and place in that
 * order, then chains the voice upload into the create request, with isPublishing blocking repeat
 * taps until a reply or failure arrives.
 */
package com.welvivel.citylove.ondate.publish;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.gauss.recorder.SpeexPlayer;
import com.gauss.recorder.SpeexRecorder;
import com.gauss.speex.encode.SpeexDecoder;
import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.BtnClickUtils;
import com.talvalia.utils.FileUtil;
import com.talvalia.utils.UrlHelper;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.msg.ChatMsgActivity;
import com.welvivel.citylove.view.PickTimeDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布约会：主题（OnDatingThemeActivity，结果在它的静态字段 CHOOSE_THEME_*）、时间（PickTimeDialog）、
 * 地点（OndatePoiSearchActivity，以主题的搜索词找附近的地点；旅行类按城市找，结果在
 * OndatePoiSearchActivity.choosePoiInfo）、约会对象和谁买单（OnDatingChooseDialog）、说明，以及一段
 * 按住录下的语音。有语音时先传到 dates/upvoice，再把约会 POST 到 dates/create。
 */
public class OnDatingPublishActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,
		View.OnClickListener, SpeexRecorder.VolumeListener {

	/** 旅行主题的类型：地点按城市搜索 */
	private static final int TRIP_THEME_TYPE = 4;
	/**
	 * Upper bound in seconds: the tick stops recording when its counter reaches it, and the
	 * measured length is clamped to it.
	 */
	private static final int MAX_VOICE_TIME = 60;

	private TextView themeTv, timeTv, placeTv, targetTv, payTv;
	private TextView recordTv, voicePlayTv, voiceDelTv, recordHintTv;
	private EditText memoEt;

	/**
	 * theme, time and poiInfo stay null until chosen; onTopRightEvent refuses to publish while any
	 * of them is null.
	 */
	private String theme;
	private int themeType;
	/**
	 * Also gates the place picker: without a search keyword the place row only shows a hint.
	 */
	private String themeSearch;
	private String time;
	private PoiInfo poiInfo;
	/** 约会对象：1 限男生 2 限女生 0 不限（OnDatingChooseDialog.getType） */
	private int target = 0;
	/** 买单：0 我买单 1 求请客 2 AA */
	private int payType = 2;

	private SpeexRecorder recorderInstance;
	private SpeexPlayer speexPlayer;
	/**
	 * Non-null only after a take of at least one second was kept; setVoiceView shows or hides the
	 * play and delete buttons from it.
	 */
	private String voicePath;
	private int voiceTime;
	private boolean isRecording;
	/**
	 * Set by dragging above the button, by ACTION_CANCEL or by onPause; when true at stop, the
	 * file is deleted instead of kept.
	 */
	private boolean isCancelRecord;
	/**
	 * Wall-clock start used for the stored length; recordSecond only drives the on-screen counter.
	 */
	private long startVoiceT;
	private int recordSecond;
	private Handler mHandler = new Handler();
	private Runnable recordTick;
	private boolean isPublishing;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_on_dating_publish);
	}

	@Override
	protected void initializeViews() {
		TitleNavView titleNavView = new TitleNavView(findViewById(R.id.topLayout),
				getString(R.string.social_date_title), this, true, false);
		titleNavView.setRightBtnText(getString(R.string.social_date_publish));
		themeTv = initRow(R.id.publishThemeLl, R.id.publishThemeTitleTv, R.string.social_date_theme, R.id.publishThemeTv);
		timeTv = initRow(R.id.publishTimeLl, R.id.publishTimeTitleTv, R.string.social_date_time, R.id.publishTimeTv);
		placeTv = initRow(R.id.publishPlaceLl, R.id.publishPlaceTitleTv, R.string.social_date_place, R.id.publishPlaceTv);
		targetTv = initRow(R.id.publishTargetLl, R.id.publishTargetTitleTv, R.string.social_date_target,
				R.id.publishTargetTv);
		payTv = initRow(R.id.publishPayLl, R.id.publishPayTitleTv, R.string.social_date_pay, R.id.publishPayTv);
		themeTv.setHint(R.string.social_date_choose);
		timeTv.setHint(R.string.social_date_choose);
		placeTv.setHint(R.string.social_date_choose);
		targetTv.setText("不限");
		// Labels match the field defaults target 0 and payType 2; showChooseDialog passes the
		// current label text to preselect the dialog.
		payTv.setText("AA");
		memoEt = (EditText) findViewById(R.id.publishMemoEt);
		memoEt.setHint(R.string.social_date_memo_hint);

		recordTv = (TextView) findViewById(R.id.publishRecordTv);
		recordTv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onVoiceTouch(event);
			}
		});
		voicePlayTv = (TextView) findViewById(R.id.publishVoicePlayTv);
		voicePlayTv.setOnClickListener(this);
		voiceDelTv = (TextView) findViewById(R.id.publishVoiceDelTv);
		voiceDelTv.setText(R.string.social_date_voice_del);
		voiceDelTv.setOnClickListener(this);
		recordHintTv = (TextView) findViewById(R.id.recordHintTv);
	}

	private TextView initRow(int rowId, int titleId, int titleRes, int valueId) {
		findViewById(rowId).setOnClickListener(this);
		((TextView) findViewById(titleId)).setText(titleRes);
		return (TextView) findViewById(valueId);
	}

	@Override
	protected void initializeData() {
		// 上次留下的选择不带进新的约会
		OnDatingThemeActivity.CHOOSE_THEME_DETAIL = null;
		OnDatingThemeActivity.CHOOSE_THEME_SEARCH = null;
		OnDatingThemeActivity.CHOOSE_THEME_TYPE = 0;
		OndatePoiSearchActivity.choosePoiInfo = null;
	}

	/** 从主题、地点界面回来时取它们的结果 */
	@Override
	protected void onResume() {
		super.onResume();
		// The static values persist until cleared, so every resume re-applies the same choice;
		// comparing with the current theme and type tells a real change from a repeat.
		if (OnDatingThemeActivity.CHOOSE_THEME_DETAIL != null) {
			boolean changed = !OnDatingThemeActivity.CHOOSE_THEME_DETAIL.equals(theme)
					|| OnDatingThemeActivity.CHOOSE_THEME_TYPE != themeType;
			theme = OnDatingThemeActivity.CHOOSE_THEME_DETAIL;
			themeSearch = OnDatingThemeActivity.CHOOSE_THEME_SEARCH;
			themeType = OnDatingThemeActivity.CHOOSE_THEME_TYPE;
			themeTv.setText(theme);
			if (changed && poiInfo != null) {
				// 换了主题，原来按旧主题选的地点作废
				poiInfo = null;
				OndatePoiSearchActivity.choosePoiInfo = null;
				placeTv.setText("");
			}
		}
		// Runs after the theme block, so a place dropped because the theme changed is not restored
		// here.
		if (OndatePoiSearchActivity.choosePoiInfo != null) {
			poiInfo = OndatePoiSearchActivity.choosePoiInfo;
			placeTv.setText(poiInfo.name);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marking the take cancelled makes stopVoiceRecord delete the file rather than keep it.
		if (isRecording) {
			isCancelRecord = true;
			stopVoiceRecord();
		}
		stopPlayVoice();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the tick and any pending completion runnable so nothing touches views after
		// destroy.
		mHandler.removeCallbacksAndMessages(null);
		// Clears the pause flag that startPlayVoice sets; stopPlayVoice leaves it set, so this is
		// where it is released.
		ChatRoomManager.getInstance().setPausePlaying(false);
	}

	@Override
	public void onClick(View v) {
		if (BtnClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.publishThemeLl:
			startActivity(new Intent(this, OnDatingThemeActivity.class));
			break;
		case R.id.publishTimeLl:
			showPickTimeDialog();
			break;
		case R.id.publishPlaceLl:
			if (themeSearch == null) {
				Utils.showCenterMessage(getString(R.string.social_date_theme_first));
			} else {
				Intent intent = new Intent(this, OndatePoiSearchActivity.class);
				intent.putExtra(OndatePoiSearchActivity.INTENT_ONDATE_TYPE_NAME_KEY, themeSearch);
				// The place screen gets the search keyword and whether to search by city, which is
				// true only for type 4.
				intent.putExtra(OndatePoiSearchActivity.INTENT_IS_TRIP_KEY, themeType == TRIP_THEME_TYPE);
				startActivity(intent);
			}
			break;
		case R.id.publishTargetLl:
			showChooseDialog(OnDatingChooseDialog.OBJ_CHOOSE);
			break;
		case R.id.publishPayLl:
			showChooseDialog(OnDatingChooseDialog.TYPE_CHOOSE);
			break;
		case R.id.publishVoicePlayTv:
			if (speexPlayer != null) {
				stopPlayVoice();
			} else {
				startPlayVoice();
			}
			break;
		case R.id.publishVoiceDelTv:
			stopPlayVoice();
			FileUtil.deleteFile(voicePath);
			voicePath = null;
			voiceTime = 0;
			setVoiceView();
			break;
		default:
			break;
		}
	}

	private void showPickTimeDialog() {
		final PickTimeDialog dialog = new PickTimeDialog(this);
		dialog.setTitle(getString(R.string.social_date_time));
		dialog.setButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.cancel();
			}
		}, "确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {
				time = dialog.getTime();
				timeTv.setText(time);
				dialog.cancel();
			}
		});
		dialog.show();
	}

	private void showChooseDialog(final int type) {
		// One method serves both rows: the type picks the label to update and the field that
		// receives getType().
		final TextView valueTv = type == OnDatingChooseDialog.OBJ_CHOOSE ? targetTv : payTv;
		final OnDatingChooseDialog dialog = new OnDatingChooseDialog(this, type, valueTv.getText().toString());
		dialog.setTitle(getString(type == OnDatingChooseDialog.OBJ_CHOOSE ? R.string.social_date_target
				: R.string.social_date_pay));
		dialog.setButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {
				valueTv.setText(dialog.getChoose());
				if (type == OnDatingChooseDialog.OBJ_CHOOSE) {
					target = dialog.getType();
				} else {
					payType = dialog.getType();
				}
				dialog.dismiss();
			}
		}, "取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/************************** 语音 **************************/

	private boolean onVoiceTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startVoiceRecord();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Dragging above the button's top edge gives a negative y in the view's own
			// coordinates and switches to cancel mode; moving back down re-arms sending.
			boolean cancel = event.getY() < 0;
			// Redraws only when the cancel state actually flips, and ignores moves once recording
			// has stopped.
			if (cancel != isCancelRecord && isRecording) {
				isCancelRecord = cancel;
				recordTv.setBackgroundResource(cancel ? R.drawable.chat_bar_send_voice_bg_cancel
						: R.drawable.chat_bar_send_voice_bg_press);
				recordHintTv.setText(cancel ? R.string.chat_audio_send_cancel : R.string.chat_audio_send);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				isCancelRecord = true;
			}
			stopVoiceRecord();
			return true;
		default:
			return false;
		}
	}

	private void startVoiceRecord() {
		if (isRecording) {
			return;
		}
		// Stops local playback and calls ChatRoomManager's onPuaseRecordPlay before recording,
		// matched by onRestartRecordPlay in stopVoiceRecord.
		stopPlayVoice();
		ChatRoomManager.getInstance().onPuaseRecordPlay();
		FileUtil.createDir(FileUtil.RECORD_PATH);
		// Timestamped name so a new take never overwrites the kept one; stopVoiceRecord deletes
		// the old file only after the new take is accepted.
		final String path = FileUtil.RECORD_PATH + "date_" + System.currentTimeMillis() + ".spx";
		recorderInstance = new SpeexRecorder(path);
		recorderInstance.setVolumeListener(this);
		new Thread(recorderInstance).start();
		recorderInstance.setRecording(true);
		isRecording = true;
		isCancelRecord = false;
		recordSecond = 0;
		startVoiceT = System.currentTimeMillis();
		// The path rides on the view tag so stopVoiceRecord can find the file being written.
		recordTv.setTag(path);
		recordTv.setBackgroundResource(R.drawable.chat_bar_send_voice_bg_press);
		recordTv.setText(R.string.chat_audio_send);
		recordHintTv.setText(R.string.chat_audio_send);
		recordHintTv.setVisibility(View.VISIBLE);
		recordTick = new Runnable() {

			@Override
			public void run() {
				if (!isRecording) {
					return;
				}
				// Example: after 3 ticks the hint shows the send or cancel text then 3s"; on the
				// tick that reaches MAX_VOICE_TIME recording stops instead of rescheduling.
				recordSecond++;
				recordHintTv.setText(getString(isCancelRecord ? R.string.chat_audio_send_cancel
						: R.string.chat_audio_send) + "\n" + recordSecond + "s\"");
				if (recordSecond >= MAX_VOICE_TIME) {
					stopVoiceRecord();
				} else {
					mHandler.postDelayed(this, 1000);
				}
			}
		};
		mHandler.postDelayed(recordTick, 1000);
	}

	private void stopVoiceRecord() {
		if (!isRecording) {
			return;
		}
		isRecording = false;
		recorderInstance.setRecording(false);
		mHandler.removeCallbacks(recordTick);
		ChatRoomManager.getInstance().onRestartRecordPlay();
		recordTv.setBackgroundResource(R.drawable.chat_bar_send_voice_bg);
		recordTv.setText(R.string.chat_press_voice);
		recordHintTv.setVisibility(View.GONE);
		String path = (String) recordTv.getTag();
		// Whole seconds, truncated: 1.9 s gives 1 and is kept, 0.8 s gives 0 and is rejected as
		// too short, 61 s is clamped to 60.
		int time = (int) ((System.currentTimeMillis() - startVoiceT) / 1000);
		if (time > MAX_VOICE_TIME) {
			time = MAX_VOICE_TIME;
		}
		// Cancelled takes are deleted silently; too-short ones are deleted with a message.
		if (isCancelRecord || time < 1) {
			if (!isCancelRecord) {
				Utils.showMessage(getString(R.string.social_chat_voice_short));
			}
			FileUtil.deleteFile(path);
			return;
		}
		// 新录的替换旧的
		if (voicePath != null && !voicePath.equals(path)) {
			FileUtil.deleteFile(voicePath);
		}
		voicePath = path;
		voiceTime = time;
		setVoiceView();
	}

	private void setVoiceView() {
		// Both voice buttons follow voicePath alone; the play label embeds the length through the
		// formatted string.
		boolean hasVoice = voicePath != null;
		voicePlayTv.setVisibility(hasVoice ? View.VISIBLE : View.GONE);
		voiceDelTv.setVisibility(hasVoice ? View.VISIBLE : View.GONE);
		if (hasVoice) {
			voicePlayTv.setText(Utils.trans(R.string.social_date_voice_play, voiceTime));
		}
	}

	private void startPlayVoice() {
		// Does nothing if there is no kept take or its file is gone.
		if (voicePath == null || !FileUtil.isFileExist(voicePath)) {
			return;
		}
		ChatRoomManager.getInstance().setPausePlaying(true);
		speexPlayer = new SpeexPlayer(voicePath);
		speexPlayer.setSpeexCompletionListener(new SpeexDecoder.SpeexCompletionListener() {

			@Override
			public void onCompletion() {
				// Posts the stop to mHandler so the view update runs on the main thread whatever
				// thread reports completion.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						stopPlayVoice();
					}
				});
			}
		});
		speexPlayer.startPlay();
		voicePlayTv.setText(R.string.social_date_voice_stop);
	}

	private void stopPlayVoice() {
		if (speexPlayer != null) {
			// Clearing the player is what lets the play button start again; setVoiceView then
			// restores the play label.
			speexPlayer.stopPlay();
			speexPlayer = null;
			setVoiceView();
		}
	}

	@Override
	public void onRecordVolume(double volume) {
	}

	/************************** 发布 **************************/

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		// isPublishing spans the whole upload-then-create chain, blocking a second publish until a
		// callback resets it.
		if (BtnClickUtils.isFastDoubleClick() || isPublishing) {
			return;
		}
		// Checks run in the order theme, time, place, so only the first missing item is reported.
		if (theme == null) {
			Utils.showCenterMessage(getString(R.string.social_date_theme_first));
		} else if (time == null) {
			Utils.showCenterMessage(getString(R.string.social_date_time_first));
		} else if (poiInfo == null) {
			Utils.showCenterMessage(getString(R.string.social_date_place_first));
		} else if (voicePath != null) {
			uploadVoice();
		} else {
			publishDate(null);
		}
	}

	/** 先传语音，拿到地址后发布 */
	private void uploadVoice() {
		isPublishing = true;
		showProgressDialog(getString(R.string.social_date_publishing));
		// The length in seconds rides in the query string, e.g. ?time=12 for a 12-second take; the
		// file goes as a multipart body written by the listener.
		RequestInformation request = new RequestInformation(UrlHelper.DATES_UPLOAD_VOICE_URL + "?time=" + voiceTime,
				"POST");
		request.addHeader("Charset", "UTF-8");
		request.addHeader("Content-Type", "multipart/form-data;boundary="
				+ ChatMsgActivity.MultipartFileListener.BOUNDARY);
		request.setRequestListener(new ChatMsgActivity.MultipartFileListener(voicePath));
		request.setCallback(new StringCallback() {

			@Override
			public void onCallback(String callback) {
				JSONObject json = parse(callback);
				// Only stat 200 continues; any other reply or an unparseable body ends the chain
				// and shows the server msg or a generic failure.
				if (json != null && json.optInt("stat") == 200) {
					// publishDate sets isPublishing and shows the progress dialog again, so the
					// flag stays on across both requests.
					publishDate(json.optString("url"));
				} else {
					isPublishing = false;
					cancelProgressDialog();
					Utils.showMessage(json == null ? Utils.trans(R.string.get_info_fail) : json.optString("msg"));
				}
			}

			@Override
			public void onFailure(AppException e) {
				isPublishing = false;
				cancelProgressDialog();
				Utils.requestErrorTips();
			}
		});
		request.execute();
	}

	private void publishDate(String voiceUrl) {
		isPublishing = true;
		showProgressDialog(getString(R.string.social_date_publishing));
		RequestInformation request = new RequestInformation(UrlHelper.DATES_CREATE_URL, "POST");
		request.addPostParams("type", themeType + "");
		request.addPostParams("theme", theme);
		request.addPostParams("time", time);
		request.addPostParams("shop", poiInfo.name);
		// A missing address is sent as an empty string, but lat and lon are left out entirely when
		// the place has no location.
		request.addPostParams("address", poiInfo.address == null ? "" : poiInfo.address);
		if (poiInfo.location != null) {
			request.addPostParams("lat", poiInfo.location.latitude + "");
			request.addPostParams("lon", poiInfo.location.longitude + "");
		}
		request.addPostParams("target", target + "");
		request.addPostParams("pay_type", payType + "");
		request.addPostParams("memo", memoEt.getText().toString().trim());
		if (voiceUrl != null) {
			request.addPostParams("voice", voiceUrl);
			request.addPostParams("voice_time", voiceTime + "");
		}
		request.setCallback(new StringCallback() {

			@Override
			public void onCallback(String callback) {
				isPublishing = false;
				cancelProgressDialog();
				JSONObject json = parse(callback);
				// On success the kept recording is deleted and the static theme and place picks
				// cleared so the next publish starts fresh; on an error reply the screen stays
				// open with its data so the user can retry.
				if (json != null && json.optInt("stat") == 200) {
					Utils.showMessage(getString(R.string.social_date_publish_ok));
					if (voicePath != null) {
						FileUtil.deleteFile(voicePath);
					}
					OnDatingThemeActivity.CHOOSE_THEME_DETAIL = null;
					OndatePoiSearchActivity.choosePoiInfo = null;
					finish();
				} else {
					// isPublishing was already reset above, so the user can correct the form and
					// tap publish again.
					Utils.showMessage(json == null ? Utils.trans(R.string.get_info_fail) : json.optString("msg"));
				}
			}

			@Override
			public void onFailure(AppException e) {
				isPublishing = false;
				cancelProgressDialog();
				Utils.requestErrorTips();
			}
		});
		request.execute();
	}

	private static JSONObject parse(String s) {
		try {
			// Null and malformed JSON both map to null, which callers show as a generic failure.
			return s == null ? null : new JSONObject(s);
		} catch (JSONException e) {
			return null;
		}
	}
}

/*
 * Runs a question-and-answer lock in front of another user's space, showing one ChooseSpouseEntity
 * question at a time with up to seven options labelled A to G. A tap on an option plays a short
 * correct or error mark animation, and only when that animation ends does checkAnswerAndPrompt
 * judge the choice against getCorrect(). A correct answer advances to the next question; a correct
 * answer on the last question sends a GET request, stores an unlock flag in shared preferences and
 * calls onShowUserSpace. A wrong answer unlocks anyway when uid is the signed-in user's own uid;
 * otherwise it sends a failure request, stores the time in seconds and calls
 * onShowWendaErrorPrompt. setSpouseEntities must run before any option is tapped, because the
 * click path reads spouseEntities.
 */
package com.welvivel.citylove.userinfo.wenda;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.ImageLoaderSync;
import com.talvalia.utils.SharedPreferenceTool;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.view.RoundImageView;
import com.welvivel.citylove.userinfo.wenda.entity.ChooseSpouseEntity;

import java.util.ArrayList;

public class LockSpaceView implements View.OnClickListener {

	private RoundImageView faceImg;
	private TextView questionTv;
	private TextView questionPosTv;
	private TextView firstChooseTv;
	private TextView secondChooseTv;
	private TextView threeChooseTv;
	private TextView fourChooseTv;
	private TextView fiveChooseTv;
	private TextView sixChooseTv;
	private TextView sevenChooseTv;
	private ImageView answerFirstFlagImg;
	private ImageView answerSecondFlagImg;
	private ImageView answerThreeFlagImg;
	private ImageView answerFourFlagImg;
	private ImageView answerFiveFlagImg;
	private ImageView answerSixFlagImg;
	private ImageView answerSevenFlagImg;
	/**
	 * Uid of the space owner; it is appended to both request URLs, joined with the signed-in
	 * user's uid in the preference keys, and compared with that uid to spot self-viewing.
	 */
	private String uid;

	/**
	 * The host receives onShowUserSpace once the space is unlocked, and onShowWendaErrorPrompt
	 * after a wrong answer on someone else's space.
	 */
	public interface ShowUserSpaceListener {
		public void onShowUserSpace();
		public void onShowWendaErrorPrompt();
	}
	
	private ArrayList<ChooseSpouseEntity> spouseEntities;
	/**
	 * Zero-based index of the question on screen; it moves only forward, one step per correct
	 * answer, and setSpouseEntities resets it to 0.
	 */
	private int currChoosePos;
	/**
	 * Set while a mark animation runs so that further taps are dropped until onAnimationEnd clears
	 * it.
	 */
	private boolean isAnswerAnimating;
	private ShowUserSpaceListener listener;

	/**
	 * Each of the seven option views reports its taps to this object; the seven flag images are
	 * looked up here but stay unchanged until an answer animation shows one.
	 */
	public LockSpaceView(View view, ShowUserSpaceListener listener) {
		this.listener = listener;
		faceImg = (RoundImageView) view.findViewById(R.id.face_img);
		questionTv = (TextView) view.findViewById(R.id.questionTv);
		questionPosTv = (TextView) view.findViewById(R.id.questionPosTv);
		firstChooseTv = (TextView) view.findViewById(R.id.wendaFirstAnswerTv);
		firstChooseTv.setOnClickListener(this);
		secondChooseTv = (TextView) view.findViewById(R.id.wendaSecondAnswerTv);
		secondChooseTv.setOnClickListener(this);
		threeChooseTv = (TextView) view.findViewById(R.id.wendaThreeAnswerTv);
		threeChooseTv.setOnClickListener(this);
		fourChooseTv = (TextView) view.findViewById(R.id.wendaFourAnswerTv);
		fourChooseTv.setOnClickListener(this);
		fiveChooseTv = (TextView) view.findViewById(R.id.wendaFiveAnswerTv);
		fiveChooseTv.setOnClickListener(this);
		sixChooseTv = (TextView) view.findViewById(R.id.wendaSixAnswerTv);
		sixChooseTv.setOnClickListener(this);
		sevenChooseTv = (TextView) view.findViewById(R.id.wendaSeveenAnswerTv);
		sevenChooseTv.setOnClickListener(this);
		
		answerFirstFlagImg = (ImageView) view.findViewById(R.id.answerFirstFlagImg);
		answerSecondFlagImg = (ImageView) view.findViewById(R.id.answerSecondFlagImg);
		answerThreeFlagImg = (ImageView) view.findViewById(R.id.answerThreeFlagImg);
		answerFourFlagImg = (ImageView) view.findViewById(R.id.answerFourFlagImg);
		answerFiveFlagImg = (ImageView) view.findViewById(R.id.answerFiveFlagImg);
		answerSixFlagImg = (ImageView) view.findViewById(R.id.answerSixFlagImg);
		answerSevenFlagImg = (ImageView) view.findViewById(R.id.answerSevenFlagImg);
	}
	
	@Override
	public void onClick(View clickView) {
		// Maps each option view to its zero-based index, which is compared with getCorrect(); for
		// example, the third option passes 2 together with its own flag image.
		switch (clickView.getId()) {
		case R.id.wendaFirstAnswerTv:
			sendAnswerResultAnimation(0, answerFirstFlagImg);
			break;
		case R.id.wendaSecondAnswerTv:
			sendAnswerResultAnimation(1, answerSecondFlagImg);
			break;
		case R.id.wendaThreeAnswerTv:
			sendAnswerResultAnimation(2, answerThreeFlagImg);
			break;
		case R.id.wendaFourAnswerTv:
			sendAnswerResultAnimation(3, answerFourFlagImg);
			break;
		case R.id.wendaFiveAnswerTv:
			sendAnswerResultAnimation(4, answerFiveFlagImg);
			break;
		case R.id.wendaSixAnswerTv:
			sendAnswerResultAnimation(5, answerSixFlagImg);
			break;
		case R.id.wendaSeveenAnswerTv:
			sendAnswerResultAnimation(6, answerSevenFlagImg);
			break;
		default:
			break;
		}

	}

	/**
	 * 设置问题
	 * 
	 * @param spouseEntities
	 */
	public void setSpouseEntities(ArrayList<ChooseSpouseEntity> spouseEntities, String face, String uid) {
		this.spouseEntities = spouseEntities;
		this.uid = uid;
		ImageLoaderSync.getInstance().displayImage(face, faceImg);
		// A new question list always restarts at the first question.
		currChoosePos = 0;
		changeViewData();
	}

	/**
	 * 更改针对问题的内容
	 */
	private void changeViewData() {
		if (questionTv != null) {
			// Progress text is the one-based position over the total; for example, currChoosePos 1
			// with five questions gives "2/5".
			questionPosTv.setText(Utils.trans(R.string.choose_answer_pos_str, (currChoosePos+1)+"/"+spouseEntities.size()));
			if (currChoosePos < spouseEntities.size() && spouseEntities != null && spouseEntities.size() > 0) {
				ChooseSpouseEntity entity = spouseEntities.get(currChoosePos);
				// A non-blank memo is shown in place of the question text.
				if(entity.getMemo() !=null && entity.getMemo().trim().length() >0) {
					questionTv.setText(entity.getMemo());
				}else {
					questionTv.setText(entity.getQuestion());
				}
				// All options are hidden first so that options left over from a previous question
				// with more answers do not stay on screen.
				firstChooseTv.setVisibility(View.GONE);
				secondChooseTv.setVisibility(View.GONE);
				threeChooseTv.setVisibility(View.GONE);
				fourChooseTv.setVisibility(View.GONE);
				fiveChooseTv.setVisibility(View.GONE);
				sixChooseTv.setVisibility(View.GONE);
				sevenChooseTv.setVisibility(View.GONE);
				
				for (int i = 0; i < entity.getAnswers().size(); i++) {
					if (i == 0) {
						firstChooseTv.setVisibility(View.VISIBLE);
						// (char)(i + 65) turns index 0 into 'A', 1 into 'B' and so on up to 'G'
						// for 6; answers past the seventh get no view.
						firstChooseTv.setText((char) (i + 65) + " " + entity.getAnswers().get(i));
					} else if (i == 1) {
						secondChooseTv.setVisibility(View.VISIBLE);
						secondChooseTv.setText((char) (i + 65) + " " + entity.getAnswers().get(i));
					} else if (i == 2) {
						threeChooseTv.setVisibility(View.VISIBLE);
						threeChooseTv.setText((char) (i + 65) + " " +  entity.getAnswers().get(i));
					} else if (i == 3) {
						fourChooseTv.setVisibility(View.VISIBLE);
						fourChooseTv.setText((char) (i + 65) + " " + entity.getAnswers().get(i));
					} else if (i == 4) {
						fiveChooseTv.setVisibility(View.VISIBLE);
						fiveChooseTv.setText((char) (i + 65) + " " +  entity.getAnswers().get(i));
					} else if (i == 5) {
						sixChooseTv.setVisibility(View.VISIBLE);
						sixChooseTv.setText((char) (i + 65) + " " +  entity.getAnswers().get(i));
					} else if (i == 6) {
						sevenChooseTv.setVisibility(View.VISIBLE);
						sevenChooseTv.setText((char) (i + 65) + " " +  entity.getAnswers().get(i));
					}
				}
			}
		}
	}

	/**
	 * 检查问答结果
	 * 
	 * 选中正确答案，跳转，选中错误答案，弹出提示框
	 */
	private void checkAnswerAndPrompt(int choose) {
		// Ignores the check once the index has run past the list.
		if (currChoosePos <= spouseEntities.size() - 1) {
			int correctPos = spouseEntities.get(currChoosePos).getCorrect();
			if (correctPos == choose) {
				// On the last question, for example currChoosePos 2 of three questions, a correct
				// answer unlocks instead of advancing.
				if (currChoosePos == spouseEntities.size() - 1) {
					commitAnswerResult("http://phone.app.example/home/qaok?u="+uid);
					// The key joins the viewer's uid and the owner's uid, so the unlock flag is
					// kept per viewer and owner pair.
					SharedPreferenceTool.getInstance().saveBoolean("lock_remove_head_"+CityLoveApplication.getUserInfo().getUid() + uid, true);
					if (listener != null) {
						listener.onShowUserSpace();
					}
				} else {
					currChoosePos++;
					changeViewData();
				}
			} else {
				// When the viewer is the owner, a wrong answer still unlocks, with no request
				// sent.
				if(CityLoveApplication.getUserInfo().getUid().equals(uid)) {
					SharedPreferenceTool.getInstance().saveBoolean("lock_remove_head_"+CityLoveApplication.getUserInfo().getUid() + uid, true);
					if (listener != null) {
						listener.onShowUserSpace();
					}
				} else {
					commitAnswerResult("http://phone.app.example/home/qaerr?u="+uid);
					// Stores the time of the failure as whole seconds since the epoch, under a key
					// built like the unlock flag's key.
					SharedPreferenceTool.getInstance().saveLong("lock_time_head_"+CityLoveApplication.getUserInfo().getUid() + uid, System.currentTimeMillis() / 1000);
					if (listener != null) {
						listener.onShowWendaErrorPrompt();
					}
				}
			}
		}
	}
	
	/**
	 * Sends a GET request whose result is not used; a failure is ignored and a response is only
	 * logged.
	 */
	private void commitAnswerResult(String url) {
		RequestInformation request = new RequestInformation(url, "GET");
		request.setCallback(new StringCallback() {

			@Override
			public void onFailure(AppException e) {
			}

			@Override
			public void onCallback(String callback) {
				Trace.d("callback:"+callback);
			}
		});
		request.execute();
	}

	private void sendAnswerResultAnimation(int choosePos, ImageView answerFlagImg) {
		// A second tap during an animation is dropped, so only one answer is judged at a time.
		if (isAnswerAnimating) {
			return;
		}
		if (currChoosePos <= spouseEntities.size() - 1) {
			isAnswerAnimating = true;
			// Uses the same comparison as checkAnswerAndPrompt, so the icon shown matches the
			// verdict that follows.
			int correctPos = spouseEntities.get(currChoosePos).getCorrect();
			if (correctPos == choosePos) {
				answerFlagImg.setImageResource(R.drawable.answer_correct_icon);
			} else {
				answerFlagImg.setImageResource(R.drawable.answer_error_icon);
			}
			
			// The mark fades from 0.1 to full alpha while shrinking from 1.8 times its size to
			// normal, around a point 10% in from its left and top, over 500 ms; with fillAfter
			// false it does not keep the end state.
			AnimationSet animationSet = new AnimationSet(true);
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.8f, 1.0f, 1.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0.1f);
				animationSet.addAnimation(alphaAnimation);
				animationSet.addAnimation(scaleAnimation);
			animationSet.setDuration(500);
			animationSet.setRepeatCount(0);
			animationSet.setFillAfter(false);
			// The listener is attached before the animation is set on the view, so its end
			// callback is already in place when the animation runs.
			setAnimaionListener(choosePos, answerFlagImg, animationSet);
			if (answerFlagImg != null) {
				answerFlagImg.setVisibility(View.VISIBLE);
				answerFlagImg.setAnimation(animationSet);
			}
		}
	}

	private void setAnimaionListener(final int choosePos, final ImageView answerFlagImg,
			AnimationSet animationSet) {
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the mark and clears the guard before the answer is judged, then lets
				// checkAnswerAndPrompt move on to the next question or report the result.
				if (answerFlagImg != null) {
					answerFlagImg.setVisibility(View.GONE);
				}
				isAnswerAnimating = false;
				checkAnswerAndPrompt(choosePos);
			}
		});

	}

}

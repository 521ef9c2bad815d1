/*
 * Lets the user write a multiple-choice question with two required and three optional answers,
 * mark one as correct, and submit it to the server. The five checkboxes act as a single-choice
 * group whose selection is kept in choosePos as a zero-based index. Both the title bar's right
 * button and the add button run checkAddQuestion and then comitAddQuestion, which gathers the
 * answers and hands them to addQuestionReq for a POST. On a reply with stat 200 the built entity
 * gets the returned id, is stored in the static addEntity, and the activity finishes.
 */
package com.welvivel.citylove.userinfo.wenda;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.StringCallback;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.userinfo.wenda.entity.ChooseSpouseEntity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddQuestionActivity extends BaseFragmentActivity implements
		TitleNavView.TitleListener, View.OnClickListener {

	private EditText questionEt;
	private EditText answerFirstEt;
	private EditText answerSecondEt;
	private EditText answerThreeEt;
	private EditText answerFourEt;
	private EditText answerFiveEt;

	private CheckBox answerFirstCb;
	private CheckBox answerSecondCb;
	private CheckBox answerThreeCb;
	private CheckBox answerFourCb;
	private CheckBox answerFiveCb;

	private Button addQuestionBtn;
	/**
	 * Zero-based index of the checked answer box; -1 until a box is tapped, which checkAddQuestion
	 * rejects.
	 */
	private int choosePos = -1;
	/**
	 * Set only after a successful submit, holding the new question with its server id; being
	 * static, it stays readable after finish().
	 */
	public static ChooseSpouseEntity addEntity;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_add_question);
	}

	@Override
	protected void initializeViews() {
		TitleNavView titleNavView = new TitleNavView(
				findViewById(R.id.topLayout), "添加问题", this, true, true);
		titleNavView.setRightBtnText("添 加");

		questionEt = (EditText) findViewById(R.id.questionEt);
		answerFirstEt = (EditText) findViewById(R.id.answerChooseFirstEt);
		answerSecondEt = (EditText) findViewById(R.id.answerChooseSecondEt);
		answerThreeEt = (EditText) findViewById(R.id.answerChooseThreeEt);
		answerFourEt = (EditText) findViewById(R.id.answerChooseFourEt);
		answerFiveEt = (EditText) findViewById(R.id.answerChooseFiveEt);

		answerFirstCb = (CheckBox) findViewById(R.id.answerFirstCb);
		answerFirstCb.setOnClickListener(this);
		answerSecondCb = (CheckBox) findViewById(R.id.answerSecondCb);
		answerSecondCb.setOnClickListener(this);
		answerThreeCb = (CheckBox) findViewById(R.id.answerThreeCb);
		answerThreeCb.setOnClickListener(this);
		answerFourCb = (CheckBox) findViewById(R.id.answerFourCb);
		answerFourCb.setOnClickListener(this);
		answerFiveCb = (CheckBox) findViewById(R.id.answerFiveCb);
		answerFiveCb.setOnClickListener(this);
		
		addQuestionBtn = (Button) findViewById(R.id.addQuestionBtn);
		addQuestionBtn.setOnClickListener(this);

	}

	@Override
	protected void initializeData() {

	}

	@Override
	public void onBack() {
		finish();
	}

	/**
	 * Same path as the add button: validate first, and submit only if every check passes.
	 */
	@Override
	public void onTopRightEvent() {
		if (checkAddQuestion()) {
			comitAddQuestion();
		}
	}

	@Override
	public void onClick(View v) {
		// A CheckBox flips its own state before this listener runs, so each case sets all five
		// states explicitly; otherwise tapping the already-checked box would uncheck it while
		// choosePos still pointed at it.
		switch (v.getId()) {
		case R.id.answerFirstCb:
			choosePos = 0;
			answerFirstCb.setChecked(true);
			answerSecondCb.setChecked(false);
			answerThreeCb.setChecked(false);
			answerFourCb.setChecked(false);
			answerFiveCb.setChecked(false);
			break;
		case R.id.answerSecondCb:
			choosePos = 1;
			answerFirstCb.setChecked(false);
			answerSecondCb.setChecked(true);
			answerThreeCb.setChecked(false);
			answerFourCb.setChecked(false);
			answerFiveCb.setChecked(false);
			break;
		case R.id.answerThreeCb:
			choosePos = 2;
			answerFirstCb.setChecked(false);
			answerSecondCb.setChecked(false);
			answerThreeCb.setChecked(true);
			answerFourCb.setChecked(false);
			answerFiveCb.setChecked(false);
			break;
		case R.id.answerFourCb:
			choosePos = 3;
			answerFirstCb.setChecked(false);
			answerSecondCb.setChecked(false);
			answerThreeCb.setChecked(false);
			answerFourCb.setChecked(true);
			answerFiveCb.setChecked(false);
			break;
		case R.id.answerFiveCb:
			choosePos = 4;
			answerFirstCb.setChecked(false);
			answerSecondCb.setChecked(false);
			answerThreeCb.setChecked(false);
			answerFourCb.setChecked(false);
			answerFiveCb.setChecked(true);
			break;
		case R.id.addQuestionBtn:
			if (checkAddQuestion()) {
				comitAddQuestion();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Assumes checkAddQuestion has already passed, so choosePos is between 0 and 4 and the first
	 * two answers are non-blank.
	 */
	private void comitAddQuestion() {
		final ChooseSpouseEntity chooseEntity = new ChooseSpouseEntity();
		chooseEntity.setQuestion(questionEt.getText().toString());

		chooseEntity.setCorrect(choosePos);

		// The first two answers are always added, the last three only when non-blank after
		// trimming, so later answers move up: with fields one, two and four filled, the list has
		// three entries and the fourth field's text sits at index 2.
		ArrayList<String> answers = new ArrayList<String>();
		answers.add(answerFirstEt.getText().toString());
		answers.add(answerSecondEt.getText().toString());

		if (answerThreeEt.getText().toString().trim().length() > 0) {
			answers.add(answerThreeEt.getText().toString());
		}
		if (answerFourEt.getText().toString().trim().length() > 0) {
			answers.add(answerFourEt.getText().toString());
		}
		if (answerFiveEt.getText().toString().trim().length() > 0) {
			answers.add(answerFiveEt.getText().toString());
		}

		chooseEntity.setAnswers(answers);

		// The answer list is sent as one JSON string in a single form field, while the entity
		// keeps the list itself.
		String answerJsonStr = JsonParser.serializeToJson(answers);

		addQuestionReq(chooseEntity.getQuestion(), answerJsonStr, choosePos,
				chooseEntity);

	}

	/**
	 * 添加问题
	 */
	private void addQuestionReq(final String question, final String answers,
			final int correct, final ChooseSpouseEntity chooseEntity) {
		// Both callback branches close this dialog, so success, error reply and failure all remove
		// it.
		showProgressDialog("正在提交，请稍候...");
		final RequestInformation request = new RequestInformation(
				"http://api.example/wenda/create", "POST");
		request.addPostParams("question", question);
		request.addPostParams("answers", answers);
		// Sent as the zero-based index in decimal text; for example, the third box gives "2".
		request.addPostParams("correct", correct + "");
		Trace.d("answers:" + answers + " question:" + question + " correct:"
				+ correct);

		request.setCallback(new StringCallback() {
			public void onCallback(String str) {
				cancelProgressDialog();
				try {
					JSONObject obj = new JSONObject(str);
					// Only stat 200 counts as success; a reply without stat reads as 0 through
					// optInt and takes the branch that shows the server's msg.
					if (obj.optInt("stat") == 200) {

						int id = obj.optInt("id");
						chooseEntity.setId(id);
						// The entity is published before finish(), so it is already set when the
						// activity closes.
						addEntity = chooseEntity;
						Trace.d("question id:" + id);
						finish();

					} else {
						Utils.showCenterMessage(obj.optString("msg"));
					}
				} catch (JSONException e) {
					// A reply that is not valid JSON is logged and answered with a generic retry
					// message.
					Trace.d("add question reply not parsed: " + e.getMessage());
					Utils.showCenterMessage("提交失败，请稍后重试");

				}
			}

			// A failed request only closes the dialog; the form keeps its contents so the user can
			// submit again.
			public void onFailure(AppException ex) {
				cancelProgressDialog();
			}
		});

		request.execute();

	}

	/**
	 * Checks run in order and stop at the first problem, showing one message: question, answer
	 * one, answer two, a chosen box, then every answer up to and including the chosen one. For
	 * example, choosePos 3 requires fields three and four but not five.
	 */
	private boolean checkAddQuestion() {
		if (questionEt.getText().toString().trim().length() <= 0) {
			Utils.showCenterMessage("请填写您的问题");
			return false;
		}

		if (answerFirstEt.getText().toString().trim().length() <= 0) {
			Utils.showCenterMessage("请填写选项一回答");
			return false;
		}

		if (answerSecondEt.getText().toString().trim().length() <= 0) {
			Utils.showCenterMessage("请填写选项二回答");
			return false;
		}

		if (choosePos < 0) {
			Utils.showCenterMessage("请选择您想要的答案");
			return false;
		}

		if (choosePos == 2) {
			if (answerThreeEt.getText().toString().trim().length() <= 0) {
				Utils.showCenterMessage("请填写选项三回答");
				return false;
			}
		}

		if (choosePos == 3) {

			if (answerThreeEt.getText().toString().trim().length() <= 0) {
				Utils.showCenterMessage("请填写选项三回答");
				return false;
			}

			if (answerFourEt.getText().toString().trim().length() <= 0) {
				Utils.showCenterMessage("请填写选项四回答");
				return false;
			}
		}

		if (choosePos == 4) {
			if (answerThreeEt.getText().toString().trim().length() <= 0) {
				Utils.showCenterMessage("请填写选项三回答");
				return false;
			}

			if (answerFourEt.getText().toString().trim().length() <= 0) {
				Utils.showCenterMessage("请填写选项四回答");
				return false;
			}

			if (answerFiveEt.getText().toString().trim().length() <= 0) {
				Utils.showCenterMessage("请填写选项五回答");
				return false;
			}
		}

		return true;
	}
}

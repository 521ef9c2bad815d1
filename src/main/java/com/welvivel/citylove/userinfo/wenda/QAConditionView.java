/*
 * Lists up to five questions in ChooseAnswerView rows, lets the user pick an answer for each, and
 * builds a string of their choices for submission. setSpouseEntities scrolls to the top, hides
 * every row, then shows one row per entity in order, and hides the add-question area once there
 * are five or more entities. commitAnswer then requires an answer on every visible row and joins
 * id and getCorrect() pairs from the matching list entries. The add button only forwards to
 * QaOperateListener.addQuestion.
 */
package com.welvivel.citylove.userinfo.wenda;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talvalia.utils.Utils;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.wenda.entity.ChooseSpouseEntity;

import java.util.ArrayList;

public class QAConditionView {

	public static final String INTENT_QA_KEY = "INTENT_QA_KEY";

	private LinearLayout qaAddQuestionLl;
	private Button addQuestionBtn;
	private ChooseAnswerView firstChooseLl;
	private ChooseAnswerView secondChooseLl;
	private ChooseAnswerView threeChooseLl;
	private ChooseAnswerView fourChooseLl;
	private ChooseAnswerView fiveChooseLl;
	private ScrollView scrollView;
	private QaOperateListener operateListener;
	
	/**
	 * The list last passed to setSpouseEntities; commitAnswer reads indices 0 to 4 to match the
	 * five rows.
	 */
	private ArrayList<ChooseSpouseEntity> spouseEntities;

	public interface QaOperateListener {
		public void addQuestion();
	}
	
	/**
	 * All five rows start hidden until setSpouseEntities shows the ones it needs.
	 */
	public QAConditionView(View view, QaOperateListener listener) {
		this.operateListener = listener;
		scrollView = (ScrollView) view.findViewById(R.id.qaScrollView);
		firstChooseLl = (ChooseAnswerView) view.findViewById(R.id.answerFirstLl);
		firstChooseLl.setVisibility(View.GONE);
		secondChooseLl = (ChooseAnswerView) view.findViewById(R.id.answerSecondLl);
		secondChooseLl.setVisibility(View.GONE);
		threeChooseLl = (ChooseAnswerView) view.findViewById(R.id.answerThreeLl);
		threeChooseLl.setVisibility(View.GONE);
		fourChooseLl = (ChooseAnswerView) view.findViewById(R.id.answerFourLl);
		fourChooseLl.setVisibility(View.GONE);
		fiveChooseLl = (ChooseAnswerView) view.findViewById(R.id.answerFiveLl);
		fiveChooseLl.setVisibility(View.GONE);
		
		qaAddQuestionLl = (LinearLayout) view.findViewById(R.id.qaLl);
		addQuestionBtn = (Button) view.findViewById(R.id.qaAddBtn);
		addQuestionBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (operateListener != null) {
					operateListener.addQuestion();
				}
			}
		});
	}

	public void setSpouseEntities(ArrayList<ChooseSpouseEntity> spouseEntities, ChooseAnswerView.OperateWendaListener listener) {
		this.scrollView.scrollTo(0, 0);
		// Rows from an earlier, longer list are hidden first; for example, showing two entities
		// after four leaves rows three and four hidden.
		resetWendaState();
		this.spouseEntities = spouseEntities;
		
		// Five or more entities fill all five rows, so the add-question area is hidden.
		if (spouseEntities.size() >= 5) {
			qaAddQuestionLl.setVisibility(View.GONE);
		} else {
			qaAddQuestionLl.setVisibility(View.VISIBLE);
		}
		
		if (spouseEntities != null && spouseEntities.size() > 0) {
			// Entities past the fifth have no row and are neither shown nor submitted.
			for (int i = 0; i < spouseEntities.size(); i++) {
				if (i == 0) {
					firstChooseLl.setVisibility(View.VISIBLE);
					firstChooseLl.setSpouseEntity(spouseEntities.get(i), listener);
				} else if (i == 1) {
					secondChooseLl.setVisibility(View.VISIBLE);
					secondChooseLl.setSpouseEntity(spouseEntities.get(i), listener);
				} else if (i == 2) {
					threeChooseLl.setVisibility(View.VISIBLE);
					threeChooseLl.setSpouseEntity(spouseEntities.get(i), listener);
				} else if (i == 3) {
					fourChooseLl.setVisibility(View.VISIBLE);
					fourChooseLl.setSpouseEntity(spouseEntities.get(i), listener);
				} else if (i == 4) {
					fiveChooseLl.setVisibility(View.VISIBLE);
					fiveChooseLl.setSpouseEntity(spouseEntities.get(i), listener);
				}
			}
		}
	}
	
	/**
	 * Returns comma-separated "id|correct" pairs, for example "12|1,15|0" for two rows, or null
	 * after showing a centred message when a visible row has no answer; a comma comes before every
	 * pair after the first, since rows are always filled in order from the first.
	 */
	public String commitAnswer() {
		String answerStr = null;
		if (isChooseAnswer()) {
			StringBuffer sb = new StringBuffer();
			if (firstChooseLl.getVisibility() == View.VISIBLE) {
				sb.append(spouseEntities.get(0).getId() + "");
				sb.append("|");
				sb.append(spouseEntities.get(0).getCorrect() + "");
			}
			
			if (secondChooseLl.getVisibility() == View.VISIBLE) {
				sb.append(",");
				sb.append(spouseEntities.get(1).getId() + "");
				sb.append("|");
				sb.append(spouseEntities.get(1).getCorrect() + "");
			}
			
			if (threeChooseLl.getVisibility() == View.VISIBLE) {
				sb.append(",");
				sb.append(spouseEntities.get(2).getId() + "");
				sb.append("|");
				sb.append(spouseEntities.get(2).getCorrect() + "");
			}
			
			if (fourChooseLl.getVisibility() == View.VISIBLE) {
				sb.append(",");
				sb.append(spouseEntities.get(3).getId() + "");
				sb.append("|");
				sb.append(spouseEntities.get(3).getCorrect() + "");
			}
			
			if (fiveChooseLl.getVisibility() == View.VISIBLE) {
				sb.append(",");
				sb.append(spouseEntities.get(4).getId() + "");
				sb.append("|");
				sb.append(spouseEntities.get(4).getCorrect() + "");
			}
			
			answerStr = sb.toString();
		} else {
			Utils.showCenterMessage("请选择您要的答案");
		}
		return answerStr;
	}

	/**
	 * Every visible question must have an answer chosen.
	 */
	private boolean isChooseAnswer() {
		if(firstChooseLl.getVisibility() == View.VISIBLE) {
			if (!firstChooseLl.isChooseAnswer()) {
				return false;
			}
		}
		
		if(secondChooseLl.getVisibility() == View.VISIBLE) {
			if (!secondChooseLl.isChooseAnswer()) {
				return false;
			}
		}
		
		if(threeChooseLl.getVisibility() == View.VISIBLE) {
			if (!threeChooseLl.isChooseAnswer()) {
				return false;
			}
		}
		
		if(fourChooseLl.getVisibility() == View.VISIBLE) {
			if (!fourChooseLl.isChooseAnswer()) {
				return false;
			}
		} 
		
		if(fiveChooseLl.getVisibility() == View.VISIBLE) {
			if (!fiveChooseLl.isChooseAnswer()) {
				return false;
			}
		}
		return true;
	}

	private void resetWendaState() {
		firstChooseLl.setVisibility(View.GONE);
		secondChooseLl.setVisibility(View.GONE);
		threeChooseLl.setVisibility(View.GONE);
		fourChooseLl.setVisibility(View.GONE);
		fiveChooseLl.setVisibility(View.GONE);
	}

}

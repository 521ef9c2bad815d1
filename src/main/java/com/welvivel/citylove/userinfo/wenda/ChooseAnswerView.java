/*
 * Shows one single-choice question with up to seven answer rows labelled A to G, and lets the user
 * mark one row as the correct answer. setSpouseEntity stores the entity and listener, then fills
 * the views through setViewData. A tap on an unchecked row records its index in the entity's
 * correct field, clears the other boxes and shows the chosen letter. A long press on the question
 * passes the entity to the listener for deletion. The rows start hidden and only appear once
 * setViewData has drawn an entity, so taps reach onClick only after an entity has been set.
 */
package com.welvivel.citylove.userinfo.wenda;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalia.utils.JsonParser;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.R;
import com.welvivel.citylove.userinfo.wenda.entity.ChooseSpouseEntity;

public class ChooseAnswerView extends LinearLayout implements View.OnClickListener,View.OnLongClickListener {
	/**
	 * Callbacks to the host: onSaveUpdate fires just before a new answer is stored, and
	 * onDelCurrWenda fires on a long press of the question.
	 */
	public interface OperateWendaListener{
		public void onDelCurrWenda(ChooseSpouseEntity spouseEntity);
		public void onSaveUpdate();
	}
	private Context context;
	private OperateWendaListener listener;

	/**
	 * Shared by onClick, onLongClick, isChooseAnswer and setViewData; onClick writes the chosen
	 * index into it directly.
	 */
	private ChooseSpouseEntity spouseEntity;
	private TextView questionTv;
	
	private TextView answerTv;
	
	private LinearLayout answerFirstLl;
	private TextView answerFirstTv;
	private CheckBox answerFirstCb;
	
	private LinearLayout answerSecondLl;
	private TextView answerSecondTv;
	private CheckBox answerSecondCb;
	
	private LinearLayout answerThreeLl;
	private TextView answerThreeTv;
	private CheckBox answerThreeCb;
	
	private LinearLayout answerFourLl;
	private TextView answerFourtv;
	private CheckBox answerFourCb;
	
	private LinearLayout answerFiveLl;
	private TextView answerFiveTv;
	private CheckBox answerFiveCb;
	
	private LinearLayout answerSixLl;
	private TextView answerSixTv;
	private CheckBox answerSixCb;
	
	private LinearLayout answerSevenLl;
	private TextView answerSevenTv;
	private CheckBox answerSevenCb;


	/**
	 * Each constructor stores the context before initView, because initView reads it to get the
	 * inflater.
	 */
	public ChooseAnswerView(Context context) {
		super(context);
		this.context=context;
		initView();
	}

	public ChooseAnswerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		initView();
	}

	public ChooseAnswerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context=context;
		initView();
	}

	public ChooseAnswerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		initView();
	}
	/**
	 * The listener is replaced on every call, even when the entity is null or has no question.
	 */
	public void setSpouseEntity(ChooseSpouseEntity spouseEntity,OperateWendaListener listener) {
		this.spouseEntity = spouseEntity;
		this.listener=listener;
		// setViewData runs only when a question is present; otherwise the views keep whatever an
		// earlier entity left in them, and the entity is just logged.
		if(spouseEntity!=null&&spouseEntity.getQuestion()!=null){
			Trace.d("entity:"+JsonParser.serializeToJson(spouseEntity));
			setViewData();
		}else if (spouseEntity!=null) {
			Trace.d("entity:"+JsonParser.serializeToJson(spouseEntity));
		}
	}
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout root gets no params from a parent; the code below
		// sets them before adding the view.
		View view = inflater.inflate(R.layout.qa_view, null);
		
		questionTv =(TextView)view.findViewById(R.id.wendaQuestionTv);
		questionTv.setOnLongClickListener(this);
		questionTv.setVisibility(View.VISIBLE);
		
		answerTv = (TextView) view.findViewById(R.id.chooseAnswerTv);
		// Three spaces fill the letter slot of the "chosen answer" text until an answer is known.
		answerTv.setText(Html.fromHtml(Utils.trans(R.string.choose_answer_str, "   ")));
		answerFirstLl =(LinearLayout)view.findViewById(R.id.itemAnswerFirstLl);
		// Every row starts hidden; setViewData shows only as many rows as the entity has answers.
		answerFirstLl.setVisibility(View.GONE);
		answerFirstLl.setOnClickListener(this);
		
		answerFirstCb =(CheckBox) view.findViewById(R.id.itemAnswerFirstCb);
		answerFirstTv = (TextView)view.findViewById(R.id.itemAnswerFirstTv);
		
		answerSecondLl = (LinearLayout)view.findViewById(R.id.itemAnswerSecondLl);
		answerSecondLl.setVisibility(View.GONE);
		answerSecondLl.setOnClickListener(this);
		
		answerSecondCb =(CheckBox) view.findViewById(R.id.itemAnswerSecondCb);
		answerSecondTv = (TextView)view.findViewById(R.id.itemAnswerSecondTv);
		
		answerThreeLl = (LinearLayout)view.findViewById(R.id.itemAnswerThreeLl);
		answerThreeLl.setVisibility(View.GONE);
		answerThreeLl.setOnClickListener(this);
		
		answerThreeCb =(CheckBox) view.findViewById(R.id.itemAnswerThreeCb);
		answerThreeTv = (TextView)view.findViewById(R.id.itemAnswerThreeTv);
		
		answerFourLl = (LinearLayout)view.findViewById(R.id.itemAnswerFourLl);
		answerFourLl.setVisibility(View.GONE);
		answerFourLl.setOnClickListener(this);
		
		answerFourCb =(CheckBox) view.findViewById(R.id.itemAnswerFourCb);
		answerFourtv = (TextView)view.findViewById(R.id.itemAnswerFourTv);
		
		answerFiveLl = (LinearLayout)view.findViewById(R.id.itemAnswerFiveLl);
		answerFiveLl.setVisibility(View.GONE);
		answerFiveLl.setOnClickListener(this);
		
		answerFiveCb =(CheckBox) view.findViewById(R.id.itemAnswerFiveCb);
		answerFiveTv = (TextView)view.findViewById(R.id.itemAnswerFiveTv);
		
		answerSixLl = (LinearLayout)view.findViewById(R.id.itemAnswerSixLl);
		answerSixLl.setVisibility(View.GONE);
		answerSixLl.setOnClickListener(this);
		
		answerSixCb =(CheckBox) view.findViewById(R.id.itemAnswerSixCb);
		answerSixTv = (TextView)view.findViewById(R.id.itemAnswerSixTv);
		
		answerSevenLl = (LinearLayout)view.findViewById(R.id.itemAnswerSevenLl);
		answerSevenLl.setVisibility(View.GONE);
		answerSevenLl.setOnClickListener(this);
		
		answerSevenCb =(CheckBox) view.findViewById(R.id.itemAnswerSevenCb);
		answerSevenTv = (TextView)view.findViewById(R.id.itemAnswerSevenTv);
		
		
		// Both width and height are set to fill this layout, because the inflated root has no
		// parent params of its own.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		
		addView(view);
	}

	@Override
	public void onClick(View v) {
		// Each of the seven cases follows the same pattern, with row index 0 to 6 and letter A to
		// G.
		switch(v.getId()){
		case R.id.itemAnswerFirstLl:
			
			// Tapping a row that is already checked does nothing, so an answer can be changed but
			// never cleared from here.
			if (!answerFirstCb.isChecked()) {
				if (listener!=null) {
					// The listener is told before the entity's correct value changes.
					listener.onSaveUpdate();
				}
				// The box is known to be unchecked here, so toggle always checks it.
				answerFirstCb.toggle();
				// The index is zero-based: the first row stores 0, the seventh stores 6.
				spouseEntity.setCorrect(0);
				//将其他全部设置为未选中
				answerSecondCb.setChecked(false);
				answerThreeCb.setChecked(false);
				answerFourCb.setChecked(false);
				answerFiveCb.setChecked(false);
				answerSixCb.setChecked(false);
				answerSevenCb.setChecked(false);
				
				// Replaces the placeholder with the chosen letter, here A for index 0.
				answerTv.setText(Html.fromHtml(Utils.trans(R.string.choose_answer_str, Character.valueOf('A'))));
			}
			
			break;
		case R.id.itemAnswerSecondLl:
			if (!answerSecondCb.isChecked()) {
				if (listener!=null) {
					listener.onSaveUpdate();
				}
				answerSecondCb.toggle();
				spouseEntity.setCorrect(1);
				//将其他全部设置为未选中
				
				answerFirstCb.setChecked(false);
				answerThreeCb.setChecked(false);
				answerFourCb.setChecked(false);
				answerFiveCb.setChecked(false);
				answerSixCb.setChecked(false);
				answerSevenCb.setChecked(false);
				
				answerTv.setText(Html.fromHtml(Utils.trans(R.string.choose_answer_str, Character.valueOf('B'))));
			}
			break;
		case R.id.itemAnswerThreeLl:
			if (!answerThreeCb.isChecked()) {
				if (listener!=null) {
					listener.onSaveUpdate();
				}
				answerThreeCb.toggle();
				spouseEntity.setCorrect(2);
				//将其他全部设置为未选中
				
				answerFirstCb.setChecked(false);
				answerSecondCb.setChecked(false);
				answerFourCb.setChecked(false);
				answerFiveCb.setChecked(false);
				answerSixCb.setChecked(false);
				answerSevenCb.setChecked(false);
				
				answerTv.setText(Html.fromHtml(Utils.trans(R.string.choose_answer_str, Character.valueOf('C'))));
			}
			break;
		case R.id.itemAnswerFourLl:
			if (!answerFourCb.isChecked()) {
				if (listener!=null) {
					listener.onSaveUpdate();
				}
				answerFourCb.toggle();
				spouseEntity.setCorrect(3);
				//将其他全部设置为未选中
				
				answerFirstCb.setChecked(false);
				answerSecondCb.setChecked(false);
				answerThreeCb.setChecked(false);
				answerFiveCb.setChecked(false);
				answerSixCb.setChecked(false);
				answerSevenCb.setChecked(false);
				
				answerTv.setText(Html.fromHtml(Utils.trans(R.string.choose_answer_str, Character.valueOf('D'))));
			}
			break;
		case R.id.itemAnswerFiveLl:
			if (!answerFiveCb.isChecked()) {
				if (listener!=null) {
					listener.onSaveUpdate();
				}
				answerFiveCb.toggle();
				spouseEntity.setCorrect(4);
				//将其他全部设置为未选中
				
				answerFirstCb.setChecked(false);
				answerSecondCb.setChecked(false);
				answerThreeCb.setChecked(false);
				answerFourCb.setChecked(false);
				answerSixCb.setChecked(false);
				answerSevenCb.setChecked(false);
				
				answerTv.setText(Html.fromHtml(Utils.trans(R.string.choose_answer_str, Character.valueOf('E'))));
			}
			break;
		case R.id.itemAnswerSixLl:
			if (!answerSixCb.isChecked()) {
				if (listener!=null) {
					listener.onSaveUpdate();
				}
				answerSixCb.toggle();
				spouseEntity.setCorrect(5);
				//将其他全部设置为未选中
				
				answerFirstCb.setChecked(false);
				answerSecondCb.setChecked(false);
				answerThreeCb.setChecked(false);
				answerFourCb.setChecked(false);
				answerFiveCb.setChecked(false);
				answerSevenCb.setChecked(false);
				
				answerTv.setText(Html.fromHtml(Utils.trans(R.string.choose_answer_str, Character.valueOf('F'))));
			}
			break;
		case R.id.itemAnswerSevenLl:
			if (!answerSevenCb.isChecked()) {
				if (listener!=null) {
					listener.onSaveUpdate();
				}
				answerSevenCb.toggle();
				spouseEntity.setCorrect(6);
				//将其他全部设置为未选中
				
				answerFirstCb.setChecked(false);
				answerSecondCb.setChecked(false);
				answerThreeCb.setChecked(false);
				answerFourCb.setChecked(false);
				answerFiveCb.setChecked(false);
				answerSixCb.setChecked(false);
				
				answerTv.setText(Html.fromHtml(Utils.trans(R.string.choose_answer_str, Character.valueOf('G'))));
			}
			break;
		}
	}
	/**
	 * The current entity, null or not, goes to the listener, which decides whether to delete it.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (listener!=null) {
			
			listener.onDelCurrWenda(spouseEntity);
			
		}
		// Returning false reports the long press as not consumed.
		return false;
	}
	/**
	 * 如果spouseEntity的correct不为-1，则认为是选择过了
	 */
	public boolean isChooseAnswer(){
		// Any value of 0 or more counts as chosen, including values above 6 that have no row. A
		// null entity makes this throw, so call it only after setSpouseEntity has been given one.
		if (spouseEntity.getCorrect() >= 0) {
			return true;
		}
		return false;
	}
	/**
	 * Draws the entity's question, its marked answer and its answer rows, after wiping what an
	 * earlier entity left.
	 */
	private void setViewData(){
		if (questionTv==null) {
			return ;
		}
		// Clearing first means the toggle calls below always check a box, and rows beyond the new
		// answer count stay hidden.
		resetChooseAnswerState();
		// A memo with visible characters takes the place of the question text; a memo of only
		// spaces falls back to the question.
		if (spouseEntity.getMemo()!=null&&spouseEntity.getMemo().trim().length()>0) {
			questionTv.setText(spouseEntity.getMemo());
		}else {
			questionTv.setText(spouseEntity.getQuestion());
		}
		if (spouseEntity.getCorrect() >= 0) {
			// Values above 6 match no case, so no box is checked, yet the letter below is still
			// computed.
			switch (spouseEntity.getCorrect()) {
			case 0:
				answerFirstCb.toggle();
				break;
			case 1:
				answerSecondCb.toggle();
				break;
			case 2:
				answerThreeCb.toggle();
				break;
			case 3:
				answerFourCb.toggle();
				break;
			case 4:
				answerFiveCb.toggle();
				break;
			case 5:
				answerSixCb.toggle();
				break;
			case 6:
				answerSevenCb.toggle();
				break;
			default:
				break;
			}
			// The letter is 65 plus the index as a char: a correct value of 2 gives 67, which is
			// 'C'.
			answerTv.setText(Html.fromHtml(Utils.trans(R.string.choose_answer_str, Character.valueOf((char) (65+spouseEntity.getCorrect())))));
		}else {
			// With no answer chosen, the letter slot is filled with an empty string.
			answerTv.setText(Html.fromHtml(Utils.trans(R.string.choose_answer_str, "")));
			Trace.d("correct:"+spouseEntity.getCorrect());
		}
		// A null or empty answer list leaves every row hidden after the reset.
		if(spouseEntity.getAnswers()!=null&&spouseEntity.getAnswers().size()>0){
			// Only indexes 0 to 6 have rows; any answers past the seventh are skipped.
			for (int i = 0; i < spouseEntity.getAnswers().size(); i++) {
				if (i==0) {
					answerFirstLl.setVisibility(View.VISIBLE);
					// The label is the row letter, a space, then the answer text. For example,
					// index 1 with answer "Yes" gives "B Yes".
					answerFirstTv.setText((char) (i+65)+" "+spouseEntity.getAnswers().get(i));
				}else if(i==1){
					answerSecondLl.setVisibility(View.VISIBLE);
					answerSecondTv.setText((char) (i+65)+" "+spouseEntity.getAnswers().get(i));
				}else if(i==2){
					answerThreeLl.setVisibility(View.VISIBLE);
					answerThreeTv.setText((char) (i+65)+" "+spouseEntity.getAnswers().get(i));
				}else if (i==3) {
					answerFourLl.setVisibility(View.VISIBLE);
					answerFourtv.setText((char) (i+65)+" "+spouseEntity.getAnswers().get(i));
				}else if (i==4) {
					answerFiveLl.setVisibility(View.VISIBLE);
					answerFiveTv.setText((char) (i+65)+" "+spouseEntity.getAnswers().get(i));
				}else if (i==5) {
					answerSixLl.setVisibility(View.VISIBLE);
					answerSixTv.setText((char) (i+65)+" "+spouseEntity.getAnswers().get(i));
				}else if (i==6) {
					answerSevenLl.setVisibility(View.VISIBLE);
					answerSevenTv.setText((char) (i+65)+" "+spouseEntity.getAnswers().get(i));
				}
				
			}
			
		}
	}
	/**
	 * Unchecks all seven boxes and hides all seven rows, so setViewData can redraw from a blank
	 * state.
	 */
	private void resetChooseAnswerState(){
		answerFirstCb.setChecked(false);
		answerSecondCb.setChecked(false);
		answerThreeCb.setChecked(false);
		answerFourCb.setChecked(false);
		answerFiveCb.setChecked(false);
		answerSixCb.setChecked(false);
		answerSevenCb.setChecked(false);
		
		answerFirstLl.setVisibility(View.GONE);
		answerSecondLl.setVisibility(View.GONE);
		answerThreeLl.setVisibility(View.GONE);
		answerFourLl.setVisibility(View.GONE);
		answerFiveLl.setVisibility(View.GONE);
		answerSixLl.setVisibility(View.GONE);
		answerSevenLl.setVisibility(View.GONE);
	}
	
}

/*
 * Holds one quiz question with its options, its memo and the index of the right option. Each field
 * has a plain getter and setter with no checks, so nothing keeps correct inside the range of
 * answers.
 */
package com.welvivel.citylove.userinfo.wenda.entity;

import java.util.ArrayList;

/**
 * 择偶问答中的一道题。answers 为各选项，correct 为正确选项的下标(从 0 开始)。
 */
public class ChooseSpouseEntity {
	private int id;
	private String question;
	private ArrayList<String> answers;
	/**
	 * The range is not checked here: with three options only 0, 1 or 2 can be passed to
	 * answers.get(correct), so callers must check.
	 */
	private int correct;
	private String memo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public ArrayList<String> getAnswers() {
		return answers;
	}

	public void setAnswers(ArrayList<String> answers) {
		this.answers = answers;
	}

	public int getCorrect() {
		return correct;
	}

	public void setCorrect(int correct) {
		this.correct = correct;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}

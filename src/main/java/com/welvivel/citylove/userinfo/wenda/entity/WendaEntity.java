/*
 * Plain holder of one question and its options; setAnswers keeps the given list itself, so later
 * changes to that list show through getAnswers.
 */
package com.welvivel.citylove.userinfo.wenda.entity;

import java.util.ArrayList;

/**
 * 聊天中的一道问答题及其各选项。
 */
public class WendaEntity {
	private String question;
	private ArrayList<String> answers;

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
}

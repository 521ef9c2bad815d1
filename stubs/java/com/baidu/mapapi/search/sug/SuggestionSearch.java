/*
 * Stand-in for the Baidu map SDK's SuggestionSearch. The app creates one, registers its listener
 * and destroys it, but never asks for suggestions, so the stand-in has no request to answer.
 */
package com.baidu.mapapi.search.sug;

public class SuggestionSearch {
	private OnGetSuggestionResultListener listener;

	private SuggestionSearch() {
	}

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		listener = null;
	}
}

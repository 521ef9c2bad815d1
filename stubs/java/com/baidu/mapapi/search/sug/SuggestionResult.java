/*
 * Stand-in for the Baidu map SDK's SuggestionResult: the suggested keywords for a partly typed
 * place name.
 */
package com.baidu.mapapi.search.sug;

import java.util.List;

public class SuggestionResult {
	private List<SuggestionInfo> allSuggestions;

	public List<SuggestionInfo> getAllSuggestions() {
		return allSuggestions;
	}

	public static class SuggestionInfo {
		public String key;
		public String city;
		public String district;
	}
}

/*
 * Searches a view tree depth-first for a TextView whose text contains the given string, and stops
 * at the first match.
 */
package com.welvivel.citylove.myinfo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** whether a view shows a text */
class AppHostTexts {
	static boolean contains(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (contains(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}

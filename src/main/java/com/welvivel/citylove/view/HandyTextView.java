/*
 * A TextView subclass that adds no behaviour; its three constructors only pass through, so it
 * works from code or XML.
 */
package com.welvivel.citylove.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 列表对话框里的文字项（listitem_dialog 中的文字）。
 */
public class HandyTextView extends TextView {

	public HandyTextView(Context context) {
		super(context);
	}

	public HandyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HandyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

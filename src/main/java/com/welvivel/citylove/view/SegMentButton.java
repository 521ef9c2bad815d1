package com.welvivel.citylove.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * 分段按钮（开/关）
 * A horizontal RadioGroup whose RadioButtons show as side-by-side segments: the radio circle is
 * removed, the texts are centred and the checked segment is drawn highlighted.
 */
public class SegMentButton extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

	private static final int COLOR_CHECKED = 0xffff6f8f;
	private static final int COLOR_NORMAL = 0xffeeeeee;

	private OnCheckedChangeListener outListener;

	public SegMentButton(Context context) {
		super(context);
		init();
	}

	public SegMentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		super.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof RadioButton) {
				RadioButton rb = (RadioButton) child;
				rb.setButtonDrawable(null);
				rb.setGravity(Gravity.CENTER);
			}
		}
		updateSegments();
	}

	/**
	 * The listener is kept here, so the segments are recoloured before it is told of the change.
	 */
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		outListener = listener;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		updateSegments();
		if (outListener != null) {
			outListener.onCheckedChanged(group, checkedId);
		}
	}

	private void updateSegments() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof RadioButton) {
				child.setBackgroundColor(((RadioButton) child).isChecked() ? COLOR_CHECKED : COLOR_NORMAL);
			}
		}
	}
}

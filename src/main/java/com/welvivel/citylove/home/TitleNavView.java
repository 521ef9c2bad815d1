/*
 * Wires the title bar widgets found inside a given view and forwards their clicks to a
 * TitleListener. The constructor flags decide whether the back button and right image are shown; a
 * hidden back button gets no click handler. Calling setSegMentVisible swaps the title text for a
 * segmented radio group. Checks in that group then reach a SquareTypeListener as type 1 or 2. The
 * right image and the right text button both report through the same onTopRightEvent.
 */
package com.welvivel.citylove.home;

import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivel.citylove.R;

/**
 * 标题栏设置专用类
 * 
 */

public class TitleNavView implements OnCheckedChangeListener {
	/**
	 * Set once in the constructor and read at click time by every handler, including those added
	 * later by setRightResId and setRightBtnText.
	 */
	private TitleListener listener;
	private Button topLeftBtn, topRightBtn;
	private RelativeLayout contentLayout;
	private TextView titleNameTv;
	private ImageView topRightImg;
	private SegmentedRadioGroup segmentedRadioGroup;
	private static final int SCROLL_NOTICE = 100;
	private static final int REMOVE_NOTICE = 101;
	private static final int CLOSE_PROGRESS = 102;

	public TitleNavView(final View view, String title, TitleListener listener,
			boolean isShowLeftBtn, boolean isShowRight) {
		this.listener = listener;

		topLeftBtn = (Button) view.findViewById(R.id.back);
		topRightBtn = (Button) view.findViewById(R.id.topRightBtn);
		contentLayout = (RelativeLayout) view.findViewById(R.id.contentLayout);
		titleNameTv = (TextView) view.findViewById(R.id.title);
		topRightImg = (ImageView) view.findViewById(R.id.topRightImg);
		segmentedRadioGroup = (SegmentedRadioGroup) view
				.findViewById(R.id.segment_text);
		// The group is hidden and button_one is checked before any check listener is attached. So
		// this first selection never triggers onChangeSquareType.
		segmentedRadioGroup.setVisibility(View.GONE);
		((RadioButton) view.findViewById(R.id.button_one)).setChecked(true);
		if (isShowLeftBtn) {
			topLeftBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TitleNavView.this.listener.onBack();
				}
			});
			topLeftBtn.setVisibility(View.VISIBLE);
		} else {
			topLeftBtn.setVisibility(View.GONE);
		}

		if (isShowRight) {
			topRightImg.setVisibility(View.VISIBLE);
			topRightImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TitleNavView.this.listener.onTopRightEvent();
				}
			});
		} else {
			topRightImg.setVisibility(View.GONE);
		}
		// A null title keeps whatever text the layout already holds.
		if (title != null) {
			titleNameTv.setText(title);
		}

	}

	public void setTitle(String title) {
		// Null title or missing view is ignored silently; updateTitle below does neither check.
		if (title == null || titleNameTv == null) {
			return;
		}
		titleNameTv.setText(title);
	}

	/**
	 * Squares type callbacks start only after this call, because the group has no check listener
	 * until here. The title text is hidden so the group takes its place.
	 */
	public void setSegMentVisible(SquareTypeListener squareTypeListener) {
		titleNameTv.setVisibility(View.GONE);
		segmentedRadioGroup.setVisibility(View.VISIBLE);
		this.squareTypeListener = squareTypeListener;
		segmentedRadioGroup.setOnCheckedChangeListener(this);
	}

	private SquareTypeListener squareTypeListener;

	public interface SquareTypeListener {
		void onChangeSquareType(int type);
	}

	/**
	 * 该方法是关于checkedChanged回调接口
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only checks from the segmented group count: button_one maps to type 1, button_two to
		// type 2, and any other id is ignored.
		if (group == segmentedRadioGroup) {
			if (checkedId == R.id.button_one) {
				squareTypeListener.onChangeSquareType(1);
			} else if (checkedId == R.id.button_two) {
				squareTypeListener.onChangeSquareType(2);
			}
		}
	}

	public void updateTitle(String nickName) {
		titleNameTv.setText(nickName);
	}

	public void setLeftResId(int resId) {
		topLeftBtn.setBackgroundResource(resId);
	}

	/**
	 * 设置右侧图标
	 * 
	 * @param resId
	 */
	public void setRightResId(int resId) {
		topRightImg.setBackgroundResource(resId);
		topRightImg.setVisibility(View.VISIBLE);
		// Each call sets a fresh listener on the image, replacing the previous one, so repeated
		// calls still give one onTopRightEvent per click.
		topRightImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TitleNavView.this.listener.onTopRightEvent();
			}
		});
	}

	public void setRightGone() {
		if (topRightImg != null) {
			topRightImg.setVisibility(View.GONE);
		}
	}

	public void setRightBtnText(String text) {
		topRightBtn.setVisibility(View.VISIBLE);
		topRightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TitleNavView.this.listener.onTopRightEvent();
			}
		});
		// Resource 0 clears the background so the button shows only the given text.
		topRightBtn.setBackgroundResource(0);
		topRightBtn.setText(text);
	}

	public void setTitleBgTrans() {
		if (contentLayout != null)
			contentLayout.setBackgroundColor(Color.TRANSPARENT);
	}

	public interface TitleListener {
		void onBack();

		void onTopRightEvent();
	}

}

package com.welvivel.citylove.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 左右开关按钮
 * LEFT is off and RIGHT is on. A click flips the state, redraws and reports the new state to
 * the listener. The two texts are drawn on the track, the left one while the state is RIGHT and
 * the right one while it is LEFT, i.e. on the side the thumb does not cover.
 */
public class SwitcherButton extends View implements View.OnClickListener {

	public enum SwitcherButtonState {
		LEFT, RIGHT
	}

	public interface onSwitcherButtonClickListener {
		void onClick(SwitcherButtonState currentState);
	}

	private static final int WIDTH_DIP = 56;
	private static final int HEIGHT_DIP = 30;
	private static final int COLOR_ON = 0xff4cd964;
	private static final int COLOR_OFF = 0xffcccccc;

	private SwitcherButtonState state;
	private String leftText;
	private String rightText;
	private onSwitcherButtonClickListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final float density;

	public SwitcherButton(Context context, SwitcherButtonState state, String leftText, String rightText) {
		super(context);
		this.state = state;
		this.leftText = leftText;
		this.rightText = rightText;
		density = context.getResources().getDisplayMetrics().density;
		setClickable(true);
		setOnClickListener(this);
	}

	public void setOnSwitcherButtonClickListener(onSwitcherButtonClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (WIDTH_DIP * density), widthMeasureSpec),
				resolveSize((int) (HEIGHT_DIP * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();
		float radius = h / 2;
		boolean isRight = state == SwitcherButtonState.RIGHT;
		// 轨道
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isRight ? COLOR_ON : COLOR_OFF);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, radius, radius, paint);
		// 滑块
		float pad = 2 * density;
		float cx = isRight ? w - radius : radius;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, radius, radius - pad, paint);
		// 文字画在滑块的另一边
		String text = isRight ? leftText : rightText;
		if (text != null && text.length() > 0) {
			paint.setTextSize(12 * density);
			paint.setTextAlign(Paint.Align.CENTER);
			float tx = isRight ? (w - h) / 2 : h + (w - h) / 2;
			float ty = radius - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(text, tx, ty, paint);
		}
	}

	@Override
	public void onClick(View v) {
		state = state == SwitcherButtonState.LEFT ? SwitcherButtonState.RIGHT : SwitcherButtonState.LEFT;
		invalidate();
		if (listener != null) {
			listener.onClick(state);
		}
	}
}

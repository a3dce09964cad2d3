/*
 * A compound button drawn entirely by hand: a rounded track and a white knob. The knob's side and
 * the track colour follow isChecked, and CompoundButton handles toggling on click.
 */
package com.gallazo.bbt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：点击切换，开为绿色轨道、滑块在右，关为灰色轨道、滑块在左。
 */
public class SwitchButton extends CompoundButton {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Makes taps toggle the checked state through CompoundButton.
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		// The default size is 50 by 30 dp, which is 150 by 90 px at density 3, unless the parent
		// sets a size.
		setMeasuredDimension(resolveSize((int) (50 * d), widthMeasureSpec),
				resolveSize((int) (30 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Using half the height as the corner radius makes both ends of the track full
		// semicircles.
		float w = getWidth(), h = getHeight(), r = h / 2;
		mRect.set(0, 0, w, h);
		mPaint.setColor(isChecked() ? Color.rgb(76, 217, 100) : Color.rgb(204, 204, 204));
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		// The knob's radius is 2 px less than half the height, which leaves a thin rim of track
		// around it.
		canvas.drawCircle(isChecked() ? w - r : r, r, r - 2, mPaint);
	}
}

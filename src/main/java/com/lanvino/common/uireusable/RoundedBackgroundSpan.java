/*
 * Chip-style span: background and text colours are resolved once from resources, getSize reserves
 * the text's width plus padding, and draw paints a rounded rectangle over that width and then the
 * text on top.
 */
package com.lanvino.common.uireusable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text on a rounded background, like a chip (e.g. the participants of a group chat).
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
	private final int mBackgroundColor;
	private final int mTextColor;
	private final float mRadius;

	public RoundedBackgroundSpan(Context context, int backgroundColorResId, int textColorResId) {
		mBackgroundColor = context.getResources().getColor(backgroundColorResId);
		mTextColor = context.getResources().getColor(textColorResId);
		// 4 dp in pixels (density 2.0 gives 8 px), used both as corner radius and as padding on
		// each side.
		mRadius = 4 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		// Uses the same width formula as draw, so the space reserved matches the background; for
		// example, 100 px of text with an 8 px radius takes 116 px.
		return Math.round(paint.measureText(text, start, end) + 2 * mRadius);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		float width = paint.measureText(text, start, end) + 2 * mRadius;
		paint.setColor(mBackgroundColor);
		canvas.drawRoundRect(new RectF(x, top, x + width, bottom), mRadius, mRadius, paint);
		paint.setColor(mTextColor);
		canvas.drawText(text, start, end, x + mRadius, y, paint);
	}
}

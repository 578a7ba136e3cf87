package com.lanvino.voip.ui.contacts;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Test-only: text grows with the text size, as on a device (Robolectric's legacy Paint measures every
 * glyph as 1 px wide and 0 px high, so the index letters view never finds its text size).
 */
@Implements(Paint.class)
public class MeasuringPaint extends ShadowPaint {

	@RealObject
	private Paint mPaint;

	@Implementation
	protected void getTextBounds(char[] text, int index, int count, Rect bounds) {
		float size = mPaint.getTextSize();
		bounds.set(0, (int) -size, (int) (count * size * 0.6f), 0);
	}

	@Implementation
	protected float measureText(char[] text, int index, int count) {
		return count * mPaint.getTextSize() * 0.6f;
	}
}

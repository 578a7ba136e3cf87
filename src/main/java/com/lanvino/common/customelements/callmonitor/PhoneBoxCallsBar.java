/*
 * Draws the calls of a phone box as a horizontal bar of equal-width segments, one per call,
 * coloured by call state, with the focused segment at full height and the others at half height.
 * setCalls merges the call list and rebuilds the segments from the current view size,
 * onSizeChanged rebuilds them with the new size, and onDraw paints only what the segments already
 * hold. Focus is kept both as mFocus and as a flag on each segment.
 */
package com.lanvino.common.customelements.callmonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lanvino.common.controller.callmonitor.data.EPhoneBoxCallState;
import com.lanvino.common.controller.callmonitor.data.PhoneBoxCall;

import java.util.ArrayList;
import java.util.List;

/**
 * A progress bar showing calls for phone box.
 */
public class PhoneBoxCallsBar extends View {

  private Paint mPaint;
  private List<PhoneBoxCall> mCalls;
  private List<Line> mLines;
  /**
   * Index passed to setCalls; setFocus changes only the segment flags and leaves this value as it
   * was.
   */
  private int mFocus;

  public PhoneBoxCallsBar(Context context) {
    super(context);
    initialize();
  }

  public PhoneBoxCallsBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public PhoneBoxCallsBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  /**
   * Initialize the paint, lines and calls.
   */
  private void initialize() {
    mPaint = new Paint();
    mLines = new ArrayList<Line>();
    mCalls = new ArrayList<PhoneBoxCall>();
    mFocus = -1;
    setWillNotDraw(false);
  }

  /**
   * Reads the segment flags rather than mFocus and returns the first focused index, or -1.
   */
  public int getFocus() {
    if (mLines.size() != 0) {
      for (int i = 0; i < mLines.size(); i++) {
        if (mLines.get(i).focused) {
          return i;
        }
      }
      return -1;
    } else {
      return -1;
    }
  }

  @Override
  @SuppressLint("DrawAllocation")
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Layout preview: four sample calls with the second one focused, so the editor shows a
    // populated bar.
    if (isInEditMode()) {
      initialize();

      PhoneBoxCall call1 = new PhoneBoxCall(1, EPhoneBoxCallState.INCOMING, "", "", "", "", "");
      PhoneBoxCall call2 = new PhoneBoxCall(2, EPhoneBoxCallState.ACTIVE_LOCAL, "", "", "", "", "");
      PhoneBoxCall call3 = new PhoneBoxCall(3, EPhoneBoxCallState.ACTIVE_REMOTE, "", "", "", "", "");
      PhoneBoxCall call4 = new PhoneBoxCall(4, EPhoneBoxCallState.PARKED, "", "", "", "", "");

      List<PhoneBoxCall> calls = new ArrayList<PhoneBoxCall>();
      calls.add(call1);
      calls.add(call2);
      calls.add(call3);
      calls.add(call4);

      setCalls(calls, 1, true);
    }

    // Fewer than two segments draws nothing, so a single call leaves the bar blank.
    if (mLines.size() >= 2) {
      for (int i = 0; i < mLines.size(); i++) {
        mPaint.setColor(mLines.get(i).color);
        canvas.drawRect(mLines.get(i).rect, mPaint);
      }
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Passes the stored list back in; every call is already contained, so only the geometry is
    // recomputed for the new size.
    setCalls(mCalls, mFocus, false);
  }

  public void setCalls(List<PhoneBoxCall> calls, int focus, boolean reset) {
    mLines.clear();

    if (reset) {
      mCalls.clear();
    }
    // Without reset, calls already held keep their positions, and new ones, matched by equals, are
    // appended.
    for (int i = 0; i < calls.size(); i++) {
      if (!mCalls.contains(calls.get(i))) {
        mCalls.add(calls.get(i));
      }
    }

    this.mFocus = focus;

    if (mCalls == null || mCalls.size() == 0) {
      // With no calls the lines stay empty and a redraw clears any previous segments.
      setFocus(-1);
      invalidate();
    } else {
      // Integer division can leave a remainder, which the last segment takes. Example: width 100
      // and three calls give step 33 and segments 0-33, 33-66 and 66-100; with height 40, a
      // focused segment starts at y 0 and the others at y 20.
      int step = getWidth() / mCalls.size();
      int halfHeight = getHeight() / 2;
      for (int i = 0; i < mCalls.size(); i++) {
        PhoneBoxCall call = mCalls.get(i);
        Line line = new Line();
        int height;
        if (i == mFocus) {
          line.focused = true;
          height = getHeight();
        } else {
          line.focused = false;
          height = halfHeight;
        }
        if (call.getState() == EPhoneBoxCallState.UNAVAILABLE) {
          line.color = Color.WHITE;
        } else {
          line.color = call.getState().getBarColor();
        }
        int right = i == mCalls.size() - 1 ? getWidth() : (i + 1) * step;
        line.rect = new Rect(i * step, getHeight() - height, right, getHeight());
        mLines.add(line);
      }

      invalidate();
    }
  }

  public void setFocus(int focus) {
    // Out-of-range values, -1 included, are ignored. Only the flags change: heights and drawing
    // stay as setCalls left them until it runs again.
    if (focus != -1 && focus <= mLines.size() - 1 && focus >= 0) {
      for (int i = 0; i < mLines.size(); i++) {
        mLines.get(i).focused = i == focus;
      }
    }
  }

  /**
   * One drawable segment: its rectangle, fill colour and focus flag.
   */
  private class Line {
    public Rect rect;
    public int color;
    public boolean focused;
  }
}

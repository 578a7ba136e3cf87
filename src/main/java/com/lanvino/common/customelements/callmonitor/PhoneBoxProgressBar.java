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

/**
 * A progress bar for PhoneBox.
 */
public class PhoneBoxProgressBar extends View {

  private Paint mPaint;
  private Rect mForeground;
  private int mProgress = 40;
  private PhoneBoxCall mCall;
  private boolean mIsStatic;
  private int mStaticColor = Color.LTGRAY;
  private int mRingingDuration = 20; // in seconds

  public PhoneBoxProgressBar(Context context) {
    super(context);
    initialize();
  }

  public PhoneBoxProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public PhoneBoxProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  /**
   * Get background color depending on call state and progress value.
   *
   * @return Incoming bar color once half of the ringing duration has passed, white otherwise.
   */
  private int getBackgroundColor() {
    // During ringing the colours switch at the half-way point. The first half draws the incoming
    // colour over white; the second half draws red over the incoming colour.
    if (!mIsStatic && mProgress >= (mRingingDuration / 2)) {
      return EPhoneBoxCallState.INCOMING.getBarColor();
    } else {
      return Color.WHITE;
    }
  }

  /**
   * Get color of current state.
   *
   * @return Color according to call state.
   */
  private int getForegroundColor() {
    if (mIsStatic) {
      return mStaticColor;
    } else if (mProgress < (mRingingDuration / 2)) {
      return EPhoneBoxCallState.INCOMING.getBarColor();
    } else {
      return Color.RED;
    }
  }

  /**
   * Get filled bar size depending on progress value and view height.
   *
   * @return Appropriate size in pixels.
   */
  private int getSize() {
    int size;
    if (mIsStatic || mProgress >= mRingingDuration) {
      size = getHeight();
    } else {
      // setRingingTimerInterval keeps the duration even and at least 2, so step is never zero. The
      // bar fills twice while ringing. Example: duration 20 and progress 15 give 5/10, which is
      // half height.
      int step = (mRingingDuration / 2);
      size = (int) (((float) (mProgress % step) / step) * getHeight());
    }
    return size;
  }

  /**
   * Initialize the paint and the foreground rectangle.
   */
  private void initialize() {
    mPaint = new Paint();
    // In the constructors the height is still 0, so the rectangle is empty until setCall or
    // refresh rebuilds it.
    mForeground = new Rect(0, getHeight() - getSize(), getWidth(), getHeight());
    setWillNotDraw(false);
  }

  @SuppressWarnings("UnusedDeclaration")
  public PhoneBoxCall getCall() {
    return mCall;
  }

  @Override
  @SuppressLint("DrawAllocation")
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (isInEditMode()) {
      initialize();
    }

    canvas.drawColor(getBackgroundColor());

    mPaint.setColor(getForegroundColor());
    canvas.drawRect(mForeground, mPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int width = 0;
    int height = 0;

    // In UNSPECIFIED mode the dimension is measured as 0.
    if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
      width = widthSize;
    }

    if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
      height = heightSize;
    }

    setMeasuredDimension(width, height);
  }

  /**
   * Refresh progress bar with current call duration in milliseconds. Set color of the bar depending on call's duration.
   *
   * @param callDuration Call duration in milliseconds.
   */
  public void refresh(int callDuration) {
    // Milliseconds are truncated to whole seconds. Once ringing passes the duration, progress is
    // clamped and the rectangle is neither rebuilt nor redrawn, so the last frame stays.
    mProgress = callDuration / 1000;
    if (!mIsStatic && (mProgress > mRingingDuration)) {
      mProgress = mRingingDuration;
    } else {
      mForeground = new Rect(0, getHeight() - getSize(), getWidth(), getHeight());
      invalidate();
    }
  }

  /**
   * Set a call to this progress bar.
   *
   * @param call
   *         PhoneBox call, which will be monitored using this progress bar.
   */
  public void setCall(PhoneBoxCall call) {
    mCall = call;
    // Any state other than incoming shows a static, full-height bar in that state's colour.
    if (mCall.getState() != EPhoneBoxCallState.INCOMING) {
      mIsStatic = true;
      mProgress = mRingingDuration;
      mStaticColor = mCall.getState().getBarColor();
    } else {
      mIsStatic = false;
      mProgress = (int) (mCall.getCallDuration() / 1000);
    }
    mForeground = new Rect(0, getHeight() - getSize(), getWidth(), getHeight());
    invalidate();
  }


  /**
   * Customize the ringing duration.
   * @param secs Ringing duration in seconds, raised to at least 2 and rounded up to an even value.
   */
  public void setRingingTimerInterval(int secs) {
    // Example: 1 becomes 2 and 5 becomes 6.
    if (secs < 2) {
      secs = 2;
    }
    else if (secs % 2 != 0) {
        secs = secs + 1;
    }

    mRingingDuration = secs;
  }
}

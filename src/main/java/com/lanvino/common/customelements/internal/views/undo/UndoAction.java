/*
 * A bar that shows a message and an undo button and slides in and out by animating its
 * translationY. show animates it up; when that animation ends, a timer hides it after mDuration
 * milliseconds. The timer fires on its own thread and posts hide back through mHandler. hide
 * animates the bar down and reports onUndoHidden unless the button was clicked, in which case
 * onClick reports onUndoClicked instead. Setters only store values; updateContents applies them to
 * the child views that onFinishInflate creates, so those views must exist before it runs.
 */
package com.lanvino.common.customelements.internal.views.undo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class UndoAction extends RelativeLayout implements View.OnClickListener
{
	private static final String TAG = UndoAction.class.getSimpleName();
	
	/**
	 * These defaults are replaced by the styled attributes read in init.
	 */
	private String mButtonText = "UNDO";
	private String mMessageText = "We forgot to put the message here";
	/**
	 * Milliseconds the bar stays up after the show animation ends.
	 */
	private int mDuration = 5000;
	
	/* colors */
	private int mBackgroundColor        = Color.DKGRAY;
	private int mButtonTextColor        = Color.YELLOW;
	private int mButtonHoverColor       = Color.RED;
	private int mMessageTextColor       = Color.GREEN;
	
	private UndoActionListener mListener;
	
	private TextView mButton;
	private TextView mMessage;
	
	/**
	 * Filled in onSizeChanged: low is the screen height and high is the screen height minus the
	 * bar's height.
	 */
	private int mPositionLow, mPositionHigh;
	/**
	 * Only set outside edit mode; in the layout editor it stays 0.
	 */
	private int	mScreenH;
	
	/**
	 * Created in onFinishInflate outside edit mode; the timer task needs it to get hide back onto
	 * this thread.
	 */
	private Handler mHandler;
	private TimerTask mHideTask;
	private Timer mTimer;
	
	private Animator mAnimatorUp;
	private Animator mAnimatorDown;
	
	/**
	 * Set by onClick so that the hide it triggers skips onUndoHidden; cleared again by hide and
	 * show.
	 */
	private boolean mClicked;
	/**
	 * True from the start to the end of either slide animation.
	 */
	private boolean mIsAnimating;
	
	public UndoAction(Context context) {
		super(context);
		init(null, 0, 0);
	}
	
	public UndoAction(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(attrs, 0, 0);
	}
	
	public UndoAction(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		init(attrs, defStyleAttr, 0);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public UndoAction(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		
		init(attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Both the timer and its task are cancelled; a cancelled Timer cannot schedule again, so
	 * scheduleTimer always builds a new one.
	 */
	private void cancelTimer() {
		if(mTimer != null) {
			mTimer.cancel();
		}
		
		if(mHideTask != null) {
			mHideTask.cancel();
		}
	}
	
	/**
	 * Position 2 maps to the high target and every other value to the low one; show converts the
	 * result into a translation.
	 */
	private int getPosition(int position) {
		int pos = 0;
		
		switch (position) {
			case 0:
			case 1:
				pos = mPositionLow;
				break;
			case 2:
				pos = mPositionHigh;
				break;
			default:
				pos = mPositionLow;
				break;
		}
		
		return pos;
	}
	
	private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs,
				R.styleable.UndoAction,
				defStyleAttr,
				defStyleRes );
		
		// A missing button text aborts construction, while the colors and duration fall back to
		// the field defaults.
		mButtonText = a.getString(R.styleable.UndoAction_undo_button_text);
		if (mButtonText == null)
			throw new RuntimeException("Text attribute [undo_button_text] not set.");
		
		mMessageText = a.getString(R.styleable.UndoAction_undo_message_text);
		if (mButtonText == null)
			throw new RuntimeException("Text attribute [undo_message_text] not set.");
		
		mBackgroundColor = a.getColor(R.styleable.UndoAction_undo_background_color, mBackgroundColor);
		mButtonTextColor = a.getColor(R.styleable.UndoAction_undo_button_text_color, mButtonTextColor);
		mButtonHoverColor = a.getColor(R.styleable.UndoAction_undo_button_hover_color, mButtonHoverColor);
		mMessageTextColor = a.getColor(R.styleable.UndoAction_undo_message_text_color, mMessageTextColor);
		
		mDuration = a.getInteger(R.styleable.UndoAction_undo_duration, mDuration);
		
		a.recycle();
	}
	
	/**
	 * Restarts the countdown from zero: any pending hide is cancelled before a new daemon timer is
	 * scheduled.
	 */
	private void scheduleTimer() {
		
		// Integer division, so 1500 ms is logged as 1 second.
		Log.d(TAG, "Scheduling timer, hiding in " + mDuration / 1000 + " seconds");
		
		cancelTimer();
		
		mTimer = new Timer("UndoActionHide", true);
		
		mHideTask = new TimerTask()
		{
			@Override
			public void run() {
				Log.d(TAG, "Scheduled hide occurred");
				
				// TimerTask runs on the timer thread, so the hide is posted to the handler's
				// thread instead of touching the view here.
				mHandler.post(new Runnable()
				{
					@Override
					public void run() {
						hide(false);
					}
				});
			}
		};
		
		mTimer.schedule(mHideTask, mDuration);
	}
	
	public int getBackgroundColor() {
		return mBackgroundColor;
	}
	
	public int getDuration() {
		return mDuration;
	}
	
	/**
	 * Hidden means translated down by the bar's own height (for example 120 px), or by the
	 * list_item_size_smaller dimension while no height is laid out yet.
	 */
	public void hide(final boolean immediately) {
		Log.d(TAG, String.format("Hide: Standing at Y%s, going to Y%s", getTop(), mScreenH));
		
		int defaultY = getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.list_item_size_smaller);
		
		float origin = getTranslationY();
		float destination = (getHeight() != 0 ? getHeight() : defaultY);
		
		if (immediately) {
			
			// The immediate path skips the animator, so the button's clickable state and
			// mIsAnimating are left as they were.
			setTranslationY(destination);
			invalidate();
		}
		else {
			
			mAnimatorDown = ObjectAnimator.ofFloat(this, TRANSLATION_Y, origin, destination);
			mAnimatorDown.setDuration(300);
			mAnimatorDown.setInterpolator(new DecelerateInterpolator());
			
			mAnimatorDown.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation) {
					mButton.setClickable(true);
					mIsAnimating = false;
				}
				
				@Override
				public void onAnimationStart(Animator animation) {
					mButton.setFocusable(false);
					mButton.setClickable(false);
					mIsAnimating = true;
				}
			});
			
			// Cancelling the up animation fires its onAnimationEnd, which schedules a new hide
			// timer; the cancelTimer call at the end of this method removes it, so that call must
			// stay after this one.
			if (mAnimatorUp != null) {
				mAnimatorUp.cancel();
			}
			mAnimatorDown.start();
		}
		
		if(mListener != null) {
			// After a click, onClick makes the report instead, so the listener is not told twice.
			if (!mClicked) {
				mListener.onUndoHidden();
				
				if(!immediately) {
					// the listener is kept when hiding immediately
					mListener = null;
				}
			}
		}
		
		mClicked = false;
		
		cancelTimer();
	}
	
	/**
	 * Exact equality with the hide target, so this is false while sliding down and after any show;
	 * with height 120 it is true only at translation 120.
	 */
	public boolean isHidden() {
		
		int defaultY = getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.list_item_size_smaller);
		int hiddenY = (getHeight() != 0 ? getHeight() : defaultY);
		
		return getTranslationY() == hiddenY;
	}
	
	@Override
	public void onClick(View v) {
		
		// Must be set before hide runs so that hide skips onUndoHidden; hide then clears it again.
		mClicked = true;
		
		hide(false);
		
		// hide does not clear the listener after a click, so it is still set here and is dropped
		// after this single report.
		if(mListener != null) {
			mListener.onUndoClicked();
			mListener = null;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		cancelTimer();
		
		// Snaps the bar out of view; a pending onUndoHidden is still reported and the listener is
		// kept.
		hide(true);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// In the layout editor neither the handler nor the screen height is available, so timers
		// and show targets only work at runtime.
		if(!isInEditMode()) {
			mHandler = new Handler();
			
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			mScreenH = size.y;
		}
		
		// A fixed id derived from the string's hash, identical on every inflation.
		int mButtonID = "undo_action_button".hashCode();
		
		mButton = new TextView(getContext());
		mButton.setId(mButtonID);
		
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// API 17 and later use start/end rules so the layout mirrors in right-to-left locales;
		// older versions use left/right.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			buttonParams.addRule(ALIGN_PARENT_END);
		} else {
			buttonParams.addRule(ALIGN_PARENT_RIGHT);
		}
		
		buttonParams.addRule(CENTER_VERTICAL);
		
		int margin = getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.spacing_normal);
		buttonParams.setMargins(0, 0, margin, 0);

		// setMargins sets only the right margin; relative margins are added for API 17 and later
		// so right-to-left layouts get the same spacing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			buttonParams.setMarginEnd(margin);
		}
		
		mButton.setLayoutParams(buttonParams);
		mButton.setGravity(Gravity.CENTER);
		mButton.setTypeface(Typeface.SANS_SERIF);
		mButton.setAllCaps(true);
		mButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.text_size_large));
		
		int padding = getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.spacing_micro);
		mButton.setPadding(padding, padding, padding, padding);
		
		// Setting a color background here is what gives updateContents a background whose bounds
		// it can read.
		mButton.setBackgroundColor(Color.TRANSPARENT);
		mButton.setOnClickListener(this);
		
		addView(mButton);
		
		int messageID = "undo_action_message".hashCode();
		
		mMessage = new TextView(getContext());
		mMessage.setId(messageID);
		
		RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		messageParams.addRule(CENTER_VERTICAL);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			messageParams.addRule(ALIGN_PARENT_START);
		} else {
			messageParams.addRule(ALIGN_PARENT_LEFT);
		}
		
		int marginEnd = getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.spacing_ultra);
		messageParams.setMargins(margin, 0, marginEnd, 0);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			messageParams.setMarginEnd(marginEnd);
			messageParams.setMarginStart(margin);
		}
		
		mMessage.setLayoutParams(messageParams);
		mMessage.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		mMessage.setTypeface(Typeface.SANS_SERIF);
		mMessage.setAllCaps(false);
		mMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.text_size_large));
		mMessage.setBackgroundColor(Color.TRANSPARENT);
		mMessage.setEllipsize(TextUtils.TruncateAt.END);
		mMessage.setSingleLine(true);
		mMessage.setClickable(false);
		
		addView(mMessage);
		
		// Applies the texts and colors read in init now that the child views exist.
		updateContents();
		
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Example: a 1920 px screen and a 120 px bar give low 1920 and high 1800.
		mPositionLow = mScreenH;
		mPositionHigh = mScreenH - getHeight();
	}
	
	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}
	
	public void setButtonHoverColor(int color) {
		mButtonHoverColor = color;
	}
	
	public void setButtonText(int textID) {
		mButtonText = getResources().getString(textID);
	}
	
	public void setButtonTextColor(int color) {
		mButtonTextColor = color;
	}
	
	public void setDuration(int duration) {
		mDuration = duration;
	}
	
	public void setListener(UndoActionListener listener) {
		mListener = listener;
	}
	
	public void setMessageText(int textID) {
		mMessageText = getResources().getString(textID);
	}
	
	public void setMessageTextColor(int color) {
		mMessageTextColor = color;
	}
	
	public void show(int position) {
		final int pos = getPosition(position);
		
		Log.d(TAG, String.format("Show: Standing at Y%s, going to Y%s", getTop(), pos));
		
		// Low gives -(1920 - 1920) = 0 and high gives -(1920 - 1800) = -120, so position 2 lifts
		// the bar by its own height.
		float destination = -(mScreenH - pos);
		float p1 = getTranslationY();
		
		mAnimatorUp = ObjectAnimator.ofFloat(this, TRANSLATION_Y, p1, destination);
		mAnimatorUp.setDuration(300);
		mAnimatorUp.setInterpolator(new DecelerateInterpolator());
		
		mAnimatorUp.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation) {
				mButton.setClickable(true);
				mIsAnimating = false;
				
				// The auto-hide countdown starts only once the bar is fully shown.
				scheduleTimer();
			}
			
			@Override
			public void onAnimationStart(Animator animation) {
				mButton.setFocusable(false);
				mButton.setClickable(false);
				mIsAnimating = true;
			
			}
		});

		// Stops a running slide-down so that the two animators do not fight over translationY.
		if (mAnimatorDown != null) {
			mAnimatorDown.cancel();
		}
		mAnimatorUp.start();
		mClicked = false;
	}
	
	/**
	 * In edit mode, plain colors and a ColorDrawable replace the Coloring helpers.
	 */
	public void updateContents() {
		super.setBackgroundColor(mBackgroundColor);
		
		if (!isInEditMode()) {
			ColorStateList tStateList = Coloring.get().createContrastStateColors(mButtonTextColor, mButtonHoverColor);
			mButton.setTextColor(tStateList);
		}
		else {
			mButton.setTextColor(mButtonTextColor);
		}
		
		// The new background drawable is built for the same bounds as the current one.
		Rect buttonRect = mButton.getBackground().getBounds();
		Drawable buttonDrawable = !isInEditMode()
				? Coloring.get().createBackgroundDrawable(
						Color.TRANSPARENT,
						mButtonHoverColor,
						Color.TRANSPARENT,
						true,
						buttonRect )
				: new ColorDrawable(mButtonHoverColor);
		
		mButton.setBackground(buttonDrawable);
		mButton.setText(mButtonText);
		
		mMessage.setTextColor(mMessageTextColor);
		mMessage.setText(mMessageText);
		
		super.invalidate();
	}
	
	
	
	/**
	 * Each shown bar reports at most one of these, except that an immediate hide reports
	 * onUndoHidden but keeps the listener.
	 */
	public interface UndoActionListener
	{
		void onUndoClicked();
		
		void onUndoHidden();
	}
}

/*
 * Draws a vertical strip of index letters and turns touches on it into list positions.
 * scheduleIndexing runs a background thread that records, for each index letter, the first list
 * position whose item carries it. It then posts that map back to the thread that created the view,
 * where the map is stored and handed to the finished listener. Touches become a 0–1 fraction of
 * the view height that is passed to the drag listener; getPositionForHeight and
 * getPositionForLetter resolve a fraction or a letter through the stored map, so they read what
 * indexing published. Letter size is recomputed in onSizeChanged from the size chosen in
 * onMeasure.
 */
package com.lanvino.common.customelements.internal.views.indexer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.helpers.BiMap;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.util.Log;

import java.util.Locale;

public class IndexLettersView extends View
{
	private static final String TAG = IndexLettersView.class.getSimpleName();
	
	/**
	 * Created in init on the constructing thread; indexing results are posted through it so the
	 * map is only assigned on that thread.
	 */
	private Handler mHandler;
	/**
	 * The current worker; the posted result compares itself against this field, so replacing or
	 * clearing the field discards the older run's output.
	 */
	private Thread mIndexingThread;
	
	private SectioningFinishedListener mIndexingListener;
	private DragListener mDragListener;
	
	/**
	 * Maps each index letter to the first list position carrying it; stays null until the first
	 * indexing run publishes a map.
	 */
	private BiMap<Character, Integer> mIndexLetterSections;
	
	/**
	 * Scratch holder reused by determineMaxTextSizePx: x receives the measured letter width, y its
	 * glyph height.
	 */
	private PointF mLetterDimens;
	/**
	 * Three quarters of one letter slot; onDraw multiplies it back by 4/3 to step from one
	 * baseline to the next.
	 */
	private float mTextHeight;
	private Paint mPaint;
	
	/**
	 * Always begins with '#', because both init and setAlphabet prefix it.
	 */
	private String mAlphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private int mTextColor = Color.BLACK;
	private int mPadding;
	private int mHeight;
	private int mWidth;
	/**
	 * Baseline of the first letter; each later letter sits one slot below it.
	 */
	private int mStartY;
	
	public IndexLettersView(Context context) {
		super(context);
		init(context, null, 0, 0);
	}
	
	public IndexLettersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0, 0);
	}
	
	public IndexLettersView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr, 0);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public IndexLettersView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Example: mHeight 600 and mPadding 16 give height 568; with 27 letters a slot is about 21.04
	 * px, so mTextHeight is about 15.78 px.
	 */
	private void calculateSizes() {
		
		int height = mHeight - (2 * mPadding);
		
		mStartY = 2 * mPadding;
		
		mTextHeight = ((float) height / (float) mAlphabet.length()) * 0.75f;
        // The size found for 'M' is then applied to every letter.
        float textSize = determineMaxTextSizePx(new char[]{'M'}, mTextHeight);
		mPaint.setTextSize(textSize);
	}
	
	/**
	 * Width comes from the advance that measureText reports and height from the tight glyph
	 * bounds; both results are written into target rather than returned.
	 */
	private void calculateTextSize(char[] text, PointF target) {
		float textWidth = mPaint.measureText(text, 0, 1);
		
		Rect bounds = new Rect();
		mPaint.getTextBounds(text, 0, 1, bounds);
		
		float textHeight = bounds.height();
		
		target.x = textWidth;
		target.y = textHeight;
	}
	
	/**
	 * Changes mPaint's text size and mLetterDimens as a side effect. The loop stops after the
	 * first size that does not fit, and the returned value is that size minus 0.5. When mWidth is
	 * still 0, size 1 already fails and 0.5 is returned.
	 */
	private float determineMaxTextSizePx(char[] candidate, float maxHeight) {
		float currentSize = 1;
		boolean match = false;
		
		// grow the text size until the letter no longer fits the height or width
		do {
			mPaint.setTextSize(currentSize);
			
			calculateTextSize(candidate, mLetterDimens);
			
			// Width is limited to 90% of the view width, so even the widest fitting letter leaves
			// a small side margin.
			if (mLetterDimens.y < maxHeight && mLetterDimens.x < 0.9f * mWidth) {
				match = true;
			}
			else {
				match = false;
			}
			
			currentSize += 0.5f;
			
		} while (match);
		
		return currentSize - 1.0f;
	}
	
	private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		mHandler = new Handler();
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndexLettersView, defStyleAttr, defStyleRes);
		
		// A missing or blank attribute falls back to the default; otherwise the value is trimmed,
		// upper-cased in the default locale and prefixed with '#', so "abc" becomes "#ABC".
		mAlphabet = a.getString(R.styleable.IndexLettersView_alphabet);
		if(mAlphabet == null || mAlphabet.trim().isEmpty())
			mAlphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		else
			mAlphabet = "#" + mAlphabet.trim().toUpperCase(Locale.getDefault());
		
		mTextColor = a.getColor(R.styleable.IndexLettersView_letterTextColor, mTextColor);
		
		a.recycle();
		
		mPadding = getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.spacing_normal);
		
		mLetterDimens = new PointF(0,0);
		
		mPaint = new Paint();
		mPaint.setColor(mTextColor);
		mPaint.setAntiAlias(true);
		// Centered alignment makes the x passed to drawText the letter's middle, which is why
		// onDraw uses half the width.
		mPaint.setTextAlign(Align.CENTER);
		mPaint.setStyle(Style.FILL);
		mPaint.setLinearText(true);
	}
	
	public String getAlphabet() {
		return mAlphabet;
	}
	
	/**
	 * height is a fraction from 0 to 1; with 27 letters, 0.5 gives floor(13.5) = 13, which is 'M'.
	 */
	public int getPositionForHeight(float height) {
		int index = (int) Math.floor(mAlphabet.length() * height);
		
		// A fraction of exactly 1 would index one past the end, so it is clamped to the last
		// letter.
		if (index >= mAlphabet.length()) {
			index = mAlphabet.length() - 1;
		}
		
		char letter = mAlphabet.charAt(index);
		int position = getPositionForLetter(letter);
		
		Log.d("LOG_TAG", "Touched letter: " + letter + " At position: " + position);
		
		return position;
	}
	
	/**
	 * With sections A→0 and C→5, asking for 'B' walks back to 'A' and returns 0. A letter absent
	 * from the alphabet gives index -1, so the loop never runs and only that letter's own entry is
	 * looked up.
	 */
	public int getPositionForLetter(char letter) {
		int letterIndex = mAlphabet.indexOf(letter);
		
		// walk back to the nearest preceding letter that has a section
		while(mIndexLetterSections.get(letter) == null && letterIndex >= 0) {
			if(--letterIndex >= 0) {
				letter = mAlphabet.charAt(letterIndex);
			}
		}
		
		// Falls back to 0 when no letter at or before the requested one has a section.
		return (mIndexLetterSections.get(letter) != null)
				? mIndexLetterSections.get(letter).mItem2 : 0;
	}
	
	public int getTextColor() {
		return mTextColor;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Clearing the worker here makes any result it posts after detachment get discarded.
		stopIndexing();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		for(int i = 0; i < mAlphabet.length(); i++) {
			char[] text = new char[]{mAlphabet.charAt(i)};
			
			// mTextHeight * 4/3 is one full slot, so letter i's baseline sits i slots below
			// mStartY.
			canvas.drawText(text, 0, 1, mWidth / 2.0f, i * mTextHeight * 1.3333334f + mStartY, mPaint);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The resource sizes are only used when the parent does not impose an exact size.
		int idealDefaultWidth = getContext().getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.scroll_bar_width);
		int idealDefaultHeight = getContext().getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.scroll_bar_min_height);
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// EXACTLY takes the parent's size, AT_MOST takes the smaller of the ideal size and the
		// limit, and UNSPECIFIED takes the ideal size.
		if(widthMode == MeasureSpec.EXACTLY) {
			mWidth = widthSize;
		}
		else if (widthMode == MeasureSpec.AT_MOST) {
			mWidth = Math.min(idealDefaultWidth, widthSize);
		}
		else {
			mWidth = idealDefaultWidth;
		}
		
		if(heightMode == MeasureSpec.EXACTLY) {
			mHeight = heightSize;
		}
		else if (heightMode == MeasureSpec.AT_MOST) {
			mHeight = Math.min(idealDefaultHeight, heightSize);
		}
		else {
			mHeight = idealDefaultHeight;
		}
		
		setMeasuredDimension(mWidth, mHeight);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// mWidth and mHeight were set in onMeasure, so letter sizing runs only after a real size
		// is known.
		calculateSizes();
		
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		// Pressing and releasing at once plays the background's pressed feedback at the touch
		// point on API 21 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getBackground() != null) {
				getBackground().setHotspot(event.getX(), event.getY());
			}
			
			setPressed(true);
			setPressed(false);
		}
		
		if(mDragListener != null) {
			// Example: mHeight 600 and y 150 give 0.25; a drag above the view (y -20) is clamped
			// to 0, and one below it is clamped to 1.
			float height = event.getY() / (float)mHeight;
			
			if (height < 0) {
				height = 0;
			}
			
			if (height > 1) {
				height = 1;
			}
			
			mDragListener.onFingerDrag(height);
		}
		
		// Consuming every event keeps the move events of the same gesture arriving here.
		return true;
	}
	
	public void scheduleIndexing(IFilterableSimpleDataProvider<? extends IndexedItem> list) {
		// Retiring the previous worker first means only the newest thread's result can be
		// accepted.
		stopIndexing();
		
		mIndexingThread = new Thread(new IndexingOperation(list), "SectionIndexerThread");
		// A daemon thread does not keep the process alive if indexing is still running.
		mIndexingThread.setDaemon(true);
		mIndexingThread.start();
	}
	
	public void setAlphabet(String alphabet) {
		// Unlike the attribute path in init, this value is neither trimmed nor upper-cased.
		mAlphabet = "#" + alphabet;
		
		calculateSizes();
		
		invalidate();
	}
	
	public void setDragListener(DragListener dragListener) {
		mDragListener = dragListener;
	}
	
	public void setFinishedListener(SectioningFinishedListener listener) {
		mIndexingListener = listener;
	}
	
	public void setTextColor(int textColor) {
		mTextColor = textColor;
		mPaint.setColor(mTextColor);
		
		invalidate();
	}
	
	/**
	 * interrupt only sets the thread's flag and the indexing loop never checks it, so the worker
	 * runs to the end; nulling the field is what makes its posted result be ignored.
	 */
	public void stopIndexing() {
		if (mIndexingThread != null && mIndexingThread.isAlive()) {
			try {
				mIndexingThread.interrupt();
			}
			catch (Exception e) {
				Log.w(TAG, "Cannot interrupt thread!", e);
			}
		}
		mIndexingThread = null;
		
		System.gc();
	}
	
	private class IndexingOperation implements Runnable
	{
		private IFilterableSimpleDataProvider<? extends IndexedItem> mList;
		
		public IndexingOperation(IFilterableSimpleDataProvider<? extends IndexedItem> list) {
			mList = list;
		}
		
		@Override
		public void run() {
			Log.i(TAG, "Starting section indexing...");
			
			final BiMap<Character, Integer> sections = new BiMap<Character, Integer>();
			
			int size = 0;
			try {
				size = mList.getItemsCount();
			}
			catch (Exception e) {
				// size stays 0, nothing gets indexed
			}
			
			// Only the first position per letter is kept: items Anna, Bob, Ben give A→0 and B→1.
			for(int i = 0; i < size; i++) {
				IndexedItem item = mList.getItemAt(i);
				
				// A null item ends the run without posting anything, so the stored map and the
				// listener are left untouched.
				if(item == null)
					return;
				
				Character itemInitial = item.getIndexLetter();
				
				if(!sections.contains(itemInitial)) {
					sections.put(itemInitial, i);
				}
			}
			
			Log.i(TAG, "Section indexing finished.");
			
			final Thread worker = Thread.currentThread();
			
			// Published and the listener notified on the thread that created the view.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// A newer run or stopIndexing has replaced this thread, so its sections are outdated.
					if (mIndexingThread != worker) {
						return;
					}
					
					mIndexLetterSections = sections;
					
					// Checked on this thread because the listener can change before the posted
					// runnable runs.
					if(mIndexingListener != null) {
						mIndexingListener.onSectionsReady(sections);
					}
				}
			});
		}
	}
}

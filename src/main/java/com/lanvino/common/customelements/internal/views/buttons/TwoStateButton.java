package com.lanvino.common.customelements.internal.views.buttons;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

import java.util.Arrays;

/**
 * A button view that can be toggled into active and non-active states.
 * <p>
 * Two-state button can have an overlay image that scales on button events.
 * <p>
 * Being active modifies button's icons, and it also triggers an expand animation
 * for the overlay view (if the overlay view exists).
 */
public class TwoStateButton extends FrameLayout
{
	/**
	 * Clicks always toggle the state before the outside click listener runs, so that listener sees
	 * the new state.
	 */
	private static final String TAG = TwoStateButton.class.getSimpleName();

	/**
	 * These are per-instance objects, and init mutates their gravity. Only the references are
	 * final.
	 */
	private final FrameLayout.LayoutParams PARAMS_MAIN_ICON    = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
	private final FrameLayout.LayoutParams PARAMS_OVERLAY_ICON = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.BOTTOM);
	private final FrameLayout.LayoutParams PARAMS_TEXT         = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);

	private BoundsAnimation      mAnimation;
	private int                  mBackgroundColor;
	private Drawable             mMainIconActive;
	private Drawable             mMainIconIdle;
	private ImageView            mMainIconView;
	private Drawable             mOverlayIcon;
	private ImageView            mOverlayIconView;
	private Runnable             mShowOverlayRunnable;
	private TextView             mTextView;
	private int                  mTextColor;
	private int                  mTextLocation;
	@ViewDebug.ExportedProperty(category = "drawing")
	private boolean              mIsActive;
	private ColorStateList       mTextColorStatesActive;
	private ColorStateList       mTextColorStatesIdle;
	private View.OnClickListener mClickListener;
	private View.OnClickListener mClickDelegate = new View.OnClickListener() {
		public void onClick(View v) {
			// Toggle the active state first, then notify the listener with this button
			setActive( !isActive() );

			if( mClickListener != null ) {
				mClickListener.onClick(TwoStateButton.this);
			}
		}
	};
	private int                  mIconColorActive;
	private int                  mIconColorIdle;

	/**
	 * Creates a completely programmatic button.
	 * @param context
	 */
	@Deprecated
	private TwoStateButton(Context context) {
		super(context);
		init(context, null, 0, 0);
	}

	public TwoStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0, 0 );
	}

	public TwoStateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle, 0 );
	}

	@TargetApi(21)
	public TwoStateButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes );
	}

	private void addViews() {
		// Add the child views only once
		if( getChildCount() == 0 ) {
			// Text location 4 means the text view is not added
			if(mTextLocation != 4) {
				PARAMS_TEXT.gravity = getTextGravity();
				addView(mTextView, PARAMS_TEXT);
			}

			addView(mMainIconView, PARAMS_MAIN_ICON);
			addView(mOverlayIconView, PARAMS_OVERLAY_ICON);
		}

		// Make sure views are stacked in the right order
		mTextView.bringToFront();
		mMainIconView.bringToFront();
		mOverlayIconView.bringToFront();

		// The overlay starts at zero size. updateOverlay grows it to the content area when the
		// button is active.
		mOverlayIconView.getLayoutParams().width  = 0;
		mOverlayIconView.getLayoutParams().height = 0;
	}

	private void cancelAllAnimations() {
		// Removes a pending layout retry and stops a running animation, so two animations never
		// drive the overlay bounds at once.
		removeCallbacks( mShowOverlayRunnable );

		if( mAnimation != null )
			mAnimation.stop();

		mAnimation = null;
	}

	private int getTextGravity() {
		int gravity;

		// Location 0 is top, 1 bottom, 2 start, 3 end. Anything else maps to center.
		switch (mTextLocation)
		{
			case 0:
				gravity = Gravity.TOP;

				break;

			case 1:
				gravity = Gravity.BOTTOM;

				break;

			case 2:
				gravity = Gravity.START;

				break;

			case 3:
				gravity = Gravity.END;

				break;

			default:
				gravity = Gravity.CENTER;
		}

		return gravity;
	}

	private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		// Read XML atts
		TypedArray atts      = context.obtainStyledAttributes(attrs, R.styleable.TwoStateButton, defStyle, defStyleRes);
		mTextLocation        = readTextLocationConstant( atts );
		// TypedArray indices are positions in R.styleable.TwoStateButton: 0 idle icon, 1 active
		// icon, 2 overlay, 3 overlay gravity, 4 text location, 5 to 7 colors. They must follow the
		// declaration order.
		mMainIconIdle        = atts.getDrawable(R.styleable.TwoStateButton_mainIconIdle);
		mMainIconActive      = atts.getDrawable(R.styleable.TwoStateButton_mainIconActive);
		mOverlayIcon         = atts.getDrawable(R.styleable.TwoStateButton_overlayIcon);
		// Must be set before addViews, which attaches the overlay with these params.
		PARAMS_OVERLAY_ICON.gravity = readGravity( atts );

		// At least the main icons must exist or this is never going to work
		if( mMainIconIdle == null || mMainIconActive == null )
			throw new RuntimeException("Cannot use null-values for main icon states!");

		// Log warning about no overlay
		if( mOverlayIcon == null )
			Log.i(TAG, "Not using overlay for this button.");

		// Read colors in design mode / normal mode
		if(isInEditMode()){
			// Fixed placeholder colors for the layout editor
			mTextColor         = Color.BLUE;
			mIconColorIdle     = Color.GREEN;
			mIconColorActive   = Color.RED;
			mBackgroundColor   = Color.YELLOW;
		}
		else {
			// Each color attribute is an index into AllowedColors.SETTINGS. It is resolved to a
			// setting name, and that setting's string is decoded.
			ESetting textColorName = readSettingsColor(atts, R.styleable.TwoStateButton_textColorIndex, ESetting.ColorBrandDefault);
			mTextColor = Coloring.get().decodeColor( Controllers.get().settings.getStr( textColorName ) );

			ESetting iconColorIdleName = readSettingsColor(atts, R.styleable.TwoStateButton_iconColorIdleIndex, ESetting.ColorWhite);
			mIconColorIdle = Coloring.get().decodeColor( Controllers.get().settings.getStr( iconColorIdleName ) );

			ESetting iconColorActiveName = readSettingsColor(atts, R.styleable.TwoStateButton_iconColorActiveIndex, ESetting.ColorSelection);
			mIconColorActive = Coloring.get().decodeColor( Controllers.get().settings.getStr( iconColorActiveName ) );

			/*
			 * The background color is the basis for this entire idea
			 * Build everything from this
			 */
			mBackgroundColor = Coloring.get().decodeColor( Controllers.get().settings.getStr(ESetting.ColorBrandDefault) );
		}

		// No more reading of XML atts after this
		atts.recycle();

		// Before adding anything in to the button: Setup drawables
		// Like background, colors, yadi yada.
		setupDrawables();
		// Before adding anything in to the button: Setup views
		// Like text, images, all those silly frilly things
		setupViews(context, attrs, defStyle, defStyleRes);
		// Now finally, do whatever is needed post-setup
		addViews();

		/*
		* First update MUST trigger invalidate.
		*/
		update( true, false );

		setClickable(true);
		// Goes to super directly because the override below only stores the outside listener.
		super.setOnClickListener(mClickDelegate);

		if(!isInEditMode() && ClientConfig.get().isDebugMode())
			Log.d(TAG, "Finished button initialization");
	}

	/**
	 * Returns true if all parents are visible, up to the root
	 * @return True if all parents are visible
	 */
	private boolean areAllParentsVisible() {
		// Returns true only when every ancestor View is VISIBLE. The walk ends at the first parent
		// that is not a View.
		boolean b    = true;
		ViewParent p = getParent();

		while(p instanceof View) {
			if(((View) p).getVisibility() != View.VISIBLE) {
				/*
				 * Stops at the first invisible parent
				 */
				b = false;
				break;
			}

			/*
			 * Iterative instead of recursive to cope with deeper hierarchies
			 */
			p = p.getParent();
		}

		return b;
	}

	private int readGravity( TypedArray attributes ) {
		int gravity;
		// Attribute 3 defaults to 1. Values 0, 2 and 3 give top-start, top-end and bottom-end. Any
		// other value gives bottom-start.
		switch( attributes.getInteger(R.styleable.TwoStateButton_overlayGravity, 1) )
		{
			case 0:
				gravity = Gravity.TOP | Gravity.START;
				break;

			case 2:
				gravity = Gravity.TOP | Gravity.END;
				break;

			case 3:
				gravity = Gravity.BOTTOM | Gravity.END;
				break;

			default:
				gravity = Gravity.BOTTOM | Gravity.START;
		}

		return gravity;
	}
	
	private ESetting readSettingsColor(TypedArray attributes, int attrId, ESetting defaultColor) {
		try {
			// If defaultColor is not in SETTINGS, defValue is -1, and an unset attribute then
			// fails the range check.
			int defValue = Arrays.asList( AllowedColors.SETTINGS ).indexOf(defaultColor);

			int value = attributes.getInteger(attrId, defValue);

			if(value < 0 || value >= AllowedColors.SETTINGS.length)
				throw new Exception();

			return AllowedColors.SETTINGS[value];
		} catch (Exception ex ) {
			throw new RuntimeException("Color name must be a valid color index from AllowedColors array!");
		}
	}

	private int readTextLocationConstant( TypedArray attributes ) {
		// The default 4 means no text view is added.
		final int textLoc = attributes.getInteger(R.styleable.TwoStateButton_textLocation, 4);

		if( !(Arrays.asList( new Integer[]{ 0, 1, 2, 3, 4} ).contains( textLoc ) ) ) {
			throw new RuntimeException("Text location value must be one of the @TextLocation constants!");
		}

		return textLoc;
	}

	private void setupDrawables() {
		int contrastText;

		// Default setup in edit mode
		mTextColorStatesIdle = ColorStateList.valueOf(mTextColor);
		// When active, the text takes the active icon color, so text and icon change together.
		mTextColorStatesActive = ColorStateList.valueOf(mIconColorActive);

		// The only real background color needed for edit mode.
		Drawable bg = new ColorDrawable(dimColor(mBackgroundColor));

		if( !isInEditMode() ) {
			bg = Coloring.get().createBackgroundDrawable(0, mBackgroundColor, 0, true);

			// Prepare all used colors
			mTextColorStatesIdle = Coloring.get().createContrastStateColors( mTextColor, mBackgroundColor );
			mTextColorStatesActive = Coloring.get().createContrastStateColors( mIconColorActive, mBackgroundColor );

			// Correctly colored icons
			mMainIconIdle = Coloring.get().createContrastStateDrawable(mIconColorIdle, mBackgroundColor, true, mMainIconIdle);
			mMainIconActive = Coloring.get().createContrastStateDrawable(mIconColorActive, mBackgroundColor, true, mMainIconActive);

			// Correctly colored overlay
			if( mOverlayIcon != null ) {
				contrastText = Coloring.get().getContrastColor(mBackgroundColor);
	
				Drawable colored = Coloring.get().colorDrawable(mOverlayIcon, contrastText);
	
				mOverlayIcon = Coloring.get().createMultiStateDrawable(mOverlayIcon, colored, mOverlayIcon, true);
			}
		}

		// Finally, apply the background
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    setBackground(bg);
		}
		else {
			setBackgroundDrawable(bg);
		}
	}

	/**
	 * The children get the button's own attrs and style, so they read the same XML attributes.
	 */
	private void setupViews(Context context, AttributeSet attrs, int defStyle, int defStyleRest) {
		// Make the programmatic mainIconView
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mMainIconView = new ImageView(context, attrs, defStyle, defStyleRest);
		else
			mMainIconView = new ImageView(context, attrs, defStyle);

		// All three required layers
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mOverlayIconView = new ImageView(context, attrs, defStyle, defStyleRest);
		else
			mOverlayIconView = new ImageView(context, attrs, defStyle);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mTextView = new TextView(context, attrs, defStyle, defStyleRest);
		else
			mTextView = new TextView(context, attrs, defStyle);

		// All main icons are made to fit top to bottom, left to right
		mMainIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// All overlay icons are made to fit top to bottom, left to right
		mOverlayIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// Children must not share the button's id, so their saved state stays separate
		mMainIconView.setId(View.NO_ID);
		mOverlayIconView.setId(View.NO_ID);
		mTextView.setId(View.NO_ID);
	}

	private void update(boolean triggerRedraw, boolean shouldAnimate) {
		// Update only those views that need to change the UI
		if( mIsActive ) {
			mMainIconView.setImageDrawable( mMainIconActive );
			mTextView.setTextColor( mTextColorStatesActive );
		}
		else {
			mMainIconView.setImageDrawable( mMainIconIdle );
			mTextView.setTextColor( mTextColorStatesIdle );
		}

		// Without an overlay icon, the overlay view keeps its zero size.
		if( mOverlayIcon != null ) {
			mOverlayIconView.setImageDrawable(mOverlayIcon);
			// Updating the overlay size can take animation or not
			updateOverlay( shouldAnimate );
		}

		if( triggerRedraw )
			postInvalidate();
	}

	private void updateOverlay(final boolean shouldAnimate) {
		// Cancel those pending things
		cancelAllAnimations();

		// Retry later if the view has no size yet
		if(!isInEditMode() && getWidth() == 0 && getHeight() == 0) {
			// View has not yet been laid out
			mShowOverlayRunnable = new Runnable() {
				public void run() {
					updateOverlay(shouldAnimate);
				}};

			/*
			 * Only post the retry while the button and all its parents are visible
			 */
			if(getVisibility() == View.VISIBLE && areAllParentsVisible())
				post( mShowOverlayRunnable );
		}
		else
		{
			/*
			 * Space taken by padding
			 */
			final int horizontalExcess = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)? getPaddingStart() + getPaddingEnd()
					: getPaddingLeft() + getPaddingRight();
			final int verticalExcess = getPaddingTop() + getPaddingBottom();

			// Actual overlay bounds animation: Makes the overlay image
			if( mIsActive ) {
				// Starting from the current size lets a toggle during an animation continue from
				// where the overlay is.
				Point pFrom = new Point(mOverlayIconView.getWidth(), mOverlayIconView.getHeight());
				Point pTo = new Point(getWidth() - horizontalExcess, getHeight() - verticalExcess);

				if(shouldAnimate) {
					mAnimation = new BoundsAnimation(mOverlayIconView, pFrom, pTo, 300);
					mAnimation.start();
				}
				else {
					// 1000 / 60 is 16 ms in integer math, about one frame at 60 fps, so the size
					// change is effectively immediate.
					mAnimation = new BoundsAnimation(mOverlayIconView, pFrom, pTo, 1000 / 60);
					mAnimation.start();
				}
			}
			else
			{
				Point pFrom = new Point(mOverlayIconView.getWidth(), mOverlayIconView.getHeight());
				Point pTo = new Point(0, 0);

				if(shouldAnimate) {
					mAnimation = new BoundsAnimation(mOverlayIconView, pFrom, pTo, 300);
					mAnimation.start();
				}
				else {
					mAnimation = new BoundsAnimation(mOverlayIconView, pFrom, pTo, 1000 / 60);
					mAnimation.start();
				}
			}

			// Finally, trigger a redraw
			postInvalidate();
		}
	}

	public int dimColor(int color) {
		return Color.argb(144, Color.red(color), Color.green(color), Color.blue(color));
	}

	@Override
	public CharSequence getContentDescription() {
		/*
		 * Get content description and add ":on" to the end when active.
		 */
		final CharSequence description = super.getContentDescription();
		return description == null ? null : description + (mIsActive ? ":on" : "");
	}

	@ViewDebug.ExportedProperty(category = "drawing")
	public boolean isActive() {
		return mIsActive;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();		
		// Stops the pending retry and the animation once the view leaves the window.
		cancelAllAnimations();
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if(ClientConfig.get().isDebugMode())
			 Log.d(TAG, "Restoring button state from " + state );
		
		if (!(state instanceof TwoStateButtonState)) {
			super.onRestoreInstanceState(state);
		} else {
			final TwoStateButtonState data = (TwoStateButtonState) state;
			super.onRestoreInstanceState(data.getSuperState());

			// Restoring goes through the animated setActive path. If the view is not laid out yet,
			// the retry in updateOverlay applies the size later.
			setActive(data.isActive());

			// Force redraw
			postInvalidate();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		TwoStateButtonState data = new TwoStateButtonState( superState );
		data.setIsActive( isActive() );
		
		if(ClientConfig.get().isDebugMode())
			Log.d(TAG, "Saving button state, " + data );

		return data;
	}

	public void setActive(boolean newState) {
		setActive(newState, true);
	}

	public void setActive(boolean newState, boolean shouldAnimate) {
		// There is no same-state check. Every call reruns update and restarts the overlay
		// animation from its current size.
		mIsActive = newState;

		// Update only the needed views immediately, and (optionally) animate the overlay view
		update( true, shouldAnimate );
	}

	/**
	 * Stores the listener that is notified after the internal click handler has toggled the active state
	 * @param l Object's click listener
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		mClickListener = l;
	}
}

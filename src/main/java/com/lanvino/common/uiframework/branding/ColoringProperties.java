package com.lanvino.common.uiframework.branding;

import android.view.View;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;

/**
 * {@link ColoringProperties} - Sets up the API for coloring state lists and components. Encapsulates the target view that is to
 * be recolored.
 * 
 * 
 */
public abstract class ColoringProperties
{
	/**
	 * {@link Tag} - The tag data for a given {@link ColoringProperties} object.
	 * 
	 */
	public static class Tag
	{
		public static final int	URIS	= 0;
		public static final int	CDBDC	= 1;
		public static final int	CDBTC	= 2;
		public static final int	CDCCT	= 3;
		public static final int	IBC		= 4;
		public static final int	OSO		= 5;
		public static final int	DBC		= 6;
		public static final int	DNCF	= 7;
		public static final int	FCS		= 8;
		public static final int	PDBC	= 9;
		public static final int	PDEBC	= 10;
		public static final int	PDDB	= 11;
		public static final int	PNFC	= 12;
		public static final int	FSC		= 13;
		public static final int AOBC	= 14;
		/**
		 * NS sits outside the consecutive 0–14 range used by the other tags.
		 */
		public static final int	NS		= -1;
	}

	/**
	 * A subclass that declares its own mFactory hides this field.
	 */
	protected Coloring mFactory = Coloring.get();
	/**
	 * Defaults to 0, which equals URIS until setTag is called.
	 */
	protected int mTag;

	/**
	 * Null until setTarget is called. ToolbarCustomizer logs an error and does nothing while it is
	 * null, and it expects a Toolbar.
	 */
	protected View mTarget;
	protected ESetting mForegroundColor;
	protected boolean mIsInverse;
	protected ESetting mBackgroundColor;
	protected boolean mHasThinFont;
	protected boolean mShouldFade;

	/**
	 * Sets the background color for this object.
	 * 
	 * @param backgroundColor
	 *            - The color to set the background color to.
	 */
	public void setBackgroundColor(ESetting backgroundColor)
	{
		mBackgroundColor = backgroundColor;
	}

	/**
	 * Sets the foreground color of this object.
	 * 
	 * @param foregroundColor
	 *            - The color to set the foreground color to.
	 * @param isInverse
	 *            - If the objects colors should take on the inverse colors of the coloring engine (e.g. text color will be
	 *            set to the BACKGROUND_COLOR).
	 */
	public void setForegroundColor(ESetting foregroundColor, boolean isInverse)
	{
		mForegroundColor = foregroundColor;
		// The inverse flag is always replaced together with the foreground color.
		mIsInverse = isInverse;
	}

	/**
	 * When creating a new {@link Drawable} to reflect these settings, a fade will cause the changes to be ramped on.
	 * Otherwise, the changes are applied immediately.
	 * 
	 * @param shouldFade
	 *            - To fade or not to fade..
	 */
	public void setShouldFade(boolean shouldFade)
	{
		mShouldFade = shouldFade;
	}

	/**
	 * Sets the tag data for this object.
	 * 
	 * @param tag
	 *            - The tag.
	 */
	public void setTag(int tag)
	{
		mTag = tag;
	}

	/**
	 * The target {@link View} to be changed.
	 * 
	 * @param target
	 *            - The {@link View} to be changed.
	 */
	public void setTarget(View target)
	{
		// update the ColoringProperties with the new view information
		mTarget = target;
	}

	/**
	 * A font with <low> thickness may be desired for this view.
	 * 
	 * @param isThinFont
	 *            - True to make the font thin (or thinner in some cases) and false to make the font normal (or thicker).
	 */
	public void setThinFont(boolean isThinFont)
	{
		mHasThinFont = isThinFont;
	}

	/**
	 * Causes the state changes to be applied to the target {@link View}.
	 */
	public abstract void applyChanges();
}

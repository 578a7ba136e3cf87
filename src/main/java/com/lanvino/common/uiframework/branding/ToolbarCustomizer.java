/*
 * Recolors a support Toolbar to match branding settings. applyChanges reads the brand and nav-bar
 * colors, paints the toolbar, derives a contrasting foreground, then walks the toolbar's children
 * and one level of grandchildren, recoloring image and text foregrounds and backgrounds, and
 * finally recolors menu icons. applyChanges stores the title view id and the navigation icon
 * before walking the children, because the private helpers compare against both. A static set of
 * bitmaps, loaded once from resource names, lets a matching navigation icon keep its own colors.
 * setTarget must be called first, and the target must be a Toolbar, since it is cast without a
 * check.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableWrapper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * {@link ToolbarCustomizer} - class for changing a {@link Toolbar} to reflect branding and interface (style & coloring)
 * changes.
 * 
 *
 */
public class ToolbarCustomizer extends ColoringProperties
{
	private static final String			LOG_TAG			= ToolbarCustomizer.class.getSimpleName();
	/**
	 * Resource names whose bitmaps are loaded into BITMAP_SET when the class initializes.
	 */
	private static final String[]		DO_NOT_COLOR	=
														{ "ic_presence_available", "ic_presence_away", "ic_presence_busy",
															"ic_presence_disturb", "ic_presence_on_phone", "ic_presence_offline",
															"ic_presence_offline", "ic_presence_unknown", "ic_presence_connected",
															"ic_presence_away", "ic_presence_away", "ic_presence_busy",
															"ic_presence_busy", "ic_presence_away", "ic_presence_offline",
															"ic_presence_other_undetermined", "ic_presence_watch",
															"ic_presence_pending_authorization", "ic_presence_not_authorized",
															"ic_presence_other_undetermined" };

	private static final Set<Bitmap>	BITMAP_SET		= new HashSet<Bitmap>(DO_NOT_COLOR.length);

	// Initialize static list of bitmap for compare;
	static
	{
		for (String key : DO_NOT_COLOR)
		{
			try
			{
				// A missing resource, or one that is not a BitmapDrawable, throws here; it is
				// logged and skipped, so the set can end up with fewer entries than there are
				// names.
				BITMAP_SET.add(((BitmapDrawable) Utils.getResourceDrawable(key)).getBitmap());
			}
			catch (Exception ex)
			{
				Log.w(LOG_TAG, "Could not find '" + key + "' for recoloring");
			}
		}
	}

	private Drawable					mNavigationIcon;
	private ISettingsCtrlActions		mSettings;
	private Coloring					mFactory		= Coloring.get();
	/**
	 * Stays -1 until applyChanges resolves the title id; until then no child matches, so no view
	 * is excluded as the title.
	 */
	private int							mTitleId		= -1;

	public ToolbarCustomizer(IController applicationController)
	{
		mSettings = applicationController.getSettingsCtrl().getEvents();

		if (mSettings == null)
		{
			throw new IllegalArgumentException("Controllers must be non-null!");
		}
	}

	/**
	 * Matches on pixel content through sameAs, not on identity, so a separately decoded copy of a
	 * listed icon still counts as a match; each call scans the whole set.
	 */
	private boolean containedInSet(Bitmap bitmap)
	{
		for (Bitmap bmp : BITMAP_SET)
		{
			if (bmp.sameAs(bitmap))
			{
				return true;
			}
		}
		return false;
	}

	private void recolorViewForeground(View view, int foregroundColor, int backgroundColor)
	{

		if (view instanceof ImageView)
		{
			Drawable img = ((ImageView) view).getDrawable();
			if (shouldRecolor(img))
			{
				Drawable drawable = null;
				// Wrapped drawables are tinted with a contrast color state list, and any other
				// drawable is replaced by a new contrast state drawable.
				if (img instanceof DrawableWrapper || img instanceof android.support.v7.graphics.drawable.DrawableWrapper)
				{
					ColorStateList colorList = mFactory.createContrastStateColors(foregroundColor, backgroundColor);
					drawable = mFactory.colorDrawableWrap(img, colorList);
				}
				else
				{
					drawable = mFactory.createContrastStateDrawable(foregroundColor, backgroundColor, true, img);
				}
				((ImageView) view).setImageDrawable(drawable);
			}
		}
		else if (view instanceof TextView)
		{
			// The title is skipped so it keeps the plain foreground color that applyChanges
			// already set on it.
			if (view.getId() != mTitleId)
			{
				((TextView) view).setTextColor(mFactory.createContrastStateColors(foregroundColor, backgroundColor));
				view.setOnTouchListener(new ColoringTouchListener((TextView) view, foregroundColor, backgroundColor));
			}
		}
	}

	@SuppressLint("NewApi")
	private void setBackground(View view, int backgroundColor)
	{
		// The title view is skipped here too, so its background is left untouched.
		if (view != null && view.getId() != mTitleId)
		{
			Drawable d = mFactory.createBackgroundDrawable(0, backgroundColor, backgroundColor, true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				view.setBackground(d);
			}
			else
			{
				view.setBackgroundDrawable(d);
			}
		}
	}

	private boolean shouldRecolor(Drawable img)
	{
		if (img == null)
		{
			return false;
		}
		else if (img == mNavigationIcon && img instanceof BitmapDrawable)
		{
			if (containedInSet(((BitmapDrawable) img).getBitmap()))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Changes the {@link View} in this class to reflect branding elements
	 *
	 */
	@Override
	public void applyChanges()
	{
		if (mTarget == null)
		{
			Log.e(LOG_TAG, "Target should be set prior to this call");
		}
		else
		{
			int primaryColor = mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
			int menuColor = mFactory.decodeColor(mSettings.getStr(ESetting.ColorNavBar));
			// The foreground is the contrast of the nav-bar color, and the brand color serves as
			// the background argument for the contrast states and child backgrounds.
			int foregroundColor = mFactory.getContrastColor(menuColor);
			Toolbar toolbar = (Toolbar) mTarget;
			mTarget.setBackgroundColor(menuColor);
			try
			{
				// Any failure, such as a missing resource or title view, is swallowed, so the
				// remaining recoloring still runs.
				mTitleId = Utils.getResourceId("screen_toolbar_title");
				((TextView) toolbar.findViewById(mTitleId)).setTextColor(foregroundColor);
			}
			catch (Throwable ex)
			{
			}
			// Captured before the child walk so shouldRecolor can recognize the navigation icon by
			// reference.
			mNavigationIcon = toolbar.getNavigationIcon();

			for (int i = 0; i < toolbar.getChildCount(); i++)
			{
				View v = toolbar.getChildAt(i);
				recolorViewForeground(v, foregroundColor, primaryColor);
				if (v instanceof Spinner)
				{
					// Spinners are recolored only when visible and only through the custom Toolbar
					// subclass, and their children are not walked.
					if (v.getVisibility() == View.VISIBLE)
					{
						if (mTarget instanceof com.lanvino.common.customelements.internal.views.Toolbar)
						{
							((com.lanvino.common.customelements.internal.views.Toolbar) mTarget).recolorSpinner();
						}
					}
				}
				else if (v instanceof ViewGroup)
				{
					// The walk goes down only one level, so views nested deeper keep their colors.
					for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++)
					{
						View v2 = ((ViewGroup) v).getChildAt(j);
						recolorViewForeground(v2, foregroundColor, primaryColor);
						setBackground(v2, primaryColor);
					}
				}
				else
				{
					setBackground(v, primaryColor);
				}
			}

			// Menu icons are always recolored, with no check against the excluded bitmaps.
			for (int i = 0; i < toolbar.getMenu().size(); i++)
			{
				Drawable img = toolbar.getMenu().getItem(i).getIcon();
				Drawable drawable = mFactory.createContrastStateDrawable(foregroundColor, primaryColor, true, img);
				toolbar.getMenu().getItem(i).setIcon(null);
				toolbar.getMenu().getItem(i).setIcon(drawable);
			}
		}
	}
}

/*
 * Decodes the colour settings and builds the colours and state drawables the branded views use. A
 * single lazily created instance serves all callers. Its methods chain together: the contrast,
 * darken and tint helpers feed the state-list builders. ViewCustomizer reads a view's Inject
 * colour settings from Controllers, decodes them through the same instance, and sets the resulting
 * background, text colour or icon tint on the target view.
 */
package com.lanvino.common.uiframework.coloring;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.branding.ColoringProperties;
import com.lanvino.common.uiframework.branding.ToolbarCustomizer;
import com.lanvino.common.util.Log;

/**
 * Colour factory of the UI framework: decodes the colour settings and builds the state colours and
 * drawables the branded views use.
 */
public class Coloring {
	private static final String TAG = Coloring.class.getSimpleName();
	/** same perceived-brightness cut-off as ColoringHelper: darker backgrounds get white text */
	private static final int BRIGHTNESS_THRESHOLD = 180;
	/**
	 * Fade time in milliseconds, for both entering and leaving a state when fading is asked for.
	 */
	private static final int FADE_DURATION = 150;
	private static final int[] PRESSED = { android.R.attr.state_pressed };
	private static final int[] SELECTED = { android.R.attr.state_selected };
	private static final int[] FOCUSED = { android.R.attr.state_focused };
	private static final int[] CHECKED = { android.R.attr.state_checked };
	/**
	 * The empty state set matches every state. It must be added after the specific states, because
	 * a state list uses the first entry that matches.
	 */
	private static final int[] NORMAL = {};

	private static Coloring mInstance;

	private Coloring() {
	}

	public static synchronized Coloring get() {
		if (mInstance == null) {
			mInstance = new Coloring();
		}
		return mInstance;
	}

	/** Parses "#RRGGBB", "#AARRGGBB" (also with "0x" or no prefix); Color.TRANSPARENT when unparsable. */
	public int decodeColor(String color) {
		if (color == null) {
			return Color.TRANSPARENT;
		}
		String hex = color.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		} else if (hex.startsWith("0x") || hex.startsWith("0X")) {
			hex = hex.substring(2);
		}
		try {
			// Parsing as a long accepts "FF000000" and other values above Integer.MAX_VALUE that
			// Integer.parseInt would reject. Six digits or fewer get a full alpha byte: "#FF0000"
			// gives 0xFFFF0000, opaque red. Longer strings keep their own alpha: "80FF0000" gives
			// half-transparent red.
			long value = Long.parseLong(hex, 16);
			return hex.length() <= 6 ? (int) (0xFF000000L | value) : (int) value;
		} catch (NumberFormatException e) {
			Log.w(TAG, "Cannot decode color " + color);
			return Color.TRANSPARENT;
		}
	}

	/** Black for bright colours, white for dark ones. */
	public int getContrastColor(int color) {
		// Weighted average with green counted heaviest. Pure green (0,255,0) gives 765/6 = 127,
		// below 180, so white. Yellow (255,255,0) gives 1275/6 = 212, so black.
		int brightness = (2 * Color.red(color) + 3 * Color.green(color) + Color.blue(color)) / 6;
		return brightness >= BRIGHTNESS_THRESHOLD ? Color.BLACK : Color.WHITE;
	}

	public int darkenColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Cuts the HSV value by a fifth, for example 1.0 to 0.8, and keeps hue, saturation and the
		// original alpha.
		hsv[2] *= 0.8f;
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	/** The colour as if drawn with its alpha over white, fully opaque. */
	public int alphaBlendWithWhite(int color) {
		int a = Color.alpha(color);
		return Color.rgb(blend(Color.red(color), a), blend(Color.green(color), a), blend(Color.blue(color), a));
	}

	private static int blend(int channel, int alpha) {
		// Alpha 255 leaves the channel as it is, and alpha 0 gives 255 (white). A channel of 0 at
		// alpha 128 gives 255*127/255 = 127.
		return (channel * alpha + 255 * (255 - alpha)) / 255;
	}

	/** Text colours: normalColor at rest, the contrast of pressedBackground when pressed or selected. */
	public ColorStateList createContrastStateColors(int normalColor, int pressedBackground) {
		int contrast = getContrastColor(pressedBackground);
		// Pressed, selected and checked all share the contrast colour. NORMAL comes last so it
		// only applies when none of them match.
		return new ColorStateList(new int[][] { PRESSED, SELECTED, CHECKED, NORMAL },
				new int[] { contrast, contrast, contrast, normalColor });
	}

	/** A tinted copy of the drawable. */
	public Drawable colorDrawable(Drawable drawable, int color) {
		if (drawable == null) {
			return null;
		}
		// Drawables loaded from the same resource share their constant state. Tinting a mutated
		// copy keeps other users of that resource untinted.
		Drawable copy = copy(drawable);
		copy.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return copy;
	}

	public Drawable colorDrawableWrap(Drawable drawable, ColorStateList colors) {
		if (drawable == null) {
			return null;
		}
		Drawable wrapped = DrawableCompat.wrap(copy(drawable));
		DrawableCompat.setTintList(wrapped, colors);
		return wrapped;
	}

	/** The icon tinted normalColor at rest and with the contrast of pressedBackground when pressed. */
	public Drawable createContrastStateDrawable(int normalColor, int pressedBackground, boolean fade, Drawable icon) {
		if (icon == null) {
			return null;
		}
		// One tinted drawable serves as both the pressed and the selected state.
		Drawable pressed = colorDrawable(icon, getContrastColor(pressedBackground));
		return createMultiStateDrawable(colorDrawable(icon, normalColor), pressed, pressed, fade);
	}

	public Drawable createMultiStateDrawable(Drawable normal, Drawable pressed, Drawable selected, boolean fade) {
		StateListDrawable states = new StateListDrawable();
		states.addState(PRESSED, pressed);
		states.addState(SELECTED, selected);
		// Focused views are drawn with the selected drawable.
		states.addState(FOCUSED, selected);
		states.addState(NORMAL, normal);
		if (fade) {
			states.setEnterFadeDuration(FADE_DURATION);
			states.setExitFadeDuration(FADE_DURATION);
		}
		return states;
	}

	public Drawable createBackgroundDrawable(int normalColor, int pressedColor, int selectedColor, boolean fade) {
		return createMultiStateDrawable(new ColorDrawable(normalColor), new ColorDrawable(pressedColor),
				new ColorDrawable(selectedColor), fade);
	}

	public Drawable createBackgroundDrawable(int normalColor, int pressedColor, int selectedColor, boolean fade, Rect bounds) {
		Drawable d = createBackgroundDrawable(normalColor, pressedColor, selectedColor, fade);
		if (bounds != null) {
			d.setBounds(bounds);
		}
		return d;
	}

	@SuppressLint("NewApi")
	public Drawable createRippleDrawable(int normalColor, int rippleColor, Rect bounds) {
		// The white mask limits the ripple to the bounds. RippleDrawable exists only from API 21
		// on, so callers must check the platform version.
		Drawable d = new RippleDrawable(ColorStateList.valueOf(rippleColor), new ColorDrawable(normalColor),
				new ColorDrawable(Color.WHITE));
		if (bounds != null) {
			d.setBounds(bounds);
		}
		return d;
	}

	private static Drawable copy(Drawable drawable) {
		Drawable.ConstantState state = drawable.getConstantState();
		// Without a constant state no copy can be made, so the drawable itself is mutated and then
		// tinted in place.
		return state == null ? drawable.mutate() : state.newDrawable().mutate();
	}

	/** The recolouring strategy for a view type: toolbars get their own, other views the plain one. */
	public ColoringProperties getCustomizer(Class<?> viewType) {
		// Every Toolbar subclass gets a ToolbarCustomizer. Each call returns a new instance.
		if (android.support.v7.widget.Toolbar.class.isAssignableFrom(viewType)) {
			return new ToolbarCustomizer(Controllers.get().base);
		}
		return new ViewCustomizer();
	}

	/** Colours a view's background and its text or icon from the colour settings of its {@link Inject}. */
	private static class ViewCustomizer extends ColoringProperties {
		@Override
		public void applyChanges() {
			if (mTarget == null) {
				return;
			}
			// A colour equal to the Inject default (ColorBrandDefault) counts as not set. The
			// default is read from the annotation, so it stays correct if that default changes.
			boolean hasBack = mBackgroundColor != null && mBackgroundColor != defaultOf("back");
			boolean hasFore = mForegroundColor != null && mForegroundColor != defaultOf("fore");
			int back = hasBack ? setting(mBackgroundColor) : Color.TRANSPARENT;
			if (hasBack && mTarget instanceof ListView) {
				// as ColoringHelper.colorViews: a list's colour is its selector (shown pressed), not its background
				((ListView) mTarget).setSelector(mFactory.createBackgroundDrawable(Color.TRANSPARENT, back, Color.TRANSPARENT, false));
			} else if (hasBack) {
				Drawable bg = mShouldFade ? mFactory.createBackgroundDrawable(back, mFactory.darkenColor(back), back, true)
						: new ColorDrawable(back);
				mTarget.setBackgroundDrawable(bg);
			}
			// With no foreground set and no inverse background, there is no colour to put on the
			// text or icon.
			if (!hasFore && !(hasBack && mIsInverse)) {
				return;
			}
			// Inverse mode overrides a set foreground. With inv and a dark background, the text
			// turns white whatever the fore setting says.
			int fore = hasFore ? setting(mForegroundColor) : mFactory.getContrastColor(back);
			if (mIsInverse && hasBack) {
				fore = mFactory.getContrastColor(back);
			}
			// Text views get the colour, and the light typeface when thin is set. Image views get
			// a tinted copy of their current drawable. Any other view keeps only the background
			// set above.
			if (mTarget instanceof TextView) {
				((TextView) mTarget).setTextColor(fore);
				if (mHasThinFont) {
					((TextView) mTarget).setTypeface(android.graphics.Typeface.create("sans-serif-light", android.graphics.Typeface.NORMAL));
				}
			} else if (mTarget instanceof ImageView) {
				((ImageView) mTarget).setImageDrawable(mFactory.colorDrawable(((ImageView) mTarget).getDrawable(), fore));
			}
		}

		private static int setting(ESetting color) {
			// An unparsable setting decodes to Color.TRANSPARENT.
			return Coloring.get().decodeColor(Controllers.get().settings.getStr(color));
		}

		private static Object defaultOf(String member) {
			try {
				return Inject.class.getMethod(member).getDefaultValue();
			} catch (NoSuchMethodException e) {
				return null;
			}
		}
	}
}

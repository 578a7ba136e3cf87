/*
 * Recolors Android views and drawables from color settings held by a settings controller. init
 * stores the Resources and the controller in two static fields that the coloring methods read, so
 * it must run before any coloring call. Color settings are hex strings, which convertToColorInt
 * turns into ARGB ints, and getInverseColor picks black or white text for contrast. The
 * createStateList overloads build the pressed, selected, checked and activated looks as
 * StateListDrawables; single drawables are either tinted with a SRC_ATOP color filter or rebuilt
 * through Coloring. The public color* methods walk the child views of particular screen layouts,
 * and most of them wrap their work in a try block that logs an exception instead of throwing it.
 */
package com.lanvino.common.uiframework.coloring;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ColoringHelper {
    private static final String TAG = "ColoringHelper";
    /** Sentinel value meaning "no color" */
    @Deprecated
    public static final int INVALID = Integer.MAX_VALUE;
    /**
     * When a ColoringData entry has this view id, colorViews colors the given layout itself rather
     * than looking a child up with findViewById.
     */
    @Deprecated
    public static final int THIS_LAYOUT = -1;
    /**
     * a cutoff value used to determine if text contrast will be black or white
     * if lower, will be white text; darker backgrounds will be given white text
     */
    @Deprecated
    public static final int BRIGHTNESS_THRESHOLD = 180;
    /**
     * The mode decides what colorViews changes. LoginButton gets only a fixed gray-to-brand
     * pressed background. Inverse derives black or white text from the background setting and
     * never paints a plain background color. TextOnly skips TextView compound drawables. IconOnly
     * recolors compound drawables and then stops for that TextView. Simple follows the default
     * path.
     */
    @Deprecated
    /** The modes of coloring supported for each view */
    public static enum EColoringMode {
        @Deprecated Simple,
        @Deprecated Inverse,
        @Deprecated TextOnly,
        @Deprecated IconOnly,
        @Deprecated LoginButton;
        @Deprecated
        public String getName() {
            return name();
        }
    }
    /**
     * Resources used to decode drawable resources; only init sets it, and it is null until then.
     */
    static Resources mRes;
    /**
     * Source of the color strings; only init sets it, so a coloring call made before init fails
     * with a NullPointerException, which the methods with a try block catch and log.
     */
    static ISettingsCtrlActions mSettingsCtrl;
    @Deprecated
    /** Colors each described view according to its coloring data */
    public static void colorViews(ViewGroup layout, Collection<ColoringData> datas) {
        // A null layout or an empty or null collection is a no-op, so callers need no guard.
        if(layout == null || datas == null || datas.isEmpty()) {
            return;
        }
        // Each entry is handled inside its own try block, so a failing entry is logged and the
        // loop goes on with the next one.
        for(ColoringData data : datas) {
            try {
                View view;
                if(data.getViewID() == THIS_LAYOUT) {
                    view = layout;
                } else {
                    view = layout.findViewById(data.getViewID());
                }
                if(view != null) {
                    int bgColor = INVALID;
                    boolean fade = data.shouldFade();
                    // LoginButton ignores the entry's own colors. The background becomes an opaque
                    // state list that is light gray (200, 200, 200) normally and the brand default
                    // color when pressed, with a 300 ms exit fade on API levels above 10. Nothing
                    // else on the view is touched.
                    if(data.getMode() == EColoringMode.LoginButton) {
                        view.setBackgroundDrawable(createStateList(Color.argb(255, 200, 200, 200), (convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorBrandDefault))), INVALID, true));
                        continue;
                    } else {
                        // In the other modes the background comes from the entry's background
                        // setting; without one, bgColor stays INVALID, which leaves the background
                        // as it is.
                        if(data.getBackgroundColor() != null) {
                            bgColor = convertToColorInt(mSettingsCtrl.getStr(data.getBackgroundColor()));
                        }
                    }
                    // textColor stays INVALID when no foreground applies, and INVALID later means
                    // leave the color alone, both in colorDrawable and in the text color step.
                    int textColor = INVALID;
                    // Inverse needs a resolved background. The text becomes black or white by
                    // contrast to it, and then the brand default color replaces that background
                    // for the ripple or state-list steps below. Example: a background of
                    // 0xFF203040 averages (64 + 144 + 64) / 6 = 45, below 180, so the text is
                    // white and bgColor becomes the brand color.
                    if(data.getMode() == EColoringMode.Inverse &&
                            bgColor != INVALID) {
                        textColor = getInverseColor(bgColor);
                        int override = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorBrandDefault));
                        if(override != INVALID) {
                            bgColor = override;
                        }
                    } else if(data.getForegroundColor() != null) {
                        textColor = convertToColorInt(mSettingsCtrl.getStr(data.getForegroundColor()));
                    }
                    /** root colors and state selector colors */
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            && view.getBackground() instanceof RippleDrawable && bgColor != INVALID) {
                        // On Lollipop and newer, an existing ripple background is replaced by a
                        // new one from Coloring with a transparent base and bgColor, reusing the
                        // old background's bounds.
                        view.setBackgroundDrawable(Coloring.get().createRippleDrawable(Color.TRANSPARENT, bgColor, view.getBackground().getBounds()));
                    } else if(view.getBackground() instanceof StateListDrawable) {
                        // A state-list background goes through colorStateList. That returns the
                        // same drawable when bgColor is INVALID; otherwise it returns a fresh list
                        // with a transparent normal state.
                        view.setBackgroundDrawable(colorStateList(((StateListDrawable)view.getBackground()), bgColor, fade));
                    } else if(bgColor != INVALID &&
                            data.getMode() != EColoringMode.Inverse && !(view instanceof ListView)) {
                        // Plain backgrounds get a flat color, except in Inverse mode and on
                        // ListViews; a ListView's bgColor goes into its selector at the end
                        // instead.
                        view.setBackgroundColor(bgColor);
                    }
                    /** support recoloring of the TextView compound drawables */
                    if(view instanceof TextView &&
                            data.getMode() != EColoringMode.TextOnly) {
                        // getCompoundDrawables returns left, top, right and bottom in that order,
                        // which is the order setCompoundDrawables expects back. An INVALID text
                        // color returns each drawable unchanged.
                        Drawable[] compounds = ((TextView)view).getCompoundDrawables();
                        if(compounds != null) {
                            for(int i = 0; i < compounds.length; i++) {
                                if(compounds[i] != null) {
                                    // The recolored drawable keeps the old bounds and is set back
                                    // on the view below.
                                    Drawable colored = colorDrawable(compounds[i], textColor);
                                    colored.setBounds(compounds[i].getBounds());
                                    compounds[i] = colored;
                                }
                            }
                            ((TextView)view).setCompoundDrawables(compounds[0], compounds[1], compounds[2], compounds[3]);
                        }
                        // IconOnly stops here only for TextViews, so their text color is not
                        // touched; for other view types IconOnly falls through to the steps below.
                        if(data.getMode() == EColoringMode.IconOnly) {
                            continue;
                        }
                    }
                    /** icon/leaf colors */
                    if(view instanceof ImageView) {
                        Drawable drawable = ((ImageView)view).getDrawable();
                        if(drawable != null) {
                            ((ImageView)view).setImageDrawable(colorDrawable(drawable, textColor));
                        }
                    } else if(view instanceof TextView){
                        /** text colors */
                        if(textColor != INVALID) {
                            ((TextView)view).setTextColor(textColor);
                        }
                    } else if(view instanceof ListView) {
                        /** list select colors */
                        ((ListView)view).setSelector(createListSelector(bgColor));
                    }
                }
            } catch (Exception ex) {
                AndroidLog.e(TAG, "error in colorViews", ex);
                Log.e(TAG, "error in colorViews", ex);
            }
        }
    }
    @Deprecated
    public static int getCallBackgroundColor() {
        // A parse failure of the call background setting is turned into an unchecked
        // RuntimeException, so callers need no throws clause.
        try {
            return convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorCallBackground));
        } catch (Exception ex) {
            throw new RuntimeException("Invalid color in settings!");
        }
    }
    @Deprecated
    private static StateListDrawable createStateList(int normalColor, int pressedColor) {
        return createStateList(normalColor, pressedColor, INVALID);
    }
    @Deprecated
    @SuppressLint("NewApi")
    private static StateListDrawable createStateList(int normalColor, int pressedColor, int selectedColor) {
        return createStateList(normalColor, pressedColor, selectedColor, false);
    }
    /**
     * StateListDrawable shows the first added entry whose state spec matches, so the order of the
     * addState calls sets priority, and the empty BASE_STATE, which matches everything, must come
     * last. Non-opaque lists map pressed, selected and (above API 10) activated to pressedColor,
     * and checked to selectedColor. Opaque lists keep only pressed and base and fade out over 300
     * ms. An INVALID normal or selected color becomes a fully transparent drawable.
     */
    @Deprecated
    @SuppressLint("NewApi")
    public static StateListDrawable createStateList(int normalColor, int pressedColor, int selectedColor, boolean opaque) {
        int[] SELECTED_STATE = {android.R.attr.state_selected};
        int[] PRESSED_STATE = {android.R.attr.state_pressed};
        int[] CHECKED_STATE = {android.R.attr.state_checked};
        int[] BASE_STATE = {};
        // On API 10 and below there is no activated state, so ACTIVE_STATE falls back to the empty
        // set; it is only added in the branch for higher levels.
        int[] ACTIVE_STATE = Utils.getApiLevel() > 10 ? new int[] { android.R.attr.state_activated } : BASE_STATE;
        Drawable normal;
        if(normalColor == INVALID) {
            // API level 10 builds each color as a GradientDrawable with two equal stops; other
            // levels use a ColorDrawable.
            if (Utils.getApiLevel() == 10){
                normal = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0x00000000, 0x00000000 });
            } else
                normal = new ColorDrawable();
            normal.mutate();
            normal.setAlpha(0);
        } else {
            if (Utils.getApiLevel() == 10){
                normal = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { normalColor, normalColor });
            } else
                normal = new ColorDrawable(normalColor);
            normal.mutate();
            normal.setBounds(1000, 1000, 1000, 1000);
        }
        // Unlike normal and selected, pressedColor has no INVALID case and is drawn as given.
        Drawable pressed;
        if (Utils.getApiLevel() == 10){
            pressed = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { pressedColor, pressedColor });
        } else {
            pressed = new ColorDrawable(pressedColor);
        }
        pressed.mutate();
        pressed.setBounds(1000, 1000, 1000, 1000);
        Drawable selected;
        if(selectedColor == INVALID) {
            if (Utils.getApiLevel() == 10) {
                selected = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0x00000000, 0x00000000 });
            } else {
                selected = new ColorDrawable();
            }
            selected.mutate();
            selected.setAlpha(0);
        } else {
            if (Utils.getApiLevel() == 10){
                selected = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { selectedColor, selectedColor });
            } else
                selected = new ColorDrawable(selectedColor);
            selected.mutate();
            selected.setBounds(1000, 1000, 1000, 1000);
        }
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(PRESSED_STATE, pressed);
        // Selected reuses the pressed drawable and checked uses the selected color. Opaque lists
        // leave both of these states out, so only a press changes their look.
        if(!opaque) {
            stateList.addState(SELECTED_STATE, pressed);
            stateList.addState(CHECKED_STATE, selected);
        }
        if(Utils.getApiLevel() > 10) {
            if(opaque) {
                stateList.addState(BASE_STATE, normal);
                // Opaque lists switch in instantly and fade out over 300 ms when the press ends.
                stateList.setEnterFadeDuration(0);
                stateList.setExitFadeDuration(300);
            } else {
                stateList.addState(ACTIVE_STATE, pressed);
                stateList.addState(BASE_STATE, normal);
            }
        } else {
            stateList.addState(BASE_STATE, normal);
        }
        return stateList;
    }
    @Deprecated
    @SuppressLint("NewApi")
    private static StateListDrawable colorStateList(StateListDrawable input, int selectedColor) throws Exception {
        return colorStateList(input, selectedColor, false);
    }
    /**
     * The input's existing states are ignored. If the color is INVALID or the input is null, the
     * input comes back as is. Otherwise the result is a new list with a transparent normal state,
     * selectedColor for pressed (plus selected and activated when not opaque), and a transparent
     * checked state.
     */
    @Deprecated
    @SuppressLint("NewApi")
    private static StateListDrawable colorStateList(StateListDrawable input, int selectedColor, boolean opaque) throws Exception {
        StateListDrawable ret = input;
        if(selectedColor == INVALID ||
                ret == null) {
            // protect NPE
            return ret;
        }
        ret = createStateList(INVALID, selectedColor, INVALID, opaque);
        return ret;
    }
    /**
     * Drawable variant: active covers selected, pressed and, above API 10, activated, and normal
     * is the catch-all last entry. An opaque list gets only the normal entry plus fade durations,
     * so its look does not change with state.
     */
    @Deprecated
    @SuppressLint("NewApi")
    private static StateListDrawable createStateList(Drawable normal, Drawable active, boolean opaque) {
        int[] SELECTED_STATE = {android.R.attr.state_selected};
        int[] PRESSED_STATE = {android.R.attr.state_pressed};
        int[] ACTIVE_STATE = new int[] { };
        if(Utils.getApiLevel() > 10) {
            ACTIVE_STATE = new int[] { android.R.attr.state_activated };
        }
        StateListDrawable stateList = new StateListDrawable();
        if(!opaque) {
            stateList.addState(SELECTED_STATE, active);
            stateList.addState(PRESSED_STATE, active);
            if(Utils.getApiLevel() > 10) {
                stateList.addState(ACTIVE_STATE, active);
            }
        }
        if(Utils.getApiLevel() > 10) {
            if(opaque) {
                stateList.addState(new int[] {}, normal);
                stateList.setEnterFadeDuration(0);
                stateList.setExitFadeDuration(300);
            } else {
                stateList.addState(ACTIVE_STATE, active);
                stateList.addState(new int[] {}, normal);
            }
        } else {
            stateList.addState(new int[] {}, normal);
        }
        return stateList;
    }
    /**
     * Opaque selector: transparent until pressed, then activeColor, fading out over 300 ms on API
     * levels above 10.
     */
    @Deprecated
    private static StateListDrawable createListSelector(int activeColor) {
        return createStateList(INVALID, activeColor, INVALID, true);
    }
    /** @param alpha
     *            a hex color String of 6 (RGB) or 8 (ARGB) digits,
     *            optionally prefixed with "#" or "0x"
     * @return the ARGB color as an int
     */
    @Deprecated
    public static int convertToColorInt(String alpha) throws Exception {
        // String.replace removes every '#' in the string, not just the leading one. The prefix
        // checks run in order, so a string starting with "#0x" loses both prefixes. A null string
        // throws at the first startsWith.
        if(alpha.startsWith("#")) {
            alpha = alpha.replace("#", "");
        }
        if(alpha.startsWith("0x")) {
            alpha = alpha.replace("0x", "");
        }
        if(alpha.startsWith("0X")) {
            alpha = alpha.replace("0X", "");
        }
        // Example: "#1A2B3C" becomes "1A2B3C", which has six digits, so alpha is 0xFF and red,
        // green and blue are 26, 43 and 60. Non-hex digits make Integer.parseInt throw
        // NumberFormatException to the caller.
        int ret;
        int red   = -1;
        int green = -1;
        int blue  = -1;
        int alfa = -1;
        if(alpha.length() == 8) { // ex. "00123456" => "0x00123456"
            alfa  = Integer.parseInt(alpha.substring(0,2), 16);
            red      = Integer.parseInt(alpha.substring(2,4), 16);
            green  = Integer.parseInt(alpha.substring(4,6), 16);
            blue   = Integer.parseInt(alpha.substring(6,8), 16);
        } else if(alpha.length() == 6) { // ex. "123456" => "0xFF123456"
            alfa  = 0xFF;
            red      = Integer.parseInt(alpha.substring(0,2), 16);
            green  = Integer.parseInt(alpha.substring(2,4), 16);
            blue   = Integer.parseInt(alpha.substring(4,6), 16);
        }
        // Lengths other than 6 or 8 skip both branches and pass the initial -1 for each component
        // to Color.argb.
        ret = Color.argb(alfa, red, green, blue);
        return ret;
    }
    /**
     * The selection color source is picked through the Utils flag check and blended with white via
     * Coloring. Coloring.createContrastStateDrawable then gets the brand default color plus either
     * the call text color (when callState is true) or that blended color. Parse failures propagate
     * to the caller.
     */
    @Deprecated
    public static Drawable colorToggleDrawable(Drawable drawable, boolean callState) throws Exception {
        String stateColor = mSettingsCtrl.getStr(ESetting.ColorCallSelection);
        String uiColor = mSettingsCtrl.getStr(ESetting.ColorSelection);
        stateColor = !Utils.isRogersAny() ? uiColor : stateColor;
        int blended = Coloring.get().alphaBlendWithWhite(convertToColorInt(stateColor));
        int textColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorCallText));
        int brandColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorBrandDefault));
        return callState ?
                Coloring.get().createContrastStateDrawable(textColor, brandColor, true, drawable)
                : Coloring.get().createContrastStateDrawable(blended, brandColor, true, drawable);
    }
    @Deprecated
    private static Drawable colorDrawable(Drawable input, int color) throws Exception {
        return colorDrawable(input, color, false);
    }
    /**
     * Returns either a new drawable or the same input tinted in place, so callers must use the
     * return value. An INVALID color leaves the input untouched. A ripple on Lollipop and newer is
     * rebuilt by Coloring with a transparent base. A state list is rebuilt by colorStateList
     * unless unpressed is true. Any other drawable gets a SRC_ATOP filter, which paints the color
     * over its visible pixels and keeps their alpha.
     */
    @Deprecated
    private static Drawable colorDrawable(Drawable input, int color, boolean unpressed) throws Exception {
        Drawable ret = input;
        if(color != INVALID) {
            // ripple compat
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && input instanceof RippleDrawable) {
                ret = Coloring.get().createRippleDrawable(0x00000000, color,  input.getBounds());
            } else if(input instanceof StateListDrawable && !unpressed) {
                ret = colorStateList(((StateListDrawable)input), color, false);
            } else {
                // mutate gives this drawable its own state, so the filter does not spread to other
                // drawables loaded from the same resource.
                input.mutate();
                input.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        return ret;
    }
    /**
     * Reads the private mNinePatch and mBitmap fields by reflection, draws a SRC_ATOP-tinted copy
     * of the bitmap, and stores the copy back into the NinePatch, so the returned object is the
     * same drawable, now tinted. When a field lookup or access fails, the exception is logged and
     * the drawable comes back mutated but untinted; other exceptions propagate to the caller.
     */
    @Deprecated
    public static NinePatchDrawable colorNinePatchDrawable(NinePatchDrawable ninePatch, int color) {
        ninePatch.mutate();
        try {
            Field mNinePatch = ninePatch.getClass().getDeclaredField("mNinePatch");
            mNinePatch.setAccessible(true);
            NinePatch ninePatchImpl = (NinePatch) mNinePatch.get(ninePatch);
            Field mBitmap = ninePatchImpl.getClass().getDeclaredField("mBitmap");
            mBitmap.setAccessible(true);
            Bitmap src = (Bitmap) mBitmap.get(ninePatchImpl);
            // The copy has the source's width, height and config, so the nine-patch chunk still
            // matches the bitmap's dimensions.
            Bitmap target = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
            Canvas canvas = new Canvas(target);
            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(src, 0, 0, paint);
            mBitmap.set(ninePatchImpl, target);
        } catch (NoSuchFieldException ex) {
            AndroidLog.e(TAG, "error in colorNinePatchDrawable", ex);
            Log.e(TAG, "error in colorNinePatchDrawable", ex);
        } catch (IllegalArgumentException ex) {
            AndroidLog.e(TAG, "error in colorNinePatchDrawable", ex);
            Log.e(TAG, "error in colorNinePatchDrawable", ex);
        } catch (IllegalAccessException ex) {
            AndroidLog.e(TAG, "error in colorNinePatchDrawable", ex);
            Log.e(TAG, "error in colorNinePatchDrawable", ex);
        }
        return ninePatch;
    }
    /**
     * Decodes a drawable resource through mRes, draws it into a new bitmap of the same size with a
     * SRC_ATOP filter, and wraps the result in a new BitmapDrawable. The resource must be a bitmap
     * that BitmapFactory can decode.
     */
    @Deprecated
    private static Drawable colorResBitmapDrawable(int drawableRes, int color) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = false;
        options.inTempStorage = new byte[32 * 1024];
        options.inPreferQualityOverSpeed = true;
        Bitmap src = BitmapFactory.decodeResource(mRes, drawableRes, options);
        Bitmap target = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        // OR-ing 0xFF << 24 forces the filter color to be opaque whatever alpha the setting had;
        // for example 0x80336699 becomes 0xFF336699.
        paint.setColorFilter(new PorterDuffColorFilter(
                (0xFF << 24) | color,
                PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(src, 0, 0, paint);
        return new BitmapDrawable(mRes, target);
    }
    /**
     * Colors each visible child of a side-tab bar, looking up its toggle tab, icon buttons and
     * sync spinner by resource name; any of these that a child lacks is skipped. The settings
     * colors are read once before the loop, so a bad setting aborts the whole call, and the
     * failure is logged.
     */
    @Deprecated
    public static void colorSideTab(ViewGroup view) {
        if(view == null ||
                view.getChildCount() == 0) {
            return;
        }
        try {
            int unselected = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorTabNormal));
            int checked = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorTabSelected));
            int selected = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorSelection));
            int inverseNormal = getInverseColor(unselected);
            int inverseSelected = getInverseColor(selected);
            int checkableTabs = Utils.getResourceId("sidetab_tab_button");
            int addNew = Utils.getResourceId("sidetab_tab_ibAddNew");
            int search = Utils.getResourceId("sidetab_tab_ibSearch");
            int sync = Utils.getResourceId("sidetab_tab_ibSync");
            int pbSync = Utils.getResourceId("sidetab_tab_pbSync");
            int overflowMenu = Utils.getResourceId("sidetab_tab_overflow_menu");
            for(int i = 0; i < view.getChildCount(); i++) {
                View v = view.getChildAt(i);
                if(v.getVisibility() == View.VISIBLE) {
                    ToggleButton tab = (ToggleButton)v.findViewById(checkableTabs);
                    ImageButton[] buttons = {
                            (ImageButton)v.findViewById(addNew),
                            (ImageButton)v.findViewById(sync),
                            (ImageButton)v.findViewById(search),
                            (ImageButton)v.findViewById(overflowMenu),
                    };
                    if(tab != null) {
                        // The toggle's background is the unselected color normally, the selection
                        // color when pressed, selected or activated, and the checked color when
                        // checked, following the three-color createStateList.
                        tab.setBackgroundDrawable(createStateList(unselected, selected, checked));
                        // ColorStateList takes the first row that matches, so the pressed rows
                        // come first. A pressed tab shows the contrast of the selection color, a
                        // checked tab the selection color, and an unchecked tab the contrast of
                        // the normal tab color.
                        tab.setTextColor(new ColorStateList(
                                        new int[][] {
                                                new int[] { android.R.attr.state_checked, android.R.attr.state_pressed },
                                                new int[] { -android.R.attr.state_checked, android.R.attr.state_pressed },
                                                new int[] { -android.R.attr.state_checked },
                                                new int[] { android.R.attr.state_checked },
                                                new int[] { android.R.attr.state_pressed },
                                        },
                                        new int[] { inverseSelected, inverseSelected, inverseNormal, selected, inverseSelected }));
                    }
                    for (ImageButton b:buttons) {
                        if (b != null) {
                            // Each icon button gets a Coloring background, and its icon is tinted
                            // with the selection color forced to full alpha by OR-ing 0xFF000000.
                            // setBackground is used from Jelly Bean on.
                            Drawable drawable = Coloring.get().createBackgroundDrawable(0, selected, 0, true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                b.setBackground(drawable);
                            } else {
                                b.setBackgroundDrawable(drawable);
                            }
                            b.setImageDrawable(colorDrawable(b.getDrawable(), 0xFF000000 | selected));
                        }
                    }
                    ProgressBar pbLeafIcon = (ProgressBar)v.findViewById(pbSync);
                    if (pbLeafIcon != null) {
                        Drawable pbIconDrawable =  pbLeafIcon.getIndeterminateDrawable();
                        int color = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorSelection));
                        // SRC_IN keeps the spinner's shape and fills it with the selection color.
                        pbIconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        } catch(Exception ex) {
            AndroidLog.e(TAG, "error in colorSideTab", ex);
            Log.e(TAG, "error in colorSideTab", ex);
        }
    }
    /**
     * Builds a tab icon state list from two drawable resource ids: index 0 is tinted for checked
     * states and index 1 for the rest, so the array needs at least two entries. The first matching
     * entry wins. Checked and pressed uses the contrast of the selection color, checked alone uses
     * the selection color, pressed alone uses the contrast of the selection color, and any other
     * state uses the contrast of the normal tab color. If a step throws, the states added so far
     * are still returned.
     */
    @Deprecated
    public static Drawable colorTabIcon(int[] drawableIds) {
        StateListDrawable ret = new StateListDrawable();
        try {
            int selected = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorSelection));
            int inverseSelected = getInverseColor(selected);
            int normal = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorTabNormal));
            int inverseNormal = getInverseColor(normal);
            ret.addState(new int[] {
                    android.R.attr.state_checked,
                    android.R.attr.state_pressed
            }, colorResBitmapDrawable(drawableIds[0], inverseSelected));
            ret.addState(new int[] {
                    android.R.attr.state_checked
            }, colorResBitmapDrawable(drawableIds[0], selected));
            ret.addState(new int[] {
                    android.R.attr.state_pressed
            }, colorResBitmapDrawable(drawableIds[1], inverseSelected));
            ret.addState(new int[] {
            }, colorResBitmapDrawable(drawableIds[1], inverseNormal));
        } catch (Exception ex) {
            AndroidLog.e(TAG, "error in colorTabIcon", ex);
            Log.e(TAG, "error in colorTabIcon", ex);
        }
        return ret;
    }
    @Deprecated
    public static Drawable colorNavigationNotification(int drawableReference, int color) {
        return colorResBitmapDrawable(drawableReference, color);
    }
    /**
     * Keyed on selected rather than checked. A selected icon is index 0 tinted with the selection
     * color at full alpha, and an unselected icon, pressed or not, shows resource index 1
     * untinted. The color comes from the general selection setting when the Utils flag check is
     * false, and from the tab bar selection setting otherwise.
     */
    @Deprecated
    public static Drawable colorNavigationIcon(int[] drawableIds) {
        StateListDrawable ret = new StateListDrawable();
        try {
            String selectedTab = mSettingsCtrl.getStr(ESetting.ColorTabBarSelection);
            String selectedColor = mSettingsCtrl.getStr(ESetting.ColorSelection);
            selectedTab = !Utils.isRogersAny() ? selectedColor : selectedTab;
            int intSelected = convertToColorInt(selectedTab);
            // Rebuilding the color with alpha 255 drops any transparency from the setting; for
            // example 0x40FF8800 becomes 0xFFFF8800.
            int filterSelected = android.graphics.Color.argb(255, Color.red(intSelected), Color.green(intSelected), Color.blue(intSelected));
            ret.addState(new int[] {
                    android.R.attr.state_selected,
                    android.R.attr.state_pressed
            }, colorResBitmapDrawable(drawableIds[0], filterSelected));
            ret.addState(new int[] {
                    android.R.attr.state_pressed
            }, mRes.getDrawable(drawableIds[1]));
            ret.addState(new int[] {
                    android.R.attr.state_selected
            }, colorResBitmapDrawable(drawableIds[0], filterSelected));
            ret.addState(new int[] {
            }, mRes.getDrawable(drawableIds[1]));
        } catch (Exception ex) {
            AndroidLog.e(TAG, "error in colorSideTabScreen", ex);
            Log.e(TAG, "error in colorSideTabScreen", ex);
        }
        return ret;
    }
    /**
     * Paints the container with the tab bar color, then tints the existing background of each
     * visible child's tab button in place with the selection color at full alpha. The selection
     * source is the general selection color when the Utils flag check is false, and the tab bar
     * selection color otherwise.
     */
    @Deprecated
    @SuppressLint("NewApi")
    public static void colorNavigation(ViewGroup screen, ViewGroup view) {
        if(view == null ||
                view.getChildCount() == 0) {
            return;
        }
        try {
            String selectedTab = mSettingsCtrl.getStr(ESetting.ColorTabBarSelection);
            String selectedColor = mSettingsCtrl.getStr(ESetting.ColorSelection);
            selectedColor = !Utils.isRogersAny() ? selectedColor : selectedTab;
            int intSelected = convertToColorInt(selectedColor);
            int filterSelected = Color.argb(255, Color.red(intSelected), Color.green(intSelected), Color.blue(intSelected));
            view.setBackgroundColor(convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorTabBar)));
            int tabId = Utils.getResourceId("sidetab_tab_button");
            for(int i = 0; i < view.getChildCount(); i++) {
                View v = view.getChildAt(i);
                if(v.getVisibility() == View.VISIBLE) {
                    ImageButton tab = (ImageButton)v.findViewById(tabId);// get tab bar tabs
                    if(tab != null) {
                        // tint the existing background drawable directly
                        Drawable bg = tab.getBackground();
                        // mutate keeps the tint on this button's background instead of on every
                        // drawable that shares its resource state. On API levels above 10, a
                        // state-list background also gets an instant enter fade and a 200 ms exit
                        // fade.
                        bg.mutate();
                        bg.setColorFilter(filterSelected, PorterDuff.Mode.SRC_ATOP);
                        // add fading effects to the background
                        if(Utils.getApiLevel() > 10 &&
                                bg instanceof StateListDrawable) {
                            ((StateListDrawable)bg).setEnterFadeDuration(0);
                            ((StateListDrawable)bg).setExitFadeDuration(200);
                        }
                        tab.setBackgroundDrawable(bg);
                    }
                }
            }
        } catch(Exception ex) {
            AndroidLog.e(TAG, "error in colorNavigation", ex);
        }
    }
    /**
     * Gives each button listed in ids the segment-control color as a background tint and a single
     * text color derived from the bar behind the buttons. Each id must resolve to a Button inside
     * container; a missing id throws inside the try block, which logs it and leaves the remaining
     * ids uncolored.
     */
    @Deprecated
    public static void colorTabsRow(int[] ids, ViewGroup container) {
        if(ids == null ||
                container == null) {
            return;
        }
        try {
            int selectedContact = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorSegControl));
            String filterBackground = mSettingsCtrl.getStr(ESetting.ColorFilterBar);
            String tabBackground = mSettingsCtrl.getStr(ESetting.ColorNavBar);
            filterBackground = !Utils.isRogersAny() ? tabBackground : filterBackground;
            int contact = convertToColorInt(filterBackground);
            int inverseContact = getInverseColor(contact);
            int color = inverseContact;
            // The text is normally the black or white contrast of the bar color. When the Utils
            // flag is true and that contrast equals the segment color, the text switches to the
            // contrast of the segment color so it stays readable on the tinted button. Example: a
            // bar of 0xFF202020 gives white; if the segment color is also 0xFFFFFFFF, the text
            // becomes black.
            if(Utils.isRogersAny() && inverseContact == selectedContact) {
                color = getInverseColor(selectedContact);
            } else {
                color = inverseContact;
            }
            for(int i = 0; i < ids.length; i++) {
                Button b = (Button)container.findViewById(ids[i]);
                Drawable d = b.getBackground();
                d.mutate();
                d.setColorFilter(selectedContact, PorterDuff.Mode.SRC_ATOP);
                b.setBackgroundDrawable(d);
                b.setTextColor(color);
            }
        } catch(Exception ex) {
            AndroidLog.e(TAG, "error in colorTabsRow", ex);
            Log.e(TAG, "error in colorTabsRow", ex);
        }
    }
    /**
     * Like colorTabsRow, but each button gets a ColorStateList: the segment color when selected
     * and a contrast color otherwise. The contrast is taken against the normal tab color, and it
     * is flipped against the bar color when the Utils flag is true and the two match. The settings
     * are read again for each button inside the loop.
     */
    @Deprecated
    public static void colorSegmentControls(int[] ids, ViewGroup container) {
        if(ids == null ||
                container == null) {
            return;
        }
        try {
            int selectedContact = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorSegControl));
            for(int i = 0; i < ids.length; i++) {
                Button b = (Button)container.findViewById(ids[i]);
                Drawable d = b.getBackground();
                d.mutate();
                d.setColorFilter(selectedContact, PorterDuff.Mode.SRC_ATOP);
                b.setBackgroundDrawable(d);
                int contact = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorTabNormal));
                int inverseContact = getInverseColor(contact);
                String filterBackground = mSettingsCtrl.getStr(ESetting.ColorFilterBar);
                String tabBackground = mSettingsCtrl.getStr(ESetting.ColorNavBar);
                filterBackground = !Utils.isRogersAny() ? tabBackground : filterBackground;
                int filterBar = convertToColorInt(filterBackground);
                if(Utils.isRogersAny() && inverseContact == filterBar) {
                    inverseContact = getInverseColor(filterBar);
                }
                b.setTextColor(new ColorStateList(
                        new int[][] {
                                new int[] { android.R.attr.state_selected },
                                new int[] {  }
                        },
                        new int[] { selectedContact, inverseContact }));
            }
        } catch(Exception ex) {
            AndroidLog.e(TAG, "error in colorTabsRow", ex);
            Log.e(TAG, "error in colorTabsRow", ex);
        }
    }
    /**
     * Colors each ToggleButton child in order and pairs it with the next entry of drawables, so
     * the list needs one resource id per toggle child. Other child types are skipped and do not
     * use up an entry.
     */
    @Deprecated
    public static void colorTabletSettingsButtons(ViewGroup container, ArrayList<Integer> drawables) {
        if(container == null ||
                container.getChildCount() == 0) {
            return;
        }
        try {
            int colorSelected = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorSelection));
            int colorTextInv = getInverseColor(colorSelected);
            int iconIndex = 0;
            for(int i = 0; i < container.getChildCount(); i++) {
                View v = container.getChildAt(i);
                if(v instanceof ToggleButton) {
                    ToggleButton image = (ToggleButton)v;
                    // Transparent normally, and the selection color when pressed, selected,
                    // activated or checked.
                    image.setBackgroundDrawable(createStateList(INVALID, colorSelected, colorSelected));
                    // First matching row wins: unchecked and pressed gets the contrast color,
                    // unchecked gets black, and checked or pressed gets the contrast color.
                    image.setTextColor(new ColorStateList(
                                    new int[][] {
                                            new int[] { -android.R.attr.state_checked, android.R.attr.state_pressed },
                                            new int[] { -android.R.attr.state_checked },
                                            new int[] { android.R.attr.state_checked },
                                            new int[] { android.R.attr.state_pressed },
                                    },
                                    new int[] { colorTextInv, Color.BLACK, colorTextInv, colorTextInv} ));
                    int drawable = drawables.get(iconIndex++);
                    // The first non-null compound drawable triggers the replacement, and the new
                    // state list is placed on the left with its intrinsic bounds. The resource's
                    // untinted image shows only when the button is unchecked and not pressed.
                    Drawable[] compounds = image.getCompoundDrawables();
                    if(compounds != null) {
                        for(int j = 0; j < compounds.length; j++) {
                            if(compounds[j] != null) {
                                StateListDrawable state = new StateListDrawable();
                                state.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_pressed },
                                        colorResBitmapDrawable(drawable, colorTextInv));
                                state.addState(new int[] { -android.R.attr.state_checked },
                                        mRes.getDrawable(drawable));
                                state.addState(new int[] { android.R.attr.state_checked },
                                        colorResBitmapDrawable(drawable, colorTextInv));
                                state.addState(new int[] { android.R.attr.state_pressed },
                                        colorResBitmapDrawable(drawable, colorTextInv));
                                image.setCompoundDrawablesWithIntrinsicBounds(state, null, null, null);
                                break;
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            AndroidLog.e(TAG, "error in colorTabletSettingsButtons", ex);
            Log.e(TAG, "error in colorTabletSettingsButtons", ex);
        }
    }
    @Deprecated
    public static void colorListSelector(ListView list) {
        if(list != null) {
            try {
                list.setSelector(createListSelector(convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorSelection))));
            } catch (Exception ex) {
                AndroidLog.w(TAG, "Coloring list selector error: " + ex.getMessage());
                Log.w(TAG, "Coloring list selector error: " + ex.getMessage());
            }
        }
    }
    /**
     * Colors a tablet dialer: the number field and its backspace, the popup background behind
     * them, the keypad rows and a final action row. cells must hold the keypad rows first and the
     * action row last. Each keypad cell is a ViewGroup whose child 0 is a TextView or ImageView,
     * child 1 a TextView, and an optional child 2 an ImageView. Any exception stops the remaining
     * steps and is logged.
     */
    @Deprecated
    @SuppressLint("NewApi")
    public static void colorDialerTablet(LinearLayout layer, EditText dialEntryNumber, ImageView dialBackspace, ViewGroup[] cells) {
        // Base colors
        try {
            // Main background
            int phoneNumberBgColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneNumberBackground));
            int phoneNumberTextColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneNumberText));
            int buttonColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorBrandDefault)); //for pressed color
            int buttonTabColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneCall));
            // The call cell's pressed color is the call color lightened by 50 per channel; for
            // example 0xFF1E8C3C becomes 0xFF50BE6E.
            int pressedTabColor = lightenColor( buttonTabColor);
            int phoneBgColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneBackground));
            int phoneBgExterColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneBackgroundExt));
            int phoneBgDivider = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneBackgroundDividers));
            int colorText = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneText));
            // Secondary key labels use the phone text color lightened the same way.
            int buttonTabTextColor = lightenColor(colorText);
            int buttonSelectedColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneSelection));
            // Two-color lists are non-opaque, so pressed, selected and activated all show the
            // brand color.
            StateListDrawable dialBgSelector = createStateList(phoneNumberBgColor, buttonColor);
            int textColor = phoneNumberTextColor;
            dialEntryNumber.setTextColor(textColor);
            dialBackspace.setBackgroundDrawable(dialBgSelector);
            dialBackspace.setImageDrawable(colorDrawable(dialBackspace.getDrawable(), textColor));
            int bkgColor = phoneNumberBgColor;
            // The resource must be a nine-patch for this cast to succeed; colorNinePatchDrawable
            // writes the tint into its bitmap.
            NinePatchDrawable viewBackground = (NinePatchDrawable) Utils.getResourceDrawable("bkg_right_popup");
            viewBackground = colorNinePatchDrawable(viewBackground, bkgColor);
            layer.setBackgroundDrawable(viewBackground);
            // Calling colors
            for(int i = 0; i < cells.length -1; i++) {
                ViewGroup row = cells[i];
                row.setBackgroundColor(phoneBgDivider);
                for(int j = 0; j < row.getChildCount(); j++) {
                    ViewGroup button = (ViewGroup)row.getChildAt(j);
                    button.setBackgroundDrawable(createStateList(
                            phoneBgColor,
                            buttonSelectedColor));
                    View levelOne = button.getChildAt(0);
                    if (levelOne instanceof TextView)
                        ((TextView)levelOne).setTextColor(colorText);
                    else if (levelOne instanceof ImageView) {
                        ImageView imageView = (ImageView)levelOne;
                        imageView.setImageDrawable(colorDrawable(imageView.getDrawable(), colorText));
                    } else {
                        // An unexpected first child is only logged, and the cell's second child is
                        // still colored.
                        AndroidLog.e(TAG, "error in colorDialerTablet: row " + i + ", button " + j + ", child 0, unexpected view type = " + levelOne.getClass());
                        Log.e(TAG, "error in colorDialerTablet: row " + i + ", button " + j + ", child 0, unexpected view type = " + levelOne.getClass());
                    }
                    ((TextView)button.getChildAt(1)).setTextColor(buttonTabTextColor);
                    if(button.getChildCount() > 2) {
                        ImageView icon = (ImageView)button.getChildAt(2);
                        icon.setImageDrawable(colorDrawable(icon.getDrawable(), buttonTabTextColor));
                    }
                }
            }
            // Final row
            ViewGroup row = cells[cells.length -1];
            row.setBackgroundColor(phoneBgDivider);
            // The action row's children 0, 1 and 2 are the transfer, call and end cells. Transfer
            // and end get their first ImageView tinted; the call cell only gets its background.
            ViewGroup transferCell = (ViewGroup)row.getChildAt(0);
            ViewGroup callCell = (ViewGroup)row.getChildAt(1);
            ViewGroup endCell = (ViewGroup)row.getChildAt(2);
            transferCell.setBackgroundDrawable(createStateList(
                    phoneBgExterColor,
                    buttonSelectedColor));
            endCell.setBackgroundDrawable(createStateList(
                    phoneBgExterColor,
                    buttonSelectedColor));
            callCell.setBackgroundDrawable(createStateList(
                    buttonTabColor, pressedTabColor));
            ImageView transfer = (ImageView)transferCell.getChildAt(0);
            ImageView end = (ImageView)endCell.getChildAt(0);
            transfer.setImageDrawable(colorDrawable(transfer.getDrawable(), colorText));
            end.setImageDrawable(colorDrawable(end.getDrawable(), colorText));
        } catch(Exception ex) {
            AndroidLog.e(TAG, "error in colorDialerTablet", ex);
            Log.e(TAG, "error in colorDialerTablet", ex);
        }
    }
    @Deprecated
    public static void colorDtmf(ViewGroup keys) {
        try {
            int cellBg = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorCallKeypadBackground));
            int cellSelectedBg = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorCallText));
            int call = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorPhoneSelection));
            int textColor = cellSelectedBg;
            // The pressed color is the phone selection color at alpha 130; for example 0xFF0066CC
            // becomes 0x820066CC, roughly half transparent.
            int callPressed = android.graphics.Color.argb(130, Color.red(call), Color.green(call), Color.blue(call));
            for(int i = 0; i < keys.getChildCount(); i++) {
                ViewGroup row = (ViewGroup)keys.getChildAt(i);
                for(int j = 0; j < row.getChildCount(); j++) {
                    ViewGroup button = (ViewGroup)row.getChildAt(j);
                    button.setBackgroundDrawable(createStateList(
                            cellBg, callPressed, INVALID, true));
                    TextView text = (TextView)button.getChildAt(0);
                    TextView letters = (TextView)button.getChildAt(1);
                    text.setTextColor(textColor);
                    letters.setTextColor(textColor);
                }
            }
        } catch(Exception ex) {
            AndroidLog.e(TAG, "error in colorDtmf", ex);
            Log.e(TAG, "error in colorDtmf", ex);
        }
    }

    /**
     * Marks a filter tab as active: its text and background both take the segment-control color,
     * the background being drawableRes tinted through Coloring.colorDrawable. Colors are parsed by
     * Coloring.decodeColor, and nothing is caught here.
     */
    public static void recolorActiveFilter(TextView tab, int drawableRes) {
        Coloring coloring = Coloring.get();

        int navBarSelectedColor = coloring.decodeColor(mSettingsCtrl.getStr(ESetting.ColorSegControl));
        tab.setTextColor(navBarSelectedColor);

        Drawable drawable = coloring.colorDrawable(mRes.getDrawable(drawableRes), navBarSelectedColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tab.setBackground(drawable);
        } else {
            tab.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Styles an inactive filter tab with a Coloring background built from a transparent base and
     * the segment color, sized to the resource drawable's bounds. Its text colors come from
     * Coloring.createContrastStateColors, given the contrast of the nav bar color at alpha 120
     * (about 47 percent opacity) and the segment color.
     */
    public static void recolorInactiveFilter(TextView tab, int drawableRes) {
        Coloring coloring = Coloring.get();
        int navBarSelectedColor = coloring.decodeColor(mSettingsCtrl.getStr(ESetting.ColorSegControl));
        int navBarBackgroundColor = coloring.decodeColor(mSettingsCtrl.getStr(ESetting.ColorNavBar));

        Drawable drawable = coloring.createBackgroundDrawable(
                Color.TRANSPARENT, navBarSelectedColor, navBarSelectedColor, true,
                mRes.getDrawable(drawableRes).getBounds());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tab.setBackground(drawable);
        } else {
            tab.setBackgroundDrawable(drawable);
        }

        int textColor = coloring.getContrastColor(navBarBackgroundColor);
        tab.setTextColor(coloring.createContrastStateColors(Color.argb(120, Color.red(textColor), Color.green(textColor), Color.blue(textColor)), navBarSelectedColor));
    }

    /**
     * Every tab in the list is styled inactive first and the active tab last, so an active tab
     * that also appears in tabs ends up with the active look and unclickable. Padding is reset to
     * zero on each tab because a new background can bring in the drawable's own padding.
     */
    public static void recolorFilters(TextView activeTab, List<TextView> tabs, int drawableRes) {
        for(TextView tab : tabs) {
            recolorInactiveFilter(tab, drawableRes);
            tab.setPadding(0, 0, 0, 0);
            tab.setClickable(true);
        }
        recolorActiveFilter(activeTab, drawableRes);
        activeTab.setPadding(0, 0, 0, 0);
        activeTab.setClickable(false);
    }


    /**
     * Picks black or white text for a background by a weighted mean of its channels, (2R + 3G + B)
     * / 6, which favors green; a mean of 180 or more gives black, and alpha is ignored. Example:
     * 0xFF336699 gives (102 + 306 + 153) / 6 = 93, so white; 0xFFFFFF00 gives (510 + 765) / 6 =
     * 212, so black.
     */
    @Deprecated
    private static int getInverseColor(int backGroundColor) {
        int ret = Color.WHITE;
        int red     = Color.red(backGroundColor);
        int green   = Color.green(backGroundColor);
        int blue    = Color.blue(backGroundColor);
        if((red +  red + blue + green + green + green ) / 6 >= BRIGHTNESS_THRESHOLD) {
            ret = Color.BLACK;
        }
        return ret;
    }
    /**
     * Must run before the other coloring calls, which read the two static fields it sets. A null
     * argument throws at once instead of failing later, and calling init again replaces both
     * values.
     */
    @Deprecated
    public static void init(Resources res, ISettingsCtrlActions settingsCtrl) {
        if(res == null ||
                settingsCtrl == null) {
            throw new RuntimeException("res=" + res + " settingsCtrl=" + settingsCtrl);
        }
        mRes = res;
        mSettingsCtrl = settingsCtrl;
    }

    //for making dialer phone tab button color lighter
    @Deprecated
    private static int lightenColor(int baseColor) {

        // Adds 50 to each channel, caps it at 255 and keeps alpha; for example red 220 becomes 255
        // and green 100 becomes 150.
        int red     = Color.red(baseColor);
        int green   = Color.green(baseColor);
        int blue    = Color.blue(baseColor);
        int lightColor = 50;
        return android.graphics.Color.argb(android.graphics.Color.alpha(baseColor),
                (red + lightColor <= 255 ? red + lightColor : 255),
                (green + lightColor <= 255 ? green + lightColor : 255),
                (blue + lightColor <= 255 ? blue + lightColor : 255));
    }

    /**
     * Colors a dialer key with an opaque state list, a large label in child 0 and a small label in
     * child 1, and tints an optional icon in child 2 with the small label's color. A null button
     * is ignored.
     */
    @Deprecated
    private static void colorDialerButton(ViewGroup button, int normalColor, int pressedColor, int textColorBig, int textColorSmall) throws Exception {
        if(button != null) {
            button.setBackgroundDrawable(createStateList(normalColor, pressedColor, INVALID, true));
            TextView tBig = (TextView)button.getChildAt(0);
            TextView tSmall = (TextView)button.getChildAt(1);
            if(button.getChildCount() > 2) {
                ImageView icon = (ImageView)button.getChildAt(2);
                icon.setImageDrawable(colorDrawable(icon.getDrawable(), textColorSmall));
            }
            tBig.setTextColor(textColorBig);
            tSmall.setTextColor(textColorSmall);
        }
    }
    /**
     * Colors a key whose only content is an icon in child 0, giving it an opaque background list
     * and tinting the icon with signColor. A null button is ignored.
     */
    @Deprecated
    private static void colorSignButton(ViewGroup button, int normalColor, int pressedColor, int signColor) throws Exception {
        if(button != null) {
            button.setBackgroundDrawable(createStateList(normalColor, pressedColor, INVALID, true));
            ImageView icon = (ImageView)button.getChildAt(0);
            icon.setImageDrawable(colorDrawable(icon.getDrawable(), signColor));
        }
    }
    /**
     * blend takes priority over active. blend mixes the call text color with the active color,
     * active alone returns the active color, and otherwise the result is the call text color. The
     * active color is the general selection color when the Utils flag check is false, and the call
     * selection color otherwise. A parse failure is logged and sets textColor to INVALID before
     * the screen step.
     */
    @Deprecated
    public static int getPhoneToolbarButtonColor(boolean active, boolean blend, boolean screen) {
        int textColor = INVALID;
        String colorActive = mSettingsCtrl.getStr(ESetting.ColorCallSelection);
        String colorSelected = mSettingsCtrl.getStr(ESetting.ColorSelection);
        colorActive = !Utils.isRogersAny() ? colorSelected : colorActive;
        try {
            if(blend) {
                int normal = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorCallText));
                int selected = convertToColorInt(colorActive);
                int finalAlpha = android.graphics.Color.alpha(normal);
                int blendAlpha = 10;
                int altpha = 6;
                // The mix weights the call text color 6 and the active color 10 out of 16; for
                // example red channels of 255 and 0 give 1530 / 16 = 95. Alpha comes from the call
                // text color.
                int finalRed = (Color.red(normal) * altpha + Color.red(selected) * blendAlpha ) / (altpha + blendAlpha);
                int finalGreen = (Color.green(normal) * altpha + Color.green(selected) * blendAlpha ) / (altpha + blendAlpha);
                int finalBlue = (Color.blue(normal) * altpha + Color.blue(selected) * blendAlpha ) / (altpha + blendAlpha);
                textColor = android.graphics.Color.argb(finalAlpha, finalRed, finalGreen, finalBlue);
            } else if(active) {
                textColor = convertToColorInt(colorActive);
            } else {
                textColor = convertToColorInt(mSettingsCtrl.getStr(ESetting.ColorCallText));
            }
        } catch(Exception ex) {
            AndroidLog.w(TAG, "Invalid Color. " + ex);
            Log.w(TAG, "Invalid Color. " + ex);
            textColor = INVALID;
        }
        if(screen) {
            // screen turns the color into a faded gray. Alpha drops to 40 percent with integer
            // division, and each channel becomes (2R + 3G + B) / 6. For example, opaque 0xFF3366CC
            // gives alpha 102 and gray (102 + 306 + 204) / 6 = 102.
            int finalAlpha = (Color.alpha(textColor) * 4 / 10);
            int finalGray = (Color.red(textColor) * 2 + Color.green(textColor) * 3 + Color.blue(textColor)) / 6;
            textColor = android.graphics.Color.argb(finalAlpha, finalGray, finalGray, finalGray);
        }
        return textColor;
    }
    @Deprecated
    public static Drawable recolorPhoneToolbarScreenDrawable(Drawable drawable, int foreground) {
        Drawable icon = drawable;
        icon.mutate();
        icon.setColorFilter(foreground, PorterDuff.Mode.SRC_ATOP);
        return icon;
    }
}

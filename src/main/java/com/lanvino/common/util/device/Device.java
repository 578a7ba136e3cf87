/*
 * Reports on the running device. Build.MODEL is matched case-insensitively to an EModel once, at
 * construction. The class also gives the Build manufacturer, device and firmware strings, and
 * whether the Android ID is the shared value. The Screen is measured on the first getScreen call,
 * and that same object is returned afterwards, so its figures are those of that moment.
 */
package com.lanvino.common.util.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Facts about the device the application runs on: model, firmware and screen.
 */
public class Device
{
    /**
     * Models that need special handling somewhere; every other device is Other.
     */
    public enum EModel
    {
        SamsungGalaxyS4("GT-I9500", "GT-I9505", "GT-I9506", "SGH-I337", "SCH-I545", "SPH-L720", "SGH-M919", "SGH-I337M"),
        SamsungGalaxyTab4_80("SM-T330", "SM-T331", "SM-T335", "SM-T337A", "SM-T337T", "SM-T337V"),
        SonyXperiaLT30P("LT30p", "LT30P"),
        Other;

        private final String[] mModels;

        EModel(String... models)
        {
            mModels = models;
        }

        /**
         * Constants are tried in declaration order and the first case-insensitive match wins, e.g.
         * "gt-i9505" gives SamsungGalaxyS4. Other has no names, and a null model matches nothing,
         * so both fall through to Other.
         */
        static EModel fromBuildModel(String model)
        {
            for (EModel m : values())
            {
                for (String name : m.mModels)
                {
                    if (name.equalsIgnoreCase(model))
                        return m;
                }
            }
            return Other;
        }
    }

    /**
     * Size and density of the default display.
     */
    public static class Screen
    {
        private final DisplayMetrics mMetrics = new DisplayMetrics();

        Screen(Context context)
        {
            // Without a window manager, the resources' display metrics are copied instead, so
            // mMetrics is filled in either case.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null)
                wm.getDefaultDisplay().getMetrics(mMetrics);
            else
                mMetrics.setTo(context.getResources().getDisplayMetrics());
        }

        public DisplayMetrics getDisplayMetrics()
        {
            return mMetrics;
        }

        public int getScreenWidthInPixels()
        {
            return mMetrics.widthPixels;
        }

        public int getScreenHeightInPixels()
        {
            return mMetrics.heightPixels;
        }

        public int getScreenDensityDpi()
        {
            return mMetrics.densityDpi;
        }
    }

    /** The Android ID that many devices of one early release share, so it identifies nothing. */
    private static final String BUGGY_ANDROID_ID = "9774d56d682e549c";

    private final Context mContext;
    private final EModel mModel;
    private Screen mScreen;

    public Device(Context context)
    {
        mContext = context;
        mModel = EModel.fromBuildModel(Build.MODEL);
    }

    public EModel getModel()
    {
        return mModel;
    }

    public String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    /**
     * e.g. "samsung GT-I9505 (jflte)"
     */
    public String getDeviceModelVerbose()
    {
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")";
    }

    /**
     * e.g. "4.4.2 (KOT49H)"
     */
    public String getFirmwareVersion()
    {
        return Build.VERSION.RELEASE + " (" + Build.ID + ")";
    }

    /**
     * True on devices whose device identifier is shared with other devices.
     */
    public boolean isDeviceIdBuggy()
    {
        // Settings.Secure.getString gives null when no value is stored. Calling equals on the
        // constant keeps that case false instead of throwing.
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return BUGGY_ANDROID_ID.equals(androidId);
    }

    /**
     * Synchronized so that concurrent first calls create only one Screen.
     */
    public synchronized Screen getScreen()
    {
        if (mScreen == null)
            mScreen = new Screen(mContext);
        return mScreen;
    }
}

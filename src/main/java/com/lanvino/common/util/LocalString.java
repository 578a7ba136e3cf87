package com.lanvino.common.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * Localized resource strings for code without its own Context. setContext must run first (the
 * application, the first activity and the service all do it).
 */
public class LocalString
{
    private static Context sContext;

    public static synchronized void setContext(Context context)
    {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String getStr(int resId)
    {
        return sContext.getString(resId);
    }

    public static String getStr(int resId, Object... formatArgs)
    {
        return sContext.getString(resId, formatArgs);
    }

    /**
     * A resource string with the branding applied, see getBrandedString.
     */
    public static String getExtStr(int resId)
    {
        return getBrandedString(getStr(resId));
    }

    /**
     * Texts and addresses that name the base product are shown under the application's own name:
     * every occurrence of the base brand name is replaced by the application name.
     */
    public static String getBrandedString(String text)
    {
        if (TextUtils.isEmpty(text) || !Utils.isInitialized())
            return text;
        String baseBrand = Utils.getBaseBrandName();
        String appName = Utils.getApplicationName();
        if (TextUtils.isEmpty(baseBrand) || TextUtils.isEmpty(appName) || baseBrand.equals(appName))
            return text;
        return text.replace(baseBrand, appName);
    }
}

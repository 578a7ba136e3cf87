package com.lanvino.common.util;

import android.content.Context;

/**
 * Entry point that prepares the static utilities for a component (activity or service).
 */
public class UtilsController
{
    /**
     * @param reInit true lets a later component (the service) replace the context an activity set
     */
    public static void init(Context context, boolean reInit)
    {
        Utils.init(context, reInit);
    }
}

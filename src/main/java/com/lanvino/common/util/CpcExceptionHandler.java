package com.lanvino.common.util;

/**
 * Records uncaught exceptions so that the next start can offer to send the logs.
 */
public class CpcExceptionHandler
{
    /**
     * Installs the handler (BriaUncaughtExceptionHandler) in front of the current default one.
     */
    public static void register()
    {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof BriaUncaughtExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new BriaUncaughtExceptionHandler());
    }

    /**
     * @return true once after a crash: the flag is cleared by this call
     */
    public static boolean checkIfCrashedAndResetStatus()
    {
        return "yes".equals(BriaUncaughtExceptionHandler.ReadSettingAndResetIfSet());
    }
}

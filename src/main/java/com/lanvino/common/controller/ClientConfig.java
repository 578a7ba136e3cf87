package com.lanvino.common.controller;

import android.os.StrictMode;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide client configuration: the GUI key map with the visibility of each GUI element, and
 * the developer switches (debug mode, strict mode).
 */
public class ClientConfig
{
    private static final String LOG_TAG = "ClientConfig";
    private static final ClientConfig sInstance = new ClientConfig();

    private volatile IGuiKeyMap mGuiKeyMap;
    private volatile boolean mDevMode;
    private volatile boolean mStrictMode;

    private ClientConfig()
    {
    }

    public static ClientConfig get()
    {
        return sInstance;
    }

    /**
     * Installs the GUI key map and lets the settings finish loading, which needs the GUI keys.
     */
    public void setGuiKeyMap(IGuiKeyMap guiKeyMap)
    {
        mGuiKeyMap = guiKeyMap;
        Controllers.get().settings.initializeGuiKeys(guiKeyMap);
    }

    public IGuiKeyMap getGuiKeyMap()
    {
        return mGuiKeyMap;
    }

    /**
     * @return null for a key without a stored visibility
     */
    public EGuiVisibility getGuiVisibility(IGuiKey guiKey)
    {
        return Controllers.get().settings.getGuiVisibility(guiKey);
    }

    public EGuiVisibility getGuiVisibility(String guiKeyName)
    {
        return Controllers.get().settings.getGuiVisibility(guiKeyName);
    }

    /**
     * The stored visibility of every GUI element the key map knows.
     */
    public Map<IGuiKey, EGuiVisibility> getGuiVisibilities()
    {
        Map<String, EGuiVisibility> byName =
                Controllers.get().settings.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
        Map<IGuiKey, EGuiVisibility> result = new HashMap<IGuiKey, EGuiVisibility>();
        if (byName == null || mGuiKeyMap == null)
            return result;
        for (Map.Entry<String, EGuiVisibility> entry : byName.entrySet())
        {
            IGuiKey key = mGuiKeyMap.getGuiKeyByName(entry.getKey());
            if (key != null)
                result.put(key, entry.getValue());
        }
        return result;
    }

    /**
     * True for debug builds, and after the developer mode was allowed in this process.
     */
    public boolean isDebugMode()
    {
        return mDevMode || Utils.isDebug();
    }

    public void allowDevMode(boolean allow)
    {
        mDevMode = allow;
    }

    public boolean isStrictMode()
    {
        return mStrictMode;
    }

    /**
     * Reports, to the log, disk and network access on the main thread and leaked resources.
     * Each class of ignoreList may have two live instances before a leak is reported, as these
     * activities briefly do while they are recreated.
     */
    public void enableStrictMode(Class<?>[] ignoreList)
    {
        Log.i(LOG_TAG, "enableStrictMode");
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.VmPolicy.Builder vmPolicy = new StrictMode.VmPolicy.Builder().detectAll().penaltyLog();
        for (Class<?> c : ignoreList)
        {
            if (c != null)
                vmPolicy.setClassInstanceLimit(c, 2);
        }
        StrictMode.setVmPolicy(vmPolicy.build());
        mStrictMode = true;
    }

    public void disableStrictMode()
    {
        Log.i(LOG_TAG, "disableStrictMode");
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        mStrictMode = false;
    }
}

/*
 * Holds a single facade that gathers the registration, call, MWI and sound managers behind
 * ISipStackManager. init stores the settings and creates each missing manager once: call,
 * registration and MWI managers come from their own getInstance methods, while SoundManager is
 * built here with the settings. The getters lazily create a manager that is still null from the
 * stored settings. shutdown tears down only the registration manager, which a later
 * getRegistrationManager call rebuilds, and destroyInstance shuts down and drops the singleton.
 */
package com.lanvino.voip.suainterface;

import android.util.Log;

import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.suainterface.ICallManager;
import com.lanvino.voip.settings.ISettings;

public class SipStackManager implements ISipStackManager
{
    private static final String LOG_TAG = "SipStackManager";
    private static SipStackManager  mInstance;
    private RegistrationManager     mRegManager = null;
    private CallManager             mCallManager = null;
    private MwiManager              mMwiManager = null;
    private SoundManager            mSoundManager = null;
    private ISettings               mSettings;   
    
    /**
     * A load failure is rethrown as RuntimeException, so initializing this class fails.
     */
    static
    {
        try
        {
            System.loadLibrary("nativelib");
        }
        catch (Throwable e)
        {
            Log.e(LOG_TAG, "Failed to load native library");
            throw new RuntimeException(e);
        }
    }
    
    public static ISipStackManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new SipStackManager();
        }
        return mInstance;
    }

    public static void destroyInstance()
    {
        if(mInstance != null)
        {
            mInstance.shutdown();
            mInstance = null;
        }
    }

    private  SipStackManager()  
    {
    }
    
    @Override
    public void init(ISettings settings) throws StackInitException
    {
        com.lanvino.common.util.Log.i(LOG_TAG, "init()");
        // Calling init again replaces mSettings but keeps managers already built, so new settings
        // reach only managers created later.
        mSettings = settings;
        if (mCallManager == null)
        {
            mCallManager = CallManager.getInstance();
        }
        if (mRegManager == null)
        {            
            mRegManager = RegistrationManager.getInstance(settings);
        }
        if (mMwiManager == null)
        {
            mMwiManager = MwiManager.getInstance();
        }
        if (mSoundManager == null)
        {
            mSoundManager = new SoundManager(settings);
        }        
    }


    @Override
    public boolean shutdown()
    {
        com.lanvino.common.util.Log.i(LOG_TAG, "shutdown()");
        if (mRegManager != null)
        {
            mRegManager.shutDown();
            mRegManager.destroy();
            mRegManager = null;
        }
        return true;
    }

    
    @Override
    public IRegistrationManager getRegistrationManager()
    {
        // Before init has run mSettings is null, so a manager built here would get null settings.
        if (mRegManager == null)
        {            
            mRegManager = RegistrationManager.getInstance(mSettings);
        }
        return mRegManager;
    }


    @Override
    public ICallManager getCallManger()
    {
        if (mCallManager == null)
        {
            mCallManager = CallManager.getInstance();
        }
        return mCallManager;
    }


    @Override
    public SoundManager getSoundMgr()
    {
        if (mSoundManager == null)
        {
            mSoundManager = new SoundManager(mSettings);
        }
        return mSoundManager;
    }
    
    
}

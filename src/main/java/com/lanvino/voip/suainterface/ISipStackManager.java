package com.lanvino.voip.suainterface;

import com.lanvino.common.suainterface.ICallManager;
import com.lanvino.voip.settings.ISettings;

/**
 * Holder of the SIP stack's managers.
 */
public interface ISipStackManager
{
    void init(ISettings settings) throws StackInitException;

    boolean shutdown();

    IRegistrationManager getRegistrationManager();

    ICallManager getCallManger();

    SoundManager getSoundMgr();
}

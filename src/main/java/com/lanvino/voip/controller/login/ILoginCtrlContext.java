/*
 * Holds the login controller's shared state: current connection type, init and shutting-down
 * flags, the SIP stack manager, settings and a registration observer, plus the generic context it
 * extends. LoginController's implementation clears the stack manager on shutdown, so
 * getSipStackManager then returns null.
 */
package com.lanvino.voip.controller.login;

import com.lanvino.common.connectivity.IGenericContext;
import com.lanvino.voip.controller.network.INetworkCtrlObserver;
import com.lanvino.voip.observers.IRegistrationObserver;
import com.lanvino.voip.settings.ISettings;
import com.lanvino.voip.suainterface.ISipStackManager;

public interface ILoginCtrlContext extends IGenericContext
{
    public INetworkCtrlObserver.EConnType getConnectionType();

    public void setConnectionType(INetworkCtrlObserver.EConnType connType);

    boolean isInit();

    void setInit(boolean init);

    public boolean isShuttingDown();

    public void setShuttingDown(boolean shuttingDown);

    public ISipStackManager getSipStackManager();

    public void setSipStackManager(ISipStackManager sipStackMgr);

    public ISettings getSettings();
    
    public void setRegistrationObserver(IRegistrationObserver r);
    
    public IRegistrationObserver getRegistrationObserver();
}

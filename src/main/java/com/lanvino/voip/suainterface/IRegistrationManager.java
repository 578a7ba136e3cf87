package com.lanvino.voip.suainterface;

import com.lanvino.voip.controller.IController;
import com.lanvino.voip.controller.network.INetworkCtrlObserver;
import com.lanvino.voip.uicontroller.netlogin.IAccountReadOnly;

/**
 * Registration of the accounts with the SIP stack. The int results are the stack's codes;
 * negative means failure.
 */
public interface IRegistrationManager
{
    enum ERegistrationStatus
    {
        eNotRegistered,
        eRegistering,
        eRegistered
    }

    int addAccount(IAccountReadOnly account);

    int loginAccount(IAccountReadOnly account);

    int loginAllActive();

    boolean logoutAccount(String nickname);

    int logoutAllActive();

    int delete(String nickname);

    int checkStatus(String nickname);

    void reInitialize();

    void setController(IController controller);

    void dataConnected(INetworkCtrlObserver.EConnType connType);

    void dataDisconnected();

    void shutDown();
}

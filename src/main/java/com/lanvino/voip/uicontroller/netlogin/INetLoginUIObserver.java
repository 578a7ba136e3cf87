/*
 * Callbacks from the network-login controller to the UI when overall login state changes, when one
 * account's status changes along with its SIP code and text, or when the primary account changes.
 */
package com.lanvino.voip.uicontroller.netlogin;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface INetLoginUIObserver extends IUICtrlObserver  {

    //net state
	void onNetworkLoginStateChanged(INetLoginUIEvents.ENetworkLoginUIState state, String message);

    
    //account state
    void onAccountStatusChanged(IAccountReadOnly account, EAccountStatus accountStatus, int sipStatusCode, String sipStatusText);
        
    //primary changes
    void onPrimaryAccountChanged(IAccountReadOnly account);
}

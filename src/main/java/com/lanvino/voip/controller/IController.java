/*
 * Access point to the application controller: its context, UI controller, settings and the
 * network, login and license sub-controllers. It also offers actions for intercepted outgoing
 * calls, DTMF tones and teardown.
 */
package com.lanvino.voip.controller;

import android.content.Context;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.voip.controller.license.ILicenseCtrlActions;
import com.lanvino.voip.controller.license.ILicenseCtrlObserver;
import com.lanvino.voip.controller.login.ILoginCtrlEvents;
import com.lanvino.voip.controller.login.ILoginCtrlObserver;
import com.lanvino.voip.controller.network.INetworkCtrlEvents;
import com.lanvino.voip.controller.network.INetworkCtrlObserver;
import com.lanvino.voip.settings.ISettings;
import com.lanvino.voip.uicontroller.IUIController;

public interface IController
{
    Context getContext();

    IUIController getUIController();

    IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> getNetworkCtrl();

    IRealCtrlBase<ILoginCtrlObserver, ILoginCtrlEvents> getLoginCtrl();

    IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl();

    ISettings getSettings();

    /**
     * Called when call is intercepted
     * 
     * @param numberToDial - newly dialed number composed from media pref settings.
     */
    void callIntercepted(String numberToDial);
    
    /**
     * In Controller, the tone stops automatically 30 ms after the most recent call.
     */
    void playDTMF(int tone);

    /**
     * In Controller, stop detaches from the login and network controllers, shuts down the network
     * controller and UI, unregisters the call receiver and notifies observers. It normally runs
     * after shutDown, once the login controller reports that it is shutting down.
     */
    void stop() throws Throwable;

}

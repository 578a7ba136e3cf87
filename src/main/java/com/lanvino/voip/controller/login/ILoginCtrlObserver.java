/*
 * Callbacks the login controller sends to its observers: an account status change with a numeric
 * code and text, and notice that the controller is shutting down.
 */
package com.lanvino.voip.controller.login;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.voip.uicontroller.netlogin.EAccountStatus;
import com.lanvino.voip.uicontroller.netlogin.IAccountReadOnly;

public interface ILoginCtrlObserver extends IRealCtrlObserver 
{
   /**
    * statusCode and statusText may be -1 and empty when a status is only being re-announced.
    */
   void onAccountStatusChanged(IAccountReadOnly account, EAccountStatus accountStatus, int statusCode, String statusText);

   /** The login controller is shutting down. */
   void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl);
}

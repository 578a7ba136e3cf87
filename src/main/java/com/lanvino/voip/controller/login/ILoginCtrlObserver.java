package com.lanvino.voip.controller.login;

import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.voip.uicontroller.netlogin.EAccountStatus;
import com.lanvino.voip.uicontroller.netlogin.IAccountReadOnly;

public interface ILoginCtrlObserver extends IRealCtrlObserver 
{
   void onAccountStatusChanged(IAccountReadOnly account, EAccountStatus accountStatus, int statusCode, String statusText);
}

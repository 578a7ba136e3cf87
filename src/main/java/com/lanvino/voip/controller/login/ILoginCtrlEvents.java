/*
 * Commands the login controller accepts: enabling and disabling accounts, deleting an account,
 * querying an account's status, logging out every account and reinitialising registration.
 */
package com.lanvino.voip.controller.login;

import com.lanvino.voip.uicontroller.netlogin.IAccountReadOnly;

public interface ILoginCtrlEvents {
   void unregisterAllAccounts();
   void reInit();
   void delete(String name);
   int checkStatus(String name);
   void accountDisabled(IAccountReadOnly account);
   void accountEnabled(IAccountReadOnly account);
}

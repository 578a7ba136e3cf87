package com.lanvino.common.suainterface;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;

/**
 * Registration state of an account as RegistrationManager reports it: code and text are the SIP
 * answer of the registrar (or a local error).
 */
public interface IRegistrationManagerObserver
{
	void onAccountStatusChanged(Account account, EAccountStatus status, int code, String text);
}

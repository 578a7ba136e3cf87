package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;

/**
 * Registration state of an account, as the SDK reports it. sdkStatus is the SDK's own account
 * status (TypeMapping.SDK_ACCOUNT_STATUS_*), code and message the SIP answer of the registrar.
 */
public interface IRegistrationManagerObserver {

	void onAccountStatusChanged(Account account, EAccountStatus status, int sdkStatus, int code, String message);
}

// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipAccount;
import com.rendator.sdk.pb.Account;

public interface SipAccountHandler {
    void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent event);

    void onLicensingError(SipAccount account, Account.AccountEvents.LicensingErrorEvent event);

    class SipAccountHandlerAdapter implements SipAccountHandler {
        @Override
        public void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent event) {
        }

        @Override
        public void onLicensingError(SipAccount account, Account.AccountEvents.LicensingErrorEvent event) {
        }
    }
}

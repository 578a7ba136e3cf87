// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: creates SIP accounts.
package com.rendator.sdk;

import com.rendator.sdk.pb.Account;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipAccountApi {
    private final Phone mPhone;
    final List<SipAccount> mAccounts = new CopyOnWriteArrayList<>();

    private SipAccountApi(Phone phone) {
        mPhone = phone;
    }

    public static SipAccountApi get(Phone phone) {
        return phone.api(SipAccountApi.class, () -> new SipAccountApi(phone));
    }

    public SipAccount newAccount(Account.AccountSettings settings) {
        SipAccount account = new SipAccount(mPhone, settings);
        mAccounts.add(account);
        SdkStandIn.sAccounts.add(account);
        return account;
    }
}

// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: RCS capability
// discovery of one account. It keeps the own capabilities and the contacts watched; without a
// server no capability arrives.
package com.rendator.sdk;

import com.rendator.sdk.handler.RcsCapabilityDiscoveryHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RcsCapabilityDiscoveryApi extends HandlerSet<RcsCapabilityDiscoveryHandler> {
    private final SipAccount mAccount;
    private List<RcsCapability> mMyCapabilities = new ArrayList<>();
    private final Set<String> mContacts = new CopyOnWriteArraySet<>();

    private RcsCapabilityDiscoveryApi(SipAccount account) {
        mAccount = account;
    }

    public static RcsCapabilityDiscoveryApi get(SipAccount account) {
        return account.api(RcsCapabilityDiscoveryApi.class, () -> new RcsCapabilityDiscoveryApi(account));
    }

    public void setMyCapabilities(List<RcsCapability> capabilities) {
        mMyCapabilities = new ArrayList<>(capabilities);
    }

    public void addContact(String address) {
        mContacts.add(address);
    }

    public void removeContact(String address) {
        mContacts.remove(address);
    }

    public void synchronizeAllContacts(ArrayList<String> addresses) {
        mContacts.clear();
        mContacts.addAll(addresses);
    }
}

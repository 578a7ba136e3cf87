// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: the SOPI network
// address book and authorization lists. It keeps each client's entries and lists; without a
// server no result events arrive.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipGenbandSopiHandler;
import com.rendator.sdk.pb.Genbandsopi;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class SipGenbandSopiApi extends HandlerSet<SipGenbandSopiHandler> {
    private static final class Client {
        final Genbandsopi.GenbandSopiClientSettings settings;
        final Map<String, Genbandsopi.AddressBookEntry> entries = new ConcurrentHashMap<>();
        final Set<String> authorized = new CopyOnWriteArraySet<>(), banned = new CopyOnWriteArraySet<>(), politeBlocked = new CopyOnWriteArraySet<>();
        int subscribedAccount;

        Client(Genbandsopi.GenbandSopiClientSettings s) {
            settings = s;
        }
    }

    private final Map<Integer, Client> mClients = new ConcurrentHashMap<>();
    private int mSubscriptionAccount;

    private SipGenbandSopiApi() {
    }

    public static SipGenbandSopiApi get(Phone phone) {
        return phone.api(SipGenbandSopiApi.class, SipGenbandSopiApi::new);
    }

    /** The account (handle) whose SIP subscriptions carry the address book notifications. */
    public void setSubscriptionHandler(int accountHandle) {
        mSubscriptionAccount = accountHandle;
    }

    public int createClient(Genbandsopi.GenbandSopiClientSettings settings) {
        int h = SdkStandIn.nextHandle();
        mClients.put(h, new Client(settings));
        return h;
    }

    public void destroy(int client) {
        mClients.remove(client);
    }

    public void subscribe(int client, int accountHandle) {
        Client c = mClients.get(client);
        if (c != null)
            c.subscribedAccount = accountHandle;
    }

    public void unsubscribe(int client) {
        subscribe(client, 0);
    }

    public void requestAddressBook(int client) {
    }

    public void addAddressBookEntry(int client, Genbandsopi.AddressBookEntry entry) {
        Client c = mClients.get(client);
        if (c != null)
            c.entries.put(entry.getNickname(), entry);
    }

    public void updateAddressBookEntry(int client, String nickname, Genbandsopi.AddressBookEntry entry) {
        Client c = mClients.get(client);
        if (c != null) {
            c.entries.remove(nickname);
            c.entries.put(entry.getNickname(), entry);
        }
    }

    public void deleteAddressBookEntry(int client, String nickname) {
        Client c = mClients.get(client);
        if (c != null)
            c.entries.remove(nickname);
    }

    public void searchGlobalDirectory(int client, String search, int maxResults) {
    }

    public int AddAuthorizedUser(int client, String user) {
        Client c = mClients.get(client);
        if (c == null)
            return -1;
        c.authorized.add(user);
        return 0;
    }

    public void RemoveAuthorizedUser(int client, String user) {
        Client c = mClients.get(client);
        if (c != null)
            c.authorized.remove(user);
    }

    public void AddBannedUser(int client, String user) {
        Client c = mClients.get(client);
        if (c != null)
            c.banned.add(user);
    }

    public void AddPoliteBlockedUser(int client, String user) {
        Client c = mClients.get(client);
        if (c != null)
            c.politeBlocked.add(user);
    }
}

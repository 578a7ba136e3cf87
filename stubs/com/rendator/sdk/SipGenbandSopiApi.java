// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: the SOPI network
// address book and authorization lists. It keeps each client's entries and lists; the personal
// address book goes to the handlers (main Looper) when asked for and, while the client is
// subscribed, on subscribing and once after the changes made together (as a server notifies after
// a change set); the global directory search looks through the entries kept.
package com.rendator.sdk;

import android.os.Handler;
import android.os.Looper;

import com.rendator.sdk.handler.SipGenbandSopiHandler;
import com.rendator.sdk.pb.Genbandsopi;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class SipGenbandSopiApi extends HandlerSet<SipGenbandSopiHandler> {
    private static final class Client {
        final Genbandsopi.GenbandSopiClientSettings settings;
        final Map<String, Genbandsopi.AddressBookEntry> entries = new ConcurrentHashMap<>();
        final Set<String> authorized = new CopyOnWriteArraySet<>(), banned = new CopyOnWriteArraySet<>(), politeBlocked = new CopyOnWriteArraySet<>();
        int subscribedAccount;
        final AtomicBoolean notifying = new AtomicBoolean();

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
        if (c != null) {
            c.subscribedAccount = accountHandle;
            changed(c);
        }
    }

    public void unsubscribe(int client) {
        subscribe(client, 0);
    }

    public void requestAddressBook(int client) {
        Client c = mClients.get(client);
        if (c != null)
            addressBook(c);
    }

    /** The personal address book of the client as it is now. */
    private void addressBook(Client c) {
        Genbandsopi.AddressBookUpdatedEvent book = new Genbandsopi.AddressBookUpdatedEvent();
        for (Genbandsopi.AddressBookEntry e : c.entries.values())
            book.addAddressEntries(e);
        final Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated event = new Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated()
                .setAddressBookUpdatedEvent(book);
        SdkStandIn.post(mHandlers, h -> h.onPersonalAddressBookUpdated(this, event));
    }

    /** A subscribed client is notified of its address book once for the changes made before the notification runs. */
    private void changed(Client c) {
        if (c.subscribedAccount != 0 && c.notifying.compareAndSet(false, true))
            new Handler(Looper.getMainLooper()).post(() -> {
                c.notifying.set(false);
                if (c.subscribedAccount != 0)
                    addressBook(c);
            });
    }

    public void addAddressBookEntry(int client, Genbandsopi.AddressBookEntry entry) {
        Client c = mClients.get(client);
        if (c != null) {
            c.entries.put(entry.getNickname(), entry);
            changed(c);
        }
    }

    public void updateAddressBookEntry(int client, String nickname, Genbandsopi.AddressBookEntry entry) {
        Client c = mClients.get(client);
        if (c != null) {
            c.entries.remove(nickname);
            c.entries.put(entry.getNickname(), entry);
            changed(c);
        }
    }

    public void deleteAddressBookEntry(int client, String nickname) {
        Client c = mClients.get(client);
        if (c != null) {
            c.entries.remove(nickname);
            changed(c);
        }
    }

    /** Up to maxResults kept entries whose nickname, names or primary contact contain search. */
    public void searchGlobalDirectory(int client, String search, int maxResults) {
        String s = search.toLowerCase(Locale.US);
        Genbandsopi.SearchGlobalAddressBookResultEvent result = new Genbandsopi.SearchGlobalAddressBookResultEvent().setSearchQuery(search);
        for (Client c : mClients.values()) {
            for (Genbandsopi.AddressBookEntry e : c.entries.values()) {
                String text = (e.getNickname() + " " + e.getFirstName() + " " + e.getLastName() + " " + e.getPrimaryContact()).toLowerCase(Locale.US);
                if (text.contains(s) && result.getAddressBookEntryCount() < maxResults)
                    result.addAddressBookEntry(e);
            }
        }
        final Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult event = new Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult()
                .setSearchGlobalAddressBookResultEvent(result);
        SdkStandIn.post(mHandlers, h -> h.onGlobalAddressBookSearchResult(this, event));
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

    /** The users the clients of this SOPI username ("user@domain") have authorised to see its presence. */
    Set<String> authorizedUsers(String username) {
        Set<String> users = new TreeSet<>();
        for (Client c : mClients.values())
            if (username.equalsIgnoreCase(c.settings.getUsername()))
                users.addAll(c.authorized);
        return users;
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

// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: one remote sync session,
// and the message-history server it talks to, played in process (every address reaches the same
// server). open connects to a ws:// or wss:// address (connection state 1, then 2) or fails; close
// ends the session (onClose). After login the server keeps, per account, the items synced to it,
// each with a server id and a rising revision, answers the conversation and range fetches from
// them and applies item and conversation updates; the other sessions of the account, and what
// another device of the user does (SdkStandIn.remoteSyncedMessage / remoteConversationRead), get
// the changes as notification or conversation updates. Every answer goes to the handlers of
// SipRemoteSyncApi on the main Looper; a request on a session that is not logged in is answered
// with onError.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipRemoteSyncHandler;
import com.rendator.sdk.pb.Remotesync;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class SipRemoteSync {
    /** Connection states of ConnectionStateEvent. */
    static final int STATE_CLOSED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 2;

    /** The sessions connected to the server. */
    private static final List<SipRemoteSync> sSessions = new CopyOnWriteArrayList<>();
    /** The server's items per account ("xmpp:user@domain"), in the order they were synced. */
    private static final Map<String, List<Stored>> sItems = new HashMap<>();
    /** The server's last revision per account. */
    private static final Map<String, Long> sRevisions = new HashMap<>();
    private static long sLastServerId;

    private final SipRemoteSyncApi mApi;
    private final Remotesync.RemoteSyncSettings mSettings;
    private final AtomicLong mRequests = new AtomicLong();
    private List<String> mAccounts = new ArrayList<>();
    private int mState = STATE_CLOSED;
    private boolean mLoggedIn;
    private long mTimestampDelta;

    /** An item the server keeps, with the revision of its last change. */
    private static final class Stored {
        final Remotesync.RemoteSyncItem item;
        long revision;

        Stored(Remotesync.RemoteSyncItem item) {
            this.item = item;
        }
    }

    SipRemoteSync(SipRemoteSyncApi api, Remotesync.RemoteSyncSettings settings) {
        mApi = api;
        mSettings = settings;
        String scheme = null;
        try {
            scheme = URI.create(settings.getWebSocketURL()).getScheme();
        } catch (IllegalArgumentException e) {
            // not an address; fails below
        }
        if (!"ws".equalsIgnoreCase(scheme) && !"wss".equalsIgnoreCase(scheme)) {
            final Remotesync.RemoteSyncEvents.ConnectionFailEvent event = new Remotesync.RemoteSyncEvents.ConnectionFailEvent()
                    .setErrNumber(1).setErrMessage("no sync server at '" + settings.getWebSocketURL() + "'");
            post(h -> h.onConnectionFail(this, event));
            return;
        }
        setState(STATE_CONNECTING);
        setState(STATE_CONNECTED);
        sSessions.add(this);
    }

    private void post(Consumer<SipRemoteSyncHandler> call) {
        SdkStandIn.post(mApi.mHandlers, call);
    }

    private void setState(int state) {
        final Remotesync.RemoteSyncEvents.ConnectionStateEvent event = new Remotesync.RemoteSyncEvents.ConnectionStateEvent()
                .setCurrentState(state).setPreviousState(mState);
        mState = state;
        post(h -> h.onConnectionState(this, event));
    }

    /** True, answered with onError, when the session cannot take the request (not connected, or not logged in). */
    private boolean refused(long id, boolean needsLogin) {
        if (mState == STATE_CONNECTED && (mLoggedIn || !needsLogin))
            return false;
        final Remotesync.RemoteSyncEvents.OnErrorEvent event = new Remotesync.RemoteSyncEvents.OnErrorEvent().setRequestID(id)
                .setErrorCode(mState == STATE_CONNECTED ? 401 : 503).setErrorMessage(mState == STATE_CONNECTED ? "not logged in" : "not connected");
        post(h -> h.onError(this, event));
        return true;
    }

    public long login(List<String> accounts) {
        final long id = mRequests.incrementAndGet();
        if (refused(id, false))
            return id;
        mAccounts = new ArrayList<>(accounts);
        mLoggedIn = true;
        final Remotesync.RemoteSyncEvents.ConnectEvent event = new Remotesync.RemoteSyncEvents.ConnectEvent().setRequestHandle(id);
        post(h -> h.onConnect(this, event));
        return id;
    }

    public long setAccounts(List<String> accounts) {
        final long id = mRequests.incrementAndGet();
        if (refused(id, false))
            return id;
        mAccounts = new ArrayList<>(accounts);
        final Remotesync.RemoteSyncEvents.SetAccountsEvent event = new Remotesync.RemoteSyncEvents.SetAccountsEvent().setRequestID(id);
        post(h -> h.onSetAccounts(this, event));
        return id;
    }

    /** Each conversation of the session's accounts: its latest item and how many incoming items are unread, newest first. */
    public long fetchConversations(int lowestClientCreatedTime, int highestClientCreatedTime, int count, int offset) {
        return fetchConversations(null, lowestClientCreatedTime, highestClientCreatedTime, count, offset);
    }

    public long fetchConversations(List<String> conversations) {
        return fetchConversations(conversations, 0, 0, 0, 0);
    }

    private long fetchConversations(List<String> only, long lowest, long highest, int count, int offset) {
        final long id = mRequests.incrementAndGet();
        if (refused(id, true))
            return id;
        final Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent event = new Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent()
                .setRequestID(id).setRequestOffset(offset);
        synchronized (SipRemoteSync.class) {
            Map<String, Remotesync.RemoteSyncConversationThreadItem> threads = new LinkedHashMap<>();
            for (String account : mAccounts) {
                for (Stored s : items(account)) {
                    Remotesync.RemoteSyncItem item = s.item;
                    long time = item.getClientTimestamp();
                    if (item.getItemDeleted() || (only != null && !only.contains(item.getConversationID()))
                            || (lowest != 0 && time < lowest) || (highest != 0 && time > highest))
                        continue;
                    Remotesync.RemoteSyncConversationThreadItem thread = threads.get(item.getConversationID());
                    if (thread == null)
                        threads.put(item.getConversationID(), thread = new Remotesync.RemoteSyncConversationThreadItem().setLatestMessage(item));
                    else if (time >= thread.getLatestMessage().getClientTimestamp())
                        thread.setLatestMessage(item);
                    if (item.getState() == 1 && !item.getItemRead())
                        thread.setUnreadMessages(thread.getUnreadMessages() + 1);
                }
            }
            List<Remotesync.RemoteSyncConversationThreadItem> sorted = new ArrayList<>(threads.values());
            sorted.sort(Comparator.comparingLong(t -> -t.getLatestMessage().getClientTimestamp()));
            for (int i = offset; i < sorted.size() && (count == 0 || i < offset + count); i++) {
                Remotesync.RemoteSyncConversationThreadItem t = sorted.get(i);
                event.addItems(new Remotesync.RemoteSyncConversationThreadItem().setLatestMessage(copy(t.getLatestMessage()))
                        .setUnreadMessages(t.getUnreadMessages()));
            }
        }
        post(h -> h.onFetchConversationComplete(this, event));
        return id;
    }

    /**
     * The items of a conversation of an account of the session (all of them for an empty id), with a revision in
     * [lowestRevision, highestRevision] (0: unbounded) and one of the item types (none: any), ordered by creation
     * time (then server id), from offset on, at most count (0: all).
     */
    public long fetchRangeRevision(int lowestRevision, int highestRevision, List<Integer> itemTypes, String conversationId,
                                   String account, boolean includeDeleted, int count, int offset, boolean ascending) {
        final long id = mRequests.incrementAndGet();
        if (refused(id, true))
            return id;
        final Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent event = new Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent()
                .setRequestID(id).setRequestOffset(offset);
        synchronized (SipRemoteSync.class) {
            List<Stored> range = new ArrayList<>();
            if (mAccounts.contains(account)) {
                for (Stored s : items(account)) {
                    Remotesync.RemoteSyncItem item = s.item;
                    if ((conversationId == null || conversationId.isEmpty() || conversationId.equals(item.getConversationID()))
                            && (includeDeleted || !item.getItemDeleted())
                            && (lowestRevision == 0 || s.revision >= lowestRevision) && (highestRevision == 0 || s.revision <= highestRevision)
                            && (itemTypes == null || itemTypes.isEmpty() || itemTypes.contains(item.getItemType())))
                        range.add(s);
                }
            }
            Comparator<Stored> byTime = Comparator.<Stored>comparingLong(s -> s.item.getClientTimestamp()).thenComparingLong(s -> s.item.getServerID());
            range.sort(ascending ? byTime : byTime.reversed());
            for (int i = offset; i < range.size() && (count == 0 || i < offset + count); i++)
                event.addItems(copy(range.get(i).item));
        }
        post(h -> h.onFetchRangeComplete(this, event));
        return id;
    }

    /** Answered with the client's time and the server's; their difference is the timestamp delta from then on. */
    public long ping(long timestamp) {
        final long id = mRequests.incrementAndGet();
        if (refused(id, false))
            return id;
        long serverTime = System.currentTimeMillis();
        mTimestampDelta = serverTime - timestamp;
        final Remotesync.RemoteSyncEvents.PingResponseEvent event = new Remotesync.RemoteSyncEvents.PingResponseEvent()
                .setRequestID(id).setClientTime(timestamp).setServerTime(serverTime);
        post(h -> h.onPingResponse(this, event));
        return id;
    }

    /**
     * Keeps the item of an account of the session under a new server id (the one it has, when the server knows it by
     * that id or by its client id) and the account's next revision.
     */
    public long syncItem(Remotesync.RemoteSyncItem item) {
        final long id = mRequests.incrementAndGet();
        if (refused(id, true))
            return id;
        if (!mAccounts.contains(item.getAccount())) {
            final Remotesync.RemoteSyncEvents.OnErrorEvent error = new Remotesync.RemoteSyncEvents.OnErrorEvent().setRequestID(id)
                    .setErrorCode(403).setErrorMessage("account not logged in: " + item.getAccount());
            post(h -> h.onError(this, error));
            return id;
        }
        final Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent event = new Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent();
        synchronized (SipRemoteSync.class) {
            boolean preexists = find(item.getAccount(), item.getServerID(), item.getClientID()) != null;
            Stored s = store(copy(item), this);
            event.setRevision(s.revision).addItems(new Remotesync.RemoteSyncItemUpdate().setClientID(s.item.getClientID())
                    .setServerID(s.item.getServerID()).setPreexists(preexists).setItemRead(s.item.getItemRead())
                    .setItemDeleted(s.item.getItemDeleted()).setClientCreatedTime(s.item.getClientTimestamp()));
        }
        post(h -> h.onSyncItemsComplete(this, event));
        return id;
    }

    /** Marks the conversation's items created up to highestClientCreatedTime (0: all) read and/or deleted. */
    public long updateConversation(String account, String conversationId, int highestClientCreatedTime, boolean read, boolean deleted) {
        final long id = mRequests.incrementAndGet();
        if (refused(id, true))
            return id;
        if (!mAccounts.contains(account)) {
            final Remotesync.RemoteSyncEvents.OnErrorEvent error = new Remotesync.RemoteSyncEvents.OnErrorEvent().setRequestID(id)
                    .setErrorCode(403).setErrorMessage("account not logged in: " + account);
            post(h -> h.onError(this, error));
            return id;
        }
        updateConversation(account, conversationId, highestClientCreatedTime, read, deleted, id, this);
        return id;
    }

    /** Sets read and deleted of the item of an account of the session with this server id. */
    public long updateItem(long serverId, String externalId, boolean read, boolean deleted, int direction) {
        final long id = mRequests.incrementAndGet();
        if (refused(id, true))
            return id;
        synchronized (SipRemoteSync.class) {
            Stored s = null;
            for (String account : mAccounts)
                if (s == null)
                    s = find(account, serverId, null);
            if (s == null) {
                final Remotesync.RemoteSyncEvents.OnErrorEvent error = new Remotesync.RemoteSyncEvents.OnErrorEvent().setRequestID(id)
                        .setErrorCode(404).setErrorMessage("no item " + serverId);
                post(h -> h.onError(this, error));
                return id;
            }
            s.item.setItemRead(read).setItemDeleted(deleted);
            store(s.item, this);
            final Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent event = new Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent()
                    .setRevision(s.revision).setDelta(new Remotesync.RemoteSyncItemUpdate().setClientID(s.item.getClientID())
                            .setServerID(serverId).setPreexists(true).setItemRead(read).setItemDeleted(deleted)
                            .setClientCreatedTime(s.item.getClientTimestamp()));
            post(h -> h.onUpdateItemComplete(this, event));
        }
        return id;
    }

    public void close() {
        if (mState == STATE_CLOSED)
            return;
        mState = STATE_CLOSED;
        mLoggedIn = false;
        sSessions.remove(this);
        final Remotesync.RemoteSyncEvents.CloseEvent event = new Remotesync.RemoteSyncEvents.CloseEvent().setReasonPhrase("closed by client");
        post(h -> h.onClose(this, event));
    }

    /** Server time minus local time, in ms, as the last ping measured it: 0 until a server has answered. */
    public long getTimestampDelta() {
        return mTimestampDelta;
    }

    // ---------------- the server

    private static List<Stored> items(String account) {
        List<Stored> items = sItems.get(account);
        if (items == null)
            sItems.put(account, items = new ArrayList<>());
        return items;
    }

    /** The account's item with this server id (0: none) or else this client id (null: none). */
    private static Stored find(String account, long serverId, String clientId) {
        for (Stored s : items(account))
            if ((serverId != 0 && s.item.getServerID() == serverId)
                    || (clientId != null && !clientId.isEmpty() && clientId.equals(s.item.getClientID())))
                return s;
        return null;
    }

    /**
     * Keeps the item (a new one gets the next server id) with the account's next revision, and sends it as a
     * notification update to the sessions of the account other than from (null: all).
     */
    static synchronized Stored store(Remotesync.RemoteSyncItem item, SipRemoteSync from) {
        String account = item.getAccount();
        Stored s = find(account, item.getServerID(), item.getClientID());
        if (s == null) {
            s = new Stored(item.setServerID(++sLastServerId));
            items(account).add(s);
        } else if (s.item != item) {
            s.item.setItemRead(item.getItemRead()).setItemDeleted(item.getItemDeleted()).setContent(item.getContent());
        }
        s.revision = nextRevision(account);
        for (SipRemoteSync session : sSessions) {
            if (session != from && session.mLoggedIn && session.mAccounts.contains(account)) {
                final Remotesync.RemoteSyncEvents.NotificationUpdateEvent event = new Remotesync.RemoteSyncEvents.NotificationUpdateEvent()
                        .setRevision(s.revision).addItems(copy(s.item));
                session.post(h -> h.onNotificationUpdate(session, event));
            }
        }
        return s;
    }

    private static long nextRevision(String account) {
        Long last = sRevisions.get(account);
        long revision = (last == null ? 0 : last) + 1;
        sRevisions.put(account, revision);
        return revision;
    }

    /**
     * Applies read/deleted to the conversation's items created up to highest (0: all) under the account's next
     * revision; the session from gets the update answering requestId, the other sessions of the account as
     * unrequested (-1).
     */
    static synchronized void updateConversation(String account, String conversationId, long highest, boolean read, boolean deleted,
                                                long requestId, SipRemoteSync from) {
        long latest = 0;
        for (Stored s : items(account)) {
            if (!conversationId.equals(s.item.getConversationID()) || (highest != 0 && s.item.getClientTimestamp() > highest))
                continue;
            if (read)
                s.item.setItemRead(true);
            if (deleted)
                s.item.setItemDeleted(true);
            latest = Math.max(latest, s.item.getClientTimestamp());
        }
        long revision = nextRevision(account);
        for (SipRemoteSync session : sSessions) {
            if (session.mLoggedIn && session.mAccounts.contains(account)) {
                final Remotesync.RemoteSyncEvents.ConversationUpdatedEvent event = new Remotesync.RemoteSyncEvents.ConversationUpdatedEvent()
                        .setRequestID(session == from ? requestId : -1).setConversationID(conversationId).setSetItemsRead(read)
                        .setSetItemsDeleted(deleted).setRevision(revision).setHighestClientCreatedTime(latest);
                session.post(h -> h.onConversationUpdated(session, event));
            }
        }
    }

    private static Remotesync.RemoteSyncItem copy(Remotesync.RemoteSyncItem i) {
        return new Remotesync.RemoteSyncItem().setUniqueID(i.getUniqueID()).setAccount(i.getAccount())
                .setConversationID(i.getConversationID()).setState(i.getState()).setTo(i.getTo()).setFrom(i.getFrom())
                .setContent(i.getContent()).setContentType(i.getContentType()).setClientID(i.getClientID())
                .setClientTimestamp(i.getClientTimestamp()).setItemDeleted(i.getItemDeleted()).setItemRead(i.getItemRead())
                .setItemType(i.getItemType()).setServerID(i.getServerID()).setSource(i.getSource());
    }
}

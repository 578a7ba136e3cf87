// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: one remote sync
// session. Each request gets a new request id; the stand-in has no sync server, so it keeps the
// requests and items and no answer arrives.
package com.rendator.sdk;

import com.rendator.sdk.pb.Remotesync;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class SipRemoteSync {
    private final SipRemoteSyncApi mApi;
    private final Remotesync.RemoteSyncSettings mSettings;
    private final AtomicLong mRequests = new AtomicLong();
    private final List<Remotesync.RemoteSyncItem> mItems = new CopyOnWriteArrayList<>();
    private List<String> mAccounts = new ArrayList<>();
    private boolean mOpen = true;

    SipRemoteSync(SipRemoteSyncApi api, Remotesync.RemoteSyncSettings settings) {
        mApi = api;
        mSettings = settings;
    }

    public long login(List<String> accounts) {
        mAccounts = new ArrayList<>(accounts);
        return mRequests.incrementAndGet();
    }

    public long setAccounts(List<String> accounts) {
        mAccounts = new ArrayList<>(accounts);
        return mRequests.incrementAndGet();
    }

    public long fetchConversations(int lowestClientCreatedTime, int highestClientCreatedTime, int count, int offset) {
        return mRequests.incrementAndGet();
    }

    public long fetchConversations(List<String> conversations) {
        return mRequests.incrementAndGet();
    }

    public long fetchRangeRevision(int lowestRevision, int highestRevision, List<Integer> itemTypes, String conversationId,
                                   String account, boolean includeDeleted, int count, int offset, boolean ascending) {
        return mRequests.incrementAndGet();
    }

    public long ping(long timestamp) {
        return mRequests.incrementAndGet();
    }

    public long syncItem(Remotesync.RemoteSyncItem item) {
        mItems.add(item);
        return mRequests.incrementAndGet();
    }

    public long updateConversation(String account, String conversationId, int highestClientCreatedTime, boolean read, boolean deleted) {
        return mRequests.incrementAndGet();
    }

    public long updateItem(long serverId, String externalId, boolean read, boolean deleted, int direction) {
        return mRequests.incrementAndGet();
    }

    public void close() {
        mOpen = false;
    }

    /** Server time minus local time, in ms: 0 until a server has answered. */
    public long getTimestampDelta() {
        return 0;
    }
}

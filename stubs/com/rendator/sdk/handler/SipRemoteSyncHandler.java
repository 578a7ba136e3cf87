// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipRemoteSync;
import com.rendator.sdk.pb.Remotesync;

public interface SipRemoteSyncHandler {
    void onClose(SipRemoteSync api, Remotesync.RemoteSyncEvents.CloseEvent event);

    void onConnect(SipRemoteSync api, Remotesync.RemoteSyncEvents.ConnectEvent event);

    void onConnectionFail(SipRemoteSync api, Remotesync.RemoteSyncEvents.ConnectionFailEvent event);

    void onConnectionState(SipRemoteSync api, Remotesync.RemoteSyncEvents.ConnectionStateEvent event);

    void onConversationUpdated(SipRemoteSync api, Remotesync.RemoteSyncEvents.ConversationUpdatedEvent event);

    void onError(SipRemoteSync api, Remotesync.RemoteSyncEvents.OnErrorEvent event);

    void onFetchConversationComplete(SipRemoteSync api, Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent event);

    void onFetchRangeComplete(SipRemoteSync api, Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent event);

    void onMessageCount(SipRemoteSync api, Remotesync.RemoteSyncEvents.MessageCountEvent event);

    void onNotificationUpdate(SipRemoteSync api, Remotesync.RemoteSyncEvents.NotificationUpdateEvent event);

    void onPingResponse(SipRemoteSync api, Remotesync.RemoteSyncEvents.PingResponseEvent event);

    void onSetAccounts(SipRemoteSync api, Remotesync.RemoteSyncEvents.SetAccountsEvent event);

    void onSyncItemsComplete(SipRemoteSync api, Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent event);

    void onUpdateItemComplete(SipRemoteSync api, Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent event);
}

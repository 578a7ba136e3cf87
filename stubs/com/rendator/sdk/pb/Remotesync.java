// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// remote sync messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Remotesync {
    private Remotesync() {
    }

    public static final class RemoteSyncSettings {
        private String webSocketURL = "";
        private String password = "";
        private String deviceID = "";

        public String getWebSocketURL() { return webSocketURL; }
        public RemoteSyncSettings setWebSocketURL(String v) { webSocketURL = v; return this; }
        public String getPassword() { return password; }
        public RemoteSyncSettings setPassword(String v) { password = v; return this; }
        public String getDeviceID() { return deviceID; }
        public RemoteSyncSettings setDeviceID(String v) { deviceID = v; return this; }
    }

    public static final class RemoteSyncItem {
        private String uniqueID = "";
        private String account = "";
        private String conversationID = "";
        private int state;
        private String to = "";
        private String from = "";
        private String content = "";
        private String contentType = "";
        private String clientID = "";
        private long clientTimestamp;
        private boolean itemDeleted;
        private boolean itemRead;
        private int itemType;
        private long serverID;
        private int source;

        public String getUniqueID() { return uniqueID; }
        public RemoteSyncItem setUniqueID(String v) { uniqueID = v; return this; }
        public String getAccount() { return account; }
        public RemoteSyncItem setAccount(String v) { account = v; return this; }
        public String getConversationID() { return conversationID; }
        public RemoteSyncItem setConversationID(String v) { conversationID = v; return this; }
        public int getState() { return state; }
        public RemoteSyncItem setState(int v) { state = v; return this; }
        public String getTo() { return to; }
        public RemoteSyncItem setTo(String v) { to = v; return this; }
        public String getFrom() { return from; }
        public RemoteSyncItem setFrom(String v) { from = v; return this; }
        public String getContent() { return content; }
        public RemoteSyncItem setContent(String v) { content = v; return this; }
        public String getContentType() { return contentType; }
        public RemoteSyncItem setContentType(String v) { contentType = v; return this; }
        public String getClientID() { return clientID; }
        public RemoteSyncItem setClientID(String v) { clientID = v; return this; }
        public long getClientTimestamp() { return clientTimestamp; }
        public RemoteSyncItem setClientTimestamp(long v) { clientTimestamp = v; return this; }
        public boolean getItemDeleted() { return itemDeleted; }
        public RemoteSyncItem setItemDeleted(boolean v) { itemDeleted = v; return this; }
        public boolean getItemRead() { return itemRead; }
        public RemoteSyncItem setItemRead(boolean v) { itemRead = v; return this; }
        public int getItemType() { return itemType; }
        public RemoteSyncItem setItemType(int v) { itemType = v; return this; }
        public long getServerID() { return serverID; }
        public RemoteSyncItem setServerID(long v) { serverID = v; return this; }
        public int getSource() { return source; }
        public RemoteSyncItem setSource(int v) { source = v; return this; }
    }

    public static final class RemoteSyncItemUpdate {
        private String clientID = "";
        private long serverID;
        private boolean preexists;
        private boolean itemRead;
        private boolean itemDeleted;
        private long clientCreatedTime;

        public String getClientID() { return clientID; }
        public RemoteSyncItemUpdate setClientID(String v) { clientID = v; return this; }
        public long getServerID() { return serverID; }
        public RemoteSyncItemUpdate setServerID(long v) { serverID = v; return this; }
        public boolean getPreexists() { return preexists; }
        public RemoteSyncItemUpdate setPreexists(boolean v) { preexists = v; return this; }
        public boolean getItemRead() { return itemRead; }
        public RemoteSyncItemUpdate setItemRead(boolean v) { itemRead = v; return this; }
        public boolean getItemDeleted() { return itemDeleted; }
        public RemoteSyncItemUpdate setItemDeleted(boolean v) { itemDeleted = v; return this; }
        public long getClientCreatedTime() { return clientCreatedTime; }
        public RemoteSyncItemUpdate setClientCreatedTime(long v) { clientCreatedTime = v; return this; }
    }

    public static final class RemoteSyncConversationThreadItem {
        private RemoteSyncItem latestMessage = new RemoteSyncItem();
        private int unreadMessages;

        public RemoteSyncItem getLatestMessage() { return latestMessage; }
        public RemoteSyncConversationThreadItem setLatestMessage(RemoteSyncItem v) { latestMessage = v; return this; }
        public int getUnreadMessages() { return unreadMessages; }
        public RemoteSyncConversationThreadItem setUnreadMessages(int v) { unreadMessages = v; return this; }
    }

    public static final class RemoteSyncEvents {
        public static final class CloseEvent {
            private String reasonPhrase = "";

            public String getReasonPhrase() { return reasonPhrase; }
            public CloseEvent setReasonPhrase(String v) { reasonPhrase = v; return this; }
        }

        public static final class ConnectEvent {
            private long requestHandle;

            public long getRequestHandle() { return requestHandle; }
            public ConnectEvent setRequestHandle(long v) { requestHandle = v; return this; }
        }

        public static final class ConnectionFailEvent {
            private int errNumber;
            private String errMessage = "";

            public int getErrNumber() { return errNumber; }
            public ConnectionFailEvent setErrNumber(int v) { errNumber = v; return this; }
            public String getErrMessage() { return errMessage; }
            public ConnectionFailEvent setErrMessage(String v) { errMessage = v; return this; }
        }

        public static final class ConnectionStateEvent {
            private int currentState;
            private int previousState;

            public int getCurrentState() { return currentState; }
            public ConnectionStateEvent setCurrentState(int v) { currentState = v; return this; }
            public int getPreviousState() { return previousState; }
            public ConnectionStateEvent setPreviousState(int v) { previousState = v; return this; }
        }

        public static final class ConversationUpdatedEvent {
            private long requestID;
            private String conversationID = "";
            private boolean setItemsRead;
            private boolean setItemsDeleted;
            private long revision;
            private long highestClientCreatedTime;

            public long getRequestID() { return requestID; }
            public ConversationUpdatedEvent setRequestID(long v) { requestID = v; return this; }
            public String getConversationID() { return conversationID; }
            public ConversationUpdatedEvent setConversationID(String v) { conversationID = v; return this; }
            public boolean getSetItemsRead() { return setItemsRead; }
            public ConversationUpdatedEvent setSetItemsRead(boolean v) { setItemsRead = v; return this; }
            public boolean getSetItemsDeleted() { return setItemsDeleted; }
            public ConversationUpdatedEvent setSetItemsDeleted(boolean v) { setItemsDeleted = v; return this; }
            public long getRevision() { return revision; }
            public ConversationUpdatedEvent setRevision(long v) { revision = v; return this; }
            public long getHighestClientCreatedTime() { return highestClientCreatedTime; }
            public ConversationUpdatedEvent setHighestClientCreatedTime(long v) { highestClientCreatedTime = v; return this; }
        }

        public static final class OnErrorEvent {
            private long requestID;
            private int errorCode;
            private String errorMessage = "";

            public long getRequestID() { return requestID; }
            public OnErrorEvent setRequestID(long v) { requestID = v; return this; }
            public int getErrorCode() { return errorCode; }
            public OnErrorEvent setErrorCode(int v) { errorCode = v; return this; }
            public String getErrorMessage() { return errorMessage; }
            public OnErrorEvent setErrorMessage(String v) { errorMessage = v; return this; }
        }

        public static final class FetchConversationsCompleteEvent {
            private long requestID;
            private int requestOffset;
            private final List<RemoteSyncConversationThreadItem> items = new ArrayList<>();

            public long getRequestID() { return requestID; }
            public FetchConversationsCompleteEvent setRequestID(long v) { requestID = v; return this; }
            public int getRequestOffset() { return requestOffset; }
            public FetchConversationsCompleteEvent setRequestOffset(int v) { requestOffset = v; return this; }
            public List<RemoteSyncConversationThreadItem> getItemsList() { return items; }
            public int getItemsCount() { return items.size(); }
            public RemoteSyncConversationThreadItem getItems(int i) { return items.get(i); }
            public FetchConversationsCompleteEvent addItems(RemoteSyncConversationThreadItem v) { items.add(v); return this; }
        }

        public static final class FetchRangeCompleteEvent {
            private long requestID;
            private int requestOffset;
            private final List<RemoteSyncItem> items = new ArrayList<>();

            public long getRequestID() { return requestID; }
            public FetchRangeCompleteEvent setRequestID(long v) { requestID = v; return this; }
            public int getRequestOffset() { return requestOffset; }
            public FetchRangeCompleteEvent setRequestOffset(int v) { requestOffset = v; return this; }
            public List<RemoteSyncItem> getItemsList() { return items; }
            public int getItemsCount() { return items.size(); }
            public RemoteSyncItem getItems(int i) { return items.get(i); }
            public FetchRangeCompleteEvent addItems(RemoteSyncItem v) { items.add(v); return this; }
        }

        public static final class MessageCountEvent {
            private int total;
            private int unread;

            public int getTotal() { return total; }
            public MessageCountEvent setTotal(int v) { total = v; return this; }
            public int getUnread() { return unread; }
            public MessageCountEvent setUnread(int v) { unread = v; return this; }
        }

        public static final class NotificationUpdateEvent {
            private long revision;
            private final List<RemoteSyncItem> items = new ArrayList<>();

            public long getRevision() { return revision; }
            public NotificationUpdateEvent setRevision(long v) { revision = v; return this; }
            public List<RemoteSyncItem> getItemsList() { return items; }
            public int getItemsCount() { return items.size(); }
            public RemoteSyncItem getItems(int i) { return items.get(i); }
            public NotificationUpdateEvent addItems(RemoteSyncItem v) { items.add(v); return this; }
        }

        public static final class PingResponseEvent {
            private long requestID;
            private long clientTime;
            private long serverTime;

            public long getRequestID() { return requestID; }
            public PingResponseEvent setRequestID(long v) { requestID = v; return this; }
            public long getClientTime() { return clientTime; }
            public PingResponseEvent setClientTime(long v) { clientTime = v; return this; }
            public long getServerTime() { return serverTime; }
            public PingResponseEvent setServerTime(long v) { serverTime = v; return this; }
        }

        public static final class SetAccountsEvent {
            private long requestID;

            public long getRequestID() { return requestID; }
            public SetAccountsEvent setRequestID(long v) { requestID = v; return this; }
        }

        public static final class SyncItemsCompleteEvent {
            private long revision;
            private final List<RemoteSyncItemUpdate> items = new ArrayList<>();

            public long getRevision() { return revision; }
            public SyncItemsCompleteEvent setRevision(long v) { revision = v; return this; }
            public List<RemoteSyncItemUpdate> getItemsList() { return items; }
            public int getItemsCount() { return items.size(); }
            public RemoteSyncItemUpdate getItems(int i) { return items.get(i); }
            public SyncItemsCompleteEvent addItems(RemoteSyncItemUpdate v) { items.add(v); return this; }
        }

        public static final class UpdateItemCompleteEvent {
            private long revision;
            private RemoteSyncItemUpdate delta = new RemoteSyncItemUpdate();

            public long getRevision() { return revision; }
            public UpdateItemCompleteEvent setRevision(long v) { revision = v; return this; }
            public RemoteSyncItemUpdate getDelta() { return delta; }
            public UpdateItemCompleteEvent setDelta(RemoteSyncItemUpdate v) { delta = v; return this; }
        }
    }
}

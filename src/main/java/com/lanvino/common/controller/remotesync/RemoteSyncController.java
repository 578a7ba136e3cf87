/*
 * Bridges the app's instant-messaging layer and a remote sync server reached through
 * SipRemoteSync. A connection opens when a sync-enabled XMPP account registers, the client logs in
 * with the active syncable account strings, and messages are converted both ways between
 * InstantMessage and RemoteSyncItem. Server events such as fetch results, notifications and sync
 * or update completions become IM-controller updates, while local sends, reads and deletes are
 * pushed to the server. Two shared flags steer the flow: mIsConnectionOpened and mIsLoggedIn are
 * set by connection callbacks, setAccounts uses them to choose between login and an account
 * update, and messages sent while logged out wait in a queue until onConnect. A Handler created in
 * onStartCtrl drives the periodic ping and the delayed reconnect and retry tasks, so onStartCtrl
 * must run before those paths.
 */
package com.lanvino.common.controller.remotesync;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipRemoteSync;
import com.rendator.sdk.SipRemoteSyncApi;
import com.rendator.sdk.handler.SipRemoteSyncHandler;
import com.rendator.sdk.pb.Remotesync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoteSyncController extends RCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions> implements IAccountsCtrlObserver,
        IProvisioningCtrlObserver, IRemoteSyncCtrlActions, SipRemoteSyncHandler {
    private final static String TAG = RemoteSyncController.class.getSimpleName();
    /**
     * Paging offset for conversation fetches. fetchConversations adds its limit to it,
     * onFetchConversationComplete sets it to the reply's request offset plus 50, and deleting a
     * session lowers it by one.
     */
    private int mConversationsOffset = 0;
    /**
     * Messages given to syncNewMessage while not logged in. onConnect sends them one second after
     * login and then empties the list.
     */
    private ArrayList<InstantMessage> queueOfMessages = new ArrayList<InstantMessage>();
    /**
     * Created in onStartCtrl only when the SDK API is obtained. schedulePing and
     * cancelScheduledPing check it for null; the other posting sites use it directly.
     */
    private Handler mHandler;
    /**
     * Set true in onConnect and false on close, on connection failure and on connection states 1
     * and 0. It decides whether setAccounts logs in or only updates accounts, and whether new
     * messages are sent or queued.
     */
    private boolean mIsLoggedIn;
    private boolean mIsConnectionOpened; //helper variable used for tracking if connection is in opened state
    /**
     * Ping interval in milliseconds. onStartCtrl sets 10 minutes (600000), and accountConnected
     * replaces it with the account's XmppKeepalive seconds times 1000, so 300 becomes 300000.
     */
    private int mPingPeriod;
    /**
     * Provisioning username that selects the per-owner database helper once provisioning login
     * completes.
     */
    private String mOwner;
    private IController mController;
    private ImDatabaseHelper mImDbHelper;
    private SipRemoteSync mRemoteSync;
    private IImCtrlEvents mImCtrl;
    private IAccountsCtrlActions mAccountsCtrl;
    private ISettingsCtrlActions mSettingsCtrl;
    /**
     * Set when fetchConversations is called before login, so that onConnect retries the fetch one
     * second later.
     */
    private boolean mRetryFetch;
    /**
     * Request handle of the fetch that onConnect issues for locally known conversations.
     * onFetchConversationComplete compares each reply's request ID with it and resets it to -1 on
     * a match.
     */
    private long mFirstFetchId;
    /**
     * Collects converted messages inside onFetchRangeComplete. It is created lazily and set back
     * to null once handed to the IM controller.
     */
    private ArrayList<InstantMessage> listOfMessages;

    private SipRemoteSyncApi mRemoteSyncApi;

    /**
     * Runs on registration of a sync-enabled account and on reconnect. It resets paging to the
     * start and adopts the account's keepalive as the ping period. With no open connection it
     * opens one, and the accounts are sent later from onConnectionState; otherwise the open
     * connection only receives the refreshed account list.
     */
    private void accountConnected(Account account) {
        mConversationsOffset = 0;
        mPingPeriod = account.getInt(EAccSetting.XmppKeepalive) * 1000;
        if (!mIsConnectionOpened) {
            openConnection(account);
        } else {
            setAccounts();
        }
    }

    /**
     * Does nothing when the handler was never created, so it can run before onStartCtrl has set
     * things up.
     */
    private void cancelScheduledPing() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mPingRunnable);
        }
    }

    /**
     * Builds the server item for a local message. The unique ID is "externalId:threadId". The
     * conversation ID is "xmpp:user@domain:" followed by the remote address, or by the MUC room
     * for group chats. mRemoteSync must already be open, because its timestamp delta is read.
     */
    private Remotesync.RemoteSyncItem convertImToSyncableMessage(InstantMessage message) {
        Remotesync.RemoteSyncItem result = new Remotesync.RemoteSyncItem();

        //uniqueId
        result.setUniqueID(createUniqueID(message.getExternalId(), message.getXmppThreadId()));

        Account account = message.getImSession().getAccount();
        String domain = account.getStr(EAccSetting.Domain);
        String user = account.getStr(EAccSetting.UserName);
        String accountSyncString = createAccountSyncString(message.getImSession().getAccount());
        String conversationID =
                createConversationID(accountSyncString,
                        !message.getImSession().isGroupChat() ? message.getImSession().getRemoteAddress() : message.getImSession().getMUCRoom());

        //accountID, conversationID = accountID + remoteAddress
        result.setAccount(accountSyncString);
        result.setConversationID(conversationID);

        String fromAddress = "";
        String toAddress = "";
        // Strips a trailing port so addresses match the account sync string; "example.org:5222"
        // becomes "example.org". lastIndexOf keeps everything before the final colon.
        if (domain.contains(":")) {
            domain = domain.substring(0, domain.lastIndexOf(":"));
        }
        final String userAndDomainAdd = user + "@" + domain; //user@domain, without port
        final String remoteAdd = message.getImSession().getRemoteAddress();

        // Incoming messages get state 1 with the local user as recipient, and outgoing ones get
        // state 0 with the local user as sender. Any other type leaves both addresses empty and
        // the state unset.
        if (message.getMessageType() == InstantMessage.EInstantMessageType.Incoming) {
            toAddress = userAndDomainAdd;
            fromAddress = remoteAdd;
            result.setState(1);
        } else if (message.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {
            toAddress = remoteAdd;
            fromAddress = userAndDomainAdd;
            result.setState(0);
        }

        result.setTo(toAddress);
        result.setFrom(fromAddress);

        //body //content
        result.setContent(message.getMessage());

        //content-type
        result.setContentType("text/utf8");

        //clientID
        result.setClientID(message.getExternalId());

        //client timestamp, store it as ms since 1970
        result.setClientTimestamp(message.getDateCreated().getTime() + mRemoteSync.getTimestampDelta());

        //default values
        result.setItemDeleted(message.isDeleted());
        // Outgoing messages are always marked read on the server, whatever the local flag says.
        // convertSyncableMessageToIm applies the same rule in reverse.
        if(message.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {
            result.setItemRead(true);
        } else {
            result.setItemRead(message.isRead());
        }
        result.setItemType(0);

        //default value is 0
        if (message.getXmppServerId() != 0) {
            result.setServerID(message.getXmppServerId());
        }
        // Source mirrors direction: 1 for outgoing and 0 for everything else.
        if (message.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {
            result.setSource(1);
        } else {
            result.setSource(0);
        }
        return result;
    }

    /**
     * Builds a local message from a server item, or returns null when the item's account string
     * matches no active XMPP account. Direction comes from comparing To with the local
     * user@domain, in full or with the domain removed. A match means incoming, with From as the
     * remote party; otherwise the message is outgoing to To.
     */
    private InstantMessage convertSyncableMessageToIm(final Remotesync.RemoteSyncItem syncMessage) {
        InstantMessage im = null;
        //from is sender address
        //to is recipient address

        Pair<String, String> accountParsed = parseAccountSyncString(syncMessage.getAccount());

        if (accountParsed != null) {
            final String userAndDomainAdd = accountParsed.first;
            final String accNickname = accountParsed.second;
            final String to = syncMessage.getTo();
            final String from = syncMessage.getFrom();

            InstantMessage.EInstantMessageType type;
            String remoteAddress;

            if (to.equals(userAndDomainAdd) || to.equals(ImpsUtils.removeDomainFromAddress(userAndDomainAdd))) { //incoming
                remoteAddress = from;
                type = InstantMessage.EInstantMessageType.Incoming;
            } else {
                remoteAddress = to;
                type = InstantMessage.EInstantMessageType.Outgoing;
            }

            final String cID = syncMessage.getConversationID();
            ImSession ims = null;
            // Live items open their session through startImSession. Deleted items only go through
            // getOrCreateImSesion with empty and false arguments for the remaining options.
            if (!syncMessage.getItemDeleted()) {
                ims = mImCtrl.startImSession(accNickname, remoteAddress, ImSession.ESessionType.eIM);
            } else {
                ims = mImCtrl.getOrCreateImSesion(accNickname, remoteAddress, null, "", null, ImSession.ESessionType.eIM, false, false, null);
            }

            im = new InstantMessage(ims, type, syncMessage.getContent(), syncMessage.getClientTimestamp());

            //parse messageId and threadId from uniqueId:
            Pair<String, String> uniqueIds = parseUid(syncMessage.getUniqueID());
            String mId = uniqueIds.first;
            String tId = uniqueIds.second;

            im.setDeleted(syncMessage.getItemDeleted());
            if (type == InstantMessage.EInstantMessageType.Outgoing) {
                im.setRead(true);
            } else {
                im.setRead(syncMessage.getItemRead());
            }

            im.setExternalId(mId);
            im.setXmppThreadId(tId);
            im.setXmppServerId(syncMessage.getServerID());
        }
        return im;
    }

    private String createAccountSyncString(Account acc) {
        String domain = acc.getStr(EAccSetting.Domain);
        if (domain.contains(":")) {
            domain = domain.substring(0, domain.lastIndexOf(":"));
        }
        return "xmpp:" + acc.getStr(EAccSetting.UserName) + "@" + domain;
    }

    /**
     * Uses the remote address for one-to-one sessions and the MUC room whenever one is set.
     */
    private String createConversationID(ImSession session) {
        return createConversationID(createAccountSyncString(session.getAccount()),
                TextUtils.isEmpty(session.getMUCRoom()) ? session.getRemoteAddress() : session.getMUCRoom());
    }

    private String createConversationID(String accSync, String remoteAddress) {
        return accSync + ":" + remoteAddress;
    }

    /**
     * An empty external ID yields an empty unique ID. A null thread ID still leaves the trailing
     * colon, so "m1" becomes "m1:".
     */
    private String createUniqueID(String externalId, String threadId) {
        if (TextUtils.isEmpty(externalId)) {
            return "";
        }

        return externalId + ":" + (threadId != null ? threadId : "");
    }

    /**
     * Collects the conversation IDs of local one-to-one IM sessions whose account ID equals the
     * nickname of the first enabled syncable account; no other account is considered. Returns an
     * empty list when no such account exists.
     */
    private ArrayList<String> getCurrConvIds() {
        ArrayList<String> result = new ArrayList<String>();
        final List<Account> accounts = mAccountsCtrl.getEnabledSyncableXmppAccounts();

        if (!accounts.isEmpty()) {
            Iterator<ImSession> sessions = mImCtrl.getAllSessions().iterator();

            String nickname = accounts.get(0).getStr(EAccSetting.Nickname);

            while (sessions.hasNext()) {
                ImSession ims = sessions.next();
                if (ims.getSessionType() == ImSession.ESessionType.eIM && !ims.isGroupChat()) {
                    if (nickname.equals(ims.getAccountId())) {
                        result.add(createConversationID(ims));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts the connection with the account's sync server URL and password and an empty device
     * ID. The outcome arrives asynchronously through onConnectionState and onConnect, which send
     * the accounts and complete login.
     */
    private void openConnection(Account account) {
        Log.d(TAG, "openConnection acc: " + account.getStr(EAccSetting.Nickname));
        final String webSocketURL = account.getStr(EAccSetting.RemoteSyncServer);
        final String password = account.getStr(EAccSetting.RemoteSyncPassword);

        Remotesync.RemoteSyncSettings settings = new Remotesync.RemoteSyncSettings();
        settings.setWebSocketURL(webSocketURL);
        settings.setPassword(password);
        settings.setDeviceID("");

        mRemoteSync = mRemoteSyncApi.open(settings);
    }

    private Pair<String, String> parseAccountSyncString(String accountSyncString) {
        String userDomainAdd = "";
        String accNickname;
        String user = "";
        String domain = "";

        if (!TextUtils.isEmpty(accountSyncString) && accountSyncString.contains(":")) {
            userDomainAdd = accountSyncString.substring(accountSyncString.lastIndexOf(":") + 1);
            if (!TextUtils.isEmpty(userDomainAdd) && userDomainAdd.contains("@")) {
                int index = userDomainAdd.lastIndexOf("@");
                user = userDomainAdd.substring(0, index);
                domain = userDomainAdd.substring(index + 1);
            }
        }

        Account acc = mAccountsCtrl.getActiveXMPPAccountForUserAndDomain(user, domain);
        Pair<String, String> result = null;

        if (acc == null) {
            Log.e(TAG, "account not found, user: " + user + ", domain: " + domain + ", accSync:" + accountSyncString);
        } else {
            accNickname = acc.getStr(EAccSetting.Nickname);
            result = new Pair<String, String>(userDomainAdd, accNickname);
        }
        return result;
    }

    /**
     * Splits a unique ID into (externalId, threadId). With no colon, the whole ID is the external
     * ID and the thread ID is empty. A null ID yields two empty strings.
     */
    private Pair<String, String> parseUid(String uniqueId) {
        String externalId, threadId;

        if (uniqueId == null) {
            Log.e(TAG, "parseUid error, uid is null");
            externalId = "";
            threadId = "";
        } else {
            if (uniqueId.contains(":")) {
                String[] tmp = uniqueId.split(":");

                // An even piece count of at least four is split in half: "a:b:c:d" gives ("a:b",
                // "c:d").
                if (tmp.length >= 4 && (tmp.length % 2 == 0)) {
                    String externalIdPart = "";
                    for (int i = 0; i < tmp.length/2; i++) {
                        externalIdPart += tmp[i] + ":";
                    }

                    // Drops the trailing colon added by the loop.
                    externalIdPart = externalIdPart.substring(0, externalIdPart.length() - 1);
                    externalId = externalIdPart;

                    String threadIdPart = "";
                    for (int i = tmp.length / 2; i < tmp.length; i++) {
                        threadIdPart += tmp[i] + ":";
                    }

                    threadIdPart = threadIdPart.substring(0, threadIdPart.length() - 1);
                    threadId = threadIdPart;

                } else {
                    int index = uniqueId.lastIndexOf(":");
                    externalId = uniqueId.substring(0, index);
                    threadId = uniqueId.substring(index + 1);
                }

                if (tmp.length > 2) {
                    Log.d(TAG, "parseUid - uid = " + uniqueId + " has more than 2 ':' chars. Parse results mId = " + externalId + " tId = " + threadId);
                }
            } else {
                externalId = uniqueId;
                threadId = "";
            }
        }

        return new Pair<String, String>(externalId, threadId);
    }

    /**
     * Replaces any pending ping with one due after mPingPeriod; the runnable then reschedules
     * itself.
     */
    private void schedulePing() {
        Log.d(TAG, "schedulePing - period: " + mPingPeriod / 1000 / 60 + "min");
        if (mHandler != null) {
            mHandler.removeCallbacks(mPingRunnable);
            mHandler.postDelayed(mPingRunnable, mPingPeriod);
        } else {
            Log.w(TAG, "schedulePing - error, handler is null");
        }
    }

    /**
     * Sends the sync strings of all active syncable accounts. Before login, a non-empty list is
     * used to log in. Once logged in, or when the list is empty, it replaces the server's account
     * list instead, so an empty list clears it. mRemoteSync must already be open.
     */
    private void setAccounts() {
        final List<Account> accounts = mAccountsCtrl.getActiveSyncableXmppAccounts();
        Log.d(TAG, "setAccounts - sync acc size: " + accounts.size() + ", loggedIn: " + mIsLoggedIn);
        List<String> accSyncIds = new ArrayList<String>();
        for (Account acc : accounts) {
            accSyncIds.add(createAccountSyncString(acc));
        }

        if (!mIsLoggedIn && !accSyncIds.isEmpty()) {
            long handle = mRemoteSync.login(accSyncIds);
            Log.d(TAG, "Logging in with handle " + handle);
        } else {
            mRemoteSync.setAccounts(accSyncIds);
        }
    }

    @Override
    public boolean checkSyncAccounts(boolean notifyIfEmpty) {
        final List<Account> accounts = mAccountsCtrl.getActiveSyncableXmppAccounts();
        boolean isEmpty = (accounts == null || accounts.isEmpty());
        if (notifyIfEmpty && isEmpty) {
            fireOnSyncAccountsDisabled();
        }
        return !isEmpty;
    }

    @Override
    public void fetchConversations(int limit) {
        if (RemoteSyncUtil.isAlreadyStarted()) {
            return;
        }
        final List<Account> accounts = mAccountsCtrl.getEnabledSyncableXmppAccounts();
        if (!RemoteSyncUtil.checkFeature() || accounts.isEmpty()) {
            return;
        }

        if (!mIsLoggedIn) {
            Log.d(TAG, "fetchConversations - not logged in, will try again later");
            mRetryFetch = true;
            return;
        }

        mRetryFetch = false;
        // The offset grows by limit before the request: from 0 with limit 50 the request asks for
        // offset 50. onConnect passes 0, which reuses the current offset.
        mConversationsOffset += limit;
        RemoteSyncUtil.setTimer();
        mRemoteSync.fetchConversations(0, 0, 50, mConversationsOffset);
    }


    @Override
    public void fetchRangeRevision(ImSession session) {

        if (session.isGroupChat() || RemoteSyncUtil.contains(ImpsUtils.getImSessionKey(session))) {
            //do not fetch range revision for group chats
            return;
        }

        if (session == null || session.getLastMessage() == null || !RemoteSyncUtil.remoteSyncEnabled(session)) {
            return;
        }

        // Loads the session's high and low revisions from the local database before the request.
        // mImDbHelper is set in onStartCtrl or after provisioning login.
        mImDbHelper.getHiAndLoRevisions(session);

        String accSyncId = createAccountSyncString(session.getAccount());
        String convId = createConversationID(session);

        final List<Integer> revisions = new ArrayList<Integer>();
        revisions.add(0);

        // The session's current offset is the range offset, with a page of 50. The reply arrives
        // in onFetchRangeComplete, which removes this timer and advances the offset.
        final int rangeLength = session.getOffset();
        RemoteSyncUtil.setTimer(ImpsUtils.getImSessionKey(session));

        mRemoteSync.fetchRangeRevision(0,
                0,
                revisions,
                convId,
                accSyncId,
                true,
                50,
                rangeLength,
                false);
    }

    @Override
    public int getConversationsOffset() {
        return mConversationsOffset;
    }

    @Override
    public IRemoteSyncCtrlActions getEvents() {
        return this;
    }

    /**
     * Each fire method wraps one observer callback in a notification action and passes it to
     * notifyObserver.
     */
    private void fireOnConnected() {
        notifyObserver(new INotificationAction<IRemoteSyncCtrlObserver>() {
            @Override
            public void execute(IRemoteSyncCtrlObserver aObserver) {
                aObserver.onConnected();
            }
        });
    }

    private void fireOnDisconnected() {
        notifyObserver(new INotificationAction<IRemoteSyncCtrlObserver>() {
            @Override
            public void execute(IRemoteSyncCtrlObserver aObserver) {
                aObserver.onDisconnected();
            }
        });
    }

    private void fireOnSyncAccountsDisabled() {
        notifyObserver(new INotificationAction<IRemoteSyncCtrlObserver>() {
            @Override
            public void execute(IRemoteSyncCtrlObserver aObserver) {
                aObserver.onSyncAccountsDisabled();
            }
        });
    }

    private void fireOnSyncError(final int errorCode, final String errorMsg) {
        notifyObserver(new INotificationAction<IRemoteSyncCtrlObserver>() {
            @Override
            public void execute(IRemoteSyncCtrlObserver aObserver) {
                aObserver.onSyncError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        return mIsLoggedIn;
    }

    @Override
    public void onAccountStatusChanged(Account account) {

        if (account.getType() != EAccountType.Xmpp || !RemoteSyncUtil.checkFeature()) {
            return;
        }

        // Fires onSyncAccountsDisabled when no active syncable account remains; the boolean result
        // is not used here.
        checkSyncAccounts(true);

        Log.d(TAG, "onAccountStatusChanged " + account.getStr(EAccSetting.Nickname) + ", " + account.getAccountStatus().name() +
                ", sync:" + account.getBool(EAccSetting.RemoteSyncEnabled) + ", connOpened:" + mIsConnectionOpened + ", loggedIn:" + mIsLoggedIn);

        if (account.isRegistered()) {
            if (RemoteSyncUtil.remoteSyncEnabled(account)) {
                accountConnected(account);
            }
        } else {
            if (mIsConnectionOpened && mRemoteSync != null) {
                setAccounts(); //remove last account
                mRemoteSync.close();
            }
            cancelScheduledPing();
        }
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail) {
        //nothing to do here
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo changeInfo) {
        //nothing to do here
    }

    @Override
    public void onClose(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.CloseEvent closeEvent) {
        Log.d(TAG, "onClose: " + closeEvent.getReasonPhrase());
        mIsLoggedIn = false;
        cancelScheduledPing();
        fireOnDisconnected();
    }

    @Override
    public void onConnect(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.ConnectEvent connectEvent) {
        Log.d(TAG, "onConnect h:" + connectEvent.getRequestHandle());

        schedulePing();

        mIsLoggedIn = true;
        fireOnConnected();

        ArrayList<String> convList = getCurrConvIds();
        if (!convList.isEmpty()) {
            mFirstFetchId = mRemoteSync.fetchConversations(convList);
        } else if (!mRetryFetch) {
            fetchConversations(0);
        }

        if (mRetryFetch) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onConnect - try fetching conversations again");
                    fetchConversations(0);
                }
            }, 1000);
        }

        // Messages queued while logged out are sent 1 s later. They are sent directly, since
        // syncNewMessage already raised the session offset when queueing them. The queue is
        // cleared after the loop.
        if (!queueOfMessages.isEmpty()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (InstantMessage im : queueOfMessages) {
                        mRemoteSync.syncItem(convertImToSyncableMessage(im));
                    }
                    queueOfMessages.clear();
                }
            }, 1000);
        }
    }

    @Override
    public void onConnectionFail(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.ConnectionFailEvent connectionFailEvent) {
        Log.w(TAG, "OnConnectionFailEvent " + connectionFailEvent.getErrNumber() + " " + connectionFailEvent.getErrMessage());
        mIsLoggedIn = false;
        mIsConnectionOpened = false;
        cancelScheduledPing();
        fireOnDisconnected();
    }

    @Override
    public void onConnectionState(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.ConnectionStateEvent connectionStateEvent) {
        Log.d(TAG, "onConnectionState: new state:" + connectionStateEvent.getCurrentState() + " prev state:" + connectionStateEvent.getPreviousState());

        if (connectionStateEvent.getCurrentState() == 2) {
            // mIsLoggedIn decides whether this call logs in or only updates the account list.
            setAccounts();
            mIsConnectionOpened = true;
        } else if (connectionStateEvent.getCurrentState() == 1) {
            mIsLoggedIn = false;
            mIsConnectionOpened = false;
        } else if (connectionStateEvent.getCurrentState() == 0) {
            Log.d(TAG, "onConnectionState: connection was lost");
            mIsLoggedIn = false;
            mIsConnectionOpened = false;
            fireOnDisconnected();
            cancelScheduledPing(); //cancel ping if connection has been lost
            // Reconnects after 2 seconds through mReconnectRunnable. The post relies on mHandler
            // having been created in onStartCtrl.
            mHandler.postDelayed(mReconnectRunnable, 2000);
        }
    }

    @Override
    public void onConversationUpdated(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.ConversationUpdatedEvent conversationUpdatedEvent) {
        Log.d(TAG, "onConversationUpdated");
        {
            String conversationID = conversationUpdatedEvent.getConversationID();

            if (conversationID.contains(":")) {
                String[] cr = conversationID.split(":");

                if (cr.length >= 3) {
                    String namePart = cr[0] + ":" + cr[1];
                    String from = cr[2];

                    Pair<String, String> account = parseAccountSyncString(namePart);
                    String remoteAddress = from;
                    if (account != null) {
                        String accNick = account.second;
                        ImSession im = mImCtrl.startImSession(accNick, remoteAddress, ImSession.ESessionType.eIM);

                        boolean isRead = conversationUpdatedEvent.getSetItemsRead();
                        boolean isDeleted = conversationUpdatedEvent.getSetItemsDeleted();
                        long revision = conversationUpdatedEvent.getRevision();
                        long highestClient = conversationUpdatedEvent.getHighestClientCreatedTime();

                        // Starts or reuses the session, then applies the server's read and deleted
                        // flags with Long.MAX_VALUE as the last argument. The remaining request-ID
                        // handling below only logs.
                        mImCtrl.updateImSessionData(im, isRead, isDeleted, Long.MAX_VALUE);
                    }

                }
            }

            if (conversationUpdatedEvent.getRequestID() > 0) {
                //we requested this change
            }

            Log.d(TAG, "onConversationUpdated.getRequestID(): " + conversationUpdatedEvent.getRequestID());

            boolean hasRequestID = conversationUpdatedEvent.getRequestID() > -1;
            if (hasRequestID) {
                Log.d(TAG, "onConversationUpdated:hasRequestID: true reqId: " + conversationUpdatedEvent.getRequestID());
            } else {
                Log.d(TAG, "onConversationUpdated:hasRequestID: false");
            }
        }
    }

    @Override
    public void onDestroyCtrl() {
        Log.d(TAG, "shutDown()");
        cancelScheduledPing();
        RemoteSyncUtil.removeAllRunnables();
        if (!RemoteSyncUtil.checkFeature()) {
            Log.d(TAG, "feature disabled");
        } else {
            if (mRemoteSync != null) {
                mRemoteSync.close();
            }
        }
        if (mRemoteSyncApi != null) {
            mRemoteSyncApi.removeHandler(this);
            mController.getAccountsCtrl().getObservable().detachObserver(this);
            mController.getProvisioningCtrl().getObservable().detachObserver(this);
            mHandler.removeCallbacksAndMessages(null);//removing all callbacks and messages from queue
        }
    }

    @Override
    public void onError(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.OnErrorEvent onErrorEvent) {
        Log.d(TAG, "onError - reqID:" + onErrorEvent.getRequestID() + " " + onErrorEvent.getErrorCode() + ": " + onErrorEvent.getErrorMessage());
        if (RemoteSyncUtil.checkFeature()) {
            final List<Account> accounts = mAccountsCtrl.getActiveSyncableXmppAccounts();
            if (!accounts.isEmpty()) {
                fireOnSyncError(onErrorEvent.getErrorCode(), onErrorEvent.getErrorMessage());
            }
        }
    }

    @Override
    public void onFetchConversationComplete(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent fetchConversationsCompleteEvent) {
        Log.d(TAG, "onFetchConversationComplete");
        RemoteSyncUtil.setIsAlreadyStarted(false);
        final ArrayList<InstantMessage> allMessages = new ArrayList<InstantMessage>();
        final ArrayList<Integer> unreadCounts = new ArrayList<Integer>();

        for (Remotesync.RemoteSyncConversationThreadItem thi : fetchConversationsCompleteEvent.getItemsList()) {
            if (thi.getLatestMessage() != null) {

                InstantMessage message = convertSyncableMessageToIm(thi.getLatestMessage());
                if (message != null && message.getImSession() != null && message.getImSession().isGroupChat()
                        || message == null) { //do not get session for group chat
                    continue;
                }

                allMessages.add(message);
                unreadCounts.add(thi.getUnreadMessages());
            } else {
                Log.w(TAG, "onFetchConversationComplete - fetched conversation has no latest msg info.");
            }
        }

        // A reply to the request sent from onConnect is applied with the third argument true and
        // leaves the offset alone. Any other non-empty reply sets the offset to the request offset
        // plus the 50-item page, so 50 becomes 100, and is applied with false. Replies with no
        // usable items change nothing.
        if (mFirstFetchId == fetchConversationsCompleteEvent.getRequestID()) {
            mFirstFetchId = -1;
            mImCtrl.updateImSessionsData(allMessages, unreadCounts, true);
        } else if (!allMessages.isEmpty()) {
            mConversationsOffset = fetchConversationsCompleteEvent.getRequestOffset();
            mConversationsOffset += 50; // max items in req
            mImCtrl.updateImSessionsData(allMessages, unreadCounts, false);
        }
    }

    @Override
    public void onFetchRangeComplete(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent fetchRangeCompleteEvent) {

        Log.d(TAG, "onFetchRangeComplete noOfItems: " + fetchRangeCompleteEvent.getItemsCount());

        {
            if (listOfMessages == null) {
                listOfMessages = new ArrayList<InstantMessage>();
            }

            InstantMessage message = null;

            for (Remotesync.RemoteSyncItem item : fetchRangeCompleteEvent.getItemsList()) {
                message = convertSyncableMessageToIm(item);
                if (message != null) {
                    listOfMessages.add(message);
                }
            }

            // The timer and offset are updated only for the session of the final item, and only
            // when that item converted. The new offset is the request offset plus the item count:
            // 50 + 20 = 70.
            if (message != null) {
                RemoteSyncUtil.removeTimer(ImpsUtils.getImSessionKey(message.getImSession()));
                message.getImSession().setOffset(fetchRangeCompleteEvent.getRequestOffset() + fetchRangeCompleteEvent.getItemsCount());
            }

            if (!listOfMessages.isEmpty()) {
                mImCtrl.updateMessagesData(listOfMessages);
                listOfMessages = null;
            }
        }
    }

    @Override
    public void onMessageCount(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.MessageCountEvent messageCountEvent) {
        Log.d(TAG, "onMessageCount");

        int totalMessages = messageCountEvent.getTotal();
        int unreadMessages = messageCountEvent.getUnread();

    }

    @Override
    public void onNotificationUpdate(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.NotificationUpdateEvent notificationUpdateEvent) {
        Log.d(TAG, "onNotificationUpdate noOfItems: " + notificationUpdateEvent.getItemsCount());

        for (Remotesync.RemoteSyncItem item : notificationUpdateEvent.getItemsList()) {
            InstantMessage message = convertSyncableMessageToIm(item);
            if (message != null) {
                message.setXmppSyncRevision(notificationUpdateEvent.getRevision());
                mImCtrl.updateMessageData(message);
            }
        }
    }

    @Override
    public void onPingResponse(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.PingResponseEvent pingResponseEvent) {
        Log.d(TAG, "onPingResponse reqID:" + pingResponseEvent.getRequestID() + " client time:" + pingResponseEvent.getClientTime() + " server time:" + pingResponseEvent.getServerTime());
    }

    @Override
    public void onPrimaryAccountChanged(Account account) {
        //nothing to do here
    }

    @Override
    public void onProvisioningError(ProvisioningError provisioningError) {
        //nothing to do here
    }

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState eProvisioningLoginState) {

        if (eProvisioningLoginState == EProvisioningLoginState.LoggedIn) {
            if (mOwner != null) {
                String previousOwner = mOwner;
            }
            mOwner = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
            mImDbHelper = ImDatabaseHelper.getInstance(mController, mOwner);
        }
    }

    @Override
    public void onReadyCtrl() {
        //nothing to do here
    }

    @Override
    public void onSetAccounts(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.SetAccountsEvent setAccountsEvent) {
        Log.d(TAG, "onSetAccounts - reqID:" + setAccountsEvent.getRequestID());
    }

    @Override
    public void onStartCtrl(IController iController, Context context) {
        mController = iController;

        if (!RemoteSyncUtil.checkFeature()) {
            Log.d(TAG, "feature disabled");
        }

        mRemoteSyncApi = SipRemoteSyncApi.get(PhoneHolder.get());
        if (mRemoteSyncApi != null) {
            mRemoteSyncApi.addHandler(this);

            mImCtrl = mController.getImCtrl().getEvents();
            mAccountsCtrl = mController.getAccountsCtrl().getEvents();
            mSettingsCtrl = mController.getSettingsCtrl().getEvents();

            mController.getAccountsCtrl().getObservable().attachObserver(this);
            mController.getProvisioningCtrl().getObservable().attachObserver(this);

            // Without provisioning, the default database helper is used now; with provisioning, it
            // is set in onProvisioningLoginStateChanged.
            if (!mSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
                mImDbHelper = ImDatabaseHelper.getInstance(mController);
            }

            RemoteSyncUtil.initialize();

            mPingPeriod = 10 * 60 * 1000;
            // new Handler() binds to the calling thread's Looper, so this method has to run on a
            // thread that has one.
            mHandler = new Handler();
        }
    }

    @Override
    public void onSyncItemsComplete(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent syncItemsCompleteEvent) {
        Log.d(TAG, "onSyncItemsComplete");

        for (Remotesync.RemoteSyncItemUpdate item : syncItemsCompleteEvent.getItemsList()) {
            String clientId = item.getClientID();
            long serverId = item.getServerID();
            long lastRevision = syncItemsCompleteEvent.getRevision();
            mImCtrl.updateMsgServerAndRevIds(clientId, serverId, lastRevision);
        }
    }

    @Override
    public void onUpdateItemComplete(SipRemoteSync sipRemoteSync, Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent updateItemCompleteEvent) {
        Log.d(TAG, "onUpdateItemComplete");

        Remotesync.RemoteSyncItemUpdate item = updateItemCompleteEvent.getDelta();
        String clientId = item.getClientID();
        long serverId = item.getServerID();
        long lastRevision = updateItemCompleteEvent.getRevision();

        mImCtrl.updateMsgServerAndRevIds(clientId, serverId, lastRevision);

        if (item.getPreexists()) {
            mImCtrl.updateMessageData(clientId, item.getItemRead(), item.getItemDeleted(), item.getClientCreatedTime());
        }
    }

    /**
     * Sends a ping stamped with the current time, then reposts itself after mPingPeriod. Removing
     * pending copies first, here and in schedulePing, leaves a single queued ping.
     */
    private Runnable mPingRunnable = new Runnable() {
        @Override
        public void run() {

            if (mHandler != null) {
                mHandler.removeCallbacks(this);
            }

            if (mRemoteSync != null) {
                long t = System.currentTimeMillis();
                long reqId;
                reqId = mRemoteSync.ping(t);
                Log.d(TAG, "Ping reqID: " + reqId);
            } else {
                Log.w(TAG, "Unable to ping, mRemoteSync is null");
            }

            if (mHandler != null) {
                mHandler.postDelayed(this, mPingPeriod);
            }
        }
    };

    /**
     * Reconnects through the first active syncable account; the account list sent once the
     * connection opens covers every active syncable account. accountConnected opens a connection
     * if none is open, and otherwise resends the account list.
     */
    private Runnable mReconnectRunnable = new Runnable() {

        @Override
        public void run() {
            final List<Account> accounts = mAccountsCtrl.getActiveSyncableXmppAccounts();

            if (!accounts.isEmpty()) {
                Log.d(TAG, "mReconnectRunnable - attempt to reconnect with server");
                accountConnected(accounts.get(0));
            } else {
                Log.d(TAG, "mReconnectRunnable - no available syncable xmpp accounts, cannot reconnect");
            }
        }
    };

    @Override
    public void setConversationsOffset(int value) {
        mConversationsOffset = value;
    }

    @Override
    public void syncNewMessage(InstantMessage message) {
        if (message.getImSession().isGroupChat() || !RemoteSyncUtil.remoteSyncEnabled(message)) { //do not sync group chats
            return;
        }

        Log.d(TAG, "syncNewMessage id:" + message.getExternalId() + " read:" + message.isRead());
        Remotesync.RemoteSyncItem item = convertImToSyncableMessage(message);
        int newOffset = message.getImSession().getOffset() + 1;
        message.getImSession().setOffset(newOffset);

        if (!mIsLoggedIn) {
            queueOfMessages.add(message);
        } else {
            mRemoteSync.syncItem(item);
        }
    }

    @Override
    public void updateImConversation(ImSession imSession) {
        if (imSession.isGroupChat() || !RemoteSyncUtil.remoteSyncEnabled(imSession)) { //do not sync group chats
            return;
        }

        Log.d(TAG, "updateImConversation key:" + ImpsUtils.getImSessionKey(imSession) + " unread:" + imSession.getNumberOfUnreadMessages() + " del:" + imSession.isSessionDeleted());

        if (imSession.isSessionDeleted()) {
            mConversationsOffset--;
        }

        String accSyncId = createAccountSyncString(imSession.getAccount());
        String remote = imSession.getRemoteAddress();
        String convID = createConversationID(accSyncId, !TextUtils.isEmpty(imSession.getMUCRoom()) ? imSession.getMUCRoom() : remote);

        //calling update on conversation
        long messageID = 0;

        if (imSession.getLastMessage() != null) {
            messageID = imSession.getLastMessage().getDateCreated().getTime();
        }

        mRemoteSync.updateConversation(accSyncId, convID, 0, true, imSession.isSessionDeleted());
    }

    @Override
    public void updateMessage(InstantMessage message) {
        if (message.getImSession().isGroupChat() || !RemoteSyncUtil.remoteSyncEnabled(message)) { //do not sync group chats
            return;
        }

        Log.d(TAG, "updateMessage id:" + message.getExternalId() + " read:" + message.isRead() + " del:" + message.isDeleted());

        int dir = 0;

        if (message.getMessageType() == InstantMessage.EInstantMessageType.Incoming) {
            dir = 1;
        } else if (message.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {
            dir = 0;
        }

        if (message.getXmppServerId() != 0) {
            // A deletion lowers the session offset by one, mirroring the increase in
            // syncNewMessage.
            if (message.isDeleted()) {
                int offset = message.getImSession().getOffset() - 1;
                message.getImSession().setOffset(offset);
            }
            mRemoteSync.updateItem(message.getXmppServerId(), message.getExternalId(), message.isRead(), message.isDeleted(), dir);
        }
    }
}

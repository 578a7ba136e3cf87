// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: shared state of the
// stand-in (handles, accounts, conversations, event delivery on the main Looper) and its own
// public API, through which a test or a start command brings in what would come from the network:
// an incoming call, remote ringing and answer, a remote hang-up, a refused registration, a
// message-waiting indication, an instant message or SMS, a buddy's presence and a watcher's
// request to see an account's presence. Calls and messages between two accounts of this phone are
// connected in process.
package com.rendator.sdk;

import android.os.Handler;
import android.os.Looper;

import com.rendator.sdk.pb.Conversation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class SdkStandIn {
    /** Account status values of AccountStatusChangedEvent.getAccountStatus(). */
    public static final int ACCOUNT_STATUS_REGISTERED = 1;
    public static final int ACCOUNT_STATUS_FAILURE = 2;
    public static final int ACCOUNT_STATUS_UNREGISTERED = 3;
    public static final int ACCOUNT_STATUS_REGISTERING = 4;
    public static final int ACCOUNT_STATUS_UNREGISTERING = 5;

    /** Conversation states: 1020 far end ringing (early), 1040 connected. */
    public static final int CONVERSATION_STATE_NONE = 1000;
    public static final int CONVERSATION_STATE_LOCAL_ORIGINATED = 1010;
    public static final int CONVERSATION_STATE_EARLY = 1020;
    public static final int CONVERSATION_STATE_INCOMING = 1030;
    public static final int CONVERSATION_STATE_CONNECTED = 1040;
    public static final int CONVERSATION_STATE_ENDED = 1050;

    /** End reasons of ConversationEndedEvent. */
    public static final int END_REASON_REMOTE = 1110;
    public static final int END_REASON_LOCAL = 1120;
    public static final int END_REASON_REDIRECTED = 1150;
    /** Taken over by another call (Replaces); the call log keeps no entry for it. */
    public static final int END_REASON_REPLACED = 1160;

    private static final AtomicInteger sHandles = new AtomicInteger();
    static final List<SipAccount> sAccounts = new CopyOnWriteArrayList<>();
    static final List<XmppAccount> sXmppAccounts = new CopyOnWriteArrayList<>();
    static final Map<Integer, SipConversation> sConversations = new ConcurrentHashMap<>();

    private SdkStandIn() {
    }

    static int nextHandle() {
        return sHandles.incrementAndGet();
    }

    /** Delivers one event to the handlers registered when it runs, on the main Looper, in call order. */
    static <H> void post(final List<H> handlers, final Consumer<H> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (H h : handlers)
                call.accept(h);
        });
    }

    /**
     * The registered account of this phone reached under uri ("sip:user@domain[:port][;params]"),
     * or for a null uri (phone too) the last registered account made; null if none.
     */
    static SipAccount findAccount(Phone phone, String uri) {
        String user = null, host = null;
        if (uri != null) {
            String s = uri.replaceFirst("^sips?:", "").replaceFirst("[;>].*$", "");
            int at = s.indexOf('@');
            user = at < 0 ? "" : s.substring(0, at);
            host = s.substring(at + 1).replaceFirst(":\\d+$", "");
        }
        for (int i = sAccounts.size() - 1; i >= 0; i--) {
            SipAccount a = sAccounts.get(i);
            if (a.getStatus() != ACCOUNT_STATUS_REGISTERED || (phone != null && a.phone() != phone))
                continue;
            if (uri == null || (a.getSettings().getUsername().equalsIgnoreCase(user)
                    && a.getSettings().getDomain().equalsIgnoreCase(host)))
                return a;
        }
        return null;
    }

    /** The last account made with this username (or "user@domain"); null username: any. */
    private static SipAccount accountOf(String username) {
        for (int i = sAccounts.size() - 1; i >= 0; i--) {
            SipAccount a = sAccounts.get(i);
            if (username == null || username.equalsIgnoreCase(a.getSettings().getUsername())
                    || username.equalsIgnoreCase(a.address().substring(4)))
                return a;
        }
        return null;
    }

    private static SipConversation conversation(int handle) {
        SipConversation c = sConversations.get(handle);
        if (c == null)
            throw new IllegalArgumentException("no conversation " + handle);
        return c;
    }

    /**
     * An incoming call from remoteAddress to the registered account with this username
     * (or "user@domain"; null = the first registered account), offering audio and, if video, video.
     * Returns the conversation handle (the app's call id).
     */
    public static int incomingCall(String username, String remoteAddress, String remoteDisplayName, boolean video) {
        SipAccount account = username == null ? findAccount(null, null) : accountOf(username);
        if (account == null || account.getStatus() != ACCOUNT_STATUS_REGISTERED)
            throw new IllegalStateException("no registered account " + username);
        List<Conversation.MediaInfo> offer = new java.util.ArrayList<>();
        offer.add(new Conversation.MediaInfo().setMediaType(1).setMediaDirection(1));
        if (video)
            offer.add(new Conversation.MediaInfo().setMediaType(2).setMediaDirection(1));
        return SipConversationApi.get(account).incoming(null, remoteAddress, remoteDisplayName, SipConversation.withCodecs(offer, SipAudio.allCodecs()), 0).handle();
    }

    /** The far end of an outgoing call rings (180). */
    public static void remoteRinging(int conversation) {
        conversation(conversation).remoteRinging();
    }

    /** The far end of an outgoing call answers (200), accepting every offered stream. */
    public static void remoteAnswer(int conversation) {
        conversation(conversation).remoteAnswer();
    }

    /** The far end of a call this phone transferred out reports the transfer: type 1320 done, 1340 failed. */
    public static void remoteTransferProgress(int conversation, int type, int sipCode) {
        conversation(conversation).transferProgress(type, sipCode);
    }

    /** The far end ends the call; sipCode is the final answer to an unanswered call (e.g. 486), else 0. */
    public static void remoteHangup(int conversation, int sipCode) {
        conversation(conversation).ended(END_REASON_REMOTE, sipCode);
    }

    /**
     * The registrar (XMPP: the server) of the accounts with this username refuses them with code
     * and text from now on (code 0: accepts again). An enabled account re-registers at once.
     */
    public static void refuseRegistration(String username, int code, String text) {
        boolean found = false;
        for (SipAccount a : sAccounts) {
            if (username.equalsIgnoreCase(a.getSettings().getUsername()) || username.equalsIgnoreCase(a.address().substring(4))) {
                found = true;
                a.mRefuseCode = code;
                a.mRefuseText = text;
                a.register();
            }
        }
        for (XmppAccount x : sXmppAccounts) {
            if (username.equalsIgnoreCase(x.getSettings().getUsername())) {
                found = true;
                x.mRefuseCode = code;
                x.mRefuseText = text;
                x.connect();
            }
        }
        if (!found)
            throw new IllegalArgumentException("no account " + username);
    }

    /**
     * An instant message (sms: an SMS) from remoteAddress ("user@domain") to the online account with
     * this username (or "user@domain").
     */
    public static void incomingMessage(String username, String remoteAddress, String text, boolean sms) {
        InstantMessageApi api = InstantMessageApi.find(username);
        if (api == null)
            throw new IllegalArgumentException("no account " + username);
        api.arrive(remoteAddress, text, sms);
    }

    /**
     * The contact jid, to whose presence the XMPP account with this username subscribed, now shows
     * this canned status (the SDK's XmppCannedPresence status value) and note.
     */
    public static void buddyPresence(String username, String jid, int cannedStatus, String note) {
        for (XmppAccount x : sXmppAccounts) {
            if (username.equalsIgnoreCase(x.getSettings().getUsername()) && x.getStatus() == ACCOUNT_STATUS_REGISTERED) {
                XmppApiRoster.get(x).presence(jid, cannedStatus, note);
                return;
            }
        }
        throw new IllegalArgumentException("no connected XMPP account " + username);
    }

    /**
     * watcherUri asks to see the presence of the SIP account with this username (or "user@domain"):
     * a pending watcher on the account's watcher-info subscription.
     */
    public static void watcherRequest(String username, String watcherUri, String displayName) {
        SipAccount account = accountOf(username);
        if (account == null)
            throw new IllegalArgumentException("no account " + username);
        SipWatcherInfoApi.get(account).watcherRequest(watcherUri, displayName);
    }

    /** The watchers the Genband SOPI server holds as authorised to see the presence of the account with this username (or "user@domain"). */
    public static java.util.Set<String> authorizedWatchers(String username) {
        SipAccount account = accountOf(username);
        if (account == null)
            throw new IllegalArgumentException("no account " + username);
        return SipGenbandSopiApi.get(account.phone()).authorizedUsers(account.address().substring(4));
    }

    /** A message-waiting indication (NOTIFY message-summary) for the account with this username. */
    public static void messageWaiting(String username, int newMessages, int oldMessages) {
        SipAccount account = accountOf(username);
        if (account == null)
            throw new IllegalArgumentException("no account " + username);
        SipMwiApi.get(account).notify("application/simple-message-summary",
                "Messages-Waiting: " + (newMessages > 0 ? "yes" : "no") + "\r\nMessage-Account: " + account.address()
                        + "\r\nVoice-Message: " + newMessages + "/" + oldMessages + " (0/0)\r\n");
    }

    // ---------------- remote sync: what another device of the user does at the message-history server

    /**
     * Another device of the user with this address ("user@domain") synced a message of its conversation with
     * remoteAddress (incoming: from remoteAddress, unread; else sent to it) to the message-history server, which keeps
     * it (a server id and the account's next revision) and sends it to the sessions logged in with the account as a
     * notification update.
     */
    public static void remoteSyncedMessage(String address, String remoteAddress, String text, boolean incoming) {
        String account = "xmpp:" + address;
        String clientId = java.util.UUID.randomUUID().toString();
        SipRemoteSync.store(new com.rendator.sdk.pb.Remotesync.RemoteSyncItem().setUniqueID(clientId + ":").setAccount(account)
                .setConversationID(account + ":" + remoteAddress).setState(incoming ? 1 : 0)
                .setFrom(incoming ? remoteAddress : address).setTo(incoming ? address : remoteAddress).setContent(text)
                .setContentType("text/utf8").setClientID(clientId).setClientTimestamp(System.currentTimeMillis())
                .setItemRead(!incoming).setSource(incoming ? 0 : 1), null);
    }

    /**
     * Another device of the user with this address read its conversation with remoteAddress: the server marks the
     * conversation's items read and sends the sessions logged in with the account a conversation update.
     */
    public static void remoteConversationRead(String address, String remoteAddress) {
        String account = "xmpp:" + address;
        SipRemoteSync.updateConversation(account, account + ":" + remoteAddress, 0, true, false, -1, null);
    }
}

/*
 * Tracks the user's own presence and the presence of remote contacts over SIP and XMPP accounts,
 * and keeps the list of pending buddy requests. Account, provisioning and settings callbacks drive
 * it. A SIP account that registers gets a publication and subscriptions, and a dropped account has
 * them ended; after each status change the own presence is recomputed and either pushed through
 * updatePresence or forced to an offline or DND value. SDK callbacks for subscriptions,
 * publications and XMPP rosters turn remote presence into observer events. The subscriptions and
 * publications maps link SDK handles to account nicknames and addresses, while mPresence and
 * mForcedPresence together decide what getPresence returns. onStartCtrl must run before
 * onReadyCtrl and before any callback, because it sets the controllers, registration manager and
 * handler that they use.
 */
package com.lanvino.common.controller.presence;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uiframework.lists.recycler.ISimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipPresenceApi;
import com.rendator.sdk.SipPresencePublication;
import com.rendator.sdk.SipPresenceSubscription;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppApiRoster;
import com.rendator.sdk.XmppRoster;
import com.rendator.sdk.handler.SipPresencePublicationHandler;
import com.rendator.sdk.handler.SipPresenceSubscriptionHandler;
import com.rendator.sdk.handler.XmppRosterHandler;
import com.rendator.sdk.pb.Xmpproster;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the controller's own events interface, since getEvents returns this, and also as the
 * handler for account, provisioning, settings and SDK presence and roster callbacks.
 */
public class PresenceController extends RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents>
        implements IAccountsCtrlObserver, IPresenceCtrlEvents,
        IProvisioningCtrlObserver, ISettingsObserver, SipPresencePublicationHandler, SipPresenceSubscriptionHandler, XmppRosterHandler {

    private static final String LOG_TAG = PresenceController.class.getSimpleName();

    private IController mCtrl;
    private ISettingsCtrlActions mSettingsCtrl;
    private IAccountsCtrlActions mAccountsCtrl;
    /**
     * Registration manager from the SIP stack, used in both directions between app Account objects
     * and SDK SipAccount or XmppAccount handles.
     */
    private RegistrationManager mRegMgr;
    /**
     * Adapter over mBuddyRequstsList for list UIs, created once in onStartCtrl.
     */
    private BuddyRequestsDataProvider mDataProvider;

    /**
     * Records what a SIP subscription belongs to: the owning account nickname, the remote address
     * as received or given, and its kind, 1300 or 1310, which the subscription code branches on.
     */
    private class PresenceSubInfo {
        public PresenceSubInfo(final String accountId, final String remoteAddress, int type) {
            this.mAccountId = accountId;
            this.mRemoteAddress = remoteAddress;
            this.mType = type;
        }

        public final String mAccountId;
        public final String mRemoteAddress;
        // 1300 - incoming subscription from a watcher, 1310 - own subscription to a buddy
        public final int mType;
    }

    /**
     * Every SIP subscription this controller tracks, both watchers' subscriptions to us (1300) and
     * ours to buddies (1310). Because it is a ConcurrentHashMap, entries can be removed while
     * another loop iterates it without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<SipPresenceSubscription, PresenceSubInfo> subscriptions = new ConcurrentHashMap<>();
    /**
     * Publication handle mapped to the nickname of the account it publishes for. accountConnected
     * ends any entry for the nickname before it puts a new one, so each nickname has at most one
     * publication here.
     */
    private ConcurrentHashMap<SipPresencePublication, String> publications = new ConcurrentHashMap<>();

    /**
     * Read once in onStartCtrl. When set, each SIP account also subscribes to its own address, and
     * incoming presence for that address becomes the user's own presence.
     */
    private boolean mFeaturePassivePresence;
    /**
     * True only when the IMPS app feature and the ImPresence setting are both on. It is recomputed
     * in onReadyCtrl and whenever ImPresence changes; subscribing, buddy request handling and the
     * forced-offline decision all depend on it.
     */
    private boolean mImpsEnabled;

    /**
     * Made with the no-arg Handler constructor in onStartCtrl, so it is bound to the looper of the
     * thread that started the controller. Delayed buddy subscriptions and XMPP roster presence
     * work run on that thread.
     */
    private Handler mHandler;

    // Map from accountNickname -> flag
    private HashMap<String, Boolean> mAccBuddySubscribed = new HashMap<>();

    /**
     * Pending incoming buddy requests in arrival order. A request equal to a listed one is never
     * added, requests for an account are dropped when it disconnects, and the whole list is
     * cleared on logout.
     */
    private List<BuddyRequest> mBuddyRequstsList = new ArrayList<>();

    /**
     * Returned by getPresence whenever its status differs from mPresence's. It is set to an
     * offline or DND value when accounts drop or the user logs out, and to the same object as
     * mPresence after an accepted update.
     */
    private Presence mForcedPresence;
    /**
     * The user's chosen presence. It is first set in onReadyCtrl, then replaced by updatePresence
     * and, in passive mode, by incoming self presence.
     */
    private Presence mPresence;
    /**
     * Reported by isPresenceChanged. It becomes true after any forced or accepted presence change,
     * and false when updatePresence declines a change.
     */
    private boolean mIsPresenceChanged;

    /**
     * Last status and note sent over SIP. A new watcher is accepted with these values, so it sees
     * the current presence at once.
     */
    private Presence.EPresenceStatus mLastStatus = Presence.EPresenceStatus.eUnknown;
    private String mLastCNote = "";
    /**
     * Last status received on any SIP subscription. It is one value shared by every buddy and is
     * used to drop an eUnknown that follows a known online state.
     */
    private Presence.EPresenceStatus mLastSipPresenceRecvd = Presence.EPresenceStatus.eUnknown;
    private int publishFailRetry = 0;

    @Override
    public void onAccountsChanged(final AccountsChangeInfo aInfo) {
    }

    /**
     * Sets up or tears down the account's presence resources, then recomputes own presence.
     * TryingToRegister returns at once, so a registration in progress neither ends subscriptions
     * nor forces offline.
     */
    @Override
    public void onAccountStatusChanged(Account aAccount) {
        if (aAccount.getAccountStatus() == EAccountStatus.TryingToRegister) {
            return;
        }

        if (aAccount.getAccountStatus() == EAccountStatus.Registered) {
            accountConnected(aAccount);
        } else if (aAccount.getAccountStatus() == EAccountStatus.Unregistered
                || aAccount.getAccountStatus() == EAccountStatus.Disabled
                || (aAccount.getAccountStatus() == EAccountStatus.Deregistered)
                || aAccount.getAccountStatus() == EAccountStatus.RegistrationFailed) {
            accountDisconnected(aAccount);
        }
        // Offline is forced when IMPS is off, or when it is on but no IM account is active. For
        // example, with IMPS on, the only IM account just failed, a non-IM account still active
        // and DND saved, the forced status stays DND; with no active accounts at all it becomes
        // eOffline.
        boolean useOfflineStatus = false;
        if (mImpsEnabled) {
            useOfflineStatus = mAccountsCtrl.getActiveImAccounts().isEmpty();
        } else {
            useOfflineStatus = true;
        }
        // mPresence's status is only the fallback here; a stored ImPresenceData value overrides
        // it.
        Presence presence = getPresenceFromSettings(mPresence.getStatus());
        Presence.EPresenceStatus status = presence.getStatus();

        if (useOfflineStatus) {
            boolean noActiveAccounts = mAccountsCtrl.getAccounts(IAccountsFilter.ACTIVE).isEmpty();
            if (mImpsEnabled && !noActiveAccounts && status == Presence.EPresenceStatus.eDoNotDisturb) {
                status = Presence.EPresenceStatus.eDoNotDisturb;
            } else {
                status = Presence.EPresenceStatus.eOffline;
            }
            // mPresence is left as it is, and getPresence returns this forced value for as long as
            // the two statuses differ.
            mForcedPresence = new Presence(null, null);
            mForcedPresence.setStatus(status);
            mIsPresenceChanged = true;
            fireOnPresenceUpdate(mForcedPresence);
        } else if (aAccount.isRegistered() && !mFeaturePassivePresence) {
            if (status == Presence.EPresenceStatus.eOffline) {
                status = mSettingsCtrl.genbandEnabled() ? Presence.EPresenceStatus.eConnected : Presence.EPresenceStatus.eAvailable;
                presence.setStatus(status);
            }
            // use general presence status from config
            updatePresence(presence, false);
        }
    }

    @Override
    public void onAccountVMNumberChanged(final VoiceMail aVoiceMail) {
    }

    /**
     * Sets up presence for one registered account. For SIP with IMPS it recreates the publication
     * when the account is a presence agent, registers this object for subscription callbacks and
     * subscribes to buddies once per connection; for XMPP it only attaches the roster handler. A
     * disabled account is only logged.
     */
    private void accountConnected(final Account aAccount) {
        final String accountNickname = aAccount.getStr(EAccSetting.Nickname);
        Log.i(LOG_TAG, "accountConnected " + accountNickname);
        if (aAccount.isEnabled()) {
            if (aAccount.getType() == EAccountType.Sip) {
                final boolean isImps = ImpsUtils.isImpsEnabled(aAccount);
                final boolean isSMSEnabled = aAccount.getBool(EAccSetting.IsSMS);
                Log.d(LOG_TAG, "accountConnected - IMPS: " + isImps + " SMS: " + isSMSEnabled);
                if (isImps) {
                    SipAccount soAccount = mRegMgr.getSipAccount(aAccount);
                    Log.d(LOG_TAG, "IMPS is enabled for account: " + accountNickname);
                    if (aAccount.getBool(EAccSetting.IsPresenceAgent)) {
                        Log.i(LOG_TAG, "PublishPresence:  Attempt to create publication");
                        int publishRefresh = aAccount.getInt(EAccSetting.PublishRefresh);
                        // Any earlier publication for this nickname is ended first, so the
                        // publications map never holds two for the same account.
                        removePublication(accountNickname);
                        final SipPresencePublication publication =
                                SipPresenceApi.get(soAccount).createPublication(publishRefresh);
                        // Removing the handler before adding it keeps this object registered once,
                        // even though this method runs on every Registered status.
                        SipPresenceApi.get(soAccount).removePublicationHandler(this);
                        SipPresenceApi.get(soAccount).addPublicationHandler(this);
                        Log.i(LOG_TAG, "PublishPresence: create publication finished");
                        publications.put(publication, accountNickname);
                    }

                    SipPresenceApi.get(soAccount).removeSubscriptionHandler(this);
                    SipPresenceApi.get(soAccount).addSubscriptionHandler(this);

                    // The per-nickname flag keeps repeated Registered events from creating
                    // subscriptions again; accountDisconnected clears it.
                    if (getAccountBuddySubscribed(accountNickname)) {
                        Log.d(LOG_TAG, "accountConnected - buddies already subscribed.");
                    } else {
                        // Do new subscriptions only if not handled before
                        subscribeSipBuddies(aAccount);

                        // This self subscription runs at once, while subscribeSipBuddies runs 100
                        // ms later and subscribes to ImpsUtils.getAddressWithDomain. The duplicate
                        // check in sipSubscribe drops the second request only when the two address
                        // strings are equal.
                        if (mFeaturePassivePresence) {
                            String selfAddress = aAccount.getStr(EAccSetting.UserName)
                                    + "@" + aAccount.getStr(EAccSetting.Domain);
                            Log.d(LOG_TAG, "accountConnected - Subscribing to self" + selfAddress
                                    + " on account " + accountNickname);
                            sipSubscribe(accountNickname, selfAddress);
                        }

                        // Mark account as having subscriptions handled so that
                        // we won't repeat them on next status change
                        setAccountBuddySubscribed(accountNickname, true);
                    }
                }
            } else if (aAccount.getType() == EAccountType.Xmpp) {
                XmppAccount xmppAccount = mRegMgr.getXmppAccount(aAccount);
                if (xmppAccount != null) {
                    XmppApiRoster xmppRoster = XmppApiRoster.get(xmppAccount);
                    if (!xmppRoster.getHandlers().contains(this)) {
                        xmppRoster.addHandler(this);
                    }
                }
            }
        } else {
            Log.e(LOG_TAG, "accountConnected - Unexpected case, account is disabled " + accountNickname);
        }
    }

    /**
     * Undoes accountConnected for one account and drops its buddy requests of every type. A null
     * account is ignored, and accountIsBeingDisabled passes its argument straight through to here.
     */
    private void accountDisconnected(final Account aAccount) {
        if (aAccount == null) {
            return;
        }
        final String accountNickname = aAccount.getStr(EAccSetting.Nickname);

        removeRequestsForDisconectedAccount(accountNickname);

        if (aAccount.getType() == EAccountType.Sip) {
            Log.i(LOG_TAG, "accountDisConnected. Reset buddy subscribe flag for account: "
                    + accountNickname);

            SipAccount soAccount = mRegMgr.getSipAccount(aAccount);
            // Without an SDK account or API there is nothing to end, and the subscribed flag keeps
            // its value.
            if (soAccount != null && SipPresenceApi.get(soAccount) != null) {
                if (aAccount.getBool(EAccSetting.IsPresenceAgent)) {
                    Log.i(LOG_TAG, "accountDisConnected - remove publication");
                    removePublication(aAccount.getStr(EAccSetting.Nickname));
                    SipPresenceApi.get(soAccount).removePublicationHandler(this);
                }

                SipPresenceApi.get(soAccount).removeSubscriptionHandler(this);
                if (getAccountBuddySubscribed(accountNickname)) {
                    // Iterates a copy of the keys, because handleSubscriptionEnded and the removal
                    // below both change the map. For a watcher (1300) entry,
                    // handleSubscriptionEnded with retry 0 also ends our reverse 1310
                    // subscription; for a 1310 entry it reports the buddy offline.
                    List<SipPresenceSubscription> subsList = new ArrayList<>(subscriptions.keySet());
                    for (final SipPresenceSubscription sub : subsList) {
                        // Only subscriptions created by this account's presence API are touched;
                        // other accounts keep theirs.
                        if (sub.getApi() == SipPresenceApi.get(soAccount)) {
                            sub.end();
                            handleSubscriptionEnded(sub, 0);
                            subscriptions.remove(sub);
                        }
                    }
                    setAccountBuddySubscribed(accountNickname, false);
                }
            }
        } else if (aAccount.getType() == EAccountType.Xmpp) {
            XmppAccount xmppAccount = mRegMgr.getXmppAccount(aAccount);
            if (xmppAccount != null) {
                XmppApiRoster xmppRoster = XmppApiRoster.get(xmppAccount);
                if (xmppRoster != null && xmppRoster.getHandlers().contains(this)) {
                    xmppRoster.removeHandler(this);
                }
            }
        }
    }

    /**
     * Treated like a disconnect, so the account's subscriptions and publication end before it is
     * disabled.
     */
    @Override
    public void accountIsBeingDisabled(final Account aAccount) {
        accountDisconnected(aAccount);
    }

    /**
     * Detaches the three observers attached in onStartCtrl. The null token removes every pending
     * runnable on mHandler, including delayed buddy subscriptions and queued roster presence work.
     */
    @Override
    public void onDestroyCtrl() {
        mCtrl.getProvisioningCtrl().getObservable().detachObserver(this);
        mCtrl.getAccountsCtrl().getObservable().detachObserver(this);
        mCtrl.getSettingsCtrl().getObservable().detachObserver(this);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Turns a presence notification on one of our subscriptions into an observer event, and drops
     * events for unknown subscription handles. The status comes from the canned status; when that
     * maps to eOther or eUnknown, the raw XML is parsed instead.
     */
    @Override
    public void onIncomingPresenceStatusEvent(SipPresenceSubscription sub,
            com.rendator.sdk.pb.Presence.PresenceEvents.IncomingPresenceStatusEvent evt) {
        Log.d(LOG_TAG, "onIncomingPresenceStatusEvent h:" + sub.handle() + " s:" + evt.getStatus());

        PresenceSubInfo subInfo = subscriptions.get(sub);
        if (subInfo == null) {
            Log.w("Incoming presence status for unrecognized subscription " + sub.handle());
            return;
        }
        Presence.EPresenceStatus aStatus = TypeMapping.mapCannedStatus(evt.getStatus());
        String aMessage = "";

        if (evt.getStatusUpdate() != null && evt.getStatusUpdate().getNano() != null) {
            aMessage = evt.getStatusUpdate().getNano().note;
        }

        // The XML result replaces the note too, even when its note is empty.
        if (aStatus == Presence.EPresenceStatus.eOther || aStatus == Presence.EPresenceStatus.eUnknown) {
            Pair<Presence.EPresenceStatus, String> presence = mapOtherPresenceFromXml(evt.getXml());
            aStatus = presence.first;
            aMessage = presence.second;
        }

        // An eUnknown right after eOnThePhone, eAvailable or eConnected is dropped without
        // updating mLastSipPresenceRecvd. That field is shared, so the last status from any buddy
        // decides this.
        if (aStatus == Presence.EPresenceStatus.eUnknown &&
                (mLastSipPresenceRecvd == Presence.EPresenceStatus.eOnThePhone ||
                        mLastSipPresenceRecvd == Presence.EPresenceStatus.eAvailable ||
                        mLastSipPresenceRecvd == Presence.EPresenceStatus.eConnected)) {
            return;
        }
        mLastSipPresenceRecvd = aStatus;

        Account account = mRegMgr.getAccount(sub.getApi().getAccount());
        String accountNickname = account.getStr(EAccSetting.Nickname);

        final String remoteAddress = ImpsUtils.unSipAddress(subInfo.mRemoteAddress);

        // In passive mode a notification for the account's own address becomes the user's
        // presence. A note equal to the status text, ignoring case, is dropped: if getString()
        // gives Away and the note is "away", the note becomes empty.
        if (mFeaturePassivePresence && TextUtils.equals(ImpsUtils.getAddressWithDomain(account), remoteAddress)) {
            Log.d(LOG_TAG, "onIncomingPresenceStatusEvent - incoming self presence, a:" + remoteAddress
                    + " acc:" + accountNickname);
            if (aMessage != null && TextUtils.equals(aStatus.getString().toLowerCase(), aMessage.toLowerCase())) {
                aMessage = "";
            }
            Presence presence = new Presence(null, null);
            presence.setStatus(aStatus);
            presence.setPresenceNote(aMessage);
            mPresence = presence;
            mForcedPresence = mPresence;
            fireOnPresenceUpdate(mPresence);
            mIsPresenceChanged = true;
        }
        Log.d(LOG_TAG, "incoming presence a:" + remoteAddress
                + " s:" + aStatus.getString()
                + " n:" + aMessage
                + " acc:" + accountNickname);
        // The self address is also reported to observers as a remote party, like any buddy.
        fireOnRemotePartyPresenceStatusChanged(accountNickname, remoteAddress, aStatus, aMessage);
    }

    /**
     * Handles a watcher subscribing to us, and handles only type 1300. The watcher is rejected
     * with 404 when its address is outside the account's domain or IM presence is off for the
     * account. Otherwise it is stored, accepted with the last status and note we sent, and
     * subscribed to in return.
     */
    @Override
    public void onNewPresenceSubscriptionEvent(SipPresenceSubscription sub,
                                               com.rendator.sdk.pb.Presence.PresenceEvents.NewPresenceSubscriptionEvent evt) {
        Log.d(LOG_TAG, "onNewPresenceSubscriptionEvent t:" + evt.getSubscriptionType()
                + " h:" + sub.handle());
        if (evt.getSubscriptionType() != 1300)
            return;

        Account account = mRegMgr.getAccount(sub.getApi().getAccount());
        PresenceSubInfo subInfo = new PresenceSubInfo(account.getStr(EAccSetting.Nickname),
                evt.getRemoteAddress(), 1300);
        if (!isAddressInDomain(subInfo.mRemoteAddress, account.getStr(EAccSetting.Domain)) ||
                !account.getBool(EAccSetting.IsIMPresence)) {
            sub.reject(404);
            return;
        }
        subscriptions.put(sub, subInfo);

        sub.accept(TypeMapping.mapPresenceStatus(mLastStatus), mLastCNote );
        Log.d(LOG_TAG, "Subscription accepted, subscribing to remoteAddress: " + evt.getRemoteAddress());
        // sipSubscribe returns early when a 1310 subscription to the same address string already
        // exists, so a buddy already subscribed to is not subscribed to twice.
        sipSubscribe(account.getStr(EAccSetting.Nickname), evt.getRemoteAddress());
    }

    @Override
    public void onPresenceReadyToSendEvent(SipPresenceSubscription sub,
                                           com.rendator.sdk.pb.Presence.PresenceEvents.PresenceReadyToSendEvent evt) {
    }

    /**
     * subInfo is read before handleSubscriptionEnded, which may remove a 1300 entry. Our own 1310
     * entries are then removed; a 1300 entry stays when the SDK gave a non-zero retry time.
     */
    @Override
    public void onPresenceSubscriptionEndedEvent(SipPresenceSubscription sub,
                                                 com.rendator.sdk.pb.Presence.PresenceEvents.PresenceSubscriptionEndedEvent evt) {
        Log.i(LOG_TAG, "onPresenceSubscriptionEndedEvent end reason:" + evt.getEndReason()
                + " h:" + sub.handle());
        final PresenceSubInfo subInfo = subscriptions.get(sub);
        handleSubscriptionEnded(sub, evt.getRetryTime());
        if (subInfo != null && subInfo.mType == 1310) {
            subscriptions.remove(sub);
        }
    }

    /**
     * Only state codes 1400 and 1430, both reported as eUnknown, and 1410, reported as
     * ePendingAuthorization, produce an event; any other code is only logged. The address goes out
     * as stored, without unSipAddress.
     */
    @Override
    public void onPresenceSubscriptionStateChangedEvent(SipPresenceSubscription sub,
                                                        com.rendator.sdk.pb.Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent evt) {
        Log.i(LOG_TAG, "onPresenceSubscriptionStateChangedEvent = " + evt.getSubscriptionState());
        if (subscriptions.containsKey(sub)) {
            Account account = mRegMgr.getAccount(sub.getApi().getAccount());
            String accountNickname = account.getStr(EAccSetting.Nickname);
            Presence.EPresenceStatus status = null;
            PresenceSubInfo subInfo = subscriptions.get(sub);
            switch (evt.getSubscriptionState()) {
                case 1400:
                    status = Presence.EPresenceStatus.eUnknown;
                    break;
                case 1430:
                    status = Presence.EPresenceStatus.eUnknown;
                    break;
                case 1410:
                    status = Presence.EPresenceStatus.ePendingAuthorization;
                    break;
                default:
                    break;
            }
            if (status != null)
                fireOnRemotePartyPresenceStatusChanged(accountNickname, subInfo.mRemoteAddress, status, "");
        }
    }

    /**
     * A failed publication is dropped from the map and ended. In this class only accountConnected
     * creates a publication, so none exists again until the account connects again.
     */
    @Override
    public void onPublicationFailure(SipPresencePublication pub,
                                     com.rendator.sdk.pb.Presence.PresenceEvents.PresencePublicationFailureEvent evt) {
        Log.i(LOG_TAG, "PublishPresence: publication failure = " + evt.getReason());
        publications.remove(pub);
        pub.end();
    }

    /**
     * Only resets publishFailRetry; the map entry is left in place.
     */
    @Override
    public void onPublicationRemove(SipPresencePublication pub,
                                    com.rendator.sdk.pb.Presence.PresenceEvents.PresencePublicationRemoveEvent evt) {
        Log.i(LOG_TAG, "PublishPresence: publication remove = " + evt);
        publishFailRetry = 0;
    }

    @Override
    public void onPublicationSuccess(SipPresencePublication pub,
                                     com.rendator.sdk.pb.Presence.PresenceEvents.PresencePublicationSuccessEvent evt) {
        Log.i(LOG_TAG, "PublishPresence: publication success = " + evt);
    }

    @Override
    public void onPrimaryAccountChanged(final Account aAccount) {
    }

    @Override
    public void onProvisioningError(final ProvisioningError aError) {
    }

    /**
     * On logout every buddy request is cleared and own presence is forced to offline. DND survives
     * only when IMPS is on, an account is active and the saved status is DND.
     */
    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState aState) {
        if (aState == EProvisioningLoginState.LoggedOut) {
            clearBuddyRequestsList();
            Presence presence = getPresenceFromSettings(mPresence.getStatus());
            Presence.EPresenceStatus status = presence.getStatus();
            boolean noActiveAccounts = mAccountsCtrl.getAccounts(IAccountsFilter.ACTIVE).isEmpty();
            if (!mImpsEnabled || noActiveAccounts ||
                    status != Presence.EPresenceStatus.eDoNotDisturb) {
                status = Presence.EPresenceStatus.eOffline;
            }
            mForcedPresence = new Presence(null, null);
            mForcedPresence.setStatus(status);
            mIsPresenceChanged = true;
            fireOnPresenceUpdate(mForcedPresence);
        }
    }

    /**
     * Only ImPresence changes matter here. When IMPS ends up active and the current presence is
     * offline, the presence is reloaded from settings, with eConnected or eAvailable used only
     * when nothing valid is stored.
     */
    @Override
    public void onSettingsChanged(final Set<ESetting> aChangedSettings) {
        if (aChangedSettings.contains(ESetting.ImPresence)) {
            mImpsEnabled = mSettingsCtrl.checkAppFeature(ESetting.FeatureImps)
                    && mSettingsCtrl.getBool(ESetting.ImPresence);
            if (mImpsEnabled && mPresence != null
                    && mPresence.getStatus() == Presence.EPresenceStatus.eOffline) {
                mPresence = getPresenceFromSettings(
                        mSettingsCtrl.genbandEnabled()
                                ? Presence.EPresenceStatus.eConnected
                                : Presence.EPresenceStatus.eAvailable
                );
            }
        }
    }

    /**
     * Needs mSettingsCtrl from onStartCtrl. Sets the first mPresence; the default status applies
     * only when ImPresenceData is empty or malformed.
     */
    @Override
    public void onReadyCtrl() {
        mImpsEnabled = mSettingsCtrl.checkAppFeature(ESetting.FeatureImps) && mSettingsCtrl.getBool(ESetting.ImPresence);
        mPresence = getPresenceFromSettings(
                mSettingsCtrl.genbandEnabled()
                        ? Presence.EPresenceStatus.eConnected
                        : Presence.EPresenceStatus.eAvailable
        );
    }

    /**
     * Wires the controller's dependencies and attaches this object as an observer of provisioning,
     * accounts and settings; onDestroyCtrl detaches it. The forced presence starts at eOffline, so
     * getPresence reports offline until mPresence has the same status.
     */
    @Override
    public void onStartCtrl(final IController aController, final Context aContext) {
        mCtrl = aController;
        mSettingsCtrl = mCtrl.getSettingsCtrl().getEvents();
        mAccountsCtrl = mCtrl.getAccountsCtrl().getEvents();
        mDataProvider = new BuddyRequestsDataProvider();

        mRegMgr = SipStackManager.getInstance().getRegistrationManager();

        mCtrl.getProvisioningCtrl().getObservable().attachObserver(this);
        mCtrl.getAccountsCtrl().getObservable().attachObserver(this);
        mCtrl.getSettingsCtrl().getObservable().attachObserver(this);

        mForcedPresence = new Presence(null, null);
        mForcedPresence.setStatus(Presence.EPresenceStatus.eOffline);

        mFeaturePassivePresence = mSettingsCtrl.getBool(ESetting.FeaturePassivePresence);

        mHandler = new Handler();
    }

    /**
     * Subscribes an account to a remote address's presence. It returns true whenever the account's
     * SIP account exists, whether or not a new subscription was made, and false when IMPS is off,
     * either argument is empty or no SIP account matches the nickname.
     */
    @Override
    public boolean sipSubscribe(String accountNickname, String remoteAddress) {
        boolean result = false;
        if (!mImpsEnabled ||
                TextUtils.isEmpty(accountNickname) ||
                TextUtils.isEmpty(remoteAddress)) {
            return result;
        }

        SipAccount soAccount = mRegMgr.getSipAccount(accountNickname);
        if (soAccount != null) {
            SipPresenceApi api = SipPresenceApi.get(soAccount);

            // Avoid duplicate subscriptions
            SipPresenceSubscription sub = findSub(api, accountNickname, remoteAddress, 1310);
            if (sub == null) {
                Account account = mRegMgr.getAccount(soAccount);

                sub = api.createSubscription();
                com.rendator.sdk.pb.Presence.PresenceSubscriptionSettings settings =
                        new com.rendator.sdk.pb.Presence.PresenceSubscriptionSettings();
                // The account's SubscribeRefresh value is used as the expiry and as both the
                // minimum and maximum time before resubscribing, so all three are the same number
                // of seconds.
                int subscribeRefresh = account.getInt(EAccSetting.SubscribeRefresh);
                settings.setExpiresSeconds(subscribeRefresh);
                settings.setMinTimeBeforeResubscribeInSeconds(subscribeRefresh);
                settings.setMaxTimeBeforeResubscribeInSeconds(subscribeRefresh);
                sub.applySubscriptionSettings(settings);
                PresenceSubInfo subInfo = new PresenceSubInfo(accountNickname, remoteAddress, 1310);
                String sipAddress = ImpsUtils.toSipAddress(remoteAddress);
                sub.addParticipant(sipAddress);
                sub.start();
                // The map keeps the address as passed, while observers get it after toSipAddress
                // and unSipAddress. The first eUnknown lets the UI list the buddy before any
                // notification arrives.
                subscriptions.put(sub, subInfo);
                fireOnRemotePartyPresenceStatusChanged(accountNickname,
                        ImpsUtils.unSipAddress(sipAddress), Presence.EPresenceStatus.eUnknown, "");
            }
            result = true;
        }
        return result;
    }

    /**
     * Ends our 1310 subscription for this nickname and address on any account's API, since the api
     * argument is null, and reports the buddy offline. Returns false when no matching subscription
     * exists.
     */
    @Override
    public boolean sipUnsubscribe(String accountNickname, String remoteAddress) {
        SipPresenceSubscription sub = findSub(null, accountNickname, remoteAddress, 1310);
        boolean result = false;
        if (sub != null) {
            sub.end();
            PresenceSubInfo subInfo = subscriptions.remove(sub);

            Account account = mRegMgr.getAccount(sub.getApi().getAccount());
            if (account != null && subInfo != null) {
                fireOnRemotePartyPresenceStatusChanged(account.getStr(EAccSetting.Nickname),
                        subInfo.mRemoteAddress, Presence.EPresenceStatus.eOffline, "");
            }
            result = true;
        }
        return result;
    }

    @Override
    public void updatePresence(Presence presence, boolean forceUpdate) {
        Log.d(LOG_TAG, "updatePresence - " + forceUpdate + " "
                + presence.getStatus().getString() + " " + presence.getRealPresenceNote());
        // DND and offline are kept even when no account can take them, as long as some account is
        // active.
        boolean notifyOffline = presence.getStatus() == Presence.EPresenceStatus.eDoNotDisturb
                || presence.getStatus() == Presence.EPresenceStatus.eOffline;
        boolean noActiveAccounts = mAccountsCtrl.getAccounts(IAccountsFilter.ACTIVE).isEmpty();

        boolean updateOK = false;
        final ArrayList<Account> aImAccounts = (ArrayList<Account>) mAccountsCtrl.getActiveImAccounts();
        for (Account acc : aImAccounts) {
            EAccountType accountType = acc.getType();
            Log.d(LOG_TAG, "updatePresence " + acc.getId() + " "
                            + acc.getStr(EAccSetting.Nickname)
                            + " type: " + accountType);

            if (accountType == EAccountType.Sip) {
                // The call comes before || so that every account is updated; with updateOK first,
                // the accounts after the first success would be skipped.
                updateOK = updateSipPresence(acc, presence, forceUpdate) || updateOK;
            } else if (accountType == EAccountType.Xmpp) {
                updateOK = updateXmppPresence(acc, presence, forceUpdate) || updateOK;
            }
        }

        // updateSipPresence always returns true, so any active SIP IM account makes the change
        // accepted. With none accepted and status Available, nothing is stored and
        // mIsPresenceChanged goes false; with eOffline and an active non-IM account, the presence
        // is still stored and fired.
        if (!updateOK && (!notifyOffline || noActiveAccounts)) {
            mIsPresenceChanged = false;

        } else {
            mPresence = presence;
            mForcedPresence = mPresence;
            fireOnPresenceUpdate(mPresence);
            mIsPresenceChanged = true;
        }
    }

    /**
     * Sends an XMPP presence subscription with an empty group list, using the jid when the display
     * name is empty. Returns false when IMPS is off, an argument is empty, XMPP is unavailable or
     * no roster is found for the nickname.
     */
    @Override
    public boolean xmppSubscribe(String accountNickname, String jid, String displayName,
                                 String message) {
        if (!mImpsEnabled
                || TextUtils.isEmpty(accountNickname)
                || TextUtils.isEmpty(jid)
                || !RegistrationManager.isXmppAvailable()) {
            return false;
        }

        XmppRoster xmppRoster = ImpsUtils.getXmppRoster(accountNickname);
        if (xmppRoster !=null ) {
            Log.d(LOG_TAG, "xmppSubscribe " + xmppRoster.hashCode()
                    + " acc:" + accountNickname
                    + " jid: " + jid
                    + "display_name: " + displayName);

            List<String> groups = new ArrayList<String>();
            xmppRoster.subscribePresence(jid, displayName.isEmpty() ? jid : displayName, message,
                    groups);
            return true;
        }

        Log.e(LOG_TAG, "xmppSubscribe error - xmppRoster is null!");
        return false;
    }

    /**
     * Both ends our subscription to the jid and cancels the jid's accepted subscription to us,
     * with an empty reason.
     */
    @Override
    public boolean xmppUnsubscribe(String accountNickname, String jid) {
        if (!mImpsEnabled
                || TextUtils.isEmpty(accountNickname)
                || TextUtils.isEmpty(jid)
                || !RegistrationManager.isXmppAvailable()) {
            return false;
        }

        XmppRoster xmppRoster = ImpsUtils.getXmppRoster(accountNickname);
        if (xmppRoster != null) {
            Log.d(LOG_TAG, "xmppUnsubscribe " + xmppRoster.hashCode()
                    + " acc:" + accountNickname
                    + " jid: " + jid);

            xmppRoster.unsubscribePresence(jid);
            xmppRoster.cancelAcceptedSubscription(jid, "");
            return true;
        }

        Log.e(LOG_TAG, "xmppUnsubscribe error - xmppRoster is null!");
        return false;
    }

    /**
     * Parses a stored ordinal back into a status. Non-numeric text such as "abc" hits the caught
     * NumberFormatException, and an ordinal outside the enum matches nothing; both give eUnknown.
     * Stored values depend on enum order, so reordering EPresenceStatus changes what saved
     * settings mean.
     */
    private Presence.EPresenceStatus getPresenceStatus(String aNumber) {
        Presence.EPresenceStatus result = Presence.EPresenceStatus.eUnknown;
        try {
            int tmpValue = Integer.parseInt(aNumber);
            for (Presence.EPresenceStatus status : Presence.EPresenceStatus.values()) {
                if (status.ordinal() == tmpValue) {
                    result = status;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getPresenceStatus from " + aNumber + " - error: " + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Returns a new copy of mPresence when its status equals the forced one, otherwise the forced
     * presence object itself. For example, after an account drop forced eOffline while mPresence
     * is eAvailable, callers get the forced offline presence.
     */
    @Override
    public Presence getPresence() {
        return mPresence.getStatus().equals(mForcedPresence.getStatus()) ? getPresenceCopy(mPresence) : mForcedPresence;
    }

    @Override
    public boolean isPresenceChanged() {
        return mIsPresenceChanged;
    }

    /**
     * The stored format is the status ordinal, the separator #!#!#, then the URL-encoded note, as
     * written by savePresenceToSettings. A value that is only the separator, or that lacks it,
     * leaves aDefault with an empty note.
     */
    @Override
    public Presence getPresenceFromSettings(Presence.EPresenceStatus aDefault) {
        Presence presence = new Presence( null, null);
        presence.setStatus(aDefault);
        presence.setPresenceNote("");
        String aSettingsPresenceData = mSettingsCtrl.getStr(ESetting.ImPresenceData);
        if (!TextUtils.isEmpty(aSettingsPresenceData) && !aSettingsPresenceData.equals("#!#!#")
                && aSettingsPresenceData.contains("#!#!#")) {
            // "5#!#!#In+a+meeting" splits into "5" and "In+a+meeting", and the note decodes to "In
            // a meeting". For "5#!#!#" split drops the trailing empty string, so there is one
            // element and the note stays empty. A lone separator would split into an empty array,
            // which the check above rules out.
            String[] arr = aSettingsPresenceData.split("#!#!#");
            presence.setStatus(getPresenceStatus(arr[0]));
            if (arr.length > 1) {
                try {
                    String decodedVal;
                    decodedVal = URLDecoder.decode(arr[1], "UTF-8");
                    arr[1] = decodedVal;
                } catch (UnsupportedEncodingException e) {
                    Log.w(LOG_TAG, "UnsupportedEncodingException");
                }
                presence.setPresenceNote(arr[1]);
            }
        }
        return presence;
    }

    /**
     * Writes the status ordinal and the URL-encoded note in one settings transaction; a null
     * presence is ignored. Encoding turns # into %23, so a note can never contain the separator,
     * and split in getPresenceFromSettings sees at most two parts.
     */
    @Override
    public void savePresenceToSettings(Presence aPresence) {
        if (aPresence != null) {
            String presenceCode = "" + aPresence.getStatus().ordinal();
            String note = "";
            if (aPresence.getRealPresenceNote() != null) {
                note = aPresence.getRealPresenceNote();
            }
            try {
                note = URLEncoder.encode(note, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.w(LOG_TAG, "UnsupportedEncodingException");
            }
            String presenceData = String.format("%s%s%s", presenceCode, "#!#!#", note);
            SettingsCtrl.SettingsUpdateTransaction settingsTransaction = mSettingsCtrl.startUpdateTransaction();
            settingsTransaction.set(ESetting.ImPresenceData, presenceData);
            settingsTransaction.commitUpdates();
        }
    }

    /**
     * Returns a copy, so callers cannot change the internal list; the result is empty while IMPS
     * is off.
     */
    @Override
    public List<BuddyRequest> getBuddyRequestsList() {
        return !mImpsEnabled ? new ArrayList<BuddyRequest>() : new ArrayList<>(mBuddyRequstsList);
    }

    /**
     * Filters by request type; the result is empty while IMPS is off, even if requests are stored.
     */
    @Override
    public List<BuddyRequest> getBuddyRequestsList(IBuddyRequest.EBuddyRequestType aRequesType) {
        if (!mImpsEnabled) {
            return new ArrayList<>();
        }
        Log.d(LOG_TAG, "getBuddyRequestsList() called for type: " + aRequesType.toString());
        List<BuddyRequest> tempList = new ArrayList<BuddyRequest>();

        for (BuddyRequest aRequest : mBuddyRequstsList) {
            if (aRequest.getType() == aRequesType) {
                tempList.add(aRequest);
            }
        }

        return tempList;
    }

    @Override
    public int getBuddyRequestsCount() {
        if (!mImpsEnabled) {
            return 0;
        }
        Log.d(LOG_TAG, "getBuddyRequestsCount() called : " + mBuddyRequstsList.size());
        return mBuddyRequstsList.size();
    }

    @Override
    public int getNewRequestsCount() {
        if (!mImpsEnabled) {
            return 0;
        }

        Log.d(LOG_TAG, "getNewRequestsCount() called");
        int count = 0;
        for (BuddyRequest aRequest : mBuddyRequstsList) {
            if (aRequest.isNewRequest()) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Fires a count change of zero new out of the total only when at least one request was new.
     * getNewRequestsCount is 0 while IMPS is off, so no request is marked seen then.
     */
    @Override
    public void setAllBuddyRequestsSeen() {
        if (getNewRequestsCount() > 0) {
            for (BuddyRequest aRequest : mBuddyRequstsList) {
                aRequest.setIsNewRequest(false);
            }
            fireOnBuddyRequestNumberChanged(0, mBuddyRequstsList.size());
        }
    }

    /**
     * Both the membership check and the removal rely on BuddyRequest.equals; observers are told
     * only when a request was actually removed.
     */
    @Override
    public void removeRequestFromList(BuddyRequest aRequest) {
        Log.d(LOG_TAG, "Removing request from list: " + aRequest.getUri());

        if (isRequestInList(aRequest)) {
            mBuddyRequstsList.remove(aRequest);
            fireOnBuddyRequestNumberChanged(getNewRequestsCount(), getBuddyRequestsCount());
        }
    }

    /**
     * Ignores the request while IMPS is off or when an equal one is already listed. A new request
     * is flagged as unseen, and with aNotify false it is added without telling observers.
     */
    @Override
    public void addNewBuddyRequest(BuddyRequest aRequest, boolean aNotify) {
        Log.d(LOG_TAG, "Adding request to list: " + aRequest.getUri());
        if (!mImpsEnabled) {
            Log.d(LOG_TAG, "Adding request to list - IMPS disabled, ignore");
            return;
        }
        if (isRequestInList(aRequest)) {
            return;
        }
        aRequest.setIsNewRequest(true);
        mBuddyRequstsList.add(aRequest);
        if (aNotify) {
            fireOnBuddyRequestNumberChanged(getNewRequestsCount(), getBuddyRequestsCount());
            fireOnSubscriptionRequest();
        }
    }

    /**
     * Iterates a copy, because each handle call removes its request from mBuddyRequstsList.
     * Requests of any other type stay in the list.
     */
    @Override
    public void acceptAllBuddyRequests() {
        List<BuddyRequest> tempList = new ArrayList<BuddyRequest>();
        tempList.addAll(mBuddyRequstsList);

        for (BuddyRequest aRequest : tempList) {
            if (aRequest.getType() == IBuddyRequest.EBuddyRequestType.Genband) {
                handleGenbandResponse(aRequest, IBuddyRequest.EGenbandResponseType.ApproveAndAdd);
            } else if (aRequest.getType() == IBuddyRequest.EBuddyRequestType.Xmpp) {
                handleXmppResponse(aRequest, IBuddyRequest.EXmppResponseType.Accept);
            }
        }
    }

    /**
     * Iterates a copy for the same reason as acceptAllBuddyRequests; XMPP requests are answered
     * with Block rather than a plain decline.
     */
    @Override
    public void declineAllBuddyRequests() {
        List<BuddyRequest> tempList = new ArrayList<>();
        tempList.addAll(mBuddyRequstsList);

        for (BuddyRequest aRequest : tempList) {
            if (aRequest.getType() == IBuddyRequest.EBuddyRequestType.Genband) {
                handleGenbandResponse(aRequest, IBuddyRequest.EGenbandResponseType.Decline);

            } else if (aRequest.getType() == IBuddyRequest.EBuddyRequestType.Xmpp) {
                handleXmppResponse(aRequest, IBuddyRequest.EXmppResponseType.Block);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public ISimpleDataProvider<IBuddyRequest> getDataProvider() {
        return mDataProvider;
    }

    @Override
    public IPresenceCtrlEvents getEvents() {
        return this;
    }

    /**
     * Maps the response onto the contact controller's user lists, then removes the request even
     * when the response type is unknown. When the request's account nickname is unknown it returns
     * early and the request stays listed.
     */
    @Override
    public void handleGenbandResponse(final BuddyRequest aRequest, final IBuddyRequest.EGenbandResponseType aResponseType) {
        Account aAccount = mAccountsCtrl.getAccount(aRequest.getAccountNickname());
        if (aAccount == null) {
            Log.e(LOG_TAG, "Genband account not defined!");
            return;
        }

        // The watcher goes on the account's list through its SOPI client. The request is removed
        // from the list below without waiting for the result.
        IGenbandContactCtrlEvents aGenbandCtrl = mCtrl.getGenbandContactCtrl().getEvents();
        final String URI = aRequest.getUri();
        switch (aResponseType) {
            case ApproveAndAdd:
                // ApproveAndAdd creates an address book entry only when the URI has none on that
                // account, naming it after the display name, or the URI when that is empty.
                List<GenbandContactDataObject> contactList = aGenbandCtrl.getContactByAddress(URI,
                        aRequest.getAccountNickname());
                if (contactList == null || contactList.isEmpty()) {
                    GenbandContactDataObject contact = new GenbandContactDataObject();
                    contact.setAccountId(aRequest.getAccountNickname());
                    contact.setPrimaryContact(URI);
                    contact.setName(TextUtils.isEmpty(aRequest.getDisplayName())
                            ? URI
                            : aRequest.getDisplayName());
                    contact.setType(GenbandContactDataObject.ContactType.ePab);
                    contact.setBuddy(true);
                    aGenbandCtrl.addAddressBookEntry(contact);
                }
                // falls through: approved as Approve is
            case Approve:
                aGenbandCtrl.addAuthorizedUser(URI);
                break;
            case Decline:
                aGenbandCtrl.addBannedUser(URI);
                break;
            case ShowOffline:
                aGenbandCtrl.addPoliteBlockedUser(URI);
                break;
            default:
                Log.d(LOG_TAG, "Unknown response type!");
                break;
        }

        removeRequestFromList(aRequest);
    }

    /**
     * The buddy controller sends the answer, then the request is removed from the list; a null
     * request is only logged.
     */
    @Override
    public void handleXmppResponse(BuddyRequest aRequest,
                                   IBuddyRequest.EXmppResponseType aResponseType) {
        if (aRequest == null) {
            Log.e(LOG_TAG, "handleXmppResponse error, request is null!");
        } else {
            final IBuddyCtrlEvents aBuddyCtrlEvents = mCtrl.getBuddyCtrl().getEvents();
            aBuddyCtrlEvents.acknowledgeSubscriptionRequest(aRequest, aResponseType);
            removeRequestFromList(aRequest);
        }
    }

    /**
     * Maps an SDK XMPP account to the account controller's Account by nickname and returns it only
     * when registered. Returns null otherwise, including when mRegMgr is not yet set.
     */
    private Account getRegisteredXmppAcc(XmppAccount xmppAcc) {
        Account account = null;
        if (mRegMgr != null && xmppAcc != null) {
            Account xmppAccount = mRegMgr.getAccount(xmppAcc);
            if (xmppAccount != null) {
                xmppAccount = mAccountsCtrl.getAccount(xmppAccount.getStr(EAccSetting.Nickname));
                if (xmppAccount != null && xmppAccount.isRegistered()) {
                    account = xmppAccount;
                }
            }
        }
        return account;
    }

    @Override
    public void onXmppRosterUpdateEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent evt) {
    }

    @Override
    public void onXmppRosterUpdateFailedEvent(XmppRoster roster,
                                              Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent evt) {
    }

    /**
     * Reduces a roster presence event to one status and note for the contact and reports it. The
     * work is posted to mHandler, so it runs on that handler's thread and is dropped by
     * onDestroyCtrl if still pending. Events for an unregistered account are skipped.
     */
    @Override
    public void onXmppRosterPresenceEvent(final XmppRoster roster,
                                          final Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent evt) {
        if (mRegMgr != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Account account = getRegisteredXmppAcc(roster.getApi().getAccount());
                    if (account == null) {
                        Log.d(LOG_TAG, "onXmppRosterPresenceEvent - acc null or not registered, skip operation");
                        return;
                    }
                    final String accountNickname = account.getStr(EAccSetting.Nickname);
                    final Xmpproster.RosterItem rosterItem = evt.getRosterItem();
                    String remoteAddress = ImpsUtils.getRemoteAddress(rosterItem.getAddress());
                    Presence.EPresenceStatus aggregatedPresenceType = Presence.EPresenceStatus.eOffline;
                    String aggregatedCNote = "";
                    String logMsg = "";
                    // A composite canned presence from the SDK is used as it is; otherwise each
                    // resource is mapped and the highest aggregation priority wins.
                    if (evt.getCompositeCannedPresence() != null) {
                        Xmpproster.XmppCannedPresence presence = evt.getCompositeCannedPresence();
                        aggregatedPresenceType = ImpsUtils.getXmppUIPresenceStatusFromSDKCannedStatus(presence.getStatus());
                        aggregatedCNote = presence.getNote();
                        logMsg = "onXmppRosterPresenceEvent - acc:" + accountNickname
                                + " jid:" + remoteAddress + " "
                                + presence.getStatus() + " "
                                + aggregatedPresenceType + " "
                                + aggregatedCNote;
                        Log.d(LOG_TAG, logMsg);
                    } else {
                        StringBuilder sb = new StringBuilder(
                                "jid: " + remoteAddress
                                        + ", res: " + evt.getResource()
                                        + ", resCount:" + rosterItem.getResourceCount()
                        );
                        if (rosterItem.getResourceCount() > 0) {
                            // pick the resource with the highest aggregation priority
                            int weight = ImpsUtils.getAggregationPriority(aggregatedPresenceType);
                            for (Xmpproster.ResourceItem res : rosterItem.getResourceList()) {
                                String note = res.getPresenceStatusText();
                                int presenceType = res.getPresenceType();
                                int generalActivity = res.getUserActivityGeneralType();
                                int specificActivity = res.getUserActivitySpecificType();
                                Presence.EPresenceStatus value = ImpsUtils.getXmppUIPresenceStatusFromJni(presenceType, generalActivity, specificActivity);
                                sb.append("[res: ").append(res.getResource())
                                        .append(" - ").append(value.getString())
                                        .append(" (pt:").append(presenceType)
                                        .append(", ga:").append(generalActivity)
                                        .append(", sa: ").append(specificActivity)
                                        .append(")] ");
                                int currentResourceWeight = ImpsUtils.getAggregationPriority(value);

                                if (currentResourceWeight > weight) {
                                    weight = currentResourceWeight;
                                    aggregatedPresenceType = value;
                                    aggregatedCNote = note;
                                }
                            }
                        }
                        logMsg = "onXmppRosterPresenceEvent " + sb.toString();
                        Log.d(LOG_TAG, logMsg);
                    }

                    // Appear-offline is reported to observers as plain offline.
                    if (aggregatedPresenceType == Presence.EPresenceStatus.eAppearOffline) {
                        aggregatedPresenceType = Presence.EPresenceStatus.eOffline;
                    }

                    fireOnRemotePartyPresenceStatusChanged(accountNickname, remoteAddress, aggregatedPresenceType, aggregatedCNote);
                }
            });
        }
    }

    @Override
    public void onXmppRosterErrorEvent(XmppRoster roster, Xmpproster.XmppRosterEvents.XmppRosterErrorEvent evt) {
        Log.d(LOG_TAG, "onXmppRosterErrorEvent");
    }

    @Override
    public void onXmppRosterSubscriptionRequestEvent(XmppRoster roster,
                                                     final Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent evt) {
        Log.d(LOG_TAG, "onXmppRosterSubscriptionRequestEvent " + evt.getAddress());
    }

    @Override
    public void onXmppRosterUnsubscriptionRequestEvent(XmppRoster roster,
                                                       Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent evt) {
        Log.d(LOG_TAG, "onXmppRosterUnsubscriptionRequestEvent");
    }

    private boolean isRequestInList(BuddyRequest aRequest) {
        boolean result = false;

        for (BuddyRequest rq : mBuddyRequstsList) {
            if (rq.equals(aRequest)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * A nickname missing from the map counts as not subscribed.
     */
    private boolean getAccountBuddySubscribed(final String accountNickname) {
        Boolean subscribed = mAccBuddySubscribed.get(accountNickname);
        return subscribed != null && subscribed;
    }

    private void setAccountBuddySubscribed(final String accountNickname, boolean subscribed) {
        mAccBuddySubscribed.put(accountNickname, subscribed);
    }

    /**
     * Observers are always called on the main thread; calls from any other thread are posted there
     * with the captured counts.
     */
    private void fireOnBuddyRequestNumberChanged(final int aNewRequestsNumber,
                                                 final int aTotalRequestsNumber) {
        if (Threading.isOnMainThread()) {
            buddyReqNoChangedNotifyObservers(aNewRequestsNumber, aTotalRequestsNumber);
        } else {
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    buddyReqNoChangedNotifyObservers(aNewRequestsNumber, aTotalRequestsNumber);
                }
            });
        }
    }

    private void buddyReqNoChangedNotifyObservers(final int aNewRequestsNumber,
                                                  final int aTotalRequestsNumber) {
        notifyObserver(new INotificationAction<IPresenceCtrlObserver>() {
            @Override
            public void execute(IPresenceCtrlObserver observer) {
                observer.onBuddyRequestNumberChanged(aNewRequestsNumber, aTotalRequestsNumber);
            }
        });
    }

    /**
     * Follows the same main-thread rule as fireOnBuddyRequestNumberChanged, posting to the main
     * thread when called from any other thread.
     */
    private void fireOnRemotePartyPresenceStatusChanged(final String accID,
                                                        final String remoteAddr,
                                                        final Presence.EPresenceStatus aPresenceStatus,
                                                        final String aStatusMsg) {
        if (Threading.isOnMainThread()) {
            notifyObserver(new INotificationAction<IPresenceCtrlObserver>() {
                @Override
                public void execute(IPresenceCtrlObserver observer) {
                    observer.onRemoteEndPresenceChanged(accID, remoteAddr, aPresenceStatus, aStatusMsg);
                }
            });
        } else {
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyObserver(new INotificationAction<IPresenceCtrlObserver>() {
                        @Override
                        public void execute(IPresenceCtrlObserver observer) {
                            observer.onRemoteEndPresenceChanged(accID, remoteAddr, aPresenceStatus, aStatusMsg);
                        }
                    });
                }
            });
        }
    }

    /**
     * Unlike the two fire methods above, this one and fireOnPresenceUpdate notify observers on the
     * calling thread.
     */
    private void fireOnSubscriptionRequest() {
        notifyObserver(new INotificationAction<IPresenceCtrlObserver>() {
            @Override
            public void execute(IPresenceCtrlObserver observer) {
                observer.onSubscriptionRequest();
            }
        });
    }

    /**
     * A live view over mBuddyRequstsList rather than a copy, so counts and positions shift as
     * requests are added or removed; unlike the list getters, it does not check mImpsEnabled.
     */
    private class BuddyRequestsDataProvider implements ISimpleDataProvider<IBuddyRequest> {

        @Override
        public int getItemsCount() {
            return mBuddyRequstsList.size();
        }

        @Override
        public IBuddyRequest getItemAt(int aPosition) {
            return mBuddyRequstsList.get(aPosition);
        }

        @Override
        public void clean() {
        }
    }

    private void fireOnPresenceUpdate(final Presence aPresence) {
        notifyObserver(new INotificationAction<IPresenceCtrlObserver>() {

            @Override
            public void execute(IPresenceCtrlObserver aObserver) {
                aObserver.onPresenceUpdate(aPresence);
            }
        });
    }

    /**
     * Builds a new Presence with the same fields, resolving the account by id through the accounts
     * controller; a null input gives null.
     */
    private Presence getPresenceCopy(Presence aPresence) {
        Presence result = null;

        if (aPresence != null) {
            result = new Presence(
                    aPresence.getAddress(),
                    mAccountsCtrl.getAccount(aPresence.getAccountId())
            );
            result.setImage(aPresence.getImage());
            result.setNickname(aPresence.getNickname());
            result.setPresenceNote(aPresence.getRealPresenceNote());
            result.setStatus(aPresence.getStatus());
            result.setSubscription(aPresence.isSubscribed());
        }
        return result;
    }

    private void clearBuddyRequestsList() {
        Log.d(LOG_TAG, "Deleting buddy requests list!");

        mBuddyRequstsList.clear();
        fireOnBuddyRequestNumberChanged(0, 0);
    }

    /**
     * Deletes through the iterator's remove while looping, and notifies observers only when at
     * least one request was removed.
     */
    private void removeRequestsForDisconectedAccount(String accountNickname) {
        boolean removed = false;
        Iterator<BuddyRequest> iterator = mBuddyRequstsList.iterator();
        while (iterator.hasNext()) {
            BuddyRequest request = iterator.next();
            if (request.getAccountNickname().equals(accountNickname)) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            fireOnBuddyRequestNumberChanged(getNewRequestsCount(), getBuddyRequestsCount());
        }
    }

    /**
     * When a watcher (1300) subscription ends with no retry time, its entry is dropped and our
     * reverse subscription to that address is ended too. For our own 1310 subscription the buddy
     * is reported offline, and the caller removes the entry. Unknown handles are ignored.
     */
    private void handleSubscriptionEnded(final SipPresenceSubscription sub, final int retryTime) {
        final PresenceSubInfo subInfo = subscriptions.get(sub);
        if (subInfo != null) {
            Log.d(LOG_TAG, "handleSubscriptionEnded a:" + subInfo.mRemoteAddress + " t:" + subInfo.mType);
            if (retryTime == 0 && subInfo.mType == 1300) {
                subscriptions.remove(sub);
                sipUnsubscribe(subInfo.mAccountId, subInfo.mRemoteAddress);
            }
            if (subInfo.mType == 1310) {
                Account account = mRegMgr.getAccount(sub.getApi().getAccount());
                fireOnRemotePartyPresenceStatusChanged(account.getStr(EAccSetting.Nickname),
                        subInfo.mRemoteAddress, Presence.EPresenceStatus.eOffline, "");
            }
        }
    }

    /**
     * Returns the first subscription whose address and nickname match exactly, or null when none
     * does. A null api matches any account's API, and a type of -1 matches any kind.
     */
    private SipPresenceSubscription findSub(SipPresenceApi api, String accountNickname,
                                            String remoteAddr, int type) {
        SipPresenceSubscription result = null;
        Iterator<ConcurrentHashMap.Entry<SipPresenceSubscription, PresenceSubInfo>> it =
                subscriptions.entrySet().iterator();
        while (it.hasNext()) {
            ConcurrentHashMap.Entry<SipPresenceSubscription, PresenceSubInfo> e = it.next();
            if ((api == null || api.equals(e.getKey().getApi()))
                    && (type == -1 || e.getValue().mType == type)
                    && remoteAddr.equals(e.getValue().mRemoteAddress)
                    && e.getValue().mAccountId.equals(accountNickname)) {
                result = e.getKey();
                break;
            }
        }
        return result;
    }

    /**
     * Records the status and sends it to this account's publications and to every watcher in its
     * domain. It always returns true.
     */
    private boolean updateSipPresence(Account acc, Presence presence, boolean forceUpdate) {
        // In either of the two presence modes the note is replaced by a fixed text. The Presence
        // passed in is changed, so the presence that updatePresence stores carries that text too.
        boolean isSTCPresence = acc.getInt(EAccSetting.GenbandPresenceMode) ==
                Presence.GENBAND_PRESENCE_MODE_TELEFONICA ||
                acc.getInt(EAccSetting.GenbandPresenceMode)
                        == Presence.GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE;
        if (isSTCPresence) {
            presence.setPresenceNote(Presence.TELEFONICA_DND_TEXT);
        }

        mLastStatus = presence.getStatus();
        int vPresence = TypeMapping.mapPresenceStatus(mLastStatus);
        mLastCNote = presence.getRealPresenceNote();
        // The note is cleared when status notes are disabled or the status is appear-offline;
        // mLastCNote is also what later watchers are accepted with.
        if (mSettingsCtrl.getBool(ESetting.FeatureDisableMyStatusNote) || mLastStatus ==
                Presence.EPresenceStatus.eAppearOffline) {
            mLastCNote = "";
        }

        if (isPublicationExist()) {
            Log.i(LOG_TAG, "PublishPresence publish status = " + vPresence);

            final ArrayList<SipPresencePublication> publications =
                    findPublicationsForAcountId(acc.getStr(EAccSetting.Nickname));
            for (SipPresencePublication pub : publications) {
                if (pub != null) {
                    pub.publish(vPresence, mLastCNote);
                }
            }
        }
        // Watchers are chosen by the account's domain, not by nickname.
        for (Map.Entry<SipPresenceSubscription, PresenceSubInfo> sub : subscriptions.entrySet()) {
            if (sub.getValue().mType == 1300
                    && isAddressInDomain(sub.getValue().mRemoteAddress, acc.getStr(EAccSetting.Domain))) {
                sub.getKey().notify(vPresence, mLastCNote);
            }
        }
        return true;
    }

    /**
     * Publishes a canned presence on the account's XMPP account and returns true only when XMPP is
     * available and that account exists. The note is sent empty for appear-offline, when status
     * notes are disabled, or when it is null.
     */
    private boolean updateXmppPresence(Account acc, Presence presence, boolean forceUpdate) {
        boolean updateNeeded = false;
        final String accountNickname = acc.getStr(EAccSetting.Nickname);
        Log.i(LOG_TAG, "updateXmppPresence " + accountNickname + " " + presence.getStatus() + "  " + presence.getPresenceNote() + " " + forceUpdate + " " + RegistrationManager.isXmppAvailable());

        if (RegistrationManager.isXmppAvailable()) {
            XmppAccount xmppAcc = null;
            String note = presence.getPresenceNote();
            if (presence.getStatus() == Presence.EPresenceStatus.eAppearOffline) {
                note = "";
            }

            if (mSettingsCtrl.getBool(ESetting.FeatureDisableMyStatusNote) || note == null) {
                note = "";
            }
            xmppAcc = mRegMgr.getXmppAccount(accountNickname);
            if (xmppAcc != null) {
                int xmppPresence =
                        ImpsUtils.getXmppSDKCannedPresenceFromUiPresence(presence.getStatus());

                Log.i(LOG_TAG, "updateXmppPresence " + xmppPresence + " " + note);
                xmppAcc.publishCannedPresence(xmppPresence, note);
                updateNeeded = true;
            } else {
                Log.i(LOG_TAG, "updateXmppPresence no account");
            }
        }
        return updateNeeded;

    }

    private boolean isPublicationExist() {
        return !publications.isEmpty();
    }

    private static boolean isAddressInDomain(String address, String domain) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(domain)) {
            return false;
        }
        int start = address.lastIndexOf('<');
        String uri = start >= 0 ? address.substring(start + 1) : address;
        int at = uri.indexOf('@');
        if (at < 0) {
            return false;
        }
        String host = uri.substring(at + 1);
        if (!host.regionMatches(true, 0, domain, 0, domain.length())) {
            return false;
        }
        if (host.length() == domain.length()) {
            return true;
        }
        char next = host.charAt(domain.length());
        return next == ':' || next == ';' || next == '>' || next == '?';
    }

    /**
     * Matches nicknames ignoring case, while removePublication compares them exactly.
     */
    private ArrayList<SipPresencePublication> findPublicationsForAcountId( final String accountId ) {
        ArrayList<SipPresencePublication> results = new ArrayList();
        for (Map.Entry<SipPresencePublication, String> entry : publications.entrySet())
        {
            if (accountId.equalsIgnoreCase( entry.getValue())) {
                results.add( entry.getKey() );
            }
        }

        return results;
    }

    /**
     * Removing entries while iterating works here because publications is a ConcurrentHashMap,
     * whose iterators do not throw ConcurrentModificationException.
     */
    private void removePublication( final String accountNickname ){
        for (Map.Entry<SipPresencePublication, String> entry : publications.entrySet())
        {
            if (accountNickname.equals(entry.getValue())) {
                SipPresencePublication pub = entry.getKey();
                pub.end();
                publications.remove( pub );
            }
        }
    }

    /**
     * Reads the rpid:other element. If it equals the localized be-right-back string, ignoring
     * case, the result is eBeRightBack with no note. Otherwise, only when the settings flag that
     * picks eConnected over eAvailable is set, basic "open" gives eAway and "closed" gives
     * eDoNotDisturb, both keeping the element text as the note; anything else stays eUnknown with
     * an empty note.
     */
    private Pair<Presence.EPresenceStatus, String> mapOtherPresenceFromXml(String xml) {
        Presence.EPresenceStatus preStatus = Presence.EPresenceStatus.eUnknown;
        String note = "";
        String xmlNote = findTagValueInXml(xml, "rpid:other");

        if (!TextUtils.isEmpty(xmlNote)) {
            if (xmlNote.equalsIgnoreCase(Utils.getResourceString("pr_status_be_right_back"))) {
                return new Pair<>(Presence.EPresenceStatus.eBeRightBack, "");
            } else if (mSettingsCtrl.genbandEnabled()) {
                String nodeBasic = findTagValueInXml(xml, "basic");
                if (nodeBasic.equalsIgnoreCase("open")) {
                    preStatus = Presence.EPresenceStatus.eAway;
                    note = xmlNote;
                } else if (nodeBasic.equalsIgnoreCase("closed")) {
                    preStatus = Presence.EPresenceStatus.eDoNotDisturb;
                    note = xmlNote;
                }
            }
        }
        return new Pair<>(preStatus, note);
    }

    /**
     * Returns the text between the first <tag> and the next </tag> after it, or an empty string
     * when either is missing. Only the exact opening form matches: the tag basic finds "open" in
     * "<basic>open</basic>" but nothing when the opening tag carries attributes.
     */
    private String findTagValueInXml(String xml, String tag) {
        String result = null;
        String openTag = "<" + tag + ">";
        String closeTag = "</" + tag + ">";
        int foundInt = xml.indexOf(openTag);

        if (foundInt != -1) {
            foundInt = xml.indexOf(closeTag, foundInt + openTag.length());
            if (foundInt != -1) {
                result = xml.substring(xml.indexOf(openTag) + openTag.length(), foundInt);
            }
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Runs 100 ms later on mHandler. It subscribes the account to every extension ContactsDB holds
     * for its nickname and domain, plus its own address in passive mode, then sets the subscribed
     * flag, which accountConnected has already set.
     */
    private void subscribeSipBuddies(final Account account) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final String accountNickname = account.getStr(EAccSetting.Nickname);
                Log.d(LOG_TAG, "subscribeSipBuddies - connecting on all buddies, acc "
                        + accountNickname);

                List<String> contactFields = ContactsDB.get().getExtensions(
                        accountNickname, account.getStr(EAccSetting.Domain));
                for (String contactField : contactFields) {
                    Log.d(LOG_TAG, "subscribeSipBuddies - subscribing to " + contactField
                            + " on account " + accountNickname);
                    sipSubscribe(accountNickname, contactField);
                }

                if (mFeaturePassivePresence) {
                    String selfAddress = ImpsUtils.getAddressWithDomain(account);
                    Log.d(LOG_TAG, "subscribeSipBuddies - subscribing to self " + selfAddress
                            + " on account " + accountNickname);
                    sipSubscribe(accountNickname, selfAddress);
                }
                // mark that SIP accounts buddies were automatically subscribed...
                setAccountBuddySubscribed(accountNickname, true);
            }
        }, 100);
    }
}

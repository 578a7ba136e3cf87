/*
 * Keeps one SIP watcher-info subscription for a registered SIP account and turns the watcher lists
 * it receives into buddy requests on the presence controller. Account status events from the
 * accounts controller start or stop the subscription. Incoming notifications are compared against
 * mActiveWatcherMap, which holds the watchers already known by URI. A full list replaces that map,
 * while a partial list adds or removes single entries. New pending watchers become buddy requests,
 * and watchers that leave or change status have their requests removed. acceptSubscription reads
 * the same map and the subscription handle set by startPresenceWatcherSubscription, so it only
 * acts after a start.
 */
package com.lanvino.common.sdkwrapper;

import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipWatcherInfo;
import com.rendator.sdk.SipWatcherInfoApi;
import com.rendator.sdk.handler.SipWatcherInfoSubscriptionHandler;
import com.rendator.sdk.pb.nano.Watcherinfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as an accounts observer, as an observable for watcher observers, and as the SDK callback
 * handler for the subscription it creates.
 */
public class PresenceWatcherSubsClient implements IAccountsCtrlObserver,
        IObservable<IPresenceWatcherSubsObserver>, SipWatcherInfoSubscriptionHandler {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PresenceWatcherSubsClient mInstance = null;
    private RegistrationManager mRegMgr;
    /**
     * Supplies the buddy request list and the add and remove operations used by the notification
     * handler.
     */
    private IPresenceCtrlEvents mPresenceCtrl;

    /**
     * Set by startPresenceWatcherSubscription and read by stop and accept; neither field is
     * cleared on stop.
     */
    private SipWatcherInfoApi sipWatcherInfoApi;
    private SipWatcherInfo mSipWatcherInfo;

    Watcherinfo.WatcherList mActiveWatcherList = null;
    /**
     * Known watchers keyed by watcher URI; replaced with an empty map on each start and wholesale
     * on each full list, and changed entry by entry on partial lists.
     */
    ConcurrentHashMap<String, Watcherinfo.Watcher> mActiveWatcherMap = new ConcurrentHashMap<>();

    private static final String LOG_TAG = PresenceWatcherSubsClient.class.getSimpleName();
    /**
     * Observer calls below are forwarded to this delegate.
     */
    protected SyncObservableDelegate<IPresenceWatcherSubsObserver> m_observableAdapter = new SyncObservableDelegate<IPresenceWatcherSubsObserver>();

    /**
     * Attaching to the accounts observable is what makes onAccountStatusChanged drive start and
     * stop.
     */
    private PresenceWatcherSubsClient(IController ctrl) {
        this.mPresenceCtrl = ctrl.getPresenceCtrl().getEvents();
        mRegMgr = SipStackManager.getInstance().getRegistrationManager();
        ctrl.getAccountsCtrl().getObservable().attachObserver(this);
    }

    /**
     * The ctrl argument is used only on the first call; later calls return the existing instance
     * and ignore it.
     */
    public static PresenceWatcherSubsClient getInstance(IController ctrl) {
        Log.i(LOG_TAG, "getInstance");
        if (mInstance == null) {
            mInstance = new PresenceWatcherSubsClient(ctrl);
        }
        return mInstance;
    }

    /**
     * Returns true both after a successful start and when the account is not a registered SIP
     * account; it returns false only when no SDK API object is found.
     */
    public boolean startPresenceWatcherSubscription(Account account) {
        boolean success = true;
        Log.d(LOG_TAG, "Subscribing PWA for account "
                + account.getStr(EAccSetting.Nickname));

        // Guards the case where this method is called directly rather than through
        // onAccountStatusChanged.
        if (account.getAccountStatus() != EAccountStatus.Registered
                || account.getType() != EAccountType.Sip)
            return success;

        SipWatcherInfoApi api = SipWatcherInfoApi.get(mRegMgr.getSipAccount(account));
        // A new subscription of the same SDK account replaces its earlier one.
        if (api == sipWatcherInfoApi)
            stopPresenceWatcherSubscription();
        sipWatcherInfoApi = api;
        // The field has already been overwritten with null at this point, so a later stop still
        // uses the previous handle but cannot remove the handler from the old API.
        if (sipWatcherInfoApi == null) {
            return false;
        }
        // The handler is registered before the subscription is created and started, so events from
        // it can reach this object.
        sipWatcherInfoApi.addHandler(this);
        // The operation id from createSubscription is only used to fetch the matching subscription
        // handle.
        int operationId = sipWatcherInfoApi.createSubscription();
        mSipWatcherInfo = sipWatcherInfoApi.getWatcherInfo(operationId);
        Watcherinfo.WatcherInfoEventSubscriptionSettings watcherInfoSettiings = new Watcherinfo.WatcherInfoEventSubscriptionSettings();
        watcherInfoSettiings.eow = true;
        // 60 * 60 gives 3600 seconds, a one-hour subscription expiry.
        watcherInfoSettiings.expiresSeconds = 60 * 60;
        mSipWatcherInfo.applySubscriptionSettings(watcherInfoSettiings);

        // Subscribes to watchers of the account's own address, built as user name, "@" and domain,
        // then normalised by fixOutgoingUri; for example, " name@domain" becomes
        // "sip:name@domain".
        String domainUri = fixOutgoingUri(account.getStr(EAccSetting.UserName)
                + "@" + account.getStr(EAccSetting.Domain));
        mSipWatcherInfo.addParticipant(domainUri);

        mSipWatcherInfo.start();
        // Resetting the map means the next full list treats every pending watcher as a new
        // request.
        mActiveWatcherList = new Watcherinfo.WatcherList();
        mActiveWatcherMap = new ConcurrentHashMap<>();
        return success;
    }

    /**
     * Ends the current subscription and detaches the handler when both are set; otherwise it does
     * nothing, and it reports true in either case.
     */
    public boolean stopPresenceWatcherSubscription() {
        Log.d(LOG_TAG, "Unsubscribe PWA");
        if (mSipWatcherInfo != null && sipWatcherInfoApi != null) {
            mSipWatcherInfo.end();
            sipWatcherInfoApi.removeHandler(this);
        }
        return true;
    }

    /**
     * Does nothing if subscriberUri is not a key in the watcher map, including when no
     * subscription has started yet.
     */
    public void acceptSubscription(String resourceUri, String subscriberUri) {
        Watcherinfo.Watcher acceptWatcher = null;
        if (mActiveWatcherMap.containsKey(subscriberUri)) {
            acceptWatcher = mActiveWatcherMap.get(subscriberUri);
        }
        if (acceptWatcher != null) {
            // The map entry itself is changed, so if a later full list reports this watcher as
            // "active", the statuses match and no change is queued.
            acceptWatcher.status = "active";
            Watcherinfo.WatcherInfoEventState watcherInfoEventState = new Watcherinfo.WatcherInfoEventState();
            watcherInfoEventState.eventPackage = "presence.winfo";
            // 60 * 60 * 1000 gives 3,600,000 ms, one hour, matching the subscription expiry in
            // seconds above.
            watcherInfoEventState.expiresTimeMs = 60 * 60 * 1000;
            watcherInfoEventState.mimeType = "application";
            watcherInfoEventState.mimeSubType = "watcherinfo+xml";

            Watcherinfo.WatcherList wl = new Watcherinfo.WatcherList();
            wl.watchers = new Watcherinfo.Watcher[1];
            acceptWatcher.event = "approved";
            wl.watchers[0] = acceptWatcher;
            // Only the approved watcher is sent, in a single list for the resource URI, normalised
            // with the same "sip:" prefix rule.
            wl.resource = fixOutgoingUri(resourceUri);
            wl.package_ = "presence";
            watcherInfoEventState.watcherInformation = new Watcherinfo.WatcherInformation();
            watcherInfoEventState.watcherInformation.state = "active";
            watcherInfoEventState.watcherInformation.eow = true;
            watcherInfoEventState.watcherInformation.watcherLists = new Watcherinfo.WatcherList[1];
            watcherInfoEventState.watcherInformation.watcherLists[0] = wl;

            // Needs mSipWatcherInfo from an earlier startPresenceWatcherSubscription call.
            mSipWatcherInfo.accept(watcherInfoEventState);
        }
    }

    /**
     * Looks up the watcher by URI and, when it is known, builds an event state holding only that
     * watcher.
     */
    public void rejectSubscription(String rejectedWatcherUri) {
        Watcherinfo.Watcher rejectedWatcher = null;
        if (mActiveWatcherMap.containsKey(rejectedWatcherUri)) {
            rejectedWatcher = mActiveWatcherMap.get(rejectedWatcherUri);
        }
        if (rejectedWatcher != null) {
            rejectedWatcher.status = "active";
            Watcherinfo.WatcherInfoEventState watcherInfoEventState = new Watcherinfo.WatcherInfoEventState();
            Watcherinfo.WatcherList wl = new Watcherinfo.WatcherList();
            wl.watchers = new Watcherinfo.Watcher[1];
            wl.watchers[0] = rejectedWatcher;
            watcherInfoEventState.watcherInformation = new Watcherinfo.WatcherInformation();
            watcherInfoEventState.watcherInformation.watcherLists = new Watcherinfo.WatcherList[1];
            watcherInfoEventState.watcherInformation.watcherLists[0] = wl;
        }
    }

    @Override
    public void attachObserver(IPresenceWatcherSubsObserver observer) {
        m_observableAdapter.attachObserver(observer);
    }

    @Override
    public void detachObserver(IPresenceWatcherSubsObserver observer) {
        m_observableAdapter.detachObserver(observer);
    }

    @Override
    public void notifyObserver(INotificationAction<IPresenceWatcherSubsObserver> action) {
        m_observableAdapter.notifyObserver(action);
    }

    @Override
    public void onPrimaryAccountChanged(Account primaryAccount) {
    }

    /**
     * Only SIP accounts with both presence watcher and personal address book settings enabled and
     * a non-empty nickname take part; statuses other than Registered and Unregistered are ignored.
     */
    @Override
    public void onAccountStatusChanged(Account account) {
        if (account.getType() == EAccountType.Sip
                && account.getBool(EAccSetting.GenbandAccEnablePresenceWatcher)
                && account.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook)
                && !TextUtils.isEmpty(account.getStr(EAccSetting.Nickname))) {
            if (account.getAccountStatus() == EAccountStatus.Registered)
                startPresenceWatcherSubscription(account);
            else if (account.getAccountStatus() == EAccountStatus.Unregistered)
                stopPresenceWatcherSubscription();
        }
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail accountVM) {
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo accountChanges) {
    }

    @Override
    public void onError(SipWatcherInfo sipWatcherInfo,
                        Watcherinfo.WatcherInfoEvents.ErrorEvent errorEvent) {
        Log.d(LOG_TAG, "onError");
    }

    /**
     * Parses the first watcher list of the notification, maps its resource to an account, then
     * diffs it against the known watchers into three lists: new, removed and changed status. Those
     * lists are then applied to the buddy requests.
     */
    @Override
    public void onIncomingWatcherInfo(SipWatcherInfo sipWatcherInfo,
                                      Watcherinfo.WatcherInfoEvents.IncomingWatcherInfoEvent incomingWatcherInfoEvent) {

        Log.d(LOG_TAG, "onIncomingWatcherInfo");
        Watcherinfo.WatcherList incomingWl = null;
        ConcurrentHashMap<String, Watcherinfo.Watcher> incomingWatcherMap = new ConcurrentHashMap<>();
        ArrayList<Watcherinfo.Watcher> newBuddyRequestList = new ArrayList<>();
        ArrayList<Watcherinfo.Watcher> removedBuddyRequestList = new ArrayList<>();
        ArrayList<Watcherinfo.Watcher> uidChangedBuddyRequestList = new ArrayList<>();
        Account receivingAccount = null;
        String watcherState = "";
        // Any failure while reading the nested event fields, such as a null part or an empty
        // watcherLists array, is logged and treated as no account, which ends the handler.
        try {
            incomingWl = incomingWatcherInfoEvent.watcherInfoEventState.watcherInformation.watcherLists[0];
            watcherState = incomingWatcherInfoEvent.watcherInfoEventState.watcherInformation.state;
            if (incomingWl != null && incomingWl.resource != null) {
                receivingAccount = getAccountFromUri(incomingWl.resource);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "WatcherList not found!");
            receivingAccount = null;
        }

        if (receivingAccount == null) {
            Log.d(LOG_TAG, "Unexpected case account not found");
            return;
        }
        // When the same watcher URI appears twice, the later entry wins in the map.
        if (incomingWl != null && incomingWl.watchers.length != 0) {
            for (Watcherinfo.Watcher watcherItem : incomingWl.watchers) {
                incomingWatcherMap.put(watcherItem.watcherURI, watcherItem);
            }
        }

        // Any state other than "full" or "partial", including the empty default, leaves the map
        // unchanged and queues nothing.
        if (watcherState.equals("full")) {
            Log.d("LOG_TAG", "Full Watcher List Arrived!");
            Set<String> existingBothUri = new HashSet<>();
            existingBothUri.addAll(incomingWatcherMap.keySet());
            existingBothUri.addAll(mActiveWatcherMap.keySet());
            for (String watcherUri : existingBothUri) {
                // A URI seen only in the incoming list is queued as a new request only if its
                // status is "pending"; the log line below runs either way.
                if (incomingWatcherMap.containsKey(watcherUri) && !mActiveWatcherMap.containsKey(watcherUri)) {
                    Watcherinfo.Watcher newItem = incomingWatcherMap.get(watcherUri);
                    if (newItem.status.equals("pending"))
                        newBuddyRequestList.add(newItem);
                    Log.d(LOG_TAG, "New Buddy Request: " + watcherUri);

                } else if (!incomingWatcherMap.containsKey(watcherUri) && mActiveWatcherMap.containsKey(watcherUri)) {
                    // A URI known before but missing from the full list counts as a removed
                    // request.
                    Log.d(LOG_TAG, "Removed Buddy Request: " + watcherUri);
                    Watcherinfo.Watcher removedWatcherItem = mActiveWatcherMap.get(watcherUri);
                    removedBuddyRequestList.add(removedWatcherItem);

                } else if (incomingWatcherMap.containsKey(watcherUri) && mActiveWatcherMap.containsKey(watcherUri)) {
                    // A URI present in both lists is compared by status string only.
                    Watcherinfo.Watcher inComingWatcherItem = incomingWatcherMap.get(watcherUri);
                    Watcherinfo.Watcher existingActiveWatcherItem = mActiveWatcherMap.get(watcherUri);
                    if (!inComingWatcherItem.status.equals(existingActiveWatcherItem.status)) {
                        // The incoming item is queued, so the pending check below tests the
                        // watcher's new status. A request is withdrawn only when a watcher
                        // changes to a status other than pending.
                        uidChangedBuddyRequestList.add(inComingWatcherItem);
                    }
                }
            }
            // After the diff, the incoming map becomes the known set, so any URI missing from the
            // full list is forgotten.
            mActiveWatcherMap = incomingWatcherMap;
        } else if (watcherState.equals("partial")) {
            // Partial lists carry only changes, so each entry's event decides whether it is added
            // or removed.
            Log.d("LOG_TAG", "Partial Watcher List Arrived!");
            for (Watcherinfo.Watcher watcherItem : incomingWatcherMap.values()) {
                Log.d("LOG_TAG", "Watcher: " + watcherItem.watcherURI + " Event: " + watcherItem.event);
                // A "subscribe" event for a watcher that is already known is ignored, and events
                // not listed here are ignored too.
                switch (watcherItem.event) {
                    case "subscribe":
                        if (!mActiveWatcherMap.containsKey(watcherItem.watcherURI)) {
                            mActiveWatcherMap.put(watcherItem.watcherURI, watcherItem);
                            if (watcherItem.status.equals("pending"))
                                newBuddyRequestList.add(watcherItem);
                        }
                        break;
                    // Each of these events removes a known watcher and withdraws its request.
                    case "rejected":
                    case "approved":
                    case "deactivated":
                    case "timeout":
                    case "giveup":
                    case "probation":
                        if (mActiveWatcherMap.containsKey(watcherItem.watcherURI)) {
                            removedBuddyRequestList.add(mActiveWatcherMap.get(watcherItem.watcherURI));
                            mActiveWatcherMap.remove(watcherItem.watcherURI);
                        }
                        break;
                }
            }
        }

        // notify added buddy requests
        int remainingItems = 0;
        // Counts the new requests that are not already present so that only the last one added
        // passes true. For example, with three new watchers of which one already has a request,
        // the count is 2. The first add decrements it to 1 and passes false, and the second
        // decrements it to 0 and passes true.
        for (Watcherinfo.Watcher watcherItem : newBuddyRequestList) {
            if (!buddyRequestExists(watcherItem.watcherURI)) remainingItems++;
        }
        if (remainingItems > 0) {
            for (Watcherinfo.Watcher watcherItem : newBuddyRequestList) {
                if (!buddyRequestExists(watcherItem.watcherURI)) {
                    BuddyRequest newBuddyRequest = new BuddyRequest(watcherItem.watcherURI,
                            watcherItem.displayName, receivingAccount.getStr(EAccSetting.Nickname),
                            IBuddyRequest.EBuddyRequestType.Genband, true);
                    if (--remainingItems > 0)
                        mPresenceCtrl.addNewBuddyRequest(newBuddyRequest, false);
                    else mPresenceCtrl.addNewBuddyRequest(newBuddyRequest, true);
                }
            }
        }

        // removed request list
        if (removedBuddyRequestList.size() > 0) {
            // A request is removed only if one with the exact watcher URI exists in the list.
            for (Watcherinfo.Watcher watcherItem : removedBuddyRequestList) {
                if (buddyRequestExists(watcherItem.watcherURI)) {
                    BuddyRequest bry = getBuddyRequestByUri(watcherItem.watcherURI);
                    if (bry != null) mPresenceCtrl.removeRequestFromList(bry);
                }
            }
        }

        // changed status list
        if (uidChangedBuddyRequestList.size() > 0) {
            // Status changes withdraw a request unless the new status is still "pending".
            for (Watcherinfo.Watcher watcherItem : uidChangedBuddyRequestList) {
                if (buddyRequestExists(watcherItem.watcherURI) && !watcherItem.status.equals("pending")) {
                    BuddyRequest bry = getBuddyRequestByUri(watcherItem.watcherURI);
                    if (bry != null) mPresenceCtrl.removeRequestFromList(bry);
                }
            }
        }
    }

    /**
     * This callback and the failure, success, ended and state-changed callbacks below only log.
     */
    @Override
    public void onNewSubscription(SipWatcherInfo sipWatcherInfo,
                                  Watcherinfo.WatcherInfoEvents.NewSubscriptionEvent newSubscriptionEvent) {
        Log.d(LOG_TAG, "onNewSubscription");
    }

    @Override
    public void onNotifyWatcherInfoFailure(SipWatcherInfo sipWatcherInfo,
                                           Watcherinfo.WatcherInfoEvents.NotifyWatcherInfoFailureEvent notifyWatcherInfoFailureEvent) {
        Log.d(LOG_TAG, "onNotifyWatcherInfoFailure");
    }

    @Override
    public void onNotifyWatcherInfoSuccess(SipWatcherInfo sipWatcherInfo,
                                           Watcherinfo.WatcherInfoEvents.NotifyWatcherInfoSuccessEvent notifyWatcherInfoSuccessEvent) {
        Log.d(LOG_TAG, "onNotifyWatcherInfoSuccess");
    }

    @Override
    public void onSubscriptionEnded(SipWatcherInfo sipWatcherInfo,
                                    Watcherinfo.WatcherInfoEvents.SubscriptionEndedEvent subscriptionEndedEvent) {
        Log.d(LOG_TAG, "onSubscriptionEnded");
    }

    @Override
    public void onSubscriptionStateChanged(SipWatcherInfo sipWatcherInfo,
                                           Watcherinfo.WatcherInfoEvents.SubscriptionStateChangedEvent subscriptionStateChangedEvent) {
        Log.d(LOG_TAG, "onSubscriptionStateChanged");
    }

    /**
     * Trims the URI, then adds the "sip:" prefix unless it is already there; the prefix check is
     * case-sensitive.
     */
    private String fixOutgoingUri(String candidateUri) {
        candidateUri = candidateUri.trim();
        if (!candidateUri.startsWith("sip:"))
            return "sip:" + candidateUri;

        else return candidateUri;
    }

    /**
     * Linear scan of the request list by exact URI string equality, so a URI with and without the
     * "sip:" prefix would not match.
     */
    private boolean buddyRequestExists(String address) {
        List<BuddyRequest> buddyRequestsList = mPresenceCtrl.getBuddyRequestsList(IBuddyRequest.EBuddyRequestType.Genband);
        for (BuddyRequest buddyRequest : buddyRequestsList) {
            if (buddyRequest.getUri().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as buddyRequestExists, but it returns the first match, or null when none matches.
     */
    private BuddyRequest getBuddyRequestByUri(String uri) {
        BuddyRequest bru = null;
        List<BuddyRequest> buddyRequestsList = mPresenceCtrl.getBuddyRequestsList(IBuddyRequest.EBuddyRequestType.Genband);
        for (BuddyRequest buddyRequest : buddyRequestsList) {
            if (buddyRequest.getUri().equals(uri)) {
                bru = buddyRequest;
                break;
            }
        }
        return bru;
    }

    /**
     * Matches only on the domain part of the URI and returns the first account whose Domain
     * setting is equal, whatever its type; it returns null when the URI has no domain or no
     * account matches.
     */
    private Account getAccountFromUri(String uri) {
        IImCtrlEvents.SplittedAddress jid = new IImCtrlEvents.SplittedAddress(uri);
        if (jid.hasDomain()) {
            for (Account account : Controllers.get().accounts.getAccounts()) {
                if (TextUtils.equals(account.getStr(EAccSetting.Domain), jid.Domain)) {
                    return account;
                }
            }
        }
        return null;
    }
}

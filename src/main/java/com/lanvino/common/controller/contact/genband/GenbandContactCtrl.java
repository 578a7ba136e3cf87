/*
 * Keeps one merged friends list, built from a server-side personal address book and from the buddy
 * controller, runs SIP presence subscriptions for those friends, and serves global directory
 * searches. When a SIP account registers while provisioning is LoggedIn, onAccountStatusChanged
 * creates the SipGenbandSopiApi client and subscribes it to the address book. Each
 * onPersonalAddressBookUpdated event starts a worker that runs reloadPabsData, which compares the
 * entries with mPabMap and fills the pending subscribe and unsubscribe maps. It then asks
 * reloadBuddyList to rebuild mFriendsMap on the main thread from mPabMap plus the buddies.
 * Synchronized methods run address-book edits and subscription batches one at a time, and UI
 * refreshes go through mRefreshFriendsRunnable on the main thread.
 */
package com.lanvino.common.controller.contact.genband;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.IPresenceWatcherSubsObserver;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.sdkwrapper.PresenceWatcherSubsClient;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.GenbandUtils;
import com.lanvino.common.util.genband.PabAvatarCache;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipGenbandSopiApi;
import com.rendator.sdk.SipPresenceCfgApi;
import com.rendator.sdk.handler.SipGenbandSopiHandler;
import com.rendator.sdk.pb.Genbandsopi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as the controller, as its own events interface (getEvents returns this), and as the
 * observer or callback handler for accounts, buddies, presence, provisioning, presence watchers
 * and the Sopi API, so all of that state lives in the fields below.
 */
public class GenbandContactCtrl extends RCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> implements
        IAccountsCtrlObserver, IBuddyCtrlObserver, IGenbandContactCtrlEvents, IPresenceCtrlObserver,
        IProvisioningCtrlObserver, IPresenceWatcherSubsObserver, SipGenbandSopiHandler {
    /**
     * Static and shared by every instance. initSubscription sets it to true when an account has a
     * presence list URI, and nothing in this class sets it back to false. While it is true,
     * initSubscription keeps a contact's existing Presence instead of creating a new offline one.
     */
    public static boolean PRESENCE_LIST_ENABLED = false;

    private final static String LOG_TAG = GenbandContactCtrl.class.getSimpleName();
    // genband sopi server
    private SipGenbandSopiApi mSopiApi;

    /**
     * Client handle returned by createClient in setGenbandSubscription. It starts at the int
     * default 0 and is set to -1 only in onDestroyCtrl. The service methods check it together with
     * mSopiApi before they call the API.
     */
    private int mSopiHandle;
    // all friends list from pab service
    private ConcurrentHashMap<String, GenbandContactDataObject> mPabMap;

    // all friends list - pab and buddy, with removed duplicates (use similar name field to
    // detect same record in Gab and Pab)
    private ConcurrentHashMap<String, GenbandContactDataObject> mFriendsMap;

    // friends waiting to be subscribed
    private ConcurrentHashMap<String, GenbandContactDataObject> mFriendsToSubscribe;
    // friends waiting to be unsubscribed
    private ConcurrentHashMap<String, GenbandContactDataObject> mFriendsToUnSubscribe;
    /**
     * Set when a SIP account registers while provisioning is LoggedIn, and cleared by
     * accountDisconnected. Its Nickname is the account id stamped on new and converted entries.
     * The edit and event handlers stop early while it is null.
     */
    private Account mGenbandAccount;
    // directory search query
    private String mDirectorySearchString;
    // friends search query
    private String mFriendsSearchString;

    private IController mController;
    private IAccountsCtrlActions mAccountsCtrl; // Accounts controller - taken at start.
    private IBuddyCtrlEvents mBuddyCtrl; // Buddy controller - taken at start.
    private IPresenceCtrlEvents mPresenceCtrl; // presence controller - taken at start.
    /**
     * Receives buddiesUpdated calls with the added, deleted and changed buddy lists whenever PAB
     * entries change.
     */
    private IImCtrlEvents mImCtrl;
    /**
     * Obtained only when the genband setting is enabled in onStartCtrl, so it stays null
     * otherwise. It is also null when getInstance returns nothing.
     */
    private PresenceWatcherSubsClient mPresenceWatcherSubs;
    private ISettingsCtrlActions mSettingsCtrl;

    /**
     * Used only to show a Toast from onError.
     */
    private Context mContext;
    // search result list from directory service
    private ArrayList<GenbandContactDataObject> mDirectorySearchData;

    /**
     * Set when a directory query is sent, and cleared either by a result whose query matches the
     * current search string or by onError.
     */
    private boolean mDirectorySearchInProgress;
    // in pab and loaded from service
    private boolean mPabFriendsInitialised;

    // account max subscs
    private int mAccMaxSubsc;

    /**
     * Counts SIP presence subscriptions that were really made. It goes up only after a successful
     * sipSubscribe and down when a counted subscription is removed. initSubscription and
     * deleteAddrBookEntry compare it with mAccMaxSubsc. Registration, a first PAB load and
     * cleanFriendList reset it to 0.
     */
    private AtomicInteger mPresenceSubscrCounter = new AtomicInteger(0);

    /**
     * Non-null while a loadPabsData worker is pending, and onPersonalAddressBookUpdated ignores
     * events during that time. It is cleared on the main thread when reloadPabsData posts its
     * completion, which happens before that worker has finished its subscription batch.
     */
    private Thread mLoadingFriendsCdThread; // loading contact detailed info thread.

    /**
     * Checked inside the subscription and unsubscription loops so they can stop early.
     * reloadPabsData resets it to false before it starts its own batch.
     */
    private boolean mBatchSubscribeToStop;

    /**
     * Set to true once unsubscribeFriendList starts its worker. It is set to false again by
     * subscribeFriendList and at the end of reloadPabsData.
     */
    private boolean mAllFriendsUnsubscribedInBackground;

    /**
     * True while a batch subscription runs, so onRemoteEndPresenceChanged does not post a refresh
     * for every presence change. subscribeGdoList lowers it during each 500 ms pause.
     */
    private boolean mPreventRefresh;

    /**
     * Set to true inside the buddy loader thread and to false on the main thread after the merge,
     * so reloadBuddyList does not start a second loader while one is running.
     */
    private boolean mReloadBuddyListThreadRunning;

    private GbFriendDataProvider mFriendDataProvider;
    private GbDirectoryDataProvider mDirectoryDataProvider;

    /**
     * Last provisioning login state. A SIP registration sets up the client only while this is
     * LoggedIn.
     */
    private EProvisioningLoginState mLoginState;

    /**
     * Read from the account settings on each registration. It gates PAB subscription, PAB event
     * handling, friend subscription and the loaded or loading flags.
     */
    private boolean mFriendsEnabled;

    /**
     * Read from the account settings on each registration. setDirectorySearchString ignores
     * queries while it is false.
     */
    private boolean mDirectoryEnabled;

    /**
     * Moves from Uninitialised to InProgress on the first PAB event, and to Finished when
     * reloadPabsData posts its completion. Registration and cleanFriendList set it back to
     * Uninitialised. isFirstLoadingFriends reports the InProgress state.
     */
    private FirstLoadingFriendsStatusType mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.Uninitialised;

    private enum FirstLoadingFriendsStatusType
    {
        Uninitialised,
        InProgress,
        Finished
    }

    /**
     * Chooses which friends getFriendsList_ returns to the data provider. ALL returns every
     * friend, ONLINE returns friends with a known non-offline presence, and any other value, such
     * as REQUESTS, returns an empty list.
     */
    private EFriendFilterType mFriendFilterType;

    // Used to limit the refresh rate of the contact list GUI
    private AtomicBoolean friendsShouldBeUpdated = new AtomicBoolean();
    /**
     * Records whether contacts, and not only presence, changed since the last refresh. It decides
     * which observer callback mRefreshFriendsRunnable fires.
     */
    private AtomicBoolean friendsListChanged = new AtomicBoolean();
    /**
     * While true, fireOnFriendsContactListUpdated only marks an update as pending instead of
     * posting a refresh. refreshFriendsListAndDelayCheck sets it and delayedCheckForFriendsUpdate
     * clears it.
     */
    private AtomicBoolean isFriendsUpdateDelayed = new AtomicBoolean();

    /**
     * Main-thread refresh. It clears the pending flag first, so a delayed check that runs
     * afterwards does not repeat this work. If contacts changed, it rebuilds the provider list and
     * fires onFriendsContactListUpdated. Otherwise it fires only
     * onFriendsContactListPresenceChanged, so observers can skip rebuilding the list.
     */
    private Runnable mRefreshFriendsRunnable = new Runnable() {
        @Override
        public void run() {
            friendsShouldBeUpdated.set(false);

            if (friendsListChanged.get()) {
                friendsListChanged.set(false);
                mFriendDataProvider.updateList();

                notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
                    @Override
                    public void execute(IGenbandContactCtrlObserver observer) {
                        observer.onFriendsContactListUpdated();
                    }
                });
            } else {
                notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
                    @Override
                    public void execute(IGenbandContactCtrlObserver observer) {
                        observer.onFriendsContactListPresenceChanged();
                    }
                });
            }
        }
    };

    /**
     * Runs 300 ms after refreshFriendsListAndDelayCheck. It opens the gate again, and if updates
     * arrived during the window it refreshes once more and starts a new window. For example, ten
     * presence changes within 300 ms become one refresh at the start of the window and one at its
     * end.
     */
    private Runnable delayedCheckForFriendsUpdate = new Runnable() {
        @Override
        public void run() {
            isFriendsUpdateDelayed.set(false);

            if (friendsShouldBeUpdated.get()) {
                refreshFriendsListAndDelayCheck();
            }
        }
    };
    private String errorMessage;

    /**
     * Builds the provider's list from mFriendsMap under mFriendFilterType. For example, with
     * ONLINE, a friend whose presence is null or offline or unknown is left out. The list is
     * always a new copy sorted by the contact's natural order, so callers can hold it while the
     * map changes.
     */
    private List<GenbandContactDataObject> getFriendsList_() {
        List<GenbandContactDataObject> list;
        if (mFriendFilterType == EFriendFilterType.ALL) {
            list = new ArrayList<>(mFriendsMap.values());
        } else if (mFriendFilterType == EFriendFilterType.ONLINE) {
            list = new ArrayList<>();
            for (GenbandContactDataObject contactDataObject : mFriendsMap.values()) {
                Presence p = contactDataObject.getPresence();
                if (p != null && !Presence.isOfflineOrUnknown(p.getStatus())) {
                    list.add(contactDataObject);
                }
            }
        } else {
            list = new ArrayList<>();
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Adapter-facing source of friends that is also its own android Filter. mFriendsList holds
     * either the full filtered list or the result of the last text filter. Items are read by
     * position from that list.
     */
    public class GbFriendDataProvider extends Filter implements Filterable,
            IFilterableSimpleDataProvider<GenbandContactDataObject>
    {

        /**
         * Filled at construction from mFriendsMap and mFriendFilterType. For that reason
         * onStartCtrl must set both before it creates this provider.
         */
        private List<GenbandContactDataObject> mFriendsList = getListForProvider();

        /**
         * Last text constraint. updateList applies it again, so a refreshed list keeps the user's
         * filter.
         */
        private CharSequence mlastFilter = "";

        @Override
        public Filter getFilter() {
            return this;
        }

        @Override
        public void clean() {
        }

        @Override
        public GenbandContactDataObject getItemAt(int position)
        {
            return mFriendsList.get(position);
        }

        @Override
        public int getItemsCount()
        {
            return mFriendsList.size();
        }

        /**
         * With no text filter, the list is rebuilt at once. With a filter, filtering runs again
         * asynchronously, and mFriendsList changes only later in publishResults.
         */
        public void updateList() {
            if (TextUtils.isEmpty(mlastFilter)) {
                mFriendsList = getListForProvider();
            } else {
                getFilter().filter(mlastFilter);
            }
        }

        private List<GenbandContactDataObject> getListForProvider()
        {
            return getFriendsList_();
        }

        /**
         * Runs on the Filter worker thread. The constraint is lower-cased and split on single
         * whitespace characters, and an item is kept only if every non-empty token matches its
         * first name, last name or name. For example, "ann le" keeps "Ann Lee" but drops "Ann
         * Smith". A constraint made only of spaces has no non-empty token, so it yields no items.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            mlastFilter = constraint;

            FilterResults results;
            // A null result marks the empty constraint. publishResults then reloads the full list
            // and does not read results.
            if (constraint.length() == 0) {
                results = null;
            } else {
                final List<GenbandContactDataObject> filtered = new ArrayList<>();

                final String[] subStrings = constraint.toString().toLowerCase().split("\\s");

                // The label lets a failed token skip the whole item at once, without checking the
                // remaining tokens.
                itemLoop:
                for (GenbandContactDataObject item : getListForProvider()) {
                    boolean anySubStringMatched = false;

                    for (String subString : subStrings) {
                        if (!TextUtils.isEmpty(subString)) {

                            if (!isMatchingFilter(item, subString)) {
                                continue itemLoop;
                            }

                            anySubStringMatched = true;
                        }
                    }

                    if (anySubStringMatched) {
                        filtered.add(item);
                    }
                }

                results = new FilterResults();
                results.values = filtered;
                results.count = filtered.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. It swaps in the filtered list and tells observers that the
            // list content changed.
            if (constraint.length() == 0) {
                mFriendsList = getListForProvider();
            } else {
                mFriendsList = (List<GenbandContactDataObject>) results.values;
            }

            notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
                @Override
                public void execute(IGenbandContactCtrlObserver observer) {
                    observer.onFriendsContactListUpdated();
                }
            });
        }
    }

    /**
     * The constraint comes in already lower-cased. Each field is lower-cased with the default
     * locale and tested as a substring, and null fields never match.
     */
    private boolean isMatchingFilter(GenbandContactDataObject item, String constraint) {
        return item.getFirstName() != null && item.getFirstName().toLowerCase().contains(constraint)
                || item.getLastName() != null && item.getLastName().toLowerCase().contains(constraint)
                || item.getName() != null && item.getName().toLowerCase().contains(constraint);
    }

    /**
     * Gives the adapter a snapshot of the directory search results. getFilter returns null, so
     * these results are never filtered on the client.
     */
    public class GbDirectoryDataProvider implements IFilterableSimpleDataProvider<GenbandContactDataObject>
    {
        private List<GenbandContactDataObject> mSearchList = getListForProvider();


        @Override
        public Filter getFilter() {
            return null;
        }

        @Override
        public void clean() {
        }

        @Override
        public GenbandContactDataObject getItemAt(int position)
        {
            return mSearchList.get(position);
        }

        /**
         * Get count of search list items
         * @return total count
         */
        @Override
        public int getItemsCount()
        {
            return mSearchList.size();
        }

        public void updateList() {
            mSearchList = getListForProvider();
        }

        /**
         * Copy search list items into a new list, and return the new list
         * @return search list items
         */
        private List<GenbandContactDataObject> getListForProvider()
        {
            // Copies the list element by element, so a later clear or replacement of
            // mDirectorySearchData does not change what the adapter indexes until updateList runs
            // again.
            List<GenbandContactDataObject> searchList = new ArrayList<>();
            for (int i = 0; i < getDirectorySearchList().size(); i++)
            {
                searchList.add(getDirectorySearchList().get(i));
            }
            return searchList;
        }

    }

    /**
     * Takes the collaborator interfaces from the controller, and attaches this object as an
     * observer only when the genband setting is on. The maps and the filter type are set before
     * the two providers are created, because the provider field initializers read them.
     */
    @Override
    public void onStartCtrl(IController controller, Context context)
    {
        mController = controller;
        mContext = context;

        mAccountsCtrl = mController.getAccountsCtrl().getEvents();
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        mBuddyCtrl = mController.getBuddyCtrl().getEvents();
        mPresenceCtrl = mController.getPresenceCtrl().getEvents();
        mImCtrl = mController.getImCtrl().getEvents();

        // With the genband setting off, no events reach this controller. Only the empty maps and
        // providers are created.
        if (mSettingsCtrl.genbandEnabled()) {
            mController.getPresenceCtrl().getObservable().attachObserver(this);
            mController.getAccountsCtrl().getObservable().attachObserver(this);
            mController.getProvisioningCtrl().getObservable().attachObserver(this);
            mController.getBuddyCtrl().getObservable().attachObserver(this);

            mPresenceWatcherSubs = PresenceWatcherSubsClient.getInstance(mController);
            if (mPresenceWatcherSubs != null)
                mPresenceWatcherSubs.attachObserver(this);
            else
                Log.e(LOG_TAG, "Failed to get instace of PresenceWatcherSubsClient");
        }

        mPabMap = new ConcurrentHashMap<>();
        mFriendsMap = new ConcurrentHashMap<>();
        mFriendsToSubscribe = new ConcurrentHashMap<>();
        mFriendsToUnSubscribe = new ConcurrentHashMap<>();
        mDirectorySearchData = new ArrayList<>();
        mFriendFilterType = EFriendFilterType.ALL;
        // Must come after mFriendsMap and mFriendFilterType are set, because GbFriendDataProvider
        // builds its first list during construction.
        mFriendDataProvider = new GbFriendDataProvider();
        mDirectoryDataProvider = new GbDirectoryDataProvider();
    }

    @Override
    public void onReadyCtrl()
    {
    }

    /**
     * Frees the API client and marks the handle -1, so the service methods stop calling the API.
     * It then detaches the same observers that onStartCtrl attached, and clears the PAB and friend
     * maps.
     */
    @Override
    public void onDestroyCtrl()
    {
        if (mSettingsCtrl.genbandEnabled()) {
            if (mSopiApi != null)
                mSopiApi.destroy(mSopiHandle);
            mSopiApi = null;
            mSopiHandle = -1;

            mController.getPresenceCtrl().getObservable().detachObserver(this);
            mController.getAccountsCtrl().getObservable().detachObserver(this);
            mController.getProvisioningCtrl().getObservable().detachObserver(this);
            mController.getBuddyCtrl().getObservable().detachObserver(this);
            if (mPresenceWatcherSubs != null)
                mPresenceWatcherSubs.detachObserver(this);
        }

        mPabMap.clear();
        mFriendsMap.clear();
    }


    /* Account OBSERVER sync------------- */
    @Override
    public void onAccountsChanged(AccountsChangeInfo info)
    {
    }

    @Override
    public void onPrimaryAccountChanged(Account acc)
    {
    }

    /**
     * Handles SIP accounts only. A registration while LoggedIn resets the friend state, reads the
     * PAB and directory flags, creates the client the first time, registers this handler once, and
     * subscribes to the address book when friends are enabled. Unregistered, Disabled,
     * Deregistered and RegistrationFailed all go through accountDisconnected. Disabled also clears
     * the avatar cache.
     */
    @Override
    public void onAccountStatusChanged(Account acc)
    {
        Log.d(LOG_TAG, "onAccountStatusChanged " + acc.getAccountStatus().toString());
        if (acc.getType() == EAccountType.Sip)
        {
            if (acc.getAccountStatus().isRegistered() && mLoginState == EProvisioningLoginState.LoggedIn) {
                Log.d(LOG_TAG, "onAccountStatusChanged primary account " + acc.getStr(EAccSetting.Nickname) + " registered");
                mGenbandAccount = acc;
                // Marks the PAB as not yet loaded, so the next address book event goes through the
                // first-load branch of reloadPabsData and subscribes every entry.
                mPabFriendsInitialised = false;
                mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.Uninitialised;
                mPresenceSubscrCounter.set(0);
                mFriendsEnabled = acc.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
                mDirectoryEnabled = acc.getBool(EAccSetting.GenbandAccEnableGlobalDirectorySearch);
                // Sets the cap on presence subscriptions that initSubscription and
                // deleteAddrBookEntry compare with mPresenceSubscrCounter.
                mAccMaxSubsc = 99999;
                SipAccount sipAcc = SipStackManager.getInstance().getRegistrationManager().getSipAccount(acc);
                // The client is created only while mSopiApi is null. Later registrations reuse it
                // with the credentials and server it was created with, until onDestroyCtrl clears
                // it.
                if (mSopiApi == null)
                    setGenbandSubscription(sipAcc, acc);
                // accountDisconnected removes the handler, so it must be added again on each
                // registration. The contains check stops duplicates that would deliver each event
                // twice.
                if (!mSopiApi.getHandlers().contains(this))
                    mSopiApi.addHandler(this);
                if (mFriendsEnabled)
                {
                    // Subscribes the client to the address book for this SIP account's handle.
                    // Address book events then reach onPersonalAddressBookUpdated.
                    mSopiApi.subscribe(mSopiHandle, sipAcc.handle());
                    SipPresenceCfgApi presenceCfg = SipPresenceCfgApi.get(PhoneHolder.get());
                    if (presenceCfg != null)
                        presenceCfg.setSipPresenceModel(1);
                }
            } else if (
                    acc.getAccountStatus() == EAccountStatus.Unregistered ||
                            acc.getAccountStatus() == EAccountStatus.Disabled ||
                            acc.getAccountStatus() == EAccountStatus.Deregistered ||
                            acc.getAccountStatus() == EAccountStatus.RegistrationFailed
                    )
            {
                accountDisconnected();
            }
            // Runs in addition to the disconnect branch above, so that disabling the account also
            // drops the cached avatars.
            if (acc.getAccountStatus() == EAccountStatus.Disabled)
                PabAvatarCache.clearCache();
        }
    }

    /**
     * Forgets the account, ends friend subscriptions, drops every non-XMPP friend and every PAB
     * entry, refreshes the UI, and finally unsubscribes the client and removes this handler from
     * it.
     */
    private void accountDisconnected()
    {
        mGenbandAccount = null;
        // Must run before cleanFriendList. It copies mFriendsMap into mFriendsToUnSubscribe at
        // once, so the worker it starts still sees the contacts after the next line clears the
        // map.
        unsubscribeFriendList(false);
        cleanFriendList(true);
        refreshFrendListNow();
        if (mSopiApi != null)
        {
            mSopiApi.unsubscribe(mSopiHandle);
            if (mSopiApi.getHandlers().contains(this))
                mSopiApi.removeHandler(this);
        }
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail vm)
    {
    }

    /* --- Buddies OBSERVER async--------- */

    @Override
    public void onBuddyListUpdated()
    {
        // A buddy list change rebuilds mFriendsMap, because buddies overwrite PAB entries that
        // have the same key.
        if (mSettingsCtrl.genbandEnabled())
            reloadBuddyList();
    }

    @Override
    public void onBuddyPresenceChanged(Presence p)
    {
    }

    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType oldFilterType)
    {
    }

    /**
     * Pending requests switch the filter to REQUESTS. With no requests and no buddies it goes back
     * to ALL, and otherwise it is left alone. For example, 0 requests and 3 buddies keep the
     * current filter.
     */
    @Override
    public void onBuddyRequestNumberChanged(int requestsCount, int buddiesCount)
    {
        if (requestsCount > 0)
            setFriendFilterType(EFriendFilterType.REQUESTS);
        else
        if (buddiesCount == 0) // reset filter type to ALL
            setFriendFilterType(EFriendFilterType.ALL);
    }


    /*-----------CONTROLLER INTERFACE-----------*/

    @Override
    public ArrayList<GenbandContactDataObject> getContactByAddress(String primaryContact,
                                                        String accNickName) {
        // Searches mFriendsMap, which holds both PAB entries and buddies, by exact primary contact
        // and account.
        return getGContactByAddress(mFriendsMap, primaryContact, accNickName);
    }

    @Override
    public ArrayList<GenbandContactDataObject> getContactByAddressAndPhone(String phone, String accNickName)
    {
        return getGContactByAddressAndPhone(mFriendsMap, phone, accNickName);
    }

    @Override
    public GenbandContactDataObject getContactByNickname(String contactNick, String accNickName) {
        return getGContactByNickname(mFriendsMap, contactNick, accNickName);
    }

    @Override
    public List<GenbandContactDataObject> getFriendsList() {
        return getFriendsList(true, false);
    }

    @Override
    public List<GenbandContactDataObject> getFriendsIgnoreSearchList()
    {
        return getFriendsList(true, true);
    }

    @Override
    public List<GenbandContactDataObject> getFriendsOnlineList() {
        return getFriendsList(false, false);
    }

    /**
     * offline=true keeps every friend, and false drops friends whose presence is null, offline or
     * unknown. The search string applies only when it is set and ignoreSearch is false. For
     * example, (false, false) with search "an" returns online friends whose first, last or display
     * name contains "an". The result is always a new sorted list.
     */
    private List<GenbandContactDataObject> getFriendsList(boolean offline, boolean ignoreSearch)
    {
        List<GenbandContactDataObject> fList;
        // filter friends only if search string is set
        if (ignoreSearch || TextUtils.isEmpty(mFriendsSearchString))
        {
            if (offline)
                fList = new ArrayList<GenbandContactDataObject>(mFriendsMap.values());
            else {
                // filter offline users

                fList = new ArrayList<>();
                for (GenbandContactDataObject contactDataObject : mFriendsMap.values()) {
                    Presence p = contactDataObject.getPresence();
                    if (p != null && !Presence.isOfflineOrUnknown(p.getStatus())) {
                        fList.add(contactDataObject);
                    }
                }

            }
        }
        else
        {
            fList = new ArrayList<>();
            for (GenbandContactDataObject aMFriendsMap : mFriendsMap.values())
            {
                if (!offline)
                {
                    Presence presence = aMFriendsMap.getPresence();
                    if (presence == null || Presence.isOfflineOrUnknown(presence.getStatus()))
                        continue;
                }
                if (isMatchingSearchedFilter(aMFriendsMap))
                    fList.add(aMFriendsMap);
            }

        }
        Collections.sort(fList);
        return fList;
    }

    // TODO: consider search also phones and sip addresses
    private boolean isMatchingSearchedFilter(GenbandContactDataObject friend) {
        // Unlike the provider filter, this matches the whole search string as one substring,
        // lower-cased with Locale.US, so "ann lee" does not match a first name of "Ann" alone. The
        // caller makes sure mFriendsSearchString is non-empty before calling.
        return (friend.getFirstName() != null && friend.getFirstName().toLowerCase(Locale.US).contains(mFriendsSearchString.toLowerCase(Locale.US)))
                || (friend.getLastName() != null && friend.getLastName().toLowerCase(Locale.US).contains(mFriendsSearchString.toLowerCase(Locale.US)))
                || (friend.getName() != null && friend.getName().toLowerCase(Locale.US).contains(mFriendsSearchString.toLowerCase(Locale.US)));
    }

    @Override
    public List<GenbandContactDataObject> getDirectorySearchList()
    {
        // Returns the live list, not a copy. onGlobalAddressBookSearchResult replaces it with a
        // new list, and setDirectorySearchString clears it in place.
        return mDirectorySearchData;
    }

    @Override
    public IFilterableSimpleDataProvider<GenbandContactDataObject> getFriendsDataProvider() {
        return mFriendDataProvider;
    }

    @Override
    public IFilterableSimpleDataProvider<GenbandContactDataObject> getDirectoryDataProvider() {
        return mDirectoryDataProvider;
    }

    /**
     * Only stores the string. Nothing is refreshed, and the next getFriendsList call applies it.
     */
    @Override
    public void setFriendsSearchString(String searchString) {
        mFriendsSearchString = searchString;
    }

    /**
     * Rebuilds the provider list under the new filter and posts a refresh that counts as a contact
     * change.
     */
    @Override
    public void setFriendFilterType(EFriendFilterType filterType) {
        mFriendFilterType = filterType;
        mFriendDataProvider.updateList();
        refreshFrendListNow();
    }

    @Override
    public EFriendFilterType getFriendFilterType() {
        return mFriendFilterType;
    }

    @Override
    public boolean areFriendsLoaded()
    {
        // Both conditions are needed: the PAB must have finished loading and the account must have
        // the personal address book enabled.
        return mPabFriendsInitialised && mFriendsEnabled;
    }

    @Override
    public boolean isFirstLoadingFriends()
    {
        return mFriendsEnabled && mFirstLoadingFriendsStatus == FirstLoadingFriendsStatusType.InProgress;
    }

    /**
     * Works only while the directory is enabled, and repeating the current string does nothing. An
     * empty string clears the results and notifies at once. Otherwise the query is sent, and
     * onGlobalAddressBookSearchResult later accepts only a result for this same string. Without a
     * client the string is still stored, but no request goes out and the in-progress flag stays
     * false.
     */
    @Override
    public void setDirectorySearchString(String dirSearchString)
    {
        if (mDirectoryEnabled)
        {

            if (!TextUtils.equals(dirSearchString, mDirectorySearchString))
            {
                mDirectorySearchString = dirSearchString;
                if (TextUtils.isEmpty(dirSearchString))
                {
                    mDirectorySearchData.clear();
                    fireOnDirectorySearchListUpdated();
                } else
                {
                    if (mSopiHandle != -1 && mSopiApi != null)
                    {
                        mDirectorySearchInProgress = true;
                        mSopiApi.searchGlobalDirectory(mSopiHandle, mDirectorySearchString, 100);
                    }
                }
            }
        }
        else
        {
            Log.w(LOG_TAG, "setDirectorySearchString - directory disabled! Ignore search.");
        }
    }

    @Override
    public boolean isDirectorySearchInProgress() {
        // Reports progress only for a non-empty query, so clearing the search ends the spinner
        // state even if an old request is still outstanding.
        return mDirectorySearchInProgress && !TextUtils.isEmpty(mDirectorySearchString);
    }

    /**
     * Synchronized, so it runs one at a time with the other address-book edits and batch
     * subscriptions. It fills in the missing fields and sends the entry to the server. It does not
     * add to mPabMap or mFriendsMap itself. If anything throws, it asks for the whole address book
     * so the local data can catch up.
     */
    @Override
    public synchronized void addAddressBookEntry(GenbandContactDataObject genbandContactDataObject)
    {
        try {
            if (mSopiHandle == -1 || mSopiApi == null)
                return;
                Log.d(LOG_TAG, "addAddrBookEntry " + genbandContactDataObject.getName());
            if (mGenbandAccount == null)
            {
                Log.e(LOG_TAG, "addAddrBookEntry error, no genband account");
                return;
            }
            genbandContactDataObject.setAccountId(mGenbandAccount.getStr(EAccSetting.Nickname));

            // Builds the name from first and last name. For example, "Ann" and "Lee" give "Ann
            // Lee", "Ann" with a null last name gives "Ann" after trim, and two nulls give "".
            if (TextUtils.isEmpty(genbandContactDataObject.getName()))
            {
                StringBuilder nameBuilder =  new StringBuilder();
                if (genbandContactDataObject.getFirstName() != null)
                    nameBuilder.append(genbandContactDataObject.getFirstName()).append(" ");
                if (genbandContactDataObject.getLastName() != null)
                    nameBuilder.append(genbandContactDataObject.getLastName());
                genbandContactDataObject.setName(nameBuilder.toString().trim());
            }

            // The primary contact falls back to the home phone, then the business phone, then the
            // mobile. If all three are empty, it stays empty.
            if (TextUtils.isEmpty(genbandContactDataObject.getPrimaryContact()))
            {
                if (!TextUtils.isEmpty(genbandContactDataObject.getHomePhoneNumber()))
                    genbandContactDataObject.setPrimaryContact(genbandContactDataObject.getHomePhoneNumber());
                else // if home number is null
                if (!TextUtils.isEmpty(genbandContactDataObject.getBusinessPhoneNumber()))
                    genbandContactDataObject.setPrimaryContact(genbandContactDataObject.getBusinessPhoneNumber());
                else // if business number is null
                if (!TextUtils.isEmpty(genbandContactDataObject.getMobile()))
                    genbandContactDataObject.setPrimaryContact(genbandContactDataObject.getMobile());
            }
            else
            if (mSettingsCtrl.getBool(ESetting.ShowUriDomain))
            {
                if (!genbandContactDataObject.getPrimaryContact().contains("@"))
                    genbandContactDataObject.setPrimaryContact(genbandContactDataObject.getPrimaryContact() + "@" + mGenbandAccount.getStr(EAccSetting.Domain));
            }

            // entries added from gab form cannot be stored to gab, so change type to Pab
            if (genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.eGab)
                genbandContactDataObject.setType(GenbandContactDataObject.ContactType.ePab);
            Genbandsopi.AddressBookEntry abEntry = GenbandContactDataConversion.getAddressBookEntry(genbandContactDataObject);
            mSopiApi.addAddressBookEntry(mSopiHandle, abEntry);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "addAddrBookEntry error: " + e.getMessage());
            // Any exception above, including a failed conversion, makes the client fetch the full
            // address book again.
            mSopiApi.requestAddressBook(mSopiHandle);
        }
        refreshFrendListNow();
    }

    /**
     * Skips the throttle: it marks contacts as changed and always posts the refresh runnable.
     */
    private void refreshFrendListNow()
    {
        friendsListChanged.set(true);
        Threading.executeOnMainThread(mRefreshFriendsRunnable);
    }

    /**
     * Entry point for throttled refreshes. contactsChanged is OR-ed into the flag, so a
     * presence-only call never hides a pending contact change. For example, true followed by false
     * still fires onFriendsContactListUpdated. With no delay window open it refreshes at once,
     * otherwise it leaves the update for delayedCheckForFriendsUpdate.
     */
    public void fireOnFriendsContactListUpdated(boolean contactsChanged)
    {
        friendsListChanged.set(friendsListChanged.get() | contactsChanged);

        if (isFriendsUpdateDelayed.get() == false) {
            refreshFrendListNow();
        } else {
            friendsShouldBeUpdated.set(true);
        }
    }

    /**
     * Opens the delay window, posts the refresh, and schedules the check that closes the window
     * after INTERVAL milliseconds.
     */
    private void refreshFriendsListAndDelayCheck() {
        isFriendsUpdateDelayed.set(true);

        Threading.executeOnMainThread(mRefreshFriendsRunnable);

        // Allow update again after INTERVAL
        final int INTERVAL = 300;
        Threading.executeOnMainThreadDelayed(delayedCheckForFriendsUpdate, INTERVAL);
    }

    /**
     * Takes a new snapshot for the directory provider and notifies observers on the calling
     * thread. Unlike the friends refresh, nothing is posted to the main thread.
     */
    private void fireOnDirectorySearchListUpdated()
    {
        mDirectoryDataProvider.updateList();
        notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
            @Override
            public void execute(IGenbandContactCtrlObserver observer) {
                observer.onDirectoryContactListUpdated();
            }
        });
    }

    /**
     * Always delivers the message to observers on the main thread, whatever thread calls it.
     */
    private void fireOnDisplayMessage(final String message, final String title) {
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
                    @Override
                    public void execute(IGenbandContactCtrlObserver observer) {
                        observer.onDisplayMessage(message, title);
                    }
                });
            }
        });
    }

    /**
     * Deletion runs on a new thread because deleteAddrBookEntry is synchronized and calls the API
     * and presence controller. Without a client the request is dropped without any log.
     */
    @Override
    public void deleteAddressBookEntryService(final GenbandContactDataObject gContactDo)
    {

        if (mSopiHandle != -1 && mSopiApi != null)
        {
            Runnable delAddrBookEntryRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    deleteAddrBookEntry(gContactDo);
                }
            };
            new Thread(delAddrBookEntryRunnable, "delAddrBookEntry").start();
        }
    }

    /**
     * Sends the delete by name, then finds the local PAB entry by name and account. A subscribed
     * buddy has its subscription ended, and the freed slot goes to another unsubscribed buddy. The
     * entry is removed from the maps here only when it is the last PAB entry; otherwise the maps
     * change only when the next address book update arrives.
     */
    private synchronized void deleteAddrBookEntry(GenbandContactDataObject gContactDo)
    {

        try
        {
            Log.d(LOG_TAG, "deleteAddrBookEntry " + gContactDo.getName());

            if (mGenbandAccount == null)
            {
                Log.e(LOG_TAG, "deleteAddrBookEntry error, no genband account");
                return;
            }

            String name = gContactDo.getName();
            String accName = gContactDo.getAccountId();
            mSopiApi.deleteAddressBookEntry(mSopiHandle, name);

            /**
             * Remove PAB contact along w/ Friend contact
             */
            GenbandContactDataObject contact = getPabContactByNickname(name, accName);
            // A contact found in mFriendsMap but not in mPabMap is not handled here, so the IM
            // controller is not told about it.
            if (contact != null)
            {
                // remove friend
                if (contact.isBuddy() && contact.isSubscribed())
                {
                    endSubscription(contact, false);
                    // subscribe another client if there is more friends to subscribe
                    if (mAccMaxSubsc > mPresenceSubscrCounter.get())
                    {
                        // Picks the first matching buddy in map iteration order, which
                        // ConcurrentHashMap does not define. compareFull keeps the deleted contact
                        // itself from being chosen.
                        for (GenbandContactDataObject item : mPabMap.values())
                        {
                            if (item.isBuddy() && !item.isSubscribed() && item.compareFull(contact) != 0)
                            {
                                initSubscription(item);
                                break;
                            }

                        }
                    }
                }
                if (mPabMap.size() == 1)
                {
                    mPabMap.clear();
                    mFriendsMap.remove(GenbandUtils.getFriendKey(contact));
                }

                // The IM controller gets only a deleted list, with null for the added and changed
                // lists.
                ArrayList<Buddy> buddiesDeleted = new ArrayList<>();
                buddiesDeleted.add(GenbandContactDataConversion.getSipBuddy(contact));
                mImCtrl.buddiesUpdated(null, buddiesDeleted, null);
            }

        } catch (Exception e)
        {
            Log.e(LOG_TAG, "deleteAddrBookEntry error: " + e.getMessage());
            mSopiApi.requestAddressBook(mSopiHandle);
        }
        refreshFrendListNow();
    }

    /**
     * Unsubscribe contact presence
     *
     * @param gContact    - provide GenbandContactDO
     * @param keepPresence - if true leave presence for non existing presence subscription, if false
     *                     clear presence, but do not touch if there is subscription for
     *                     non-existing real presence
     */
    private void endSubscription(GenbandContactDataObject gContact, boolean keepPresence)
    {
        this.endSubscription(gContact, null, keepPresence);
    }

    /**
     * Unsubscribe contact presence
     *
     * @param gContact    - provide GenbandContactDO
     * @param accountsMap - in case of provided accounts we do not need to load every time for
     *                    system
     * @param keepPresence - if true leave presence for non existing presence subscription, if false
     *                     clear presence, but do not touch if there is subscription for
     *                     non-existing real presence
     */
    private void endSubscription(GenbandContactDataObject gContact, HashMap<String, Account> accountsMap,
                                 boolean keepPresence)
    {
        // XMPP contacts are never unsubscribed here. If the account has a presence list URI, no
        // SIP unsubscribe is sent, and presence is cleared only when keepPresence is false.
        // Otherwise presence is cleared and a SIP unsubscribe is sent. For example, with a
        // presence-list account and keepPresence true, presence stays, the flag goes false and the
        // counter is unchanged.
        boolean realEndSub = true;
        if (gContact.getType() == GenbandContactDataObject.ContactType.eXmpp)
        {
            return;
            // we have nothing to do here
        }
        Account acc = null;
        try
        {
            // If the account lookup fails, acc stays null. The subscribed flag is still cleared
            // below, but no SIP unsubscribe is sent.
            acc = getGenbandAccount(gContact.getAccountId(), accountsMap);
        } catch (GenbandException e)
        {
            Log.w(LOG_TAG, e.getMessage());
        }
        // if work in presence list there is nothing to unsubscribe
        if (acc != null && !TextUtils.isEmpty(acc.getStr(EAccSetting.GenbandPresenceListUri)))
        {
            realEndSub = false;
        }
        Log.d(LOG_TAG, "endSubscription - realEndSub:" + realEndSub + ", addr:" + gContact.getPrimaryContact());
        if (realEndSub || !keepPresence)
        {
            gContact.setPresence(null);
        }

        // The flag is saved before it is cleared, so the counter goes down only for a subscription
        // that was counted and that the presence controller reports as removed.
        boolean savedSubscrFlag = gContact.isSubscribed();
        gContact.setSubscribed(false);

        if (realEndSub && acc != null)
        {
            boolean subscRemoved = mPresenceCtrl.sipUnsubscribe(acc.getStr(EAccSetting.Nickname),
                    gContact.getPrimaryContact());
            if (subscRemoved && savedSubscrFlag)
                mPresenceSubscrCounter.decrementAndGet();
        }
    }

    private GenbandContactDataObject getPabContactByNickname(String contactNick, String accName)
    {
        return getGContactByNickname(mPabMap, contactNick, accName);
    }

    /**
     * Matches the address domain against each account's Domain setting and returns the first
     * match. An address with no domain, or with no matching account, gives null.
     */
    private Account getAccountFromUri(String address)
    {
        Account acc = null;
        IImCtrlEvents.SplittedAddress contactSplitted = new IImCtrlEvents.SplittedAddress(address);
        if (contactSplitted.hasDomain())
        {
            String domain = contactSplitted.Domain;
            for (Account item : mAccountsCtrl.getAccounts())
            {
                if (TextUtils.equals(item.getStr(EAccSetting.Domain), domain))
                {
                    acc = item;
                    break;
                }
            }
        }
        return acc;
    }

    /**
     * When no account id is given, it is taken from the address domain. If that fails too, the
     * result is an empty list. A match needs exact string equality on both the primary contact and
     * the account, and several entries can match.
     */
    private ArrayList<GenbandContactDataObject> getGContactByAddress(ConcurrentHashMap<String, GenbandContactDataObject> map,
                                                                     String address, String accountId)
    {
        ArrayList<GenbandContactDataObject> contacts = new ArrayList<>();
        if (map != null && !map.isEmpty() && !TextUtils.isEmpty(address))
        {
            if (TextUtils.isEmpty(accountId))
            {
                Account acc = getAccountFromUri(address);
                accountId = acc != null ? acc.getStr(EAccSetting.Nickname) : null;
            }
            if (TextUtils.isEmpty(accountId))
                return contacts;

            for (GenbandContactDataObject item : map.values())
            {
                if (TextUtils.equals(address, item.getPrimaryContact()) && TextUtils.equals(accountId, item.getAccountId()))
                {
                    contacts.add(item);
                }
            }
        }
        return contacts;
    }

    /**
     * Compares the phone with five fields by exact string equality, with no number normalization.
     * For example, "+15551234" does not match "5551234".
     */
    private ArrayList<GenbandContactDataObject> getGContactByAddressAndPhone(ConcurrentHashMap<String,GenbandContactDataObject> map,
                                                             String phone, String accountId)
    {
        ArrayList<GenbandContactDataObject> contacts = new ArrayList<>();
        if (!map.isEmpty() && !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(phone))
        {
            for (GenbandContactDataObject item : map.values())
            {
                if (accountId.equals(item.getAccountId()))
                {
                    if (phone.equals(item.getPrimaryContact()) ||
                            phone.equals(item.getBusinessPhoneNumber()) ||
                            phone.equals(item.getHomePhoneNumber()) ||
                            phone.equals(item.getMobile()) ||
                            phone.equals(item.getFax())

                            ) {
                        contacts.add(item);
                    }
                }
            }

        }
        return contacts;
    }

    /**
     * Builds the key with the same getFriendKey scheme used to fill mPabMap and mFriendsMap, so a
     * lookup by nickname is a single map access.
     */
    private GenbandContactDataObject getGContactByNickname(ConcurrentHashMap<String, GenbandContactDataObject> map,
                                                  String contactNick, String accountId) {
        GenbandContactDataObject gcontact = null;
        if (!map.isEmpty() && !TextUtils.isEmpty(contactNick) && !TextUtils.isEmpty(accountId))
        {
            String key = GenbandUtils.getFriendKey(accountId, contactNick);
            if (map.containsKey(key))
                gcontact = map.get(key);
        }
        return gcontact;
    }

    private Account getGenbandAccount() throws GenbandException {
        return getGenbandAccount(null, null);
    }

    private Account getGenbandAccount(String accName) throws GenbandException
    {
        return getGenbandAccount(accName, null);
    }

    /**
     * An empty nickname means the primary account. Otherwise the optional cache map is checked
     * before the accounts controller. Any account found is cached under its Nickname, so a batch
     * loop that shares one map fetches each account once. A missing account throws
     * GenbandException rather than returning null.
     */
    private Account getGenbandAccount(String accNick, HashMap<String, Account> hashMap)
            throws GenbandException
    {
        Account acc;
        if (TextUtils.isEmpty(accNick))
            acc = mAccountsCtrl.getPrimaryAccount();
        else
        {
            if (hashMap != null && hashMap.containsKey(accNick))
                acc = hashMap.get(accNick);
            else
                acc = mAccountsCtrl.getAccount(accNick);
        }
        if (hashMap != null && acc != null && !hashMap.containsKey(acc.getStr(EAccSetting.Nickname)))
            hashMap.put(acc.getStr(EAccSetting.Nickname), acc);
        if (acc == null)
        {
            throw new GenbandException("Account does not exist. accNick=" + accNick);
        }
        return acc;
    }

    public void acceptFriend(String jid, String accountNickname)
    {
        mPresenceWatcherSubs.acceptSubscription(jid, accountNickname);
    }

    public void rejectFriend(String jid)
    {
        mPresenceWatcherSubs.rejectSubscription(jid);
    }

    @Override
    public boolean getAllFriendsUnsubscribedInBackground()
    {
        return mAllFriendsUnsubscribedInBackground;
    }

    /**
     * Updates presence in place only for buddies that already have a Presence. It acts when the
     * status differs, or when a non-empty note differs from the stored one. For example, the same
     * status with a null note changes nothing. Setter exceptions are ignored. The refresh counts
     * as presence-only and is skipped while a batch subscription runs, because that batch ends
     * with its own refresh.
     */
    @Override
    public void onRemoteEndPresenceChanged(String accountName, String sipAddress, Presence.EPresenceStatus st, String presenceNote)
    {

        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(sipAddress) && st != null)
        {
            boolean changed = false;
            List<GenbandContactDataObject> contacts = getContactByAddress(sipAddress, accountName);
            for (GenbandContactDataObject item : contacts)
            {
                if (item.isBuddy() && item.getPresence() != null &&
                        (
                                !item.getPresence().getStatus().equals(st) ||
                                        !TextUtils.isEmpty(presenceNote) &&
                                                !TextUtils.equals(item.getPresence().getRealPresenceNote(), presenceNote)

                        )
                ) {
                    changed = true;
                    try
                    {
                        item.getPresence().setStatus(st);
                        item.getPresence().setPresenceNote(presenceNote);
                    } catch (Exception ignored)
                    {
                    }
                }
            }
            if (changed && !mPreventRefresh)
                fireOnFriendsContactListUpdated(false);
        } else
        {
            Log.e(LOG_TAG, "onPresenceStatusChanged error, acc is null or addr is null/empty or presence is null");
        }
    }

    public boolean isCommunityNumber(int communityNum) {
        return false;
    }

    /**
     * Collects candidate numbers in order: plain phone numbers, then softphones, then the SIP
     * address as an extra entry with subtype 0. It returns the subtype string of the first exact
     * match, and "" when nothing matches or the input is invalid.
     */
    @Override
    public String getPhoneTypeForGenbandFriend(String number, GenbandContactDataObject gcontact) {
        if (gcontact != null && !TextUtils.isEmpty(number))
        {
            ContactFullInfo fullInfo = GenbandContactDataConversion.getFriendsContactFullInfo(gcontact);
            List<PhoneNumber> phones = new ArrayList<>();
            for (PhoneNumber numbers : fullInfo.getPhones())
            {
                if (numbers.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber)
                    phones.add(numbers);
            }
            for (PhoneNumber numbers : fullInfo.getSoftphones())
            {
                phones.add(numbers);
            }
            if (!TextUtils.isEmpty(fullInfo.getSipAddress()))
            {
                PhoneNumber pn = new PhoneNumber();
                pn.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
                pn.setSubType(0);
                pn.setNumber(fullInfo.getSipAddress());
                phones.add(pn);
            }
            for (PhoneNumber item : phones)
            {
                if (TextUtils.equals(number, item.getNumber()))
                {
                    return item.getSubTypeString();
                }
            }
        } else
        {
            Log.e(LOG_TAG, "getPhoneTypeForGenbandFriend error, number is null/empty or gcontact is null");
        }
        return "";
    }

    /**
     * Subscribe for friend single friend
     *
     * @param model      - reference to DO object to operate on
     * @return 0 = OK, no operation needed; 1 = OK, operation performed; -1 = ERROR
     */
    private int initSubscription(GenbandContactDataObject model)
    {
        return initSubscription(model, null);
    }

    /**
     * Subscibe for friend single friend
     *
     * @param model      - reference to DO object to operate on
     * @param accountMap - storage for account objects to limit loading time
     * @return 0 = OK, no operation needed; 1 = OK, operation performed; -1 = ERROR
     */
    private int initSubscription(GenbandContactDataObject model, HashMap<String, Account> accountMap)
    {
        // Returns -1 when a global logout is running or the account is missing or not registered;
        // the batch loop then stops. It returns 0 for an already subscribed contact, a non-buddy,
        // a full cap, or a presence-list account. It returns 1 whenever a SIP subscribe was tried,
        // whether it succeeded or not. For example, a registered non-list buddy under the cap
        // gives 1.
        int rc = 0;
        if (RegistrationManager.getToLogoutAll())
        {
            Log.d(LOG_TAG, "Client to logout all");
            rc = -1; // application wide reset is in operation, no point to continue
            return rc;
        }
        if (model.isSubscribed())
        {
            Log.d(LOG_TAG, "Already subscribed - " + model.getDisplayName());
            return rc;
        }
        Account account = null;
        try
        {
            account = getGenbandAccount(model.getAccountId(), accountMap);
        } catch (GenbandException e)
        {
            Log.w(LOG_TAG, e.getMessage());
            return -1;
        }
        if (account == null || account.getAccountStatus() != EAccountStatus.Registered)
        {
            Log.w(LOG_TAG, "initSubscription - account not registered");
            rc = -1;
            return rc;
        }
        String pList = account.getStr(EAccSetting.GenbandPresenceListUri);
        Log.d(LOG_TAG, "initSubscription - presenceListUri:" + pList + ", addr:" + model.getPrimaryContact() + ", buddy:" + model.isBuddy() + ", subscribed:" + model.isSubscribed());
        // check if presence list is enabled for this account
        boolean presenceListUsed = pList != null && !pList.trim().equals("");
        if (presenceListUsed)
            PRESENCE_LIST_ENABLED = true;
        // The cap check uses mAccMaxSubsc, which is set at registration. Contacts over the cap are
        // skipped and left unsubscribed.
        if (model.isBuddy() && !model.isSubscribed() &&
                mAccMaxSubsc > mPresenceSubscrCounter.get())
        {
            try
            {
                // A new offline Presence is created when no presence list has been seen yet, or
                // when the contact has none. Otherwise the existing Presence is kept and the SIP
                // subscribe below still runs.
                if (!PRESENCE_LIST_ENABLED || (model.getPresence() == null))
                {
                    Presence presence = new Presence(model.getPrimaryContact(), account);
                    presence.setStatus(Presence.EPresenceStatus.eOffline);
                    presence.setNickname(model.getDisplayName());
                    presence.setSubscription(true);
                    model.setPresence(presence);
                    // For a presence-list account the contact is marked subscribed without a SIP
                    // request and without counting it, and the list then supplies the status.
                    if (presenceListUsed)
                    {
                        model.setSubscribed(true);
                        return rc;
                    }
                }
                boolean savedSubscriptionFlag = model.isSubscribed();
                if (mPresenceCtrl.sipSubscribe(account.getStr(EAccSetting.Nickname),
                        model.getPrimaryContact()))
                {
                    mPresenceSubscrCounter.incrementAndGet();
                    model.setSubscribed(true);
                } else
                {
                    // A failed subscribe clears the placeholder presence, so the contact does not
                    // show as offline without a subscription behind it.
                    model.setPresence(null);
                    if (savedSubscriptionFlag)
                        mPresenceSubscrCounter.decrementAndGet();
                    model.setSubscribed(false);
                }
                // Set even when sipSubscribe failed, so subscribeGdoList paces on attempts made
                // and not only on successes.
                rc = 1;
            } catch (Exception e)
            {
                Log.w(LOG_TAG, e.getMessage());
            }
        }
        return rc;
    }

    /**
     * Creates the API object and a client for this account. The username is "user@domain", and the
     * password, server URL and certificate-check flag come from the account settings. One brand
     * name also gets a fixed user agent. The returned handle is kept for every later API call.
     */
    @Override
    public void setGenbandSubscription(SipAccount sipAcc, Account acc)
    {
        mSopiApi = SipGenbandSopiApi.get(PhoneHolder.get());
        mSopiApi.setSubscriptionHandler(sipAcc.handle());
        Genbandsopi.GenbandSopiClientSettings clientSettings = new Genbandsopi.GenbandSopiClientSettings();
        clientSettings.setUsername(acc.getStr(EAccSetting.UserName) + "@" + acc.getStr(EAccSetting.Domain));
        clientSettings.setPassword(acc.getStr(EAccSetting.Password));
        if (Utils.getBrandName().equals("GENBAND-BTSpain"))
            clientSettings.setUserAgent("GENCom Android 3.1.0.1");
        clientSettings.setServerUrl(acc.getStr(EAccSetting.GenbandAccSopiServer));
        clientSettings.ignoreCertValidation(acc.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify));
        mSopiHandle = mSopiApi.createClient(clientSettings);
    }

    /**
     * Subscribe for all friends updates
     */
    @Override
    public void subscribeFriendList()
    {
        // Does nothing unless friends are enabled and mFriendsMap has entries. The subscriptions
        // run on a new thread. Presence watcher subscriptions start on the calling thread for
        // every account with PWA enabled.
        Log.d(LOG_TAG, "subscribeFriendList");
        if (mFriendsMap != null && !mFriendsMap.isEmpty())
        {
            if (mFriendsEnabled)
            {
                Runnable subscribeRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        subscribeGdoList(mFriendsMap.values());
                    }
                };
                new Thread(subscribeRunnable, "subscFriends").start();
                mAllFriendsUnsubscribedInBackground = false;
                for (Account account : mAccountsCtrl.getAccountsWithEnabledPWA())
                    mPresenceWatcherSubs.startPresenceWatcherSubscription(account);
            }
        }
    }

    public boolean subscribeNativeNumbers(Map<Integer, List<PhoneNumber>> map) throws GenbandException {
        return false;
    }

    /**
     * Synchronized so that only one batch runs. XMPP contacts and non-buddies are skipped. After
     * every fifth attempt it pauses 500 ms with refreshes allowed. For example, 12 buddies pause
     * after the 5th and 10th. A result of -1 stops the whole batch, while 0 is logged and the loop
     * continues.
     */
    private synchronized void subscribeGdoList(Collection<GenbandContactDataObject> gdoList)
    {
        if (gdoList == null || gdoList.isEmpty())
            return;

        mPreventRefresh = true;
        HashMap<String, Account> accounts = new HashMap<>();
        int subscribedCount = 0;
        for (GenbandContactDataObject item : gdoList)
        {
            if (mBatchSubscribeToStop)
                break;
            if (item.getType() == GenbandContactDataObject.ContactType.eXmpp)
                continue;
            if (item.isBuddy() && !item.isSubscribed())
            {
                int rc = initSubscription(item, accounts);
                if (rc == 1)
                {
                    subscribedCount++;
                    if (subscribedCount % 5 == 0)
                    {
                        mPreventRefresh = false;
                        try
                        {
                            Thread.sleep(500);
                        } catch (Exception ignored)
                        {
                        }
                        mPreventRefresh = true;
                        // Clearing the cache makes accounts be read again from the accounts
                        // controller after each pause.
                        accounts.clear();
                    }
                } else
                {
                    if (rc == -1)
                    {
                        Log.w(LOG_TAG, "App wide failure. Abandon2");
                        break;
                    } else
                        Log.w(LOG_TAG, "Failed to subscribe friend: " + item.getName() + " rc =" + rc);
                }
            }
        }

        // Refreshes are allowed again and one refresh is posted for the whole batch.
        mPreventRefresh = false;
        Log.d(LOG_TAG, "Done subscribeGdoList");
        refreshFrendListNow();
    }

    /**
     * Copies mFriendsMap at once. A worker then takes the controller monitor, drops pending
     * subscriptions, and ends each subscribed non-XMPP contact, passing background as
     * keepPresence. Presence watchers stop and the background flag is set whatever the parameter
     * value is. For example, background=true lets presence-list accounts keep their last presence.
     */
    @Override
    public void unsubscribeFriendList(final boolean background)
    {
        Log.d(LOG_TAG, "unsubscribeFriendList; dueToBG =" + background);
        mFriendsToUnSubscribe.putAll(mFriendsMap);

        if (mFriendsToUnSubscribe != null && !mFriendsToUnSubscribe.isEmpty())
        {

            Runnable unsubscribeRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (GenbandContactCtrl.this)
                    {
                        HashMap<String, Account> accounts = new HashMap<>();
                        mFriendsToSubscribe.clear();
                        for (GenbandContactDataObject contact : mFriendsToUnSubscribe.values())
                        {
                            if (contact.getType() != GenbandContactDataObject.ContactType.eXmpp)
                            {
                                if (contact.isSubscribed())
                                    endSubscription(contact, accounts, background);
                                // Only processed non-XMPP entries are removed, so XMPP entries
                                // stay in mFriendsToUnSubscribe until reloadPabsData clears it on
                                // a first load.
                                mFriendsToUnSubscribe.remove(GenbandUtils.getFriendKey(contact));
                            }
                        }
                        Log.d(LOG_TAG, " done unsubscribeFriendList ");
                    }
                }
            };

            new Thread(unsubscribeRunnable, "unsubscFriendList").start();
            Log.d(LOG_TAG, "unsubscribeFriendList end =" + background);
            if (mPresenceWatcherSubs != null)
            {
                // Remove presence watchers if enabled
                mPresenceWatcherSubs.stopPresenceWatcherSubscription();
            }
            mAllFriendsUnsubscribedInBackground = true;
        }
    }

    /**
     * Returns true for background without any lookup. Otherwise it returns whether the contact's
     * account has a non-blank presence list URI, and false when the account cannot be found.
     */
    private boolean toUnsubscFriendsList(boolean background, GenbandContactDataObject contact,
                                         HashMap<String, Account> accounts)
    {
        if (background)
            return true;
        Account acc = null;
        try
        {
            acc = getGenbandAccount(contact.getAccountId(), accounts);
            accounts.put(acc.getStr(EAccSetting.Nickname), acc);
        } catch (GenbandException e)
        {
            Log.w(LOG_TAG, e.getMessage());
        }
        String pList;
        if (acc != null)
        {
            pList = acc.getStr(EAccSetting.GenbandPresenceListUri);
            return pList != null && !pList.trim().equals("");
        } else
            return false;
    }

    //interface observer implementation

    @Override
    public void onPresenceWatcherListChanged(int numOfWatchers, String request)
    {
    }

    @Override
    public void onSubscriptionRequest()
    {
    }

    @Override
    public void onProvisioningError(ProvisioningError error) {

    }

    public void onVpnConnectionFailed(int error, String reason) {

    }

    /**
     * Read-once: the message is returned and cleared in the same call.
     */
    @Override
    public String getAndEraseErrorMessage() {
        String tmp = errorMessage;
        errorMessage = null;
        return tmp;
    }

    /**
     * Apply new PAB data and update presence subscriptions of changed friends
     *
     * @param updatedPabs - objects that contains new pab data
     */
    private synchronized void reloadPabsData(ArrayList<GenbandContactDataObject> updatedPabs) {
        // Runs on the loadPabsData worker, synchronized with edits and batches. On the first load
        // every entry is indexed and queued for subscription, avatars come from the cache, and
        // stale cached avatars are removed. On later loads the entries are compared by key with
        // mPabMap. Completion is then posted to the main thread. Unsubscriptions are processed
        // before subscriptions, so a replaced primary contact is released first.
        ArrayList<Buddy> buddiesAdded = new ArrayList<>();
        ArrayList<Buddy> buddiesDeleted = new ArrayList<>();
        ArrayList<Buddy> buddiesChanged = new ArrayList<>();
        // The first-load branch neither compares entries nor notifies the IM controller. It
        // replaces the map and queues everything.
        if (!mPabFriendsInitialised)
        {
            mFriendsToUnSubscribe.clear();
            Log.d(LOG_TAG, "New PAB received");
            mPresenceSubscrCounter.set(0);
            ConcurrentHashMap<String, GenbandContactDataObject> nMap = new ConcurrentHashMap<>();
            for (GenbandContactDataObject item : updatedPabs)
            {
                String key = GenbandUtils.getFriendKey(item);
                nMap.put(key, item);
                mFriendsToSubscribe.put(key, item);
                PabAvatarCache.loadAvatarFromCache(item);
            }
            mPabMap = nMap;
            PabAvatarCache.removeRedundantFromCache(mPabMap);
        } else
        {
            Log.d(LOG_TAG, "PAB Updated");
            ConcurrentHashMap<String, GenbandContactDataObject> pMap = mPabMap;
            GenbandContactDataObject oldItem;
            String key;

            for (GenbandContactDataObject newItem : updatedPabs)
            {
                key = GenbandUtils.getFriendKey(newItem);
                // For an existing key, a changed primary contact queues the new item for
                // subscription and the old one for unsubscription. For example, "a@x" becoming
                // "b@x" with both as buddies queues both. With the same primary contact, only a
                // change in buddy status queues work.
                if (pMap.containsKey(key)) // find old gdo item in pab map
                {
                    oldItem = pMap.get(key);
                    if (oldItem.compareFull(newItem) != 0)
                    {
                        buddiesChanged.add(GenbandContactDataConversion.getSipBuddy(newItem));
                        // compare primary contact and condition by buddy field
                        if (!TextUtils.equals(oldItem.getPrimaryContact(), newItem.getPrimaryContact()))
                        {
                            // buddy primary contact changed, readd buddy
                            if (newItem.isBuddy())
                                mFriendsToSubscribe.put(key, newItem);
                            if (oldItem.isBuddy())
                                mFriendsToUnSubscribe.put(key, oldItem);
                        } else
                        {
                            // presence triplet data not changed
                            if (oldItem.isBuddy() && newItem.isBuddy())
                                newItem.setPresence(oldItem.getPresence());
                            else if (oldItem.isBuddy() && !newItem.isBuddy())
                                mFriendsToUnSubscribe.put(key, oldItem);
                            else if (!oldItem.isBuddy() && newItem.isBuddy())
                                mFriendsToSubscribe.put(key, newItem);
                        }
                    }
                    else
                    {
                        // An unchanged entry inherits the subscribed flag, so the batch below does
                        // not subscribe it again.
                        newItem.setSubscribed(oldItem.isSubscribed());
                    }
                    // Presence is carried over from any old buddy entry, so the UI keeps its last
                    // status until a new notification arrives.
                    if (oldItem.getPresence() != null && oldItem.isBuddy())
                        newItem.setPresence(oldItem.getPresence());
                    // assign bitmap data if photo url didn't changed and bmp is loaded already
                    if (newItem.getPhotoURL() != null && TextUtils.equals(newItem.getPhotoURL(), oldItem.getPhotoURL()) && oldItem.getLoadedPhotoBitmap() != null)
                        newItem.setPhotoBitmap(oldItem.getLoadedPhotoBitmap());
                    else
                        PabAvatarCache.loadAvatarFromCache(newItem);

                } else
                {
                    // no old gdo item in pab map
                    mFriendsToSubscribe.put(key, newItem);
                    // New keys are queued whether or not they are buddies, and subscribeGdoList
                    // later skips the non-buddies.
                    buddiesAdded.add(GenbandContactDataConversion.getSipBuddy(newItem));
                }
            }
            ConcurrentHashMap<String, GenbandContactDataObject> nMap = new ConcurrentHashMap<>();
            // convert ArrayList to HashMap
            for (GenbandContactDataObject item : updatedPabs)
            {
                key = GenbandUtils.getFriendKey(item);
                nMap.put(key, item);
            }
            // check for deleted items
            for (GenbandContactDataObject item : mPabMap.values())
            {
                key = GenbandUtils.getFriendKey(item);
                if (!nMap.containsKey(key))
                {
                    mFriendsToUnSubscribe.put(key, item);
                    buddiesDeleted.add(GenbandContactDataConversion.getSipBuddy(item));
                }
            }
            // Replaces the reference instead of changing the map in place. Readers holding the old
            // map keep a consistent old view.
            mPabMap = nMap;
            if (!buddiesAdded.isEmpty() || !buddiesDeleted.isEmpty() || !buddiesChanged.isEmpty())
                mImCtrl.buddiesUpdated(buddiesAdded, buddiesDeleted, buddiesChanged);
        }
        mBatchSubscribeToStop = false;
        // Posted before the subscription work below. The UI gets the friends list before
        // subscriptions finish, and a new PAB event may start another loader, which then waits for
        // this synchronized method.
        Threading.executeOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                mLoadingFriendsCdThread = null;
                if (mFirstLoadingFriendsStatus == FirstLoadingFriendsStatusType.InProgress)
                    mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.Finished;
                mPabFriendsInitialised = true;
                // Rebuilds mFriendsMap from the new mPabMap plus the buddies.
                reloadBuddyList();
            }
        });
        if (!mBatchSubscribeToStop)
        {
            if (!mFriendsToUnSubscribe.isEmpty() || !mFriendsToSubscribe.isEmpty())
            {
                mPreventRefresh = true;
                if (!mFriendsToUnSubscribe.isEmpty())
                {
                    Log.d(LOG_TAG, "Number of contacts to unsubscribe: " + mFriendsToUnSubscribe.size());
                    HashMap<String, Account> accounts = new HashMap<>();
                    for (GenbandContactDataObject contact : mFriendsToUnSubscribe.values())
                    {
                        if (mBatchSubscribeToStop)
                            break;
                        // keepPresence is false, so unsubscribed contacts lose their presence even
                        // on presence-list accounts.
                        endSubscription(contact, accounts, false);
                    }
                    mFriendsToUnSubscribe.clear();
                    Log.d(LOG_TAG, "Done unsubscribing contacts");
                }
                if (!mFriendsToSubscribe.isEmpty())
                {
                    Log.d(LOG_TAG, "Number of friends to subscribe: " + mFriendsToSubscribe.size());
                    // subscribeGdoList is synchronized on the same monitor, and Java monitors are
                    // reentrant, so this call does not block.
                    subscribeGdoList(mFriendsToSubscribe.values());
                    mFriendsToSubscribe.clear();
                    Log.d(LOG_TAG, "Done subscribing friends");
                }
                mPreventRefresh = false;
            }
        }
        mAllFriendsUnsubscribedInBackground = false;
    }

    /**
     * A worker converts the buddy controller's buddies. The main thread then builds a new map with
     * the PAB entries first and the buddies after, swaps it in, and refreshes. The running flag is
     * set only inside the worker.
     */
    @Override
    public void reloadBuddyList()
    {
        if (!mReloadBuddyListThreadRunning)
        {
            Runnable mBuddyLoaderRunnable = new Runnable()
            {
                final ArrayList<GenbandContactDataObject> buddiesList = new ArrayList<>();

                @Override
                public void run()
                {
                    mReloadBuddyListThreadRunning = true;
                    Log.d(LOG_TAG, "reloadBuddyList start");
                    for (Buddy item : mBuddyCtrl.getListOfBuddies())
                    {
                        GenbandContactDataObject gdo = GenbandContactDataConversion.getDataObject(item);
                        buddiesList.add(gdo);
                    }
                    Log.d(LOG_TAG, "reloadBuddyList end, no of buddies: " + buddiesList.size());
                    Threading.executeOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mReloadBuddyListThreadRunning = false;
                            // put buddies to FriendMap, overwrite Pabs if duplicated
                            ConcurrentHashMap<String, GenbandContactDataObject> nfMap = new ConcurrentHashMap<>();
                            // Buddies are added after the PAB entries, so a buddy replaces a PAB
                            // entry with the same friend key.
                            nfMap.putAll(mPabMap);
                            for (GenbandContactDataObject newGcdo : buddiesList)
                            {
                                nfMap.put(GenbandUtils.getFriendKey(newGcdo), newGcdo);
                            }
                            mFriendsMap = nfMap;
                            mFriendDataProvider.updateList();
                            refreshFrendListNow();
                        }
                    });
                }
            };
            new Thread(mBuddyLoaderRunnable, "reloadBuddyList").start();
        }
    }

    /**
     * Ignored when friends are disabled or a loader is pending, so updates that arrive during a
     * load are dropped. It marks the first load as in progress and posts a refresh so the UI shows
     * the loading state. It converts the entries on the calling thread and starts reloadPabsData
     * on a new thread. It returns 0 in every case.
     */
    @Override
    public int onPersonalAddressBookUpdated(SipGenbandSopiApi personalAddressBookUpdatedApi,
                                            Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated event)
    {
        Log.d(LOG_TAG, "onPersonalAddressBookUpdated, count: " +
                event.getAddressBookUpdatedEvent().getAddressEntriesCount());
        if (mFriendsEnabled)
        {
            if (mLoadingFriendsCdThread == null)
            {
                if (mGenbandAccount == null)
                {
                    Log.e(LOG_TAG, "onPersonalAddressBookUpdated error, no genband account");
                    return 0;
                }

                String account = mGenbandAccount.getStr(EAccSetting.Nickname);
                if (mFirstLoadingFriendsStatus == FirstLoadingFriendsStatusType.Uninitialised)
                    mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.InProgress;
                refreshFrendListNow();
                final ArrayList<GenbandContactDataObject> newPabList =
                        GenbandContactDataConversion.getDataObjectList(event.getAddressBookUpdatedEvent().getAddressEntriesList(), account, true);

                Runnable contactLoader = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reloadPabsData(newPabList);
                    }
                };
                mLoadingFriendsCdThread = new Thread(contactLoader, "loadPabsData");
                mLoadingFriendsCdThread.start();
            }
        }
        return 0;
    }

    /**
     * The edit runs on a new thread, because modifyAddrBookEntry is synchronized and calls the
     * API. Without a client the edit is dropped.
     */
    @Override
    public void modifyAddressBookEntryService(String nickName, final GenbandContactDataObject gContactDo)
    {
        if (mSopiHandle != -1 && mSopiApi != null)
        {
            Runnable addAddrBookEntryRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    modifyAddrBookEntry(nickName, gContactDo);
                }
            };
            new Thread(addAddrBookEntryRunnable, "modAddrBookEntry").start();
        }
    }

    /**
     * Sends the update keyed by the old name, then finds the local entry under that name. A
     * changed primary contact ends the old subscription and starts a new one. An unchanged,
     * non-empty contact keeps its presence and subscription while it stays a buddy. It then
     * reinserts the updated object under its new key in both maps and reports it as changed.
     */
    private synchronized void modifyAddrBookEntry(String oldNickName, GenbandContactDataObject gContactDO)
    {
        try
        {
            Log.d(LOG_TAG, "modifyAddrBookEntry " + gContactDO.getName());

            if (mGenbandAccount == null)
            {
                Log.e(LOG_TAG, "modifyAddrBookEntry error, no genband account");
                return;
            }
            Genbandsopi.AddressBookEntry abEntry = GenbandContactDataConversion.getAddressBookEntry(gContactDO);
            mSopiApi.updateAddressBookEntry(mSopiHandle, oldNickName, abEntry);
            GenbandContactDataObject oldObject = getPabContactByNickname(oldNickName, gContactDO.getAccountId());
            if (!TextUtils.equals(oldObject.getPrimaryContact(), gContactDO.getPrimaryContact()))
            {
                if (oldObject.isBuddy() && oldObject.isSubscribed()) // readd data if primary contact changed
                    endSubscription(oldObject, false);
                if (gContactDO.isBuddy() && !gContactDO.isSubscribed())
                    initSubscription(gContactDO);
            } else if (!TextUtils.isEmpty(oldObject.getPrimaryContact()))
            {
                // primary contact not changed
                // presence copy
                if (oldObject.isBuddy() && oldObject.isSubscribed())
                {
                    // The same Presence object moves to the edited contact, and its nickname
                    // follows the new display name.
                    gContactDO.setPresence(oldObject.getPresence());
                    if (gContactDO.getPresence() != null)
                        gContactDO.getPresence().setNickname(gContactDO.getDisplayName());
                    if (gContactDO.isBuddy())
                        gContactDO.setSubscribed(true);
                    else
                    {
                        endSubscription(oldObject, false);
                        gContactDO.setSubscribed(false);
                    }
                } else if (gContactDO.isBuddy() && !gContactDO.isSubscribed())
                    initSubscription(gContactDO);

            }
            // any PAB in map are PABs one
            if (!TextUtils.equals(oldNickName, gContactDO.getName()))
            {
                Log.d(LOG_TAG, "Old name: " + oldNickName + " new: " + oldObject.getName());
                String key = GenbandUtils.getFriendKey(oldObject);
                mPabMap.remove(key);
                mFriendsMap.remove(key);
            }
            // The stored photo URL is kept rather than the one on the edited object.
            gContactDO.setPhotoURL(
                    oldObject.getPhotoURL());
            oldObject.clone(gContactDO, true);
            // The key is computed from oldObject after clone(gContactDO, true), and that object is
            // what both maps store.
            String key = GenbandUtils.getFriendKey(oldObject);
            mPabMap.put(key, oldObject);
            mFriendsMap.put(key, oldObject);

            ArrayList<Buddy> buddiesChanged = new ArrayList<>();
            buddiesChanged.add(GenbandContactDataConversion.getSipBuddy(oldObject));
            mImCtrl.buddiesUpdated(null, null, buddiesChanged);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "modifyAddrBookEntry error: " + e.getMessage());
            mSopiApi.requestAddressBook(mSopiHandle);
        }
        refreshFrendListNow();
    }

    @Override
    public IGenbandContactCtrlEvents getEvents()
    {
        return this;
    }

    /**
     * Logging out clears every friend, including XMPP ones, and the friends search string, then
     * drops the avatar cache. Other states are only stored for onAccountStatusChanged.
     */
    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState)
    {
        mLoginState = loginState;
        if (loginState == EProvisioningLoginState.LoggedOut)
        {
            cleanFriendList(false);
            PabAvatarCache.clearCache();
        }
    }

    @Override
    public void onPresenceUpdate(Presence prsnc)
    {
    }

    /**
     * A result counts only if its query equals the current non-empty search string. For example,
     * after typing "an" and then "ann", a late reply for "an" is dropped. Accepted entries are
     * deduplicated through a HashSet, which relies on the contact's equals and hashCode, then
     * sorted and published. It returns the count of entries published, or 0.
     */
    @Override
    public int onGlobalAddressBookSearchResult(SipGenbandSopiApi sSGSA,
                                               Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult event)
    {
        int entryCount = 0;
        String seacrchStr = event.getSearchGlobalAddressBookResultEvent().getSearchQuery();
        if (!TextUtils.isEmpty(mDirectorySearchString) && TextUtils.equals(mDirectorySearchString, seacrchStr))
        {
            mDirectorySearchInProgress = false;
            Log.d(LOG_TAG, "onGlobalAddressBookSearchResult, search: '" + mDirectorySearchString + "' count: " +
                    event.getSearchGlobalAddressBookResultEvent().getAddressBookEntryCount());
            if (mGenbandAccount == null)
            {
                Log.e(LOG_TAG, "onGlobalAddressBookSearchResult error, no genband account");
                return entryCount;
            }
            String accName = mGenbandAccount.getStr(EAccSetting.Nickname);
            ArrayList<GenbandContactDataObject> searchContactList =
                    GenbandContactDataConversion.getDataObjectList(event.getSearchGlobalAddressBookResultEvent().getAddressBookEntryList(), accName, false);
            // remove objects that has duplicates
            // make sure that search object hash code is written properly
            HashSet<GenbandContactDataObject> tempUnique = new HashSet<>();
            // The HashSet loses insertion order, so the list is sorted again afterwards.
            tempUnique.addAll(searchContactList);
            searchContactList.clear();
            searchContactList.addAll(tempUnique);
            Collections.sort(searchContactList);
            mDirectorySearchData = searchContactList;
            fireOnDirectorySearchListUpdated();
            entryCount = mDirectorySearchData.size();
        } else
        {
            Log.d(LOG_TAG, "onGlobalAddressBookSearchResult - skip directory search refresh, entered: '" + mDirectorySearchString +
                    "' retrieved results for: '" + seacrchStr + "'");
        }
        return entryCount;
    }

    /**
     * Returns -1 without calling the API when there is no client. Otherwise it returns the API
     * result.
     */
    public int addAuthorizedUser(String user) {
        if (mSopiHandle == -1 || mSopiApi == null)
            return -1;

        return mSopiApi.AddAuthorizedUser(mSopiHandle, user);
    }

    public void removeAuthorizedUser(String user) {
        if (mSopiHandle == -1 || mSopiApi == null)
            return;

        mSopiApi.RemoveAuthorizedUser(mSopiHandle, user);
    }

    public void addBannedUser(String user) {
        if (mSopiHandle == -1 || mSopiApi == null)
            return;

        mSopiApi.AddBannedUser(mSopiHandle, user);
    }

    public void addPoliteBlockedUser(String user) {
        if (mSopiHandle == -1 || mSopiApi == null)
            return;

        mSopiApi.AddPoliteBlockedUser(mSopiHandle, user);
    }

    @Override
    public int onGetAuthorizedUsers(SipGenbandSopiApi SipGenbandSopiApi, Genbandsopi.GenbandSopiEvents.GetAuthorizedUsers getAuthorizedUsers) {
        return 0;
    }

    @Override
    public int onGetPoliteBlockedUsers(SipGenbandSopiApi SipGenbandSopiApi, Genbandsopi.GenbandSopiEvents.GetPoliteBlockedUsers getPoliteBlockedUsers) {
        return 0;
    }

    @Override
    public int onGetBannedUsers(SipGenbandSopiApi SipGenbandSopiApi, Genbandsopi.GenbandSopiEvents.GetBannedUsers getBannedUsers) {
        return 0;
    }

    @Override
    public int onError(SipGenbandSopiApi SipGenbandSopiApi, Genbandsopi.GenbandSopiEvents.onErrorEvent onErrorEvent) {
        Log.d(LOG_TAG, "onError - " + onErrorEvent.getErrorText());
        // Clears the search flag so the UI does not stay in the searching state after a server
        // error.
        mDirectorySearchInProgress = false;
        Toast.makeText(mContext, onErrorEvent.getErrorText(), Toast.LENGTH_LONG).show();
        return 0;
    }

    @Override
    public int onPersonalAddressBookGroupsUpdated(SipGenbandSopiApi SipGenbandSopiApi,
                                                  Genbandsopi.GenbandSopiEvents.PersonalAddressBookGroupsUpdated personalAddressBookGroupsUpdated)
    {
        Log.d(LOG_TAG, "onPersonalAddressBookGroupsUpdated, count: " + personalAddressBookGroupsUpdated.getAddressBookGroupsUpdatedEvent()
                .getGroupsCount());
        return 0;
    }

    /**
     * With withOutXMPP true, only non-XMPP friends are removed. With false, all friends and the
     * friends search string are cleared. Either way every PAB contact is removed from the buddy
     * controller, the PAB map is emptied, and the loaded state, subscription counter and
     * first-load status are reset.
     */
    private void cleanFriendList(boolean withOutXMPP)
    {
        // keep xmpp buddies if needed
        if (!withOutXMPP)
        {
            mFriendsMap.clear();
            mFriendsSearchString = "";
        } else
        {
            // Keys are collected first and removed afterwards, so nothing is removed while the
            // map's values are being iterated.
            List<String> objects2Remove = new ArrayList<>();
            for (GenbandContactDataObject gcdo : mFriendsMap.values())
            {
                if (gcdo.getType() != GenbandContactDataObject.ContactType.eXmpp)
                    objects2Remove.add(GenbandUtils.getFriendKey(gcdo));
            }
            for (String item : objects2Remove)
            {
                mFriendsMap.remove(item);
            }
        }
        mFriendDataProvider.updateList();
        refreshFrendListNow();
        // Goes through mPabMap before it is cleared below, because the buddy removals need each
        // entry's account and primary contact.
        for (GenbandContactDataObject gdo : mPabMap.values())
        {
            mBuddyCtrl.removeBuddy(gdo.getAccountId(), gdo.getPrimaryContact(), true);
        }
        mPabMap.clear();
        mPabFriendsInitialised = false;
        mPresenceSubscrCounter.set(0);
        mFirstLoadingFriendsStatus = FirstLoadingFriendsStatusType.Uninitialised;
    }
}

/*
 * Tracks which contact addresses support RCS features, using the SDK's capability discovery API
 * for one chosen account and keeping the results in RcsContactsCapabilityCache. onStartCtrl
 * attaches to the accounts and contacts observables and builds the cache, the advertised
 * capability list and the pending address sets. onReadyCtrl then loads the saved RCS account
 * nickname. Account events choose and persist that account and connect or disconnect the discovery
 * API. While connected, the queued remove and sync address sets are flushed as sip: URIs.
 * Discovery results reach the SDK callback, are posted to mHandler, written into the cache per
 * contact id, and then announced to observers.
 */
package com.lanvino.common.controller.rcomm.capability;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.rendator.sdk.RcsCapability;
import com.rendator.sdk.RcsCapabilityDiscoveryApi;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.handler.RcsCapabilityDiscoveryHandler;
import com.rendator.sdk.pb.Capability;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Responsible for handling RCS capability related logic
 * */
public class RcsCapabilityController extends RCtrlBase<IRcsCapabilityCtrlObserver, IRcsCapabilityCtrlActions> 
                                                        implements RcsCapabilityDiscoveryHandler, 
                                                                    IRcsCapabilityCtrlActions, 
                                                                    IAccountsCtrlObserver, 
                                                                    IContactsCtrlObserver
{
    private IController mController;
    private IAccountsCtrlActions mAccountsCtrl;
    private ISettingsCtrlActions mSettingsCtrl;
    /**
     * Nickname of the account used for RCS. It is persisted under ESetting.RcsAccountNickname, and
     * a null or empty value means no account is chosen.
     */
    private String mRcsAccNickname;
    private RcsContactsCapabilityCache mCache;
    private RegistrationManager mRegMgr;
    private RcsCapabilityDiscoveryApi mRcsCapDiscApi;
    /**
     * Capabilities this device advertises through setMyCapabilities each time the discovery API is
     * bound.
     */
    private ArrayList<RcsCapability> mSupportedCaps;
    /**
     * Addresses waiting to be sent to the discovery API. Each set is flushed and cleared only
     * while mRcsCapDiscApi is non-null, so entries queued while disconnected wait for the next
     * accountConnected. Being sets, repeated addresses are sent once.
     */
    private HashSet<String> mPendingAddressesForAdd;
    private HashSet<String> mPendingAddressesForRemove;
    private HashSet<String> mPendingAddressesForSync;
    /**
     * Domain of the connected RCS account, appended by fixSipAddress to addresses without '@'. It
     * is null while disconnected.
     */
    private String mRcsAccountDomain;
    
    /**
     * Bundle keys used to carry one status event from the SDK callback to mHandler.
     */
    private final String FROM_ISRCS_KEY = "from_isrcs";
    private final String FROM_ADDR_KEY = "from_addr";
    private final String FROM_CAPS_KEY = "from_caps";
    
    public RcsCapabilityController(){}
    
    @Override
    public void onStartCtrl(IController aController, Context aAppContext)
    {
        mController = aController;
        mSettingsCtrl = aController.getSettingsCtrl().getEvents();
        mAccountsCtrl = aController.getAccountsCtrl().getEvents();
        mController.getAccountsCtrl().getObservable().attachObserver(this);
        mController.getContactsCtrl().getObservable().attachObserver(this);
        mRegMgr = SipStackManager.getInstance().getRegistrationManager();
        
        // Only logged; startup continues without a registration manager.
        if (mRegMgr == null){
            Log.e(RcsCapabilityController.class.getSimpleName(), "No valid registratioManager instance!");
        }
        
        mCache = new RcsContactsCapabilityCache(mController, this);
        
        // Six capabilities are advertised, a subset of the ERcsCapability values.
        mSupportedCaps = new ArrayList<RcsCapability>();
        mSupportedCaps.add(RcsCapability.ImageShare);
        mSupportedCaps.add(RcsCapability.Chat);
        mSupportedCaps.add(RcsCapability.IPVoiceCall);
        mSupportedCaps.add(RcsCapability.IPVideoCall);
        mSupportedCaps.add(RcsCapability.FileTransfer);
        mSupportedCaps.add(RcsCapability.VideoShare);
        
        mPendingAddressesForAdd = new HashSet<String>();
        mPendingAddressesForRemove = new HashSet<String>();
        mPendingAddressesForSync = new HashSet<String>();
    }
    
    @Override
    public void onDestroyCtrl()
    {
        // Stops account and contact callbacks first, then unhooks this handler from the discovery
        // API and clears the domain.
        mController.getAccountsCtrl().getObservable().detachObserver(this);
        mController.getContactsCtrl().getObservable().detachObserver(this);
        accountDisconnected();
    }
    
    @Override
    public void onReadyCtrl()
    {
        // The nickname must be loaded here because getRcsAccount, isRcsAccount and fixRcsAccount
        // all compare against it.
        readRcsAccNicknameFromSettings();
        
        // Request the capabilities of all phones after a delay
        Threading.executeOnMainThreadDelayed(new Runnable(){

            @Override
            public void run()
            {
                mController.getContactsCtrl().getEvents().requestAllPhonesRcsCapabilities();
            }
            
        }, 10000);
    }
    
    @Override
    public IRcsCapabilityCtrlActions getEvents()
    {
        return this;
    }

    /*
    * Checks the local cache for the RCS capabilities of a specific contact number.
    * */
    @Override
    public boolean checkRcsCapability(String aNumber, String aAccountNickname, ERcsCapability aCapability)
    {
        // Answers from the cache only; no network query is made here.
        return mCache.checkRcsCapability(aNumber, aAccountNickname, aCapability);
    }
    
    /**
     * Checks the local cache to check if contact is RCS capable.
     * 
     * @param contactId Contact id
     * @param aAccountNickname The nickname of the account, or null
     * @return True if contact is RCS capable
     */
    @Override
    public boolean isContactRcsCapable(int contactId, String aAccountNickname)
    {
        return mCache.isContactRcsCapable(contactId, aAccountNickname);
    }

    @Override
    public void onAccountStatusChanged(Account aAccount)
    {
        // isRcsAccount is false whenever the RCS feature setting is off, so in that case, and for
        // any other account, the event is ignored. The cache is updated first. Registered then
        // rebinds the discovery API, and every other status unbinds it.
        if (isRcsAccount(aAccount))
        {
            mCache.onRcsAccStatusChanged(aAccount);
            
            if (aAccount.getAccountStatus() == EAccountStatus.Registered){
                accountConnected(aAccount);
            } else{
                accountDisconnected();
            }
        }
    }
    
    @Override
    public void onPrimaryAccountChanged(Account aAccount) {}
    
    /**
     * Used to get the account used for rcs.
     * @return This returns the account used to check for RCS capabilities of contacts,
     * or null if the account is not defined yet.
     * */
    @Override
    public Account getRcsAccount(){
        Account account = null;
        
        // Returns null when the feature is off or no nickname is stored; otherwise it returns
        // whatever the accounts controller holds under that nickname.
        if (! mSettingsCtrl.getBool(ESetting.FeatureRCS)){
            Log.d(RcsCapabilityController.class.getSimpleName(), "getRcsAccount() - RCS Feature is not enabled");
        } else if (TextUtils.isEmpty(mRcsAccNickname)){
            Log.w(RcsCapabilityController.class.getSimpleName(), "getRcsAccount() - Rcs account not defined.");
        } else{
            account = mAccountsCtrl.getAccount(mRcsAccNickname);
        }
        
        return account;
    }
    
    @Override
    public boolean isRcsAccount(Account aAccount)
    {
        boolean result = false;
        
        if (! mSettingsCtrl.getBool(ESetting.FeatureRCS)){
            Log.d(RcsCapabilityController.class.getSimpleName(), "getRcsAccountDomain() - RCS Feature is not enabled");
        } else{
            // Matches by the account's Nickname setting. A null mRcsAccNickname gives false
            // because equals(null) is false.
            result = aAccount.getStr(EAccSetting.Nickname).equals(mRcsAccNickname);
        }
        
        return result;
    }
    
    @Override
    public void onAccountsChanged(AccountsChangeInfo aChangeInfo)
    {
        // Re-checks the stored RCS account on every account list change. Persisting and notifying
        // happen only when the chosen nickname actually differs.
        boolean bRcsAccChanged = fixRcsAccount();
        
        if(bRcsAccChanged){
            writeRcsAccNicknameToSettings();
            // The account is looked up again after the change. It is null when no eligible account
            // was found, because the nickname is then "".
            fireOnRcsAccountChanged(getRcsAccount());
        }
    }
    
    @Override
    public void onAccountVMNumberChanged(VoiceMail aVM) {}
    
    // **** Get capabilities 
    @Override
    public void onContactCapabilityStatusChanged(RcsCapabilityDiscoveryApi aApi, Capability.CapabilityEvents.RcsOnContactCapabilityStatusChangedEvent event)
    {
        // The SDK's status is not applied here. It is copied into a Bundle and posted to mHandler,
        // so the cache is updated on the handler's thread rather than the callback's.
        if (event.getStatus()!=null)
        {
            Capability.RcsCapabilityStatus status = event.getStatus();
            
            if (mHandler!=null)
            {
                Message mss = Message.obtain(mHandler);
                // 10 is the only message code handleMessage acts on, so sender and receiver must
                // agree on it.
                mss.what = 10;
                Bundle bundle = new Bundle();
                bundle.putBoolean(FROM_ISRCS_KEY, status.getIsRcsCapable());
                bundle.putString(FROM_ADDR_KEY, status.getTargetAddress());
                // Copied into an ArrayList because Bundle.putIntegerArrayList requires that type.
                bundle.putIntegerArrayList(FROM_CAPS_KEY, new ArrayList<Integer>(status.getCapsList()));
                mss.setData(bundle);
                
                mHandler.sendMessage(mss);
            }
        }
    }
    
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 10)
            {
                Bundle b = msg.getData();
                String addr = b.getString(FROM_ADDR_KEY);
                // Defaults to false if the key is missing from the bundle.
                boolean isRcs = b.getBoolean(FROM_ISRCS_KEY, false);
                List<Integer> caps = b.getIntegerArrayList(FROM_CAPS_KEY);
                
                HashSet<ERcsCapability> ercsCaps = convertCaps(caps);
                boolean bWasFound = false;
                // One address can belong to several contacts. A null set means the address is not
                // mapped, and the event is dropped without notifying anyone.
                HashSet<Integer> contacIds = mCache.getContactId(addr);
                if (contacIds != null)
                {
                    for (Integer i:contacIds)
                    {
                        int contactId = i.intValue();
                        // bWasFound latches to true once any setRcsCapability call returns true.
                        // For example, results false, true, false leave it true, so observers are
                        // notified once per event.
                        bWasFound = ! mCache.setRcsCapability(contactId, isRcs, addr, ercsCaps) ? bWasFound : true;
                    }
                        
                    if (bWasFound)
                        fireOnRcsCapabilitiesChanged();
                }
            }
        }
    };
    
    /**
     * Turns SDK capability ids into enum values. Null or empty input gives an empty set, null
     * entries are skipped, and duplicates collapse. For example, [3, 3, 99] gives {Chat}, and 99
     * is only logged.
     */
    private HashSet<ERcsCapability> convertCaps(List<Integer> caps)
    {
        HashSet<ERcsCapability> ercsCaps = new HashSet<ERcsCapability>();
        if(caps!=null && !caps.isEmpty())
        {
            for(Integer i: caps)
            {
                if (i == null)
                    continue;
                
                try
                {
                    // valueByID throws for ids outside 1 to 16, and that case is caught below so
                    // one bad id does not discard the rest.
                    ercsCaps.add(ERcsCapability.valueByID(i.intValue()));
                }
                catch (IllegalArgumentException e)
                {
                    Log.w(RcsCapabilityController.class.getSimpleName(), "convertCaps() - unknown capability id: " + i);
                }
            }
        }
        
        return ercsCaps;
    }
    
    // ******** Private implementation of class
    private void accountConnected(Account aAccount){
        // Without a SIP account from the registration manager nothing changes, and any existing
        // binding is kept.
        SipAccount sipAcc = mRegMgr.getSipAccount(aAccount);
        
        if(sipAcc == null){
            Log.e(RcsCapabilityController.class.getSimpleName(), "No Active Sip Account");
        } else{
            // Unbinds any earlier API first, so this controller stays registered as handler on at
            // most one discovery API.
            accountDisconnected();
            mRcsCapDiscApi = RcsCapabilityDiscoveryApi.get(sipAcc);
            // The domain is set before the queues are flushed so that fixSipAddress can complete
            // bare numbers with it.
            mRcsAccountDomain = aAccount.getStr(EAccSetting.Domain);
            
            if (mRcsCapDiscApi!=null){
                mRcsCapDiscApi.setMyCapabilities(mSupportedCaps);
                mRcsCapDiscApi.addHandler(this);
                
                // The queues are flushed in a fixed order: add, then remove, then sync.
                addPendingContacts();
                removePendingContacts();
                syncPendingContacts();
            } else{
                Log.e(RcsCapabilityController.class.getSimpleName(), "Can not get RcsCapabilityDiscoveryApi object for sip account " + sipAcc.toString());
            }
        }
    }
    
    private void accountDisconnected(){
        // Safe to call when already disconnected; it only resets the fields in that case.
        if (mRcsCapDiscApi!=null) {
            mRcsCapDiscApi.removeHandler(this);
        }
        
        mRcsCapDiscApi = null;
        mRcsAccountDomain = null;
    }
    
    /**
     * @return True if account has changed
     */
    private boolean fixRcsAccount()
    {
        // Returns false without changing anything when the RCS feature is off. Example: the stored
        // "work" account is now disabled and the accounts are [XMPP "chat", enabled SIP "home"];
        // the nickname becomes "home" and the result is true. With no eligible account the
        // nickname becomes "".
        boolean bAccChanged = false;
        
        if (! mSettingsCtrl.getBool(ESetting.FeatureRCS)){
            Log.d(RcsCapabilityController.class.getSimpleName(), "setRcsAccount() - RCS Feature is not enabled");
        } else{
            String oldRcsAccNickname = mRcsAccNickname;
            
            // Check if rcs account has been defined already.
            boolean pickRcsAccount = TextUtils.isEmpty(mRcsAccNickname);
            
            if (! pickRcsAccount){
                // Check if current saved account is valid (ie. it hasn't been removed/disabled).
                Account rcsAcc = mAccountsCtrl.getAccount(mRcsAccNickname);
                
                if (rcsAcc == null || rcsAcc.getType() == EAccountType.Xmpp || !rcsAcc.getAccountStatus().isEnabled()) {
                    pickRcsAccount = true;
                }
            }
            
            if (pickRcsAccount)
            {
                // Select the first enabled non-XMPP account.
                mRcsAccNickname = "";
                
                for (Account acc:mAccountsCtrl.getAccounts())
                {
                    if (acc.getType() != EAccountType.Xmpp && acc.getAccountStatus().isEnabled()){
                        mRcsAccNickname = acc.getStr(EAccSetting.Nickname);
                        break;
                    }
                }
            }
            
            // mRcsAccNickname is non-null here, since it was either non-empty or just reset to "".
            // The comparison therefore cannot throw even if the old value was null.
            bAccChanged = !mRcsAccNickname.equals(oldRcsAccNickname);
        }
        
        return bAccChanged;
    }
    
    /**
     * Removes the address from the cache and from capability discovery.
     * @param aSipAddress The address to remove.
     * @param contactId The contactId of the contact.
     * */
    public void removeAddress(String aSipAddress, int contactId)
    {
        // Null or empty addresses are ignored. The cache entry is dropped at once, while the
        // discovery removal is queued and sent immediately only if the API is bound.
        if (!TextUtils.isEmpty(aSipAddress))
        {
            mCache.removeAddress(aSipAddress, contactId);
            mPendingAddressesForRemove.add(aSipAddress);
            removePendingContacts();
        }
    }
    
    /**
     * Used to remove all sip and phone numbers related with the supplied contactId, and immediately remove them.
     * @param contactId The contactId of the contact.
     * */
    @Override
    public void removeContact(int contactId)
    {
        // Negative ids are ignored. Phones, softphones and the SIP address are all removed. An
        // empty SIP address is filtered out by removeAddress.
        if (contactId>=0)
        {
            ContactData cData = mController.getContactsCtrl().getEvents().getContactById(contactId);
        
            ContactFullInfo cFull = new ContactFullInfo(cData);
            
            ArrayList<String> addresses = new ArrayList<String>();
            
            for (PhoneNumber num : cFull.getPhones()){
                addresses.add(num.getNumber());
            }
            
            for (PhoneNumber num : cFull.getSoftphones()){
                addresses.add(num.getNumber());
            }
            
            addresses.add(cFull.getSipAddress());
            
            for (String addr:addresses){
                removeAddress(addr, contactId);
            }
            
        }
    }
    
    /**
     * Used to synchronize the local rcs cache
     * @param contacts Addresses and their related contactIds
     * */
    @Override
    public void synchronizeAllContacts(HashMap<String, ArrayList<Integer>> contacts)
    {
        Log.d(RcsCapabilityController.class.getSimpleName(), "synchronizeAllContacts number of addresses: " + (contacts!=null?contacts.size():"map is null!"));
        // Mappings are cleared even for a null or empty map, so such a call empties the cache's
        // address mappings without any sync.
        mCache.clearMappings();
        
        if (contacts!=null && !contacts.isEmpty())
        {
            mCache.addAddresses(contacts);
            // Observers are told before the discovery sync, since the cache mappings have already
            // changed.
            fireOnRcsCapabilitiesChanged();
            // Every address key is queued. It is sent now if connected, or on the next
            // accountConnected otherwise.
            mPendingAddressesForSync.addAll(contacts.keySet());
            syncPendingContacts();
        }
    }

    /**
     * Keeps order and size, producing one normalized address per input element.
     */
    private ArrayList<String> fixSipAddresses(Collection<String> collection)
    {
        ArrayList<String> sipAddresses = new ArrayList<String>();
        
        for (String address:collection) {
            sipAddresses.add(fixSipAddress(address));
        }
        
        return sipAddresses;
    }
    
    private String fixSipAddress(String aAddressString){
        return fixSipAddress(aAddressString, null);
    }
    
    private String fixSipAddress(String aAddressString, String aDomain){
        if (aAddressString != null){
            if (!aAddressString.startsWith("sip:")){
                aAddressString = "sip:" + aAddressString;
            }
    
            if(!aAddressString.contains("@")){
                if (TextUtils.isEmpty(aDomain)){
                    // The one-argument overload always passes null, so here the connected
                    // account's domain is always used.
                    aDomain = mRcsAccountDomain;
                }
                
                if (!TextUtils.isEmpty(aDomain)){
                    aAddressString += "@" + aDomain;
                }
            }
        }
        
        return aAddressString;
    }
    
    private void addPendingContacts(){
        if (mRcsCapDiscApi != null && mPendingAddressesForAdd != null && !mPendingAddressesForAdd.isEmpty()) {
            ArrayList<String> sipAddresses = fixSipAddresses(mPendingAddressesForAdd);
        
            for(String address:sipAddresses){
                Log.d(RcsCapabilityController.class.getSimpleName(), "RcsCapDiscApi.addContact - address:" + address);
                mRcsCapDiscApi.addContact(address);
            }
            
            // Cleared after sending, with no retry of individual addresses.
            mPendingAddressesForAdd.clear();
        }
    }
    
    private void removePendingContacts(){
        if (mRcsCapDiscApi != null && mPendingAddressesForRemove != null && !mPendingAddressesForRemove.isEmpty())
        {
            ArrayList<String> sipAddresses = fixSipAddresses(mPendingAddressesForRemove);
        
            for (String address:sipAddresses)
            {
                Log.d(RcsCapabilityController.class.getSimpleName(), "RcsCapDiscApi.removeContact - address:" + address);
                mRcsCapDiscApi.removeContact(address);
            }
            
            mPendingAddressesForRemove.clear();
        }
    }
    
    private void syncPendingContacts(){
        if (mRcsCapDiscApi != null && mPendingAddressesForSync != null && !mPendingAddressesForSync.isEmpty())
        {
            ArrayList<String> sipAddresses = fixSipAddresses(mPendingAddressesForSync);
        
            Log.d(RcsCapabilityController.class.getSimpleName(), "RcsCapDiscApi.syncContacts - number of addresses " + sipAddresses.size());
            // The whole list is sent in one call instead of per address.
            mRcsCapDiscApi.synchronizeAllContacts(sipAddresses);
            
            mPendingAddressesForSync.clear();
        }
    }
    
    private void readRcsAccNicknameFromSettings(){
        // May be null or empty when no RCS account has been saved yet.
        mRcsAccNickname = mSettingsCtrl.getStr(ESetting.RcsAccountNickname);
    }
    
    private void writeRcsAccNicknameToSettings(){
        mSettingsCtrl.set(ESetting.RcsAccountNickname, mRcsAccNickname);
    }

    private void fireOnRcsAccountChanged(final Account account){
        if (account != null)
        {
            // A full capability request is made only when the cache reports that the account
            // actually changed.
            if (mCache.setRcsAccount(account))
            {
                mController.getContactsCtrl().getEvents().requestAllPhonesRcsCapabilities();
            }

            // Binds or unbinds the discovery API to match the new account's registration. A null
            // account always unbinds.
            if (account.isRegistered()){
                accountConnected(account);
            }
            else{
                accountDisconnected();
            }
        }
        else
        {
            accountDisconnected();
        }
        
        // Observers are notified in every case, including with a null account.
        notifyObserver(new INotificationAction<IRcsCapabilityCtrlObserver>(){

            @Override
            public void execute(IRcsCapabilityCtrlObserver aObserver)
            {
                aObserver.onRcsAccountChanged(account);
            }
        });
    }
    
    private void fireOnRcsCapabilitiesChanged(){
        notifyObserver(new INotificationAction<IRcsCapabilityCtrlObserver>()
        {
            @Override
            public void execute(IRcsCapabilityCtrlObserver aObserver)
            {
                aObserver.onRcsCapabilitiesChanged();
            }
        });
    }
    
    @Override
    public void onPhoneNumberListUpdated()
    {
    }
    
    @Override
    public void onContactListChanged()
    {
        // Any change to the contact list triggers a fresh request for the capabilities of all
        // phones.
        mController.getContactsCtrl().getEvents().requestAllPhonesRcsCapabilities();
    }

    @Override
    public void onContactDeleted()
    {
        
    }
    
}

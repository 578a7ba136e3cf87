package com.lanvino.common.controller.rcomm.capability;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Class responsible for holding the contact IDs of RCS capable contacts and the RCS capabilities of SIP addresses.
 */
public class RcsContactsCapabilityCache {

    private IAccountsCtrlActions mAccountsCtrl;
    private ISettingsCtrlActions mSettingsCtrl;
    
    private IRcsCapabilityCtrlActions mRcsCapabilityCtrl;

    private HashSet<Integer> mRcsContacts;

    // SIP Address -> RCS Capabilities
    private Hashtable<String, HashSet<ERcsCapability>> mRcsCapabilities;

    // SIP Address -> Contact IDs mapping
    private Hashtable<String, HashSet<Integer>> mSipAddressContactId;

    // Contact ID -> SIP Addresses mapping
    private Hashtable<Integer, HashSet<String>> mContactIdSipAddress;

    private Account mRcsAccount;
    private boolean mFeatureRcs;

    public RcsContactsCapabilityCache(IController aController, IRcsCapabilityCtrlActions rcsCapabilityCtrl) {

        mAccountsCtrl = aController.getAccountsCtrl().getEvents();
        mSettingsCtrl = aController.getSettingsCtrl().getEvents();
        mRcsCapabilityCtrl = rcsCapabilityCtrl;


        mRcsContacts = new HashSet<Integer>();
        mRcsCapabilities = new Hashtable<String, HashSet<ERcsCapability>>();
        mSipAddressContactId = new Hashtable<String, HashSet<Integer>>();
        mContactIdSipAddress = new Hashtable<Integer, HashSet<String>>();
        
        // Read once at construction. The feature flag is not re-read later.
        mFeatureRcs = mSettingsCtrl.getBool(ESetting.FeatureRCS);
    }

    /**
     * Clear internal cache.
     */
    private void clearRcsCache() {
        mRcsContacts.clear();
        mRcsCapabilities.clear();
    }
    
    /**
     * Strips the "sip:" prefix and the domain part from an address.
     */
    private String fixPhoneNumber(String phoneNumber) {

        if (phoneNumber.startsWith("sip:")) {
            phoneNumber = phoneNumber.substring(4, phoneNumber.length());
        }

        if (phoneNumber.contains("@")) {
            phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf("@"));
        }

        return phoneNumber;

    }

    private Account getRcsAccount() {

        // A null result is not cached, so the lookup is retried on the next call.
        if (mRcsAccount == null) {
            mRcsAccount = mRcsCapabilityCtrl.getRcsAccount();
        }
        
        return mRcsAccount;
        
    }

    /**
     * Recheck current cache.Remove entries which are not needed anymore (entry has RCS capability, but there is no Local
     * Contact credential to associate it with)
     */
    private void recheckRcsCache() {

        // mRcsContacts is rebuilt from scratch: a contact ends up here only if one of its mapped
        // addresses still has cached capabilities.
        mRcsContacts.clear();

        if (mRcsCapabilities == null || mRcsCapabilities.isEmpty()) {
            // do nothing
        } else {
            boolean isContactFound;
            // Matches are collected first and removed after the loop, because removing from
            // mRcsCapabilities while iterating its keySet() would fail the iterator.
            ArrayList<String> listOfAddressesToRemove = new ArrayList<String>();

            for (String sipAddress : mRcsCapabilities.keySet()) {
                isContactFound = false;
                // removeAddress() drops an address key once its last contact ID is gone, so a key
                // found here always maps to at least one contact.
                if (mSipAddressContactId.keySet().contains(sipAddress)) {
                    isContactFound = true;
                    for (Integer contactId : mSipAddressContactId.get(sipAddress)) {
                        mRcsContacts.add(contactId);
                    }
                }

                if (!isContactFound) {
                    listOfAddressesToRemove.add(sipAddress);
                }
            }

            for (String address : listOfAddressesToRemove) {
                mRcsCapabilities.remove(address);
            }
        }
    }

    /**
     * Returns true if either the address capabilities or the contact's RCS flag was removed.
     */
    private boolean removeRcsCapability(String aSipAddress, int aContactId) {
        boolean isCapabilityRemoved = false;

        // Capabilities are keyed by address only, so removing them here affects every contact
        // mapped to that address.
        if (mRcsCapabilities.containsKey(aSipAddress)) {
            mRcsCapabilities.remove(aSipAddress);
            isCapabilityRemoved = true;
        }

        HashSet<String> sipAddresses = mContactIdSipAddress.get(aContactId);
        boolean isRcsContact = false;
        if (sipAddresses != null && !sipAddresses.isEmpty()) {
            Iterator<String> iteratorRemoveRcsCap = sipAddresses.iterator();
            while (iteratorRemoveRcsCap.hasNext()) {
                // The parameter is reused as the loop variable. The original address was already
                // removed from mRcsCapabilities above, so it never counts here.
                aSipAddress = iteratorRemoveRcsCap.next();
                HashSet<ERcsCapability> rcsCapabilities = mRcsCapabilities.get(aSipAddress);
                if (rcsCapabilities != null && !rcsCapabilities.isEmpty()) {
                    isRcsContact = true;
                    break;
                }
            }
        }

        // The contact stays marked as RCS capable while any other address mapped to it still has a
        // non-empty capability set.
        if (!isRcsContact) {
            if (mRcsContacts.contains(aContactId)) {
                mRcsContacts.remove(aContactId);
                isCapabilityRemoved = true;
            }
        }

        return isCapabilityRemoved;
    }

    /**
     * Add a connection between SIP Address and contact instance. If it did not exist before, entry will be created.
     * Otherwise, a reference will be added.
     * 
     * @param aSipAddress (could be SIP Address, phone number or nickname).
     * @param aContactId internal DB reference
     */
    public void addAddress(String aSipAddress, int aContactId) {

        // fix phone number
        String phoneNumber = fixPhoneNumber(aSipAddress);

        // add data to SipAddress -> ContactId table
        HashSet<Integer> contactsIds = mSipAddressContactId.get(phoneNumber);
        // Both tables are kept as mirror images: each address-to-contact link is stored in both
        // directions.
        if (contactsIds == null) {
            contactsIds = new HashSet<Integer>();
            mSipAddressContactId.put(phoneNumber, contactsIds);
        }
        contactsIds.add(aContactId);

        // add data to ContactId -> SipAddress table
        HashSet<String> sipAddresses = mContactIdSipAddress.get(aContactId);
        if (sipAddresses == null) {
            sipAddresses = new HashSet<String>();
            mContactIdSipAddress.put(aContactId, sipAddresses);
        }
        sipAddresses.add(phoneNumber);
    }

    /**
     * Add all SIP Addresses to internal mapping.
     * 
     * @param theContactIds .keySet() represent unique SIP Addresses. .get(phone) represent all contact IDs of
     *            contacts to which SIP Address belongs to.
     */
    public void addAddresses(HashMap<String, ArrayList<Integer>> theContactIds) {

        if (theContactIds == null || theContactIds.isEmpty()) {
            return;
        }

        Set<String> uniqueSipAddresses = theContactIds.keySet();
        for (String sipAddress : uniqueSipAddresses) {
            ArrayList<Integer> uniqueContactIds = theContactIds.get(sipAddress);
            for (Integer contactId : uniqueContactIds) {
                addAddress(sipAddress, contactId);
            }
        }

        // Runs after the new mappings are added, so capabilities whose address has no contact are
        // dropped and mRcsContacts is rebuilt.
        recheckRcsCache();
    }

    /**
     * Verifies if SIP Address supports particular RCS Capability.
     * 
     * @param phoneNumberOrSipAddress could be SIP Address or phone number.
     * @param eCapType for which RCS capability is checked, null will check if contact supports any RCS
     *            capability.
     * @return true - if contact supports queried capability, false - if not.
     * @param accountDomainName (optional) if account identifier is available, it can be provided here to filter search
     *            scope. It is compared against the RCS account nickname. In case account is not known, provide null.
     */
    public boolean checkRcsCapability(String phoneNumberOrSipAddress, String accountDomainName,
            ERcsCapability eCapType) {

        if (!mFeatureRcs || TextUtils.isEmpty(phoneNumberOrSipAddress)) {
            return false;
        }

        Account rcsAccount = getRcsAccount();
        // if no account is present or it is not registered - we know for sure that no capabilities can be
        // present.
        if (rcsAccount == null || !rcsAccount.isRegistered()) {
            return false;
        }

        // if account identifier is known, it must match the RCS account nickname.
        if (accountDomainName != null
                && !accountDomainName.equals(rcsAccount.getStr(EAccSetting.Nickname))) {
            return false;
        }

        // if address contains "@" symbol, it must belong to the RCS account domain.
        if (phoneNumberOrSipAddress.contains("@")
                && !phoneNumberOrSipAddress.endsWith(rcsAccount.getStr(EAccSetting.Domain))) {
            return false;
        }

        boolean result = false;

        // The domain was checked against the full string above, before the prefix and domain are
        // stripped for the key lookup.
        String phoneNumber = fixPhoneNumber(phoneNumberOrSipAddress);

        HashSet<ERcsCapability> rcsCapabilities = mRcsCapabilities.get(phoneNumber);

        // A null capability type asks whether any capability is cached for the address.
        if (eCapType == null) {
            // we are interested to know if at least one capability exists
            result = rcsCapabilities != null && !rcsCapabilities.isEmpty();
        } else {
            if (rcsCapabilities != null && rcsCapabilities.contains(eCapType)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Clear internal mapping.
     */
    public void clearMappings() {
        // Capabilities and mRcsContacts are left as they are. The next recheckRcsCache() drops
        // capabilities whose address is no longer mapped.
        mSipAddressContactId.clear();
        mContactIdSipAddress.clear();
    }

    public HashSet<Integer> getContactId(String theSipAddress) {
        String phoneNumber = fixPhoneNumber(theSipAddress);
        return mSipAddressContactId.get(phoneNumber);
    }

    /**
     * @return true - if contact can use RCS features, false - if not.
     * @param accountDomainName (optional) if account identifier is available, it can be provided here to filter search
     *            scope. It is compared against the RCS account nickname. In case account is not known, provide null.
     */
    public boolean isContactRcsCapable(int contactId, String accountDomainName) {
        // IDs of zero or below are never reported as RCS capable.
        if(contactId <= 0 || !mFeatureRcs) {
            return false;
        }
        
        Account rcsAccount = getRcsAccount();

        // if no account is present or it is not registered - we know for sure that no capabilities can be
        // present.
        if (rcsAccount == null || !rcsAccount.isRegistered()) {
            return false;
        }

        // if account identifier is known, it must match the RCS account nickname.
        if (accountDomainName != null
                && !accountDomainName.equals(rcsAccount.getStr(EAccSetting.Nickname))) {
            return false;
        }

        // Reflects only what setRcsCapability() and recheckRcsCache() have put in mRcsContacts. It
        // is not looked up per address.
        return mRcsContacts.contains(contactId);
    }

    /**
     * Updates the cached RCS account.
     * @param aRcsAccount
     */
    public void onRcsAccStatusChanged(Account aRcsAccount) {

        this.mRcsAccount = aRcsAccount;
    }

    /**
     * Remove a reference to contact instance to particular SIP Address.
     * 
     * @param sipAddress SIP Address (phone number or SIP address), RCS capabilities which are last to be removed.
     * @param contactId contact ID for which capabilities are to be removed.
     * @return true - if RCS capabilities were removed, false - if nothing was changed.
     * 
     */
    public boolean removeAddress(String sipAddress, int contactId) {

        // fix phone number
        String phoneNumber = fixPhoneNumber(sipAddress);

        // remove data from SipAddress -> ContactId table
        HashSet<Integer> contactsIds = mSipAddressContactId.get(phoneNumber);
        if (contactsIds != null) {
            // Empty sets are removed from both tables, so a present key always has at least one
            // entry.
            contactsIds.remove(contactId);

            // there are no more references to this SIP Address, so remove it.
            if (contactsIds.isEmpty()) {
                mSipAddressContactId.remove(phoneNumber);
            }
        }

        // remove data from ContactId -> SipAddress table
        HashSet<String> sipAddresses = mContactIdSipAddress.get(contactId);
        if (sipAddresses != null) {
            sipAddresses.remove(phoneNumber);

            // there are no more references to this ContactId, so remove it.
            if (sipAddresses.isEmpty()) {
                mContactIdSipAddress.remove(contactId);
            }
        }

        // Called with the stripped address, so the capability key matches the one stored by
        // setRcsCapability().
        return removeRcsCapability(phoneNumber, contactId);
    }

    /**
     * Sets the RCS account. The cache is cleared when:
     * <ul>
     * <li>Account was removed and a previous reference exists
     * <li>Account is set, no previous reference exists
     * <li>Account is set, but reference already exists - if domain name is not same as before
     * </ul>
     * 
     * @param aRcsAccount
     * @return true - if account resulted in cleared cache, false - if nothing was done.
     */
    public boolean setRcsAccount(Account aRcsAccount) {
        boolean isAccountRenamed = false;
        boolean isInstanceReferenceNeedsUpdate = false;

        // The cache is cleared when the account appears, disappears, or changes domain.
        // Address-to-contact mappings are kept in every case.
        if (aRcsAccount == null && mRcsAccount != null) {
            isAccountRenamed = true;
            isInstanceReferenceNeedsUpdate = true;
        } else if (aRcsAccount == null && mRcsAccount == null) {
            isInstanceReferenceNeedsUpdate = false;
        } else if (aRcsAccount != null && mRcsAccount == null) {
            isInstanceReferenceNeedsUpdate = true;
            isAccountRenamed = true;
        } else if (aRcsAccount != null && mRcsAccount != null
                && !aRcsAccount.getStr(EAccSetting.Domain).equals(mRcsAccount.getStr(EAccSetting.Domain))) {
            isInstanceReferenceNeedsUpdate = true;
            isAccountRenamed = true;
        }

        // The new account is stored even when nothing is cleared, for example a same-domain
        // account replacing the old one.
        mRcsAccount = aRcsAccount;

        if (isAccountRenamed) {
            clearRcsCache();
        }

        // This is set in exactly the same cases as isAccountRenamed, so true means the cache was
        // cleared.
        return isInstanceReferenceNeedsUpdate;
    }

    /**
     * Stores or removes the RCS capabilities of a SIP address belonging to a contact.
     * 
     * @param contactId contact ID
     * @param isRcsContact has capability boolean value
     * @param sipAddress
     * @param rcsCapabilities
     * @return true - if cached data was changed, false - if not.
     */
    public boolean setRcsCapability(int contactId, boolean isRcsContact, String sipAddress,
            HashSet<ERcsCapability> rcsCapabilities) {
        boolean isInstanceReferenceNeedsUpdate = false;

        // Only -1 is rejected here. Other non-positive IDs are stored.
        if(!mFeatureRcs || TextUtils.isEmpty(sipAddress) || contactId == -1) {
            return false;
        }
        
        Account account = getRcsAccount();
        
        // populate sipAddress, so that it could be directly used. Note: if SIP Address does not resemble it as phone
        // number always contains account domain name - verification must be done anyway.
        String phoneNumber = fixPhoneNumber(sipAddress);

        // cache is updated only if the SIP Address has no domain or the account domain name corresponds to it
        if (!sipAddress.contains("@")
                || (account != null && sipAddress.endsWith(account.getStr(EAccSetting.Domain)))) {
            // check changes
            boolean isRcsCapabilier = isRcsContact && rcsCapabilities != null
                    && !rcsCapabilities.isEmpty();

            // Capabilities are stored only when the contact is flagged RCS and the set is non-null
            // and non-empty. Anything else counts as a removal.
            if (isRcsCapabilier) {
                isInstanceReferenceNeedsUpdate = true;
                mRcsContacts.add(contactId);
                // The caller's set object is stored as is. Later changes to it by the caller show
                // up in the cache, and a new call replaces the whole set for that address.
                mRcsCapabilities.put(phoneNumber, rcsCapabilities);
            } else {
                // need to check if contact was RCS capable with phone numbers before. If there are no phone number
                // where contact was available with RCS before - remove.
                isInstanceReferenceNeedsUpdate = removeRcsCapability(phoneNumber, contactId);
            }
        }

        return isInstanceReferenceNeedsUpdate;
    }

}

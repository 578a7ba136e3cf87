package com.lanvino.common.controller.contact.local;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public interface IContactsCtrlEvents {

	/** Reads the device contacts again in the background. */
	void reloadContacts();

	boolean isLoading();

	boolean isLoaded();

	Collection<ContactData> getContacts();

	Collection<ContactData> getFavorites();

	/** The contact with all its data, or null; the returned object is a ContactFullInfo. */
	ContactData getContactById(int id);

	/** The contact read afresh from the provider, or null. */
	ContactFullInfo getFullContactData(int id);

	/** Id of the contact that has this number or extension, -1 if none. */
	int getContactID(String number);

	ContactData getContactByNumber(String number);

	String getDisplayName(int id);

	String getExtensionAndDomainForUser(int id);

	PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contact);

	/** Writes the contact into the device contacts, inserting it when it has no id yet. */
	boolean saveContactChanges(ContactFullInfo oldContact, ContactFullInfo newContact);

	boolean saveFavorite(ContactFullInfo contact);

	boolean deleteContact(int id);

	ArrayList<String> getContactGroups();

	ArrayList<String> getGroupsForDisplay();

	/** Every stored number with the ids of the contacts that have it; null until first read. */
	HashMap<String, ArrayList<Integer>> getPhoneNumbersTrie();

	void requestAllPhonesRcsCapabilities();

	void initDeviceContactOrder(boolean forceReorder);

	/** Tells the observers to show the contacts again, for instance in a new order. */
	void resortList();

	String getSortOrderQuery();

	boolean isBuggyOs();

	ContactFullInfo getAboutToViewContact();

	void setAboutToViewContact(ContactFullInfo contact);
}

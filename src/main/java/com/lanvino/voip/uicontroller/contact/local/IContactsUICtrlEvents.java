package com.lanvino.voip.uicontroller.contact.local;

import android.database.Cursor;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;

import java.util.ArrayList;
import java.util.Collection;

public interface IContactsUICtrlEvents extends IUICtrlEvents {

	enum EContactsUIState implements IUIStateEnum {
		eDefault
	}

	Collection<ContactData> getContacts();

	Collection<ContactData> getFavorites();

	ContactFullInfo getFullContactData(int id);

	/** The stored contact, or null when there is none with this id. */
	ContactFullInfo getContactData(int id);

	ContactData getContactByNumber(String number);
	/** The contact with that number, or null. */
	ContactDataBase getBaseContactData(String number);
	/** The address book's contacts (id, display name, photo id) whose name contains the filter; all of them for an empty or null filter. */
	Cursor getCursorBriaContacts(String filter);
	/** Fills contactData (a new one when null) from the current row of a getCursorBriaContacts cursor. */
	ContactData getSimpleContactDataFromCursor(Cursor cursor, ContactData contactData);
	ContactDataBase getBaseContactDataFromCursor(Cursor cursor);

	int getContactIdByNumber(String number);

	/** The social-network friend whose first and last name (else display name) are the contact's, or null. */
	FacebookContactDataObject getFacebookDataByContactId(int contactId);

	/** The contact with that number when its display name is name, else null. */
	ContactData getContactByNumberAndName(String number, String name);

	/** Every contact that has this number, with the number. */
	ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber(String number);

	/** How many contacts have a name containing filter. */
	int searchContactList(String filter);

	String getDisplayName(int id);

	boolean isNumberExistingInContacts(String number);

	int getNumberOfContactsByPhoneNumber(String number);

	/** Whether the next outgoing native call is to be intercepted whatever the intercept setting. */
	boolean getForceIntercept();

	PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contact);

	/** The presence of the contact's buddy, null when it has none. */
	Presence getPresence(int contactId);

	boolean saveContactChanges(ContactFullInfo oldContact, ContactFullInfo newContact);

	boolean saveFavorite(ContactFullInfo contact);

	boolean deleteContact(int id);

	ArrayList<String> getGroupsForDisplay();

	void resortList();

	void updateContactsInBackground();

	boolean isUpdateInProgress();

	boolean areAllContactSentToUi();

	boolean isCursorLoaded();

	void setCursorLoaded(boolean loaded);

	String getSearchString();

	void setSearchString(String searchString);

	/** The contact handed from one contact screen to the next. */
	ContactFullInfo getContactForScreens();

	void setContactForScreens(ContactFullInfo contact);

	ContactEditScreen.ContactEditScreenType getContactType();

	void setContactType(ContactEditScreen.ContactEditScreenType type);

	boolean isGoToCallScreenOnBack();

	void setGoToCallScreenOnBack(boolean goToCallScreen);

	boolean isContactRcsCapable(int contactId);

	/** @param accountNickname the RCS account to look in, or null for any */
	boolean isContactRcsCapable(int contactId, String accountNickname);

	boolean checkRcsCapability(String number, ERcsCapability capability);

	/** Capability of the number on the account; a null capability asks for any. */
	boolean checkRcsCapability(String number, String account, ERcsCapability capability);
}

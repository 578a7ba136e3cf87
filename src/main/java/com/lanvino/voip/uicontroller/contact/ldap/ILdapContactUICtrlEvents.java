package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.ldap.LdapException;

/**
 * The LDAP directory search as the contact screens of the tab activity use it.
 */
public interface ILdapContactUICtrlEvents extends IUICtrlEvents {
	enum ELdapContactUIState implements IUIStateEnum {
		eDefault
	}

	/** The error of the last search not yet read, or null. */
	String getAndEraseErrorMessage();

	int getDirectoryListSize() throws LdapException;

	LdapContactDataObject getDirectoryContactItem(int position) throws LdapException;

	/** Starts a search for the text; an empty text clears the results. */
	void setDirectorySearchString(String searchString);

	boolean isOngoingSearch();

	/** The contact of the last results whose id is rawKey, or null. */
	LdapContactDataObject getContact(String rawKey) throws LdapException;
}

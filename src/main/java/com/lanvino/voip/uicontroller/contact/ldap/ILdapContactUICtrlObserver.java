package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the LDAP directory UI controller.
 */
public interface ILdapContactUICtrlObserver extends IUICtrlObserver {
	void onFriendsContactListUpdated();

	/** The result of the last directory search arrived. */
	void onDirectoryContactListUpdated();

	void onCommunitiesFound();
}

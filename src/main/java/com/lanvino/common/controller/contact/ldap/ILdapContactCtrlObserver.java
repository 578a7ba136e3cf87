package com.lanvino.common.controller.contact.ldap;

public interface ILdapContactCtrlObserver {

	/** A directory search finished; the data provider holds its results. */
	void onDirectoryContactListUpdated();
}

package com.lanvino.common.controller.contact.ldap;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ILdapContactCtrlObserver extends IRealCtrlObserver {

	/** A directory search finished; the data provider holds its results. */
	void onDirectoryContactListUpdated();
}

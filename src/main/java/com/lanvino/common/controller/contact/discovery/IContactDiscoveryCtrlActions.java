package com.lanvino.common.controller.contact.discovery;

public interface IContactDiscoveryCtrlActions {

	/** The discovered number of the contact, null if none was discovered. */
	ContactDiscoverySyncThread.Number getDiscoveryNumber(int contactId);
}

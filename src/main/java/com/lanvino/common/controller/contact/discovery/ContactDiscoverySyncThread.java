package com.lanvino.common.controller.contact.discovery;

import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the discovered numbers in step with the device contacts: a run drops the entries of
 * contacts that are gone. Entries come from the operator's discovery service, which this program
 * has no connection to, so none are added here.
 */
public class ContactDiscoverySyncThread extends Thread {

	/** A contact's number and the SIP address it was discovered at. */
	public static class Number {
		public final String num;
		public final String aor;

		public Number(String num, String aor) {
			this.num = num;
			this.aor = aor;
		}
	}

	private final IContactsCtrlEvents mContactsCtrl;
	private final Map<Integer, Number> mResults;

	public ContactDiscoverySyncThread(IContactsCtrlEvents contactsCtrl, Map<Integer, Number> results) {
		super("ContactDiscoverySync");
		mContactsCtrl = contactsCtrl;
		mResults = results;
	}

	@Override
	public void run() {
		Set<Integer> ids = new HashSet<Integer>();
		for (ContactData c : mContactsCtrl.getContacts())
			ids.add(c.getId());
		mResults.keySet().retainAll(ids);
	}
}

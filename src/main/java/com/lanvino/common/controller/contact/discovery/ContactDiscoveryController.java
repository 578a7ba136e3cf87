package com.lanvino.common.controller.contact.discovery;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The numbers of device contacts discovered as reachable over the network, by contact id. A sync
 * runs whenever the contacts change.
 */
public class ContactDiscoveryController extends RCtrlBase<IRealCtrlObserver, IContactDiscoveryCtrlActions>
		implements IContactDiscoveryCtrlActions, IContactsCtrlObserver {

	private final IController mController;
	private final Map<Integer, ContactDiscoverySyncThread.Number> mResults = new ConcurrentHashMap<Integer, ContactDiscoverySyncThread.Number>();

	public ContactDiscoveryController(IController controller) {
		mController = controller;
	}

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController.getContactsCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mController.getContactsCtrl().getObservable().detachObserver(this);
	}

	@Override
	public IContactDiscoveryCtrlActions getEvents() {
		return this;
	}

	@Override
	public ContactDiscoverySyncThread.Number getDiscoveryNumber(int contactId) {
		return mResults.get(contactId);
	}

	@Override
	public void onContactListChanged() {
		new ContactDiscoverySyncThread(mController.getContactsCtrl().getEvents(), mResults).start();
	}

	@Override
	public void onContactDeleted() {
	}

	@Override
	public void onPhoneNumberListUpdated() {
	}
}

/*
 * Wraps the application's LdapContactController for the contact screens' directory search. The
 * search string, the result count and the items pass through to the controller, and getContact
 * scans the current results for an id. The controller's directory updates are passed on to the UI
 * observers; the observers' friends and community callbacks are never called from here. The static
 * get keeps one shared instance per UI controller hub: a different hub detaches the old instance
 * and builds a new one, which attaches itself in its constructor until onUiCtrlShutDown.
 */
package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.LdapContactController;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * LDAP directory UI controller of the tab activity's contact screens, over the application's
 * LdapContactController; the UI controller hub has none of its own.
 */
public class LdapContactUICtrl extends SpecUICtrl<ILdapContactUICtrlObserver, ILdapContactUICtrlEvents, ILdapContactUICtrlEvents.ELdapContactUIState>
		implements ILdapContactUICtrlEvents, ILdapContactCtrlObserver
{
	/**
	 * This is the shared instance; it is read and replaced only inside the synchronized get.
	 */
	private static LdapContactUICtrl smLdapContactUiCtrl;

	private final IUIController mUiController;
	private final LdapContactController mLdapCtrl;

	/** The LDAP UI controller for the given UI controller hub, made on first use. */
	public static synchronized LdapContactUICtrl get(IUIController uiController)
	{
		// This compares hubs by reference, so only the very same hub reuses the instance.
		if (smLdapContactUiCtrl == null || smLdapContactUiCtrl.mUiController != uiController)
		{
			if (smLdapContactUiCtrl != null)
				smLdapContactUiCtrl.mLdapCtrl.getObservable().detachObserver(smLdapContactUiCtrl);
			smLdapContactUiCtrl = new LdapContactUICtrl(uiController, Controllers.get().ldapContact);
		}
		return smLdapContactUiCtrl;
	}

	public LdapContactUICtrl(IUIController uiController, LdapContactController ldapCtrl)
	{
		mUiController = uiController;
		mLdapCtrl = ldapCtrl;
		mLdapCtrl.getObservable().attachObserver(this);
	}

	@Override
	public ILdapContactUICtrlEvents getUICtrlEvents()
	{
		return this;
	}

	@Override
	public void onUiCtrlShutDown()
	{
		mLdapCtrl.getObservable().detachObserver(this);
	}

	/** LdapContactController reports no search errors: a failed search gives an empty result. */
	@Override
	public String getAndEraseErrorMessage()
	{
		return null;
	}

	@Override
	public int getDirectoryListSize()
	{
		// The count comes from the controller's current results and never throws.
		return mLdapCtrl.getItemsCount();
	}

	@Override
	public LdapContactDataObject getDirectoryContactItem(int position) throws LdapException
	{
		// The bounds are checked against the count before getItemAt, so -1 or a position equal to
		// the count throws LdapException.
		if (position < 0 || position >= mLdapCtrl.getItemsCount())
			throw new LdapException("No directory contact at position " + position);
		return mLdapCtrl.getItemAt(position);
	}

	@Override
	public void setDirectorySearchString(String searchString)
	{
		mLdapCtrl.setDirectorySearchString(searchString);
	}

	@Override
	public boolean isOngoingSearch()
	{
		return mLdapCtrl.isOngoingSearch();
	}

	@Override
	public LdapContactDataObject getContact(String rawKey)
	{
		// This is a linear scan over the current results, comparing each id as text. For example,
		// id 42 matches "42" but not "042"; a null rawKey or an id that is not found gives null.
		for (int i = 0; i < mLdapCtrl.getItemsCount(); i++) {
			LdapContactDataObject contact = mLdapCtrl.getItemAt(i);
			if (String.valueOf(contact.getId()).equals(rawKey))
				return contact;
		}
		return null;
	}

	@Override
	public void onDirectoryContactListUpdated()
	{
		// Only directory updates are forwarded, one call for each observer.
		notifyObserver(new INotificationAction<ILdapContactUICtrlObserver>() {
			@Override
			public void execute(ILdapContactUICtrlObserver observer) {
				observer.onDirectoryContactListUpdated();
			}
		});
	}
}

/*
 * Wraps the application's BWContactController for the contact screens. The controller's list size,
 * item lookup and search string calls pass straight through, and its contact list updates are
 * passed on to the UI observers. The static get keeps one shared instance per UI controller hub.
 * Asking with a different hub detaches the old instance and builds a new one; the constructor
 * attaches the instance as an observer, and onUiCtrlShutDown detaches it.
 */
package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.bw.BWContactController;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * BroadWorks contact list UI controller of the tab activity's contact screens, over the
 * application's BWContactController; the UI controller hub has none of its own.
 */
public class BWContactUICtrl extends SpecUICtrl<IBWContactUICtrlObserver, IBWContactUICtrlEvents, IBWContactUICtrlEvents.EBWContactUIState>
		implements IBWContactUICtrlEvents, IBWContactCtrlObserver
{
	/**
	 * This is the shared instance; it is read and replaced only inside the synchronized get.
	 */
	private static BWContactUICtrl smBWContactUiCtrl;

	private final IUIController mUiController;
	private final BWContactController mBWContactCtrl;

	/** The BroadWorks contact UI controller for the given UI controller hub, made on first use. */
	public static synchronized BWContactUICtrl get(IUIController uiController)
	{
		// This compares hubs by reference, so a new hub always replaces the instance, even if the
		// new hub is equal to the old one.
		if (smBWContactUiCtrl == null || smBWContactUiCtrl.mUiController != uiController)
		{
			// The replaced instance is detached so the controller stops calling it.
			if (smBWContactUiCtrl != null)
				smBWContactUiCtrl.mBWContactCtrl.getObservable().detachObserver(smBWContactUiCtrl);
			smBWContactUiCtrl = new BWContactUICtrl(uiController, Controllers.get().bwContact);
		}
		return smBWContactUiCtrl;
	}

	/**
	 * An instance built directly with this constructor is not the shared one and must be shut down
	 * by whoever built it.
	 */
	public BWContactUICtrl(IUIController uiController, BWContactController bwContactCtrl)
	{
		mUiController = uiController;
		mBWContactCtrl = bwContactCtrl;
		mBWContactCtrl.getObservable().attachObserver(this);
	}

	@Override
	public IBWContactUICtrlEvents getUICtrlEvents()
	{
		return this;
	}

	@Override
	public void onUiCtrlShutDown()
	{
		mBWContactCtrl.getObservable().detachObserver(this);
	}

	@Override
	public int getListSize()
	{
		return mBWContactCtrl.getListSize();
	}

	@Override
	public BWContactDataObject getContactItem(int position)
	{
		return mBWContactCtrl.getContactItem(position);
	}

	@Override
	public void setSearchString(String searchString)
	{
		mBWContactCtrl.setSearchString(searchString);
	}

	@Override
	public void onContactListUpdated()
	{
		notifyObserver(new INotificationAction<IBWContactUICtrlObserver>() {
			@Override
			public void execute(IBWContactUICtrlObserver observer) {
				observer.onContactListUpdated();
			}
		});
	}
}

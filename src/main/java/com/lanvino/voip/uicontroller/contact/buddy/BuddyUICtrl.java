/*
 * Forwards the contacts screens' buddy actions to the buddy controller and passes its events on to
 * the UI observers. The constructor takes the buddy controller from the hub once, keeps its events
 * interface and attaches this object as an observer; onUiCtrlShutDown detaches it. Buddy list
 * updates and buddy filter changes are passed on through notifyObserver, while presence and
 * request count events are dropped. The contact filter and the buddy for display exist only here:
 * setContactFilterType also notifies the observers, but setBuddyForDisplay does not.
 * getContactFromXmppBuddy builds a contact record from a buddy's fields.
 */
package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.ArrayList;
import java.util.List;

/**
 * UI side of the buddy list: hands the actions to the buddy controller, passes its list and
 * filter events on, and keeps the contacts screens' filter and the buddy handed between screens.
 */
public class BuddyUICtrl extends SpecUICtrl<IBuddyUICtrlObserver, IBuddyUICtrlEvents, IBuddyUICtrlEvents.EBuddyUIState>
		implements IBuddyUICtrlEvents, IBuddyCtrlObserver {

	/**
	 * The hub is kept as well, because checkBuddyRcsCapability reaches the RCS capability
	 * controller through it on each call.
	 */
	private final IController mController;
	private final IBuddyCtrlEvents mBuddyCtrl;
	/**
	 * This starts at the contacts list and changes only through setContactFilterType.
	 */
	private EContactFilterType mContactFilterType = EContactFilterType.eContacts;
	/**
	 * One screen stores a buddy here for another screen to read; it is null until set and is never
	 * cleared here.
	 */
	private Buddy mBuddyForDisplay;

	public BuddyUICtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {
		mState = EBuddyUIState.eDefault;
		mController = controller.getEvents();
		mBuddyCtrl = mController.getBuddyCtrl().getEvents();
		// From here until onUiCtrlShutDown, the buddy controller's callbacks below are called on
		// this object.
		mController.getBuddyCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IBuddyUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getBuddyCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onBuddyListUpdated() {
		notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
			@Override
			public void execute(IBuddyUICtrlObserver observer) {
				observer.onBuddyListUpdated();
			}
		});
	}

	@Override
	public void onBuddyFilterChanged(final IBuddyCtrlEvents.EBuddyFilterType oldFilterType) {
		notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
			@Override
			public void execute(IBuddyUICtrlObserver observer) {
				observer.onBuddyFilterChanged(oldFilterType);
			}
		});
	}

	/**
	 * Presence changes are not passed on, so UI observers get no callback for them.
	 */
	@Override
	public void onBuddyPresenceChanged(Presence presence) {
	}

	/**
	 * Request count changes are dropped in the same way.
	 */
	@Override
	public void onBuddyRequestNumberChanged(int newRequests, int allRequests) {
	}

	@Override
	public ArrayList<Buddy> getListOfBuddies() {
		// A new ArrayList is returned on each call, so a caller can add or remove entries without
		// touching the controller's list; the Buddy objects themselves are shared.
		return new ArrayList<Buddy>(mBuddyCtrl.getListOfBuddies());
	}

	@Override
	public Buddy getBuddy(String address, String account) {
		return mBuddyCtrl.getBuddy(address, account);
	}

	@Override
	public boolean addNewBuddyWithName(String account, String address, int contactId, String displayName, String group, EAccountType type) {
		return mBuddyCtrl.addNewBuddyWithName(account, address, contactId, displayName, group, type);
	}

	@Override
	public boolean addNewBuddyWithName(String account, String address, int contactId, String firstName, String lastName, String group, EAccountType type) {
		return mBuddyCtrl.addNewBuddyWithName(account, address, contactId, firstName, lastName, group, type);
	}

	@Override
	public void removeBuddy(String account, String address) {
		mBuddyCtrl.removeBuddy(account, address);
	}

	@Override
	public void removeBuddy(String address) {
		// The loop walks a snapshot, so removals made through mBuddyCtrl cannot disturb the
		// iteration.
		for (Buddy buddy : new java.util.ArrayList<Buddy>(mBuddyCtrl.getListOfBuddies())) {
			// A null address matches nothing. An address held under two accounts is removed from
			// both, each with its own account.
			if (address != null && address.equals(buddy.getImAddress()))
				mBuddyCtrl.removeBuddy(buddy.getAccount(), address);
		}
	}

	@Override
	public IBuddyCtrlEvents.EBuddyFilterType getBuddyFilterType() {
		return mBuddyCtrl.getBuddyFilterType();
	}

	@Override
	public void setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType filterType) {
		mBuddyCtrl.setBuddyFilterType(filterType);
	}

	@Override
	public EContactFilterType getContactFilterType() {
		return mContactFilterType;
	}

	@Override
	public void setContactFilterType(final EContactFilterType filterType) {
		mContactFilterType = filterType;
		// Observers are notified on every set, even when the filter stays the same.
		notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
			@Override
			public void execute(IBuddyUICtrlObserver observer) {
				observer.onContactFilterChanged(filterType);
			}
		});
	}

	@Override
	public Buddy getBuddyForDisplay() {
		return mBuddyForDisplay;
	}

	@Override
	public void setBuddyForDisplay(Buddy buddy) {
		mBuddyForDisplay = buddy;
	}

	@Override
	public ContactFullInfo getContactFromXmppBuddy(XmppBuddy buddy) {
		// The IM address is used twice: once as the extension and once as an IM phone entry with
		// the softphone subtype.
		ContactFullInfo info = new ContactFullInfo();
		info.setDisplayName(buddy.getDisplayName());
		info.setAccount(buddy.getAccount());
		info.setExtension(buddy.getImAddress());
		info.setPresence(buddy.getPresence());
		info.addPhone(new PhoneNumber(PhoneNumber.EPhoneNumberType.eImCustom, ContactFullInfo.SOFTPHONE_SUBTYPE,
				buddy.getImAddress(), true, null, null));
		// A photo is set only when the buddy has an avatar; otherwise hasPhoto keeps the record's
		// default.
		if (buddy.getAvatarIcon() != null) {
			info.setPhoto(buddy.getAvatarIcon());
			info.setHasPhoto(true);
		}
		return info;
	}

	@Override
	public boolean checkBuddyRcsCapability(Buddy buddy, ERcsCapability capability) {
		// A null buddy gives false without querying the capability controller.
		return buddy != null && mController.getRcsCapabilityCtrl().getEvents()
				.checkRcsCapability(buddy.getImAddress(), buddy.getAccount(), capability);
	}
}

/*
 * Answers presence queries from the core presence controller and relays its events to screens. The
 * constructor fetches the controller's actions and registers as its observer; onUiCtrlShutDown
 * removes that registration. Getters read straight from the presence controller each time, and no
 * values are cached here. The own-presence and buddy-presence callbacks pass through unchanged.
 * The two buddy request callbacks also drive the status bar notification, which changes only while
 * the status bar controller exists.
 */
package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Presence UI controller: passes the presence controller's events on to the screens and keeps the
 * buddy request notification up to date.
 */
public class PresenceUICtrl extends SpecUICtrl<IPresenceUIObserver, IPresenceUIActions, IPresenceUIActions.EPresenceUIState>
		implements IPresenceUIActions, IPresenceCtrlObserver {

	private final IUIController mUic;
	private final IController mController;
	private final IPresenceCtrlEvents mPresenceCtrl;

	public PresenceUICtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {
		// The controller starts in eIdle, its only state, and nothing here changes it.
		mState = EPresenceUIState.eIdle;
		mUic = uiController;
		mController = (IController) controller;
		mPresenceCtrl = mController.getPresenceCtrl().getEvents();
		// Registers after the actions are cached, so callbacks can already use mPresenceCtrl.
		mController.getPresenceCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IPresenceUIActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getPresenceCtrl().getObservable().detachObserver(this);
	}

	@Override
	public Presence getPresence() {
		// Returns the presence controller's current value with no local copy.
		return mPresenceCtrl.getPresence();
	}

	@Override
	public int getNewRequestsCount() {
		return mPresenceCtrl.getNewRequestsCount();
	}

	@Override
	public int getBuddyRequestsCount() {
		return mPresenceCtrl.getBuddyRequestsCount();
	}

	@Override
	public void onPresenceUpdate(final Presence presence) {
		// Forwards the user's own presence object as received.
		notifyObserver(new INotificationAction<IPresenceUIObserver>() {
			public void execute(IPresenceUIObserver observer) {
				observer.onPresenceUpdate(presence);
			}
		});
	}

	@Override
	public void onRemoteEndPresenceChanged(final String accountId, final String remoteAddress, final Presence.EPresenceStatus status, final String note) {
		// All four values are forwarded as received, with the account nickname first.
		notifyObserver(new INotificationAction<IPresenceUIObserver>() {
			public void execute(IPresenceUIObserver observer) {
				observer.onRemoteEndPresenceChanged(accountId, remoteAddress, status, note);
			}
		});
	}

	/**
	 * The notification tracks only unseen requests. Counts (2, 5) switch it on; (0, 5) switch it
	 * off even though five requests exist. Observers then get both counts as received.
	 */
	@Override
	public void onBuddyRequestNumberChanged(final int newRequestsCount, final int totalRequestsCount) {
		// The status bar controller is the hub's last one; events before it exists update none.
		if (mUic.getStatusBarUICBase() != null)
			mUic.getStatusBarUICBase().getUICtrlEvents().updateBuddySubscReqNotification(newRequestsCount > 0);
		notifyObserver(new INotificationAction<IPresenceUIObserver>() {
			public void execute(IPresenceUIObserver observer) {
				observer.onBuddyRequestNumberChanged(newRequestsCount, totalRequestsCount);
			}
		});
	}

	/**
	 * A new subscription request only switches the notification on, and screens are not told. Here
	 * only onBuddyRequestNumberChanged with zero new requests switches it off again.
	 */
	@Override
	public void onSubscriptionRequest() {
		if (mUic.getStatusBarUICBase() != null)
			mUic.getStatusBarUICBase().getUICtrlEvents().updateBuddySubscReqNotification(true);
	}
}
